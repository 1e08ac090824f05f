/*
 * Adds three POST commands on a named service to the version 6 services resource; each takes only
 * the service name from the path and returns an ApiCommand.
 */
package com.wellerix.api.v7;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v6.ServicesResourceV6;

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
public interface ServicesResourceV7 extends ServicesResourceV6 {

  @POST
  @Path("/{name}/commands/firstRun")
  ApiCommand firstRun(@PathParam("name") String name);

  // The service name comes from the path; there is no request body.
  @POST
  @Path("/{serviceName}/commands/sentryCreateDatabase")
  ApiCommand sentryCreateDatabaseCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/sentryCreateDatabaseTables")
  ApiCommand sentryCreateDatabaseTablesCommand(@PathParam("serviceName") String serviceName);
}
