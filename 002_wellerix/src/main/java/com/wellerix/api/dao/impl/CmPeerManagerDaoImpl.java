/*
 * Creates, reads, updates, deletes and lists peer records, which are keyed by name and peer type.
 * A missing type defaults to REPLICATION for lookup and creation. A replication peer is rejected
 * when its URL points at this server's own base URL. Changes go through operationsManager, and
 * results are mapped to API objects by modelFactory.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.CmPeerManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Base implementation of {@link CmPeerManagerDao} methods.
 */
public class CmPeerManagerDaoImpl extends ManagerDaoBase implements CmPeerManagerDao {
  protected CmPeerManagerDaoImpl(final DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * A null name throws at once, and an unknown name and type pair throws NoSuchElementException.
   */
  protected static DbCmPeer findCmPeer(CmfEntityManager cmfEM, String name, ApiCmPeerType type) {
    Preconditions.checkNotNull(name);
    CmPeerType peerType = toDbCmPeerType(type, CmPeerType.REPLICATION);
    DbCmPeer peer = cmfEM.findCmPeerByNameAndType(name, peerType);
    if (peer == null) {
      String msg = String.format("CM peer '%s' not found.", name);
      throw new NoSuchElementException(msg);
    }
    return peer;
  }

  /**
   * Maps API types to stored types, and returns defaultValue only when the type is null. Any enum
   * constant not listed here throws.
   */
  private static CmPeerType toDbCmPeerType(final ApiCmPeerType type, final CmPeerType defaultValue) {
    if (type == null) {
      return defaultValue;
    }
    switch (type) {
      case STATUS_AGGREGATION:
        return CmPeerType.STATUS_AGGREGATION;
      case REPLICATION:
        return CmPeerType.REPLICATION;
      default:
        throw new IllegalArgumentException("Invalid CM Peer type: " + type);
    }
  }

  @Override
  @TxCommit
  public ApiCmPeer createPeer(ApiCmPeer peerInfo, String username, String password) {
    Preconditions.checkNotNull(peerInfo);
    CmPeerType peerType = toDbCmPeerType(peerInfo.getType(), CmPeerType.REPLICATION);
    // Only replication peers are checked against this server's own address.
    if (peerType.equals(CmPeerType.REPLICATION)) {
      verifyReplicationPeer(peerInfo);
    }
    boolean createdRemoteUser = ApiModelFactory.isCreateUserForPeer(peerInfo);
    DbCmPeer dbPeer =
        new DbCmPeer(peerInfo.getName(), peerInfo.getUrl(), username, password, peerType,
            createdRemoteUser);
    dbPeer = operationsManager.createCmPeer(cmfEM, dbPeer);
    return modelFactory.newCmPeer(dbPeer, DataView.SUMMARY);
  }

  private void verifyReplicationPeer(ApiCmPeer peerInfo) {
    Preconditions.checkNotNull(peerInfo);
    try {
      URL peerUrl = new URL(peerInfo.getUrl());
      Preconditions.checkArgument(
          !(peerUrl.getProtocol().equals(cmBaseURL.getProtocol())
              && peerUrl.getHost().equals(cmBaseURL.getHost()) && peerUrl.getPort() == cmBaseURL
              .getPort()), "Cannot create a replication peer to self.");
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Invalid URL: " + peerInfo.getUrl());
    }
  }

  @Override
  @TxCommit
  public ApiCmPeer deletePeer(String peerName, ApiCmPeerType type, DataView view) {
    Preconditions.checkNotNull(peerName);
    DbCmPeer dbPeer = findCmPeer(cmfEM, peerName, type);
    // The API view is built before deletion, so the returned object still describes the removed
    // peer.
    ApiCmPeer apiPeer = modelFactory.newCmPeer(dbPeer, view);
    operationsManager.deleteCmPeer(cmfEM, dbPeer);
    return apiPeer;
  }

  @Override
  @TxReadOnly
  public ApiCmPeerList listPeers() {
    return listPeers(DataView.SUMMARY);
  }

  @Override
  @TxReadOnly
  public ApiCmPeerList listPeers(DataView dataView) {
    List<DbCmPeer> peers;
    // Clients on API version 11 or later see peers of every type. Older clients see replication
    // peers only.
    if (ApiVersionContext.getVersion() >= 11) {
      peers = cmfEM.findAllCmPeers();
    } else {
      peers = cmfEM.findCmPeersByType(CmPeerType.REPLICATION);
    }
    return modelFactory.newCmPeerList(peers, dataView);
  }

  @Override
  @TxReadOnly
  public ApiCmPeer readPeer(String peerName, ApiCmPeerType type, DataView view) {
    Preconditions.checkNotNull(peerName);
    DbCmPeer dbPeer = findCmPeer(cmfEM, peerName, type);
    return modelFactory.newCmPeer(dbPeer, view);
  }

  @Override
  @TxCommit
  public ApiCmPeer updatePeer(String peerName, ApiCmPeer peerInfo) {
    Preconditions.checkNotNull(peerName);
    Preconditions.checkNotNull(peerInfo);
    // The lookup treats a missing type as REPLICATION, but the type passed to updateCmPeer stays
    // null in that case rather than defaulting.
    DbCmPeer dbPeer = findCmPeer(cmfEM, peerName, peerInfo.getType());
    CmPeerType peerType = toDbCmPeerType(peerInfo.getType(), null);
    dbPeer =
        operationsManager.updateCmPeer(cmfEM, dbPeer, peerInfo.getName(), peerInfo.getUrl(),
            peerInfo.getUsername(), peerInfo.getPassword(), peerType);
    return modelFactory.newCmPeer(dbPeer, DataView.SUMMARY);
  }
}
