/*
 * Adds a per-cluster lookup that returns an ApiKerberosInfo and narrows the services locator to
 * ServicesResourceV17.
 */
package com.wellerix.api.v17;

import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.v16.ClustersResourceV16;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV17 extends ClustersResourceV16 {

  // A GET with no body; clusterName is the single path segment before /kerberosInfo.
  @GET
  @Path("/{clusterName}/kerberosInfo")
  ApiKerberosInfo getKerberosInfo(@PathParam("clusterName") String clusterName);

  // Covariant redeclaration: requests under /{clusterName}/services now dispatch to the V17
  // services interface.
  @Path("/{clusterName}/services")
  ServicesResourceV17 getServicesResource(@PathParam("clusterName") String clusterName);
}
