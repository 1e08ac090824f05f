/*
 * Immutable holder for a cache pool's group, owner and pool name, all fixed at construction.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.google.common.base.Preconditions;

public class HdfsCachePoolInfo {

  private final String group;
  private final String owner;
  private final String pool;

  public HdfsCachePoolInfo(String group, String owner, String pool) {
    // Owner and pool must be non-null or a NullPointerException is thrown; group is not checked
    // and may be null.
    Preconditions.checkNotNull(owner);
    Preconditions.checkNotNull(pool);
    this.group = group;
    this.owner = owner;
    this.pool = pool;
  }

  public String getGroup() {
    return group;
  }

  public String getOwner() {
    return owner;
  }

  public String getPool() {
    return pool;
  }

}
