/*
 * Extends the V1 services interface with a roles locator, service-level maintenance-mode commands,
 * role recommission, two setup commands and a client-configuration download. Every endpoint is
 * keyed by the serviceName path segment.
 */
package com.wellerix.api.v2;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v1.ServicesResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.activation.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV2 extends ServicesResource {

  // Locator: requests under /{serviceName}/roles dispatch to RolesResourceV2.
  @Path("/{serviceName}/roles")
  RolesResourceV2 getRolesResource(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/enterMaintenanceMode")
  ApiCommand enterMaintenanceMode(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/exitMaintenanceMode")
  ApiCommand exitMaintenanceMode(@PathParam("serviceName") String serviceName);

  // roleNames is read from the JSON body and lists the roles to recommission.
  @POST
  @Path("/{serviceName}/commands/recommission")
  ApiCommand recommissionCommand(
      @PathParam("serviceName") String serviceName,
      ApiRoleNameList roleNames);

  @POST
  @Path("/{serviceName}/commands/hdfsCreateTmpDir")
  ApiCommand hdfsCreateTmpDir(@PathParam("serviceName") String serviceName);

  // Overrides the interface-wide JSON @Produces for this method only, so the response is an octet
  // stream built from the returned DataSource.
  @GET
  @Path("/{serviceName}/clientConfig")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  DataSource getClientConfig(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createOozieDb")
  ApiCommand createOozieDb(@PathParam("serviceName") String serviceName);
}
