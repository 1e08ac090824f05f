/*
 * Serves time-series metadata and queries over the REST API. The entity-type and attribute lookups
 * each get a new TimeSeriesDao from the DAO factory and return its result unchanged. The
 * request-object query fills in defaults for missing fields, then passes the work to the
 * six-argument queryTimeSeries inherited from the V6 resource.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.TimeSeriesDao;
import com.wellerix.api.model.ApiTimeSeriesEntityAttributeList;
import com.wellerix.api.model.ApiTimeSeriesEntityTypeList;
import com.wellerix.api.model.ApiTimeSeriesRequest;
import com.wellerix.api.v11.TimeSeriesResourceV11;
import com.wellerix.api.v6.impl.TimeSeriesResourceV6Impl;

import javax.annotation.security.PermitAll;
import javax.ws.rs.core.Response;

public class TimeSeriesResourceV11Impl extends TimeSeriesResourceV6Impl
    implements TimeSeriesResourceV11 {

  public static String EMPTY_FROM_STRING = null;
  public static String EMPTY_TO_STRING = null;

  protected TimeSeriesResourceV11Impl() {
    this(null);
  }

  public TimeSeriesResourceV11Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiTimeSeriesEntityTypeList getEntityTypes() {
    TimeSeriesDao dao = daoFactory.newTimeSeriesDao();
    return dao.getMetricEntityTypes();
  }

  @Override
  public ApiTimeSeriesEntityAttributeList getEntityTypeAttributes() {
    TimeSeriesDao dao = daoFactory.newTimeSeriesDao();
    return dao.getMetricEntityAttributes();
  }

  @Override
  @PermitAll
  public Response queryTimeSeries(ApiTimeSeriesRequest timeSeriesRequest) {

    // Defaults apply when a field is null: to becomes "now", content type becomes
    // "application/json", rollup becomes "RAW" and mustUseDesiredRollup becomes false. A request
    // that carries only a query string therefore runs as a raw JSON query ending now.
    String to = timeSeriesRequest.getTo();
    if (to == null) {
      to = "now";
    }
    String contentType = timeSeriesRequest.getContentType();
    if (contentType == null) {
      contentType = "application/json";
    }
    String desiredRollup = timeSeriesRequest.getDesiredRollup();
    if (desiredRollup == null) {
      desiredRollup = "RAW";
    }
    Boolean mustUseDesiredRollup = timeSeriesRequest.getMustUseDesiredRollup();
    if (mustUseDesiredRollup == null) {
      mustUseDesiredRollup = false;
    }
    // The from value is forwarded as given, so it may still be null here, unlike to.
    return queryTimeSeries(timeSeriesRequest.getQuery(), timeSeriesRequest.getFrom(), to,
        contentType, desiredRollup, mustUseDesiredRollup);

  }


}
