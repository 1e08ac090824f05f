package com.wellerix.cmf.service.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests HBase stop and shutdown commands on a service with two masters (master1, master2) on host
 * foo and one region server (rs1) on bar.
 */
public class HbaseMultipleMasterTest extends AbstractServiceTest {

  /**
   * Runs once per class, so every test shares these hosts, services and roles; per-test changes
   * are undone by rolling back.
   */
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
        "createrole master2 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1"));
  }

  /**
   * HDFS and ZooKeeper are started before HBase so that every test begins with all three services
   * running.
   */
  @Before
  public void setUp() {
    CmfEntityManager em = new CmfEntityManager(emf);
    // Rolls back and rethrows on failure, so a test never starts from half-started services.
    try {
      em.begin();
      TestUtils.startAllHosts(em, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
      TestUtils.startService(em, "hdfs1", sdp.getServiceHandlerRegistry());
      TestUtils.startService(em, "zk1", sdp.getServiceHandlerRegistry());
      TestUtils.startService(em, "hbase1", sdp.getServiceHandlerRegistry());
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  @Test
  public void testShutdownExpectAllRolesToExit() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();

      DbService hbase = em.findServiceByName("hbase1");

      // Issue the main command: stop the HBase service.
      DbCommand cmd = shr.executeCommand(hbase, "HBaseShutdown",
          SvcCmdArgs.of(hbase.getRoles()));
      em.flush();

      // The result message is the assertion text, so a failure shows why the command stopped
      // early.
      assertTrue(cmd.getResultMessage(), cmd.isActive());
      // Shutdown runs with no child commands, unlike HBaseStop, which adds a graceful shutdown
      // child.
      assertTrue(cmd.getChildren().isEmpty());

      for (DbRole role : hbase.getRoles()) {
        assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());
      }
      // The command stays active until the processes of every role, both masters included, have
      // exited.
      for (DbRole role : hbase.getRoles()) {
        TestUtils.stopRole(role);
      }
      // A single update after all processes stop must be enough to finish the command
      // successfully.
      CommandHandler ch = shr.getCommandHandler(cmd);
      ch.update(em, cmd);

      assertEquals(false, cmd.isActive());
      assertEquals(true, cmd.isSuccess());
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Simulate the case where the HBase service is stopped but no region servers
   * were running. All regions should be assigned to the master, and then
   * graceful shutdown failure should cause the command to go into a failing
   * state. The command can then be cleared to bring down all HBase roles. This
   * situation can also occur if graceful shutdown times out and the command is
   * only to bring down all roles.
   */
  @Test
  public void testStopFixToBringDownBackupMasters() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();

      DbService hbase = em.findServiceByName("hbase1");

      // Issue the main command: stop the HBase service.
      DbCommand cmd = shr.executeCommand(hbase, "HBaseStop",
          SvcCmdArgs.of(hbase.getRoles()));
      em.flush();

      // Stop waits on a graceful shutdown child, so it is still active and not yet successful.
      assertTrue(cmd.isActive());
      assertFalse(cmd.isSuccess());
      assertEquals(1, cmd.getChildren().size());

      HbaseServiceHandler serviceHandler = (HbaseServiceHandler) shr.get(hbase);

      // Once the region servers are stopped, no server is left to hold regions apart from the
      // master named in the child's state.
      for (DbRole role : serviceHandler.getRegionServers(hbase)) {
        TestUtils.stopRole(role);
      }

      // Look at the graceful shutdown command and see which role got
      // regions assigned.
      HBaseGracefulShutdownCommand.State state =
          cmd.getChildren().iterator().next().getInternalStateFromJson(
              new TypeReference<HBaseGracefulShutdownCommand.State>() {});
      // The child's JSON state records which master got the regions; stopping that master makes
      // graceful shutdown fail.
      TestUtils.stopRole(em.findRole(state.masterRoleId));

      TestUtils.recursiveUpdateCommand(em, cmd, shr);

      assertEquals(cmd.getResultMessage(), true, cmd.isActive());
      assertFalse(cmd.isSuccess());

      // After the graceful step fails, a second child is added to bring the roles down.
      assertEquals(2, cmd.getChildren().size());

      // One more update still leaves the command active, because the other master is still
      // running.
      TestUtils.recursiveUpdateCommand(em, cmd, shr);

      assertTrue(cmd.getResultMessage(), cmd.isActive());
      assertFalse(cmd.isSuccess());

      // Masters already stopped are skipped; the rest are moved to STOPPING and their processes
      // killed, so the final update can see every role down.
      for (DbRole role : serviceHandler.getMasters(hbase)) {
        if (role.getConfiguredStatusEnum() != RoleState.STOPPED) {
          role.setConfiguredStatusEnum(RoleState.STOPPING);
          TestUtils.stopRoleProcesses(role);
        }
      }

      // The command should now succeed.
      TestUtils.recursiveUpdateCommand(em, cmd, shr);

      assertFalse(cmd.isActive());
      assertTrue(cmd.isSuccess());

    } finally {
      // Always rolled back, so the shared roles keep their started state for the next test.
      em.rollback();
      em.close();
    }
  }

  /**
   * Abort the shutdown after it has started. No children commands should be
   * left running.
   */
  @Test
  public void testAbortShutdown() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();

      DbService hbase = em.findServiceByName("hbase1");

      // Issue the main command: stop the HBase service.
      DbCommand cmd = shr.executeCommand(hbase, "HBaseShutdown",
          SvcCmdArgs.of(hbase.getRoles()));
      em.flush();

      assertEquals(true, cmd.isActive());
      assertEquals(Enums.CommandState.STARTED, cmd.getStateEnum());

      // Only rs1's processes exit before the abort; the masters keep running.
      TestUtils.stopProcesses(em.findRoleByName("rs1"));

      CommandHandler ch = shr.getCommandHandler(cmd);
      ch.abort(cmd);

      // Abort must leave no child commands and must not stop the masters, which stay RUNNING.
      assertTrue(cmd.getChildren().isEmpty());
      assertEquals(false, cmd.isActive());
      assertEquals(false, cmd.isSuccess());

      assertEquals(RoleState.STOPPED, em.findRoleByName("rs1")
          .getConfiguredStatusEnum());
      assertEquals(RoleState.RUNNING, em.findRoleByName("master1")
          .getConfiguredStatusEnum());
      assertEquals(RoleState.RUNNING, em.findRoleByName("master2")
          .getConfiguredStatusEnum());
    } finally {
      em.rollback();
      em.close();
    }
  }
}
