/*
 * Extends the version 41 clusters interface with a host listing that can return full host objects,
 * and a locator for the version 42 services resource.
 */
package com.wellerix.api.v42;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.v41.ClustersResourceV41;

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
public interface ClustersResourceV42 extends ClustersResourceV41 {

  @Path("/{clusterName}/services")
  ServicesResourceV42 getServicesResource(@PathParam("clusterName") String clusterName);

  // Same path and filters as the version 40 listHosts, but adds a view query parameter (default
  // "summary") and returns an ApiHostList instead of host references.
  @GET
  @Path("/{clusterName}/hosts")
  ApiHostList listHosts(
      @PathParam("clusterName") String clusterName,
      @QueryParam("configName") String configName,
      @QueryParam("configValue") String configValue,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);
}
