/*
 * Version 6 of the time series API adds a raw query endpoint that returns a JAX-RS Response, so
 * the body's media type can follow the request, plus a locator for dashboards. Absent parameters
 * default to to=now, JSON, the RAW rollup and mustUseDesiredRollup false.
 */
package com.wellerix.api.v6;

import com.wellerix.api.v4.TimeSeriesResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ResourceGroup("TimeSeriesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface TimeSeriesResourceV6 extends TimeSeriesResource {

  /**
   * The time series the query selects, as JSON or CSV by contentType, at the desired rollup.
   */
  @GET
  @Path("/")
  Response queryTimeSeries(
      @QueryParam("query") String query,
      @QueryParam("from") String from,
      @QueryParam("to") @DefaultValue("now") String to,
      @QueryParam("contentType") @DefaultValue(MediaType.APPLICATION_JSON) String contentType,
      @QueryParam("desiredRollup") @DefaultValue("RAW") String desiredRollup,
      @QueryParam("mustUseDesiredRollup") @DefaultValue("false") boolean mustUseDesiredRollup);

  // Locator only: matching of /dashboards continues in the returned DashboardsResource.
  @Path("/dashboards")
  DashboardsResource getDashboardsResource();
}
