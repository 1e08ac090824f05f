package com.wellerix.server.web.common.charts.include;

import org.joda.time.Instant;

/**
 * An internal data structure that facilitates communicating data between the server and client.
 */
public class TimeSeriesPoint {
  /**
   * Timestamp of the sample; paired with value for one point of a series.
   */
  public final Instant date;
  public final double value;
    public TimeSeriesPoint(Instant date, double value) {
        this.date = date;
        this.value = value;
      }
    }
