package com.wellerix.reports;

/**
 * The form in which a report or a list of events is returned: the page's own (JSON) form, a CSV
 * file or a spreadsheet (XLS) to download.
 */
public enum ReportFormat {
  DEFAULT,
  CSV,
  XLS
}
