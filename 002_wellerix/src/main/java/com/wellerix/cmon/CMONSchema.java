package com.wellerix.cmon;

/**
 * The metric schema as the activity monitoring sees it: the schema in use, and the contexts and
 * statuses of activities and their task attempts. Its activity and task types are those of
 * {@link MetricSchema}.
 */
public final class CMONSchema extends MetricSchema {

  /** The contexts that activity metrics are reported in. */
  public enum MetricContextEnum {
    ACTIVITY,
    ATTEMPT
  }

  /** The status of a task attempt. */
  public enum AttemptStatus {
    UNASSIGNED,
    RUNNING,
    COMMIT_PENDING,
    SUCCEEDED,
    FAILED,
    KILLED;

    /** Whether the attempt has ended. */
    public boolean isCompleted() {
      return this == SUCCEEDED || this == FAILED || this == KILLED;
    }
  }

  private CMONSchema() {
  }

  /** The schema in use. */
  public static MetricSchema getSingleton() {
    return getCurrentSchema();
  }
}
