/*
 * Issues commands to a list of roles of one service, named in the JSON body. Every method returns
 * a bulk command list, so one request can cover many roles. It is reached through the roleCommands
 * locator of the services resource. Besides start, stop, restart and refresh, it offers setup and
 * cleanup commands for particular service types.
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

@ResourceGroup("RoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleCommandsResource {

  @POST
  @Path("/hdfsBootstrapStandBy")
  ApiBulkCommandList hdfsBootstrapStandByCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/format")
  ApiBulkCommandList formatCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/hdfsInitializeAutoFailover")
  ApiBulkCommandList hdfsInitializeAutoFailoverCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/hdfsInitializeSharedDir")
  ApiBulkCommandList hdfsInitializeSharedDirCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/syncHueDb")
  ApiBulkCommandList syncHueDbCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/refresh")
  ApiBulkCommandList refreshCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/zooKeeperCleanup")
  ApiBulkCommandList zooKeeperCleanupCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/zooKeeperInit")
  ApiBulkCommandList zooKeeperInitCommand(ApiRoleNameList roleNames);

  // Start, stop and restart here act on the listed roles, while the same verbs on the services
  // resource take no role list.
  @POST
  @Path("/start")
  ApiBulkCommandList startCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/stop")
  ApiBulkCommandList stopCommand(ApiRoleNameList roleNames);

  @POST
  @Path("/restart")
  ApiBulkCommandList restartCommand(ApiRoleNameList roleNames);
}
