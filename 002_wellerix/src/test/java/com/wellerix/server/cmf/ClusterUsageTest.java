/*
 * Builds one mock cluster of ten hosts on the oldest supported CDH release and checks the usage
 * count that ClusterUsage reports for each product. All other clusters are deleted first, so the
 * mock cluster is the only one present when the counts are read.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@link ClusterUsage}.
 */
public class ClusterUsageTest extends MockBaseTest {

  @Test
  public void testHasCorrectCounts() {
    // The oldest supported release is used to build the cluster.
    MockTestCluster cluster = setupCluster(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    verifyClusterUsage(cluster.getCluster());
  }

  private MockTestCluster setupCluster(Release version) {
    // Any cluster left by an earlier test is removed first.
    deleteAllClusters();

    String dnRoleType = MockTestCluster.DN_RT;

    // Ten hosts in all. HBase, Impala and Solr are each given a gateway role as well, and Hive's
    // three roles sit alone on host8 to host10.
    return MockTestCluster.builder(this).hostCount(10).cdhVersion(version).
        services("HDFS", "HBASE", "IMPALA", "ZOOKEEPER", "MGMT", "FLUME",
            "HIVE", "SOLR", "KS_INDEXER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", dnRoleType)
        .roles("hdfs1", "host2", dnRoleType)
        .roles("hdfs1", "host3", dnRoleType)
        .roles("hdfs1", "host4", dnRoleType)
        .roles("hdfs1", "host5", dnRoleType)
        .roles("hdfs1", "host6", HdfsServiceHandler.RoleNames.GATEWAY.name())
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("hbase1", "host1", MockTestCluster.RS_RT)
        .roles("hbase1", "host2", MockTestCluster.RS_RT)
        .roles("hbase1", "host3", MockTestCluster.RS_RT)
        .roles("hbase1", "host4", MockTestCluster.RS_RT)
        .roles("hbase1", "host4", HbaseServiceHandler.RoleNames.GATEWAY.name())
        .roles("impala1", "host1", MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("mgmt1", "host1", MockTestCluster.NAV_RT)
            .roles("flume1", "host5", MockTestCluster.FLUMEAGENT_RT)
            .roles("flume1", "host7", MockTestCluster.FLUMEAGENT_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("solr1", "host2", MockTestCluster.SOLRSERVER_RT)
        .roles("solr1", "host3", SolrServiceHandler.RoleNames.GATEWAY.name())
        .roles("ks_indexer1", "host2", MockTestCluster.HBINDEXER_RT)
        .roles("ks_indexer1", "host3", MockTestCluster.HBINDEXER_RT)
        .roles("hive1", "host8", MockTestCluster.HMS_RT)
        .roles("hive1", "host9", MockTestCluster.HS2_RT)
        .roles("hive1", "host10", MockTestCluster.WEBHCAT_RT)
        .build();
  }

  private void verifyClusterUsage(DbCluster cluster) {
    // ClusterUsage reads the cluster through the inherited entity manager em.
    ClusterUsage cu = new ClusterUsage(cluster, em);

    Assert.assertEquals(8, cu.getUsage(ClusterUsage.Product.CORE));

    // 4 equals the number of hosts with HBase roles, host1 to host4; the gateway on host4 adds no
    // new host.
    Assert.assertEquals(4, cu.getUsage(ClusterUsage.Product.HBASE));

    // 3 equals host1 to host3, the hosts holding Impala roles.
    Assert.assertEquals(3, cu.getUsage(ClusterUsage.Product.IMPALA));

    // 2 equals the hosts holding a Solr server role, host1 and host2.
    Assert.assertEquals(2, cu.getUsage(ClusterUsage.Product.SEARCH));

    // No Spark services on this test cluster
    Assert.assertEquals(0, cu.getUsage(ClusterUsage.Product.SPARK));

    // No Accumulo services on this test cluster
    Assert.assertEquals(0, cu.getUsage(ClusterUsage.Product.ACCUMULO));

    Assert.assertEquals(8, cu.getUsage(ClusterUsage.Product.NAVIGATOR));
  }
}
