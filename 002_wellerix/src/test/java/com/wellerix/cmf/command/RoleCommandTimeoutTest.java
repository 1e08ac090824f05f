/*
 * Checks that role commands report a nonzero timeout, since a timeout of zero is treated as having
 * none. The first test walks every role command of every role handler of every service handler in
 * the inherited registry, skipping an explicit list of exempt classes. It queries each command
 * with a mocked DbCommand whose service returns an empty config map. The second test covers
 * ResourceManagerRefreshCommand, whose timeout depends on the release and on the graceful
 * decommission timeout config. For each release and config pair it builds a single-role YARN
 * cluster and checks whether the timeout is zero. The registry, sdp and createConfig come from
 * MockBaseTest.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.RoleCommissionCommands;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseGracefulShutdownRegionServerCommand;
import com.wellerix.cmf.service.hbase.HbaseRegionServerRegionMoverCommands;
import com.wellerix.cmf.service.hdfs.BalancerRoleHandler;
import com.wellerix.cmf.service.hdfs.BootstrapStandbyNameNodeCommand;
import com.wellerix.cmf.service.hdfs.DataNodeRefreshCommand;
import com.wellerix.cmf.service.hdfs.NameNodeFinalizeUpgradeCommand;
import com.wellerix.cmf.service.hdfs.NameNodeInitializeSharedEditsCommand;
import com.wellerix.cmf.service.hdfs.NameNodeMonitorDecommissionCommand;
import com.wellerix.cmf.service.hdfs.NameNodeMonitorOfflineCommand;
import com.wellerix.cmf.service.hdfs.NameNodeMonitorUpgradeCommand;
import com.wellerix.cmf.service.hdfs.NameNodeRPCWaitCommand;
import com.wellerix.cmf.service.hdfs.NameNodeSafemodeCommand;
import com.wellerix.cmf.service.hdfs.NameNodeSaveNamespaceCommand;
import com.wellerix.cmf.service.hive.HiveMetastoreServerCommands;
import com.wellerix.cmf.service.hive.HiveMigrateTablesCommand;
import com.wellerix.cmf.service.impala.ImpalaGracefulShutDownCommand;
import com.wellerix.cmf.service.mapreduce.JobTrackerRPCWaitCommand;
import com.wellerix.cmf.service.solr.SolrServerGracefulShutDownCommand;
import com.wellerix.cmf.service.yarn.ResourceManagerMonitorDecommissionCommand;
import com.wellerix.cmf.service.yarn.ResourceManagerRefreshCommand;
import com.wellerix.cmf.service.yarn.ResourceManagerRoleHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnUploadMrFrameworkJarsCommand;
import com.wellerix.cmf.service.yarn.YarnUploadServiceFrameworkJarsCommand;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests to ensure all commands have non zero timeouts
 */
public class RoleCommandTimeoutTest extends MockBaseTest {
  // Commands excluded from requiring nonzero timeouts.
  private static final ImmutableList<Class<?>> COMMANDS_WITHOUT_TIMEOUTS = ImmutableList.of(
          AbstractRestartCommands.GenericRestartRoleCommand.class,
          NameNodeMonitorDecommissionCommand.class,
          NameNodeMonitorOfflineCommand.class,
          NameNodeMonitorUpgradeCommand.class,
          NameNodeFinalizeUpgradeCommand.class,
          NameNodeInitializeSharedEditsCommand.class,
          NameNodeSafemodeCommand.class,
          NameNodeRPCWaitCommand.class,
          JobTrackerRPCWaitCommand.class,

          BalancerRoleHandler.RebalanceCommand.class,
          HbaseRegionServerRegionMoverCommands.HbaseUnloadRegionServerCommand.class,
          HbaseRegionServerRegionMoverCommands.HbaseReloadRegionServerCommand.class,
          HbaseGracefulShutdownRegionServerCommand.class,

          RoleCommissionCommands.RoleDecommissionCommand.class,
          RoleCommissionCommands.RoleRecommissionCommand.class,
          BootstrapStandbyNameNodeCommand.class,
          DataNodeRefreshCommand.class,

          HiveMetastoreServerCommands.HiveUpgradeMetaStoreCommand.class,
          HiveMetastoreServerCommands.HiveMetatoolUpdateLocationCommand.class,
          HiveMetastoreServerCommands.HiveValidateMetastoreCommand.class,

          YarnUploadMrFrameworkJarsCommand.class,
          YarnUploadServiceFrameworkJarsCommand.class,

          SolrServerGracefulShutDownCommand.class,

          ResourceManagerRefreshCommand.class,
          ResourceManagerMonitorDecommissionCommand.class,

          NameNodeSaveNamespaceCommand.class,

          RoleCommissionCommands.RoleRecommissionWithStartCommand.class,
          ImpalaGracefulShutDownCommand.class,
          HiveMigrateTablesCommand.class);

  /**
   * Excluded classes are matched by exact runtime class, so a subclass of an excluded command is
   * still checked. Any new command whose timeout is zero must be added to the list, or this test
   * fails with that class name.
   */
  @Test
  public void testCheckTimeouts() {
    // Ensure that all role commands have timeouts
    DbCommand cmd = Mockito.mock(DbCommand.class);
    // Only getService is stubbed on the mocked command, and the service returns an empty config
    // map. Other DbCommand getters, such as getRole, return Mockito defaults, so any command whose
    // timeout needs them sees default values here.
    DbService service = Mockito.mock(DbService.class);
    Mockito.doReturn(service).when(cmd).getService();
    Mockito.doReturn(ImmutableMap.of()).when(service).getServiceConfigsMap();
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (RoleCommandHandler<?> rch : rh.getRoleCommands()) {
          if (COMMANDS_WITHOUT_TIMEOUTS.contains(rch.getClass())) {
            continue;
          }
          // Only zero fails the test; a negative value counts as a timeout.
          long timeout = rch.getTimeoutInSeconds(cmd);
          boolean passed = (0 != timeout);
          Assert.assertTrue(rch.getClass().getName() + " has no timeout", passed);
        }
      }
    }
  }

  /**
   * Per the cases below, the refresh command reports no timeout only on CDH5_9_0 with the config
   * set to -1. On the oldest supported release it reports a timeout for every config value tried.
   */
  @Test
  public void testCheckTimeoutsResourceManagerRefreshCommand() {
    // A timeout is expected on the oldest supported release for every config value
    testCheckTimeoutsResourceManagerRefreshCommandHelper(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, -1L, false);
    testCheckTimeoutsResourceManagerRefreshCommandHelper(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, 0L, false);
    testCheckTimeoutsResourceManagerRefreshCommandHelper(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, 300L, false);

    // No timeout expected for a graceful decommission timeout of -1
    testCheckTimeoutsResourceManagerRefreshCommandHelper(CdhReleases.CDH5_9_0, -1L, true);
    // A timeout is expected for a graceful decommission timeout of zero
    testCheckTimeoutsResourceManagerRefreshCommandHelper(CdhReleases.CDH5_9_0, 0L, false);
    // Graceful decommission timeout is 300 seconds. Ensure that a timeout is set for the refresh command
    testCheckTimeoutsResourceManagerRefreshCommandHelper(CdhReleases.CDH5_9_0, 300L, false);
  }

  /**
   * Builds a new MockTestCluster on each call, so the config set on one call's ResourceManager
   * does not carry over to the next call.
   */
  private void testCheckTimeoutsResourceManagerRefreshCommandHelper(Release release, long configTimeout, boolean expectNoTimeout) {
    MockTestCluster cluster = MockTestCluster.builder(this)
            .cdhVersion(release)
            .services("YARN")
            .roles("yarn1", "host1", MockTestCluster.RM_RT)
            .build();
    DbRole rm = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
    // Sets the graceful decommission timeout on this ResourceManager role itself; the refresh
    // command reads it through the command's role.
    createConfig(rm, YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT, configTimeout);
    // Fetches the same role again to get its handler. The cast holds because the role type is the
    // ResourceManager type.
    ResourceManagerRoleHandler rh =
            (ResourceManagerRoleHandler)shr.getRoleHandler(cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT));
    // Unlike the first test, this mock stubs only getRole and not getService.
    DbCommand cmd = Mockito.mock(DbCommand.class);
    Mockito.doReturn(rm).when(cmd).getRole();
    // Built directly from the handler and the inherited sdp, rather than taken from
    // getRoleCommands, so this one command is tested on its own.
    ResourceManagerRefreshCommand rch = new ResourceManagerRefreshCommand(rh, sdp);
    long timeout = rch.getTimeoutInSeconds(cmd);
    // When expectNoTimeout is true the timeout must be exactly 0. When it is false, any nonzero
    // value passes, including a negative one.
    if (expectNoTimeout) {
      Assert.assertTrue("Expected no timeout with " + release + " and the graceful decom timeout config set to " +
                      configTimeout + " but was " + timeout,
              0L == timeout);
    } else {
      Assert.assertTrue("Expected a timeout with " + release + " and the graceful decom timeout config set to " +
                      configTimeout + " but was NO_TIMEOUT",
           0L != timeout);
    }
  }
}
