/*
 * Links an external identity, given by uuid, name and mapping type, to a set of auth role
 * references, bound to the XML element externalUserMapping. All four fields take part in equality,
 * hashing and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalUserMapping")
public class ApiExternalUserMapping {
  private String uuid;
  private String name;
  private ApiExternalUserMappingType type;
  /**
   * Because this is a Set, the order of roles does not matter, and roles that are equal under
   * ApiAuthRoleRef.equals are held only once.
   */
  private Set<ApiAuthRoleRef> authRoles;

  public ApiExternalUserMapping() {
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

  public ApiExternalUserMappingType getType() {
    return type;
  }

  public void setType(ApiExternalUserMappingType type) {
    this.type = type;
  }

  public Set<ApiAuthRoleRef> getAuthRoles() {
    return authRoles;
  }

  public void setAuthRoles(Set<ApiAuthRoleRef> authRoles) {
    this.authRoles = authRoles;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiExternalUserMapping that = (ApiExternalUserMapping) o;
    // authRoles is compared with Set.equals, which checks membership regardless of order.
    return Objects.equal(uuid, that.uuid) &&
        Objects.equal(name, that.name) &&
        Objects.equal(type, that.type) &&
        Objects.equal(authRoles, that.authRoles);
  }

  @Override
  public int hashCode() {
    // The hash includes the role set, whose hash under the Set contract does not depend on
    // iteration order.
    return Objects.hashCode(uuid, name, type, authRoles);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("uuid", uuid)
        .add("name", name)
        .add("type", type)
        .add("authRoles", authRoles)
        .toString();
  }
}
