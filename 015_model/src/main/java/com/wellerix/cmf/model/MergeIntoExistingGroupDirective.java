package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Says that a newly made role joins one of the existing role config groups of its service
 * instead of a group of its own.
 */
public class MergeIntoExistingGroupDirective {
  private final DbRole role;

  public MergeIntoExistingGroupDirective(DbRole role) {
    this.role = Preconditions.checkNotNull(role);
  }

  public DbRole getRole() {
    return role;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MergeIntoExistingGroupDirective)) {
      return false;
    }
    return role.equals(((MergeIntoExistingGroupDirective) obj).getRole());
  }

  @Override
  public int hashCode() {
    return role.hashCode();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("role", role).toString();
  }
}
