package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Metadata about a snapshottable directory
 */
public interface SnapshottableDirectoryStatus {

  /**
   * Number of existing snapshots in this snapshottable directory.
   *
   * @return the number of snapshots of this snapshottable directory.
   */
  public int getSnapshotNumber();

  /**
   * Number of snapshots allowed in this snapshottable directory.
   *
   * @return the maximum snapshot quota in this directory.
   */
  public int getSnapshotQuota();

  /**
   * Full path of the parent.
   *
   * @return the full path of the parent directory
   */
  public String getParentFullPath();

  /**
   * Get the status of the snapshottable directory.
   *
   * @return The status of a snapshottable directory.
   */
  public FileStatus getDirStatus();

  /**
   * Get the full path name of the snapshottable directory.
   *
   * @return Full path name of the snapshottable directory.
   */
  public Path getFullPath();

}
