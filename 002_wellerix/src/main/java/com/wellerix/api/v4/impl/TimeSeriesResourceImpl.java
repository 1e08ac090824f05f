package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.TimeSeriesDao;
import com.wellerix.api.model.ApiMetricSchemaList;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.api.v4.TimeSeriesResource;
import com.wellerix.cmon.LDBTimeSeriesRollup;

import java.util.Date;

import org.joda.time.Duration;

/**
 * The top level resource for timeseries queries.
 */
public class TimeSeriesResourceImpl implements TimeSeriesResource {
  protected final DAOFactory daoFactory;

  /**
   * The default time period to query for a given time series. In the case that only a
   * query string is specified, this is the default time window.
   */
  final private static Duration DEFAULT_TIME_SERIES_WINDOW = Duration.standardMinutes(5);

  /**
   * This constant is never read; the four-argument query takes the flag from its caller.
   */
  final private static boolean MUST_USE_DESIRED_ROLLUP = true;

  public TimeSeriesResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * Raw points are requested with the rollup not enforced, so the DAO may choose another rollup.
   */
  public ApiTimeSeriesResponseList queryTimeSeries(String query, String from, String to) {
    // Raw data, without requiring the desired rollup
    return queryTimeSeries(query, from, to, LDBTimeSeriesRollup.RAW,
        false);
  }

  public ApiTimeSeriesResponseList queryTimeSeries(String query, String from,
      String to, LDBTimeSeriesRollup desiredRollup, boolean mustUseDesiredRollup) {
    Date toDate = ApiUtils.newDateFromString(to);
    // With no 'from', the window defaults to the 5 minutes before 'to'. For example, to = 10:05
    // gives from = 10:00.
    Date fromDate = ApiUtils.getFromDate(from, toDate, DEFAULT_TIME_SERIES_WINDOW);

    TimeSeriesDao timeSeriesDao = daoFactory.newTimeSeriesDao();
    ApiTimeSeriesResponseList timeSeriesResponses =
        timeSeriesDao.queryTimeSeries(query, fromDate.getTime(), toDate.getTime(),
            desiredRollup, mustUseDesiredRollup);
    return timeSeriesResponses;
  }

  public ApiMetricSchemaList getMetricSchema() {
    TimeSeriesDao timeSeriesDao = daoFactory.newTimeSeriesDao();
    ApiMetricSchemaList schemas = timeSeriesDao.getMetricSchema();
    return schemas;
  }
}
