/*
 * Narrows the roles, nameservices and replications locators to their V11 interfaces, and adds
 * reading one service with a data view, on top of the V10 services resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v10.ServicesResourceV10;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV11 extends ServicesResourceV10 {

  // The service name from the path scopes the roles before the roles resource handles the rest of
  // the URL.
  @Path("/{serviceName}/roles")
  RolesResourceV11 getRolesResource(@PathParam("serviceName") String serviceName);

  // Returns V11 nameservices, whose single-item read accepts a view.
  @Path("/{serviceName}/nameservices")
  NameservicesResourceV11 getNameservicesResource(@PathParam("serviceName") String serviceName);

  // view defaults to summary when the query parameter is absent.
  @GET
  @Path("/{serviceName}")
  ApiService readService(
      @PathParam("serviceName") String serviceName,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // Returns V11 replications, which adds per-schedule diagnostic collection.
  @Path("/{serviceName}/replications")
  ReplicationsResourceV11 getReplicationsResource(@PathParam("serviceName") String serviceName);
}
