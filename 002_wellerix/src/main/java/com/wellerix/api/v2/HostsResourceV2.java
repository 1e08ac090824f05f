/*
 * Extends the V1 hosts interface with per-host commands that enter and leave maintenance mode.
 */
package com.wellerix.api.v2;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.HostsResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV2 extends HostsResource {

  // Hosts are addressed by the hostId path segment, and neither command takes a body.
  @POST
  @Path("/{hostId}/commands/enterMaintenanceMode")
  ApiCommand enterMaintenanceMode(@PathParam("hostId") String hostId);

  @POST
  @Path("/{hostId}/commands/exitMaintenanceMode")
  ApiCommand exitMaintenanceMode(@PathParam("hostId") String hostId);
}
