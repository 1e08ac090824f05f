/*
 * Describes one snapshottable HDFS directory as a mutable JAXB bean: its absolute path, its file
 * status, its parent's full path and two snapshot counters. The one-argument constructor sets only
 * the path, so the rest stays null or zero until the setters fill it. equals and hashCode use all
 * five fields, comparing the counters by value and the rest with Objects.equal.
 */
package com.wellerix.api.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An HDFS directory on which snapshots are allowed, with its snapshot count and quota.
 */
@XmlRootElement(name = "hdfsSnapshottableDirectoryStatus")
public class ApiHdfsSnapshottableDirectoryStatus {
  private String absolutePath;
  private ApiHdfsFile dirStatus;
  private String parentFullPath;
  /**
   * Primitive int, so it reads 0 rather than null when never set; a count of 0 and an unset count
   * cannot be told apart.
   */
  private int snapshotNumber;
  private int snapshotQuota;

  public ApiHdfsSnapshottableDirectoryStatus() {
  }

  /**
   * Leaves dirStatus and parentFullPath null and both counters at 0.
   */
  public ApiHdfsSnapshottableDirectoryStatus(String absolutePath) {
    this.absolutePath = absolutePath;
  }

  public String getAbsolutePath() {
    return absolutePath;
  }

  public void setAbsolutePath(String absolutePath) {
    this.absolutePath = absolutePath;
  }

  public ApiHdfsFile getDirStatus() {
    return dirStatus;
  }

  public void setDirStatus(ApiHdfsFile dirStatus) {
    this.dirStatus = dirStatus;
  }

  public String getParentFullPath() {
    return parentFullPath;
  }

  public void setParentFullPath(String parentFullPath) {
    this.parentFullPath = parentFullPath;
  }

  public int getSnapshotNumber() {
    return snapshotNumber;
  }

  public void setSnapshotNumber(int snapshotNumber) {
    this.snapshotNumber = snapshotNumber;
  }

  public int getSnapshotQuota() {
    return snapshotQuota;
  }

  public void setSnapshotQuota(int snapshotQuota) {
    this.snapshotQuota = snapshotQuota;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsSnapshottableDirectoryStatus that = (ApiHdfsSnapshottableDirectoryStatus) o;
    return Objects.equal(absolutePath, that.absolutePath) &&
        Objects.equal(dirStatus, that.dirStatus) &&
        Objects.equal(parentFullPath, that.parentFullPath) &&
        snapshotNumber == that.snapshotNumber &&
        snapshotQuota == that.snapshotQuota;
  }

  @Override
  public int hashCode() {
    // The two ints are boxed into the varargs array, so the hash covers the same five fields as
    // equals and stays consistent with it.
    return Objects.hashCode(absolutePath, dirStatus, parentFullPath, snapshotNumber,
        snapshotQuota);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("absolutePath", absolutePath)
        .add("dirStatus", dirStatus)
        .add("parentFullPath", parentFullPath)
        .add("snapshotNumber", snapshotNumber)
        .add("snapshotQuota", snapshotQuota)
        .toString();
  }
}
