package com.wellerix.reports;

/**
 * A report offered on the reports page: its category, title and whether it can be exported.
 */
public interface ReportSpec {

  ReportCategory getCategory();

  /** The message key of the report's title. */
  String getTitleResourceId();

  /** The report's page, or null when it has no single page (see nameservice reports). */
  String getUrl();

  /** Whether the report can be downloaded (as CSV or a spreadsheet). */
  boolean isExportable();
}
