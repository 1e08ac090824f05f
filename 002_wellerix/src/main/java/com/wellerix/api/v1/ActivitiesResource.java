/*
 * Declares a JAX-RS resource interface for reading activities: listing them, fetching one by id,
 * reading its child and similar activities, and reading its metrics. Each method is a GET that
 * takes path and query parameters and returns a model object as JSON.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiActivityList;
import com.wellerix.api.model.ApiMetricList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ActivitiesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ActivitiesResource {

  // clusterName and serviceName appear in no method-level @Path here, so they bind from template
  // variables matched elsewhere in the request URI. maxResults and resultOffset are Integers with
  // no default, so they arrive null when omitted.
  @GET
  @Path("/")
  ApiActivityList readActivities(
      @PathParam("clusterName") String clusterName,
      @PathParam("serviceName") String serviceName,
      @QueryParam("maxResults") Integer maxResults,
      @QueryParam("resultOffset") Integer resultOffset,
      @QueryParam("query") String query,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // When view is omitted, the string summary is converted to DataView exactly as a supplied value
  // would be.
  @GET
  @Path("/{activityId}")
  ApiActivity readActivity(
      @PathParam("clusterName") String clusterName,
      @PathParam("serviceName") String serviceName,
      @PathParam("activityId") String activityId,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // Paging works as in readActivities: omitted maxResults or resultOffset arrive as null, and the
  // implementation decides what null means.
  @GET
  @Path("/{activityId}/childActivities")
  ApiActivityList readChildActivities(
      @PathParam("clusterName") String clusterName,
      @PathParam("serviceName") String serviceName,
      @PathParam("activityId") String activityId,
      @QueryParam("maxResults") Integer maxResults,
      @QueryParam("resultOffset") Integer resultOffset,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  @GET
  @Path("/{activityId}/similarActivities")
  ApiActivityList readSimilarActivities(
      @PathParam("clusterName") String clusterName,
      @PathParam("serviceName") String serviceName,
      @PathParam("activityId") String activityId,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // metrics is a repeated query parameter, so ?metrics=a&metrics=b yields the list [a, b], and
  // JAX-RS supplies an empty list when none is given. from and to arrive as raw strings for the
  // implementation to parse.
  @GET
  @Path("/{activityId}/metrics")
  ApiMetricList getMetrics(
      @PathParam("clusterName") String clusterName,
      @PathParam("serviceName") String serviceName,
      @PathParam("activityId") String activityId,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("metrics") List<String> metrics,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);
}
