/*
 * Tests that a Cluster built by ClusterFactory reports its role assignments back in the order they
 * were made. Each test runs its body with a CmfEntityManager through runInRollbackTransaction. It
 * creates fixture hosts with TestClusterSetupUtils and a database cluster through om, wraps them
 * in a Cluster, and calls assignRole once per role. getServiceRoleHostList is then checked entry
 * by entry against that sequence, by role type and by host. The first test then passes the
 * populated cluster to createAndConfigureServices, and the second checks that a ZooKeeper-only
 * cluster holds just its four servers.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Relies on BaseTest for runInRollbackTransaction and for the sdp and om fields used to build and
 * create clusters.
 */
public class ClusterTest extends BaseTest {

  /**
   * The seven service types passed to ClusterFactory in testCustomCluster; every service named in
   * its assignRole calls appears here.
   */
  List<String> serviceTypes = Lists.newArrayList("HDFS", "MAPREDUCE", "HBASE",
      "ZOOKEEPER", "HUE", "OOZIE", "MGMT");

  @Test
  public void testCustomCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Twenty hosts: indexes 0 to 9 take master roles, 11 to 16 the management roles, and 16 to
        // 19 the data nodes, while index 10 takes no role.
        List<DbHost> smallHosts =
            TestClusterSetupUtils.setupHosts(20,
                cmfEM.getHostsConfigProvider(), cmfEM);
        DbCluster dbCluster;
        // run declares no checked exception, so a VersionChangeException from createCluster is
        // rethrown unchecked, which fails the test.
        try {
          dbCluster =
              om.createCluster(cmfEM, "cluster1",
                  CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }

        // The cluster row is created at the oldest supported release, while the Cluster is built
        // for CDH 4.0.0 with an empty map of extra string settings.
        Cluster cluster =
            ClusterFactory.getCluster(sdp, dbCluster, smallHosts, serviceTypes,
                true, CdhReleases.CDH4_0_0, ImmutableMap.<String, String> of());

        // Assign masters
        cluster.assignRole("HDFS", HdfsServiceHandler.RoleNames.NAMENODE.name(), smallHosts.get(0));
        // The balancer shares host 0 with the name node, and the host checks after the role
        // asserts depend on this pairing.
        cluster.assignRole("HDFS", HdfsServiceHandler.RoleNames.BALANCER.name(), smallHosts.get(0));
        cluster.assignRole("HDFS", HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
            smallHosts.get(1));

        cluster.assignRole("MAPREDUCE", MapReduceServiceHandler.RoleNames.JOBTRACKER.name(),
            smallHosts.get(2));

        cluster.assignRole("HBASE", HbaseServiceHandler.RoleNames.MASTER.name(),
            smallHosts.get(3));

        // Four ZooKeeper servers on hosts 4 to 7, so the list is expected to hold four consecutive
        // SERVER entries.
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(4));
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(5));
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(6));
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(7));

        cluster.assignRole("HUE", HueServiceHandler.RoleNames.HUE_SERVER.name(),
            smallHosts.get(8));
        cluster.assignRole("OOZIE", OozieServiceHandler.RoleNames.OOZIE_SERVER.name(),
            smallHosts.get(9));

        // Assign mgmt roles
        cluster.assignRole("MGMT", MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name(),
            smallHosts.get(11));
        cluster.assignRole("MGMT", MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(),
            smallHosts.get(12));
        cluster.assignRole("MGMT", MgmtServiceHandler.RoleNames.REPORTSMANAGER.name(),
            smallHosts.get(13));
        cluster.assignRole("MGMT", MgmtServiceHandler.RoleNames.EVENTSERVER.name(),
            smallHosts.get(14));
        cluster.assignRole("MGMT", MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name(),
            smallHosts.get(15));
        // Host 16 receives the host monitor here and a data node in the loop below, so that host
        // appears twice in the list.
        cluster.assignRole("MGMT", MgmtServiceHandler.RoleNames.HOSTMONITOR.name(),
            smallHosts.get(16));

        // assign slaves
        int numSlaves = 4;
        // Starting at 16 with 20 hosts gives indexes 16, 17, 18 and 19, four data nodes, which
        // matches numSlaves.
        for (int i = 16; i < smallHosts.size(); i++) {
          cluster.assignRole("HDFS", HdfsServiceHandler.RoleNames.DATANODE.name(),
              smallHosts.get(i));
        }

        // idx walks the list in assignment order, and each assert reads one entry and advances it.
        List<ServiceRoleHost> srh = cluster.getServiceRoleHostList();
        int idx = 0;
        Assert.assertEquals(HdfsServiceHandler.RoleNames.NAMENODE.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(HdfsServiceHandler.RoleNames.BALANCER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(HbaseServiceHandler.RoleNames.MASTER.name(), srh.get(idx++).getRoleType());

        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(idx++).getRoleType());

        int hueServerIndex = idx;
        Assert.assertEquals(HueServiceHandler.RoleNames.HUE_SERVER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(OozieServiceHandler.RoleNames.OOZIE_SERVER.name(), srh.get(idx++).getRoleType());

        // Assert MGMT Roles
        Assert.assertEquals(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(MgmtServiceHandler.RoleNames.REPORTSMANAGER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(MgmtServiceHandler.RoleNames.EVENTSERVER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name(), srh.get(idx++).getRoleType());
        Assert.assertEquals(MgmtServiceHandler.RoleNames.HOSTMONITOR.name(), srh.get(idx++).getRoleType());

        // After the masters and management roles idx is 17 (3 HDFS, 1 MapReduce, 1 HBase, 4
        // ZooKeeper, Hue and Oozie, 6 management), so end is 21.
        int end = idx + numSlaves;
        for (; idx < end; idx++) {
          Assert.assertEquals("Unexpected " + srh.get(idx).getRoleType() + " slave at " + idx, HdfsServiceHandler.RoleNames.DATANODE.name(),
              srh.get(idx).getRoleType());
        }
        // The size check ensures no role beyond the 21 assigned was added to the list.
        Assert.assertEquals(end, srh.size());

        // Entries 0 and 1 (name node, balancer) share host 0, while entries 2 to 5 sit on hosts 1,
        // 2, 3 and 4, so each must differ from entry 0.
        Assert.assertEquals(srh.get(0).getHost(), srh.get(1).getHost());
        Assert.assertFalse(srh.get(0).getHost().equals(srh.get(2).getHost()));
        Assert.assertFalse(srh.get(0).getHost().equals(srh.get(3).getHost()));
        Assert.assertFalse(srh.get(0).getHost().equals(srh.get(4).getHost()));
        Assert.assertFalse(srh.get(0).getHost().equals(srh.get(5).getHost()));
        // Runs only after the role layout has been verified, using the same entity manager and om
        // as the cluster creation.
        cluster.createAndConfigureServices(cmfEM, om);

        srh = cluster.getServiceRoleHostList();
      }
    });
  }

  @Test
  public void testNoSlaves() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Fifteen hosts, indexes 0 to 14; the last ZooKeeper server goes on index 14.
        List<DbHost> smallHosts =
            TestClusterSetupUtils.setupHosts(15,
                cmfEM.getHostsConfigProvider(), cmfEM);
        DbCluster dbCluster;
        try {
          dbCluster =
              om.createCluster(cmfEM, "cluster1",
                  CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }

        // Only ZOOKEEPER is requested, and the boolean argument is false here where
        // testCustomCluster passes true.
        Cluster cluster =
            ClusterFactory.getCluster(sdp, dbCluster, smallHosts,
                ImmutableList.of("ZOOKEEPER"), false, CdhReleases.CDH4_0_0, ImmutableMap.<String, String> of());

        // Assign 4 zk servers.
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(0));
        // Using the non-adjacent hosts 0, 8, 10 and 14 lets the host asserts below tell the
        // entries apart by host.
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(8));
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(10));
        cluster.assignRole("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(), smallHosts.get(14));

        List<ServiceRoleHost> srh = cluster.getServiceRoleHostList();
        // Exactly four entries, so no role is added beyond the four servers assigned; the int size
        // is widened to long to match 4L.
        Assert.assertEquals(4L, srh.size());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(0).getRoleType());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(1).getRoleType());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(2).getRoleType());
        Assert.assertEquals(ZooKeeperServiceHandler.RoleNames.SERVER.name(), srh.get(3).getRoleType());

        // Each entry must carry the same DbHost it was assigned with, in the order of the
        // assignRole calls.
        Assert.assertEquals(smallHosts.get(0), srh.get(0).getHost());
        Assert.assertEquals(smallHosts.get(8), srh.get(1).getHost());
        Assert.assertEquals(smallHosts.get(10), srh.get(2).getHost());
        Assert.assertEquals(smallHosts.get(14), srh.get(3).getHost());
      }
    });
  }
}
