/*
 * Represents an auth role as a mutable JAXB bean: its uuid, name and display name, a reference to
 * a base role, a custom flag, and the clusters, users and external user mappings tied to it as
 * sets of references. equals and hashCode use all eight fields, so two copies of the same role
 * whose member sets differ compare unequal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authRole")
public class ApiAuthRole {
  private String uuid;
  private String name;
  private ApiAuthRoleRef baseRole;
  private String displayName;
  /**
   * These three collections are sets, so equals ignores element order and each reference counts
   * once, provided the reference types define equals and hashCode.
   */
  private Set<ApiClusterRef> clusters;
  private Set<ApiUser2Ref> users;
  private Set<ApiExternalUserMappingRef> externalUserMappings;
  /**
   * Boxed Boolean that may be null when unset; getIsCustom returns it as is, so callers must
   * null-check before unboxing.
   */
  private Boolean isCustom;

  public ApiAuthRole() {
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ApiAuthRoleRef getBaseRole() {
    return baseRole;
  }

  public void setBaseRole(ApiAuthRoleRef baseRole) {
    this.baseRole = baseRole;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Set<ApiClusterRef> getClusters() {
    return clusters;
  }

  public void setClusters(Set<ApiClusterRef> clusters) {
    this.clusters = clusters;
  }

  public Set<ApiUser2Ref> getUsers() {
    return users;
  }

  public void setUsers(Set<ApiUser2Ref> users) {
    this.users = users;
  }

  public Set<ApiExternalUserMappingRef> getExternalUserMappings() {
    return externalUserMappings;
  }

  public void setExternalUserMappings(Set<ApiExternalUserMappingRef> externalUserMappings) {
    this.externalUserMappings = externalUserMappings;
  }

  public Boolean getIsCustom() {
    return isCustom;
  }

  public void setIsCustom(Boolean isCustom) {
    this.isCustom = isCustom;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAuthRole that = (ApiAuthRole) o;
    // Compares uuid and name as well as the member sets, so two roles with equal membership but
    // different uuids are not equal.
    return Objects.equal(uuid, that.uuid) &&
        Objects.equal(name, that.name) &&
        Objects.equal(baseRole, that.baseRole) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(clusters, that.clusters) &&
        Objects.equal(users, that.users) &&
        Objects.equal(externalUserMappings, that.externalUserMappings) &&
        Objects.equal(isCustom, that.isCustom);
  }

  @Override
  public int hashCode() {
    // Covers the same eight fields as equals; the set fields' hash codes do not depend on
    // iteration order, matching their equality.
    return Objects.hashCode(uuid, name, baseRole, displayName, clusters, users, externalUserMappings, isCustom);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("uuid", uuid)
        .add("name", name)
        .add("baseRole", baseRole)
        .add("displayName", displayName)
        .add("clusters", clusters)
        .add("users", users)
        .add("externalUserMappings", externalUserMappings)
        .add("isCustom", isCustom)
        .toString();
  }
}
