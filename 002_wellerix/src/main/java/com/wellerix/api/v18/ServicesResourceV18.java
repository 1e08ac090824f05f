/*
 * Adds per-service commands that enable and disable an HA setup from JSON argument objects, two
 * utilization reports that share one set of query parameters, and a /replications locator that
 * returns ReplicationsResourceV18. Every endpoint is keyed by the serviceName path segment.
 */
package com.wellerix.api.v18;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDisableSentryHaArgs;
import com.wellerix.api.model.ApiEnableSentryHaArgs;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiYarnUtilization;
import com.wellerix.api.v17.ServicesResourceV17;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV18 extends ServicesResourceV17 {

  // args is the JSON request body, and enable and disable each take their own argument type.
  @POST
  @Path("/{serviceName}/commands/enableSentryHa")
  ApiCommand enableSentryHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableSentryHaArgs args);

  @POST
  @Path("/{serviceName}/commands/disableSentryHa")
  ApiCommand disableSentryHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiDisableSentryHaArgs args);

  // from, to and tenantType are raw strings, and repeated daysOfWeek parameters become list
  // entries. startHourOfDay and endHourOfDay fall back to 0 and 23, and a non-integer hour is
  // rejected before the method runs.
  @GET
  @Path("/{serviceName}/yarnUtilization")
  ApiYarnUtilization getYarnUtilization(
      @PathParam("serviceName") String serviceName,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("tenantType") String tenantType,
      @QueryParam("daysOfWeek") List<String> daysOfWeek,
      @QueryParam("startHourOfDay") @DefaultValue("0") int startHourOfDay,
      @QueryParam("endHourOfDay") @DefaultValue("23") int endHourOfDay);

  // Takes the same parameters and defaults as getYarnUtilization; only the path and the result
  // type differ.
  @GET
  @Path("/{serviceName}/impalaUtilization")
  ApiImpalaUtilization getImpalaUtilization(
      @PathParam("serviceName") String serviceName,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("tenantType") String tenantType,
      @QueryParam("daysOfWeek") List<String> daysOfWeek,
      @QueryParam("startHourOfDay") @DefaultValue("0") int startHourOfDay,
      @QueryParam("endHourOfDay") @DefaultValue("23") int endHourOfDay);

  // Sub-resource locator: the path that remains after /{serviceName}/replications dispatches to
  // ReplicationsResourceV18.
  @Path("/{serviceName}/replications")
  ReplicationsResourceV18 getReplicationsResource(@PathParam("serviceName") String serviceName);
}
