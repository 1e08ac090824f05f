/*
 * Extends the per-service roles API with a type filter on listing, bulk deletion by name, raw
 * configuration read and update, and a per-role list of command metadata.
 */
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v4.RolesResourceV4;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResourceV6 extends RolesResourceV4 {

  @GET
  @Path("/")
  ApiRoleList readRoles(@QueryParam("type") String type);

  // Deletion is a POST to /bulkDelete with the role names as a JSON body, and it answers with a
  // role list.
  @POST
  @Path("/bulkDelete")
  ApiRoleList bulkDeleteRoles(ApiRoleNameList roleNames);

  @GET
  @Path("/{roleName}/config/raw")
  ApiConfigList readRoleConfigRaw(@PathParam("roleName") String roleName);

  // Unlike the management-role variant, this update returns a configuration list. The message
  // query parameter is optional and arrives as null when absent.
  @PUT
  @Path("/{roleName}/config/raw")
  ApiConfigList updateRoleConfigRaw(
      @PathParam("roleName") String roleName,
      @QueryParam("message") String message,
      ApiConfigList config);

  @GET
  @Path("/{roleName}/commandsByName")
  ApiCommandMetadataList listCommands(@PathParam("roleName") String roleName);
}
