/*
 * Checks that the create-snapshot command plans one shell snapshot work when local and a
 * three-work chain of snapshot, export and delete when remote, plus the shared check on its I18n
 * keys.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class HBaseCreateSnapshotCommandTest extends AbstractHBaseSnapshotCommandTest {

  @Test
  public void testI18nKeys() {
    for (I18nKey k : HBaseCreateSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testCommandStart() throws IOException {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HBaseCreateSnapshotCommand.CreateSnapshotArgs args =
            new HBaseCreateSnapshotCommand.CreateSnapshotArgs();
        args.tableName = "t1";
        args.snapshotName = "s1";
        args.remote = false;

        DbCommand cmd = startCommand(cmfEM, "HBaseCreateSnapshotCommand", args);
        check(cmd, true, false);
        List<CmdWork> cmdWorks = getCmdWorks(cmd);
        Assert.assertEquals(1, cmdWorks.size());
        checkShellCmdWork(cmdWorks.get(0), "snapshot", args.snapshotName);

        // remote
        args.remote = true;
        // Reuses args with only the remote flag flipped; unlike the clone test, no creation time
        // is set here.
        cmd = startCommand(cmfEM, "HBaseCreateSnapshotCommand", args);
        check(cmd, true, false);
        cmdWorks = getCmdWorks(cmd);
        Assert.assertEquals(3, cmdWorks.size());
        // The export work at index 1 is checked first because it returns the source snapshot name
        // that both the snapshot step at index 0 and the delete step at index 2 must use.
        String srcSnapshot = checkExportCmdWork(cmdWorks.get(1), args.snapshotName);
        checkShellCmdWork(cmdWorks.get(0), "snapshot", srcSnapshot);
        checkShellCmdWork(cmdWorks.get(2), "delete_snapshot", srcSnapshot);
      }
    });
  }

}
