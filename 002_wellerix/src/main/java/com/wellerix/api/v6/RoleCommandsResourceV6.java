/*
 * Adds one generic role command endpoint. POST /{commandName} runs the named command on the roles
 * listed in the JSON body and answers with the resulting commands as a bulk list.
 */
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v4.RoleCommandsResourceV4;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleCommandsResourceV6 extends RoleCommandsResourceV4 {

  @POST
  @Path("/{commandName}")
  ApiBulkCommandList roleCommandByName(
      @PathParam("commandName") String commandName,
      ApiRoleNameList roleNames);
}
