/*
 * Unit tests check that the command handlers of each registered service, daemon role and cluster
 * carry the expected command purposes. Every test takes a service handler from shr by type and
 * version, or a cluster handler, and hands its command list to checkCommandList. That method
 * requires each given purpose to occur on exactly one command. It also fails when a command that
 * has a purpose is marked internal, unless its name is in INTERNAL_WHITELIST. The excluded types
 * and the whitelist are fixed sets shared by all the tests.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.command.CommandPurpose.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.junit.Test;

public class CommandPurposeTest extends MockBaseTest {

  /**
   * Service types named here are skipped by testStartStopRestartPurposes only; other tests, such
   * as testHivePurposes, still inspect HIVE with their own purpose lists.
   */
  private static final Set<String> SERVICE_EXCLUSION = ImmutableSet.of(
      "GREET",
      "HIVE",
      "AWS_S3",
      "ADLS_CONNECTOR",
      "DATA_CONTEXT_CONNECTOR",
      "CORE_SETTINGS"
      );

  /**
   * Command names allowed to be internal and still carry a purpose; checkCommandList compares
   * getName() against these strings exactly, so a renamed command must be renamed here too.
   */
  private static final Set<String> INTERNAL_WHITELIST = ImmutableSet.of(
      "HdfsReplicationCommand",
      "HdfsFailover",
      "DisableLlamaRM",
      "EnableLlamaRM",
      "DisableLlamaHA",
      "EnableLlamaHA",
      "EnableJTHA",
      "HdfsOffline",
      "DisableJTHA",
      "DisableRMHA",
      "EnableRMHA",
      "DisableOozieHA",
      "EnableOozieHA",
      "RollingRestart",
      "HiveReplicationCommand",
      "Roll edits",
      "HiveUpdateLocation",
      "HiveCreateMetastoreTables",
      "HiveCreateSysDb",
      "HiveUpgradeMetastore",
      "CreateHiveDatabase",
      "HiveValidateMetastore",
      "CreateImpalaCatalogDatabase",
      "CreateImpalaCatalogDatabaseTables",
      "SwitchToMr2",
      "CreateSentryDatabase",
      "CreateOozieDatabase",
      "CreateHueDatabase",
      "EnableSentryHA",
      "DisableSentryHA",
      "BringUpDecommissionedRole",
      "ZkStartOnDecommissionHostPreservingDatastore",
      "StartServiceOnDecommissionedHost",
      "HdfsStartOnDecommissionedHostWithFailovers",
      "YarnOrderedStartOnDecommissionedHost",
      "HdfsRecommissionWithStart",
      "YarnRecommissionWithStart",
      "HbaseRecommissionWithStart",
      "MapReduceRecommissionWithStart",
      "RoleRecommissionWithStart",
      "ClusterPreUpgradeCheck",
      "expireLogs",
      "ClusterPerfInspector",
      "HostPerfInspector",
      "PerfInspectorBandwidthServer",
      "HiveMigrateTables",
      RoleCommandServiceWrapper.constructName("HiveMigrateTables")
      );

  /**
   * Every service/role must have exactly one start command, stop command
   * and restart command, unless its service type is excluded.
   */
  @Test
  public void testStartStopRestartPurposes() {
    for (ServiceHandler sh : shr.getAll()) {
      // Comparison is by the service type string, so the set entries must match getServiceType()
      // exactly.
      if (SERVICE_EXCLUSION.contains(sh.getServiceType())) {
        continue;
      }

      checkCommandListHasStartStopRestart(sh.toString(),
          sh.getServiceCommands());
      // Only daemon role handlers are checked, so roles outside getDaemonRoleHandlers() are not
      // required to have start, stop and restart commands.
      for (RoleHandler rh : sh.getDaemonRoleHandlers()) {
        checkCommandListHasStartStopRestart(rh.toString(),
            rh.getRoleCommands());
      }
    }

    // Check cluster commands too
    for (ClusterHandler clh : shr.getAllClusterHandlers()) {
      checkCommandListHasStartStopRestart("cluster", clh.getClusterCommands());
    }
  }

  /**
   * Given a service/role, could be used to check the command list
   * has exactly one command for each of the purposes given.
   */
  private void checkCommandList(final String serviceOrRoleName,
      final Collection<? extends CommandHandler> handlers,
      CommandPurpose... expected) {
    // found[i] counts how many commands carry expected[i]; purposes not in expected are never
    // counted, so extra purposes never cause a failure.
    int[] found = new int[expected.length];
    for (CommandHandler cmdH : handlers) {
      CommandPurpose purpose = cmdH.getPurpose();
      // Commands without a purpose are skipped before the internal check, so internal commands
      // with no purpose always pass.
      if (purpose == null) {
        continue;
      }

      String cmdName = cmdH.getName();
      // A command with a purpose must not be internal unless its name is whitelisted; this
      // assertion runs even when expected is empty.
      if (!INTERNAL_WHITELIST.contains(cmdName)) {
        assertFalse(cmdName + " is an internal command with purpose",
            cmdH.isInternal());
      }

      for (int i = 0; i < expected.length; i++) {
        if (expected[i].equals(purpose)) {
          found[i]++;
          // The break stops at the first matching slot, so if a purpose is passed twice, the
          // second slot stays at 0 and the assertion below fails.
          break;
        }
      }
    }

    // Exactly one is required: for commands with purposes START, STOP, STOP, RESTART, found
    // becomes {1, 2, 1} and the STOP message is reported.
    for (int i = 0; i < expected.length; i++) {
      String msg = String.format("'%s' needs exactly one '%s' command.",
          serviceOrRoleName, expected[i]);
      assertEquals(msg, 1, found[i]);
    }
  }

  private void checkCommandListHasStartStopRestart(
      final String serviceOrRoleName,
      final Collection<? extends CommandHandler> handlers) {
    checkCommandList(serviceOrRoleName, handlers, START, STOP, RESTART);
  }

  /**
   * HBase's stop and restart commands carry the STOP and RESTART purposes.
   */
  @Test
  public void testHBaseCommandPurposes() {
    // Each supported major version is looked up separately, so a missing HBASE handler for any
    // version ends the test with a NullPointerException.
    for (Long version : Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      ServiceHandler hbase = shr.get("HBASE", version);

      assertEquals(STOP, hbase.getServiceCommand("HBaseStop").getPurpose());
      assertEquals(RESTART, hbase.getServiceCommand("Restart").getPurpose());

      // START, STOP and RESTART are not in this list, so only these three purposes are counted
      // here.
      checkCommandList(hbase.toString(),
          hbase.getServiceCommands(),
          HBASE_CREATE_ROOT,
          DECOMMISSION,
          DEPLOY_CLIENT_CONFIG);
    }
  }

  @Test
  public void testHdfsCommandPurposes() {
    for (Long version : Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      ServiceHandler hdfs = shr.get("HDFS", version);
      checkCommandList(hdfs.toString(), hdfs.getServiceCommands(),
          DECOMMISSION, DEPLOY_CLIENT_CONFIG);
      // Failover and HA-related purposes are required only from version 4 on; the separate calls
      // keep the version-independent checks the same for every version.
      if (version >= 4) {
        checkCommandList(hdfs.toString(), hdfs.getServiceCommands(),
            HDFS_FAILOVER);
      }

      RoleHandler nn = hdfs.getRoleHandler(HdfsServiceHandler.RoleNames.NAMENODE.toString());
      checkCommandList(nn.toString(), nn.getRoleCommands(),
          HDFS_FORMAT, REFRESH, HDFS_FINALIZE_METADATA_UPGRADE);
      if (version >= 4) {
        checkCommandList(nn.toString(), nn.getRoleCommands(),
            HDFS_BOOTSTRAP_STANDBY,
            HDFS_INITIALIZE_SHARED_EDITS,
            HDFS_SAVE_NAMESPACE,
            HDFS_ENTER_SAFEMODE,
            HDFS_LEAVE_SAFEMODE);
        RoleHandler fc = hdfs.getRoleHandler(
            com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.toString());
        checkCommandList(fc.toString(), fc.getRoleCommands(), HDFS_INITIALIZE_FAILOVER_CONTROLLER);
      }

      RoleHandler balancer = hdfs.getRoleHandler(HdfsServiceHandler.RoleNames.BALANCER.toString());
      // The balancer only needs one START command; STOP and RESTART are not counted here.
      checkCommandList(balancer.toString(), balancer.getRoleCommands(), START);
    }
  }

  @Test
  public void testHueCommandPurposes() {
    for (long version : Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      ServiceHandler hue = shr.get("HUE", version);
      // Only for version -3 must the HUE lookup return null; for every other version the handler
      // is used directly.
      if (-3L == version) {
        assertNull(hue);
      } else {
        checkCommandList(hue.toString(), hue.getServiceCommands(),
            HUE_SYNC_DB, HUE_DUMP_DB, HUE_LOAD_DB);
      }
    }
  }

  @Test
  public void testMapReducePurposes() {
    // Only version 5 is checked, unlike the other tests, which loop over the supported versions.
    Long version = 5L;
      ServiceHandler mr =
        shr.get("MAPREDUCE", version);
    checkCommandList(mr.toString(), mr.getServiceCommands(), DEPLOY_CLIENT_CONFIG);

    RoleHandler jt = mr.getRoleHandler(MapReduceServiceHandler.RoleNames.JOBTRACKER.toString());
    checkCommandList(jt.toString(), jt.getRoleCommands(), REFRESH);
  }

  @Test
  public void testYarnPurposes() {
    for (Long version : Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      ServiceHandler yarn = shr.get("YARN", version);
      RoleHandler resman = yarn.getRoleHandler(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.toString());
      // Only the REFRESH purpose on the ResourceManager role is checked; YARN service commands are
      // not inspected here.
      checkCommandList(resman.toString(), resman.getRoleCommands(), REFRESH);
    }
  }

  @Test
  public void testZooKeeperPurposes() {
    for (Long version : Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      ServiceHandler zk = shr.get("ZOOKEEPER", version);
      checkCommandList(zk.toString(), zk.getServiceCommands(),
          ZOOKEEPER_CLEANUP, ZOOKEEPER_INIT);

      RoleHandler zkServer = zk.getRoleHandler(
          ZooKeeperServiceHandler.RoleNames.SERVER.toString());
      // The ZooKeeper server role must carry the same two purposes as the service, one command
      // each.
      checkCommandList(zkServer.toString(), zkServer.getRoleCommands(),
          ZOOKEEPER_CLEANUP, ZOOKEEPER_INIT);
    }
  }

  @Test
  public void testClusterCommands() {
    Set<Long> versions = Sets.newHashSet();
    // Copying into a hash set removes any duplicate versions before the loop and does not keep
    // their order.
    versions.addAll(Constants.SUPPORTED_MAJOR_CDH_VERSIONS);

    for (Long version : versions) {
      // The latest major version only needs START and STOP; because unlisted purposes are ignored,
      // an UPGRADE_CDH command there is still allowed. Earlier versions must also have exactly one
      // UPGRADE_CDH command.
      if (Constants.SERVICE_CDH_LATEST_VERSION.major() == version.intValue()) {
        checkCommandList("cluster",
            shr.getClusterHandlerByVersion(version).getClusterCommands(),
            START, STOP);
      } else {
        checkCommandList("cluster",
            shr.getClusterHandlerByVersion(version).getClusterCommands(),
            START, STOP, UPGRADE_CDH);
      }
    }
  }

  @Test
  public void testHivePurposes() {
    for (Long version : Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      ServiceHandler hive = shr.get("HIVE", version);
      checkCommandList(hive.toString(), hive.getServiceCommands(),
          DEPLOY_CLIENT_CONFIG, HIVE_CREATE_METASTORE_TABLES,
          HIVE_UPDATELOCATION);

      // The role is found by the enum's name(), while the other tests use toString() on their
      // RoleNames enums.
      RoleHandler hms = hive.getRoleHandler(HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
      // Only checks that no non-whitelisted internal command carries a purpose.
      checkCommandList(hms.toString(), hms.getRoleCommands());
    }
  }

}
