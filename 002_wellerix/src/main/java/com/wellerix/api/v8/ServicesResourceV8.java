/*
 * Extends the version 7 services resource with version 8 role locators and several POST commands
 * on a named service, each returning an ApiCommand. The service name always comes from the path.
 * Commands that take arguments read them as a JSON request body.
 */
package com.wellerix.api.v8;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDisableLlamaHaArguments;
import com.wellerix.api.model.ApiEnableLlamaHaArguments;
import com.wellerix.api.model.ApiEnableLlamaRmArguments;
import com.wellerix.api.model.ApiYarnApplicationDiagnosticsCollectionArgs;
import com.wellerix.api.v7.ServicesResourceV7;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV8 extends ServicesResourceV7 {

  // Locators with no HTTP method; requests under a service's roles or role commands resolve on the
  // returned version 8 interfaces.
  @Path("/{serviceName}/roles")
  RolesResourceV8 getRolesResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/roleCommands")
  RoleCommandsResourceV8 getRoleCommandsResource(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/sentryUpgradeDatabaseTables")
  ApiCommand sentryUpgradeDatabaseTablesCommand(@PathParam("serviceName") String serviceName);

  // The arguments object is the request body; the service name is the only path parameter.
  @POST
  @Path("/{serviceName}/commands/enableLlamaRm")
  ApiCommand enableLlamaRmCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableLlamaRmArguments args);

  // Takes no body, unlike the enabling command above it.
  @POST
  @Path("/{serviceName}/commands/disableLlamaRm")
  ApiCommand disableLlamaRmCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/enableLlamaHa")
  ApiCommand enableLlamaHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableLlamaHaArguments args);

  // Disabling takes its own arguments type in the body, unlike disableLlamaRm.
  @POST
  @Path("/{serviceName}/commands/disableLlamaHa")
  ApiCommand disableLlamaHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiDisableLlamaHaArguments args);

  // The diagnostics collection settings come in the JSON body.
  @POST
  @Path("/{serviceName}/commands/collectYarnApplicationDiagnostics")
  ApiCommand collectYarnApplicationDiagnostics(
      @PathParam("serviceName") String serviceName,
      ApiYarnApplicationDiagnosticsCollectionArgs args);

  // Takes only the service name, with no request body.
  @POST
  @Path("/{serviceName}/commands/yarnFormatStateStore")
  ApiCommand yarnFormatStateStore(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hdfsFinalizeRollingUpgrade")
  ApiCommand hdfsFinalizeRollingUpgrade(@PathParam("serviceName") String serviceName);
}
