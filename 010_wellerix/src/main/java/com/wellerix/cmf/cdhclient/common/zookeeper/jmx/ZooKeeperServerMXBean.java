/*
 * JMX proxy interface: each getter maps to a read-only MBean attribute and each void reset method
 * to an operation, following standard MXBean naming.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * Attributes and operations of the ZooKeeper server MBean, shared by the leader, follower,
 * observer and standalone server beans.
 */
public interface ZooKeeperServerMXBean {
  public String getClientPort();

  public String getVersion();

  public String getStartTime();

  /**
   * The numeric getters return boxed types, so callers must be ready for null before unboxing
   * rather than getting a primitive default.
   */
  public Long getMinRequestLatency();

  public Long getAvgRequestLatency();

  public Long getMaxRequestLatency();

  public Long getPacketsReceived();

  public Long getPacketsSent();

  public Long getOutstandingRequests();

  public Integer getTickTime();

  public Integer getMaxClientCnxnsPerHost();

  public Integer getMinSessionTimeout();

  public Integer getMaxSessionTimeout();

  public void resetStatistics();

  public void resetLatency();

  public void resetMaxLatency();

  public Long getFsyncThresholdExceedCount();

  public Integer getLastClientResponseSize();

  public Integer getMinClientResponseSize();

  public Integer getMaxClientResponseSize();
}
