/*
 * Checks that the config generated for the hbase1 master lists every zookeeper1 server host in
 * hbase.zookeeper.quorum. Each test builds a two-host mock cluster and seeds the configs that
 * generateConfigs needs. It then splits the comma-separated quorum value into a set and compares
 * that set with both host names. The second test first sets up a base cluster, then builds a
 * separate compute cluster whose data context points at the base cluster. It checks the quorum
 * using the compute cluster's own hbase1 and zookeeper1 services. Because sets are compared, the
 * order of hosts in the value does not matter.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.RS_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for the ZooKeeper quorum peers evaluator using the mock-based
 * test cluster.
 */
public class ZkQuorumPeersEvaluatorMockTest extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the service descriptor bundles once for the whole class, so they must exist under
    // target/classes/csd when the tests run.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * The two zookeeper1 server roles sit on different hosts and hostCount is 2, which gives the
   * quorum its two expected entries; every other role is on host1.
   */
  private MockTestCluster.Builder clusterBuilder(Release release) {
    return MockTestCluster.builder(this).cdhVersion(release).services("HDFS",
        "HIVE", "YARN", "ZOOKEEPER", "HBASE")
        .roles("hive1", "host1", HMS_RT, HS2_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("hbase1", "host1", HBMASTER_RT, RS_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("zookeeper1", "host2", ZKSERVER_RT)
        .hostCount(2);
  }

  @Test
  public void testZkQuorumBaseCDH() {
    //Create base cluster
    MockTestCluster base = clusterBuilder(CdhReleases.CDH7_0_0).build();
    DbService hbase = base.getService("hbase1");
    DbService hdfs = base.getService("hdfs1");
    DbService zookeeper = base.getService("zookeeper1");

    {
      // Needed for hbase generateConfigs()
      createConfig(base.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.<String>of("/data/foo"));
      //Needed for zookeeper peers config comparisons needed for base hbases
      createConfig(hbase, HbaseParams.ZOOKEEPER, zookeeper);
      createConfig(hbase, HbaseParams.DFS_CONNECTOR, hdfs);
      // These zookeeper1 settings feed the quorum evaluation, but the assertion compares bare host
      // names, so the quorum entries are expected to carry no port suffix.
      createConfig(zookeeper, ZooKeeperParams.CLIENT_PORT, 3181L);
      createConfig(zookeeper, ZooKeeperParams.SERVER_ID, 1L);
      createConfig(zookeeper, ZooKeeperParams.QUORUM_PORT, 3182L);
      createConfig(zookeeper, ZooKeeperParams.ELECTION_PORT, 3182L);
    }

    DbRole hbmaster = base.getRole("hbase1", "host1", HBMASTER_RT);
    Map<String, EvaluatedConfig> configs =
        generateConfigs(hbmaster, "hbase-site.xml");
    Set<String> peers = Sets.newHashSet();
    Set<String> expected = Sets.newHashSet(ImmutableList.of(
        base.getHost("host1").getName(), base.getHost("host2").getName()));
    // Splitting turns a value such as "h1,h2" into {h1, h2}; a repeated host collapses into one
    // entry, and a missing quorum key makes getValue throw NullPointerException here.
    peers.addAll(Arrays.asList(configs.get("hbase.zookeeper.quorum").
        getValue().split(",")));
    Assert.assertEquals(peers, expected);
  }

  @Test
  public void testZkQuorumComputeCDH() {
    //Create base cluster
    MockTestCluster base = clusterBuilder(CdhReleases.CDH7_0_0).build();
    // The base cluster's zookeeper1 is configured before the compute cluster is built.
    DbService zookeeper = base.getService("zookeeper1");

    {
      //Needed for peers config comparisons needed for compute hbases
      createConfig(base.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
          HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.<String>of("/data/foo"));
      createConfig(zookeeper, ZooKeeperParams.CLIENT_PORT, 3181L);
      createConfig(zookeeper, ZooKeeperParams.SERVER_ID, 1L);
      createConfig(zookeeper, ZooKeeperParams.QUORUM_PORT, 3182L);
      createConfig(zookeeper, ZooKeeperParams.ELECTION_PORT, 3182L);
    }

    // The compute cluster has no HIVE or YARN services and is tied to the base cluster through a
    // data context with id 1 and name dtx1.
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ZOOKEEPER", "HBASE")
        .roles("hdfs1", "host1", NN_RT)
        .roles("hbase1", "host1", HBMASTER_RT, RS_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("zookeeper1", "host2", ZKSERVER_RT)
        .hostCount(2)
        .dataContext(createDataContext(1L, "dtx1", base.getCluster()))
        .build();

    DbService hbase = compute.getService("hbase1");
    DbService hdfs = compute.getService("hdfs1");
    // Reassigning zookeeper makes every later createConfig call target the compute cluster's
    // service rather than the base one.
    zookeeper = compute.getService("zookeeper1");

    {
      // Needed for hbase generateConfigs()
      createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.<String>of("/data/foo"));
      // hbase1 is pointed at the compute cluster's own zookeeper1, which is why the expected hosts
      // come from compute.getHost rather than base.
      createConfig(hbase, HbaseParams.ZOOKEEPER, zookeeper);
      createConfig(hbase, HbaseParams.DFS_CONNECTOR, hdfs);
      createConfig(zookeeper, ZooKeeperParams.CLIENT_PORT, 3181L);
      createConfig(zookeeper, ZooKeeperParams.SERVER_ID, 1L);
      createConfig(zookeeper, ZooKeeperParams.QUORUM_PORT, 3182L);
      createConfig(zookeeper, ZooKeeperParams.ELECTION_PORT, 3182L);
    }

    DbRole hbmaster = compute.getRole("hbase1", "host1", HBMASTER_RT);
    Map<String, EvaluatedConfig> configs =
        generateConfigs(hbmaster, "hbase-site.xml");
    Set<String> peers = Sets.newHashSet();
    Set<String> expected = Sets.newHashSet(ImmutableList.of(
        compute.getHost("host1").getName(), compute.getHost("host2").getName()));
    peers.addAll(Arrays.asList(configs.get("hbase.zookeeper.quorum").
        getValue().split(",")));
    Assert.assertEquals(peers, expected);
  }
}
