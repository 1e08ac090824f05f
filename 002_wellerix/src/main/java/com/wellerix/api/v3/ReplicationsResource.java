/*
 * CRUD endpoints for one service's replication schedules, reached through
 * ServicesResourceV3.getReplicationsResource, plus a command that runs a schedule. Single-schedule
 * paths take a numeric scheduleId, while creates and list reads exchange
 * ApiReplicationScheduleList bodies.
 */
package com.wellerix.api.v3;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResource {

  @POST
  @Path("/")
  ApiReplicationScheduleList createSchedules(ApiReplicationScheduleList schedules);

  @GET
  @Path("/")
  ApiReplicationScheduleList readSchedules(
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // scheduleId is a long, so a non-numeric segment such as /abc fails conversion. JAX-RS answers
  // that with 404 instead of calling the method.
  @GET
  @Path("/{scheduleId}")
  ApiReplicationSchedule readSchedule(
      @PathParam("scheduleId") long scheduleId,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  @PUT
  @Path("/{scheduleId}")
  ApiReplicationSchedule updateSchedule(
      @PathParam("scheduleId") long scheduleId,
      ApiReplicationSchedule schedule);

  @DELETE
  @Path("/{scheduleId}")
  ApiReplicationSchedule deleteSchedule(@PathParam("scheduleId") long scheduleId);

  @DELETE
  @Path("/")
  ApiReplicationScheduleList deleteAllSchedules();

  // dryRun is a primitive boolean, so an absent parameter gives false. Any value other than true
  // (ignoring case), such as dryRun=yes, also gives false.
  @POST
  @Path("/{scheduleId}/commands/runSchedule")
  ApiCommand runSchedule(
      @PathParam("scheduleId") long scheduleId,
      @QueryParam("dryRun") @DefaultValue("false") boolean dryRun);
}
