/*
 * Adds a retry endpoint, addressed by command id, to the V1 commands resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.CommandsResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("CommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface CommandsResourceV11 extends CommandsResource {

  // commandId binds to a primitive long, so a path segment that does not parse as a number cannot
  // reach this method. The POST has no body and returns an ApiCommand.
  @POST
  @Path("/{commandId}/retry")
  ApiCommand retry(@PathParam("commandId") long commandId);
}
