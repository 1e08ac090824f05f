/*
 * Lists parcels and routes single-parcel requests, by product and version, to ParcelResource.
 */
package com.wellerix.api.v3;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiParcelList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ParcelsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ParcelsResource {

  // A missing view query parameter falls back to summary.
  @GET
  @Path("/")
  ApiParcelList readParcels(@QueryParam("view") @DefaultValue("summary") DataView view);

  // Having no HTTP method annotation, this is a locator. For example,
  // products/X/versions/Y/commands/activate reaches ParcelResource.activateCommand with product X
  // and version Y.
  @Path("/products/{product}/versions/{version}")
  ParcelResource getParcelResource(
      @PathParam("product") String product,
      @PathParam("version") String version);
}
