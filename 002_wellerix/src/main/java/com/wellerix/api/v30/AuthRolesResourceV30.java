/*
 * CRUD over auth roles, mounted at /authRoles by RootResourceV30. Create and list work on the
 * collection root with an ApiAuthRoleList, while read, update and delete address one role by its
 * uuid path segment.
 */
package com.wellerix.api.v30;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("AuthRolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuthRolesResourceV30 {

  @POST
  @Path("/")
  ApiAuthRoleList createAuthRoles(ApiAuthRoleList authRoles);

  // uuid is taken as a plain String with no pattern in the template, so any single segment reaches
  // the implementation.
  @DELETE
  @Path("/{uuid}")
  ApiAuthRole deleteAuthRole(@PathParam("uuid") String uuid);

  @GET
  @Path("/{uuid}")
  ApiAuthRole readAuthRole(@PathParam("uuid") String uuid);

  @GET
  @Path("/")
  ApiAuthRoleList readAuthRoles(@QueryParam("view") @DefaultValue("summary") DataView view);

  @PUT
  @Path("/{uuid}")
  ApiAuthRole updateAuthRole(@PathParam("uuid") String uuid, ApiAuthRole aRole);
}
