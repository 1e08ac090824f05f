package com.wellerix.cmf.eventcatcher.server;

/**
 * What an {@link AlertPredicate} found: the summary of the alert, and why it is suppressed
 * (null when it is not).
 */
public class AlertDetails {

  /**
   * Why an alert is not sent on.
   */
  public static enum SuppressionReason {
    MAINTENANCE_MODE
  }

  private final String summary;
  private final SuppressionReason suppressionReason;

  public AlertDetails(String summary, SuppressionReason suppressionReason) {
    this.summary = summary;
    this.suppressionReason = suppressionReason;
  }

  public String getSummary() {
    return summary;
  }

  public SuppressionReason getSuppressionReason() {
    return suppressionReason;
  }
}
