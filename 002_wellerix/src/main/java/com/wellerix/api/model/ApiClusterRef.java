/*
 * Refers to a cluster by name, with an optional display name, under the XML element clusterRef.
 * Unlike ApiAuthRoleRef, equals and hashCode use both fields, so refs with the same cluster name
 * but different display names are unequal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterRef")
public class ApiClusterRef {
  private String clusterName;
  private String displayName;

  public ApiClusterRef() {
  }

  /**
   * Leaves displayName null, so this ref equals only refs whose displayName is also null.
   */
  public ApiClusterRef(String clusterName) {
    this.clusterName = clusterName;
  }

  public ApiClusterRef(String clusterName, String displayName) {
    this.clusterName = clusterName;
    this.displayName = displayName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterRef that = (ApiClusterRef) o;
    // Both fields must match. For example, ("c1", null) and ("c1", "Cluster 1") are not equal.
    return Objects.equal(clusterName, that.clusterName) &&
        Objects.equal(displayName, that.displayName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clusterName, displayName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusterName", clusterName)
        .add("displayName", displayName)
        .toString();
  }
}
