/*
 * Adds a peerType query parameter to reading, deleting and testing a peer by name, on top of the
 * base peers resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v3.CmPeersResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("CmPeersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface CmPeersResourceV11 extends CmPeersResource {

  // peerType has no @DefaultValue, so it is null when omitted. A supplied value is converted by
  // JAX-RS into the ApiCmPeerType enum.
  @GET
  @Path("/{peerName}")
  ApiCmPeer readPeer(
      @PathParam("peerName") String peerName,
      @QueryParam("peerType") ApiCmPeerType peerType);

  // DELETE and GET share the path /{peerName}, and the HTTP method decides which one runs.
  @DELETE
  @Path("/{peerName}")
  ApiCmPeer deletePeer(
      @PathParam("peerName") String peerName,
      @QueryParam("peerType") ApiCmPeerType peerType);

  // The test is a POST under /{peerName}/commands/test with no body, returning an ApiCommand.
  @POST
  @Path("/{peerName}/commands/test")
  ApiCommand testPeer(
      @PathParam("peerName") String peerName,
      @QueryParam("peerType") ApiCmPeerType peerType);
}
