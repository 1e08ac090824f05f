/*
 * Entry point of API version 42: its /clusters and /hosts locators return the version 42
 * interfaces, and the other routes stay as version 41 declares them.
 */
package com.wellerix.api.v42;

import com.wellerix.api.v41.RootResourceV41;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV42 extends RootResourceV41 {

  @Path("/clusters")
  ClustersResourceV42 getClustersResource();

  @Path("/hosts")
  HostsResourceV42 getHostsResource();
}
