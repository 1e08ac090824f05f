/*
 * Checks that StaleEntityEvictionThread.reapCommandResults clears the stored results of finished
 * global-collect-host-statistics commands according to the retention-count and cluster-stats-path
 * settings. Each test writes the config and three commands in one transaction, runs reaping
 * outside it, then inspects the database inside a rollback transaction. Temporary files stand in
 * for on-disk result data and are removed in a finally block. after() wipes the database so each
 * test's lookup by command name sees only its own three commands.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.StaleEntityEvictionThread;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests GlobalCollectHostStatisticsCommand data reaping.
 */
public class GlobalCollectHostStatisticsCommandReapTest extends BaseTest {

  @After
  public void after() {
    // Without this, commands from the other test would remain and the size-3 assertions would
    // fail.
    cleanDatabase();
  }

  private StaleEntityEvictionThread createStaleEntityEvicThread() {
    return createStaleEntityEvicThread(shr);
  }

  /**
   * Builds the eviction thread from the base fixtures. This overload lets a caller supply a
   * different service handler registry.
   */
  private StaleEntityEvictionThread createStaleEntityEvicThread(ServiceHandlerRegistry shr) {
    return new StaleEntityEvictionThread(emf, shr, scmParamTrackerStore, cmdMgr);
  }

  private void setSCMConfig(CmfEntityManager cmfEM, ParamSpec<?> ps, String value) {
    // Writes the parameter into the SCM config container, passing null for the remaining
    // arguments. Both tests call om.beginConfigWork first in the same transaction.
    om.setConfigUnsafe(cmfEM, ps, value, null, null, null,
                       cmfEM.getScmConfigProvider().getConfigContainer(), null);
  }

  /**
   * Verifies command reaping.
   */
  @Test
  public void testCommandReaping() throws IOException {
    // This file is c2's on-disk result. Reaping is expected to delete it.
    final File toDelete = File.createTempFile("abc", null);
    try {
      // setup the command and data
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          om.beginConfigWork(cmfEM, "disable local clusterstats storage");
          // Retention count 0 and an empty stats path. c1 and c2 get start instant 0, and c3 gets
          // none. The checks expect c1 to lose its byte data, c2 to lose its file and path, and c3
          // to keep its bytes.
          setSCMConfig(cmfEM, ScmParams.CMD_RESULTS_RETENTION_COUNT, "0");
          setSCMConfig(cmfEM, ScmParams.CLUSTER_STATS_PATH, "");

          DbCommand c1 = CommandUtils.createCommand("global-collect-host-statistics");
          DbCommand c2 = CommandUtils.createCommand("global-collect-host-statistics");
          DbCommand c3 = CommandUtils.createCommand("global-collect-host-statistics");
          c1.setStartInstant(new Instant(0L));
          c2.setStartInstant(new Instant(0L));
          int i = 0;
          for (DbCommand c : ImmutableList.of(c1, c2, c3)) {
            if (c == c2) {
              c.setResultDataPath(toDelete.getPath());
              Assert.assertTrue(toDelete.exists());
            } else {
              c.setResultData("data".getBytes());
            }
            // The pre-increment labels the commands m1, m2 and m3. The checks identify each
            // command by this message, not by load order.
            c.finish(Enums.CommandState.FINISHED, true, "m" + ++i);
            cmfEM.persistCommand(c);
            Assert.assertFalse(c.isResultDataReaped());
          }
        }
      });
      StaleEntityEvictionThread task = createStaleEntityEvicThread();
      task.reapCommandResults();
      // check the result
      runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          List<DbCommand> cmds =
              cmfEM.getCommandDao().getCommandsByName("global-collect-host-statistics");
          // Reaping clears result data but keeps the rows, so all three commands are still found.
          Assert.assertEquals(3L, cmds.size());
          int numReaped = 0;
          for (DbCommand c : cmds) {
            if (c.getResultMessage().equals("m1") || c.getResultMessage().equals("m2")) {
              Assert.assertTrue(c.isResultDataReaped());
              if (c.getResultMessage().equals("m2")) {
                Assert.assertNull(c.getResultDataPath());
                Assert.assertFalse(toDelete.exists());
              } else {
                Assert.assertNull(c.getResultData());
              }
              ++numReaped;
            } else {
              Assert.assertFalse(c.isResultDataReaped());
              Assert.assertArrayEquals("data".getBytes(), c.getResultData());
            }
          }
          // Exactly the two commands labelled m1 and m2 must have been reaped.
          Assert.assertEquals(2L, numReaped);
        }
      });
    } finally {
      // Deletes the file even if reaping failed to, so no temp file is left behind.
      toDelete.delete();
    }
  }

  /**
   * Verifies local storage command reaping.
   */
  @Test
  public void testLocalStorageCommandReaping() throws IOException {
    final File f1 = File.createTempFile("abc", null);
    final File f2 = File.createTempFile("def", null);
    final File f3 = File.createTempFile("ghi", null);
    try {
      // setup the command and data
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          om.beginConfigWork(cmfEM, "enable local clusterstats storage");
          // Retention count 1 with local storage at /tmp. With start instants 0, 1 and 2, the
          // checks expect the newest command (c3, m3) to keep its file. The two older ones lose
          // their paths and files, so 3 - 1 = 2 are reaped.
          setSCMConfig(cmfEM, ScmParams.CMD_RESULTS_RETENTION_COUNT, "1");
          setSCMConfig(cmfEM, ScmParams.CLUSTER_STATS_PATH, "/tmp");
          DbCommand c1 = CommandUtils.createCommand("global-collect-host-statistics");
          DbCommand c2 = CommandUtils.createCommand("global-collect-host-statistics");
          DbCommand c3 = CommandUtils.createCommand("global-collect-host-statistics");
          c1.setStartInstant(new Instant(0L));
          c2.setStartInstant(new Instant(1L));
          c3.setStartInstant(new Instant(2L));
          c1.setResultDataPath(f1.getPath());
          Assert.assertTrue(f1.exists());
          c2.setResultDataPath(f2.getPath());
          Assert.assertTrue(f2.exists());
          c3.setResultDataPath(f3.getPath());
          Assert.assertTrue(f3.exists());
          int i = 0;
          for (DbCommand c : ImmutableList.of(c1, c2, c3)) {
            // Each command finishes successfully, with the message that later identifies it.
            c.finish(Enums.CommandState.FINISHED, true, "m" + ++i);
            cmfEM.persistCommand(c);
            Assert.assertFalse(c.isResultDataReaped());
          }
        }
      });
      StaleEntityEvictionThread task = createStaleEntityEvicThread();
      task.reapCommandResults();
      // check the result
      runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          List<DbCommand> cmds =
              cmfEM.getCommandDao().getCommandsByName("global-collect-host-statistics");
          Assert.assertEquals(3L, cmds.size());
          int numReaped = 0;
          for (DbCommand c : cmds) {
            if (c.getResultMessage().equals("m1") || c.getResultMessage().equals("m2")) {
              Assert.assertTrue(c.isResultDataReaped());
              if (c.getResultMessage().equals("m1")) {
                Assert.assertNull(c.getResultDataPath());
                Assert.assertFalse(f1.exists());
              } else {
                Assert.assertNull(c.getResultDataPath());
                Assert.assertFalse(f2.exists());
              }
              ++numReaped;
            } else {
              Assert.assertFalse(c.isResultDataReaped());
              // The retained command still points at f3, and the file must still exist.
              Assert.assertEquals(f3.getPath(), c.getResultDataPath());
              Assert.assertTrue(f3.exists());
            }
          }
          Assert.assertEquals(2L, numReaped);
        }
      });
    } finally {
      // Removes any temp file that reaping left in place.
      f1.delete();
      f2.delete();
      f3.delete();
    }
  }
}
