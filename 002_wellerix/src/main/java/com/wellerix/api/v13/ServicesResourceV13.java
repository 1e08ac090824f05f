/*
 * Narrows the replications locator to V13 and adds one POST service command.
 */
package com.wellerix.api.v13;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v11.ServicesResourceV11;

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
public interface ServicesResourceV13 extends ServicesResourceV11 {

  // Redeclared so that /{serviceName}/replications reaches the replication-state endpoint.
  @Path("/{serviceName}/replications")
  ReplicationsResourceV13 getReplicationsResource(@PathParam("serviceName") String serviceName);

  // Takes no body. The service name from the path selects the target, and an ApiCommand is
  // returned.
  @POST
  @Path("/{serviceName}/commands/createYarnCmContainerUsageInputDir")
  ApiCommand createYarnCmContainerUsageInputDirCommand(
      @PathParam("serviceName") String serviceName);
}
