/*
 * Holds one tag, a name and value pair, together with cluster, service, role and host reference
 * lists, for serialization as a tagToEntities element. Equality and hashing use only name and
 * value. Two instances with the same tag but different reference lists therefore compare equal and
 * collapse to one entry in a hash set.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tagToEntities")
public class ApiTagToEntities {
  private String name;
  private String value;
  /**
   * Each reference list starts empty rather than null, so callers can add to it right after
   * construction. The setters below store whatever they are given, null included.
   */
  private List<ApiClusterRef> apiClusterRefs = new ArrayList<ApiClusterRef>();
  private List<ApiServiceRef> apiServiceRefs = new ArrayList<ApiServiceRef>();
  private List<ApiRoleRef> apiRoleRefs = new ArrayList<ApiRoleRef>();
  private List<ApiHostRef> apiHostRefs = new ArrayList<ApiHostRef>();

  public ApiTagToEntities() {
  }

  public ApiTagToEntities(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Returns the stored list itself, not a copy, so adding to it changes this object.
   */
  public List<ApiClusterRef> getApiClusterRefs() {
    return apiClusterRefs;
  }

  public void setApiClusterRefs(List<ApiClusterRef> apiClusterRefs) {
    this.apiClusterRefs = apiClusterRefs;
  }

  public List<ApiServiceRef> getApiServiceRefs() {
    return apiServiceRefs;
  }

  public void setApiServiceRefs(List<ApiServiceRef> apiServiceRefs) {
    this.apiServiceRefs = apiServiceRefs;
  }

  public List<ApiRoleRef> getApiRoleRefs() {
    return apiRoleRefs;
  }

  public void setApiRoleRefs(List<ApiRoleRef> apiRoleRefs) {
    this.apiRoleRefs = apiRoleRefs;
  }

  public List<ApiHostRef> getApiHostRefs() {
    return apiHostRefs;
  }

  public void setApiHostRefs(List<ApiHostRef> apiHostRefs) {
    this.apiHostRefs = apiHostRefs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTagToEntities that = (ApiTagToEntities) o;
    // A tag is identified by its name and value; the entities that carry it are gathered under it.
    return Objects.equal(name, that.name) &&
        Objects.equal(value, that.value);
  }

  /**
   * Hashes the same two fields that equals compares, so equal objects always get equal hash codes.
   * The lists stay out of the hash for the same reason.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(name, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("value", value)
        .add("apiClusterRefs", apiClusterRefs)
        .add("apiServiceRefs", apiServiceRefs)
        .add("apiRoleRefs", apiRoleRefs)
        .add("apiHostRefs", apiHostRefs)
        .toString();
  }
}
