/*
 * Defines a host template under the XML element clusterTemplateHostTemplate: a ref name, the ref
 * names of its role config groups, a cardinality and tags. equals, hashCode and toString cover all
 * four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateHostTemplate")
public class ApiClusterTemplateHostTemplate {
  private String refName;
  /**
   * A List, so order and duplicates count in equals, unlike the Set of role ref names in
   * ApiClusterTemplateHostInfo.
   */
  private List<String> roleConfigGroupsRefNames;
  /**
   * Boxed, so an unset cardinality is null rather than 0, and no range check here stops zero or
   * negative values.
   */
  private Integer cardinality;
  private List<ApiEntityTag> tags;

  public ApiClusterTemplateHostTemplate() {
  }

  public String getRefName() {
    return refName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public List<String> getRoleConfigGroupsRefNames() {
    return roleConfigGroupsRefNames;
  }

  public void setRoleConfigGroupsRefNames(List<String> roleConfigGroupsRefNames) {
    this.roleConfigGroupsRefNames = roleConfigGroupsRefNames;
  }

  public Integer getCardinality() {
    return cardinality;
  }

  public void setCardinality(Integer cardinality) {
    this.cardinality = cardinality;
  }

  public List<ApiEntityTag> getTags() {
    return tags;
  }

  public void setTags(List<ApiEntityTag> tags) {
    this.tags = tags;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateHostTemplate that = (ApiClusterTemplateHostTemplate) o;
    // Two host templates with the same refName still differ if their group lists are ordered
    // differently, such as ["g1","g2"] and ["g2","g1"].
    return Objects.equal(refName, that.refName) &&
        Objects.equal(roleConfigGroupsRefNames, that.roleConfigGroupsRefNames) &&
        Objects.equal(cardinality, that.cardinality) &&
        Objects.equal(tags, that.tags);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(refName, roleConfigGroupsRefNames, cardinality, tags);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("refName", refName)
        .add("roleConfigGroupsRefNames", roleConfigGroupsRefNames)
        .add("cardinality", cardinality)
        .add("tags", tags)
        .toString();
  }
}
