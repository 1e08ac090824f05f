/*
 * Describes a role config group as an XML-bound bean: its names, role type, base flag, config list
 * and owning service. isBase collapses a missing flag to false, while equals and hashCode compare
 * the raw field and leave the config list out; toString prints everything.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleConfigGroup")
public class ApiRoleConfigGroup {
  private String name;
  private String displayName;
  private String roleType;
  /**
   * Kept exactly as given, null included; only isBase turns null into false.
   */
  private Boolean base;
  private ApiConfigList config;
  private ApiServiceRef serviceRef;

  public ApiRoleConfigGroup() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  /**
   * Never returns null, so callers may unbox the result directly.
   */
  public Boolean isBase() {
    // A group that does not say it is a base group is not one.
    return Boolean.TRUE.equals(base);
  }

  public void setBase(Boolean base) {
    this.base = base;
  }

  public ApiConfigList getConfig() {
    return config;
  }

  public void setConfig(ApiConfigList config) {
    this.config = config;
  }

  public ApiServiceRef getServiceRef() {
    return serviceRef;
  }

  public void setServiceRef(ApiServiceRef serviceRef) {
    this.serviceRef = serviceRef;
  }

  /** Groups are equal by their identity and place; their configs are not compared. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRoleConfigGroup that = (ApiRoleConfigGroup) o;
    // Compares base as stored, so a group with base null and one with base false are unequal even
    // though isBase reports false for both.
    return Objects.equal(name, that.name) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(roleType, that.roleType) &&
        Objects.equal(base, that.base) &&
        Objects.equal(serviceRef, that.serviceRef);
  }

  @Override
  public int hashCode() {
    // Hashes the five fields that equals compares, leaving config out so editing a group's configs
    // does not move it within a hash set.
    return Objects.hashCode(name, displayName, roleType, base, serviceRef);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("roleType", roleType)
        .add("base", base)
        .add("config", config)
        .add("serviceRef", serviceRef)
        .toString();
  }
}
