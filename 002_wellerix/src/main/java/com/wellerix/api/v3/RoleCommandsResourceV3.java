/*
 * Adds one bulk POST, /hdfsFinalizeMetadataUpgrade, to RoleCommandsResource. Its JSON body names
 * the roles to act on, and it answers with an ApiBulkCommandList.
 * ServicesResourceV3.getRoleCommandsResource serves this type.
 */
package com.wellerix.api.v3;

import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v1.RoleCommandsResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleCommandsResourceV3 extends RoleCommandsResource {

  @POST
  @Path("/hdfsFinalizeMetadataUpgrade")
  ApiBulkCommandList hdfsFinalizeMetadataUpgrade(ApiRoleNameList roleNames);
}
