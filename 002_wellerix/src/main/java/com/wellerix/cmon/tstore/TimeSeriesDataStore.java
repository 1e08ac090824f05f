package com.wellerix.cmon.tstore;

/**
 * A store of time-series data in the monitoring. The monitoring keeps two: the regular one, with
 * the metrics of the entities, and the one of the usage reports, with the aggregates that the
 * reports read.
 */
public interface TimeSeriesDataStore {

  /** Which of the two stores holds a metric's data. */
  enum TsDataType {
    REGULAR,
    REPORTS
  }
}
