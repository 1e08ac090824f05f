/*
 * Lays out a cluster of at least five hosts by removing hosts from the front of a copy of the host
 * list. The first two carry the HDFS masters and, with HBASE, the HBase masters. MapReduce and Hue
 * each take the next host, and all remaining hosts become slaves.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class LargeCluster extends AbstractCluster {

  public LargeCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
  }

  @Override
  public void computeServiceRoleHostMap() {
    // Five hosts cover the two master hosts, the JobTracker host and the Hue host, and still leave
    // at least one slave.
    Preconditions.checkState(allHosts.size() >= 5, "There should be at least five hosts for a large cluster");

    List<DbHost> availableHosts = Lists.newArrayList(allHosts);
    // the two biggest hosts run the HDFS Master daemons
    DbHost biggestHost = availableHosts.remove(0);
    DbHost secondBiggestHost = availableHosts.remove(0);
    assignHdfsMasters(biggestHost, secondBiggestHost);
    if (serviceTypes.contains("HBASE")) {
      assignHbaseMasters(biggestHost, secondBiggestHost);
    }
    if (serviceTypes.contains("MAPREDUCE")) {
      assignMapReduceJobTracker(availableHosts.remove(0));
    }
    if (serviceTypes.contains("HUE")) {
      assignHueServer(availableHosts.remove(0));
    }
    assignSlaves(availableHosts);

  }

}
