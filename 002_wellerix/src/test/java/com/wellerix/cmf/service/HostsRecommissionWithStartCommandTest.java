/*
 * Checks the work that the host recommission-with-start global command builds against stored JSON
 * fixtures, one host at a time. The host set comes from either an all-services cluster or an HDFS
 * HA cluster. Each test first builds its cluster with setupCluster and then walks the host keys in
 * sorted order. For each host it stubs the mock host as decommissioned and its roles as stopped,
 * and stubs the entity manager's role lookup for that host. It then constructs the command's work
 * and compares it with the fixture named by the prefix plus the host key.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.python.google.common.collect.Lists;

public class HostsRecommissionWithStartCommandTest
    extends CmdWorkConstructionBaseTest {

  /**
   * The cluster that we're testing on.
   */
  private MockTestCluster cluster;

  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);

    // Bundles are read from target/classes/csd, a path relative to the working directory, so the
    // build output must exist before this class runs.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Replaces the shared cluster field; both tests call this first. Both variants use the latest
   * CDH5 release, and the flag only chooses which cluster factory is used.
   */
  private void setupCluster(boolean ha) {
    Release version = CdhReleases.LATEST_CDH5_RELEASE;
    cluster = (!ha) ?
        MockTestClusterUtil.createAllServicesCluster(this, version, false) :
        MockTestClusterUtil.createHdfsHaCluster(this, version, false);
  }

  private void startMasterRoles(ServiceHandler sh, DbService service,
      String exceptHostId) {
    // The cast assumes the handler supports decommissioning; any other handler type fails here
    // with a ClassCastException.
    DecommissionableServiceHandler dsh =
        (DecommissionableServiceHandler) sh;

    // exceptHostId must name a host in the cluster, because its name is read below for every
    // master.
    DbHost exceptHost = cluster.getHost(exceptHostId);

    // Services whose decommission metadata has no master role type start nothing.
    if (dsh.getDecommissionMetadata().masterRoleType != null) {
      RoleHandler rh = sh.getRoleHandler(
          dsh.getDecommissionMetadata().masterRoleType.toString());

      for (DbRole master : CommissionHelpers.getMasters(dsh, service)) {
        // Start every master except the one on the excluded host.
        if (!master.getHost().getName().equals(exceptHost.getName())) {
          startRole((DaemonRoleHandler) rh, master);
        }
      }
    }
  }

  /**
   * Executes the command for the specified host.
   * Compares the commands returned against fixtures.
   *
   * @param hostKey The host's key in MockTestCluster.
   * @param fixtureBase the base of the fixture.
   */
  private void testHostRecommissionWithStart(String hostKey,
      String fixtureBase) throws IOException {
    DbHost host = cluster.getHost(hostKey);
    // Make the host decommissioned.
    Mockito.when(host.getCommissionState())
        .thenReturn(CommissionState.DECOMMISSIONED);
    // Kept in agreement with the DECOMMISSIONED state stubbed just above.
    Mockito.when(host.isCommissioned())
        .thenReturn(false);

    List<DbRole> roles = Lists.newArrayList();
    // Make the roles stopped.
    for (DbRole role : host.getRoles()) {
      Mockito.when(role.getConfiguredStatusEnum())
          .thenReturn(RoleState.STOPPED);
      roles.add(role);
    }

    // Mockito matches these arguments by equality, so the command must ask with a null first
    // argument and exactly this one-name list. Any other call gets Mockito's default empty list
    // instead of the stopped roles.
    Mockito.when(em.findRolesOnHosts(null, ImmutableList.of(host.getName()))).
        thenReturn(roles);

    GlobalCommandHandler<? extends CmdArgs> cmd =
        shr.getGlobalCommand("HostsRecommissionWithStart");
    // The cast assumes the registry returns this command class; the command is given no context,
    // only the host name as its argument.
    CmdWork work = ((HostsRecommissionWithStartCommand)cmd)
        .constructWork(null, BasicCmdArgs.of(new String[] {host.getName()}));

    // For example, prefix testSvcCmdNonHa- and a key such as host1 give
    // testSvcCmdNonHa-host1.json.
    String fixture = fixtureBase + hostKey + ".json";

    testCmdWorkConstruction(work, fixture);
  }

  private List<String> getAllHostKeys() {
    List<String> allHostKeys = Lists.newArrayList();
    for (DbHost host : cluster.getAllHosts()) {
      allHostKeys.add(cluster.getHostKey(host));
    }
    // Sorting fixes the order in which fixtures are checked, whatever order getAllHosts returns.
    Collections.sort(allHostKeys);
    return allHostKeys;
  }

  @Test
  public void testCommandNonHa() throws IOException {
    setupCluster(false);

    for (String hostKey : getAllHostKeys()) {
      testHostRecommissionWithStart(hostKey, "testSvcCmdNonHa-");
    }
  }

  @Test
  public void testCommandWithHa() throws IOException {
    setupCluster(true);

    for (String hostKey : getAllHostKeys()) {
      testHostRecommissionWithStart(hostKey, "testSvcCmdWithHa-");
    }
  }

}
