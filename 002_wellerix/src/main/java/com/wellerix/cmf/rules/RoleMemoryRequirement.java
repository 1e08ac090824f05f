/*
 * Pairs one role and the spec of its memory parameter with a requested memory range and a consumed
 * range. The consumed range is the only mutable part and can be replaced through setConsumed; the
 * rounding step is kept as given.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.NumericParamSpec;

/**
 * Fact containing information about memory consumption for a single role.
 * @see MemoryRange
 *
 */
public class RoleMemoryRequirement {
  private final DbRole role;
  private final NumericParamSpec nps;
  private final MemoryRange requested;
  /**
   * The constructor does not check for null, so consumed holds whatever was passed until
   * setConsumed replaces it.
   */
  private MemoryRange consumed;
  private final long roundToNearest;

  public RoleMemoryRequirement(DbRole role, NumericParamSpec nps,
      MemoryRange requested, MemoryRange consumed, long roundToNearest) {
    this.roundToNearest = roundToNearest;
    this.role = role;
    this.nps = nps;
    this.requested = requested;
    this.consumed = consumed;
  }

  public DbRole getRole() {
    return role;
  }

  public NumericParamSpec getNps() {
    return nps;
  }

  public MemoryRange getRequested() {
    return requested;
  }

  public MemoryRange getConsumed() {
    return consumed;
  }

  public void setConsumed(MemoryRange consumed) {
    this.consumed = consumed;
  }

  public long getRoundToNearest() {
    return roundToNearest;
  }
}
