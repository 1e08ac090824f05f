/*
 * Adds per-service endpoints to ServicesResourceV2. Locators hand /{serviceName}/replications,
 * /roleConfigGroups and /roleCommands to their own resource types with the service name bound. A
 * PUT updates the service, and several POSTs under /{serviceName}/commands each return an
 * ApiCommand.
 */
package com.wellerix.api.v3;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollEditsArgs;
import com.wellerix.api.model.ApiRollingRestartArgs;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.ServicesResourceV2;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV3 extends ServicesResourceV2 {

  // This locator has no HTTP method. The serviceName captured here is the only way
  // ReplicationsResource learns which service its schedules belong to.
  @Path("/{serviceName}/replications")
  ReplicationsResource getReplicationsResource(@PathParam("serviceName") String serviceName);

  // rollingRestart and hdfsRollEditsCommand take a JSON arguments body. The other commands take
  // only the service name from the path.
  @POST
  @Path("/{serviceName}/commands/rollingRestart")
  ApiCommand rollingRestart(
      @PathParam("serviceName") String serviceName,
      ApiRollingRestartArgs args);

  @POST
  @Path("/{serviceName}/commands/installOozieShareLib")
  ApiCommand installOozieShareLib(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/roleConfigGroups")
  RoleConfigGroupsResource getRoleConfigGroupsResource(
      @PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hdfsRollEdits")
  ApiCommand hdfsRollEditsCommand(
      @PathParam("serviceName") String serviceName,
      ApiRollEditsArgs rollEditsArgs);

  // The body is the unannotated service parameter, read as JSON because of the class-level
  // @Consumes.
  @PUT
  @Path("/{serviceName}")
  ApiService updateService(@PathParam("serviceName") String serviceName, ApiService service);

  @POST
  @Path("/{serviceName}/commands/hiveCreateMetastoreDatabaseTables")
  ApiCommand hiveCreateMetastoreDatabaseTablesCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createHiveWarehouse")
  ApiCommand createHiveWarehouseCommand(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/roleCommands")
  RoleCommandsResourceV3 getRoleCommandsResource(@PathParam("serviceName") String serviceName);
}
