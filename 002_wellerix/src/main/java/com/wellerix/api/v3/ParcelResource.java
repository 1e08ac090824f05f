/*
 * Serves one parcel: a GET on the root returns an ApiParcel, and each POST under /commands returns
 * an ApiCommand. No method takes a product or version, so the instance handed out by
 * ParcelsResource.getParcelResource must already be bound to one parcel.
 */
package com.wellerix.api.v3;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiParcel;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ParcelResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ParcelResource {

  @GET
  @Path("/")
  ApiParcel readParcel();

  // Every command endpoint in this interface takes no request body and no parameters.
  @POST
  @Path("/commands/startDownload")
  ApiCommand startDownloadCommand();

  @POST
  @Path("/commands/cancelDownload")
  ApiCommand cancelDownloadCommand();

  @POST
  @Path("/commands/removeDownload")
  ApiCommand removeDownloadCommand();

  @POST
  @Path("/commands/startDistribution")
  ApiCommand startDistributionCommand();

  @POST
  @Path("/commands/cancelDistribution")
  ApiCommand cancelDistributionCommand();

  @POST
  @Path("/commands/startRemovalOfDistribution")
  ApiCommand startRemovalOfDistributionCommand();

  @POST
  @Path("/commands/activate")
  ApiCommand activateCommand();

  @POST
  @Path("/commands/deactivate")
  ApiCommand deactivateCommand();
}
