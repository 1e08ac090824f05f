/*
 * Checks the ordered steps that the "UpgradeCluster" command builds for a mocked high-availability
 * cluster running HDFS, ZooKeeper, YARN, Oozie and Hive. createHaCluster builds the cluster and
 * sets the configs the command builders read. Each test passes a source release, a target release
 * and Expect flags to testRollingUpgrade. That method walks the outer steps with a running index,
 * checking each step's work type, service id and command name. verifyStartSequence rebuilds the
 * nested StartUpgradedClusterCommand work from the same arguments and walks its steps the same
 * way.
 */
package com.wellerix.cmf.service.upgrade;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.OOZIESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ClusterRollingUpgradeTest extends MockBaseTest {

  /**
   * Optional steps that depend on the release pair. HIVE_UPGRADE, HIVE_VALIDATE and YARN_UPLOAD
   * each make a walker expect one extra step at a fixed position. YARN_RU adds the YARN service id
   * to the first rolling restart's target set.
   */
  private enum Expect {
    HIVE_UPGRADE,
    HIVE_VALIDATE,
    YARN_RU,
    YARN_UPLOAD
  }

  /**
   * Four hosts are requested, but roles go only on host1 to host3. The layout gives two NameNodes
   * and three JournalNodes, three ZooKeeper servers, two ResourceManagers, two Oozie servers, and
   * two Hive metastores and HiveServer2 instances.
   */
  private MockTestCluster createHaCluster(Release cdhRelease) {
    MockTestCluster cluster = MockTestCluster.builder(this)
      .cdhVersion(cdhRelease)
      .hostCount(4)
      .services("HDFS", "ZOOKEEPER", "YARN", "OOZIE", "HIVE")
      .roles("hdfs1", "host1", NN_RT, JN_RT)
      .roles("hdfs1", "host2", NN_RT, JN_RT)
      .roles("hdfs1", "host3", DN_RT, JN_RT)
      .roles("zookeeper1", "host1", ZKSERVER_RT)
      .roles("zookeeper1", "host2", ZKSERVER_RT)
      .roles("zookeeper1", "host3", ZKSERVER_RT)
      .roles("yarn1", "host1", RM_RT, JHS_RT)
      .roles("yarn1", "host2", RM_RT)
      .roles("yarn1", "host3", NM_RT)
      .roles("oozie1", "host1", OOZIESERVER_RT)
      .roles("oozie1", "host2", OOZIESERVER_RT)
      .roles("hive1", "host1", HMS_RT, HS2_RT)
      .roles("hive1", "host2", HMS_RT, HS2_RT)
      .build();

    // Set up some necessary per role paramspecs
    DbService zk = cluster.getService("zookeeper1");
    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbService oozie = cluster.getService("oozie1");
    // Starts at 1 and goes up once per server, so the three ZooKeeper servers get distinct ids 1,
    // 2 and 3 in the order getRolesWithType returns them.
    long zkid = 1;
    for (DbRole server : zk.getRolesWithType(ZKSERVER_RT)) {
      createConfig(server, ZooKeeperParams.SERVER_ID, zkid++);
    }
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(NN_RT);
    createConfig(nnRcg, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/foo"));
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");
    createConfig(hdfs.getBaseRoleConfigGroup(JN_RT),
      HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/jnedits");
    createConfig(hdfs.getBaseRoleConfigGroup(DN_RT),
      HdfsParams.DFS_DATA_DIR_LIST,
      ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/bar")));
    // Hosts are Mockito mocks here, so each one is stubbed to report a heartbeat built by
    // DbTestUtils.makeHostHeartbeat.
    for (DbHost host : cluster.getAllHosts()) {
      Mockito.when(host.getHeartbeat())
        .thenReturn(DbTestUtils.makeHostHeartbeat());
    }

    createConfig(yarn.getBaseRoleConfigGroup(NM_RT),
      YarnParams.NM_LOCAL_DIRS,
      ImmutableList.of("/foo"));

    // Oozie gets database, load balancer and HA plugin settings, which go along with the two Oozie
    // servers placed above.
    createConfig(oozie, OozieParams.OOZIE_DATABASE_TYPE, DatabaseParamSpecs.DBType.MYSQL);
    createConfig(oozie, OozieParams.OOZIE_DATABASE_HOST_PORT, "dbhost.example:1234");
    createConfig(oozie, OozieParams.OOZIE_DATABASE_NAME, "dbname");
    createConfig(oozie, OozieParams.OOZIE_DATABASE_USER, "dbuser");
    createConfig(oozie, OozieParams.OOZIE_DATABASE_PASSWORD, "dbpass");
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER, "lbhost.example");
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT, 1234L);
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT, 1235L);
    List<String> ooziePlugins = OozieParams.OOZIE_HA_PLUGINS;
    createConfig(oozie.getBaseRoleConfigGroup(OOZIESERVER_RT),
      OozieParams.OOZIE_PLUGINS, ooziePlugins);
    return cluster;
  }

  /**
   * From 5.8.0 to 5.12.0, the Hive metastore is expected to be upgraded and then validated, and
   * YARN joins the first rolling restart. No MapReduce framework upload step is expected.
   */
  @Test
  public void testRollingUpgrade512() {
    testRollingUpgrade(createHaCluster(CdhReleases.CDH5_8_0),
      CdhReleases.CDH5_8_0, CdhReleases.CDH5_12_0,
      Expect.HIVE_UPGRADE, Expect.HIVE_VALIDATE, Expect.YARN_RU);
  }

  /**
   * From 6.0.0 to 6.0.1, YARN joins the first rolling restart and the MapReduce framework jars are
   * installed first. No Hive metastore upgrade or validate step is expected.
   */
  @Test
  public void testRollingUpgrade601() {
    testRollingUpgrade(createHaCluster(CdhReleases.CDH6_0_0),
      CdhReleases.CDH6_0_0, CdhReleases.CDH6_0_1,
      Expect.YARN_RU, Expect.YARN_UPLOAD);
  }

  private void testRollingUpgrade(MockTestCluster cluster,
      Release fromRelease, Release targetRelease, Expect... expectationsArray) {
    // Copying into a set makes the order and any repeats of the flags irrelevant; only whether a
    // flag is present matters.
    Set<Expect> expectations = ImmutableSet.copyOf(expectationsArray);

    DbCluster dbCluster = cluster.getCluster();
    Long yarnId = cluster.getService("yarn1").getId();
    Long hiveId = cluster.getService("hive1").getId();

    ClusterUpgradeCommand ch =
        (ClusterUpgradeCommand) shr.get(dbCluster).getClusterCommand("UpgradeCluster");

    ProductVersion targetPV = new ProductVersion(
      targetRelease.getProduct(), targetRelease.getVersion().toString());
    // The three values 1, 2 and 3 come back as slave batch size, slave fail count threshold and
    // sleep seconds, as checkRollingRestartArgs asserts on every rolling restart.
    ClusterRollingUpgradeArgs ruArgs =
        new ClusterRollingUpgradeArgs(1, 2, 3);
    ClusterUpgradeCmdArgs upgradeCmdArgs = ClusterUpgradeCmdArgs.of(targetPV, ruArgs,
      ImmutableList.of());

    SeqCmdWork seq = (SeqCmdWork) ch.constructWork(dbCluster, upgradeCmdArgs);

    // Each check uses up one step through i++. A step of the wrong kind fails with a
    // ClassCastException, and a missing step fails with an index error before any assertion.
    int i = 0;
    checkUpgradeStateCreateSession(seq.getSteps().get(i++));
    checkServiceCommand(seq.getSteps().get(i++), hiveId, "Stop");
    checkClusterCommand(seq.getSteps().get(i++), "ActivateParcel");
    // Only the work type of this heartbeat wait step is checked.
    assertTrue(seq.getSteps().get(i++).getWork()
        instanceof UpgradedHeartbeatWaitCmdWork);

    checkClusterCommand(seq.getSteps().get(i++), "ConvertConfigs");

    ExecClusterCmdWork startWork =
        (ExecClusterCmdWork) seq.getSteps().get(i++).getWork();
    assertEquals("StartUpgradedClusterCommand", startWork.getCmdName());

    // The outer sequence holds just the named start step, so its inner steps are checked by
    // building that command's work separately. The outer index does not move here.
    verifyStartSequence(cluster, fromRelease, targetRelease, upgradeCmdArgs, expectations);

    // Validation comes after the cluster start and before finalize, only when it is expected.
    if (expectations.contains(Expect.HIVE_VALIDATE)) {
      checkServiceCommand(
          seq.getSteps().get(i++),
          hiveId,
          RoleCommandServiceWrapper.constructName("HiveValidateMetastore"));
    }

    checkClusterCommand(seq.getSteps().get(i++), "FinalizeClusterUpgrade");

    // After the last expected step, the index must equal the step count, so any extra trailing
    // step fails the test.
    assertEquals(i, seq.getSteps().size());
  }

  private void verifyStartSequence(MockTestCluster cluster, Release fromRelease,
      Release targetRelease, ClusterUpgradeCmdArgs upgradeCmdArgs,
      Set<Expect> expectations) {
    DbCluster dbCluster = cluster.getCluster();
    Long zkId = cluster.getService("zookeeper1").getId();
    Long hdfsId = cluster.getService("hdfs1").getId();
    Long oozieId = cluster.getService("oozie1").getId();
    Long yarnId = cluster.getService("yarn1").getId();
    Long hiveId = cluster.getService("hive1").getId();

    StartUpgradedClusterCommand startCmd =
        (StartUpgradedClusterCommand) shr.get(dbCluster)
          .getClusterCommand("StartUpgradedClusterCommand");

    // The context is built for the target release, matching the arguments the outer start step
    // would carry.
    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp, dbCluster, targetRelease);
    SeqCmdWork seq = (SeqCmdWork) startCmd.constructWork(dbCluster,
        StartUpgradedClusterArgs.of(upgradeContext, upgradeCmdArgs));

    int i = 0;
    // When expected, the MapReduce framework jar install on YARN comes before any rolling restart.
    if (expectations.contains(Expect.YARN_UPLOAD)) {
      checkServiceCommand(
          seq.getSteps().get(i++),
          yarnId, "YarnInstallMrFrameworkJars");
    }

    ExecClusterCmdWork rrWork =
        (ExecClusterCmdWork) seq.getSteps().get(i++).getWork();
    assertEquals("RollingRestart", rrWork.getCmdName());
    // ZooKeeper and HDFS are always in the first rolling restart. With YARN_RU, YARN is added too,
    // which gives {zk, hdfs, yarn} for both tests.
    Set<Long> expectedRrServiceIds = Sets.newHashSet(zkId, hdfsId);
    if (expectations.contains(Expect.YARN_RU)) {
      expectedRrServiceIds.add(yarnId);
    }
    checkRollingRestartArgs((RollingRestartClusterCmdArgs)rrWork.getArgs(),
        expectedRrServiceIds, fromRelease, targetRelease);

    checkClusterCommand(seq.getSteps().get(i++), "DeployClusterClientConfig");

    // A metastore upgrade, when expected, has to come before the Hive service start.
    if (expectations.contains(Expect.HIVE_UPGRADE)) {
      checkServiceCommand(
          seq.getSteps().get(i++),
          hiveId,
          RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
    }
    checkServiceCommand(seq.getSteps().get(i++), hiveId, "Start");

    // A second rolling restart, after Hive starts, targets only Oozie, with the same batch
    // arguments and upgrade range.
    rrWork = (ExecClusterCmdWork) seq.getSteps().get(i++).getWork();
    assertEquals("RollingRestart", rrWork.getCmdName());
    expectedRrServiceIds = Sets.newHashSet(oozieId);
    checkRollingRestartArgs((RollingRestartClusterCmdArgs)rrWork.getArgs(),
                            expectedRrServiceIds, fromRelease, targetRelease);
  }

  /**
   * Asserts the fixed values that testRollingUpgrade passes in. Batch size 1, fail threshold 2 and
   * sleep 3 seconds come from ClusterRollingUpgradeArgs(1, 2, 3). The stale-configs-only,
   * unupgraded-only and redeploy-client-configs flags are all off, and every role is included.
   */
  private void checkRollingRestartArgs(RollingRestartClusterCmdArgs rrArgs,
      Set<Long> expectedRrServiceIds, Release fromRelease, Release targetRelease) {
    assertEquals(1L, rrArgs.getSlaveBatchSize());
    assertEquals(2L, rrArgs.getSlaveFailCountThreshold());
    assertEquals(3L, rrArgs.getSleepSeconds());
    assertFalse(rrArgs.isStaleConfigsOnly());
    assertFalse(rrArgs.isUnUpgradedOnly());
    assertFalse(rrArgs.isRedeployClientConfigs());
    assertEquals(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES, rrArgs.getRolesToInclude());
    // This is a set comparison, so the order of the target services does not matter, but an extra
    // or missing service fails.
    assertEquals(expectedRrServiceIds, rrArgs.getTargetServices());
    assertEquals(fromRelease, rrArgs.getUpgradeRange().getFromRelease());
    assertEquals(targetRelease, rrArgs.getUpgradeRange().getToRelease());
  }

  /**
   * Only the work type of the session creation step is checked.
   */
  private void checkUpgradeStateCreateSession(CmdStep step) {
    assertTrue(step.getWork()
        instanceof UpgradeStateFactoryCommands.CreateSessionCmdWork);
  }

  /**
   * The service id is compared as a Long object through assertEquals(Object, Object).
   */
  private void checkServiceCommand(CmdStep step, Long sId, String cmdName) {
    ExecSvcCmdWork svcWork = ((ExecSvcCmdWork) step.getWork());
    Assert.assertEquals(sId, svcWork.getServiceId());
    Assert.assertEquals(cmdName, svcWork.getCmdName());
  }

  private void checkClusterCommand(CmdStep step, String cmdName) {
    ExecClusterCmdWork clusWork = ((ExecClusterCmdWork) step.getWork());
    assertEquals(cmdName, clusWork.getCmdName());
  }
}
