/*
 * Immutable holder of the six figures for a directory tree; the constructor stores them in
 * argument order and each getter returns one unchanged, so nothing checks that they are consistent
 * with each other.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Sizes, counts and quotas of a directory tree.
 */
public class ContentSummary {
  private final long length;
  private final long fileCount;
  private final long directoryCount;
  /**
   * Quotas are stored as passed; whatever value the source uses for an unset quota passes through
   * untouched.
   */
  private final long quota;
  private final long spaceConsumed;
  private final long spaceQuota;

  public ContentSummary(long length, long fileCount, long directoryCount, long quota,
      long spaceConsumed, long spaceQuota) {
    this.length = length;
    this.fileCount = fileCount;
    this.directoryCount = directoryCount;
    this.quota = quota;
    this.spaceConsumed = spaceConsumed;
    this.spaceQuota = spaceQuota;
  }

  public long getLength() {
    return length;
  }

  public long getFileCount() {
    return fileCount;
  }

  public long getDirectoryCount() {
    return directoryCount;
  }

  public long getQuota() {
    return quota;
  }

  public long getSpaceConsumed() {
    return spaceConsumed;
  }

  public long getSpaceQuota() {
    return spaceQuota;
  }
}
