/*
 * Checks ClusterUsageCollection totals over two clusters set up through the CLI interpreter. Each
 * cluster becomes one ClusterUsage, the collection sums them per product, and the test reads those
 * totals inside a transaction that is rolled back.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the {@link ClusterUsageCollection}.
 */
public class ClusterUsageCollectionTest extends BaseTest {

  @Before
  public void setupTest() {
    // First cluster: HDFS data roles on h1 to h5, HBase on h1 to h4 and Impala on h1 to h3. The
    // mgmt and flume services are created without a cluster name, and the flume agent on h6 puts a
    // sixth host in the data.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster mycluster1 5",
        "createservice hdfs1 HDFS mycluster1",
        "createservice hbase1 HBASE mycluster1",
        "createservice impala1 IMPALA mycluster1",
        "createservice zookeeper1 ZOOKEEPER mycluster1",
        "createservice mgmt MGMT",
        "createservice flume FLUME",
        "createrole hdfs1_nn1 hdfs1 h1 NAMENODE",
        "createrole hdfs1_dn1 hdfs1 h1 DATANODE",
        "createrole hdfs1_dn2 hdfs1 h2 DATANODE",
        "createrole hdfs1_dn3 hdfs1 h3 DATANODE",
        "createrole hdfs1_dn4 hdfs1 h4 DATANODE",
        "createrole hdfs1_dn5 hdfs1 h5 DATANODE",
        "createrole hbase1_master1 hbase1 h1 MASTER",
        "createrole hbase1_rs1 hbase1 h1 REGIONSERVER",
        "createrole hbase1_rs2 hbase1 h2 REGIONSERVER",
        "createrole hbase1_rs3 hbase1 h3 REGIONSERVER",
        "createrole hbase1_rs4 hbase1 h4 REGIONSERVER",
        "createrole impala1_ss1 impala1 h1 STATESTORE",
        "createrole impala1_d1 impala1 h1 IMPALAD",
        "createrole impala1_d2 impala1 h2 IMPALAD",
        "createrole impala1_d3 impala1 h3 IMPALAD",
        "createrole zookeeper1_s1 zookeeper1 h1 SERVER",
        "createrole mgmt_nav mgmt h1 NAVIGATOR",
        "createrole flume_agent1 flume h5 AGENT",
        "createrole flume_agent2 flume h6 AGENT"));
    // Second cluster: HDFS on h7 and h8 with a gateway on h8, HBase region servers on h7 to h10
    // with a gateway on h11, and Impala on h7 to h9.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster mycluster2 5",
        "createservice hdfs2 HDFS mycluster2",
        "createservice hbase2 HBASE mycluster2",
        "createservice impala2 IMPALA mycluster2",
        "createservice zookeeper2 ZOOKEEPER mycluster2",
        "createrole hdfs2_nn1 hdfs2 h7 NAMENODE",
        "createrole hdfs2_dn1 hdfs2 h7 DATANODE",
        "createrole hdfs2_dn2 hdfs2 h8 DATANODE",
        "createrole hdfs2_gateway hdfs2 h8 GATEWAY",
        "createrole hbase2_master1 hbase2 h7 MASTER",
        "createrole hbase2_rs1 hbase2 h7 REGIONSERVER",
        "createrole hbase2_rs2 hbase2 h8 REGIONSERVER",
        "createrole hbase2_rs3 hbase2 h9 REGIONSERVER",
        "createrole hbase2_rs4 hbase2 h10 REGIONSERVER",
        "createrole hbase2_gateway hbase2 h11 GATEWAY",
        "createrole impala2_ss1 impala2 h7 STATESTORE",
        "createrole impala2_d1 impala2 h8 IMPALAD",
        "createrole impala2_d2 impala2 h9 IMPALAD",
        "createrole zookeeper2_s1 zookeeper2 h7 SERVER"));
  }

  @Test
  public void testHasCorrectTotalCounts() {
    // The transaction is rolled back, so what is read here is never committed.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbCluster> clusters = cmfEM.findAllClusters();

        List<ClusterUsage> cuList = Lists.newArrayList();
        for (DbCluster cluster : clusters) {
          // One ClusterUsage is built for each cluster found, and the collection is built from
          // that list.
          cuList.add(new ClusterUsage(cluster, cmfEM));
        }

        ClusterUsageCollection cuc = new ClusterUsageCollection(cuList);
        // 7 is 5 HDFS hosts in mycluster1 (h1 to h5) plus 2 in mycluster2 (h7, h8).
        Assert.assertEquals(7, cuc.getTotalUsageForProduct(ClusterUsage.Product.CORE));
        // 8 is 4 HBase hosts in each cluster: h1 to h4, and h7 to h10.
        Assert.assertEquals(8, cuc.getTotalUsageForProduct(ClusterUsage.Product.HBASE));
        // 6 is 3 Impala hosts in each cluster: h1 to h3, and h7 to h9.
        Assert.assertEquals(6, cuc.getTotalUsageForProduct(ClusterUsage.Product.IMPALA));
        Assert.assertEquals(9, cuc.getTotalUsageForProduct(ClusterUsage.Product.NAVIGATOR));
      }
    });
  }
}
