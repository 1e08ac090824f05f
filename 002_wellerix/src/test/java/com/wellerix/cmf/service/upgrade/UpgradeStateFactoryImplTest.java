/*
 * Exercises UpgradeStateFactoryImpl and its session class against the mocked entity manager em
 * inherited from MockBaseTest. The factory keeps one in-memory session and also records the
 * current session's id as a string entry under UPGRADE_STATE_ID_OF_CURRENT_SESSION with key
 * "__upgradestate.current_session_id". The tests stub findUpgradeStateEntry for that key to
 * simulate a stored session. Stubs are re-applied mid-test, so later calls see the newest stubbed
 * result, and entry verifications rely on DbUpgradeStateEntry equality.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class UpgradeStateFactoryImplTest extends MockBaseTest {
  @Test
  public void testCreateSession() {
    UpgradeStateFactoryImpl usf = new UpgradeStateFactoryImpl();

    UpgradeStateSession session = usf.getSession();
    // A new factory holds no session until createSession or reopenSession succeeds.
    assertNull(session);

    DbUpgradeStateEntry entry = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id", "123");
    // A stored current-session entry means a session is already recorded, so createSession must
    // refuse even for the same id 123.
    when(em.findUpgradeStateEntry( UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(entry);

    try {
      usf.createSession(123L);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // expected
    }

    // With no stored entry, creation succeeds and records id 123 as the string "123" under the
    // reserved key.
    when(em.findUpgradeStateEntry( UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(null);
    usf.createSession(123L);

    // Passes only if the persisted entry equals the stubbed one, which pins the stored id to its
    // decimal string form.
    verify(em).persistUpgradeStateEntry(entry);

    session = usf.getSession();
    assertNotNull(session);
    assertEquals(Long.valueOf(123L), session.getId());

    // The lookup now returns null, yet creation still fails: the in-memory session alone blocks a
    // second one.
    try {
      usf.createSession(345L);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // expected
    }
  }

  @Test
  public void testDestroySession() {
    UpgradeStateFactoryImpl usf = new UpgradeStateFactoryImpl();

    // Destroying when there is no session at all is a state error.
    try {
      usf.destroySession(123L);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // expected
    }

    usf.createSession(123L);
    // A live session with a different id, 123 versus 345, is an argument error rather than a state
    // error.
    try {
      usf.destroySession(345L);
      fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException e) {
      // expected
    }

    DbUpgradeStateEntry entry = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id", "123");
    when(em.findUpgradeStateEntry( UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(entry);

    // A matching id clears the in-memory session and deletes the stored current-session entry that
    // the lookup returns.
    usf.destroySession(123L);
    assertNull(usf.getSession());

    verify(em).deleteUpgradeStateEntry(entry);
  }

  @Test
  public void testHasAnyUnfinishedUpgradeSession() {
    UpgradeStateFactoryImpl usf = new UpgradeStateFactoryImpl();

    // Neither a stored entry nor an in-memory session exists yet.
    assertFalse(usf.hasAnyUnfinishedUpgradeSession());

    DbUpgradeStateEntry entry = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id", "123");
    when(em.findUpgradeStateEntry(UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(entry);

    assertTrue(usf.hasAnyUnfinishedUpgradeSession());

    // The lookup returns null here, so the true result after createSession comes from the
    // in-memory session alone.
    when(em.findUpgradeStateEntry(UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(null);
    usf.createSession(123L);
    assertTrue(usf.hasAnyUnfinishedUpgradeSession());
  }

  @Test
  public void testReopenSession() {
    UpgradeStateFactoryImpl usf = new UpgradeStateFactoryImpl();

    // Reopening needs a stored current-session entry, and none is stubbed yet.
    try {
      usf.reopenSession(123L);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // expected
    }

    DbUpgradeStateEntry entry = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id", "123");
    when(em.findUpgradeStateEntry( UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(entry);

    // The stored id is 123, so reopening 345 is refused; only the recorded id can be reopened.
    try {
      usf.reopenSession(345L);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // expected
    }

    usf.reopenSession(123L);
    UpgradeStateSession session = usf.getSession();
    assertNotNull(session);
    assertEquals(Long.valueOf(123L), session.getId());

    // Fresh factory with in-memory session 345 and nothing stored: reopening 789 still fails.
    usf = new UpgradeStateFactoryImpl();
    when(em.findUpgradeStateEntry( UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(null);
    usf.createSession(345L);
    try {
      usf.reopenSession(789L);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // expected
    }

    // An existing in-memory session with the same id as the stored entry does not block reopening
    // it.
    usf = new UpgradeStateFactoryImpl();
    usf.createSession(123L);
    when(em.findUpgradeStateEntry( UpgradeStateFactoryImpl.UPGRADE_STATE_ID_OF_CURRENT_SESSION,
        "__upgradestate.current_session_id")).thenReturn(entry);
    usf.reopenSession(123L);
    session = usf.getSession();
    assertNotNull(session);
    assertEquals(Long.valueOf(123L), session.getId());
  }

  @Test
  public void testSessionRemoveData() {
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session =
      new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(223L);

    // removeData tolerates a null result from findAllUpgradeStateEntries and deletes nothing.
    when(em.findAllUpgradeStateEntries()).thenReturn(null);
    session.removeData();

    session.putValue("k1", "v1");
    DbUpgradeStateEntry expected = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(223L, "k1", "v1");
    when(em.findAllUpgradeStateEntries()).thenReturn(ImmutableList.of(expected));
    session.removeData();

    // Each removeData call rescans all entries, and the entry for session 223 is deleted exactly
    // once.
    verify(em, times(2)).findAllUpgradeStateEntries();
    verify(em).deleteUpgradeStateEntry(expected);
  }

  @Test
  public void testSessionPutValue() {
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session =
      new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(123L);

    session.putValue("foo", "val_1");
    DbUpgradeStateEntry expected = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(123L, "foo", "val_1");
    // putValue persists an entry equal to one built from the session id, key and value.
    verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testSessionGetValue() {
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session =
      new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(23L);

    // A missing entry yields null rather than an exception, and a found entry yields its stored
    // value.
    when(em.findUpgradeStateEntry(23L, "foo")).thenReturn(null);
    assertNull(session.getValue("foo"));

    DbUpgradeStateEntry e2 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(23L, "foo", "val_2");
    when(em.findUpgradeStateEntry(23L, "foo")).thenReturn(e2);
    assertEquals("val_2", session.getValue("foo"));
  }

  @Test
  public void testOnClusterDeleted() {
    UpgradeStateFactory usf = new UpgradeStateFactoryImpl();

    Long clusterId1 = 123L;
    Long clusterId2 = 321L;

    usf.createSession(clusterId1);

    DbUpgradeStateEntry e1 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(clusterId1,
        "foo", "val_1");
    DbUpgradeStateEntry e2 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(clusterId2,
        "bar", "val_2");
    // Entries for both clusters are returned, so onClusterDeleted must delete only those whose id
    // matches the deleted cluster.
    when(em.findAllUpgradeStateEntries()).thenReturn(ImmutableList.of(e1, e2));

    // Deleting the other cluster, 321, leaves session 123 in place and e1 untouched.
    usf.onClusterDeleted(clusterId2);
    assertEquals(clusterId1, usf.getSession().getId());
    verify(em, never()).deleteUpgradeStateEntry(e1);
    verify(em).deleteUpgradeStateEntry(e2);

    // Deleting the session's own cluster also drops the in-memory session, so createSession for
    // 321 then succeeds.
    usf.onClusterDeleted(clusterId1);
    assertEquals(null, usf.getSession());
    verify(em).deleteUpgradeStateEntry(e1);

    usf.createSession(321L);
    assertNotNull(usf.getSession());
  }
}
