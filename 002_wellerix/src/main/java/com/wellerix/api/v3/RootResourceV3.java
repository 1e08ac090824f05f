/*
 * Extends RootResourceV2 so that the /cm and /clusters locators return the V3 resource types,
 * which exposes the V3 endpoints under those paths.
 */
package com.wellerix.api.v3;

import com.wellerix.api.v2.RootResourceV2;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV3 extends RootResourceV2 {

  @Path("/cm")
  ClouderaManagerResourceV3 getClouderaManagerResource();

  @Path("/clusters")
  ClustersResourceV3 getClustersResource();
}
