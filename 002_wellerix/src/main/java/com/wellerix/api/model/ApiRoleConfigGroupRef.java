/*
 * Refers to a role config group by name alone, as ApiRole does through its roleConfigGroupRef
 * field; equality, hashing and toString use only that name.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleConfigGroupRef")
public class ApiRoleConfigGroupRef {
  private String roleConfigGroupName;

  public ApiRoleConfigGroupRef() {
  }

  /**
   * Lets callers build a ref in one step; JAXB uses the no-argument constructor and the setter
   * instead.
   */
  public ApiRoleConfigGroupRef(String roleConfigGroupName) {
    this.roleConfigGroupName = roleConfigGroupName;
  }

  public String getRoleConfigGroupName() {
    return roleConfigGroupName;
  }

  public void setRoleConfigGroupName(String roleConfigGroupName) {
    this.roleConfigGroupName = roleConfigGroupName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRoleConfigGroupRef that = (ApiRoleConfigGroupRef) o;
    // Two refs with null names are equal, and names match by case-sensitive String equality, so
    // "Group" and "group" differ.
    return Objects.equal(roleConfigGroupName, that.roleConfigGroupName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(roleConfigGroupName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("roleConfigGroupName", roleConfigGroupName)
        .toString();
  }
}
