/*
 * Immutable value holder for one region's load figures: the constructor takes every value at once
 * and each getter returns its field unchanged, with no conversion or validation.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * The load of one region as its region server reports it; sizes in megabytes.
 */
public class RegionLoad {
  private final String name;
  private final int stores;
  private final int storefiles;
  /**
   * No rounding or conversion happens here, so the caller decides how byte counts become these
   * whole-megabyte longs before constructing the object.
   */
  private final long storefileSizeMB;
  private final long memStoreSizeMB;
  private final long storefileIndexSizeMB;

  public RegionLoad(String name, int stores, int storefiles, long storefileSizeMB,
      long memStoreSizeMB, long storefileIndexSizeMB) {
    this.name = name;
    this.stores = stores;
    this.storefiles = storefiles;
    this.storefileSizeMB = storefileSizeMB;
    this.memStoreSizeMB = memStoreSizeMB;
    this.storefileIndexSizeMB = storefileIndexSizeMB;
  }

  public String getNameAsString() {
    return name;
  }

  public int getStores() {
    return stores;
  }

  public int getStorefiles() {
    return storefiles;
  }

  public long getStorefileSizeMB() {
    return storefileSizeMB;
  }

  public long getMemStoreSizeMB() {
    return memStoreSizeMB;
  }

  public long getStorefileIndexSizeMB() {
    return storefileIndexSizeMB;
  }
}
