/*
 * Adds to the inherited service endpoints a POST that recommissions the listed roles of the named
 * service and starts them, returning the resulting ApiCommand.
 */
package com.wellerix.api.v15;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v14.ServicesResourceV14;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV15 extends ServicesResourceV14 {

  // The unannotated roleNames parameter is read from the JSON request body, and serviceName comes
  // from a single path segment.
  @POST
  @Path("/{serviceName}/commands/recommissionWithStart")
  ApiCommand recommissionWithStartCommand(
      @PathParam("serviceName") String serviceName,
      ApiRoleNameList roleNames);
}
