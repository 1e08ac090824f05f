/*
 * Extends the V1 roles interface with per-role commands that enter and leave maintenance mode,
 * each keyed by roleName and returning an ApiCommand.
 */
package com.wellerix.api.v2;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.RolesResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResourceV2 extends RolesResource {

  // Both POSTs take no body; the role is chosen only by its path segment.
  @POST
  @Path("/{roleName}/commands/enterMaintenanceMode")
  ApiCommand enterMaintenanceMode(@PathParam("roleName") String roleName);

  @POST
  @Path("/{roleName}/commands/exitMaintenanceMode")
  ApiCommand exitMaintenanceMode(@PathParam("roleName") String roleName);
}
