/*
 * Extends the V8 service endpoints with five POST commands and narrows the role-commands
 * sub-resource to V10. Each command takes only the service name from the path, has no body
 * parameter and returns an ApiCommand.
 */
package com.wellerix.api.v10;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v8.ServicesResourceV8;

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
public interface ServicesResourceV10 extends ServicesResourceV8 {

  // This is a locator: JAX-RS hands the rest of the path under /{serviceName}/roleCommands to the
  // returned object.
  @Path("/{serviceName}/roleCommands")
  RoleCommandsResourceV10 getRoleCommandsResource(@PathParam("serviceName") String serviceName);

  // Like the four commands below it, this declares no entity parameter, so any request body is not
  // bound to an argument.
  @POST
  @Path("/{serviceName}/commands/hueDumpDb")
  ApiCommand hueDumpDbCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hueLoadDb")
  ApiCommand hueLoadDbCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hueSyncDb")
  ApiCommand hueSyncDbCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/oozieCreateEmbeddedDatabase")
  ApiCommand oozieCreateEmbeddedDatabaseCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/sqoopCreateDatabaseTables")
  ApiCommand sqoopCreateDatabaseTablesCommand(@PathParam("serviceName") String serviceName);
}
