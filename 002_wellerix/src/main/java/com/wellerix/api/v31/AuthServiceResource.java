/*
 * Manages a single auth service, mounted by ClouderaManagerResourceV31 at /authService. It reads,
 * sets up and deletes the service, reads and updates its config, and lists role types and active
 * commands. It also runs start, stop, restart and maintenance-mode commands, and has two void PUTs
 * for autoAssignRoles and autoConfigure. Three locators pass /roles, /roleCommands and
 * /roleConfigGroups to the AuthService sub-resources.
 */
package com.wellerix.api.v31;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("AuthServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuthServiceResource {

  @GET
  @Path("/")
  ApiService readService();

  // view falls back to summary when absent. The readService above takes no view parameter for the
  // same GET path.
  @GET
  @Path("/")
  ApiService readService(@QueryParam("view") @DefaultValue("summary") DataView view);

  @GET
  @Path("/config")
  ApiServiceConfig readServiceConfig(@QueryParam("view") @DefaultValue("summary") DataView view);

  // An absent message query parameter arrives as null. The config itself is the JSON body.
  @PUT
  @Path("/config")
  ApiServiceConfig updateServiceConfig(
      @QueryParam("message") String message,
      ApiServiceConfig serviceConfig);

  @GET
  @Path("/roleTypes")
  ApiRoleTypeList listRoleTypes();

  @GET
  @Path("/commands")
  ApiCommandList listActiveCommands(@QueryParam("view") @DefaultValue("summary") DataView view);

  @POST
  @Path("/commands/start")
  ApiCommand startCommand();

  @POST
  @Path("/commands/stop")
  ApiCommand stopCommand();

  @POST
  @Path("/commands/restart")
  ApiCommand restartCommand();

  @PUT
  @Path("/")
  ApiService setup(ApiService service);

  @DELETE
  @Path("/")
  ApiService delete();

  @POST
  @Path("/commands/enterMaintenanceMode")
  ApiCommand enterMaintenanceMode();

  @POST
  @Path("/commands/exitMaintenanceMode")
  ApiCommand exitMaintenanceMode();

  // A void return makes JAX-RS answer 204 No Content, so unlike the command endpoints, no
  // ApiCommand comes back.
  @PUT
  @Path("/autoAssignRoles")
  void autoAssignRoles();

  @PUT
  @Path("/autoConfigure")
  void autoConfigure();

  @Path("/roles")
  AuthServiceRolesResource getRolesResource();

  @Path("/roleCommands")
  AuthServiceRoleCommandsResource getAuthRoleCommandsResource();

  @Path("/roleConfigGroups")
  AuthServiceRoleConfigGroupsResource getRoleConfigGroupsResource();
}
