/*
 * Declares the cluster endpoints: creating, listing, reading and deleting clusters, listing their
 * running commands, and issuing cluster-wide start, stop, restart and service upgrade commands.
 * The clusterName path segment selects the cluster. Services inside a cluster are reached through
 * a locator that passes that name on.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
public interface ClustersResource {

  // A locator with no HTTP method; the clusterName segment goes to the returned services resource,
  // so all of that resource's paths are relative to one cluster.
  @Path("/{clusterName}/services")
  ServicesResource getServicesResource(@PathParam("clusterName") String clusterName);

  // Takes a list, so several clusters can be created in one request, and returns a list.
  @POST
  @Path("/")
  ApiClusterList createClusters(ApiClusterList clusters);

  @DELETE
  @Path("/{clusterName}")
  ApiCluster deleteCluster(@PathParam("clusterName") String clusterName);

  // When the view query parameter is absent, the string "summary" is converted to a DataView
  // instead.
  @GET
  @Path("/")
  ApiClusterList readClusters(@QueryParam("view") @DefaultValue("summary") DataView dataView);

  @GET
  @Path("/{clusterName}")
  ApiCluster readCluster(@PathParam("clusterName") String clusterName);

  @GET
  @Path("/{clusterName}/commands")
  ApiCommandList listActiveCommands(
      @PathParam("clusterName") String clusterName,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  @POST
  @Path("/{clusterName}/commands/upgradeServices")
  ApiCommand upgradeServicesCommand(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/start")
  ApiCommand startCommand(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/stop")
  ApiCommand stopCommand(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/restart")
  ApiCommand restartCommand(@PathParam("clusterName") String clusterName);
}
