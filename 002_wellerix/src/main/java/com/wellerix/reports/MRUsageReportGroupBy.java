package com.wellerix.reports;

/**
 * What the MapReduce usage report groups the jobs of each time bucket by.
 */
public enum MRUsageReportGroupBy {
  USER("label.user", "User");

  private final String labelResourceId;
  private final String titleSuffix;

  private MRUsageReportGroupBy(String labelResourceId, String titleSuffix) {
    this.labelResourceId = labelResourceId;
    this.titleSuffix = titleSuffix;
  }

  /** The message key of the report column holding the grouped value. */
  public String getLabelResourceId() {
    return labelResourceId;
  }

  String getTitleSuffix() {
    return titleSuffix;
  }
}
