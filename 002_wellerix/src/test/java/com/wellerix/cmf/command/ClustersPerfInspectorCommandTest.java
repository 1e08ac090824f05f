/*
 * Exercises ClustersPerfInspectorCommand, which takes a source and a target cluster. Most tests
 * persist four hosts, split them between the two clusters with createClusterWithHosts, and run the
 * command as a global command inside a rolled-back transaction. Each then checks either that the
 * command is active, or that it failed with an exact message for a missing source, a missing
 * target, an empty cluster, or identical source and target. The last test calls the static helper
 * that computes target hosts per source host for the quick policy directly, without any database.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.PerfInspectorPolicyType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@link ClustersPerfInspectorCommand} class.
 */
public class ClustersPerfInspectorCommandTest extends BaseTest{

  /**
   * JUnit 4 creates these fields anew for each test method, so the change one test makes to bwArgs
   * does not reach the others.
   */
  private PerfInspectorPingArgs pingArgs = PerfInspectorPingArgs.of(10, 10, 56);
  private PerfInspectorBandwidthArgs bwArgs = PerfInspectorBandwidthArgs.of(true, 10);

  @Test
  public void testExecuteCorrectArgsWithFullCheck() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        // subList(0, 2) and subList(2, 4) give each cluster two distinct hosts, so neither cluster
        // is empty and they share no host.
        createClusterWithHosts(cmfEM, "cluster1", hostList.subList(0, 2));
        createClusterWithHosts(cmfEM, "cluster2", hostList.subList(2, 4));

        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster1", "cluster2", pingArgs, new PerfInspectorBandwidthArgs(), PerfInspectorPolicyType.FULL));
        // The full policy is paired with a default-constructed PerfInspectorBandwidthArgs, while
        // the quick tests below pass bwArgs with bandwidth diagnostics enabled.
        Assert.assertTrue(cmd.isActive());
      }
    });
  }

  @Test
  public void testExecuteCorrectArgsWithQuickCheck() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        createClusterWithHosts(cmfEM, "cluster1", hostList.subList(0, 2));
        createClusterWithHosts(cmfEM, "cluster2", hostList.subList(2, 4));

        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster1", "cluster2", pingArgs, bwArgs, PerfInspectorPolicyType.QUICK));
        Assert.assertTrue(cmd.isActive());
      }
    });
  }

  @Test
  public void testExecuteCorrectArgsWithQuickCheckPingOnly() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        createClusterWithHosts(cmfEM, "cluster1", hostList.subList(0, 2));
        createClusterWithHosts(cmfEM, "cluster2", hostList.subList(2, 4));
        // Turning bandwidth diagnostics off leaves a ping-only quick run, which must still be
        // accepted and stay active.
        bwArgs.runBandwidthDiagnostics = false;
        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster1", "cluster2", pingArgs, bwArgs, PerfInspectorPolicyType.QUICK));
        Assert.assertTrue(cmd.isActive());
      }
    });
  }

  @Test
  public void testNonExistentSourceCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        // All four hosts go to cluster1, so only the unknown source name can make the command
        // fail.
        createClusterWithHosts(cmfEM, "cluster1", hostList);
        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("clusterBlah", "cluster1", pingArgs, new PerfInspectorBandwidthArgs(), PerfInspectorPolicyType.FULL));
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertEquals("Source cluster " + "clusterBlah" + " not found.", cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testSourceTargetClusterNoHosts() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        // cluster1 is persisted with no hosts, while cluster2 gets the last two hosts; the first
        // two hosts stay unassigned.
        createClusterWithHosts(cmfEM, "cluster1", Lists.<DbHost>newArrayList());
        createClusterWithHosts(cmfEM, "cluster2", hostList.subList(2, 4));

        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster1", "cluster2", pingArgs, new PerfInspectorBandwidthArgs(), PerfInspectorPolicyType.FULL));
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertEquals("No hosts found in source cluster " + "cluster1" + ".", cmd.getResultMessage());

        // Swapping the names makes the empty cluster the target, and the message must now say
        // target instead of source, showing that each side is checked on its own.
        cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster2", "cluster1", pingArgs, new PerfInspectorBandwidthArgs(), PerfInspectorPolicyType.FULL));
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertEquals("No hosts found in target cluster " + "cluster1" + ".", cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testNonExistentTargetCluster() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        createClusterWithHosts(cmfEM, "cluster1", hostList);
        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster1", "clusterBlah", pingArgs, new PerfInspectorBandwidthArgs(), PerfInspectorPolicyType.FULL));
        // Here the valid cluster is the source, so the failure has to come from the target lookup.
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertEquals("Target cluster " + "clusterBlah" + " not found.", cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testSameSourceAndTargetCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        createClusterWithHosts(cmfEM, "cluster1", hostList);
        // Arguments: srcCluster, targetCluster, pingArgs, bwArgs, policy
        DbCommand cmd = om.executeGlobalCmd(cmfEM, ClustersPerfInspectorCommand.COMMAND_NAME,
          ClustersPerfInspectorCmdArgs.of("cluster1", "cluster1", pingArgs, new PerfInspectorBandwidthArgs(), PerfInspectorPolicyType.FULL));
        // Both names point at one existing cluster that has hosts, so the failure can only come
        // from the check that source and target differ.
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertEquals("Same cluster" + " cluster1 " + "specified for source and target clusters.", cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testNumTargetHostsPerSourceHostForQuickPolicy() {
    PerfInspectorPingArgs pingArgs = PerfInspectorPingArgs.of(10, 10, 56);
    PerfInspectorBandwidthArgs bwArgs = PerfInspectorBandwidthArgs.of(true, 10);
    ClustersPerfInspectorCmdArgs args = ClustersPerfInspectorCmdArgs.of("cluster1", "cluster2", pingArgs, bwArgs, PerfInspectorPolicyType.QUICK);
    // The expected counts match the first host count divided by the second, rounded up and never
    // below one: 4/4 gives 1, 8/4 gives 2, 8/3 = 2.67 rounds up to 3, and 10/20 = 0.5 rises to 1.
    Assert.assertEquals(1, ClustersPerfInspectorCommand.getNumTargetHostsPerSourceHostForQuickPolicy(args, 4, 4));
    Assert.assertEquals(2, ClustersPerfInspectorCommand.getNumTargetHostsPerSourceHostForQuickPolicy(args, 8, 4));
    Assert.assertEquals(1, ClustersPerfInspectorCommand.getNumTargetHostsPerSourceHostForQuickPolicy(args, 10, 20));
    Assert.assertEquals(3, ClustersPerfInspectorCommand.getNumTargetHostsPerSourceHostForQuickPolicy(args, 8, 3));
    // With bandwidth diagnostics on, the expected value is a fixed 18 even though the first count
    // exceeds MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST.
    Assert.assertEquals(18, ClustersPerfInspectorCommand.getNumTargetHostsPerSourceHostForQuickPolicy(args, ClustersPerfInspectorCommand.MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST + 1, 1));
    // Without bandwidth tests the count is capped at the quick test maximum
    args.bandwidthArgs.runBandwidthDiagnostics = false;
    // Clearing the flag through args.bandwidthArgs alters the args object itself before this
    // second call, whose result must equal the constant.
    Assert.assertEquals(ClustersPerfInspectorCommand.MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST, ClustersPerfInspectorCommand.getNumTargetHostsPerSourceHostForQuickPolicy(args, ClustersPerfInspectorCommand.MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST + 1, 1));
  }

  /**
   * Creates a cluster and adds the specified hosts to the newly created cluster.
   * @param name Name for the cluster
   * @param hosts The hosts to add to the newly created cluster.
   */
  private void createClusterWithHosts(CmfEntityManager cmfEM, String name, List<DbHost> hosts) {
    DbCluster cluster = new DbCluster(name, CdhReleases.CDH6_0_0);
    cmfEM.persistCluster(cluster);
    // The cluster is flushed before any host is added, and an empty host list leaves it persisted
    // with no hosts, which the no-hosts test relies on.
    cmfEM.flush();
    for (DbHost h : hosts) {
      om.addHostToCluster(cmfEM, h, cluster);
    }
  }
}
