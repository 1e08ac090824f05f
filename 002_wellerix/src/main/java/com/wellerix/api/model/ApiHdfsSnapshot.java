/*
 * Describes one snapshot by its path, snapshot name, snapshot path and an optional creation time,
 * as a JAXB-bound bean. The two constructors differ only in whether creationTime is set, and value
 * equality covers all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsSnapshot")
public class ApiHdfsSnapshot {
  private String path;
  private String snapshotName;
  private String snapshotPath;
  /**
   * A mutable Date held by reference; changing it after setting alters equals and hashCode.
   */
  private Date creationTime;

  public ApiHdfsSnapshot() {
  }

  /**
   * Leaves creationTime null, so a snapshot built here never equals one built with a non-null
   * time, even when the three strings match.
   */
  public ApiHdfsSnapshot(String path, String snapshotName, String snapshotPath) {
    this.path = path;
    this.snapshotName = snapshotName;
    this.snapshotPath = snapshotPath;
  }

  public ApiHdfsSnapshot(String path, String snapshotName, String snapshotPath, Date creationTime) {
    this.path = path;
    this.snapshotName = snapshotName;
    this.snapshotPath = snapshotPath;
    this.creationTime = creationTime;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public void setSnapshotName(String snapshotName) {
    this.snapshotName = snapshotName;
  }

  public String getSnapshotPath() {
    return snapshotPath;
  }

  public void setSnapshotPath(String snapshotPath) {
    this.snapshotPath = snapshotPath;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsSnapshot that = (ApiHdfsSnapshot) o;
    // The Date is compared by millisecond instant, and a null creation time matches only another
    // null.
    return Objects.equal(path, that.path) &&
        Objects.equal(snapshotName, that.snapshotName) &&
        Objects.equal(snapshotPath, that.snapshotPath) &&
        Objects.equal(creationTime, that.creationTime);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path, snapshotName, snapshotPath, creationTime);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("path", path)
        .add("snapshotName", snapshotName)
        .add("snapshotPath", snapshotPath)
        .add("creationTime", creationTime)
        .toString();
  }
}
