/*
 * Holds a health value together with its reason. good() and unknown() return shared instances
 * instead of allocating a new pair. equals compares both fields with ==, and hashCode is computed
 * from the same two fields.
 */
package com.wellerix.cmf.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * A health together with the reason for it.
 */
public class ScmHealthAndReason {
  /**
   * Shared by every good() call. equals still treats a separately constructed GOOD pair as equal
   * to it.
   */
  private static final ScmHealthAndReason GOOD =
      new ScmHealthAndReason(Enums.ScmHealth.GOOD, ScmHealthReason.GOOD);
  private static final ScmHealthAndReason UNKNOWN =
      new ScmHealthAndReason(Enums.ScmHealth.UNKNOWN, ScmHealthReason.UNKNOWN);

  public final Enums.ScmHealth health;
  public final ScmHealthReason reason;

  public ScmHealthAndReason(Enums.ScmHealth health, ScmHealthReason reason) {
    this.health = health;
    this.reason = reason;
  }

  public static ScmHealthAndReason good() {
    return GOOD;
  }

  public static ScmHealthAndReason unknown() {
    return UNKNOWN;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ScmHealthAndReason)) {
      return false;
    }
    ScmHealthAndReason other = (ScmHealthAndReason) o;
    // Reference comparison of both fields; two null fields count as equal.
    return health == other.health && reason == other.reason;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(health, reason);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("health", health)
        .add("reason", reason)
        .toString();
  }
}
