/*
 * Manages one service's role config groups, reached through
 * ServicesResourceV3.getRoleConfigGroupsResource. It creates, reads, updates and deletes groups,
 * lists or moves their roles, and reads or writes a group's configuration. The group update and
 * the config update take an optional message query parameter next to the JSON body.
 */
package com.wellerix.api.v3;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;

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

@ResourceGroup("RoleConfigGroupsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleConfigGroupsResource {

  @POST
  @Path("/")
  ApiRoleConfigGroupList createRoleConfigGroups(ApiRoleConfigGroupList groupList);

  @GET
  @Path("/{roleConfigGroupName}")
  ApiRoleConfigGroup readRoleConfigGroup(
      @PathParam("roleConfigGroupName") String roleConfigGroupName);

  @GET
  @Path("/")
  ApiRoleConfigGroupList readRoleConfigGroups();

  // The unannotated roleConfigGroup parameter is the JSON body; its position among the parameters
  // does not matter to JAX-RS. An absent message arrives as null.
  @PUT
  @Path("/{roleConfigGroupName}")
  ApiRoleConfigGroup updateRoleConfigGroup(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      ApiRoleConfigGroup roleConfigGroup,
      @QueryParam("message") String message);

  @DELETE
  @Path("/{roleConfigGroupName}")
  ApiRoleConfigGroup deleteRoleConfigGroup(
      @PathParam("roleConfigGroupName") String roleConfigGroupName);

  @GET
  @Path("/{roleConfigGroupName}/roles")
  ApiRoleList readRoles(@PathParam("roleConfigGroupName") String roleConfigGroupName);

  @PUT
  @Path("/{roleConfigGroupName}/roles")
  ApiRoleList moveRoles(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      ApiRoleNameList roles);

  // A PUT to /rolesToBaseGroup also fits the /{roleConfigGroupName} template. JAX-RS ranks
  // templates with more literal characters first, so the request reaches this method rather than
  // updateRoleConfigGroup.
  @PUT
  @Path("/rolesToBaseGroup")
  ApiRoleList moveRolesToBaseGroup(ApiRoleNameList roles);

  // view defaults to summary when the query parameter is missing.
  @GET
  @Path("/{roleConfigGroupName}/config")
  ApiConfigList readConfig(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  @PUT
  @Path("/{roleConfigGroupName}/config")
  ApiConfigList updateConfig(
      @PathParam("roleConfigGroupName") String roleConfigGroupName,
      @QueryParam("message") String message,
      ApiConfigList config);
}
