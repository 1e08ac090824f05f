/*
 * Tests for the cluster-wide rolling-restart command. They check when the command reports itself
 * available, and they check that the work it builds from cluster state and arguments has the
 * expected tree of steps. Each test seeds a cluster, through CLI-style setup helpers or direct
 * creation, and then runs inside a rollback transaction. There it builds arguments with
 * makeDefaultRRArgs, adjusts them, and walks the resulting work by casting each step to its
 * concrete work type. unwrappedSteps flattens each RollingRestartCmdWork into its prepare, main
 * and finally parts so the check helpers can walk one plain sequence with a running index.
 */
package com.wellerix.cmf.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.FailThreshSeqCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Uses sdp, om, shr, runInRollbackTransaction and cleanDatabase from BaseTest; every test body
 * runs inside a rollback transaction, so entity changes made there are not kept afterwards.
 */
public class RollingRestartClusterCommandTest extends BaseTest {
  private static final Logger Log =
    Logger.getLogger(RollingRestartClusterCommandTest.class);

  @Test
  public void isAvailable() {
    final RollingRestartClusterCommand ch = new RollingRestartClusterCommand(sdp);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster3;
        // createCluster throws the checked VersionChangeException; wrapping it unchecked lets it
        // escape run() and fail the test.
        try {
          cluster3 = om.createCluster(cmfEM, "cd3cluster",
                  CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        // A cluster with no services at all is not a rolling-restart candidate.
        Assert.assertFalse(ch.isAvailable(cluster3));
        om.createService(cmfEM, cluster3, "zk1_3", "ZOOKEEPER");
        // A single ZooKeeper service is enough to make the command available.
        Assert.assertTrue(ch.isAvailable(cluster3));
        om.createService(cmfEM, cluster3, "hdfs1_3",
                "HDFS");
        // Adding HDFS before it has any NameNode roles turns availability off again.
        Assert.assertFalse(ch.isAvailable(cluster3));

        DbCluster cluster;
        try {
          // The second cluster is created with the numeric version 6L, unlike cluster3 above,
          // which uses the oldest supported release.
          cluster = om.createCluster(cmfEM, "cluster1", 6L);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        Assert.assertFalse(ch.isAvailable(cluster));
        om.beginConfigWork(cmfEM, "clusterRR test");
        om.createService(cmfEM, cluster, "zk1", "ZOOKEEPER");
        Assert.assertTrue(ch.isAvailable(cluster));
        DbService hdfs = om.createService(cmfEM, cluster, "hdfs1", "HDFS");
        Assert.assertFalse(ch.isAvailable(cluster));
        om.createHost(cmfEM, "h1", "h1", "1.1.1.1", "/default");
        om.createHost(cmfEM, "h2", "h2", "2.2.2.2", "/default");
        DbRole nn1 = om.createRole(cmfEM, "hdfs1", "h1", "NAMENODE", false);
        DbRole nn2 = om.createRole(cmfEM, "hdfs1", "h2", "NAMENODE", false);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1", hdfs, nn1, null, null, null);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns2", hdfs, nn2, null, null, null);
        // The two NameNodes now sit in different nameservices (ns1 and ns2), which the command
        // treats as unavailable.
        Assert.assertFalse(ch.isAvailable(cluster));
        // Once the nameservices match, availability is restored.
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1", hdfs, nn2, null, null, null);
        Assert.assertTrue(ch.isAvailable(cluster));
        // A third NameNode on a new host brings back a second nameservice (ns2 next to ns1), so
        // the check below expects false once more.
        om.createHost(cmfEM, "h3", "h3", "2.2.2.2", "/default");
        DbRole nn3 = om.createRole(cmfEM, "hdfs1", "h3", "NAMENODE", false);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns2", hdfs, nn3, null, null, null);
        Assert.assertFalse(ch.isAvailable(cluster));
      }
    });
  }

  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Sets up a large two rack cluster.
   */
  private void setupCluster() {
    // Hosts h0 to h2 are on rack r1 and h3 is alone on r2; that rack split drives the slave
    // batches checked later. All master roles sit on h1, and createconfig lines wire the service
    // dependencies (HBase and MapReduce on HDFS, HBase and HDFS on ZooKeeper, Oozie on MapReduce).
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost h0 h0 1.1.1.1 /default/r1",
      "createhost h1 h1 1.1.1.2 /default/r1",
      "createhost h2 h2 1.1.1.3 /default/r1",
      "createhost h3 h3 1.1.1.4 /default/r2",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 h1 NAMENODE",
      "createservice mapreduce1 MAPREDUCE cluster1",
      "createrole jt1 mapreduce1 h1 JOBTRACKER",
      "createconfig hdfs_service hdfs1 mapreduce1",
      "createservice zk1 ZOOKEEPER cluster1",
      "createrole zks1 zk1 h1 SERVER",
      "createservice hbase1 HBASE cluster1",
      "createconfig hdfs_service hdfs1 hbase1",
      "createconfig zookeeper_service zk1 hbase1",
      "createconfig zookeeper_service zk1 hdfs1",
      "createrole ms1 hbase1 h1 MASTER",
      "createservice oozie1 OOZIE cluster1",
      "createrole os1 oozie1 h1 OOZIE_SERVER",
      "createconfig mapreduce_yarn_service mapreduce1 oozie1",
      "createservice flume1 FLUME cluster1",
      "createrole agent1 flume1 h1 AGENT"));
    // For i = 0..3 this adds a DataNode, TaskTracker and RegionServer on host hi, so every host
    // carries one of each: 12 slave roles, named dn0..dn3, tt0..tt3 and rs0..rs3.
    List<String> slaveRoles = Lists.newArrayList();
    for (int i = 0; i < 4; i++) {
      slaveRoles.add("createrole dn" + i + " hdfs1 h" + i + " DATANODE");
      slaveRoles.add("createrole tt" + i
                     + " mapreduce1 h" + i + " TASKTRACKER");
      slaveRoles.add("createrole rs" + i + " hbase1 h" + i + " REGIONSERVER");
    }
    TestUtils.interpretCli(sdp, slaveRoles);
  }

  /** Sets up a minimal cluster without Hdfs. */
  private void setupClusterWithoutHdfs() {
    // Only one host and a ZooKeeper server; with no HDFS, the deploy-client-config work is
    // expected to be skipped when run.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost h1 h1 1.1.1.2 /default/r1",
            "createcluster cluster1 5",
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole zks1 zk1 h1 SERVER"));
  }

  /** Sets up a minimal cluster with hdfs HA config */
  private void setupClusterOnlyWithHdfsHA() {
    // Both NameNodes share nameservice ns1 and have the same name directory, giving a single HA
    // nameservice on two racks with one DataNode on h2.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost h1 h1 1.1.1.2 /default/r1",
            "createhost h2 h2 1.1.1.3 /default/r2",
            "createcluster cluster1 5",
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole zks1 zk1 h1 SERVER",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 h1 NAMENODE",
            "createrole nn2 hdfs1 h2 NAMENODE",
            "createrole dn1 hdfs1 h2 DATANODE",
            "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns1 hdfs1 nn1",
            "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns1 hdfs1 nn2",
            "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /dfs/nn hdfs1 nn1",
            "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /dfs/nn hdfs1 nn2"));
  }
  
  /** Sets up a minimal cluster with hdfs HA and Oozie */
  private void setup_5_11_ClusterHdfsHAAndOozie() {
    // Same HA HDFS layout as setupClusterOnlyWithHdfsHA, but the cluster version is 5.11.0 and
    // YARN and Oozie are added, with Oozie depending on YARN through mapreduce_yarn_service.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost h1 h1 1.1.1.2 /default/r1",
            "createhost h2 h2 1.1.1.3 /default/r2",
            "createcluster cluster1 5.11.0",
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole zks1 zk1 h1 SERVER",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 h1 NAMENODE",
            "createrole nn2 hdfs1 h2 NAMENODE",
            "createrole dn1 hdfs1 h2 DATANODE",
            "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns1 hdfs1 nn1",
            "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns1 hdfs1 nn2",
            "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /dfs/nn hdfs1 nn1",
            "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /dfs/nn hdfs1 nn2",
            "createservice yarn1 YARN cluster1",
            "createrole rm1 yarn1 foo RESOURCEMANAGER",
            "createrole nm1 yarn1 bar NODEMANAGER",
            "createrole jh1 yarn1 bar JOBHISTORY",
            "createconfig hdfs_service hdfs1 yarn1",
            "createservice oozie1 OOZIE cluster1",
            "createrole os1 oozie1 foo OOZIE_SERVER",
            "createconfig mapreduce_yarn_service yarn1 oozie1"));
  }

  @Test
  public void testAllRoles() {
    // 8 = six per-service steps (oozie1, mapreduce1, hbase1, hdfs1, flume1, zk1) + the balancer
    // pre step + the slave batch step; the finally step is held separately and not counted.
    checkConstructClusterRollingRestartSteps(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES, 8, false);
  }

  @Test
  public void testAllRolesWithDeployCC() {
    // 9 = the 8 steps of testAllRoles plus one DeployClusterClientConfig step.
    checkConstructClusterRollingRestartSteps(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES, 9, true);
  }

  @Test
  public void testNonSlavesOnly() {
    // 6 = only the per-service steps; no pre, slave or finally steps are expected.
    checkConstructClusterRollingRestartSteps(
            RollingRestartClusterCmdArgs.RolesToInclude.NON_SLAVES_ONLY, 6, false);
  }

  @Test
  public void testSlavesOnly() {
    // 2 = the balancer pre step and the slave batch step, with no per-service steps.
    checkConstructClusterRollingRestartSteps(
            RollingRestartClusterCmdArgs.RolesToInclude.SLAVES_ONLY, 2, false);
  }

  /**
   * Walks the flattened steps with one index i that advances only for steps that should exist for
   * the given mode. The closing assertion then proves no unexpected step was left over.
   */
  private void checkConstructClusterRollingRestartSteps(
          final RollingRestartClusterCmdArgs.RolesToInclude rolesToInclude,
          final int expectedNumSteps, final boolean deployCC) {
    setupCluster();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Mark all the roles as started.
        setAllRolesInRunningState(cmfEM);
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        DbRole master = cmfEM.findRoleByName("ms1");
        master.setConfiguredStatusEnum(RoleState.RUNNING);

        RollingRestartClusterCmdArgs arguments =
                ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        arguments.setRolesToInclude(rolesToInclude);
        // Batch size 2 splits the slave hosts into {h0,h1}, {h2}, {h3}. The sleep of 30 seconds
        // shows up as the "30000" argument of each SleepCommand step.
        arguments.setSlaveBatchSize(2);
        arguments.setSleepSeconds(30);
        arguments.setSlaveFailCountThreshold(1);
        arguments.setRedeployClientConfigs(deployCC);

        // Get the simple sequential list of steps.
        SeqCmdWork seq = unwrappedSteps(cmfEM, cluster, arguments);

        List<CmdStep> steps = seq.getSteps();
        assertEquals(expectedNumSteps, steps.size());
        int i = 0;

        // This test only checks that the overall structure of the steps is
        // correct.
        RollingRestartCmdArgs expectedArgs = new RollingRestartCmdArgs();
        // The expected order is oozie1, mapreduce1, hbase1, hdfs1, flume1 and zk1; a different
        // order would fail the casts or the name checks.
        if (rolesToInclude != RollingRestartClusterCmdArgs.RolesToInclude.SLAVES_ONLY) {
          // All these services will be restarted in order.
          expectedArgs.targetRoles = ImmutableSet.of(cmfEM.findRoleByName("os1"));
          checkServiceStep(steps.get(i++), "oozie1", "RollingRestart", expectedArgs, cmfEM);
          expectedArgs.targetRoles = ImmutableSet.of(cmfEM.findRoleByName("jt1"));
          checkServiceStep(steps.get(i++), "mapreduce1", "RollingRestart", expectedArgs, cmfEM);
          expectedArgs.targetRoles = ImmutableSet.of(cmfEM.findRoleByName("ms1"));
          checkServiceStep(steps.get(i++), "hbase1", "RollingRestart", expectedArgs, cmfEM);
          expectedArgs.targetRoles = ImmutableSet.of(cmfEM.findRoleByName("nn1"));
          checkServiceStep(steps.get(i++), "hdfs1", "RollingRestart", expectedArgs, cmfEM);

          expectedArgs.targetRoles = ImmutableSet.of(cmfEM.findRoleByName("agent1"));
          checkServiceStep(steps.get(i++), "flume1", "RollingRestart", expectedArgs, cmfEM);

          expectedArgs.targetRoles = ImmutableSet.of(cmfEM.findRoleByName("zks1"));
          checkServiceStep(steps.get(i++), "zk1", "RollingRestart", expectedArgs, cmfEM);
        }
        // When client configs are redeployed, that step sits after the per-service restarts and
        // before the slave pre step.
        if (arguments.isRedeployClientConfigs()) {
          checkDeployCCStep(steps.get(i++), cluster.getId());
        }
        if (rolesToInclude != RollingRestartClusterCmdArgs.RolesToInclude.NON_SLAVES_ONLY) {
          checkPreSteps(steps.get(i++), cmfEM);
          checkSlaveRRSteps(steps.get(i++), cmfEM);
          // The finally step recommissions across all slave hosts, so it is checked against whole
          // services rather than one batch.
          checkPostSteps(seq.getFinallyStep(), cmfEM.findServiceByName("mapreduce1"),
                  cmfEM.findServiceByName("hbase1"), cmfEM);
        } else {
          // In NON_SLAVES_ONLY mode no non-empty finally step is produced, so unwrappedSteps
          // leaves it null.
          assertNull(seq.getFinallyStep());
        }
        assertEquals(steps.size(), i);
      }
    });
  }


  private void checkDeployCCStep(CmdStep step, Long clusterId) {
    // The cast fails with ClassCastException if the step is not cluster-level work, which also
    // fails the test.
    ExecClusterCmdWork work = (ExecClusterCmdWork) step.getWork();
    Assert.assertEquals("DeployClusterClientConfig", work.getCmdName());
    Assert.assertEquals(clusterId, work.getClusterId());
  }

  private void checkPreSteps(CmdStep step, CmfEntityManager cmfEM) {
    // Disable balancer.
    SeqCmdWork seqWork = (SeqCmdWork) step.getWork();
    assertEquals(1L, seqWork.getSteps().size());
    checkRoleStep(seqWork.getSteps().get(0), "ToggleBalancer",
      cmfEM.findRoleByName("ms1").getId(), BasicCmdArgs.of("false"));
  }

  private void checkSlaveRRSteps(CmdStep step, CmfEntityManager cmfEM) {
    // The batches show that grouping follows racks: with batch size 2, h2 stands alone instead of
    // pairing with h3 from rack r2. Only the last batch is checked without a trailing sleep.
    FailThreshSeqCmdWork seqWork = (FailThreshSeqCmdWork) step.getWork();
    assertEquals(3L, seqWork.getSteps().size());
    List<String> batch1 = ImmutableList.of("h0", "h1");
    List<String> batch2 = ImmutableList.of("h2");
    List<String> batch3 = ImmutableList.of("h3");
    checkSlaveBatch(seqWork.getSteps().get(0),
      cmfEM.findRolesOnHosts("TASKTRACKER", batch1),
      cmfEM.findRolesOnHosts("REGIONSERVER", batch1),
      cmfEM.findRolesOnHosts("DATANODE", batch1), cmfEM, true);
    checkSlaveBatch(seqWork.getSteps().get(1),
      cmfEM.findRolesOnHosts("TASKTRACKER", batch2),
      cmfEM.findRolesOnHosts("REGIONSERVER", batch2),
      cmfEM.findRolesOnHosts("DATANODE", batch2), cmfEM, true);
    checkSlaveBatch(seqWork.getSteps().get(2),
      cmfEM.findRolesOnHosts("TASKTRACKER", batch3),
      cmfEM.findRolesOnHosts("REGIONSERVER", batch3),
      cmfEM.findRolesOnHosts("DATANODE", batch3), cmfEM, false);
  }

  /**
   * Expected order inside one batch: decommission TaskTrackers and RegionServers, stop and start
   * DataNodes, recommission, start and reload RegionServers, recommission and start TaskTrackers,
   * then sleep. A null role list means that role type has no steps in this batch, so its checks
   * are skipped and i does not advance for them.
   */
  private void checkSlaveBatch(CmdStep step, List<DbRole> tts, List<DbRole> rss,
    List<DbRole> dns, CmfEntityManager cmfEM, boolean sleep) {
    SeqCmdWork seqWork = (SeqCmdWork) step.getWork();
    int i = 0;
    if (tts != null) {
      checkServiceStep(seqWork.getSteps().get(i++), "mapreduce1",
        "MapReduceDecommission", SvcCmdArgs.of(tts), cmfEM);
    }
    if (rss != null) {
      checkServiceStep(seqWork.getSteps().get(i++), "hbase1",
        "HbaseDecommission", SvcCmdArgs.of(rss), cmfEM);
    }
    if (dns != null) {
      checkServiceStep(seqWork.getSteps().get(i++), "hdfs1", "Stop",
        SvcCmdArgs.of(dns), cmfEM);
      checkServiceStep(seqWork.getSteps().get(i++), "hdfs1", "Start",
        SvcCmdArgs.of(dns), cmfEM);
    }
    if (rss != null) {
      checkServiceStep(seqWork.getSteps().get(i++), "hbase1",
        "HbaseRecommission", SvcCmdArgs.of(rss), cmfEM);
      checkServiceStep(seqWork.getSteps().get(i++), "hbase1",
        "Start", SvcCmdArgs.of(rss), cmfEM);
      checkServiceStep(seqWork.getSteps().get(i++), "hbase1",
        "HbaseReload", SvcCmdArgs.of(rss), cmfEM);
    }
    if (tts != null) {
      checkServiceStep(seqWork.getSteps().get(i++), "mapreduce1",
        "MapReduceRecommission", SvcCmdArgs.of(tts), cmfEM);
      checkServiceStep(seqWork.getSteps().get(i++), "mapreduce1",
        "Start", SvcCmdArgs.of(tts), cmfEM);
    }
    if (sleep) {
      checkServiceStep(seqWork.getSteps().get(i++), "hdfs1",
        "SleepCommand", SvcCmdArgs.of(ImmutableList.of("30000")), cmfEM);
    }
    // Ensures the batch holds no steps beyond those the expected lists account for.
    assertEquals(seqWork.getSteps().size(), i);
  }

  private void checkPostSteps(CmdStep step, DbService mr, DbService hbase,
    CmfEntityManager cmfEM) {
    SeqCmdWork seqWork = (SeqCmdWork) step.getWork();
    assertEquals(2L, seqWork.getSteps().size());

    // Recommission tasktrackers.
    checkServiceStep(seqWork.getSteps().get(0), mr.getName(),
      "MapReduceRecommission", SvcCmdArgs.of(mr.getRolesWithType("TASKTRACKER")),
      cmfEM);

    // Recommission regionservers and re-enable balancer.
    SeqCmdWork hbaseWorks =
      (SeqCmdWork) (seqWork.getSteps().get(1).getWork());
    // The HBase part first recommissions every RegionServer and then turns the balancer back on
    // with ToggleBalancer "true" on the single MASTER role, undoing the pre step.
    assertEquals(2L, hbaseWorks.getSteps().size());
    checkServiceStep(hbaseWorks.getSteps().get(0), hbase.getName(),
      "HbaseRecommission", SvcCmdArgs.of(hbase.getRolesWithType("REGIONSERVER")),
      cmfEM);
    checkRoleStep(hbaseWorks.getSteps().get(1), "ToggleBalancer",
      hbase.getSingleRoleWithType("MASTER").getId(), BasicCmdArgs.of("true"));
  }

  private void checkRoleStep(CmdStep step, String name, Long roleId,
    CmdArgs args) {
    // The role must be resolved by id; any other role getter type fails the cast below.
    ExecRoleCmdWork roleWork = (ExecRoleCmdWork) step.getWork();
    assertEquals(name, roleWork.getCmdName());
    assertEquals(roleId.longValue(), ((CmdWorkRoleGetterById) roleWork.getRoleGetter())
      .getRoleId());
    assertEquals(args, roleWork.getCmdArgs());
  }

  private void checkServiceStep(CmdStep step, String serviceName,
    String cmdName, SvcCmdArgs expectedArgs, CmfEntityManager cmfEM) {
    // Verify that the work is correct.
    ExecSvcCmdWork svcWork = (ExecSvcCmdWork) step.getWork();
    assertEquals(serviceName, cmfEM.findService(svcWork.getServiceId()).getName());
    assertEquals(cmdName, svcWork.getCmdName());
    // Arguments are compared with equals, so target roles and values must match exactly.
    assertEquals(expectedArgs, svcWork.getArgs());
  }

  @Test
  public void testConstructWork() {
    setupCluster();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        RollingRestartClusterCommand cmd =
          new RollingRestartClusterCommand(sdp);
        RollingRestartClusterCmdArgs arguments =
          ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        arguments.setStaleConfigsOnly(false);
        // Create a work through the existing path
        final SeqCmdWork expectedCmdWork =
          (SeqCmdWork)cmd.constructWork(cluster, arguments);
        assertFalse(expectedCmdWork.getSteps().isEmpty());
        assertFalse(expectedCmdWork.getSteps().get(0).getWork() instanceof
                    ExecGlobalCmdWork);

        // The same arguments object is reused; only the stale flag changes between the two
        // constructions.
        arguments.setStaleConfigsOnly(true);
        // Create the work through the existing path
        SeqCmdWork cmdWork = (SeqCmdWork) cmd.constructWork(cluster, arguments);
        assertEquals(2L, cmdWork.getSteps().size());
        // The first step is the process staleness command.
        ExecGlobalCmdWork globalCmdWork = (ExecGlobalCmdWork)
                cmdWork.getSteps().get(0).getWork();
        assertEquals("ProcessStalenessSuccessWaitCommand",
                globalCmdWork.getCommandName());
        // Another way to construct the command.
        RollingRestartCmdWork rrCmdWork =
                (RollingRestartCmdWork)cmdWork.getSteps().get(1).getWork();
        RollingRestartCmdWork.Steps steps = rrCmdWork.getRollingRestartSteps(cmfEM,
                sdp.getServiceHandlerRegistry());
        // Only the main step is counted; its prepare and finally steps are left out of this
        // comparison.
        SeqCmdWork generatedCmdWork = (SeqCmdWork)steps.mainStep.getWork();
        // The number of steps for both is the same although the contents are
        // not the same.
        assertEquals(expectedCmdWork.getSteps().size(),
                generatedCmdWork.getSteps().size());
      }
    });
  }

  @Test
  public void testSkipDeployCc () {
    setupClusterWithoutHdfs();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Mark all the roles as started so as to
        // prevent state differences from affecting the test
        setAllRolesInRunningState(cmfEM);
        DbCluster cluster = cmfEM.findClusterByName("cluster1");

        RollingRestartClusterCommand cmd =
                new RollingRestartClusterCommand(sdp);
        RollingRestartClusterCmdArgs arguments =
                ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        arguments.setRedeployClientConfigs(true);
        arguments.setStaleConfigsOnly(false);
        SeqCmdWork expectedCmdWork =
                (SeqCmdWork)cmd.constructWork(cluster, arguments);
        assertEquals(2L, expectedCmdWork.getSteps().size());
        ExecClusterCmdWork cmdWork1 =
                (ExecClusterCmdWork)expectedCmdWork.getSteps().get(0).getWork();
        RollingRestartCmdWork rrCmdWork =
                (RollingRestartCmdWork)expectedCmdWork.getSteps().get(1).getWork();
        assertEquals("DeployClusterClientConfig", cmdWork1.getCmdName());
        // A throwaway command and context let the deploy work be run directly via doWork, outside
        // of the normal command flow.
        DbCommand testCmd = CommandUtils.createCommand("test");
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(testCmd, sdp, cmfEM);
        WorkOutput output = cmdWork1.doWork(cmdWorkCtx);
        assertEquals("message.command.flow.work.execCmd.skipped",
                output.getMessage().messageId);
      }
    });

    // Cleared between phases because the second setup reuses host, cluster and ZooKeeper names
    // from the first.
    cleanDatabase();
    setupClusterOnlyWithHdfsHA();
    // deployCC should not be skipped if the HDFS HA has both nameservices and
    // namedirs
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Mark all the roles as started so as to
        // prevent state differences from affecting the test
        setAllRolesInRunningState(cmfEM);
        DbCluster cluster = cmfEM.findClusterByName("cluster1");

        RollingRestartClusterCommand cmd =
                new RollingRestartClusterCommand(sdp);
        RollingRestartClusterCmdArgs arguments =
                ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        arguments.setRedeployClientConfigs(true);
        arguments.setStaleConfigsOnly(false);
        SeqCmdWork expectedCmdWork =
                (SeqCmdWork)cmd.constructWork(cluster, arguments);
        assertEquals(2L, expectedCmdWork.getSteps().size());
        ExecClusterCmdWork cmdWork1 =
                (ExecClusterCmdWork)expectedCmdWork.getSteps().get(0).getWork();
        assertEquals("DeployClusterClientConfig", cmdWork1.getCmdName());
        RollingRestartCmdWork rrCmdWork =
                (RollingRestartCmdWork)expectedCmdWork.getSteps().get(1).getWork();
        DbCommand testCmd = CommandUtils.createCommand("test");
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(testCmd, sdp, cmfEM);
        WorkOutput output = cmdWork1.doWork(cmdWorkCtx);
        assertEquals("message.command.flow.output.cmd.inWait",
                output.getMessage().messageId);
      }
    });
  }

  /**
   * Test when stale configs only is set to true in the
   * argument. The minimal changed roles are returned for rolling restart.
   */
  @Test
  public void testWithStaleConfigsOnly() {
    setupCluster();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        DbRole master = cmfEM.findRoleByName("ms1");
        master.setConfiguredStatusEnum(RoleState.RUNNING);

        RollingRestartClusterCmdArgs arguments =
                ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        arguments.setRolesToInclude(RollingRestartClusterCmdArgs.RolesToInclude.SLAVES_ONLY);
        arguments.setSlaveBatchSize(2);
        arguments.setSleepSeconds(30);
        arguments.setStaleConfigsOnly(true);
        arguments.setTargetServices(ImmutableSet.of(cmfEM.findServiceByName("hdfs1").getId(),
                cmfEM.findServiceByName("mapreduce1").getId(),
                cmfEM.findServiceByName("hbase1").getId()));
        // Set the config staleness to STALE for every role of its service's
        // batch restart role type, except dn2 and tt3.
        for (DbRole r: cmfEM.findAllRoles()) {
          setAllRolesInRunningState(cmfEM);
          RoleHandler rh = shr.getRoleHandler(r);
          if(!rh.getRoleName().equals(rh.getServiceHandler().getRollingRestartProvider()
                  .getRoleTypeForBatchRestart()) || r.getName().equals("dn2")
                  || r.getName().equals("tt3")) {
            continue;
          }
          r.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
        }
        // Get the simple sequential list of steps.
        SeqCmdWork seq = unwrappedSteps(cmfEM, cluster, arguments);

        List<CmdStep> steps = seq.getSteps();
        // SLAVES_ONLY mode means only the balancer pre step and the slave batch step appear, with
        // the recommission finally step held separately.
        assertEquals(2L, steps.size());
        int i = 0;
        checkPreSteps(steps.get(i++), cmfEM);
        checkSlaveRRStepsWithStaleConfigsOnly(steps.get(i++), cmfEM);
        checkPostSteps(seq.getFinallyStep(), cmfEM.findServiceByName("mapreduce1"),
                cmfEM.findServiceByName("hbase1"), cmfEM);
        assertEquals(steps.size(), i);
      }
    });
  }

  @Test
  public void testHdfsWithInsufficentRoles() {
    setupClusterOnlyWithHdfsHA();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Mark all the roles as started so as to
        // prevent state differences from affecting the test
        setAllRolesInRunningState(cmfEM);

        DbService service = cmfEM.findServiceByName("hdfs1");
        List<DbRole> roles = cmfEM.findRolesByService(service);
        for(DbRole r : roles) {
          // Only NAMENODE roles are stopped; the DataNode dn1 and the ZooKeeper server keep their
          // RUNNING state.
          if(r.getRoleType().equals("NAMENODE")){
            // Stop all the NameNodes
            TestUtils.stopRole(r);
          }
        }
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        RollingRestartClusterCommand cmd =
                new RollingRestartClusterCommand(sdp);
        RollingRestartClusterCmdArgs arguments =
                ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        SeqCmdWork expectedCmdWork =
                (SeqCmdWork)cmd.constructWork(cluster, arguments);
        // The first step should be the stop Command
        assertEquals(3L, expectedCmdWork.getSteps().size());
        ExecSvcCmdWork svcCmdWork =
                (ExecSvcCmdWork)expectedCmdWork.getSteps().get(0).getWork();
        assertEquals(svcCmdWork.getCmdName().equals("Stop"), true);
        assertEquals(svcCmdWork.getServiceId(), cmfEM.findServiceByName("hdfs1").getId());

        ExecSvcCmdWork svcCmdWork1 =
                (ExecSvcCmdWork)expectedCmdWork.getSteps().get(1).getWork();
        assertEquals(svcCmdWork1.getCmdName().equals("HdfsStartWithFailovers"), true);
        assertEquals(svcCmdWork1.getServiceId(), cmfEM.findServiceByName("hdfs1").getId());


        // The third step should be the rolling restart of all services
        RollingRestartCmdWork rrCmdWork =
                (RollingRestartCmdWork)expectedCmdWork.getSteps().get(2).getWork();
        RollingRestartCmdWork.Steps steps = rrCmdWork.getRollingRestartSteps(cmfEM,
                sdp.getServiceHandlerRegistry());
        // The main step is expanded from the rolling-restart work to show that it built an empty
        // sequence.
        SeqCmdWork generatedCmdWork = (SeqCmdWork)steps.mainStep.getWork();
        // The RollingRestart step should be empty since the Hdfs
        // service cannot be restarted due to insufficient roles
        assertEquals(generatedCmdWork.getSteps().size(), 0);
      }
    });
  }

  /**
   * Sets only the configured status of each role, in the current transaction.
   */
  private void setAllRolesInRunningState(CmfEntityManager cmfEM) {
    for (DbRole r : cmfEM.findAllRoles()) {
      r.setConfiguredStatusEnum(RoleState.RUNNING);
    }
  }

  private void checkSlaveRRStepsWithStaleConfigsOnly(CmdStep step, CmfEntityManager cmfEM) {
    // The same host batching as checkSlaveRRSteps is expected. A null list marks a role type with
    // no stale role in that batch: no DataNodes on h2 because dn2 is not stale, and no
    // TaskTrackers on h3 because tt3 is not stale.
    FailThreshSeqCmdWork seqWork = (FailThreshSeqCmdWork) step.getWork();
    // tts for 3 hosts, rss for 4 hosts and dns for 3 hosts.
    assertEquals(3L, seqWork.getSteps().size());
    List<String> batch1 = ImmutableList.of("h0", "h1");
    List<String> batch2 = ImmutableList.of("h2");
    List<String> batch3 = ImmutableList.of("h3");
    checkSlaveBatch(seqWork.getSteps().get(0),
            cmfEM.findRolesOnHosts("TASKTRACKER", batch1),
            cmfEM.findRolesOnHosts("REGIONSERVER", batch1),
            cmfEM.findRolesOnHosts("DATANODE", batch1), cmfEM, true);
    checkSlaveBatch(seqWork.getSteps().get(1),
            cmfEM.findRolesOnHosts("TASKTRACKER", batch2),
            cmfEM.findRolesOnHosts("REGIONSERVER", batch2),
            null, cmfEM, true);
    checkSlaveBatch(seqWork.getSteps().get(2),
            null,
            cmfEM.findRolesOnHosts("REGIONSERVER", batch3),
            cmfEM.findRolesOnHosts("DATANODE", batch3), cmfEM, false);
  }

  /**
   * Constructs work as the command does, but cascades
   * work one level to generate a sequential list of simple steps.
   */
  private SeqCmdWork unwrappedSteps(CmfEntityManager cmfEM,
                                    DbCluster cluster,
                                    RollingRestartClusterCmdArgs arguments) {
    List<CmdStep> steps = Lists.newArrayList();
    CmdStep finallyStep = null;
    for (CmdStep s :
            RollingRestartClusterCommand.constructClusterRollingRestartSteps(cluster, arguments,
                    cmfEM, shr).getSteps()) {
      if (s.getWork() instanceof RollingRestartCmdWork) {
        RollingRestartCmdWork.Steps rrsteps = ((RollingRestartCmdWork) s.getWork()).getRollingRestartSteps(
                cmfEM, shr);
        steps.addAll(getSteps(rrsteps.prepareStep));
        steps.addAll(getSteps(rrsteps.mainStep));
        finallyStep = getSteps(rrsteps.finallyStep).isEmpty() ? null : rrsteps.finallyStep;
      } else {
        steps.add(s);
      }
    }
    return SeqCmdWork.of(steps, finallyStep);
  }

  /** Returns the step itself, or nothing if it is an empty sequence. */
  private List<CmdStep> getSteps(CmdStep cmdStep) {
    if(!(cmdStep.getWork() instanceof SeqCmdWork)) {
      return Collections.singletonList(cmdStep);
    }
    if(((SeqCmdWork) cmdStep.getWork()).getSteps().isEmpty()) {
      return Collections.emptyList();
    }
    return Collections.singletonList(cmdStep);
  }

  @Test
  public void testHdfsHAAndOozieStopped() {
    setup_5_11_ClusterHdfsHAAndOozie();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        setAllRolesInRunningState(cmfEM);
        
        DbService service = cmfEM.findServiceByName("oozie1");
        List<DbRole> roles = cmfEM.findRolesByService(service);
        for(DbRole r : roles) {
          // Stop all the OOZIE_SERVER roles 
          TestUtils.stopRole(r);
        }
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        RollingRestartClusterCommand cmd =
                new RollingRestartClusterCommand(sdp);
        RollingRestartClusterCmdArgs arguments =
                ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
        arguments.setUpgradeRange(UpgradeRange.of(CdhReleases.CDH5_11_0, CdhReleases.CDH5_12_0));
        
        SeqCmdWork expectedCmdWork = null;
        // An IllegalArgumentException here is turned into a test failure with a message rather
        // than an error.
        try {
          expectedCmdWork =
                (SeqCmdWork)cmd.constructWork(cluster, arguments);
        } catch (IllegalArgumentException iae) {
          fail("RollingRestartCommand not is handling stopped services");
        }
        // The first two steps should stop and start Oozie as the Oozie server is not running
        assertEquals(3L, expectedCmdWork.getSteps().size());
        ExecSvcCmdWork svcCmdWork =
                (ExecSvcCmdWork)expectedCmdWork.getSteps().get(0).getWork();
        assertEquals("Stop", svcCmdWork.getCmdName());
        assertEquals(svcCmdWork.getServiceId(), cmfEM.findServiceByName("oozie1").getId());

        ExecSvcCmdWork svcCmdWork1 =
                (ExecSvcCmdWork)expectedCmdWork.getSteps().get(1).getWork();
        assertEquals("Start", svcCmdWork1.getCmdName());
        assertEquals(svcCmdWork1.getServiceId(), cmfEM.findServiceByName("oozie1").getId());
        // The third step should be the rolling restart of all services
        RollingRestartCmdWork rrCmdWork =
                (RollingRestartCmdWork)expectedCmdWork.getSteps().get(2).getWork();
        RollingRestartCmdWork.Steps steps = rrCmdWork.getRollingRestartSteps(cmfEM,
                sdp.getServiceHandlerRegistry());
        // Unlike the other tests, this main step is a FailThreshSeqCmdWork with two children, each
        // a sequence of service commands.
        FailThreshSeqCmdWork generatedCmdWork = (FailThreshSeqCmdWork)steps.mainStep.getWork();
        // The RollingRestart step should have Yarn as well as Hdfs service
        assertEquals(2L, generatedCmdWork.getSteps().size());
        // Each expected entry has the form command name, colon, service id, for example "Restart:"
        // followed by yarn1's id. Comparing sets ignores order and repeats across the nested
        // sequences.
        Set<String> expected = ImmutableSet.of("Restart" + ":" + cmfEM.findServiceByName("yarn1").getId(),
                                                  "Stop" + ":" + cmfEM.findServiceByName("hdfs1").getId(),
                                                  "Start" + ":" + cmfEM.findServiceByName("hdfs1").getId());
        Set<String> actual = Sets.newHashSet();
        // Gathers the name and service id of every service command, two levels deep, into the
        // actual set; any child that is not service work fails its cast.
        for(int i = 0; i < generatedCmdWork.getSteps().size(); i++) {
          SeqCmdWork seqCmdWork = 
                  (SeqCmdWork)generatedCmdWork.getSteps().get(i).getWork();
          ExecSvcCmdWork svcWork = null;
          for(int j = 0; j < seqCmdWork.getSteps().size(); j++) {
            svcWork =
                    (ExecSvcCmdWork)seqCmdWork.getSteps().get(j).getWork();
            actual.add((svcWork.getCmdName() + ":" + svcWork.getServiceId()));
          }
        }
        assertEquals("Did not get expected work", expected, actual);
      }
    });
  }

}
