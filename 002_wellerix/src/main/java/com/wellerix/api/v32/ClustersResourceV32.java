/*
 * Version 32 clusters resource. It adds a cluster listing that can be filtered by cluster type, a
 * POST command that configures auto-TLS for one cluster's services, and a services locator typed
 * to ServicesResourceV32.
 */
package com.wellerix.api.v32;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v31.ClustersResourceV31;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV32 extends ClustersResourceV31 {

  // Absent query parameters take their defaults, so a bare GET lists clusters of any type in the
  // summary view.
  @GET
  @Path("/")
  ApiClusterList readClusters(
      @QueryParam("view") @DefaultValue("summary") DataView view,
      @QueryParam("clusterType") @DefaultValue("ANY") ApiClusterFilterType clusterType);

  @POST
  @Path("/{clusterName}/commands/configureAutoTlsServices")
  ApiCommand configureAutoTlsServicesCommand(@PathParam("clusterName") String clusterName);

  // Typed to ServicesResourceV32, so callers reach the replications locator that this version
  // adds.
  @Path("/{clusterName}/services")
  ServicesResourceV32 getServicesResource(@PathParam("clusterName") String clusterName);
}
