/*
 * Runs the shared peer tests against the v3 Cloudera Manager peers endpoint and adds v3 rules on
 * peer type. Before each test, init() creates the built-in auth roles in a transaction of its own.
 * The two overrides give the base class the v3 proxy and a typeless test peer. testCmPeers
 * creates, rejects, reads, lists and deletes peers on one reused request object, and finally hands
 * that object to testPeerCrudOperations.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.CmPeersResourceBaseTest;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.v3.CmPeersResource;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.io.IOException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Init needed for built in roles.
 */
public class CmPeersResourceTest extends CmPeersResourceBaseTest {

  @Before
  public void init() {
    // The entity manager must be closed in every case, so the close call sits in finally.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception ex) {
      // Failures are swallowed.
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Override
  protected CmPeersResource getPeerResourceProxy() {
    return getRootProxy().getRootV3().getClouderaManagerResource().getCmPeersResource();
  }

  /**
   * Base-class hook that builds a peer for the shared tests, using the remote test server's URL
   * and admin credentials.
   */
  @Override
  protected ApiCmPeer getTestPeer(String peerName) {
    ApiCmPeer peer = new ApiCmPeer();
    peer.setName(peerName);
    peer.setUrl(REMOTE_SERVER.getUrl());
    peer.setType(null);  // Peer type is not recognized on v3
    peer.setUsername("admin");
    peer.setPassword("admin");
    return peer;
  }

  @Test
  public void testCmPeers() throws IOException {
    ApiCmPeer peerToCreate = new ApiCmPeer();
    peerToCreate.setName("peer1");
    peerToCreate.setUrl(REMOTE_SERVER.getUrl());
    peerToCreate.setUsername("admin");
    peerToCreate.setPassword("admin");

    CmPeersResource proxy = getPeerResourceProxy();
    ApiCmPeer peerCreated1 = proxy.createPeer(peerToCreate);
    // The peer returned must equal the request that created it.
    Assert.assertEquals(peerCreated1, peerToCreate);

    // The same request object is reused, so each setter changes every later call that sends it.
    peerToCreate.setName("peer2");
    peerToCreate.setType(null);
    ApiCmPeer peerCreated2 = proxy.createPeer(peerToCreate);
    Assert.assertEquals(peerCreated2, peerToCreate);

    // Test that STATUS aggregation cannot be created in V3.
    try {
      // The type set here stays on peerToCreate, so the updatePeer call below also sends
      // STATUS_AGGREGATION. Assert.fail is reached only if no exception is thrown.
      peerToCreate.setType(ApiCmPeerType.STATUS_AGGREGATION);
      proxy.createPeer(peerToCreate);
      Assert.fail();
    } catch (BadRequestException e) {
      // EXPECTED
    }

    try {
      proxy.updatePeer("peer1", peerToCreate);
      Assert.fail();
    } catch (BadRequestException e) {
      // EXPECTED
    }

    // peer1 must still equal its first created form, which shows that the rejected update changed
    // nothing.
    ApiCmPeer readPeer1 = proxy.readPeer("peer1");
    Assert.assertEquals(peerCreated1, readPeer1);
    ApiCmPeer readPeer2 = proxy.readPeer("peer2");
    Assert.assertNull(readPeer2.getType());

    ApiCmPeerList list = proxy.listPeers();
    Assert.assertEquals(2, list.size());

    // deletePeer returns the removed peer, and its type is still null.
    ApiCmPeer deletePeer1 = proxy.deletePeer("peer1");
    Assert.assertNull(deletePeer1.getType());
    try {
      proxy.readPeer("peer1");
      Assert.fail();
    } catch (NotFoundException e) {
      // EXPECTED
    }
    // Both peers are deleted so the generic test starts with an empty list.
    proxy.deletePeer("peer2");
    list = proxy.listPeers();
    Assert.assertEquals(0, list.size());

    // Run generic Test
    peerToCreate.setName("peer1");
    // The type is reset because STATUS_AGGREGATION is still set from the rejected calls. The name
    // peer1 can be used again since that peer was deleted.
    peerToCreate.setType(null);
    testPeerCrudOperations(peerToCreate, proxy);
  }
}
