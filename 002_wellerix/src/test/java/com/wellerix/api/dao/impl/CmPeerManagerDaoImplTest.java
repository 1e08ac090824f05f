package com.wellerix.api.dao.impl;

import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;

import java.net.MalformedURLException;

import static org.junit.Assert.fail;
import org.junit.Before;
import org.junit.Test;
import static org.mockito.Mockito.mock;

public class CmPeerManagerDaoImplTest extends BaseTest {
  private CmPeerManagerDaoImpl cmPeerDao;

  @Before
  public void setupCmPeerDao() throws Exception {
    ScmDAOFactory scmDao = ScmDAOFactory.getSingleton();
    scmDao.initialize(sdp);
    // The DAO is built on the shared factory singleton, and both are initialized with the base
    // test's data provider.
    cmPeerDao = new CmPeerManagerDaoImpl(scmDao);
    cmPeerDao.initialize(sdp);
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    cmPeerDao.cmfEM = cmfEM;
  }

  @Test
  public void testCreatePeer() throws MalformedURLException {
    ApiCmPeer peer = new ApiCmPeer();
    peer.setName("peer1");
    // Using the server's own base URL makes this peer point back at the local manager.
    peer.setUrl(cmPeerDao.cmBaseURL.toString());
    peer.setUsername("admin");
    peer.setPassword("admin");

    // Creating a peer without a type must throw IllegalArgumentException.
    try {
      cmPeerDao.createPeer(peer, "admin", "admin");
      fail();
    } catch (IllegalArgumentException e) {
      // This should happen because peer type is not set.
    }

    peer.setType(ApiCmPeerType.STATUS_AGGREGATION);
    cmPeerDao.createPeer(peer, "admin", "admin");

    // Peer type will now be replication by default because we see that
    // provided URL is not the one present in peer but still replication is
    // allowed because the peer exists.
    peer.setType(null);
    peer.setUrl("http://some-other-url.com:7180/");
    cmPeerDao.createPeer(peer, "admin", "admin");
  }
}
