/*
 * Adds a data view query parameter to listing and reading the roles of the V8 roles resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.v8.RolesResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResourceV11 extends RolesResourceV8 {

  // filter has no default and is null when omitted. view falls back to summary, so a plain GET on
  // the root lists roles in summary form.
  @GET
  @Path("/")
  ApiRoleList readRoles(
      @QueryParam("filter") String filter,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // The single role is named in the path and follows the same view default.
  @GET
  @Path("/{roleName}")
  ApiRole readRole(
      @PathParam("roleName") String roleName,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);
}
