/*
 * Root of the version 1 API. Each method is a locator with no HTTP method that maps a top-level
 * path, such as /clusters or /hosts, to the resource that handles everything below it.
 */
package com.wellerix.api.v1;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV1 {

  @Path("/cm")
  ClouderaManagerResource getClouderaManagerResource();

  @Path("/clusters")
  ClustersResource getClustersResource();

  @Path("/commands")
  CommandsResource getCommandsResource();

  @Path("/hosts")
  HostsResource getHostsResource();

  @Path("/tools")
  ToolsResource getToolsResource();

  @Path("/users")
  UsersResource getUsersResource();

  @Path("/events")
  EventsResource getEventsResource();
}
