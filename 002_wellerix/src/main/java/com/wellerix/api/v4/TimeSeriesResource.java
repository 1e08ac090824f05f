package com.wellerix.api.v4;

import com.wellerix.api.model.ApiMetricSchemaList;
import com.wellerix.api.model.ApiTimeSeriesResponseList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("TimeSeriesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface TimeSeriesResource {

  /**
   * The time series the query selects, in the window from "from" (by default a few minutes
   * before "to") to "to" (by default now).
   */
  @GET
  @Path("/")
  ApiTimeSeriesResponseList queryTimeSeries(
      @QueryParam("query") String query,
      @QueryParam("from") String from,
      @QueryParam("to") @DefaultValue("now") String to);

  @GET
  @Path("/metricSchema")
  ApiMetricSchemaList getMetricSchema();
}
