/*
 * Redeclares the /clusters and /cm locators with version 7 return types, so requests below the
 * root reach the version 7 interfaces.
 */
package com.wellerix.api.v7;

import com.wellerix.api.v6.RootResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV7 extends RootResourceV6 {

  @Path("/clusters")
  ClustersResourceV7 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV7 getClouderaManagerResource();
}
