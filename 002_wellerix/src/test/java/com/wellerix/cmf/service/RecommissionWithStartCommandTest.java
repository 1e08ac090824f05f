/*
 * Checks that the recommission-with-start command builds the right work for each recommissionable
 * role on a host, through both the service command and the role command, on a plain cluster and an
 * HA cluster. For each such role the test stops it, stubs it as decommissioned, starts the
 * service's master roles on other hosts, then builds the work. Service-command work is compared
 * against a JSON fixture chosen by prefix and role name. Role-command work must be one
 * ExecSvcCmdWork that targets only that role. setupCluster must run first in each test, because
 * the helpers read the cluster field it sets.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.python.google.common.collect.Lists;

public class RecommissionWithStartCommandTest extends CmdWorkConstructionBaseTest {
  /**
   * Set by setupCluster at the start of each test; getRecommissionableRoles and startMasterRoles
   * both read it.
   */
  private MockTestCluster cluster;

  @BeforeClass
  public static void setup() throws Exception {
    // Caching is switched off before the base setup loads the bundles from target/classes/csd.
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  private void setupCluster(boolean ha) {
    Release version = CdhReleases.LATEST_CDH5_RELEASE;

    // The flag picks either a cluster with all services or an HA cluster; both use the same
    // latest-release constant.
    cluster = !ha
        ? MockTestClusterUtil.createAllServicesCluster(this, version, false)
        : MockTestClusterUtil.createHdfsHaCluster(this, version, false);
  }

  /**
   * Return the roles on the given host that support recommission.
   *
   * @return list of roles that could be recommissioned
   */
  private List<DbRole> getRecommissionableRoles(String hostId) {
    List<DbRole> roles = Lists.newArrayList();
    DbHost host1 = cluster.getHost(hostId);
    for (DbRole role : host1.getRoles()) {
      RoleHandler rh = shr.getRoleHandler(role);

      // A role counts only when its handler returns a non-null RECOMMISSION command; all other
      // roles on the host are skipped.
      if (rh.getRoleCommand(CommandPurpose.RECOMMISSION) != null) {
        roles.add(role);
      }
    }
    return roles;
  }

  /**
   * Start master roles that are not on the excepted host.
   */
  private void startMasterRoles(ServiceHandler sh, DbService service, String exceptHostId) {
    // The service of every recommissionable role is expected to have a
    // DecommissionableServiceHandler; any other handler makes this cast throw ClassCastException.
    DecommissionableServiceHandler dsh =
        (DecommissionableServiceHandler) sh;
    DbHost exceptHost = cluster.getHost(exceptHostId);

    // Start the service's master roles, if it has a master role type
    if (dsh.getDecommissionMetadata().masterRoleType != null) {
      RoleHandler rh = sh.getRoleHandler(dsh.getDecommissionMetadata().masterRoleType.toString());
      for (DbRole master : CommissionHelpers.getMasters(dsh, service)) {
        // Hosts are matched by name, so masters on the host under test are left as they are and
        // only masters elsewhere are started.
        if (!master.getHost().getName().equals(exceptHost.getName())) {
          startRole((DaemonRoleHandler) rh, master);
        }
      }
    }
  }

  /**
   * Test the construction of the correct recommission with start commands on a service and role
   * alike
   *
   * @param isServiceCommand if true tests service command else role commands
   * @throws IOException if the work construction check fails with an I/O error
   */
  @SuppressWarnings("unchecked")
  private void testRecommissionWithStart(boolean isServiceCommand, String host,
      String fixtureBase) throws IOException {
    // Decommission each role on the host that supports recommission
    for (DbRole role : getRecommissionableRoles(host)) {
      // Roles here are Mockito mocks, so the decommissioned state is stubbed rather than set; the
      // role is also stopped before any work is built.
      stopRole(role);
      Mockito.when(role.isCommissioned()).thenReturn(false);
      Mockito.when(role.getCommissionState()).thenReturn(CommissionState.DECOMMISSIONED);

      ServiceHandler sh = shr.get(role.getService());
      startMasterRoles(sh, role.getService(), host);

      CmdWork work = null;

      // Test either service or role command depending on parametrization
      if (isServiceCommand) {
        ServiceCommandHandler<? extends SvcCmdArgs> cmd =
            sh.getServiceCommand(CommandPurpose.RECOMMISSION_WITH_START);
        AbstractServiceCmdWorkCommand<SvcCmdArgs> svcCmd =
            (AbstractServiceCmdWorkCommand<SvcCmdArgs>) cmd;

        // NOTE: we need to pass in only the command-eligible roles for constructWork().
        SvcCmdArgs args = SvcCmdArgs.of(ImmutableList.of(role));

        // constructWork is called directly, with args that hold only this one role.
        work = svcCmd.constructWork(role.getService(), args);

        // For example, prefix "testSvcCmdNonHa-" and a role named r1 give the fixture
        // "testSvcCmdNonHa-r1.json".
        String fixture = fixtureBase + role.getName() + ".json";
        testCmdWorkConstruction(work, fixture);
      } else {
        RoleHandler rh = shr.getRoleHandler(role);
        RoleCommandHandler<? extends CmdArgs> cmd =
            rh.getRoleCommand(CommandPurpose.RECOMMISSION_WITH_START);
        AbstractRoleCmdWorkCommand<CmdArgs> roleCmd =
            (AbstractRoleCmdWorkCommand<CmdArgs>) cmd;

        // Empty args are enough, because the target role is passed to constructWork itself.
        CmdArgs args = BasicCmdArgs.of();
        work = roleCmd.constructWork(role, args);
        validateRoleWork(work, role);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void validateRoleWork(CmdWork work, DbRole role) {
    DbService service = role.getService();
    ServiceHandler sh = shr.get(service);

    // The role command's work has to contain a service-level command execution; getWorkAs extracts
    // it as an ExecSvcCmdWork.
    ExecSvcCmdWork svcCmdWork = TestUtils.getWorkAs(work, ExecSvcCmdWork.class);
    String cmdName = svcCmdWork.getCmdName();

    // The service command is looked up by the name the work carries, so this checks that the role
    // command hands off to the RECOMMISSION_WITH_START service command.
    ServiceCommandHandler<? extends SvcCmdArgs> ch = sh.getServiceCommand(cmdName);
    Assert.assertEquals(CommandPurpose.RECOMMISSION_WITH_START, ch.getPurpose());
    // Exactly one target role is allowed: the role being recommissioned, on its own service.
    Assert.assertEquals(1, svcCmdWork.getTargetRoleIds().size());
    Assert.assertEquals(role.getId(), svcCmdWork.getTargetRoleIds().get(0));
    Assert.assertEquals(svcCmdWork.getServiceId(), service.getId());
  }

  @Test
  public void testServiceCommandNonHa() throws IOException {
    setupCluster(false);
    testRecommissionWithStart(true, "host2", "testSvcCmdNonHa-");
  }

  @Test
  public void testServiceCommandWithHa() throws IOException {
    setupCluster(true);
    testRecommissionWithStart(true, "host2", "testSvcCmdWithHa-");
  }

  @Test
  public void testRoleCommandNonHa() throws IOException {
    setupCluster(false);
    // The role-command path never reads a fixture, so the fixture prefix is null.
    testRecommissionWithStart(false, "host2", null);
  }

  @Test
  public void testRoleCommandWithHa() throws IOException {
    setupCluster(true);
    testRecommissionWithStart(false, "host2", null);
  }
}
