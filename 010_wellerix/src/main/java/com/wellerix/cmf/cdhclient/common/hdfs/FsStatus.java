/*
 * Immutable triple stored as passed; the three values are independent, so nothing here checks that
 * used plus remaining equals capacity.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Capacity and usage of a file system, in bytes.
 */
public class FsStatus {
  private final long capacity;
  private final long used;
  private final long remaining;

  public FsStatus(long capacity, long used, long remaining) {
    this.capacity = capacity;
    this.used = used;
    this.remaining = remaining;
  }

  public long getCapacity() {
    return capacity;
  }

  public long getUsed() {
    return used;
  }

  public long getRemaining() {
    return remaining;
  }
}
