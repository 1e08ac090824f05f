/*
 * Version 4 clusters resource: a services locator typed to ServicesResourceV4, and a POST command
 * that does a rolling restart of a whole cluster.
 */
package com.wellerix.api.v4;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollingRestartClusterArgs;
import com.wellerix.api.v3.ClustersResourceV3;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV4 extends ClustersResourceV3 {

  // @Override confirms that the version 3 interface declares this locator; only the return type is
  // narrowed.
  @Override
  @Path("/{clusterName}/services")
  ServicesResourceV4 getServicesResource(@PathParam("clusterName") String clusterName);

  // The cluster comes from the path and the restart arguments come from the JSON body.
  @POST
  @Path("/{clusterName}/commands/rollingRestart")
  ApiCommand rollingRestart(@PathParam("clusterName") String clusterName,
      ApiRollingRestartClusterArgs args);
}
