/*
 * Extends ClustersResourceV30, mounted at /clusters by RootResourceV31, with expireLogs and
 * perfInspector commands. It also overrides getServicesResource so that /{clusterName}/services
 * yields ServicesResourceV31 instead of ServicesResourceV30.
 */
package com.wellerix.api.v31;

import com.wellerix.api.model.ApiClusterPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v30.ClustersResourceV30;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV31 extends ClustersResourceV30 {

  @Path("/{clusterName}/services")
  ServicesResourceV31 getServicesResource(@PathParam("clusterName") String clusterName);

  // days is a boxed Long without a default, so an absent parameter gives null. A non-numeric value
  // such as days=ten fails conversion, which JAX-RS reports as 404.
  @POST
  @Path("/{clusterName}/commands/expireLogs")
  ApiCommand expireLogs(
      @PathParam("clusterName") String clusterName,
      @QueryParam("days") Long days);

  @POST
  @Path("/{clusterName}/commands/perfInspector")
  ApiCommand perfInspectorCommand(
      @PathParam("clusterName") String clusterName,
      ApiClusterPerfInspectorArgs args);
}
