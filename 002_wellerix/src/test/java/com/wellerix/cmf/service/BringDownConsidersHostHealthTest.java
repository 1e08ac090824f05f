/*
 * Stops an HDFS service and one of its roles while some hosts are marked unhealthy, and checks
 * whether the resulting command is still running or has already finished. setupTest builds the
 * topology once: host1 carries nn1, snn1 and jt1, and host2 carries dn1 and tt1. Before every
 * test, setupBefore starts nn1, dn1, jt1 and tt1 and initializes both hosts in a committed
 * transaction. Each test then works in its own transaction, marks hosts bad with TestUtils.badHost
 * and rolls back at the end, so health changes do not carry into other tests.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests stopping (or perhaps more generally, bring down) service/role
 * operations takes host health into account. The {@link HostHandler} is
 * initialized as a mock object particularly to make it easier to fake
 * the host's health status.
 */
public class BringDownConsidersHostHealthTest extends AbstractServiceTest {
  @BeforeClass
  public static void setupTest() {
    // This runs once for the class, so every test shares the same hosts, services and roles.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost host1 host1 1.1.1.1 /default",
            "createhost host2 host2 2.2.2.2 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole snn1 hdfs1 host1 SECONDARYNAMENODE",
            "createrole dn1 hdfs1 host2 DATANODE",
            "createconfig dfs_name_dir_list /tmp/hadoopNN1 hdfs1 NAMENODE",
            "createconfig dfs_data_dir_list /tmp/hadoopDN1 hdfs1 DATANODE",
            "createservice mr1 MAPREDUCE cluster1",
            "createrole jt1 mr1 host1 JOBTRACKER",
            "createrole tt1 mr1 host2 TASKTRACKER"));
    // Since we want to control the host-side of things and mock it, we have
    // to keep the mock hostHandler's logic inline.
    when(hostHandler.isHostHealthy(any(DbHost.class))).thenCallRealMethod();
  }

  @Before
  public void setupBefore() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      // Start all the roles
      TestUtils.startRole(cmfEM, "nn1", shr);
      TestUtils.startRole(cmfEM, "dn1", shr);
      TestUtils.startRole(cmfEM, "jt1", shr);
      TestUtils.startRole(cmfEM, "tt1", shr);

      // Initialize host status
      TestUtils.initHost(cmfEM, "host1", HostCDHVersion.CDH3);
      TestUtils.initHost(cmfEM, "host2", HostCDHVersion.CDH3);
      // This transaction is committed, unlike the tests' own, so the started roles and host status
      // form the baseline every test begins from.
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testBringDownServiceWithAllGoodHealth()
      throws CommandException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      DbService service = cmfEM.findServiceByName("hdfs1");
      // Stop is issued for all of hdfs1's roles; with both hosts healthy, the command stays active
      // and the service reports STOPPING.
      DbCommand cmd = shr.executeCommand(service, "Stop",
          SvcCmdArgs.of(service.getRoles()));
      assertTrue("Should be working with all hosts.", cmd.isActive());
      assertEquals(CommandState.STARTED, cmd.getStateEnum());
      assertEquals(ServiceState.STOPPING,
          shr.get(service).computeServiceState(service));
    } finally {
      // Rolling back discards the Stop command and any state it set before the next test runs.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testBringDownServiceWithPartialBadHealth()
      throws CommandException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      // Only host1 is bad and dn1 on host2 is healthy, so the command is still expected to be
      // STARTED and active.
      TestUtils.badHost(cmfEM, "host1");
      DbService service = cmfEM.findServiceByName("hdfs1");
      DbCommand cmd = shr.executeCommand(service, "Stop",
          SvcCmdArgs.of(service.getRoles()));
      assertTrue("Should be working with the good hosts.", cmd.isActive());
      assertEquals(CommandState.STARTED, cmd.getStateEnum());
      assertEquals(ServiceState.STOPPING,
          shr.get(service).computeServiceState(service));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testBringDownServiceWithAllBadHealth()
      throws CommandException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      TestUtils.badHost(cmfEM, "host1");
      TestUtils.badHost(cmfEM, "host2");
      DbService service = cmfEM.findServiceByName("hdfs1");
      DbCommand cmd = shr.executeCommand(service, "Stop",
          SvcCmdArgs.of(service.getRoles()));
      // With both hosts bad, the command is expected to be FINISHED rather than active, and the
      // service to read STOPPED rather than STOPPING.
      assertFalse("Since host is down the command should finish immediately" +
          " after queueing the update for heartbeat to pick up.",
          cmd.isActive());
      assertEquals(CommandState.FINISHED, cmd.getStateEnum());
      assertEquals(ServiceState.STOPPED,
          shr.get(service).computeServiceState(service));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testBringDownRoleWithGoodHealth()
      throws CommandException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      DbRole role = cmfEM.findRoleByName("dn1");
      // dn1 lives on host2, which is healthy here, so the role moves to STOPPING and the command
      // stays active.
      DbCommand cmd = shr.executeRoleCommand(role, "Stop",
          BasicCmdArgs.of());
      assertTrue("Should be working with the host.", cmd.isActive());
      assertEquals(CommandState.STARTED, cmd.getStateEnum());
      assertEquals(RoleState.STOPPING, role.getConfiguredStatusEnum());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testBringDownRoleWithBadHealth()
      throws CommandException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      // Marking host2 bad affects dn1, the role being stopped, so its configured status goes
      // straight to STOPPED.
      TestUtils.badHost(cmfEM, "host2");
      DbRole role = cmfEM.findRoleByName("dn1");
      DbCommand cmd = shr.executeRoleCommand(role, "Stop",
          BasicCmdArgs.of());
      assertFalse("Should finish immediately since the role's host's health" +
          " is bad.", cmd.isActive());
      assertEquals(CommandState.FINISHED, cmd.getStateEnum());
      assertEquals(RoleState.STOPPED, role.getConfiguredStatusEnum());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
