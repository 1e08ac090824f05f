/*
 * Adds listing of time-series entity types and their attributes, plus a POST query taking the
 * request as JSON, to the V6 time-series resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.model.ApiTimeSeriesEntityAttributeList;
import com.wellerix.api.model.ApiTimeSeriesEntityTypeList;
import com.wellerix.api.model.ApiTimeSeriesRequest;
import com.wellerix.api.v6.TimeSeriesResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ResourceGroup("TimeSeriesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface TimeSeriesResourceV11 extends TimeSeriesResourceV6 {

  // A parameterless GET returning the list of entity types.
  @GET
  @Path("/entityTypes")
  ApiTimeSeriesEntityTypeList getEntityTypes();

  @GET
  @Path("/entityTypeAttributes")
  ApiTimeSeriesEntityAttributeList getEntityTypeAttributes();

  // Returns a raw JAX-RS Response rather than a model type, so the implementation sets the status
  // and body itself instead of JAX-RS serializing a declared return type.
  @POST
  @Path("/")
  Response queryTimeSeries(ApiTimeSeriesRequest timeSeriesRequest);
}
