package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;

/**
 * The result of one health test on a subject: the test, its summary and whether it is
 * suppressed.
 */
public class HealthTestSummary {
  private final HealthTestDescriptor testDescriptor;
  private final HealthTestResult.Summary testSummary;
  private final boolean suppressed;

  public HealthTestSummary(HealthTestDescriptor testDescriptor,
      HealthTestResult.Summary testSummary, boolean suppressed) {
    this.testDescriptor = Preconditions.checkNotNull(testDescriptor);
    this.testSummary = Preconditions.checkNotNull(testSummary);
    this.suppressed = suppressed;
  }

  public HealthTestDescriptor getTestDescriptor() {
    return testDescriptor;
  }

  public HealthTestResult.Summary getTestSummary() {
    return testSummary;
  }

  public boolean isSuppressed() {
    return suppressed;
  }
}
