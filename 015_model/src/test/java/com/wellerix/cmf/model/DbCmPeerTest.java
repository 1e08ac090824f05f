/*
 * Tests DbCmPeer persistence and value equality. addPeer stores a peer in its own transaction, and
 * getPeerWithName reads it back by name with a JPQL query inside a rolled-back transaction. A
 * second insert with the same name is expected to fail, but that check is skipped when the
 * database is HSQL.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.wellerix.enterprise.dbutil.DbType;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.Test;

public class DbCmPeerTest extends DbBaseTest {

  /**
   * Builds and persists one peer in a separate transaction; any persistence failure propagates as
   * an exception, which the duplicate-name check relies on.
   */
  private void addPeer(final String name, final String url,
      final String username, final String password,
      final CmPeerType type, final boolean createdRemoteUser)
      throws Exception {
    runInTransaction(new RunnableWithEM() {
      @Override public void run(EntityManager em) {
        DbCmPeer peer = new DbCmPeer(
            name, url, username, password, type, createdRemoteUser);
        em.persist(peer);
      }
    });
  }

  private DbCmPeer getPeerWithName(EntityManager em, String name) {
    // getSingleResult throws if no peer or more than one peer has the name, so a returned peer is
    // the only match.
    TypedQuery<DbCmPeer> query = em.createQuery(
        "SELECT u FROM " + DbCmPeer.class.getName() + " u WHERE u.name = :name", DbCmPeer.class);
    query.setParameter("name", name);

    return query.getSingleResult();
  }

  @Test
  public void testAddPeer() throws Exception {
    final String peerName = "peer1";
    addPeer(peerName, "http://example.com", "user1", "password",
        CmPeerType.REPLICATION, true);

    runInRollbackTransaction(new RunnableWithEM() {
      @Override public void run(EntityManager em) {
        DbCmPeer peer = getPeerWithName(em, peerName);
        assertEquals(peerName, peer.getName());
        assertEquals("http://example.com", peer.getUrl());
        assertEquals("user1", peer.getUsername());
        assertEquals("password", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());
        assertEquals(Boolean.valueOf(true), Boolean.valueOf(peer.getCreatedRemoteUser()));
      }
    });

    // A duplicated peer name should not be allowed; this check is skipped on HSQL.
    if (!DbType.getDatabaseType(emf).isHSQL()) {
      try {
        // The catch accepts any exception, so the test only shows that the second insert with the
        // same name fails somehow.
        addPeer(peerName, "http://example.com", "user1", "password",
            CmPeerType.REPLICATION, true);
        fail("Should fail to create duplicate peer.");
      } catch (Exception e) {
        // Expected.
      }
    }
  }

  @Test
  public void testEquals() {
    DbCmPeer p1 = new DbCmPeer(
        "peer1", "url1", "user1", "password", CmPeerType.REPLICATION, true);
    DbCmPeer p2 = new DbCmPeer(
        "peer2", "url1", "user1", "password", CmPeerType.REPLICATION, true);
    DbCmPeer p3 = new DbCmPeer(
        "peer1", "url1", "user1", "password", CmPeerType.REPLICATION, true);
    DbCmPeer p4 = new DbCmPeer(
        "peer1", "url1", "user1", "password", CmPeerType.STATUS_AGGREGATION, true);
    DbCmPeer p5 = new DbCmPeer(
        "peer1", "url1", "user1", "password", CmPeerType.STATUS_AGGREGATION, false);

    // p1 and p3 share every field; p2 differs only by name, p4 by type, and p5 from p4 only by
    // createdRemoteUser, so each of these fields must affect both equals and hashCode.
    assertEquals(p1, p3);
    assertNotEquals(p1, p2);
    assertNotEquals(p2, p3);
    assertNotEquals(p1, p4);
    assertNotEquals(p4, p5);

    assertEquals(p1.hashCode(), p3.hashCode());
    assertNotEquals(p1.hashCode(), p2.hashCode());
    assertNotEquals(p2.hashCode(), p3.hashCode());
    assertNotEquals(p1.hashCode(), p4.hashCode());
    assertNotEquals(p4.hashCode(), p5.hashCode());
  }
}
