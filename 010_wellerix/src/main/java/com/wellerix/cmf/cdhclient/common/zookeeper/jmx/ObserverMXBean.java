package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * Attributes of a ZooKeeper Observer server.
 */
public interface ObserverMXBean extends ZooKeeperServerMXBean {
  /**
   * Boxed so a null value can be passed through by the proxy factory.
   */
  Integer getPendingRevalidationCount();
  String getQuorumAddress();
}
