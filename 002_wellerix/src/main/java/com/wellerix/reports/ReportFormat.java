package com.wellerix.reports;

/**
 * The form in which a report or a list of events is returned: the page's own (JSON) form, or a
 * CSV file, a spreadsheet (XLS) or a PDF to download.
 */
public enum ReportFormat {
  DEFAULT,
  CSV,
  XLS,
  PDF
}
