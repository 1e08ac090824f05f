/*
 * Lays out a cluster of at least four hosts by removing hosts from the front of a copy of the host
 * list. The first two carry the HDFS masters and, with HBASE, the HBase masters. With MAPREDUCE,
 * the third host runs the JobTracker and also takes the Hue server. Every host left over is passed
 * on as a slave.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class MediumCluster extends AbstractCluster {

  public MediumCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
  }

  @Override
  public void computeServiceRoleHostMap() {
    // Four hosts leave at least one slave after the two master hosts and the JobTracker host.
    Preconditions.checkState(allHosts.size() >= 4, "There should be at least four hosts for a medium cluster");
    List<DbHost> availableHosts = Lists.newArrayList(allHosts);
    // The master components of HDFS and HBASE get allocated to the biggest two hosts
    DbHost biggestHost = availableHosts.remove(0);
    DbHost secondBiggestHost = availableHosts.remove(0);
    DbHost thirdBiggestHost = null;
    assignHdfsMasters(biggestHost, secondBiggestHost);

    if (serviceTypes.contains("HBASE")) {
      assignHbaseMasters(biggestHost, secondBiggestHost);
    }

    if (serviceTypes.contains("MAPREDUCE")) {
      thirdBiggestHost = availableHosts.remove(0);
      assignMapReduceJobTracker(thirdBiggestHost);
    }

    if (serviceTypes.contains("HUE")) {
      // Hue is placed on the JobTracker's host, so asking for HUE without MAPREDUCE fails here
      // with an IllegalStateException.
      Preconditions.checkState(thirdBiggestHost != null,
          "Hue requires MapReduce. JobTracker has not been assigned to a host.");
      assignHueServer(thirdBiggestHost);
    }

    assignSlaves(availableHosts);
  }
}
