/*
 * V13 entry point. Only /clusters changes, returning V13 clusters so that the V13 services and
 * replications interfaces are reachable from the root.
 */
package com.wellerix.api.v13;

import com.wellerix.api.v12.RootResourceV12;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV13 extends RootResourceV12 {

  @Path("/clusters")
  ClustersResourceV13 getClustersResource();
}
