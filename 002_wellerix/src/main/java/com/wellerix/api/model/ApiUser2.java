/*
 * A JAXB-mapped user record like the plain user model, except that its roles are a set of
 * ApiAuthRoleRef objects rather than strings. The set is created lazily by addAuthRole. Only name
 * and authRoles define equality and the hash. The toString method masks the plain password but
 * lists every other field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user2")
public class ApiUser2 {
  private String name;
  private Boolean pwLogin;
  private String pwHash;
  private Long pwSalt;
  private Set<ApiAuthRoleRef> authRoles;
  private String password;

  public ApiUser2() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Boolean getPwLogin() {
    return pwLogin;
  }

  public void setPwLogin(Boolean pwLogin) {
    this.pwLogin = pwLogin;
  }

  public String getPwHash() {
    return pwHash;
  }

  public void setPwHash(String pwHash) {
    this.pwHash = pwHash;
  }

  public Long getPwSalt() {
    return pwSalt;
  }

  public void setPwSalt(Long pwSalt) {
    this.pwSalt = pwSalt;
  }

  public Set<ApiAuthRoleRef> getAuthRoles() {
    return authRoles;
  }

  public void setAuthRoles(Set<ApiAuthRoleRef> authRoles) {
    this.authRoles = authRoles;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Starts a HashSet when authRoles is null, then adds the role. Whether two role references count
   * as duplicates depends on ApiAuthRoleRef's equals and hashCode. A role set through setAuthRoles
   * is used as given, whatever set type it is.
   */
  public void addAuthRole(ApiAuthRoleRef authRole) {
    if (authRoles == null) {
      authRoles = Sets.newHashSet();
    }
    authRoles.add(authRole);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiUser2 that = (ApiUser2) o;
    // A user is identified by its name and roles; the password and its hash and salt differ
    // between what is sent and what is read back, so they are left out.
    return Objects.equal(name, that.name) &&
        Objects.equal(authRoles, that.authRoles);
  }

  @Override
  public int hashCode() {
    // Keeps the same two fields as equals, so the equals and hashCode contract holds for users put
    // in sets or maps.
    return Objects.hashCode(name, authRoles);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("pwLogin", pwLogin)
        .add("pwHash", pwHash)
        .add("pwSalt", pwSalt)
        .add("authRoles", authRoles)
        .add("password", password == null ? null : "REDACTED")
        .toString();
  }
}
