/*
 * Adds four POST bulk commands for a service's roles, each taking a JSON list of role names in the
 * body and returning one ApiBulkCommandList for the whole list.
 */
package com.wellerix.api.v8;

import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v6.RoleCommandsResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleCommandsResourceV8 extends RoleCommandsResourceV6 {

  // No role name is in the path; the body lists every role to act on.
  @POST
  @Path("/lsof")
  ApiBulkCommandList lsof(ApiRoleNameList roleNames);

  @POST
  @Path("/jstack")
  ApiBulkCommandList jstack(ApiRoleNameList roleNames);

  @POST
  @Path("/jmapHisto")
  ApiBulkCommandList jmapHisto(ApiRoleNameList roleNames);

  @POST
  @Path("/jmapDump")
  ApiBulkCommandList jmapDump(ApiRoleNameList roleNames);
}
