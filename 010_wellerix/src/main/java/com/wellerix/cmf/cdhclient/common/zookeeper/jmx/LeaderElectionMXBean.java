package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * Interface for reading JMX metrics from ZooKeeper nodes during leader election.
 */
public interface LeaderElectionMXBean {
  public String getStartTime();
}
