/*
 * Exists to narrow the services locator to V13 and declares nothing else.
 */
package com.wellerix.api.v13;

import com.wellerix.api.v12.ClustersResourceV12;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV13 extends ClustersResourceV12 {

  // Without this override, /{clusterName}/services would still return the V11 services type and
  // hide the V13 methods.
  @Path("/{clusterName}/services")
  ServicesResourceV13 getServicesResource(@PathParam("clusterName") String clusterName);
}
