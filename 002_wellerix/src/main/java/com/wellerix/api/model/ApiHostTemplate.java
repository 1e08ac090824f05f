/*
 * A JAXB bean, the hostTemplate element, that names a template, its cluster ref and a list of role
 * config group refs. The list keeps its order for the getter and toString. equals and hashCode,
 * however, view it as a set through refSet, so neither order nor repeats matter for equality.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostTemplate")
public class ApiHostTemplate {
  private String name;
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

  /** The role config groups under their older name: the same list as the refs. */
  public void setRoleConfigGroups(List<ApiRoleConfigGroupRef> roleConfigGroups) {
    this.roleConfigGroupRefs = roleConfigGroups;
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
    // Example: refs [a, b] equal [b, a, a], because both become the set {a, b}. A null list equals
    // only a null list, not an empty one.
    return Objects.equal(name, that.name) &&
        Objects.equal(clusterRef, that.clusterRef) &&
        Objects.equal(refSet(), that.refSet());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, clusterRef, refSet());
  }

  /** The refs in no order: a template holds a set of role config groups. */
  private Set<ApiRoleConfigGroupRef> refSet() {
    // Builds a fresh HashSet on each call, which costs time linear in the list size and depends on
    // the refs' own equals and hashCode.
    return roleConfigGroupRefs == null ? null : Sets.newHashSet(roleConfigGroupRefs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("clusterRef", clusterRef)
        .add("roleConfigGroupRefs", roleConfigGroupRefs)
        .toString();
  }
}
