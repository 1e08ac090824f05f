package com.wellerix.cmon;

import com.google.common.base.Preconditions;

/**
 * The granularities that time series are stored and read at: the raw data points and their
 * rollups.
 */
public enum LDBTimeSeriesRollup {
  RAW,
  TEN_MINUTELY,
  HOURLY,
  DAILY;

  /** The rollup of this name, ignoring case; IllegalArgumentException for other names. */
  public static LDBTimeSeriesRollup fromString(String name) {
    Preconditions.checkArgument(name != null, "No rollup name");
    return valueOf(name.trim().toUpperCase());
  }

  /** The rollup of this name, ignoring case, or null when no rollup has that name. */
  public static LDBTimeSeriesRollup safeFromString(String name) {
    try {
      return fromString(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
