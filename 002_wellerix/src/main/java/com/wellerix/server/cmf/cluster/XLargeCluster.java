/*
 * Lays out a cluster of at least seven hosts by removing hosts from the front of a copy of the
 * host list. The first two get the HDFS masters, and MAPREDUCE takes the next host for the
 * JobTracker. HBASE takes one host for its master and one more for a ZooKeeper server, giving
 * three ZooKeeper servers. HUE takes one more host, and the rest become slaves.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class XLargeCluster extends AbstractCluster {

  public XLargeCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
  }

  @Override
  public void computeServiceRoleHostMap() {
    // With every service chosen, six hosts are used: two HDFS master hosts, the JobTracker, the
    // HBase master, the extra ZooKeeper host and the Hue host. That leaves at least one slave.
    Preconditions.checkState(allHosts.size() >= 7, "There should be at least seven hosts for an extra-large cluster");

    List<DbHost> availableHosts = Lists.newArrayList(allHosts);
    // the two biggest hosts run the HDFS Master daemons
    DbHost biggestHost = availableHosts.remove(0);
    DbHost secondBiggestHost = availableHosts.remove(0);
    assignHdfsMasters(biggestHost, secondBiggestHost);

    // Removal order decides placement: when both MAPREDUCE and HBASE are asked for, the JobTracker
    // gets the third host and the HBase master the fourth.
    if (serviceTypes.contains("MAPREDUCE")) {
      assignMapReduceJobTracker(availableHosts.remove(0));
    }

    if (serviceTypes.contains("HBASE")) {
      DbHost hbaseMasterHost = availableHosts.remove(0);
      // The HBase master is added directly to serviceRoleHostList on its own host instead of going
      // through assignHbaseMasters.
      serviceRoleHostList.add(new ServiceRoleHost(getServiceName("HBASE"),
          HbaseServiceHandler.RoleNames.MASTER.name(), hbaseMasterHost));
      // ZooKeeper runs on the second biggest host, the HBASE master, and another host
      String zkServiceName = getServiceName("ZOOKEEPER");
      serviceRoleHostList.add(new ServiceRoleHost(zkServiceName, ZooKeeperServiceHandler.RoleNames.SERVER
          .name(), secondBiggestHost));
      serviceRoleHostList.add(new ServiceRoleHost(zkServiceName, ZooKeeperServiceHandler.RoleNames.SERVER
          .name(), hbaseMasterHost));
      serviceRoleHostList.add(new ServiceRoleHost(zkServiceName, ZooKeeperServiceHandler.RoleNames.SERVER
          .name(), availableHosts.remove(0)));
    }

    if (serviceTypes.contains("HUE")) {
      assignHueServer(availableHosts.remove(0));
    }
    assignSlaves(availableHosts);

  }

}
