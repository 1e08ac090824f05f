/*
 * Immutable snapshot of one DataNode's figures: the constructor takes all eleven values at once
 * and each getter returns its field unchanged, with no check that used and remaining add up to
 * capacity.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * A DataNode as a DataNode report lists it; space in bytes, the last update in milliseconds
 * since the epoch.
 */
public class DatanodeInfo {
  private final long capacity;
  private final long dfsUsed;
  private final long remaining;
  private final long lastUpdate;
  /**
   * Taken as the report gives it and kept as an int.
   */
  private final int xceiverCount;
  private final String networkLocation;
  private final String hostName;
  private final String name;
  private final String storageID;
  private final int infoPort;
  private final int ipcPort;

  /**
   * Argument order matters: the first four parameters are longs, then four strings follow in a row
   * and two ints come last, so swapped neighbours still compile but silently mix up fields.
   */
  public DatanodeInfo(long capacity, long dfsUsed, long remaining, long lastUpdate,
      int xceiverCount, String networkLocation, String hostName, String name, String storageID,
      int infoPort, int ipcPort) {
    this.capacity = capacity;
    this.dfsUsed = dfsUsed;
    this.remaining = remaining;
    this.lastUpdate = lastUpdate;
    this.xceiverCount = xceiverCount;
    this.networkLocation = networkLocation;
    this.hostName = hostName;
    this.name = name;
    this.storageID = storageID;
    this.infoPort = infoPort;
    this.ipcPort = ipcPort;
  }

  public long getCapacity() {
    return capacity;
  }

  public long getDfsUsed() {
    return dfsUsed;
  }

  public long getRemaining() {
    return remaining;
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  public int getXceiverCount() {
    return xceiverCount;
  }

  public String getNetworkLocation() {
    return networkLocation;
  }

  public String getHostName() {
    return hostName;
  }

  /**
   * The node's address, host:port.
   */
  public String getName() {
    return name;
  }

  public String getStorageID() {
    return storageID;
  }

  public int getInfoPort() {
    return infoPort;
  }

  public int getIpcPort() {
    return ipcPort;
  }
}
