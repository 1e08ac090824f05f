/*
 * Checks that starting the clone-snapshot command plans the expected chain of command works, for a
 * local snapshot and then for a remote one, and that each I18n key of the command passes the
 * shared key check.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class HBaseCloneSnapshotCommandTest extends AbstractHBaseSnapshotCommandTest {

  @Test
  public void testI18nKeys() {
    // Each key declared in the command's I18nKeys enum goes through the helper, so a key added
    // there is covered without changing this test.
    for (I18nKey k : HBaseCloneSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testCommandStart() throws IOException {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HBaseCloneSnapshotCommand.CloneSnapshotArgs args =
            new HBaseCloneSnapshotCommand.CloneSnapshotArgs();
        args.tableName = "t1";
        args.snapshotName = "s1";
        args.remote = false;
        args.creationTime = new Date();

        DbCommand cmd = startCommand(cmfEM, "HBaseCloneSnapshotCommand", args);
        check(cmd, true, false);
        List<CmdWork> cmdWorks = getCmdWorks(cmd);
        Assert.assertEquals(1, cmdWorks.size());
        checkShellCmdWork(cmdWorks.get(0), "clone_snapshot", args.snapshotName);

        // remote
        args.remote = true;
        // The same args object is reused, so table, snapshot name and creation time stay as set
        // above and only the remote flag differs.
        cmd = startCommand(cmfEM, "HBaseCloneSnapshotCommand", args);
        check(cmd, true, false);
        cmdWorks = getCmdWorks(cmd);
        Assert.assertEquals(3, cmdWorks.size()); // import -> clone -> delete
        // The import work's check returns the name of the imported snapshot, and the clone and
        // delete steps must target that name rather than s1.
        String tgtSnapshot = checkImportCmdWork(cmdWorks.get(0), args.snapshotName);
        checkShellCmdWork(cmdWorks.get(1), "clone_snapshot", tgtSnapshot);
        checkShellCmdWork(cmdWorks.get(2), "delete_snapshot", tgtSnapshot);
      }
    });
  }
}
