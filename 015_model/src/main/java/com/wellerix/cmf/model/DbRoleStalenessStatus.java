package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The configuration staleness of one role, kept in its own row (sharing the role's id) since it
 * changes far more often than the role.
 */
public class DbRoleStalenessStatus implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  @JsonIgnore
  private DbRole role;
  private ConfigStalenessStatus status = ConfigStalenessStatus.FRESH;

  DbRoleStalenessStatus() {
  }

  public DbRoleStalenessStatus(DbRole role) {
    this.role = Preconditions.checkNotNull(role);
  }

  /**
   * The id of the role, which this row shares.
   */
  @Override
  public Long getId() {
    if (id == null && role != null) {
      return role.getId();
    }
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public DbRole getRole() {
    return role;
  }

  public void setRole(DbRole role) {
    this.role = role;
  }

  public ConfigStalenessStatus getStatus() {
    return status;
  }

  public void setStatus(ConfigStalenessStatus status) {
    this.status = Preconditions.checkNotNull(status);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("id", getId())
        .add("status", status).toString();
  }

  /**
   * Equal when they belong to the same role, whatever the status.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbRoleStalenessStatus)) {
      return false;
    }
    return Objects.equal(role, ((DbRoleStalenessStatus) obj).getRole());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(role);
  }
}
