/*
 * Extends the version 33 clusters interface with three endpoints under /{clusterName}: a filtered
 * host listing, a command that deploys client configs and refreshes, and a listing of HDFS upgrade
 * domains.
 */
package com.wellerix.api.v40;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHdfsUpgradeDomainList;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v33.ClustersResourceV33;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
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
public interface ClustersResourceV40 extends ClustersResourceV33 {

  // configName and configValue have no default, so each is null when left out of the query; how a
  // null filter is handled is up to the implementation.
  @GET
  @Path("/{clusterName}/hosts")
  ApiHostRefList listHosts(
      @PathParam("clusterName") String clusterName,
      @QueryParam("configName") String configName,
      @QueryParam("configValue") String configValue);

  @POST
  @Path("/{clusterName}/commands/deployClientConfigsAndRefresh")
  ApiCommand deployClientConfigsAndRefresh(@PathParam("clusterName") String clusterName);

  @GET
  @Path("/{clusterName}/upgradeDomains")
  ApiHdfsUpgradeDomainList listUpgradeDomains(@PathParam("clusterName") String clusterName);
}
