/*
 * Entry point of API version 40. Each method is a JAX-RS sub-resource locator (a @Path with no
 * HTTP method), so a request under /clusters, /certs, /commands, /hosts or /users is matched
 * further on the object the method returns.
 */
package com.wellerix.api.v40;

import com.wellerix.api.v33.RootResourceV33;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV40 extends RootResourceV33 {

  @Path("/clusters")
  ClustersResourceV40 getClustersResource();

  @Path("/certs")
  CertManagerResourceV40 getCertManagerResource();

  @Path("/commands")
  CommandsResourceV40 getCommandsResource();

  @Path("/hosts")
  HostsResourceV40 getHostsResource();

  @Path("/users")
  UsersResourceV40 getUsersResource();
}
