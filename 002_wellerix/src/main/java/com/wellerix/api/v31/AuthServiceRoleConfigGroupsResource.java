/*
 * Role config groups of the auth service, reached through AuthServiceResource at
 * /roleConfigGroups. Groups can be listed, read and updated, their roles listed, and their config
 * read or updated. Unlike RoleConfigGroupsResource, there are no create or delete endpoints and no
 * way to move roles.
 */
package com.wellerix.api.v31;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("AuthServiceRoleConfigGroupsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuthServiceRoleConfigGroupsResource {

  @GET
  @Path("/")
  ApiRoleConfigGroupList readRoleConfigGroups();

  @GET
  @Path("/{roleConfigGroupName}")
  ApiRoleConfigGroup readRoleConfigGroup(
      @PathParam("roleConfigGroupName") String roleConfigGroupName);

  // apiRoleConfigGroup is the JSON body. message is an optional query parameter that is null when
  // absent.
  @PUT
  @Path("/{roleConfigGroupName}")
  ApiRoleConfigGroup updateRoleConfigGroup(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      ApiRoleConfigGroup apiRoleConfigGroup,
      @QueryParam("message") String message);

  @GET
  @Path("/{roleConfigGroupName}/roles")
  ApiRoleList readRoles(@PathParam("roleConfigGroupName") String roleConfigGroupName);

  // With no view query parameter, summary is used.
  @GET
  @Path("/{roleConfigGroupName}/config")
  ApiConfigList readConfig(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // Same shape as the group update: message comes from the query string and roleConfig is the
  // body.
  @PUT
  @Path("/{roleConfigGroupName}/config")
  ApiConfigList updateConfig(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      @QueryParam("message") String message,
      ApiConfigList roleConfig);
}
