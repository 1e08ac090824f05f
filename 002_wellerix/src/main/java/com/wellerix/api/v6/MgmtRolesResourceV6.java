/*
 * Adds raw configuration endpoints to the management roles API. They read and replace a role's
 * configuration under the same /{roleName}/config/raw path.
 */
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v1.MgmtRolesResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtRolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtRolesResourceV6 extends MgmtRolesResource {

  @GET
  @Path("/{roleName}/config/raw")
  ApiConfigList readRoleConfigRaw(@PathParam("roleName") String roleName);

  // The PUT takes the new list as the JSON body and an optional message query parameter. It
  // returns nothing, unlike the service-role variant in RolesResourceV6.
  @PUT
  @Path("/{roleName}/config/raw")
  void updateRoleConfigRaw(
      @PathParam("roleName") String roleName,
      @QueryParam("message") String message,
      ApiConfigList apiConfigList);
}
