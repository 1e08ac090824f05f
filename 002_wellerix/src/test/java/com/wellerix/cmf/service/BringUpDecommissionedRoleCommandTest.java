/*
 * Tests that, on a host whose roles are decommissioned, each daemon role's
 * START_ON_DECOMMISSIONED_HOST command still builds start work aimed at that role. A mock cluster
 * is built in either the all-services or the HDFS HA layout. The daemon roles on host1 are
 * collected in sorted order. Each one is stopped, stubbed as decommissioned, and passed through
 * its handler's command to constructWork. The resulting work is then checked against the role.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.server.common.Util;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.python.google.common.collect.Lists;

public class BringUpDecommissionedRoleCommandTest  extends
  CmdWorkConstructionBaseTest {
  private MockTestCluster cluster;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once for the class: parcel caching is turned off and the mock base is set up with the
    // internal CSD bundles found under target/classes/csd.
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  private void setupCluster(boolean ha) {
    Release version = CdhReleases.LATEST_CDH5_RELEASE;
    // The false flag chooses createAllServicesCluster and the true flag chooses
    // createHdfsHaCluster, both at LATEST_CDH5_RELEASE, and the result is kept in the cluster
    // field that getRolesToStart reads.
    cluster = !ha
        ? MockTestClusterUtil.createAllServicesCluster(this, version,
            false)
        : MockTestClusterUtil.createHdfsHaCluster(this, version,
            false);
  }

  private List<DbRole> getRolesToStart(String hostId) {
    List<DbRole> roles = Lists.newArrayList();
    DbHost host1 = cluster.getHost(hostId);
    // Only roles whose handler is a DaemonRoleHandler are kept, in the order Util.getSortedRoles
    // gives.
    for (DbRole role: Util.getSortedRoles(host1.getRoles())) {
      RoleHandler rh = shr.getRoleHandler(role);
      if (rh instanceof DaemonRoleHandler) {
        roles.add(role);
      }
    }
    return roles;
  }
  private void verifyWork(CmdWork work, DbRole role) {
    GenericBringUpRoleCommand.RoleBringUpCmdWork bringUpRoleCmdWork =
        TestUtils.getWorkAs(work,
            GenericBringUpRoleCommand.RoleBringUpCmdWork.class);
    // The work is unwrapped as RoleBringUpCmdWork and must carry the same role id, role name and
    // service name as the role it was built for.
    Assert.assertEquals(role.getId().longValue(), bringUpRoleCmdWork.roleId);
    Assert.assertEquals(role.getName(), bringUpRoleCmdWork.roleName);
    Assert.assertEquals(role.getService().getName(), bringUpRoleCmdWork.serviceName);
  }

  private void testStartOnDecommissionedHost(boolean ha) throws IOException {
    // (1) Setup Cluster
    setupCluster(ha);

    // (2) Get roles from host1.
    for (DbRole role : getRolesToStart("host1")) {

      // (3) Stop the roles.
      stopRole(role);

      // (4) Mark the role as decommissioned.
      Mockito.when(role.getCommissionState()).
      thenReturn(CommissionState.DECOMMISSIONED);
      // Both getCommissionState and isCommissioned are stubbed, so whichever one the command reads
      // reports the role as decommissioned.
      Mockito.when(role.isCommissioned()).thenReturn(false);

      RoleHandler rh = shr.getRoleHandler(role);
      RoleCommandHandler<? extends CmdArgs> cmd = rh
          .getRoleCommand(CommandPurpose.START_ON_DECOMMISSIONED_HOST);
      // The handler's command is cast so constructWork can be called directly with the role and
      // its SvcCmdArgs, without running the command.
      AbstractRoleCmdWorkCommand<CmdArgs> roleCmd = (AbstractRoleCmdWorkCommand<CmdArgs>)cmd;
      SvcCmdArgs args = SvcCmdArgs.ofRoles(role);

      // (5) Verify role start is allowed.
      CmdWork work = roleCmd.constructWork(role, args);

      // (6) Verify work is as expected
     verifyWork(work, role);
    }
  }
  @Test
  public void testNonHa() throws IOException {
    testStartOnDecommissionedHost(false);
  }

  @Test
  public void testWithHa() throws IOException {
    testStartOnDecommissionedHost(true);
  }
}
