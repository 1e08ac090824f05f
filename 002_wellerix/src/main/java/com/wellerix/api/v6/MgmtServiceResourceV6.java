/*
 * Extends the management service API. DELETE on the root removes the service and returns an
 * ApiService, and /roles hands matching to the v6 roles sub-resource. Two PUT calls trigger
 * automatic role assignment and configuration, with neither a body nor a result.
 */
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.MgmtServiceResourceV3;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtServiceResourceV6 extends MgmtServiceResourceV3 {

  @DELETE
  @Path("/")
  ApiService deleteCMS();

  @Path("/roles")
  MgmtRolesResourceV6 getRolesResource();

  @PUT
  @Path("/autoAssignRoles")
  void autoAssignRoles();

  @PUT
  @Path("/autoConfigure")
  void autoConfigure();
}
