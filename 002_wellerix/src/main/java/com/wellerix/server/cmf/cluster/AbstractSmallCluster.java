package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;

import java.util.List;

/**
 * An abstract subclass that provides role assignment for small clusters.
 */
public abstract class AbstractSmallCluster extends AbstractCluster {
  
  public AbstractSmallCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
  }
  
  /**
   * Assigns all master roles to the master host and the slave roles to the
   * slave hosts.
   */
  protected void assignSmallCluster(DbHost masterHost, List<DbHost> slaveHosts) {
      // set HDFS masters
      assignHdfsMasters(masterHost, masterHost);
      
      // set MAPREDUCE master
      if (serviceTypes.contains("MAPREDUCE")) {
        // create the jobtracker
        assignMapReduceJobTracker(masterHost);
      }
      
      // set HBASE master
      if (serviceTypes.contains("HBASE")) {
        // HMaster and the ZooKeeper server share the master host.
        assignHbaseMasters(masterHost, masterHost);
      }
      
      // set hue server
      if (serviceTypes.contains("HUE")) {
        assignHueServer(masterHost);
      }

      // Populate slave hosts
      assignSlaves(slaveHosts);
  }

}
