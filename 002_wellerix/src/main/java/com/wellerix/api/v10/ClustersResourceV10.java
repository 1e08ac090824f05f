/*
 * Extends the V9 cluster endpoints with a rolling-upgrade command and points the services
 * sub-resource at the V10 interface.
 */
package com.wellerix.api.v10;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollingUpgradeServicesArgs;
import com.wellerix.api.v9.ClustersResourceV9;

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
public interface ClustersResourceV10 extends ClustersResourceV9 {

  // This is a sub-resource locator, since it has no HTTP method annotation. It is redeclared with
  // a narrower return type so that /{clusterName}/services exposes the V10 service methods.
  @Path("/{clusterName}/services")
  ServicesResourceV10 getServicesResource(@PathParam("clusterName") String clusterName);

  // clusterName comes from the path, and the unannotated args parameter is read from the JSON
  // body. The result is an ApiCommand.
  @POST
  @Path("/{clusterName}/commands/rollingUpgrade")
  ApiCommand rollingUpgrade(
      @PathParam("clusterName") String clusterName,
      ApiRollingUpgradeServicesArgs args);
}
