/*
 * Redeclares the /clusters, /cm and /hosts root locators so that they return the V2 interfaces
 * carrying the endpoints added at this level.
 */
package com.wellerix.api.v2;

import com.wellerix.api.v1.RootResourceV1;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV2 extends RootResourceV1 {

  @Path("/clusters")
  ClustersResourceV2 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV2 getClouderaManagerResource();

  @Path("/hosts")
  HostsResourceV2 getHostsResource();
}
