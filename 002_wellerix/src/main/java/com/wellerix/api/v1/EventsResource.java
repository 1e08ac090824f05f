/*
 * Queries events page by page with a query string, or reads one event by the UUID string in its
 * path.
 */
package com.wellerix.api.v1;

import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventQueryResult;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("EventsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface EventsResource {

  // None of the three query parameters has a default, so each one is null when the request leaves
  // it out.
  @GET
  @Path("/")
  ApiEventQueryResult readEvents(
      @QueryParam("maxResults") Integer maxResults,
      @QueryParam("resultOffset") Integer resultOffset,
      @QueryParam("query") String query);

  @GET
  @Path("/{eventUUID}")
  ApiEvent readEvent(@PathParam("eventUUID") String eventUUID);
}
