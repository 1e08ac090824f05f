/*
 * Points at one role through a three-part name of cluster, service and role, bound to XML as
 * roleRef, with equality, hashing and toString built on all three parts.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleRef")
public class ApiRoleRef {
  private String clusterName;
  private String serviceName;
  private String roleName;

  public ApiRoleRef() {
  }

  /**
   * Sets all three parts at once; JAXB instead uses the no-argument constructor and setters,
   * leaving any part it does not receive null.
   */
  public ApiRoleRef(String clusterName, String serviceName, String roleName) {
    this.clusterName = clusterName;
    this.serviceName = serviceName;
    this.roleName = roleName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRoleRef that = (ApiRoleRef) o;
    // All three parts must match, so roles with the same role name in different services or
    // clusters are distinct refs; a null part matches only another null.
    return Objects.equal(clusterName, that.clusterName) &&
        Objects.equal(serviceName, that.serviceName) &&
        Objects.equal(roleName, that.roleName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clusterName, serviceName, roleName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusterName", clusterName)
        .add("serviceName", serviceName)
        .add("roleName", roleName)
        .toString();
  }
}
