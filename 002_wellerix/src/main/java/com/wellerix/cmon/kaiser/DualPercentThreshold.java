package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;

/**
 * A {@link DualThreshold} on a percentage. With an upper bound, threshold values may not exceed
 * 100, and a CRITICAL_LESS "any" threshold is crossed by any value below 100.
 */
public class DualPercentThreshold extends DualThreshold {
  private static final double MAX_PERCENT = 100.0;

  private final boolean hasUpperBound;

  public DualPercentThreshold(double warning, double critical, Relation relation) {
    this(warning, critical, relation, true);
  }

  public DualPercentThreshold(double warning, double critical, Relation relation,
      boolean hasUpperBound) {
    super(warning, critical, relation);
    // A CRITICAL_LESS threshold on a percentage is crossed below its bound, so it needs one.
    Preconditions.checkArgument(hasUpperBound || relation != Relation.CRITICAL_LESS,
        "CRITICAL_LESS needs an upper bound");
    this.hasUpperBound = hasUpperBound;
  }

  @Override
  protected double getUpperBound() {
    return hasUpperBound ? MAX_PERCENT : Double.POSITIVE_INFINITY;
  }

  /** Like {@link DualThreshold#safeFromJsonString} for a percentage. */
  public static DualPercentThreshold safeFromJsonString(String json, Relation relation,
      boolean hasUpperBound) {
    try {
      double[] values = parse(json);
      return new DualPercentThreshold(values[0], values[1], relation, hasUpperBound);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
