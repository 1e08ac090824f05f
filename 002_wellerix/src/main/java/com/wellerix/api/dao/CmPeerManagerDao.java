/*
 * Creates, lists, reads, updates and deletes peer records. Reads and deletes locate a peer by name
 * plus peer type, creation takes a username and password with the peer, and listing works with or
 * without a DataView.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;

public interface CmPeerManagerDao {
  ApiCmPeer createPeer(ApiCmPeer peer,
                       String username,
                       String password);

  ApiCmPeer deletePeer(String peerName,
                       ApiCmPeerType peerType,
                       DataView view);

  ApiCmPeerList listPeers(DataView view);

  ApiCmPeerList listPeers();

  ApiCmPeer readPeer(String peerName,
                     ApiCmPeerType peerType,
                     DataView view);

  ApiCmPeer updatePeer(String peerName,
                       ApiCmPeer peer);
}
