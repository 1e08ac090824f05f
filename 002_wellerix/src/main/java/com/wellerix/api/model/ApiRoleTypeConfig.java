/*
 * Extends ApiConfigList with the role type its configs belong to, bound to XML as roleTypeConfig.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleTypeConfig")
public class ApiRoleTypeConfig extends ApiConfigList {
  private String roleType;

  public ApiRoleTypeConfig() {
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRoleTypeConfig that = (ApiRoleTypeConfig) o;
    // Both the inherited comparison and the role type must agree; the class check above already
    // rules out other subclasses of ApiConfigList.
    return super.equals(o) &&
        Objects.equal(roleType, that.roleType);
  }

  @Override
  public int hashCode() {
    // Folds the inherited hash together with roleType so hashing stays consistent with equals.
    return Objects.hashCode(super.hashCode(), roleType);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("roleType", roleType)
        .toString();
  }
}
