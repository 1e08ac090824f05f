package com.wellerix.reports;

/**
 * What a disk usage report groups its rows by.
 */
public enum ReportGroupBy {
  USER,
  GROUP,
  DIRECTORY
}
