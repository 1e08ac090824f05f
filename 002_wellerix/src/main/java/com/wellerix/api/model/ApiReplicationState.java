/*
 * Carries a single optional flag, bound to XML as the replicationState element, with equality,
 * hashing and toString all built on that one field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationState")
public class ApiReplicationState {
  /**
   * Three-valued: true, false, or null when unset; equals treats null and false as different, so a
   * state read back with the flag missing does not equal one built with new
   * ApiReplicationState(false).
   */
  private Boolean incrementalExportEnabled;

  public ApiReplicationState() {
  }

  public ApiReplicationState(Boolean incrementalExportEnabled) {
    this.incrementalExportEnabled = incrementalExportEnabled;
  }

  public Boolean getIncrementalExportEnabled() {
    return incrementalExportEnabled;
  }

  public void setIncrementalExportEnabled(Boolean incrementalExportEnabled) {
    this.incrementalExportEnabled = incrementalExportEnabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiReplicationState that = (ApiReplicationState) o;
    return Objects.equal(incrementalExportEnabled, that.incrementalExportEnabled);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(incrementalExportEnabled);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("incrementalExportEnabled", incrementalExportEnabled)
        .toString();
  }
}
