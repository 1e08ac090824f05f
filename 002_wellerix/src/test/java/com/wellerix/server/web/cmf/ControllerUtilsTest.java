/*
 * Exercises two ControllerUtils checks that run before deletion. The role-deletion test persists
 * six hosts and an HDFS service with one DataNode per host, gives each role a different configured
 * state, and adds two active commands to the busy role. It then commits, reloads everything in a
 * fresh read-only session, and checks which alerts the rendered deletion view carries for
 * different mixes of roles. The host-deletion test uses only in-memory entities and a mocked
 * entity manager, adding roles, states and configs to one host step by step and asserting the
 * expected deletable verdict after each change.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.web.servlet.ModelAndView;

/**
 * Tests for controller utility methods.
 */
public class ControllerUtilsTest extends BaseTest {

  /**
   * One DataNode is created per host, and the state-setting steps below index roles 0 to 5, so
   * they expect exactly six.
   */
  private static final int HOST_COUNT = 6;

  /**
   * Tests the logic for getting a deletion alert response.
   */
  @Test
  public void testGetDeleteRolesAlertMV() {
    // The base-class helper persists the hosts ahead of this test's own session so that
    // findAllHosts below can return them; the loop uses the first HOST_COUNT of them.
    setupAndPersistHosts(HOST_COUNT);
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      cmfEM.begin();
      List<DbHost> hosts = cmfEM.findAllHosts();
      List<DbRole> allDNs = Lists.newLinkedList();
      DbCluster cluster = new DbCluster("cluster", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
      cmfEM.persistCluster(cluster);
      DbService hdfs = new DbService(cluster, "hdfs", "HDFS");
      for (int i = 0; i < HOST_COUNT; ++i) {
        allDNs.add(new DbRole("dn" + i, HdfsServiceHandler.RoleNames.DATANODE.name()));
        hdfs.addRole(allDNs.get(i));
        hosts.get(i).addRole(allDNs.get(i));
      }
      allDNs.get(0).setConfiguredStatusEnum(RoleState.RUNNING);
      allDNs.get(1).setConfiguredStatusEnum(RoleState.STARTING);
      allDNs.get(2).setConfiguredStatusEnum(RoleState.STOPPING);
      allDNs.get(3).setConfiguredStatusEnum(RoleState.UNKNOWN);
      allDNs.get(4).setConfiguredStatusEnum(RoleState.STOPPED);
      allDNs.get(5).setConfiguredStatusEnum(RoleState.BUSY);

      // Two active commands on the BUSY role give the alert view command names to list; these are
      // the BusyCommand1 and BusyCommand2 strings checked later.
      DbCommand cmd1 = CommandUtils.createCommand(allDNs.get(5), "BusyCommand1");
      DbCommand cmd2 = CommandUtils.createCommand(allDNs.get(5), "BusyCommand2");
      cmd1.setActive(true);
      cmd2.setActive(true);
      cmfEM.persistCommand(cmd1);
      cmfEM.persistCommand(cmd2);

      cmfEM.persistService(hdfs);
      // The setup is committed and a new read-only session is opened, so the alert code reads
      // roles and commands back as stored rather than using the objects built above.
      cmfEM.commit();
      cmfEM.close();
      cmfEM = new CmfEntityManager(emf);
      cmfEM.beginForRollbackAndReadonly();
      hdfs = cmfEM.findServiceByName(hdfs.getName());
      for (int i = 0; i < HOST_COUNT; ++i) {
        // Each in-memory role is swapped for the copy loaded in the new session, so every later
        // role list belongs to that session.
        allDNs.set(i, hdfs.getRoleWithName("dn" + i));
      }

      // No running roles
      List<DbRole> roles = Lists.newArrayList(allDNs.get(4));
      // A lone STOPPED role needs no warning, so no view is expected at all.
      ModelAndView mv = ControllerUtils.getDeleteRolesAlertMV(hdfs, roles, shr, cmfEM);
      Assert.assertNull(mv);

      // Running roles
      roles.addAll(allDNs.subList(0, 4));
      // After adding the RUNNING, STARTING, STOPPING and UNKNOWN roles, the running-role alert
      // must appear, while the active-commands alert and the labels DataNode (h4) and DataNode
      // (h3) must not.
      List<String> shouldNotContains = Lists.newArrayList("DataNode (h4)",
          "DataNode (h3)");
      shouldNotContains.add(0, I18n.t("message.deleteRolesWithActiveCommandsAlert"));
      List<String> shouldContains = Lists.newArrayList(I18n.t("message.deleteRunningRoleInstancesAlert"));
      checkDeleteRolesResponse(hdfs, HdfsServiceHandler.RoleNames.DATANODE.name(),
          roles, shouldContains, shouldNotContains, cmfEM);

      // Running roles & roles with active commands
      roles.add(allDNs.get(5));
      // The active-commands alert was inserted at index 0 of the forbidden list; it is dropped
      // there because the BUSY role now brings it in.
      shouldNotContains.remove(0);
      List<String> activeCommandMessages = Lists.newArrayList(I18n.t("message.deleteRolesWithActiveCommandsAlert"),
          "DataNode (h5): DataNode",
          "BusyCommand1",
          "BusyCommand2");
      shouldContains.addAll(activeCommandMessages);
      checkDeleteRolesResponse(hdfs, HdfsServiceHandler.RoleNames.DATANODE.name(),
          roles, shouldContains, shouldNotContains, cmfEM);

      // Only roles with active commands
      roles = Lists.newArrayList(allDNs.get(5));
      // The command messages list is reused as the expected set; with only the BUSY role present,
      // the running-role alert is now forbidden, so BUSY does not count as running here.
      shouldContains = activeCommandMessages;
      shouldNotContains = Lists.newArrayList(I18n.t("message.deleteRunningRoleInstancesAlert"));
      checkDeleteRolesResponse(hdfs, HdfsServiceHandler.RoleNames.DATANODE.name(),
          roles, shouldContains, shouldNotContains, cmfEM);
    } catch (RuntimeException e) {
      // Any uncommitted writes are undone before rethrowing; finally then closes whichever manager
      // cmfEM refers to at that point, the first or the reopened one.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Asserts a non-null view for the given roles, renders it, and checks that each expected
   * substring is present and each forbidden substring absent.
   */
  private void checkDeleteRolesResponse(DbService service, String roleType,
      List<DbRole> roles, List<String> shouldContains, List<String> shouldNotContains,
      CmfEntityManager cmfEM) {

    ModelAndView mv = ControllerUtils.getDeleteRolesAlertMV(service, roles, shr, cmfEM);

    Assert.assertNotNull(mv);

    String response = renderToString(mv);
    for (String shouldContain : shouldContains) {
      Assert.assertTrue("Should contain: " + shouldContain, response.contains(shouldContain));
    }
    for (String shouldNotContain : shouldNotContains) {
      Assert.assertFalse("Should not contain: " + shouldNotContain, response.contains(shouldNotContain));
    }
  }

  /**
   * Tests the logic for determining if a host is deletable.
   */
  @Test
  public void testIsHostDeletable() {
    // No services -> deletable.
    DbCluster c = new DbCluster("cluster", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    // A mock stands in for persistence; it reports an empty service list for the cluster until the
    // Hue case near the end.
    CmfEntityManager cmfEM = Mockito.mock(CmfEntityManager.class);
    List<DbService> services = Lists.newArrayList();
    Mockito.when(cmfEM.findServicesInCluster(c)).thenReturn(services);
    DbHost h1 = new DbHost("h1", "h1", "1.1.1.1", "/default");
    Assert.assertTrue(ControllerUtils.isHostDeletable(h1, shr, cmfEM));

    // Has a NameNode role -> not deletable
    DbService s = new DbService(c, "hdfs", "HDFS");
    DbRole r1 = new DbRole("nn", "NAMENODE");
    s.addRole(r1);
    h1.addRole(r1);
    Assert.assertFalse(ControllerUtils.isHostDeletable(h1, shr, cmfEM));

    // Decommissioning host -> not deletable
    h1.startDecommissioning();
    Assert.assertFalse(ControllerUtils.isHostDeletable(h1, shr, cmfEM));
    h1.finishDecommissioning();

    // Host is decommissioned -> deletable
    Assert.assertTrue(ControllerUtils.isHostDeletable(h1, shr, cmfEM));

    // Role is in non-deletable state -> not deletable
    for (RoleState rs : RoleState.values()) {
      // Every configured state other than STOPPED and NA must block deletion, even on the
      // decommissioned host; r1 is set back to STOPPED afterwards so later cases start from a
      // deletable host.
      if (rs != RoleState.STOPPED && rs != RoleState.NA) {
        r1.setConfiguredStatusEnum(rs);
        Assert.assertFalse(ControllerUtils.isHostDeletable(h1, shr, cmfEM));
      }
    }
    r1.setConfiguredStatusEnum(RoleState.STOPPED);

    // Has a DataNode role that is not decommissioned -> not deletable until it is decommissioned
    DbRole r2 = new DbRole("dn", "DATANODE");
    s.addRole(r2);
    h1.addRole(r2);
    Assert.assertFalse(ControllerUtils.isHostDeletable(h1, shr, cmfEM));
    // A DataNode still blocks deletion while it is decommissioning and stops blocking once its own
    // decommission completes.
    r2.startDecommissioning();
    Assert.assertFalse(ControllerUtils.isHostDeletable(h1, shr, cmfEM));
    r2.finishDecommissioning();
    Assert.assertTrue(ControllerUtils.isHostDeletable(h1, shr, cmfEM));

    // Role with COMMISSIONED commission state -> deletable
    DbService impala = new DbService(c, "impala", "IMPALA");
    DbRole impalad = new DbRole("impalad", ImpalaServiceHandler.RoleNames.IMPALAD.name());
    impala.addRole(impalad);
    h1.addRole(impalad);
    // A new role starts COMMISSIONED, as asserted here, yet this Impala daemon is expected not to
    // block deletion.
    Assert.assertEquals(CommissionState.COMMISSIONED, impalad.getCommissionState());
    Assert.assertTrue(ControllerUtils.isHostDeletable(h1, shr, cmfEM));

    // Has a gateway with config in NA state. Should be deletable
    DbService hive = new DbService(c, "hive", "HIVE");
    DbRole gateway = new DbRole("gateway", HiveServiceHandler.RoleNames.GATEWAY.name());
    hive.addRole(gateway);
    h1.addRole(gateway);
    gateway.setConfiguredStatusEnum(RoleState.NA);
    Assert.assertTrue(ControllerUtils.isHostDeletable(h1, shr, cmfEM));

    // Config that references stopped roles. Should be non-deletable still
    DbService hue = new DbService(c, "hue", "HUE");
    // This Hue config's HBase Thrift value names the stopped NameNode role; the mock returns this
    // service for the cluster and resolves the name nn to r1, and the host must still be
    // non-deletable.
    DbConfig cfg = new DbConfig(hue, HueParams.HBASE_THRIFT.getTemplateName(), r1.getName());
    hue.addConfig(cfg);
    Mockito.when(cmfEM.findServicesInCluster(c)).thenReturn(ImmutableList.of(hue));
    Mockito.when(cmfEM.findRoleByName("nn")).thenReturn(r1);
    try {
      // The mock is installed as the current entity manager for this check; finally resets it to
      // null so it does not carry over into other tests.
      CmfEntityManager.setCurrentCmfEntityManager(cmfEM);

      Assert.assertFalse(ControllerUtils.isHostDeletable(h1, shr, cmfEM));
    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }
}
