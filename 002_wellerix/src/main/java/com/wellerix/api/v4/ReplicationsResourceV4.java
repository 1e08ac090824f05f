package com.wellerix.api.v4;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHiveReplicationError;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.v3.ReplicationsResource;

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

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV4 extends ReplicationsResource {

  /**
   * The commands a schedule ran, newest first, paged by limit and offset.
   */
  @GET
  @Path("/{scheduleId}/history")
  ApiReplicationCommandList readHistory(
      @PathParam("scheduleId") long scheduleId,
      @QueryParam("limit") @DefaultValue("20") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  /**
   * The tables that one Hive replication command replicated, paged by limit and offset.
   */
  @GET
  @Path("/{scheduleId}/history/{commandId}/tables")
  List<ApiHiveTable> readHiveTableList(
      @PathParam("scheduleId") long scheduleId,
      @PathParam("commandId") long commandId,
      @QueryParam("limit") @DefaultValue("20") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset);

  /**
   * The errors of one Hive replication command, paged by limit and offset.
   */
  @GET
  @Path("/{scheduleId}/history/{commandId}/errors")
  List<ApiHiveReplicationError> readHiveErrorList(
      @PathParam("scheduleId") long scheduleId,
      @PathParam("commandId") long commandId,
      @QueryParam("limit") @DefaultValue("20") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset);
}
