/*
 * Adds a diagnostic-data collection command for one replication schedule to the V4 replications
 * resource. It also adds a readSchedules overload that takes data limits for in-process callers.
 */
package com.wellerix.api.v11;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.v4.ReplicationsResourceV4;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Remains a JSON-only resource, documented in the same group as the earlier replication
 * interfaces.
 */
@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV11 extends ReplicationsResourceV4 {

  /**
   * Read in the server (the replication history archiver); no HTTP method, as a GET on the root is
   * {@link #readSchedules(DataView)}.
   */
  ApiReplicationScheduleList readSchedules(ApiReplicationScheduleDataLimits limits);

  // scheduleId is a long from the path and args is the JSON body. view defaults to summary when
  // the query parameter is missing. The call returns an ApiCommand.
  @POST
  @Path("/{scheduleId}/commands/collectDiagnosticData")
  ApiCommand collectDiagnosticData(
      @PathParam("scheduleId") long scheduleId,
      ApiReplicationDiagnosticsCollectionArgs args,
      @QueryParam("view") @DefaultValue("summary") DataView view);
}
