/*
 * Checks that the delete-snapshot command plans exactly one work in both modes, a delete_snapshot
 * shell work when local and a remote-delete work when remote, plus the I18n key check.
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

public class HBaseDeleteSnapshotCommandTest extends AbstractHBaseSnapshotCommandTest {
  @Test
  public void testHBaseDeleteSnapshotI18nKeys() {
    // Each key of the command's I18nKeys enum is passed to the shared helper.
    for (I18nKey k : HBaseDeleteSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testCommandStart() throws IOException {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HBaseDeleteSnapshotCommand.DeleteSnapshotArgs args =
            new HBaseDeleteSnapshotCommand.DeleteSnapshotArgs();
        args.snapshotName = "s1";
        args.remote = false;
        args.creationTime = new Date();

        DbCommand cmd = startCommand(cmfEM, "HBaseDeleteSnapshotCommand", args);
        check(cmd, true, false);
        List<CmdWork> cmdWorks = getCmdWorks(cmd);
        Assert.assertEquals(1, cmdWorks.size());
        checkShellCmdWork(cmdWorks.get(0), "delete_snapshot", args.snapshotName);

        // remote
        args.remote = true;
        // Unlike clone and create, the remote case adds no extra steps, and its single work is
        // checked against the original snapshot name.
        cmd = startCommand(cmfEM, "HBaseDeleteSnapshotCommand", args);
        check(cmd, true, false);
        cmdWorks = getCmdWorks(cmd);
        Assert.assertEquals(1, cmdWorks.size());
        checkDeleteRemoteCmdWork(cmdWorks.get(0), args.snapshotName);
      }
    });
  }
}
