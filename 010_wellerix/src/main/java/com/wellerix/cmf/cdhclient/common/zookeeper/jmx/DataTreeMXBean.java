/*
 * Declares the ZooKeeper data-tree metrics read over JMX: counts and data size.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

public interface DataTreeMXBean {
  public Integer getNodeCount();

  public Integer getWatchCount();

  public Long approximateDataSize();

  public Integer countEphemerals();
}
