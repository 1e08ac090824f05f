package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * Interface for reading JMX metrics from ZooKeeper follower nodes.
 */
public interface FollowerMXBean extends ZooKeeperServerMXBean {
  public String getQuorumAddress();

  public String getLastQueuedZxid();

  public Integer getPendingRevalidationCount();
}
