/*
 * Describes an auth role's metadata as a mutable JAXB bean: display name, uuid, role name, the set
 * of authorities attached to it and the set of scopes it allows. equals, hashCode and toString all
 * cover the five fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authRoleMetadata")
public class ApiAuthRoleMetadata {
  private String displayName;
  private String uuid;
  private String role;
  /**
   * A set, so an authority appears once by its equals, which compares name and description; two
   * entries with one name but different descriptions both stay.
   */
  private Set<ApiAuthRoleAuthority> authorities;
  /**
   * Plain strings, so values are not checked against any fixed list here; set equality makes their
   * order irrelevant.
   */
  private Set<String> allowedScopes;

  public ApiAuthRoleMetadata() {
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public Set<ApiAuthRoleAuthority> getAuthorities() {
    return authorities;
  }

  public void setAuthorities(Set<ApiAuthRoleAuthority> authorities) {
    this.authorities = authorities;
  }

  /** The scopes (GLOBAL, CLUSTER) the role can be granted in. */
  public Set<String> getAllowedScopes() {
    return allowedScopes;
  }

  public void setAllowedScopes(Set<String> allowedScopes) {
    this.allowedScopes = allowedScopes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAuthRoleMetadata that = (ApiAuthRoleMetadata) o;
    return Objects.equal(displayName, that.displayName) &&
        Objects.equal(uuid, that.uuid) &&
        Objects.equal(role, that.role) &&
        Objects.equal(authorities, that.authorities) &&
        Objects.equal(allowedScopes, that.allowedScopes);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields equals compares; both sets hash independently of iteration
    // order.
    return Objects.hashCode(displayName, uuid, role, authorities, allowedScopes);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("displayName", displayName)
        .add("uuid", uuid)
        .add("role", role)
        .add("authorities", authorities)
        .add("allowedScopes", allowedScopes)
        .toString();
  }
}
