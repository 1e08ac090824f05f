/*
 * Adds one POST command to the V2 host endpoints, addressed by host id and taking its arguments as
 * a JSON body.
 */
package com.wellerix.api.v10;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiMigrateRolesArguments;
import com.wellerix.api.v2.HostsResourceV2;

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
public interface HostsResourceV10 extends HostsResourceV2 {

  // hostId is bound from the URL path. args is the unannotated entity parameter, read from the
  // request body.
  @POST
  @Path("/{hostId}/commands/migrateRoles")
  ApiCommand migrateRoles(@PathParam("hostId") String hostId, ApiMigrateRolesArguments args);
}
