/*
 * Extends the version 30 users resource with one command that expires a named user's sessions.
 */
package com.wellerix.api.v32;

import com.wellerix.api.v30.UsersResourceV30;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("UsersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface UsersResourceV32 extends UsersResourceV30 {

  // Returns void, so a successful call answers with an empty response (HTTP 204 in JAX-RS).
  @POST
  @Path("/{userName}/commands/expireSessions")
  void expireSessions(@PathParam("userName") String userName);
}
