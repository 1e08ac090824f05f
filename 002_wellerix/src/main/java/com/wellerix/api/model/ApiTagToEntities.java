package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tagToEntities")
public class ApiTagToEntities {
  private String name;
  private String value;
  private List<ApiClusterRef> apiClusterRefs;
  private List<ApiServiceRef> apiServiceRefs;
  private List<ApiRoleRef> apiRoleRefs;
  private List<ApiHostRef> apiHostRefs;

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
    return Objects.equal(name, that.name) &&
        Objects.equal(value, that.value) &&
        Objects.equal(apiClusterRefs, that.apiClusterRefs) &&
        Objects.equal(apiServiceRefs, that.apiServiceRefs) &&
        Objects.equal(apiRoleRefs, that.apiRoleRefs) &&
        Objects.equal(apiHostRefs, that.apiHostRefs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value, apiClusterRefs, apiServiceRefs, apiRoleRefs, apiHostRefs);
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
