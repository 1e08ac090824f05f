/*
 * Issues restart, start or stop for a list of management-service roles named in the JSON body.
 * Each call returns a bulk command list rather than a single command.
 */
package com.wellerix.api.v1;

import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtRoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtRoleCommandsResource {

  @POST
  @Path("/restart")
  ApiBulkCommandList restartCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/start")
  ApiBulkCommandList startCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/stop")
  ApiBulkCommandList stopCommand(ApiRoleNameList roleNames);
}
