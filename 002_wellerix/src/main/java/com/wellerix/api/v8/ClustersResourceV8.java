/*
 * Redeclares the per-cluster services locator so that service requests under a cluster in version
 * 8 reach ServicesResourceV8.
 */
package com.wellerix.api.v8;

import com.wellerix.api.v7.ClustersResourceV7;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV8 extends ClustersResourceV7 {

  // Same path as the version 7 locator; only the return type is narrowed.
  @Path("/{clusterName}/services")
  ServicesResourceV8 getServicesResource(@PathParam("clusterName") String clusterName);
}
