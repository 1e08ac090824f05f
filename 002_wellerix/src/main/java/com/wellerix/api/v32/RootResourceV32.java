/*
 * Version 32 root resource, with sub-resource locators for clusters, data contexts, the manager
 * resource and users, each typed to its version 32 interface.
 */
package com.wellerix.api.v32;

import com.wellerix.api.v31.RootResourceV31;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV32 extends RootResourceV31 {

  // Each locator here has only @Path, so JAX-RS hands the rest of the request path to the returned
  // object.
  @Path("/clusters")
  ClustersResourceV32 getClustersResource();

  @Path("/dataContexts")
  DataContextsResourceV32 getDataContextsResource();

  @Path("/cm")
  ClouderaManagerResourceV32 getClouderaManagerResource();

  @Path("/users")
  UsersResourceV32 getUsersResource();
}
