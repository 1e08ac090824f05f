/*
 * Links a name to a role config group reference name, bound under
 * clusterTemplateRoleConfigGroupInfo. Both fields drive equality, hashing and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateRoleConfigGroupInfo")
public class ApiClusterTemplateRoleConfigGroupInfo {
  private String name;
  private String rcgRefName;

  public ApiClusterTemplateRoleConfigGroupInfo() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRcgRefName() {
    return rcgRefName;
  }

  public void setRcgRefName(String rcgRefName) {
    this.rcgRefName = rcgRefName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateRoleConfigGroupInfo that = (ApiClusterTemplateRoleConfigGroupInfo) o;
    // Objects.equal treats two nulls as equal, so two freshly built instances compare equal.
    return Objects.equal(name, that.name) &&
        Objects.equal(rcgRefName, that.rcgRefName);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode combines the fields in order, so swapping the name and rcgRefName values
    // generally gives a different hash.
    return Objects.hashCode(name, rcgRefName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("rcgRefName", rcgRefName)
        .toString();
  }
}
