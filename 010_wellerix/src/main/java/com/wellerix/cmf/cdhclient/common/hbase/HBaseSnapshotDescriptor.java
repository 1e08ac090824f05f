/*
 * Immutable value holding a snapshot's name, its table's name and its creation instant. The
 * constructor rejects a null for any of the three, so the getters never return null.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import com.google.common.base.Preconditions;

import org.joda.time.Instant;

public class HBaseSnapshotDescriptor {

  private final String name;
  private final String tableName;
  private final Instant creationTime;

  public HBaseSnapshotDescriptor(String name, String tableName,
      Instant creationTime) {
    // Guava's checkArgument throws IllegalArgumentException, not NullPointerException, when an
    // argument is null.
    Preconditions.checkArgument(name != null);
    Preconditions.checkArgument(tableName != null);
    Preconditions.checkArgument(creationTime != null);
    this.name = name;
    this.tableName = tableName;
    this.creationTime = creationTime;
  }

  public String getName() {
    return name;
  }

  public String getTableName() {
    return tableName;
  }

  public Instant getCreationTime() {
    return creationTime;
  }
}
