/*
 * Reads or aborts one command by the numeric id in its path. The id is converted to a long, so a
 * non-numeric id fails conversion before either method runs.
 */
package com.wellerix.api.v1;

import com.wellerix.api.model.ApiCommand;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("CommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface CommandsResource {

  @GET
  @Path("/{commandId}")
  ApiCommand readCommand(@PathParam("commandId") long commandId);

  @POST
  @Path("/{commandId}/abort")
  ApiCommand abortCommand(@PathParam("commandId") long commandId);
}
