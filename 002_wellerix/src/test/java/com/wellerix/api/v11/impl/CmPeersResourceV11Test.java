package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiResponseRedaction;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.CmPeersResourceBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v11.CmPeersResourceV11;
import com.wellerix.api.v3.CmPeersResource;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;

import java.io.IOException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test CmPeersResourceV11.
 */
public class CmPeersResourceV11Test extends CmPeersResourceBaseTest {

  /**
   * These are static so that after() can put back whatever version and redaction state was active
   * before each test.
   */
  private static int previousApiVersion;
  private static boolean previousApiRedaction;

  @Before
  public void before() {
    previousApiVersion = ApiVersionContext.getVersion();
    previousApiRedaction = ApiResponseRedaction.getApiRedaction();
    // The version must be set before any resource call, since peer types and the created-user flag
    // only exist from v11 onward.
    ApiVersionContext.setVersion(11);
    ApiResponseRedaction.setApiRedaction();

    // Built-in auth roles are needed so that peers can be created with a Cloudera Manager created
    // user. A failure here is rolled back and swallowed, so a test that needs the roles fails
    // later at its first use of them.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @After
  public void after() {
    // Restoring both settings and clearing the database keeps state from one test out of the next.
    ApiVersionContext.setVersion(previousApiVersion);
    ApiResponseRedaction.setApiRedaction(previousApiRedaction); // Restore the API redaction setting.
    cleanDatabase();
  }

  @Override
  protected CmPeersResource getPeerResourceProxy() {
    return getRootProxy().getRootV11().getClouderaManagerResource().getCmPeersResource();
  }

  /*
   * Gets a valid peer which can be created using the given resource.
   */
  @Override
  protected ApiCmPeer getTestPeer(String peerName) {
    // The type is set explicitly and the credentials are fixed at admin/admin, so subclass CRUD
    // tests work on a status aggregation peer.
    ApiCmPeer peer = new ApiCmPeer();
    peer.setName(peerName);
    peer.setUrl(REMOTE_SERVER.getUrl());
    peer.setType(ApiCmPeerType.STATUS_AGGREGATION);
    peer.setUsername("admin");
    peer.setPassword("admin");
    return peer;
  }

  @Test
  public void testCmPeers() throws IOException {
    // Default type
    ApiCmPeer peerToCreate1 = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), null, "admin", "admin", true);
    // The last argument of newApiCmPeer is the created-user flag, which appears to be the one the
    // test toggles. Peers 3 and 4 share a name but differ in type, and peer 4 passes false.
    ApiCmPeer peerToCreate2 = newApiCmPeer("peer2", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", true);
    ApiCmPeer peerToCreate3 = newApiCmPeer("peer3", REMOTE_SERVER.getUrl(), ApiCmPeerType.REPLICATION,
        "admin", "admin", true);
    ApiCmPeer peerToCreate4 = newApiCmPeer("peer3", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", false);
    CmPeersResource proxy = getPeerResourceProxy();
    CmPeersResourceV11 proxyV11 = (CmPeersResourceV11) proxy;

    // 1. Create tests.

    // Successfully create a peer.
    ApiCmPeer peerCreated1 = proxy.createPeer(peerToCreate1);
    // Default type is replication, convert accordingly.
    peerToCreate1.setType(ApiCmPeerType.REPLICATION);
    // Equality is checked only after the expected object is given the default type, because the
    // server fills REPLICATION into an untyped peer.
    Assert.assertEquals(peerToCreate1, peerCreated1);
    Assert.assertEquals(peerToCreate1.getClouderaManagerCreatedUser(), peerCreated1.getClouderaManagerCreatedUser());

    // Successfully create a second peer
    ApiCmPeer peerCreated2 = proxy.createPeer(peerToCreate2);
    Assert.assertEquals(peerToCreate2, peerCreated2);
    Assert.assertEquals(peerToCreate2.getClouderaManagerCreatedUser(), peerCreated2.getClouderaManagerCreatedUser());

    // Successfully create a third peer
    ApiCmPeer peerCreated3 = proxy.createPeer(peerToCreate3);
    Assert.assertEquals(peerToCreate3, peerCreated3);
    Assert.assertEquals(peerToCreate3.getClouderaManagerCreatedUser(), peerCreated3.getClouderaManagerCreatedUser());

    // Successfully create a fourth peer with same name as peer 3 but different type, which does not
    // create a Cloudera Manager user.
    ApiCmPeer peerCreated4 = proxy.createPeer(peerToCreate4);
    Assert.assertEquals(peerToCreate4, peerCreated4);
    Assert.assertEquals(peerToCreate4.getClouderaManagerCreatedUser(), peerCreated4.getClouderaManagerCreatedUser());

    // fail to create peer with same name and type
    if (!DbType.getDatabaseType(emf).isHSQL()) {
      ApiCmPeer duplicatePeer = newApiCmPeer("peer3", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
          "admin", "admin", false);
      try {
        proxy.createPeer(duplicatePeer);
        Assert.fail();
      } catch (Exception e) {
        // As expected.
      }
    }

    // 2. Read tests.
    // Read works with missing type parameter. It will return the 'default' type.
    // In this case the default type is replication, but read of the other types should
    // fail.
    ApiCmPeer readPeer1 = proxy.readPeer("peer1");
    Assert.assertEquals(peerCreated1, readPeer1);
    try {
      proxy.readPeer("peer2");
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    // This is peer3 with REPLICATION type (default).
    ApiCmPeer readPeer3 = proxy.readPeer("peer3");
    Assert.assertEquals(peerCreated3, readPeer3);

    // Read works with all peers in V11 via explicit type parameters too
    readPeer1 = proxyV11.readPeer("peer1", null);
    Assert.assertEquals(peerCreated1, readPeer1);
    readPeer1 = proxyV11.readPeer("peer1", ApiCmPeerType.REPLICATION);
    Assert.assertEquals(peerCreated1, readPeer1);
    try {
      proxyV11.readPeer("peer1", ApiCmPeerType.STATUS_AGGREGATION);
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    ApiCmPeer readPeer2 = proxyV11.readPeer("peer2", ApiCmPeerType.STATUS_AGGREGATION);
    Assert.assertEquals(readPeer2, peerCreated2);
    try {
      proxyV11.readPeer("peer2", null);
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    try {
      proxyV11.readPeer("peer2", ApiCmPeerType.REPLICATION);
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    // The name "peer3" resolves to two distinct peers, and the type picks between them.
    readPeer3 = proxyV11.readPeer("peer3", ApiCmPeerType.REPLICATION);
    Assert.assertEquals(readPeer3, peerCreated3);
    ApiCmPeer readPeer4 = proxyV11.readPeer("peer3", ApiCmPeerType.STATUS_AGGREGATION);
    Assert.assertEquals(readPeer4, peerCreated4);

    // 3. List tests. List of V11 version of API should contain all 4.
    ApiCmPeerList list = proxy.listPeers();
    Assert.assertEquals(4, list.size());
    // List of V10 only contains 2 entries, peer1 (replication) and peer3 (replication).
    CmPeersResource proxyV10 = getRootProxy().getRootV10().getClouderaManagerResource().getCmPeersResource();
    list = proxyV10.listPeers();
    Assert.assertEquals(2, list.size());

    // 4. Delete tests.
    // Delete works with missing type parameter. Default type is replication.
    ApiCmPeer deletePeer1 = proxy.deletePeer("peer1");
    Assert.assertEquals(ApiCmPeerType.REPLICATION, deletePeer1.getType());
    // Delete for the default type on a peer which does not have it fails.
    try {
      proxy.deletePeer("peer2");
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    // This is peer3 with REPLICATION type (default).
    ApiCmPeer deletePeer3 = proxy.deletePeer("peer3");
    Assert.assertEquals(ApiCmPeerType.REPLICATION, deletePeer3.getType());

    list = proxy.listPeers();
    Assert.assertEquals(2, list.size());

    // Put the peers back for further testing.
    proxy.createPeer(peerToCreate1);
    proxy.createPeer(peerToCreate3);

    // Delete tests with explicit type parameters. Delete wrong type fails.
    try {
      proxyV11.deletePeer("peer1", ApiCmPeerType.STATUS_AGGREGATION);
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    // Default type of replication.
    deletePeer1 = proxyV11.deletePeer("peer1", null);
    Assert.assertEquals(deletePeer1, peerCreated1);
    try {
      proxyV11.deletePeer("peer2", null);
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    try {
      proxyV11.deletePeer("peer2", ApiCmPeerType.REPLICATION);
      Assert.fail();
    } catch (NotFoundException e) {
      // As expected
    }
    // Delete for the correct type works.
    ApiCmPeer deletePeer2 = proxyV11.deletePeer("peer2", ApiCmPeerType.STATUS_AGGREGATION);
    Assert.assertEquals(deletePeer2, peerCreated2);

    deletePeer3 = proxyV11.deletePeer("peer3", ApiCmPeerType.REPLICATION);
    Assert.assertEquals(deletePeer3, peerCreated3);
    ApiCmPeer deletePeer4 = proxyV11.deletePeer("peer3", ApiCmPeerType.STATUS_AGGREGATION);
    Assert.assertEquals(deletePeer4, peerCreated4);

    // After every typed delete, nothing is left, so the shared CRUD checks start from empty.
    list = proxy.listPeers();
    Assert.assertEquals(0, list.size());

    proxy = getPeerResourceProxy();
    testPeerCrudOperations(peerToCreate1, proxy);
    testPeerCrudOperations(peerToCreate2, proxy);
  }

  @Test
  public void testV11Attributes() {
    // Test the V11 attributes of CM Peer - Type.
    // V10 assumes Replication type for all calls.
    CmPeersResource proxyV10 = getRootProxy().getRootV10().getClouderaManagerResource().getCmPeersResource();
    ApiCmPeer peerToCreate = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", true);
    // Creating a status aggregator peer on V10 fails.
    try {
      proxyV10.createPeer(peerToCreate);
      Assert.fail();
    } catch (BadRequestException e) {
      // As expected.
    }
    // Creating an untyped peer with an explicit created-user flag on V10 fails.
    peerToCreate = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), null, "admin", "admin", false);
    try {
      proxyV10.createPeer(peerToCreate);
      Assert.fail();
    } catch (BadRequestException e) {
      // As expected.
    }

    // Implicitly typed replication peer is at least supported.
    peerToCreate = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), null, "admin", "admin", null);
    ApiCmPeer peerCreated = proxyV10.createPeer(peerToCreate);
    // The returned object has no 'type' in it.
    Assert.assertNull(peerCreated.getType());
  }

  @Test
  public void testPreserveCredentialCreateFlow() {
    CmPeersResource proxy = getPeerResourceProxy();
    DAOFactory daoFactory = ScmDAOFactory.getSingleton();

    ApiCmPeer peerToCreate = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", null);

    // Responses never echo credentials. The stored peer has to be read through the DAO with
    // DataView.FULL to see them.
    ApiCmPeer peerCreated = proxy.createPeer(peerToCreate);
    // Returned value has null credentials.
    Assert.assertNull(peerCreated.getUsername());
    Assert.assertNull(peerCreated.getPassword());
    // A null or true flag makes the server create its own user in place of the given admin
    // credentials. That user must exist afterwards.
    peerCreated = daoFactory.newCmPeerManager().readPeer(peerToCreate.getName(), peerToCreate.getType(), DataView.FULL);
    // In DB, it'll have a different credential (created by CM).
    Assert.assertNotEquals(peerToCreate.getUsername(), peerCreated.getUsername());
    Assert.assertNotEquals(peerToCreate.getPassword(), peerCreated.getPassword());
    verifyUserExistence(true /* exists */, peerCreated.getUsername());

    peerToCreate = newApiCmPeer("peer2", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", true);
    peerCreated = proxy.createPeer(peerToCreate);
    // Returned value has masked credentials.
    Assert.assertEquals(peerCreated, peerToCreate);
    Assert.assertNull(peerCreated.getUsername());
    Assert.assertNull(peerCreated.getPassword());
    // In DB, it'll have a different credential (created by CM).
    peerCreated = daoFactory.newCmPeerManager().readPeer(peerToCreate.getName(), peerToCreate.getType(), DataView.FULL);
    Assert.assertNotEquals(peerToCreate.getUsername(), peerCreated.getUsername());
    Assert.assertNotEquals(peerToCreate.getPassword(), peerCreated.getPassword());
    verifyUserExistence(true /* exists */, peerCreated.getUsername());

    peerToCreate = newApiCmPeer("peer3", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", false);
    peerCreated = proxy.createPeer(peerToCreate);
    // Returned value has masked credentials.
    Assert.assertEquals(peerCreated, peerToCreate);
    Assert.assertNull(peerCreated.getUsername());
    Assert.assertNull(peerCreated.getPassword());
    // With false, the supplied credentials are stored as given, and no user is created for them.
    peerCreated = daoFactory.newCmPeerManager().readPeer(peerToCreate.getName(), peerToCreate.getType(), DataView.FULL);
    // In DB, it'll have the one passed in.
    Assert.assertEquals(peerToCreate.getUsername(), peerCreated.getUsername());
    Assert.assertEquals(peerToCreate.getPassword(), peerCreated.getPassword());
    verifyUserExistence(false /* exists */, "admin");
  }

  @Test
  public void testPreserveCredentialUpdateFlow() {
    CmPeersResource proxy = getPeerResourceProxy();
    DAOFactory daoFactory = ScmDAOFactory.getSingleton();

    // Set up some peers
    ApiCmPeer peer1 = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), ApiCmPeerType.REPLICATION, "admin", "admin", true);
    ApiCmPeer peer2 = newApiCmPeer("peer2", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "admin", "admin", false);
    ApiCmPeer peerInvalid = newApiCmPeer("peer3", REMOTE_SERVER.getUrl(), ApiCmPeerType.REPLICATION, "admin", "admin", false);
    ApiCmPeer peerCreated1 = proxy.createPeer(peer1);
    ApiCmPeer peerCreated2 = proxy.createPeer(peer2);
    try {
      // A REPLICATION peer cannot use false: keeping the given credentials is only accepted for
      // status aggregation here.
      proxy.createPeer(peerInvalid);
      Assert.fail();
    } catch (BadRequestException e) {
      // As expected.
    }
    Assert.assertEquals(peer1.getClouderaManagerCreatedUser(), peerCreated1.getClouderaManagerCreatedUser());
    Assert.assertEquals(peer2.getClouderaManagerCreatedUser(), peerCreated2.getClouderaManagerCreatedUser());

    // Test that values are as expected after an update.
    // Valid update with an unchanged preserveCredential
    proxy.updatePeer("peer1", peer1);
    proxy.updatePeer("peer2", peer2);

    // Valid update with preserveCredential == null
    peer1.setClouderaManagerCreatedUser(null);
    peer2.setClouderaManagerCreatedUser(null);
    proxy.updatePeer("peer1", peer1);
    proxy.updatePeer("peer2", peer2);

    // Invalid update for preserve credential change for the above
    peer1.setClouderaManagerCreatedUser(false);
    try {
      proxy.updatePeer("peer1", peer1);
      Assert.fail();
    } catch (BadRequestException e) {
      // As expected.
    }
    peer2.setClouderaManagerCreatedUser(true);
    try {
      proxy.updatePeer("peer2", peer2);
      Assert.fail();
    } catch (BadRequestException e) {
      // As expected.
    }

    peerCreated1 = daoFactory.newCmPeerManager().readPeer(peer1.getName(), peer1.getType(), DataView.FULL);
    peerCreated2 = daoFactory.newCmPeerManager().readPeer(peer2.getName(), peer2.getType(), DataView.FULL);
    verifyUserExistence(false /* exists */, "admin");
    verifyUserExistence(true /* exists */, peerCreated1.getUsername());
    verifyUserExistence(false /* exists */, peerCreated2.getUsername());

    // Changing the values to something else, while the preserveCredential remains the same
    peer1.setClouderaManagerCreatedUser(true);
    peer2.setClouderaManagerCreatedUser(false);
    peer1.setUsername("admin2");
    peer1.setPassword("pwd");
    peer2.setUsername("admin3");
    peer2.setPassword("pwd");
    proxy.updatePeer("peer1", peer1);
    proxy.updatePeer("peer2", peer2);

    verifyUserExistence(false /* exists */, "admin2");
    verifyUserExistence(false /* exists */, "admin3");

    // Since we are actually updating the db user, the old one no longer exists.
    verifyUserExistence(false /* exists */, peerCreated1.getUsername());
    ApiCmPeer peerUpdated1 = daoFactory.newCmPeerManager().readPeer(peer1.getName(), peer1.getType(), DataView.FULL);
    ApiCmPeer peerUpdated2 = daoFactory.newCmPeerManager().readPeer(peer2.getName(), peer2.getType(), DataView.FULL);
    verifyUserExistence(true /* exists */, peerUpdated1.getUsername());
    verifyUserExistence(false /* exists */, peerUpdated2.getUsername());
  }

  @Test
  public void testPreserveCredentialDeleteFlow() {
    CmPeersResourceV11 proxyV11 = (CmPeersResourceV11) getPeerResourceProxy();
    ApiUserList userList = new ApiUserList();
    // Create a user directly, not through the peer API.
    ApiUser existingUser = new ApiUser();
    existingUser.setName("existingUser");
    existingUser.setPassword("pwd");
    userList.add(existingUser);
    // The user is made outside the peer API, so deleting a peer that merely references it with
    // flag false must leave it in place.
    ScmDAOFactory.getSingleton().newUserManager().createUsers(userList);
    verifyUserExistence(true /* exists */, "existingUser");

    ApiCmPeer peerToCreate = newApiCmPeer("peer1", REMOTE_SERVER.getUrl(), ApiCmPeerType.STATUS_AGGREGATION,
        "existingUser", "pwd", false);

    // We can create a peer with this given "existingUser" from the public API.
    proxyV11.createPeer(peerToCreate);

    // Delete the peer.
    proxyV11.deletePeer("peer1", ApiCmPeerType.STATUS_AGGREGATION);

    // Assert that the directly created user was not deleted.
    verifyUserExistence(true /* exists */, "existingUser");
  }
}
