/*
 * Adds two GET endpoints to the version 11 commands interface that return a command's standard
 * output and standard error, keyed by the numeric command id in the path.
 */
package com.wellerix.api.v40;

import com.wellerix.api.v11.CommandsResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ResourceGroup("CommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface CommandsResourceV40 extends CommandsResourceV11 {

  // Returning a raw Response leaves status, headers and body type to the implementation.
  @GET
  @Path("/{commandId}/logs/stdout")
  Response getStandardOutput(@PathParam("commandId") long commandId);

  @GET
  @Path("/{commandId}/logs/stderr")
  Response getStandardError(@PathParam("commandId") long commandId);
}
