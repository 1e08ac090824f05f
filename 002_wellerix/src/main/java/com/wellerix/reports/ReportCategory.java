package com.wellerix.reports;

/**
 * The sections of the reports page; each report spec belongs to one.
 */
public enum ReportCategory {
  DISK_USAGE("label.diskUsage"),
  ACTIVITIES("label.activities"),
  YARN_APPLICATIONS("label.applications"),
  IMPALA_QUERIES("label.queries"),
  USER_ACCESS("label.reports.accessReport"),
  // No heading of its own: its reports carry their own titles.
  HBASE(null);

  private final String titleResourceId;

  private ReportCategory(String titleResourceId) {
    this.titleResourceId = titleResourceId;
  }

  /** The message key of the category's heading, or null when it has none. */
  public String getTitleResourceId() {
    return titleResourceId;
  }
}
