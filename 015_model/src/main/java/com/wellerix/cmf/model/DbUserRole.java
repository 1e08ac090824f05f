/*
 * Links one user to one user role. The role is stored as the enum constant's name and turned back
 * into the enum when read. Equality covers the user and the role name, so a hash set holds each
 * role of a user once.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.user.UserRole;
import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class DbUserRole implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbUser userId;
  /** The name of the user role. */
  private String userRole;

  public static final String ROLE_ADMIN = "ROLE_ADMIN";
  public static final String ROLE_USER = "ROLE_USER";

  DbUserRole() {
  }

  public DbUserRole(DbUser userId, UserRole userRole) {
    this.userId = userId;
    this.userRole = userRole.name();
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  public void setUserId(DbUser userId) {
    this.userId = userId;
  }

  public DbUser getUserId() {
    return userId;
  }

  public void setUserRole(UserRole userRole) {
    this.userRole = userRole.name();
  }

  public UserRole getUserRole() {
    // Throws IllegalArgumentException if the stored name is not a UserRole constant.
    return UserRole.valueOf(userRole);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbUserRole)) {
      return false;
    }
    DbUserRole other = (DbUserRole) obj;
    // The user part uses DbUser equality, which is by name.
    return Objects.equal(this.userId, other.getUserId())
        && Objects.equal(this.userRole, other.userRole);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(userId, userRole);
  }
}
