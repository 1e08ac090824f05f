package com.wellerix.cmf.rules;

import com.wellerix.cmf.service.config.ParamUnits;

/**
 * A range describing a memory requirement.
 *
 */
public class MemoryRange {
  /**
   * Values are kept exactly as given; nothing checks that min does not exceed ideal, and both are
   * read in the units given by unit.
   */
  private final long min;
  private final long ideal;
  private final ParamUnits unit;

  public MemoryRange(long min, long ideal, ParamUnits unit) {
    this.min = min;
    this.ideal = ideal;
    this.unit = unit;
  }

  /**
   * Gets the minimum amount of memory needed to run.
   */
  public long getMin() {
    return min;
  }

  /**
   * Gets the ideal amount of memory for optimal performance.
   */
  public long getIdeal() {
    return ideal;
  }

  /**
   * Gets the unit for the range values.
   */
  public ParamUnits getUnit() {
    return unit;
  }
}
