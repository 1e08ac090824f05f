/*
 * Version 11 peers resource that adds a peer type to read, delete and test. Delete first removes
 * the stored peer. When the model factory reports that a user was created for that peer, it
 * connects to the peer with an ApiClient to remove the remote user. Credentials are then blanked
 * on the returned peer. Test issues a global CMPeerTest command with the peer name and type.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiClient;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ApiModelFactory;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v11.CmPeersResourceV11;
import com.wellerix.api.v3.impl.CmPeersResourceImpl;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;

import org.apache.commons.io.IOUtils;

public class CmPeersResourceV11Impl extends CmPeersResourceImpl
implements CmPeersResourceV11 {
  protected CmPeersResourceV11Impl() {
    this(null, null);
  }

  public CmPeersResourceV11Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ApiCmPeer readPeer(String peerName, ApiCmPeerType peerType) {
    return daoFactory.newCmPeerManager().readPeer(peerName, peerType,
        DataView.SUMMARY);
  }

  @Override
  public ApiCmPeer deletePeer(String peerName, ApiCmPeerType peerType) {
    // The full view is read here, unlike readPeer's summary, because the peer's username and
    // connection details are used below.
    ApiCmPeer peer = daoFactory.newCmPeerManager().deletePeer(
        peerName, peerType, DataView.FULL);

    boolean createdRemoteUser = ApiModelFactory.isCreateUserForPeer(peer);

    // try to delete the remote user
    if (createdRemoteUser) {
      ApiClient remote = new ApiClient(peer, sslHelper);
      // The finally block closes the client whether or not the remote delete throws. An exception
      // from deleteRemoteUser still propagates, after the local delete has already happened.
      try {
        deleteRemoteUser(remote, peer.getUsername());
      } finally {
        IOUtils.closeQuietly(remote);
      }
    }

    // censor auth fields
    peer.setUsername(null);
    // Clearing both fields keeps credentials out of the response.
    peer.setPassword(null);

    return peer;
  }

  @Override
  public ApiCommand testPeer(String peerName, ApiCmPeerType peerType) {
    // With no type given the test defaults to REPLICATION, so a null peerType sends REPLICATION's
    // string form.
    String typeStr = ApiCmPeerType.REPLICATION.toString();
    if (peerType != null) {
      typeStr = peerType.toString();
    }

    return daoFactory.newCommandManager().issueGlobalCommand(
        "CMPeerTest", BasicCmdArgs.of(peerName, typeStr));
  }
}
