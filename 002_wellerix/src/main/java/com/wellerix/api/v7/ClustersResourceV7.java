/*
 * Extends the version 6 clusters resource with client configuration calls and a first-run command,
 * and narrows the services locator so that per-cluster service paths reach the version 7 service
 * interface.
 */
package com.wellerix.api.v7;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v6.ClustersResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.activation.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV7 extends ClustersResourceV6 {

  // Has no HTTP method, so JAX-RS treats it as a sub-resource locator and resolves the rest of the
  // path on the returned ServicesResourceV7.
  @Path("/{clusterName}/services")
  ServicesResourceV7 getServicesResource(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/deployClusterClientConfig")
  ApiCommand deployClusterClientConfig(
      @PathParam("clusterName") String clusterName,
      ApiHostRefList hostsToDeploy);

  @GET
  @Path("/{clusterName}/clientConfig")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  DataSource getClientConfig(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{name}/commands/firstRun")
  ApiCommand firstRun(@PathParam("name") String name);
}
