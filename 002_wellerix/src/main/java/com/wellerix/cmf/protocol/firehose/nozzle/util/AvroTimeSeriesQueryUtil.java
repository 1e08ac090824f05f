package com.wellerix.cmf.protocol.firehose.nozzle.util;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;

/**
 * Copies time-series query results.
 */
public final class AvroTimeSeriesQueryUtil {

  private AvroTimeSeriesQueryUtil() {
  }

  /** A deep copy: changing its lists or streams leaves the original as it was. */
  public static TimeSeriesSingleQueryResponse clone(TimeSeriesSingleQueryResponse response) {
    return TimeSeriesSingleQueryResponse.newBuilder(response).build();
  }
}
