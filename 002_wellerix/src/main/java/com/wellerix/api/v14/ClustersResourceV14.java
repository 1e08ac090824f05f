/*
 * Exists only to narrow the services locator to V14.
 */
package com.wellerix.api.v14;

import com.wellerix.api.v13.ClustersResourceV13;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV14 extends ClustersResourceV13 {

  // Redeclared so that /{clusterName}/services returns the V14 services type with its
  // watched-directory and database commands.
  @Path("/{clusterName}/services")
  ServicesResourceV14 getServicesResource(@PathParam("clusterName") String clusterName);
}
