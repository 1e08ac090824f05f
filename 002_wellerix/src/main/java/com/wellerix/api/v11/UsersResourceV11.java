/*
 * Extends the V1 users resource with one read-only endpoint for user sessions, reached through the
 * V11 root's users locator.
 */
package com.wellerix.api.v11;

import com.wellerix.api.model.ApiUserSessionList;
import com.wellerix.api.v1.UsersResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("UsersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface UsersResourceV11 extends UsersResource {

  // A literal path with no parameters, returning an ApiUserSessionList.
  @GET
  @Path("/sessions")
  ApiUserSessionList getSessions();
}
