package com.wellerix.api.dao;

import com.wellerix.api.model.ApiMetricSchemaList;
import com.wellerix.api.model.ApiTimeSeriesEntityAttributeList;
import com.wellerix.api.model.ApiTimeSeriesEntityTypeList;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.cmon.LDBTimeSeriesRollup;

/**
 * This defines the general contract for the TimeSeries DAO.
 *
 */
public interface TimeSeriesDao {

  /**
   * Make a time series request. The format is "metricName[@Category]". Multiple comma-separated requests are
   * supported. The @Category is optional.
   *
   * @param query      the time series query request. Non-null.
   * @param fromInMs   the starting timestamp in milliseconds. Non-negative
   * @param toInMs     the ending timestamp in milliseconds. Non-negative
   * @param rollup     the rollup type to use. Can be NULL.
   * @param filterOut  filter out empty samples. Optional
   *
   * @return the response corresponding to th equery. Non-null.
   */
  public ApiTimeSeriesResponseList queryTimeSeries(final String query,
                                                   final long fromInMs,
                                                   final long toInMs,
                                                   final LDBTimeSeriesRollup rollup,
                                                   final boolean filterOut);

  /**
   * Returns the metric schema; the call takes no arguments.
   */
  public ApiMetricSchemaList getMetricSchema();

  /**
   * Returns the time series entity types; the call takes no arguments.
   */
  public ApiTimeSeriesEntityTypeList getMetricEntityTypes();

  /**
   * Returns the time series entity attributes; the call takes no arguments.
   */
  public ApiTimeSeriesEntityAttributeList getMetricEntityAttributes();

}
