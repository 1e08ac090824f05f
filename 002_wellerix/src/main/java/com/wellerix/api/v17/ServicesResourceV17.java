/*
 * Adds two per-service POST commands: one that takes the listed roles offline with an optional
 * timeout, and one with no body that validates a metastore schema.
 */
package com.wellerix.api.v17;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v16.ServicesResourceV16;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV17 extends ServicesResourceV16 {

  // roleNames is the JSON body; timeout is a Long and arrives as null when omitted.
  @POST
  @Path("/{serviceName}/commands/offline")
  ApiCommand offlineCommand(
      @PathParam("serviceName") String serviceName,
      ApiRoleNameList roleNames,
      @QueryParam("timeout") Long timeout);

  @POST
  @Path("/{serviceName}/commands/hiveValidateMetastoreSchema")
  ApiCommand hiveValidateMetastoreSchemaCommand(@PathParam("serviceName") String serviceName);
}
