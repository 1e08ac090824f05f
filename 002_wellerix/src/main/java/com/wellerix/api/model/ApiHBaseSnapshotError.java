/*
 * Reports one failed snapshot operation on a table, carrying the table and snapshot names, the
 * storage kind from ApiHBaseSnapshot.Storage, an error message and the storage location. JAXB
 * binds it as hBaseSnapshotError through the no-argument constructor and setters, while the
 * five-argument constructor sets every field at once. ApiHBaseSnapshotResult holds lists of these
 * for creation and deletion failures.
 */
package com.wellerix.api.model;

import com.wellerix.api.model.ApiHBaseSnapshot.Storage;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseSnapshotError")
public class ApiHBaseSnapshotError {
  private String tableName;
  private String snapshotName;
  private Storage storage;
  /**
   * Free-text message; because it takes part in equals and hashCode, two errors for the same table
   * and snapshot are unequal when their messages differ.
   */
  private String error;
  private String storageLocation;

  public ApiHBaseSnapshotError() {
  }

  /**
   * Takes the table name before the snapshot name, the reverse of ApiHBaseSnapshot's constructors;
   * both are Strings, so swapping them compiles without complaint.
   */
  public ApiHBaseSnapshotError(String tableName, String snapshotName, Storage storage, String error, String storageLocation) {
    this.tableName = tableName;
    this.snapshotName = snapshotName;
    this.storage = storage;
    this.error = error;
    this.storageLocation = storageLocation;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public void setSnapshotName(String snapshotName) {
    this.snapshotName = snapshotName;
  }

  public Storage getStorage() {
    return storage;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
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
    ApiHBaseSnapshotError that = (ApiHBaseSnapshotError) o;
    return Objects.equal(tableName, that.tableName) &&
        Objects.equal(snapshotName, that.snapshotName) &&
        Objects.equal(storage, that.storage) &&
        Objects.equal(error, that.error) &&
        Objects.equal(storageLocation, that.storageLocation);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(tableName, snapshotName, storage, error, storageLocation);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tableName", tableName)
        .add("snapshotName", snapshotName)
        .add("storage", storage)
        .add("error", error)
        .add("storageLocation", storageLocation)
        .toString();
  }
}
