package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The single row of server-wide settings of old releases; its values now live in the SCM
 * config container, and the row stays for the upgrade that moves them there.
 */
public class DbMasterSettings implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;

  public DbMasterSettings() {
  }

  @Override
  public Long getId() {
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

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .toString();
  }
}
