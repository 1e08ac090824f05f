/*
 * Adds only a services locator typed to ServicesResourceV33, which in turn hands out the version
 * 33 replications resource.
 */
package com.wellerix.api.v33;

import com.wellerix.api.v32.ClustersResourceV32;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV33 extends ClustersResourceV32 {

  // The path and parameter match the version 32 locator, and only the return type is narrower.
  @Path("/{clusterName}/services")
  ServicesResourceV33 getServicesResource(@PathParam("clusterName") String clusterName);
}
