/*
 * Declares the endpoints of the management service, reached through /service under /cm: reading it
 * and setting it up, reading and updating its configuration, listing its role types and running
 * commands, and start, stop and restart. Two sub-resource locators take over for its roles and
 * role commands.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtServiceResource {

  @GET
  @Path("/")
  ApiService readService();

  @GET
  @Path("/config")
  ApiServiceConfig readServiceConfig(
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  @PUT
  @Path("/config")
  ApiServiceConfig updateServiceConfig(@QueryParam("message") String message,
      ApiServiceConfig config);

  @GET
  @Path("/roleTypes")
  ApiRoleTypeList listRoleTypes();

  @GET
  @Path("/commands")
  ApiCommandList listActiveCommands(@QueryParam("view") @DefaultValue("summary") DataView view);

  @POST
  @Path("/commands/restart")
  ApiCommand restartCommand();

  @POST
  @Path("/commands/start")
  ApiCommand startCommand();

  @POST
  @Path("/commands/stop")
  ApiCommand stopCommand();

  // PUT on the service root sets the service up from the JSON body, while GET on the same path
  // reads it.
  @PUT
  @Path("/")
  ApiService setupCMS(ApiService service);

  @Path("/roles")
  MgmtRolesResource getRolesResource();

  @Path("/roleCommands")
  MgmtRoleCommandsResource getMgmtRoleCommandsResource();
}
