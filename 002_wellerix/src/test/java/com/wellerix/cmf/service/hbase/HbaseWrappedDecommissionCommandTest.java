package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hosts foo and bar carry the HDFS, ZooKeeper and HBase roles; rs1 on bar is the region server
 * being decommissioned.
 */
public class HbaseWrappedDecommissionCommandTest extends AbstractServiceTest {
  @BeforeClass
  public static void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 foo SERVER",
        "createservice hbase1 HBASE cluster1",
        "createrole master1 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1"
    ));
  }

  /**
   * Tests that a stopped region server is put into decommissioned state when
   * the wrapped decommission command is invoked on it.
   */
  @Test
  public void testStoppedRegionServerDecommission() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase1 = cmfEM.findServiceByName("hbase1");

        // Start the master
        TestUtils.startRole(cmfEM, "master1");

        // Act: run the decommission command
        DbRole rs = cmfEM.findRoleByName("rs1");
        // Preconditions: rs1 starts stopped and commissioned, so any change in commission state
        // comes from the command.
        Assert.assertEquals(RoleState.STOPPED, rs.getConfiguredStatusEnum());
        Assert.assertEquals(CommissionState.COMMISSIONED, rs.getCommissionState());
        DbCommand cmd =
            shr.executeCommand(hbase1, "HbaseWrappedDecommission", SvcCmdArgs.ofRoles(rs));

        // Assert
        check(cmd, false /* active */, true /* success */);
        Assert.assertEquals(CommissionState.DECOMMISSIONED, rs.getCommissionState());
      }
    });
  }

  @Test
  public void testStoppedRegionServerDecommissionWithServiceStopped() {
    // Stop the service after creating the cluster
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // This stop runs in a committed transaction, so the hbase1 service stays stopped for the
        // rollback test that follows.
        TestUtils.stopService(cmfEM, "hbase1", shr);
      }
    });

    testStoppedRegionServerDecommission();
  }

  /**
   * Steps the wrapped decommission by hand: precheck child, graceful stop child, then a third
   * child created while the runnable drives the command. The runnable must leave exactly one child
   * active; finishing it must end the command without success. Everything is rolled back at the
   * end.
   */
  private void testRunner(DecommissionRunnable runnable) {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      DbService hbase1 = em.findServiceByName("hbase1");
      TestUtils.initHost(em, "foo", Enums.HostCDHVersion.CDH5);
      TestUtils.initHost(em, "bar", Enums.HostCDHVersion.CDH5);
      TestUtils.startRole(em, "nn1");
      TestUtils.startRole(em, "dn1");
      TestUtils.startRole(em, "zks1");
      TestUtils.startRole(em, "master1");
      // nn1 is started a second time; the child counts below rely on the roles being running, not
      // on how many times they were started.
      TestUtils.startRole(em, "nn1");
      DbRole rs1 = TestUtils.startRole(em, "rs1");

      // Act: execute the decommission command
      DbCommand cmd = shr.executeCommand(hbase1, "HbaseWrappedDecommission", SvcCmdArgs.ofRoles(rs1));
      CommandHandler ch = shr.getCommandHandler(cmd);
      // Children are created only by update(), so none exist right after execution.
      Assert.assertEquals(0, cmd.getChildren().size());
      Assert.assertEquals(true, cmd.isActive());

      // Trigger the first child to be created (perform precheck)
      ch.update(em, cmd);
      Assert.assertEquals(1, cmd.getChildren().size());

      // Finish the prechecking step
      DbCommand first = cmd.getChildren().iterator().next();
      // The first child must finish before the next update(), or no second child is created.
      first.finish(Enums.CommandState.FINISHED, true, "");

      // Master is running. This precheck will now pass.
      em.findRoleByName("master1").setConfiguredStatusEnum(RoleState.RUNNING);

      // Generate the next child (the graceful stop command)
      ch.update(em, cmd);
      Assert.assertEquals(2, cmd.getChildren().size());

      // Let the runnable drive the command
      runnable.run(em, hbase1, cmd);

      // A third child exists now and the command is still active
      Assert.assertEquals(3, cmd.getChildren().size());
      Assert.assertEquals(true, cmd.isActive());

      // Finish running children; 1 should be running
      int numFinished = 0;
      int numRunning = 0;
      for (DbCommand child : cmd.getChildren()) {
        if (child.isActive()) {
          numRunning++;
          child.finish(Enums.CommandState.FINISHED, true, "");
        } else {
          numFinished++;
        }
      }
      Assert.assertEquals(1, numRunning);
      Assert.assertEquals(2, numFinished);

      // The decommission command is now complete, without success
      ch.update(em, cmd);
      Assert.assertEquals(3, cmd.getChildren().size());
      Assert.assertEquals(false, cmd.isActive());
      Assert.assertEquals(false, cmd.isSuccess());
    } finally {
      // Rollback drops all state this runner created, so each runnable starts from the same
      // cluster.
      em.rollback();
      em.close();
    }
  }

  /**
   * The decommission command is aborted. This should cause it to end without
   * success.
   */
  private static class Abort implements DecommissionRunnable {
    @Override
    public void run(CmfEntityManager em, DbService hbase1, DbCommand cmd) {
      // Act: abort the decommission command
      CommandHandler ch = shr.getCommandHandler(cmd);
      // Aborts the parent only; its still-active child is finished later by testRunner.
      ch.abort(cmd);
    }
  }

  @Test
  public void testAbort() {
    testRunner(new Abort());
  }

  /**
   * An active child command is aborted, so the decommission command fails.
   */
  private static class Fail implements DecommissionRunnable {
    @Override
    public void run(CmfEntityManager em, DbService hbase1, DbCommand cmd) {
      // Act: abort the active children, then update the decommission command
      CommandHandler ch = shr.getCommandHandler(cmd);
      // Aborts each active child, then update() lets the parent see the failure.
      for (DbCommand child : cmd.getChildren()) {
        if (child.isActive()) {
          CommandHandler cch = shr.getCommandHandler(child);
          cch.abort(child);
        }
      }
      ch.update(em, cmd);
    }
  }

  @Test
  public void testFail() {
    testRunner(new Fail());
  }

  private interface DecommissionRunnable {
    /**
     * Drives the progress of the decommission command. It is passed in the
     * command that represents the decommission, on which update() or
     * abort() is allowed to be called.
     * @param em entity manager
     * @param hbase1 HBase service
     * @param cmd HBaseWrappedDecommissionCommand
     */
    void run(CmfEntityManager em, DbService hbase1, DbCommand cmd);
  }
}
