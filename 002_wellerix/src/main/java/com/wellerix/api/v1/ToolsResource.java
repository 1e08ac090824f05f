package com.wellerix.api.v1;

import com.wellerix.api.model.ApiEcho;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ToolsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ToolsResource {

  /**
   * Answers with the given message, to test that the API is reachable.
   */
  @GET
  @Path("/echo")
  ApiEcho echo(@QueryParam("message") @DefaultValue("Hello, World!") String message);

  /**
   * Fails with the given message, to test how a client handles errors.
   */
  @GET
  @Path("/echoError")
  ApiEcho echoError(@QueryParam("message") @DefaultValue("Default error message") String message);
}
