package com.wellerix.api;

/**
 * The bucket size of an aggregated report.
 */
public enum ApiTimeAggregation {
  HOURLY,
  DAILY,
  WEEKLY;
}
