package com.wellerix.cmf.cdhclient.cdh5.hdfs;

import com.google.common.base.Preconditions;

/**
 * Immutable description of one HDFS snapshot. Every field is required, so the getters never return
 * null.
 */
public class HdfsSnapshotDescriptor {
  private final String name;
  private final String path;
  private final String snapshotPath;
  private final Long creationTime;

  public HdfsSnapshotDescriptor(String name, String path, String snapshotPath,
      Long creationTime) {
    // Each check throws IllegalArgumentException rather than NullPointerException when its value
    // is null.
    Preconditions.checkArgument(name != null);
    Preconditions.checkArgument(path != null);
    Preconditions.checkArgument(snapshotPath != null);
    Preconditions.checkArgument(creationTime != null);

    this.name = name;
    this.path = path;
    this.snapshotPath = snapshotPath;
    this.creationTime = creationTime;
  }

  /**
   * Returns the name of the snapshot.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the path of the object that is the subject of the snapshot.
   *
   * Ex. /user/systest/file.
   */
  public String getPath() {
    return path;
  }

  /**
   * Returns the full path of the snapshot directory.
   *
   * Ex. /user/systest/file/.snapshot/s_2014_10_03_16_34_34
   */
  public String getSnapshotPath() {
    return snapshotPath;
  }

  /**
   * Returns the creation time of the snapshot.
   */
  public Long getCreationTime() {
    return creationTime;
  }
}
