package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * A region that hbck reports on, by region name.
 */
public class HbckInfo {
  private final String regionName;

  public HbckInfo(String regionName) {
    this.regionName = regionName;
  }

  public String getRegionNameAsString() {
    return regionName;
  }
}
