/*
 * Redeclares the /clusters and /cm root locators with V18 return types, which is how requests
 * reach the V18 services, replications, management-service and management-role interfaces.
 */
package com.wellerix.api.v18;

import com.wellerix.api.v17.RootResourceV17;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV18 extends RootResourceV17 {

  @Path("/clusters")
  ClustersResourceV18 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV18 getClouderaManagerResource();
}
