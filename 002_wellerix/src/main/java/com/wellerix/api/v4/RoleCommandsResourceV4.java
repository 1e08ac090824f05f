/*
 * Three HDFS bulk commands on top of the version 3 role commands: save namespace, enter safe mode
 * and leave safe mode.
 */
package com.wellerix.api.v4;

import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v3.RoleCommandsResourceV3;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleCommandsResourceV4 extends RoleCommandsResourceV3 {

  // Each command takes a JSON list of role names as the body and returns an ApiBulkCommandList, so
  // one request acts on many roles.
  @POST
  @Path("/hdfsSaveNamespace")
  ApiBulkCommandList hdfsSaveNamespace(ApiRoleNameList roleNames);

  @POST
  @Path("/hdfsEnterSafemode")
  ApiBulkCommandList hdfsEnterSafemode(ApiRoleNameList roleNames);

  @POST
  @Path("/hdfsLeaveSafemode")
  ApiBulkCommandList hdfsLeaveSafemode(ApiRoleNameList roleNames);
}
