/*
 * Adds reading a single nameservice with a selectable data view to the V1 nameservices resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.v1.NameservicesResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("NameservicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface NameservicesResourceV11 extends NameservicesResource {

  // The nameservice name comes from the path. If view is not in the query string, the summary
  // default is converted to a DataView instead of null being passed.
  @GET
  @Path("/{nameservice}")
  ApiNameservice readNameservice(
      @PathParam("nameservice") String nameservice,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);
}
