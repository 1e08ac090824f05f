package com.wellerix.cmf.rman;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Captures the resource shares of particular role config groups as a
 * percentage of the resources available on the host they are all on.
 */
public class GroupResourceShare {
  private final DbRoleConfigGroup group;
  private final int percentage;
  private final DbHost representative;

  @VisibleForTesting
  public GroupResourceShare(DbRoleConfigGroup group, int percentage) {
    this(group, percentage, null);
  }

  /**
   * The percentage must lie in 0 to 100 inclusive; anything else throws IllegalArgumentException.
   * The representative host may be null, as the two-argument constructor passes.
   */
  public GroupResourceShare(DbRoleConfigGroup group, int percentage, DbHost representative) {
    Preconditions.checkArgument(percentage >= 0 && percentage <= 100);
    this.group = group;
    this.percentage = percentage;
    this.representative = representative;
  }

  public DbRoleConfigGroup getGroup() {
    return group;
  }

  public int getPercentage() {
    return percentage;
  }

  public DbHost getRepresentative() {
    return representative;
  }
}
