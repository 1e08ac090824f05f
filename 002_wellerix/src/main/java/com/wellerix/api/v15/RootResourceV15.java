/*
 * V15 entry point. It narrows /cm to the V15 manager endpoints and /clusters to V15 clusters, and
 * inherits every other path from V14.
 */
package com.wellerix.api.v15;

import com.wellerix.api.v14.RootResourceV14;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV15 extends RootResourceV14 {

  @Path("/cm")
  ClouderaManagerResourceV15 getClouderaManagerResource();

  @Path("/clusters")
  ClustersResourceV15 getClustersResource();
}
