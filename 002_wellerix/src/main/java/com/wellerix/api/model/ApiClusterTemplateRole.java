/*
 * Holds a reference name and a role type as a bean that JAXB can bind, under the XML root element
 * clusterTemplateRole. Equality, hashing and toString all use both fields together.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateRole")
public class ApiClusterTemplateRole {
  private String refName;
  private String roleType;

  /**
   * JAXB creates instances through this no-argument constructor and then fills them through the
   * setters, so both fields start null.
   */
  public ApiClusterTemplateRole() {
  }

  public String getRefName() {
    return refName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // this class, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateRole that = (ApiClusterTemplateRole) o;
    return Objects.equal(refName, that.refName) &&
        Objects.equal(roleType, that.roleType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(refName, roleType);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("refName", refName)
        .add("roleType", roleType)
        .toString();
  }
}
