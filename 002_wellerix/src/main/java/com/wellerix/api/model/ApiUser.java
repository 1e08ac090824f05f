/*
 * A JAXB-mapped user record with a name, a login flag, password hash and salt, a set of role names
 * and an optional plain password. The roles set is created lazily when the first role is added.
 * Identity for equals and hashCode is narrowed to name and roles. The toString method masks the
 * plain password.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user")
public class ApiUser {
  private String name;
  private Boolean pwLogin;
  private String pwHash;
  private Long pwSalt;
  private Set<String> roles;
  private String password;

  public ApiUser() {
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

  public Set<String> getRoles() {
    return roles;
  }

  public void setRoles(Set<String> roles) {
    this.roles = roles;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Creates the set on first use, so a user built with the no-argument constructor can take roles
   * without a setRoles call. Because a HashSet holds each value once, calling addRole("ADMIN")
   * twice still leaves one entry.
   */
  public void addRole(String role) {
    if (roles == null) {
      roles = Sets.newHashSet();
    }
    roles.add(role);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiUser that = (ApiUser) o;
    // A user is identified by its name and roles; the password and its hash and salt differ
    // between what is sent and what is read back, so they are left out.
    return Objects.equal(name, that.name) &&
        Objects.equal(roles, that.roles);
  }

  @Override
  public int hashCode() {
    // Hashes only name and roles, matching equals, so users that differ only in password fields
    // hash alike. Set hashing ignores order.
    return Objects.hashCode(name, roles);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("pwLogin", pwLogin)
        .add("pwHash", pwHash)
        .add("pwSalt", pwSalt)
        .add("roles", roles)
        .add("password", password == null ? null : "REDACTED")
        .toString();
  }
}
