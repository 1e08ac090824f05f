/*
 * Extends the earlier time-series resource with a query that checks the requested content type and
 * rollup name before calling the inherited queryTimeSeries, and wraps the result in a Response of
 * that type. It also supplies a dashboards sub-resource built from a view DAO.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.api.v4.impl.TimeSeriesResourceImpl;
import com.wellerix.api.v6.DashboardsResource;
import com.wellerix.api.v6.TimeSeriesResourceV6;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.server.web.common.I18n;

import javax.ws.rs.core.Response;

public class TimeSeriesResourceV6Impl extends TimeSeriesResourceImpl implements
    TimeSeriesResourceV6 {

  public TimeSeriesResourceV6Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public Response queryTimeSeries(String query, String from, String to,
      String contentType, String desiredRollup, boolean mustUseDesiredRollup) {
    // Only these two exact strings are accepted, so "application/json; charset=utf-8" is rejected,
    // and a null contentType throws NullPointerException.
    if (!contentType.equals("text/csv") && !contentType.equals("application/json")) {
      throw new RuntimeException(I18n.t("error.timeseries.unknownResponseType"));
    }

    LDBTimeSeriesRollup rollup;
    try {
      // valueOf needs the exact, case-sensitive constant name. A null desiredRollup throws
      // NullPointerException, which this catch does not handle.
      rollup = LDBTimeSeriesRollup.valueOf(desiredRollup);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(I18n.t("error.timeseries.unknownRollupValue"));
    }

    ApiTimeSeriesResponseList response = queryTimeSeries(query, from, to, rollup, mustUseDesiredRollup);
    // The validated content type becomes the media type of the response.
    return Response.ok(response, contentType).build();
  }

  @Override
  public DashboardsResource getDashboardsResource() {
    // Creates a new dashboards resource on each call, backed by a fresh view DAO.
    return new DashboardsResourceImpl(this.daoFactory.newViewDao());
  }

}
