package com.wellerix.cmon.domain;

/**
 * The status of an activity (a job); reported by its ordinal. CMF_SUCCEEDED and CMF_UNKNOWN are
 * set by the manager for activities whose end it did not see: assumed to have succeeded, or
 * unknown.
 */
public enum ActivityStatus {
  SUBMITTED,
  STARTED,
  SUSPENDED,
  FAILED,
  KILLED,
  SUCCEEDED,
  CMF_SUCCEEDED,
  CMF_UNKNOWN;

  /** The status of this ordinal, or null. */
  public static ActivityStatus getByOrdinal(int ordinal) {
    ActivityStatus[] values = values();
    return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
  }

  /** Whether the activity has ended. */
  public boolean isCompleted() {
    return this != SUBMITTED && this != STARTED && this != SUSPENDED;
  }
}
