/*
 * Redeclares the /clusters and /cm root locators with V17 return types; the /externalAccounts
 * locator keeps the V16 type inherited from RootResourceV16.
 */
package com.wellerix.api.v17;

import com.wellerix.api.v16.RootResourceV16;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV17 extends RootResourceV16 {

  @Path("/clusters")
  ClustersResourceV17 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV17 getClouderaManagerResource();
}
