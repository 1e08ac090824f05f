package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostTemplate")
public class ApiHostTemplate {
  private String name;
  private List<ApiRoleConfigGroupRef> roleConfigGroups;
  private ApiClusterRef clusterRef;
  private List<ApiRoleConfigGroupRef> roleConfigGroupRefs;

  public ApiHostTemplate() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<ApiRoleConfigGroupRef> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void setRoleConfigGroups(List<ApiRoleConfigGroupRef> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
  }

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }

  public void setClusterRef(ApiClusterRef clusterRef) {
    this.clusterRef = clusterRef;
  }

  public List<ApiRoleConfigGroupRef> getRoleConfigGroupRefs() {
    return roleConfigGroupRefs;
  }

  public void setRoleConfigGroupRefs(List<ApiRoleConfigGroupRef> roleConfigGroupRefs) {
    this.roleConfigGroupRefs = roleConfigGroupRefs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHostTemplate that = (ApiHostTemplate) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(roleConfigGroups, that.roleConfigGroups) &&
        Objects.equal(clusterRef, that.clusterRef) &&
        Objects.equal(roleConfigGroupRefs, that.roleConfigGroupRefs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, roleConfigGroups, clusterRef, roleConfigGroupRefs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("roleConfigGroups", roleConfigGroups)
        .add("clusterRef", clusterRef)
        .add("roleConfigGroupRefs", roleConfigGroupRefs)
        .toString();
  }
}
