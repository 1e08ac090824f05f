/*
 * Describes one HBase snapshot by its name, its table, its creation time and where it is kept, as
 * a JAXB bean bound to hBaseSnapshot. Three constructors fill progressively more fields and leave
 * the rest null, and the setters can fill or replace any field afterwards. The Storage enum
 * declared here is also imported by the snapshot error and snapshot policy classes, so changing
 * its constants affects all three.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseSnapshot")
public class ApiHBaseSnapshot {
  /**
   * Where a snapshot is kept; a null storage field means no value was given, because no
   * constructor or setter substitutes a default.
   */
  public enum Storage {
    LOCAL,
    REMOTE_S3;
  }

  private String snapshotName;
  private String tableName;
  /**
   * Kept as a mutable Date by reference, so changing the Date that was passed in, or the one
   * returned by getCreationTime, also changes this snapshot's equality and hash.
   */
  private Date creationTime;
  private Storage storage;
  private String storageLocation;

  public ApiHBaseSnapshot() {
  }

  /**
   * Leaves storage and storageLocation null, so any code reading those two fields must handle
   * null.
   */
  public ApiHBaseSnapshot(String snapshotName, String tableName, Date creationTime) {
    this.snapshotName = snapshotName;
    this.tableName = tableName;
    this.creationTime = creationTime;
  }

  public ApiHBaseSnapshot(String snapshotName, String tableName, Date creationTime, Storage storage) {
    this.snapshotName = snapshotName;
    this.tableName = tableName;
    this.creationTime = creationTime;
    this.storage = storage;
  }

  public ApiHBaseSnapshot(String snapshotName, String tableName, Date creationTime, Storage storage, String storageLocation) {
    this.snapshotName = snapshotName;
    this.tableName = tableName;
    this.creationTime = creationTime;
    this.storage = storage;
    this.storageLocation = storageLocation;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public void setSnapshotName(String snapshotName) {
    this.snapshotName = snapshotName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public Storage getStorage() {
    return storage;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }

  public String getStorageLocation() {
    return storageLocation;
  }

  public void setStorageLocation(String storageLocation) {
    this.storageLocation = storageLocation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseSnapshot that = (ApiHBaseSnapshot) o;
    // All five fields must match, so a snapshot with the same name and table but a different
    // storage location counts as different; the Date fields compare to the millisecond.
    return Objects.equal(snapshotName, that.snapshotName) &&
        Objects.equal(tableName, that.tableName) &&
        Objects.equal(creationTime, that.creationTime) &&
        Objects.equal(storage, that.storage) &&
        Objects.equal(storageLocation, that.storageLocation);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(snapshotName, tableName, creationTime, storage, storageLocation);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("snapshotName", snapshotName)
        .add("tableName", tableName)
        .add("creationTime", creationTime)
        .add("storage", storage)
        .add("storageLocation", storageLocation)
        .toString();
  }
}
