/*
 * Adds exporting a cluster as a template and listing its DFS services to the V11 clusters
 * resource.
 */
package com.wellerix.api.v12;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v11.ClustersResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV12 extends ClustersResourceV11 {

  // A GET whose boolean query flag exportAutoConfig is false when absent. It returns an
  // ApiClusterTemplate, the same type that the V12 import command accepts.
  @GET
  @Path("/{clusterName}/export")
  ApiClusterTemplate export(
      @PathParam("clusterName") String clusterName,
      @QueryParam("exportAutoConfig") @DefaultValue("false") boolean exportAutoConfig);

  // view defaults to summary, and the call returns an ApiServiceList for the named cluster.
  @GET
  @Path("/{clusterName}/dfsServices")
  ApiServiceList listDfsServices(
      @PathParam("clusterName") String clusterName,
      @QueryParam("view") @DefaultValue("summary") DataView view);
}
