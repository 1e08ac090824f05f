/*
 * Carries one snapshot-restore request as a mutable bean with three fields: the snapshot, the
 * destination path and the optional DistCp arguments. JAXB builds it through the no-argument
 * constructor and the setters, while callers can fill all three fields at once through the other
 * constructor. equals, hashCode and toString each read the same three fields, so two requests with
 * equal values match as map or set keys.
 */
package com.wellerix.api.internal;

import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Arguments to restore an HDFS snapshot to a destination path. With DistCp arguments the restore
 * copies through DistCp instead of in place.
 */
@XmlRootElement(name = "hdfsRestoreSnapshotArgs")
public class ApiHdfsRestoreSnapshotArgs {
  private ApiHdfsSnapshot snapshot;
  private String destinationPath;
  /**
   * Stays null unless set; Objects.equal counts two nulls as equal and a null as unequal to any
   * set value.
   */
  private ApiHdfsReplicationArguments distCpArgs;

  public ApiHdfsRestoreSnapshotArgs() {
  }

  public ApiHdfsRestoreSnapshotArgs(ApiHdfsSnapshot snapshot, String destinationPath,
      ApiHdfsReplicationArguments distCpArgs) {
    this.snapshot = snapshot;
    this.destinationPath = destinationPath;
    this.distCpArgs = distCpArgs;
  }

  public ApiHdfsSnapshot getSnapshot() {
    return snapshot;
  }

  public void setSnapshot(ApiHdfsSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  public String getDestinationPath() {
    return destinationPath;
  }

  public void setDestinationPath(String destinationPath) {
    this.destinationPath = destinationPath;
  }

  public ApiHdfsReplicationArguments getDistCpArgs() {
    return distCpArgs;
  }

  public void setDistCpArgs(ApiHdfsReplicationArguments distCpArgs) {
    this.distCpArgs = distCpArgs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so a subclass instance never equals an instance of
    // this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsRestoreSnapshotArgs that = (ApiHdfsRestoreSnapshotArgs) o;
    return Objects.equal(snapshot, that.snapshot) &&
        Objects.equal(destinationPath, that.destinationPath) &&
        Objects.equal(distCpArgs, that.distCpArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(snapshot, destinationPath, distCpArgs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("snapshot", snapshot)
        .add("destinationPath", destinationPath)
        .add("distCpArgs", distCpArgs)
        .toString();
  }
}
