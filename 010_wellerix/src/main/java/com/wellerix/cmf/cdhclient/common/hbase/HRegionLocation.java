/*
 * Immutable host-and-port pair, set once in the constructor and only read through its two getters.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * The region server that hosts a region.
 */
public class HRegionLocation {
  private final String hostname;
  private final int port;

  public HRegionLocation(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }
}
