/*
 * Gathers one service of a cluster template: a display name, a reference name and a service type,
 * plus four lists holding role config groups, roles, service-level configs and tags. The nested
 * role and role config group types define their own value equality, so equals here compares the
 * whole tree field by field. hashCode and toString go through the same seven fields in the same
 * order. A field added later must go into all three methods, or equal objects may hash
 * differently.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateService")
public class ApiClusterTemplateService {
  private String displayName;
  private String refName;
  /**
   * Lists are kept by reference with no defensive copy, and a null list and an empty list count as
   * different values in equals.
   */
  private List<ApiClusterTemplateRoleConfigGroup> roleConfigGroups;
  private String serviceType;
  private List<ApiClusterTemplateRole> roles;
  private List<ApiClusterTemplateConfig> serviceConfigs;
  private List<ApiEntityTag> tags;

  public ApiClusterTemplateService() {
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getRefName() {
    return refName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public List<ApiClusterTemplateRoleConfigGroup> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void setRoleConfigGroups(List<ApiClusterTemplateRoleConfigGroup> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public List<ApiClusterTemplateRole> getRoles() {
    return roles;
  }

  public void setRoles(List<ApiClusterTemplateRole> roles) {
    this.roles = roles;
  }

  public List<ApiClusterTemplateConfig> getServiceConfigs() {
    return serviceConfigs;
  }

  public void setServiceConfigs(List<ApiClusterTemplateConfig> serviceConfigs) {
    this.serviceConfigs = serviceConfigs;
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
    ApiClusterTemplateService that = (ApiClusterTemplateService) o;
    // Each list is compared element by element, in order, through List.equals, which hands nested
    // entries to the equals of ApiClusterTemplateRole and ApiClusterTemplateRoleConfigGroup.
    return Objects.equal(displayName, that.displayName) &&
        Objects.equal(refName, that.refName) &&
        Objects.equal(roleConfigGroups, that.roleConfigGroups) &&
        Objects.equal(serviceType, that.serviceType) &&
        Objects.equal(roles, that.roles) &&
        Objects.equal(serviceConfigs, that.serviceConfigs) &&
        Objects.equal(tags, that.tags);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(displayName, refName, roleConfigGroups, serviceType, roles, serviceConfigs, tags);
  }

  @Override
  public String toString() {
    // Nested lists print through each element's own toString, so the output for a large template
    // can be long.
    return MoreObjects.toStringHelper(this)
        .add("displayName", displayName)
        .add("refName", refName)
        .add("roleConfigGroups", roleConfigGroups)
        .add("serviceType", serviceType)
        .add("roles", roles)
        .add("serviceConfigs", serviceConfigs)
        .add("tags", tags)
        .toString();
  }
}
