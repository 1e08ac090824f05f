package com.wellerix.reports;

import com.wellerix.headlamp.api.HistogramTimeUnit;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The size of the time buckets a report sums its values into. The names match the monitoring
 * rollups (LDBTimeSeriesRollup) and the nozzle's TimeAggregation, which callers map by name.
 */
public enum TimeAggregation {
  HOURLY("yyyy-MM-dd HH:mm"),
  SIX_HOURLY("yyyy-MM-dd HH:mm"),
  DAILY("yyyy-MM-dd"),
  WEEKLY("yyyy-MM-dd"),
  MONTHLY("yyyy-MM"),
  YEARLY("yyyy");

  private final String datePattern;

  private TimeAggregation(String datePattern) {
    this.datePattern = datePattern;
  }

  /** Prints the start of a bucket as precisely as the bucket size needs. */
  public DateTimeFormatter getDateTimeFormatter() {
    return DateTimeFormat.forPattern(datePattern);
  }

  /**
   * The bucket unit of the reports server's histograms, which knows hours, days and weeks only.
   *
   * @throws IllegalArgumentException for any other aggregation
   */
  public HistogramTimeUnit toHistogramTimeUnit() {
    switch (this) {
      case HOURLY:
        return HistogramTimeUnit.HOURS;
      case DAILY:
        return HistogramTimeUnit.DAYS;
      case WEEKLY:
        return HistogramTimeUnit.WEEKS;
      default:
        throw new IllegalArgumentException(
            String.format("'%s' is not a valid time aggregation value", this));
    }
  }
}
