/*
 * Tests the version-11 clusters resource against the shared base tests. createEntities builds four
 * hosts and one cluster, "cdh5", with HDFS, ZooKeeper and HBase services through CLI commands.
 * testDisplayStatus checks that v11 reads report an entity status, while v10 reads and the cluster
 * returned by delete carry none. testRestartCommand checks which restart arguments yield an active
 * command.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ClustersResourceBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityStatus;
import com.wellerix.api.model.ApiRestartClusterArgs;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import javax.persistence.EntityManagerFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test ClustersResourceV11 implementation.
 */
public class ClustersResourceV11Test extends ClustersResourceBaseTest {

  /**
   * Only testDisplayStatus calls this. The two createconfig lines make hbase1 depend on hdfs1 and
   * zookeeper1, so every service is wired before any status is read.
   */
  public static void createEntities() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default",
        "createhost baz baz 1.1.1.3 /default",
        "createhost bat bat 1.1.1.4 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zookeeper1 ZOOKEEPER cdh5",
        "createrole zs1 zookeeper1 foo SERVER",
        "createservice hbase1 HBASE cdh5",
        "createrole m1 hbase1 foo MASTER",
        "createrole rs1 hbase1 foo REGIONSERVER",
        "createrole rs2 hbase1 foo REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zookeeper1 hbase1"));
  }

  /**
   * Pointing the proxy at the v11 root makes every inherited base-class test run against the v11
   * implementation.
   */
  @Override
  protected ClustersResourceV11Impl getProxy() {
    return getRootProxy().getRootV11().getClustersResource();
  }

  @Test
  public void testDisplayStatus() {
    createEntities();

    ApiClusterList list = getProxy().readClusters(DataView.SUMMARY);
    Assert.assertNotNull(list);
    // createEntities creates exactly one cluster, so the list holds only cdh5.
    Assert.assertEquals(1, list.size());
    ApiCluster cluster = list.get(0);
    // The summary view already includes the status, and nothing in this test starts a role, so it
    // reads STOPPED.
    Assert.assertEquals(ApiEntityStatus.STOPPED, cluster.getEntityStatus());

    cluster = getProxy().readCluster("cdh5");
    Assert.assertNotNull(cluster);
    Assert.assertEquals(ApiEntityStatus.STOPPED, cluster.getEntityStatus());

    // Version 10, no status
    ClustersResource v10Proxy = getRootProxy().getRootV10().getClustersResource();
    list = v10Proxy.readClusters(DataView.SUMMARY);
    Assert.assertNotNull(list);
    Assert.assertEquals(1, list.size());
    cluster = list.get(0);
    Assert.assertNull(cluster.getEntityStatus());

    cluster = v10Proxy.readCluster("cdh5");
    Assert.assertNotNull(cluster);
    Assert.assertNull(cluster.getEntityStatus());

    // Returned cluster when deleted should also have no status.
    cluster = getProxy().deleteCluster("cdh5");
    Assert.assertNotNull(cluster);
    Assert.assertNull(cluster.getEntityStatus());
  }

  @Test
  public void testRestartCommand() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("test-upgrade");
    cluster.setVersion(ApiClusterVersion.CDH5);
    // The cluster must exist first, because createService below names it as the owner.
    createClusters(cluster);

    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    TestUtils.createService(emf, sdp, "cluster-upgrade-zk-1",
                            "ZOOKEEPER", cluster.getName());
    // The host must be created before createRole places zks1 on "foo".
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createRole(emf, sdp, "zks1",
                         "cluster-upgrade-zk-1", "foo", "SERVER");

    ApiRestartClusterArgs arca = new ApiRestartClusterArgs();
    arca.setRestartOnlyStaleServices(false);
    arca.setRestartServiceNames(Lists.newArrayList("cluster-upgrade-zk-1"));
    // With stale-only off and an existing service named, a restart is actually launched, so the
    // command is active.
    ApiCommand command = getProxy().restartCommand("test-upgrade", arca);
    Assert.assertTrue(command.isActive());
    arca.setRestartOnlyStaleServices(true);
    // Asking for stale services only gives an inactive command, so the freshly created ZooKeeper
    // service is not treated as stale.
    command = getProxy().restartCommand("test-upgrade", arca);
    Assert.assertFalse(command.isActive());
    arca.setRestartOnlyStaleServices(false);
    arca.setRestartServiceNames(Lists.newArrayList("non-existent-service"));
    // An unknown service name returns an inactive command rather than throwing.
    command = getProxy().restartCommand("test-upgrade", arca);
    Assert.assertFalse(command.isActive());
  }
}
