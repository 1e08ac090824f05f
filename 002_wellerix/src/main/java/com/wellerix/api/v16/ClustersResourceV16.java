/*
 * Narrows the cluster-level interface so that its services sub-resource locator returns the V16
 * services interface.
 */
package com.wellerix.api.v16;

import com.wellerix.api.v15.ClustersResourceV15;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV16 extends ClustersResourceV15 {

  // With no HTTP method annotation this is a sub-resource locator: the path that remains after
  // /{clusterName}/services is matched against ServicesResourceV16.
  @Path("/{clusterName}/services")
  ServicesResourceV16 getServicesResource(@PathParam("clusterName") String clusterName);
}
