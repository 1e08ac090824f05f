package com.wellerix.server.web.reports;

/**
 * Describes an archived utilization report: the first and last day of its window, as yyyy-MM-dd.
 */
public class UtilizationReportMetadata {

  private final String fromDate;
  private final String toDate;

  public UtilizationReportMetadata(String fromDate, String toDate) {
    this.fromDate = fromDate;
    this.toDate = toDate;
  }

  public String getFromDate() {
    return fromDate;
  }

  public String getToDate() {
    return toDate;
  }
}
