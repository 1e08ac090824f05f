package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ApiModelFactory;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v3.CmPeersResource;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the CmPeersResource.
 */
public class CmPeersResourceImpl implements CmPeersResource {

  private static final Logger LOG =
      LoggerFactory.getLogger(CmPeersResourceImpl.class);

  protected final DAOFactory daoFactory;
  protected final SslHelper sslHelper;

  public CmPeersResourceImpl(DAOFactory daoFactory, SslHelper sslHelper) {
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }

  /**
   * Deletes a remote user from a peer. Eats the exception if there's an error deleting the user,
   * only logging it.
   *
   * @param remote The API client.
   * @param username The remote user to delete.
   */
  protected void deleteRemoteUser(ApiClient remote, String username) {
    try {
      remote.getRootV1().getUsersResource().deleteUser(username);
    } catch (Exception e) {
      LOG.info("Error deleting remote user.", e);
    }
  }

  /**
   * Checks that both remote username and password are set.
   * @param peer The peer to check.
   */
  private void checkCredentialsPresent(ApiCmPeer peer) {
    Preconditions.checkArgument(peer.getUsername() != null, "Remote username must be provided.");
    Preconditions.checkArgument(peer.getPassword() != null, "Remote password must be provided.");
  }

  /**
   * Creates a remote user that grants admin access to this CM to the remote BDR. This method
   * is throttled to only retry once upon failure.
   *
   * @param remote The API client.
   * @param credentials The credentials to use.
   */
  private void createCredentials(ApiClient remote, String[] credentials) {
    // Two attempts in total: a failed create regenerates a new random name and password once, and
    // a second failure is logged and rethrown.
    int tries = 2;
    do {
      --tries;
      // The random suffix keeps each generated remote username unique, so a retry never collides
      // with a user left by the first attempt.
      credentials[0] = "__cloudera_internal_user__" + UUID.randomUUID().toString();
      // Two concatenated random UUIDs give a long password that is never shown to a person.
      credentials[1] = UUID.randomUUID().toString() + UUID.randomUUID().toString();

      try {
        ApiUserList users = new ApiUserList();
        ApiUser user = new ApiUser();
        user.setName(credentials[0]);
        user.setPassword(credentials[1]);
        users.add(user);

        remote.getRootV1().getUsersResource().createUsers(users);
      } catch (WebApplicationException e) {
        if (tries == 0) {
          LOG.warn("Failed to create remote user.", e);
          throw e;
        } else if (tries > 0) {
          continue;
        }
      }
      break;
    } while (true);
  }

  /**
   * Checks if version specific fields in ApiCmPeer is supported. Throws
   * {@link IllegalArgumentException} if version is prior to v11 and the field is set.
   */
  private void checkPeerVersionSpecificFields(ApiCmPeer peerInfo) {
    Preconditions.checkNotNull(peerInfo);
    Preconditions.checkArgument(
        peerInfo.getType() == null || ApiVersionContext.getVersion() >= 11,
        "Peer type should not be set when invoking end points prior to v11.");
    Preconditions.checkArgument(
        peerInfo.getClouderaManagerCreatedUser() == null || ApiVersionContext.getVersion() >= 11,
        "Field 'clouderaManagerCreatedUser' should not be set when invoking end points prior to v11.");
  }

  /**
   * Checks if the version of the remote Cloudera Manager is at least 11, which is required
   * for status aggregation. Throws {@link IllegalArgumentException} if the remote version
   * cannot be parsed or is too old.
   */
  private void checkAggregationPeerVersion(ApiClient remote, ApiCmPeer peer) {
    Preconditions.checkNotNull(remote);
    Preconditions.checkNotNull(peer);
    // A missing version endpoint (NotFoundException) leaves these defaults, so the remote counts
    // as v1 and fails the version-11 check below.
    String versionStr = "v1"; // Assumed when the remote has no version endpoint.
    int version = 1;
    try {
      versionStr = remote.getCurrentVersion();
      // Strips the leading "v", e.g. "v11" parses to 11; any text after the first character that
      // is not an integer raises NumberFormatException.
      version = Integer.parseInt(versionStr.substring(1));
    } catch (NotFoundException e) {
      // pass
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(I18n.t(
          "error.peers.status.invalidVersion", versionStr, peer.getUrl()));
    }
    if (version < 11) {
      throw new IllegalArgumentException(I18n.t(
          "error.peers.status.unsupportedVersion", peer.getUrl(), versionStr));
    }
  }

  @Override
  public ApiCmPeerList listPeers() {
    return daoFactory.newCmPeerManager().listPeers();
  }

  @Override
  public ApiCmPeer createPeer(ApiCmPeer peer) {
    Preconditions.checkArgument(peer.getName() != null, "Peer name must be provided.");
    Preconditions.checkArgument(peer.getUrl() != null, "Peer URL must be provided.");
    checkCredentialsPresent(peer);

    checkPeerVersionSpecificFields(peer);

    // A peer that is not STATUS_AGGREGATION, including one with no type, must leave
    // clouderaManagerCreatedUser null or true; only explicit false is rejected.
    Preconditions.checkArgument(peer.getType() == ApiCmPeerType.STATUS_AGGREGATION ||
        peer.getClouderaManagerCreatedUser() != Boolean.FALSE,
        "REPLICATION peer should not have 'clouderaManagerCreatedUser' set to false.");

    // Runs before any remote client is opened, so a duplicate name and type fails without
    // contacting the remote.
    checkIfSamePeerExists(peer);

    ApiClient remote = null;
    boolean createRemoteUser = ApiModelFactory.isCreateUserForPeer(peer);
    // A remote client is needed either to check the aggregation peer's version or to create the
    // remote user; otherwise remote stays null.
    boolean createRemoteClient = ApiCmPeerType.STATUS_AGGREGATION.equals(peer.getType()) ||
                                 createRemoteUser;

    if (createRemoteClient) {
      remote = ApiClient.forBdr(peer, sslHelper);
    }

    ApiCmPeer peerCreated = null;
    try {
      if (ApiCmPeerType.STATUS_AGGREGATION.equals(peer.getType())) {
        checkAggregationPeerVersion(remote, peer);
      }

      // Index 0 holds the username and index 1 the password, filled either by generation or from
      // the request.
      String[] credentials = new String[2];
      if (createRemoteUser) {
        createCredentials(remote, credentials);
      } else {
        credentials[0] = peer.getUsername();
        credentials[1] = peer.getPassword();
      }

      try {
        peerCreated = daoFactory.newCmPeerManager().createPeer(peer, credentials[0], credentials[1]);
      } catch (RuntimeException re) {
        // Removes the generated remote user so a failed local save leaves no orphan account on the
        // peer.
        if (createRemoteUser) {
          deleteRemoteUser(remote, credentials[0]);
        }
        throw re;
      }
    } catch (RuntimeException e) {
      // Translate the failure into a more appropriate exception for the client.
      handleRemoteException(peer.getUrl(), e);
    } finally {
      // Runs on every path, including when remote is still null.
      IOUtils.closeQuietly(remote);
    }
    return peerCreated;
  }

  /**
   * Checks if the same peer exists.
   */
  private void checkIfSamePeerExists(ApiCmPeer peer) {
    String peerName = peer.getName();
    // A peer with no type is treated as REPLICATION for the duplicate check.
    ApiCmPeerType type = ApiCmPeerType.REPLICATION;
    if (peer.getType() != null) {
      type = peer.getType();
    }
    try {
      // Finding the peer means a duplicate, so this throws; only NoSuchElementException from the
      // lookup counts as absent.
      daoFactory.newCmPeerManager().readPeer(peerName, type, DataView.SUMMARY);
      throw new IllegalArgumentException(I18n.t(
          "error.peers.status.duplicate", peer.getName(), type.toString()));
    } catch (NoSuchElementException e) {
      // That's good.
    }
  }

  /**
   * Returns true if the exception class, or its parent/ancestor exceptions (delegating targets)
   * has the specified exception class.
   * @param e exception to test
   * @param expectedExceptionClass exception class to test
   * @return true if the specified exception or its parent exceptions have matching classes.
   */
  private boolean isExceptionCausedBy(Exception e, Class<?> expectedExceptionClass) {
    // ExceptionUtils.indexOfThrowable matches only the exact class, not subclasses, along the
    // cause chain.
    if (e.getClass().equals(expectedExceptionClass)) {
      return true;
    }
    return ExceptionUtils.indexOfThrowable(e, expectedExceptionClass) >= 0;
  }

  @Override
  public ApiCmPeer readPeer(String peerName) {
    return daoFactory.newCmPeerManager().readPeer(peerName, ApiCmPeerType.REPLICATION,
        DataView.SUMMARY);
  }

  @Override
  public ApiCmPeer deletePeer(String peerName) {
    // FULL view is read so the stored username is available to delete the matching remote user.
    ApiCmPeer peer = daoFactory.newCmPeerManager().deletePeer(peerName, ApiCmPeerType.REPLICATION,
        DataView.FULL);
    // Remove the remote user this CM created for the peer.
    if (ApiModelFactory.isCreateUserForPeer(peer)) {
      ApiClient remote = ApiClient.forBdr(peer, sslHelper);
      try {
        deleteRemoteUser(remote, peer.getUsername());
      } finally {
        IOUtils.closeQuietly(remote);
      }
    }
    // Scrubbing the credentials.
    peer.setUsername(null);
    peer.setPassword(null);
    return peer;
  }

  @Override
  public ApiCmPeer updatePeer(String peerName, ApiCmPeer peer) {
    checkPeerVersionSpecificFields(peer);
    // A request with no type passes null here; how that lookup resolves is left to the peer
    // manager.
    ApiCmPeer current = daoFactory.newCmPeerManager().readPeer(peerName,
        peer.getType(), DataView.FULL);

    // clouderaManagerCreatedUser field is immutable.
    if (peer.getClouderaManagerCreatedUser() != null) {
      Preconditions.checkArgument(Objects.equal(current.getClouderaManagerCreatedUser(),
          peer.getClouderaManagerCreatedUser()), "Field clouderaManagerCreatedUser is immutable.");
    }

    // If the URL changed, new credentials are required. Otherwise, keep the current URL.
    boolean changeUrl = peer.getUrl() != null && !current.getUrl().equals(peer.getUrl());
    if (changeUrl) {
      checkCredentialsPresent(peer);
    } else {
      peer.setUrl(current.getUrl());
    }

    ApiCmPeer newPeer = null;
    ApiClient remote = null;
    // A new remote user is made only when the request supplies a username and the stored peer used
    // a CM-created user.
    boolean createNewRemoteUser = peer.getUsername() != null &&
                                  ApiModelFactory.isCreateUserForPeer(current);
    boolean checkAggregatePeerVersion = changeUrl &&
                                        ApiCmPeerType.STATUS_AGGREGATION.equals(peer.getType());
    if (createNewRemoteUser || checkAggregatePeerVersion) {
      // The client targets the new URL when it changed, since the new user must live on the new
      // peer.
      remote = ApiClient.forBdr(peer, sslHelper);
    }

    try {
      if (checkAggregatePeerVersion) {
        checkAggregationPeerVersion(remote, peer);
      }
      String[] credentials = new String[2];
      if (createNewRemoteUser) {
        createCredentials(remote, credentials);
        peer.setUsername(credentials[0]);
        peer.setPassword(credentials[1]);
      }

      try {
        newPeer = daoFactory.newCmPeerManager().updatePeer(peerName, peer);
      } catch (RuntimeException re) {
        // If we created a new remote user, delete it before failing and letting the error
        // propagate out.
        if (createNewRemoteUser) {
          deleteRemoteUser(remote, credentials[0]);
        }
        throw re;
      }

      // Everything is set. Now we discard the current credentials.
      if (createNewRemoteUser) {
        // The old user lives on the old host, so a client for the stored peer is opened to delete
        // it.
        if (!current.getUrl().equals(peer.getUrl())) {
          // Tearing down the current client if we've changed the URL.
          IOUtils.closeQuietly(remote);

          // Only create a new remote when the URL differs (since no change in URL
          // would imply the same credentials).
          remote = ApiClient.forBdr(current, sslHelper);
        }

        // The old remote user is deleted only after the update succeeds, so a failure never leaves
        // the peer without working credentials.
        deleteRemoteUser(remote, current.getUsername());
      }
    } catch (RuntimeException e) {
      // Translate the failure into a more appropriate exception for the client.
      handleRemoteException(peer.getUrl(), e);
    } finally {
      // Closes whichever client is current, the new-URL one or its replacement for the old URL.
      IOUtils.closeQuietly(remote);
    }
    return newPeer;
  }

  @Override
  public ApiCommand testPeer(String peerName) {
    return daoFactory.newCommandManager().issueGlobalCommand(
        "CMPeerTest",
        BasicCmdArgs.of(peerName, ApiCmPeerType.REPLICATION.toString()));
  }

  /**
   * Handle an exception that was thrown when trying to connect to the peer.
   *
   * @param peerUrl The url of the peer.
   * @param e the Exception to handle.
   */
  private void handleRemoteException(String peerUrl, RuntimeException e) {
    // Test if the exception is caused by an unknown host so that we can
    // return a more appropriate exception to the client.
    if (isExceptionCausedBy(e, UnknownHostException.class)) {
      // Checked first and along the whole cause chain, since the unknown host is usually wrapped
      // in other exceptions.
      throw new IllegalArgumentException(I18n.t("error.peers.status.unknownHost", peerUrl));
    }
    // Test if the exception is caused by a server that does not recognize the supplied
    // credentials so that we can return a more appropriate exception to the client.
    if (e instanceof NotAuthorizedException) {
      throw new IllegalArgumentException(I18n.t("error.peers.status.wrongCredential", peerUrl));
    }
    // Test if the exception is caused by the designated user not being allowed access.
    if (e instanceof ClientErrorException
        && ((ClientErrorException) e).getResponse().getStatus()
            == Response.Status.FORBIDDEN.getStatusCode()) {
      // A 403 means the credentials were accepted but the user lacks the needed role on the peer.
      throw new IllegalArgumentException(I18n.t("error.peers.status.forbidden"));
    }
    // Most likely the URL is a wrong endpoint.
    throw new IllegalArgumentException(I18n.t("error.peers.status.otherServer", peerUrl));
  }
}
