/*
 * Extends the V1 clusters interface with a full-cluster PUT, cluster-wide commands for maintenance
 * mode and client-config deployment, and a services locator that returns ServicesResourceV2.
 */
package com.wellerix.api.v2;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.ClustersResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV2 extends ClustersResource {

  @Path("/{clusterName}/services")
  ServicesResourceV2 getServicesResource(@PathParam("clusterName") String clusterName);

  // The cluster name comes from the path, while the replacement ApiCluster is the JSON body.
  @PUT
  @Path("/{clusterName}")
  ApiCluster updateCluster(@PathParam("clusterName") String clusterName, ApiCluster cluster);

  // This command and the two below take no body; the cluster is picked only by clusterName.
  @POST
  @Path("/{clusterName}/commands/enterMaintenanceMode")
  ApiCommand enterMaintenanceMode(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/exitMaintenanceMode")
  ApiCommand exitMaintenanceMode(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/deployClientConfig")
  ApiCommand deployClientConfig(@PathParam("clusterName") String clusterName);
}
