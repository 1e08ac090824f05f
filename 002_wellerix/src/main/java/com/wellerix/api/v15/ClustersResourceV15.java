/*
 * Exists only to narrow the services locator to V15.
 */
package com.wellerix.api.v15;

import com.wellerix.api.v14.ClustersResourceV14;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV15 extends ClustersResourceV14 {

  // Redeclared so that /{clusterName}/services resolves to the V15 services type reached from the
  // V15 root.
  @Path("/{clusterName}/services")
  ServicesResourceV15 getServicesResource(@PathParam("clusterName") String clusterName);
}
