package com.wellerix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.test.ApiTestServer;
import com.wellerix.api.v11.CmPeersResourceV11;
import com.wellerix.api.v3.CmPeersResource;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.cxf.helpers.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Shared peer tests run against a second, remote API server that is started once per class.
 */
public abstract class CmPeersResourceBaseTest extends ApiBaseTest {

  protected static ApiTestServer REMOTE_SERVER;
  protected static CurrentUserManagerMock remoteUserMgr;
  /**
   * This only names the flag handed to checkUrlErrors; !isUpdate selects the create path.
   */
  private static boolean isUpdate = true;

  @BeforeClass
  public static void setupRemote() throws IOException {
    remoteUserMgr = new CurrentUserManagerMock();
    REMOTE_SERVER = new ApiTestServer(remoteUserMgr, fm, ctx);
    REMOTE_SERVER.start();
  }

  @AfterClass
  public static void stopRemote() {
    if (REMOTE_SERVER != null) {
      REMOTE_SERVER.stop();
    }
  }

  @After
  public void cleanup() {
    cleanDatabase();
    // The remote user role is reset, since some tests downgrade it to ROLE_USER.
    remoteUserMgr.reset();
  }

  protected static ApiCmPeer newApiCmPeer(String name, String url, ApiCmPeerType type,
      String username, String password, Boolean createdRemoteUser) {
    ApiCmPeer peer = new ApiCmPeer();
    peer.setName(name);
    peer.setUrl(url);
    peer.setType(type);
    peer.setUsername(username);
    peer.setPassword(password);
    peer.setClouderaManagerCreatedUser(createdRemoteUser);
    return peer;
  }

  protected static void verifyUserExistence(boolean shouldExist, String username) {
    DAOFactory daoFactory = ScmDAOFactory.getSingleton();
    boolean exception = false;
    try {
      daoFactory.newUserManager().getUser(username);
    } catch (NoSuchElementException ex) {
      // Exception thrown
      exception = true;
    }
    // Fails when the outcome does not match shouldExist. If shouldExist is true, the test fails
    // when the lookup threw; if false, it fails when the lookup did not throw.
    if (!shouldExist ^ exception) {
      // If shouldExist = true, verifies the user exists.
      // If shouldExist = false, verifies the user does not exist.
      fail();
    }
  }

  /**
   * Return a test CmPeersResource proxy to determine the API version.
   */
  protected abstract CmPeersResource getPeerResourceProxy();

  /**
   * Get a test peer object.
   */
  protected abstract ApiCmPeer getTestPeer(String name);

  /**
   * The caller must pass a peer that does not exist yet; it is created, tested, updated and
   * deleted here. At the end no peers may remain.
   */
  protected void testPeerCrudOperations(ApiCmPeer peer, CmPeersResource proxy)
      throws IOException {
    Preconditions.checkNotNull(peer);
    Preconditions.checkNotNull(proxy);

    proxy.createPeer(peer);

    // Verifies the full values of the ApiCmPeer.
    DAOFactory daoFactory = ScmDAOFactory.getSingleton();
    // Reading the peer in full view returns the stored credentials, which name the created bridge
    // user.
    ApiCmPeer fullPeer = daoFactory.newCmPeerManager()
        .readPeer(peer.getName(), peer.getType(), DataView.FULL);

    // verify that the CM bridge user was created for the peer
    verifyUserExistence(true, fullPeer.getUsername());

    ApiCommand cmd = null;
    // Status-aggregation peers need the V11 call, which also takes the type. The proxy must then
    // be a CmPeersResourceV11, or the cast throws.
    if (ApiCmPeerType.STATUS_AGGREGATION.equals(peer.getType())) {
      cmd = ((CmPeersResourceV11) proxy).testPeer(peer.getName(), peer.getType());
    } else {
      cmd = proxy.testPeer(peer.getName());
    }

    // The test command passes whether it is still running or has already succeeded.
    assertTrue(cmd.isActive() || cmd.getSuccess());

    // verify that the test call did not change the username/password
    ApiCmPeer newFullPeer = daoFactory.newCmPeerManager()
        .readPeer(peer.getName(), peer.getType(), DataView.FULL);
    assertEquals(fullPeer.getUsername(), newFullPeer.getUsername());
    assertEquals(fullPeer.getPassword(), newFullPeer.getPassword());

    // verify that reading a list of full peers has the correct username/passwords
    ApiCmPeerList newFullPeers = daoFactory.newCmPeerManager().listPeers(DataView.FULL);
    // Taking index 0 assumes this peer is the only one stored.
    newFullPeer = newFullPeers.get(0);
    assertEquals(fullPeer.getUsername(), newFullPeer.getUsername());
    assertEquals(fullPeer.getPassword(), newFullPeer.getPassword());

    // verify that reading a list of summary peers has username/password removed
    newFullPeers = daoFactory.newCmPeerManager().listPeers();
    newFullPeer = newFullPeers.get(0);
    // The summary view must strip credentials.
    assertEquals(null, newFullPeer.getUsername());
    assertEquals(null, newFullPeer.getPassword());

    // spin up a new webserver to test url, username, and password changes
    ApiTestServer server2 =
        new ApiTestServer(currentUserMgr, fm, ctx);
    // A second server gives the peer a new reachable URL to update to.
    server2.start();

    try {
      // now that we've created it, let's update it
      peer.setUrl(server2.getUrl());
      peer.setUsername("admin");
      // Changing the URL needs both a username and a password; a null password must be rejected.
      peer.setPassword(null);

      // If we try to change the URL without a username/password pair, we should error.
      try {
        proxy.updatePeer(peer.getName(), peer);
        fail("Should fail to update URL without a password.");
      } catch (BadRequestException ex) {}

      peer.setPassword("admin");
      ApiCmPeer test = proxy.updatePeer(peer.getName(), peer);
      assertEquals(peer, test);

      // We changed the URL, username, and password, so check that the CM bridge user was replaced
      verifyUserExistence(false, fullPeer.getUsername());
      fullPeer = daoFactory.newCmPeerManager()
          .readPeer(peer.getName(), peer.getType(), DataView.FULL);
      verifyUserExistence(true, fullPeer.getUsername());

      if (ApiCmPeerType.STATUS_AGGREGATION.equals(peer.getType())) {
        test = ((CmPeersResourceV11) proxy).deletePeer(peer.getName(), peer.getType());
      } else {
        test = proxy.deletePeer(peer.getName());
      }

      assertEquals(peer, test);
      assertEquals(0, proxy.listPeers().size());

      // Check that the CM bridge user was removed.
      verifyUserExistence(false, fullPeer.getUsername());
    } finally {
      // Stop the second server.
      server2.stop(false);
    }
  }

  @Test
  public void testBaseErrorCase() {
    CmPeersResource proxy = getPeerResourceProxy();

    try {
      // Attempt to fetch a non-existent peer
      proxy.readPeer("does_not_exist");
      fail("Should fail to fetch non-existent peer.");
    } catch (NotFoundException ex) {
      // expected
    }

    try {
      // Attempt to delete a non-existent peer
      proxy.deletePeer("does_not_exist");
      fail("Should fail to delete non-existent peer.");
    } catch (NotFoundException ex) {
      // expected
    }

    try {
      // add a peer
      ApiCmPeer peer = new ApiCmPeer();
      peer.setName("peer1");
      peer.setUrl("invalid_url");
      peer.setUsername("admin");
      peer.setPassword("admin");
      proxy.createPeer(peer);
      fail("Should fail to create peer with invalid URL.");
    } catch (BadRequestException ex) {
      // expected
    }
  }

  /**
   * Test replication peer error localization.
   */
  @Ignore
  @Test
  public void testCreatePeerErrorLocalization() throws IOException {
    CmPeersResource proxy = getPeerResourceProxy();
    ApiCmPeer peerToCreate = getTestPeer("peer1");

    // create the base peer
    // Attempt to create a duplicate peer
    checkDuplicatePeer(proxy, peerToCreate);

    // repeat with default type
    peerToCreate.setName("peer2");
    peerToCreate.setType(null);
    checkDuplicatePeer(proxy, peerToCreate);

    // create peers with unreachable URLs
    ApiCmPeer peerToCreate3 = getTestPeer("peer3");
    checkUrlErrors(proxy, peerToCreate3, !isUpdate);

    // repeat with default type
    peerToCreate3.setType(null);
    checkUrlErrors(proxy, peerToCreate3, !isUpdate);

    // create a peer as a non-admin
    ApiCmPeer peerToCreate4 = getTestPeer("peer4");
    remoteUserMgr.setUserRole(UserRole.ROLE_USER);
    try {
      proxy.createPeer(peerToCreate4);
      fail();
    } catch (BadRequestException ex) {
      exceptionContainsString(ex, "error.peers.status.forbidden");
    }
  }

  /**
   * Test replication peer update localization.
   */
  @Ignore
  @Test
  public void testUpdatePeerErrorLocalization() throws IOException {
    CmPeersResource proxy = getPeerResourceProxy();
    String peerName = "peer1";
    ApiCmPeer peer = getTestPeer(peerName);
    proxy.createPeer(peer);

    checkUrlErrors(proxy, peer, isUpdate);

    // remote user is not a super user
    remoteUserMgr.setUserRole(UserRole.ROLE_USER);
    // update the peer (need this to be a super user)
    peer = getTestPeer(peerName);
    try {
      proxy.updatePeer(peerName, peer);
      fail();
    } catch (BadRequestException ex) {
      exceptionContainsString(ex, "error.peers.status.forbidden");
    }
  }

  // parse the exception and look for the msg in the string.
  private void exceptionContainsString(BadRequestException ex, String msg,
      String... msgArgs) throws IOException {
    String errorMsg = IOUtils.readStringFromStream((InputStream) ex.getResponse()
        .getEntity());
    String expectedErrorMsg = I18n.t(msg, msgArgs);
    assertTrue(String.format("expected: %s, actual: %s", expectedErrorMsg, errorMsg),
        errorMsg.contains(expectedErrorMsg));
  }

  private void checkDuplicatePeer(CmPeersResource proxy, ApiCmPeer peerToCreate)
      throws IOException {
    // create the peer
    proxy.createPeer(peerToCreate);
    
    // The server treats a null type as REPLICATION, and the expected error message names that
    // type.
    ApiCmPeerType type = ApiCmPeerType.REPLICATION;
    if (peerToCreate.getType() != null) {
      type = peerToCreate.getType();
    }
    
    // Attempt to create a duplicate peer
    try {
      proxy.createPeer(peerToCreate);
      fail();
    } catch (BadRequestException ex) {
      exceptionContainsString(ex, "error.peers.status.duplicate",
          peerToCreate.getName(), type.toString());
    }
  }

  private void checkUrlErrors(CmPeersResource proxy, ApiCmPeer peer, boolean isUpdate)
      throws IOException {
    // test if the url does not exists
    peer.setUrl(REMOTE_SERVER.getUrl().replace("localhost", "unknown"));
    try {
      if (isUpdate) {
          proxy.updatePeer(peer.getName(), peer);
      } else {
          proxy.createPeer(peer);
      }
          
      fail();
    } catch (BadRequestException ex) {
      String errorMsg = IOUtils.readStringFromStream((InputStream) ex.getResponse()
          .getEntity());
      String expectedErrorMsg =
          I18n.t("error.peers.status.unknownHost", new String[] {peer.getUrl()});
      assertTrue(String.format("expected: %s, actual: %s", expectedErrorMsg, errorMsg),
          errorMsg.contains(expectedErrorMsg));
    }

    // test if the port is closed
    peer.setUrl(REMOTE_SERVER.getUrl().replaceAll(":(\\d+)/", ":1/"));
    try {
      if (isUpdate) {
          proxy.updatePeer(peer.getName(), peer);
      } else {
          proxy.createPeer(peer);
      }
      fail();
    } catch (BadRequestException ex) {
      // now we expect an error about the port being closed.
      exceptionContainsString(ex, "error.peers.status.connectionRefused", peer.getUrl());
    }
  }
}
