/*
 * Creates a cluster and an HDFS service, runs SleepCommand on the service and checks that the
 * command stays running until the requested time has passed. Everything runs in one committed
 * transaction. The command handler's update is called once before the sleep, when the command must
 * still be running, and once after it, when the command must be finished.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * Creates a service and executes SleepCommand on it.
 */
public class ServiceSleepCommandTest extends AbstractServiceTest {

  @Test
  public void testServiceSleepCommand() {
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Config work is begun on this entity manager before the cluster and service are created
        // in the same transaction.
        om.beginConfigWork(cmfEM, "Test sleep command");

        DbCluster cluster;
        try {
          cluster =
              om.createCluster(cmfEM, "TestCluster", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        } catch (VersionChangeException e) {
          // VersionChangeException is checked, so it is wrapped to leave the run method's
          // signature unchanged.
          throw new IllegalStateException(e);
        }
        DbService hdfs = om.createService(cmfEM, cluster, "hdfs1", "HDFS");

        // The duration is 3000 ms. It is passed to the command as a string argument and is reused
        // below for the real wait.
        Long sleepMs = (long) 3000;
        DbCommand cmd = om.executeServiceCmd(cmfEM, hdfs,
            "SleepCommand", SvcCmdArgs.of(ImmutableList.of(sleepMs.toString())));

        // "sleeping" state
        check(cmd, true, false);

        // The handler is looked up from the service's handler so that update can be called on it
        // directly to move the command forward.
        CommandHandler ch = shr.get(hdfs).getServiceCommand("SleepCommand");

        // Updating before the sleep has elapsed leaves the command running.
        ch.update(cmfEM, cmd);

        // "sleeping" state
        check(cmd, true, false);

        try {
          // Waits the full 3000 ms in real time, so this test takes at least three seconds.
          Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }

        // Update after the sleep has elapsed.
        ch.update(cmfEM, cmd);

        // "finished" state
        check(cmd, false, true);
      }
    });
  }
}
