package com.wellerix.cmon.alarms;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.base.Preconditions;

/** The action of a trigger that sets the health of its subject while the trigger fires. */
public class HealthAction {

  private final HealthTestResult.Summary summary;

  public HealthAction(HealthTestResult.Summary summary) {
    this.summary = Preconditions.checkNotNull(summary);
  }

  /** The health test result while the trigger fires. */
  public HealthTestResult.Summary getSummary() {
    return summary;
  }
}
