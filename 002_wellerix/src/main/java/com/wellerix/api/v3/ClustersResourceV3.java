/*
 * Extends the V2 clusters interface with locators for services, parcels and host templates. It
 * also adds endpoints that list, add and remove a cluster's hosts as ApiHostRef values.
 */
package com.wellerix.api.v3;

import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v2.ClustersResourceV2;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV3 extends ClustersResourceV2 {

  @Path("/{clusterName}/services")
  ServicesResourceV3 getServicesResource(@PathParam("clusterName") String clusterName);

  @Path("/{clusterName}/parcels")
  ParcelsResource getParcelsResource(@PathParam("clusterName") String clusterName);

  @Path("/{clusterName}/hostTemplates")
  HostTemplatesResource getHostTemplatesResource(@PathParam("clusterName") String clusterName);

  @GET
  @Path("/{clusterName}/hosts")
  ApiHostRefList listHosts(@PathParam("clusterName") String clusterName);

  // GET and POST share /{clusterName}/hosts, and the HTTP method picks the handler; the body here
  // is the list of hosts to add.
  @POST
  @Path("/{clusterName}/hosts")
  ApiHostRefList addHosts(@PathParam("clusterName") String clusterName, ApiHostRefList hostList);

  // Removes one host by hostId; the DELETE below acts on the whole list and differs only in
  // lacking the hostId segment.
  @DELETE
  @Path("/{clusterName}/hosts/{hostId}")
  ApiHostRef removeHost(
      @PathParam("clusterName") String clusterName,
      @PathParam("hostId") String hostId);

  @DELETE
  @Path("/{clusterName}/hosts")
  ApiHostRefList removeAllHosts(@PathParam("clusterName") String clusterName);
}
