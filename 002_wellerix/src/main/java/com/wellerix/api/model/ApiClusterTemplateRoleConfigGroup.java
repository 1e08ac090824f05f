/*
 * Describes a role config group inside a cluster template: a nullable base flag, display and
 * reference names, a role type and a list of config entries, bound under the XML root element
 * clusterTemplateRoleConfigGroup. All five fields take part in equals, hashCode and toString, so
 * two groups match only when every field matches, including the config list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateRoleConfigGroup")
public class ApiClusterTemplateRoleConfigGroup {
  private Boolean base;
  private String displayName;
  private String refName;
  private String roleType;
  /**
   * The list is stored and returned by reference, so a caller who changes it after setConfigs also
   * changes this object's equality and hash.
   */
  private List<ApiClusterTemplateConfig> configs;

  public ApiClusterTemplateRoleConfigGroup() {
  }

  /**
   * Returns the Boolean wrapper, so null means the flag was never set, and unboxing it straight
   * into a boolean throws NullPointerException.
   */
  public Boolean isBase() {
    return base;
  }

  public void setBase(Boolean base) {
    this.base = base;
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

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  public List<ApiClusterTemplateConfig> getConfigs() {
    return configs;
  }

  public void setConfigs(List<ApiClusterTemplateConfig> configs) {
    this.configs = configs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateRoleConfigGroup that = (ApiClusterTemplateRoleConfigGroup) o;
    // The configs are compared with List.equals, which depends on order: the same configs in a
    // different order make two groups unequal.
    return Objects.equal(base, that.base) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(refName, that.refName) &&
        Objects.equal(roleType, that.roleType) &&
        Objects.equal(configs, that.configs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(base, displayName, refName, roleType, configs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("base", base)
        .add("displayName", displayName)
        .add("refName", refName)
        .add("roleType", roleType)
        .add("configs", configs)
        .toString();
  }
}
