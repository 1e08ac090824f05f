/*
 * Creates, lists, reads, updates and deletes peer entries keyed by peerName, and adds a POST that
 * runs a test against a named peer and returns an ApiCommand.
 */
package com.wellerix.api.v3;

import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCommand;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("CmPeersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface CmPeersResource {

  @GET
  @Path("/")
  ApiCmPeerList listPeers();

  // Creation uses the collection root, so no name comes from the path; the peer is taken entirely
  // from the JSON body.
  @POST
  @Path("/")
  ApiCmPeer createPeer(ApiCmPeer peer);

  @GET
  @Path("/{peerName}")
  ApiCmPeer readPeer(@PathParam("peerName") String peerName);

  @DELETE
  @Path("/{peerName}")
  ApiCmPeer deletePeer(@PathParam("peerName") String peerName);

  @PUT
  @Path("/{peerName}")
  ApiCmPeer updatePeer(@PathParam("peerName") String peerName, ApiCmPeer peer);

  // It sits under /{peerName}/commands/test, so it does not overlap the PUT and DELETE on
  // /{peerName}.
  @POST
  @Path("/{peerName}/commands/test")
  ApiCommand testPeer(@PathParam("peerName") String peerName);
}
