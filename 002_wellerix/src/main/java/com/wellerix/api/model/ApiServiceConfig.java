/*
 * Carries a service's configuration under the XML element serviceConfig: the entries held by
 * ApiConfigList plus a list of role type configs.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "serviceConfig")
public class ApiServiceConfig extends ApiConfigList {
  private List<ApiRoleTypeConfig> roleTypeConfigs;

  public ApiServiceConfig() {
  }

  public List<ApiRoleTypeConfig> getRoleTypeConfigs() {
    return roleTypeConfigs;
  }

  public void setRoleTypeConfigs(List<ApiRoleTypeConfig> roleTypeConfigs) {
    this.roleTypeConfigs = roleTypeConfigs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiServiceConfig that = (ApiServiceConfig) o;
    // Both parts must match: the inherited part, checked by ApiConfigList.equals, and the
    // roleTypeConfigs list.
    return super.equals(o) &&
        Objects.equal(roleTypeConfigs, that.roleTypeConfigs);
  }

  @Override
  public int hashCode() {
    // Folds the inherited hash in as the first value, giving 31 * (31 + super.hashCode()) plus the
    // list's hash, or plus 0 when the list is null.
    return Objects.hashCode(super.hashCode(), roleTypeConfigs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("roleTypeConfigs", roleTypeConfigs)
        .toString();
  }
}
