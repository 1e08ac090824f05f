/*
 * Records a failure tied to one path and snapshot name, together with its error text, as a
 * JAXB-bound bean. All three strings may be null. equals and hashCode compare all three, so the
 * same path and name with different error text count as different errors.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsSnapshotError")
public class ApiHdfsSnapshotError {
  private String path;
  private String snapshotName;
  private String error;

  public ApiHdfsSnapshotError() {
  }

  public ApiHdfsSnapshotError(String path, String snapshotName, String error) {
    this.path = path;
    this.snapshotName = snapshotName;
    this.error = error;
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

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsSnapshotError that = (ApiHdfsSnapshotError) o;
    // Each comparison is null-safe through Objects.equal; two errors that both have a null
    // snapshotName still match if their path and error match.
    return Objects.equal(path, that.path) &&
        Objects.equal(snapshotName, that.snapshotName) &&
        Objects.equal(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path, snapshotName, error);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("path", path)
        .add("snapshotName", snapshotName)
        .add("error", error)
        .toString();
  }
}
