package com.wellerix.api.v6;

import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRestartClusterArgs;
import com.wellerix.api.model.ApiServiceTypeList;
import com.wellerix.api.v4.ClustersResourceV4;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV6 extends ClustersResourceV4 {

  @Override
  @Path("/{clusterName}/services")
  ServicesResourceV6 getServicesResource(@PathParam("clusterName") String clusterName);

  /**
   * Restarts the named services of the cluster (all when none are named), or only the stale ones.
   */
  @POST
  @Path("/{clusterName}/commands/restart")
  ApiCommand restartCommand(@PathParam("clusterName") String clusterName,
      ApiRestartClusterArgs args);

  /**
   * Upgrades the cluster's distribution to the parcel or package version given.
   */
  @POST
  @Path("/{clusterName}/commands/upgradeCdh")
  ApiCommand upgradeCdhCommand(@PathParam("clusterName") String clusterName,
      ApiCdhUpgradeArgs args);

  /**
   * The service types that can be added to the cluster.
   */
  @GET
  @Path("/{clusterName}/serviceTypes")
  ApiServiceTypeList listServiceTypes(@PathParam("clusterName") String clusterName);

  /**
   * Assigns the roles of the cluster's services to its hosts.
   */
  @PUT
  @Path("/{clusterName}/autoAssignRoles")
  void autoAssignRoles(@PathParam("clusterName") String clusterName);

  /**
   * Sets the configuration of the cluster's services from its hosts and roles.
   */
  @PUT
  @Path("/{clusterName}/autoConfigure")
  void autoConfigure(@PathParam("clusterName") String clusterName);
}
