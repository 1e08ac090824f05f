package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * Interface for reading JMX metrics from ZooKeeper leader nodes.
 */
public interface LeaderMXBean extends ZooKeeperServerMXBean {
  /**
   * Leader-only metrics in addition to the shared server ones.
   */
  public String getCurrentZxid();

  public String followerInfo();
}
