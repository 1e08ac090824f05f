/*
 * Extends ClustersResourceV18 with a preUpgradeCheck command and a services locator that returns
 * ServicesResourceV30. RootResourceV30 mounts this type at /clusters.
 */
package com.wellerix.api.v30;

import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v18.ClustersResourceV18;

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
public interface ClustersResourceV30 extends ClustersResourceV18 {

  // This is a locator. For example, clusters/c1/services/s1/commands/solrConfigBackup binds
  // clusterName c1 here, and ServicesResourceV30 then takes serviceName s1.
  @Path("/{clusterName}/services")
  ServicesResourceV30 getServicesResource(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/preUpgradeCheck")
  ApiCommand preUpgradeCheckCommand(
      @PathParam("clusterName") String clusterName,
      ApiCdhUpgradeArgs args);
}
