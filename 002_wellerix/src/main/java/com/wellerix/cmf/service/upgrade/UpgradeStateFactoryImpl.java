/*
 * Keeps at most one open upgrade session in memory and mirrors its id as a database row under the
 * reserved id -1 and a reserved key. A session left open by an earlier process can then be found
 * by createSession, hasUpgradeSession and hasAnyUnfinishedUpgradeSession, and reattached by
 * reopenSession. Per-cluster session data goes through the nested UpgradeStateSessionImpl, which
 * rejects reserved-prefix keys so callers cannot overwrite the marker. destroySession and
 * onClusterDeleted remove both the data rows and the marker. Every database step fetches the
 * entity manager from CmfEntityManager.currentCmfEntityManager().
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Uses Hibernate to store all changes in the database.
 */
public class UpgradeStateFactoryImpl implements UpgradeStateFactory {
  
  /**
   * The key of the marker row. It carries RESERVED_PREFIX, so the session's getValue and putValue
   * refuse to touch it.
   */
  @VisibleForTesting
  static final String UPGRADE_STATE_KEY_OF_CURRENT_SESSION =
    AbstractUpgradeStateSession.RESERVED_PREFIX + "current_session_id";
  
  /**
   * All entries are derived from the clusterId == sessionId except in one 
   * case for the current session id because we only have exactly one active
   * upgrade session at any point in time.
   *
   * By putting the current session is a reserved clusterId (-1), we
   * can use the hibernate table to store it.
   */
  static final Long UPGRADE_STATE_ID_OF_CURRENT_SESSION = -1L;

  /**
   * Null when no session is open, including after a fresh start before reopenSession is called,
   * even if a marker row exists.
   */
  private UpgradeStateSessionImpl currentSession;
  
  public UpgradeStateFactoryImpl() {
  }
  
  @Override
  public void createSession(Long clusterId) {
    Preconditions.checkState(currentSession == null,
      "Upgrade session already exists");
    // The in-memory check alone would miss a marker that is still stored while nothing is held in
    // memory. Such a session must be reopened or destroyed first.
    final Long sessionFromDb = getCurrentSessionIdFromDb();
    Preconditions.checkState(sessionFromDb == null,
      "Unfinished upgrade detected: id=%s", sessionFromDb);

    currentSession = new UpgradeStateSessionImpl(clusterId);
    setCurrentSessionIdInDb(clusterId);
  }
  
  private Long getCurrentSessionIdFromDb() {
    final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    final DbUpgradeStateEntry entry = em.findUpgradeStateEntry(
      UPGRADE_STATE_ID_OF_CURRENT_SESSION,
      UPGRADE_STATE_KEY_OF_CURRENT_SESSION
    );
    // The id is stored as its decimal string, for example "42", and is parsed back to 42L. A
    // missing row means there is no session.
    return entry != null ? Long.valueOf(entry.getValue()) : null;
  }
  
  private void setCurrentSessionIdInDb(Long sessionId) {
    final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    final DbUpgradeStateEntry entry = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
      UPGRADE_STATE_ID_OF_CURRENT_SESSION, 
      UPGRADE_STATE_KEY_OF_CURRENT_SESSION,
      sessionId.toString()
    );
    em.persistUpgradeStateEntry(entry);    
  }

  private void deleteCurrentSessionIdInDb() {
    final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Without an entity manager this is a no-op, so destroySession can still clear the in-memory
    // session.
    if (em != null) {
      DbUpgradeStateEntry entry = em.findUpgradeStateEntry(
              UPGRADE_STATE_ID_OF_CURRENT_SESSION,
              UPGRADE_STATE_KEY_OF_CURRENT_SESSION
      );
      em.deleteUpgradeStateEntry(entry);
    }
  }

  @Override
  public void reopenSession(Long clusterId) {
    // Reopening the session that is already open is allowed. For example, with open id 7,
    // reopen(7) passes, and reopen(8) throws IllegalStateException.
    if (currentSession != null) {
      Preconditions.checkState(currentSession.getId().equals(clusterId),
        "Existing upgrade session id does not match: requested=%s, found=%s",
        clusterId, currentSession.getId());
    }
    
    final Long sessionInDb = getCurrentSessionIdFromDb();
    Preconditions.checkState(sessionInDb != null, "Session not found");
    Preconditions.checkState(sessionInDb.equals(clusterId),
      "Session id does not match: requested=%s, found=%s",
      clusterId, sessionInDb);
    
    // Keeps an existing in-memory session rather than replacing it, so references already handed
    // out stay current.
    if (currentSession == null) {
      currentSession = new UpgradeStateSessionImpl(clusterId);
    }
  }

  @Override
  public boolean hasAnyUnfinishedUpgradeSession() {
    return currentSession != null || getCurrentSessionIdFromDb() != null;
  }

  @Override
  public boolean hasUpgradeSession(Long clusterId) {
    Preconditions.checkNotNull(clusterId);
    // The in-memory session takes precedence. Otherwise the stored marker decides, so a session
    // that was not yet reopened still counts.
    if (currentSession != null) {
      return clusterId.equals(currentSession.getId());
    }
    return clusterId.equals(getCurrentSessionIdFromDb());
  }
  
  @Override
  public void destroySession(Long clusterId) {
    Preconditions.checkState(currentSession != null, "Not in an upgrade session");
    // Both checks run before any deletion, so a wrong id leaves the data, the marker and the open
    // session untouched.
    Preconditions.checkArgument(currentSession.getId().equals(clusterId),
      "Unexpected clusterId=%s. Does not match ID in current session clusterId=%s",
      clusterId, currentSession.getId());
    currentSession.removeData();
    
    deleteCurrentSessionIdInDb();
    currentSession = null;
  }

  @Override
  public void onClusterDeleted(Long clusterId) {
    // Remove stored data regardless of whether a session is open.
    final UpgradeStateSessionImpl session = new UpgradeStateSessionImpl(clusterId);
    // A throwaway session object is used only to delete this cluster's rows. This works whether or
    // not that cluster's session is open.
    session.removeData();

    // When no marker exists, the id from the database is null and equals returns false, so nothing
    // is deleted.
    if (clusterId.equals(getCurrentSessionIdFromDb())) {
      deleteCurrentSessionIdInDb();
    }
    
    if (currentSession != null) {
      // There is an active and valid reference to this data
      if (clusterId.equals(currentSession.getId())) {
        currentSession = null;
      }
    }
  }
  
  @Override
  public UpgradeStateSession getSession() {
    return currentSession;
  }
  
  /**
   * Implement the UpgradeStateSession using the standard Hibernate 
   * facilities.
   */
  @VisibleForTesting
  static class UpgradeStateSessionImpl extends AbstractUpgradeStateSession {

    private final Long clusterId;

    public UpgradeStateSessionImpl(Long clusterId) {
      // Rejects a null id with NullPointerException, so every session has a non-null id.
      this.clusterId = Preconditions.checkNotNull(clusterId);
    }

    @Override
    public Long getId() {
      return clusterId;
    }

    @Override
    public String getValue(String key) {
      // A key with the reserved prefix throws IllegalArgumentException, and a null key throws
      // NullPointerException from startsWith.
      Preconditions.checkArgument(!key.startsWith(RESERVED_PREFIX),
        "Key starts with a reserved prefix");
      
      final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      final DbUpgradeStateEntry entry = em.findUpgradeStateEntry(clusterId, key);
      return  entry != null ? entry.getValue() : null;
    }

    @Override
    public void putValue(String key, String value) {
      Preconditions.checkArgument(!key.startsWith(RESERVED_PREFIX),
        "Key starts with a reserved prefix");
      
      final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      final DbUpgradeStateEntry entry = DbUpgradeStateEntry
        .createDbUpgradeStateEntryFrom(clusterId, key, value);
      em.persistUpgradeStateEntry(entry);
    }

    /**
     * Hard rollback - removes all the upgrade session data.
     * Does nothing if no hibernate entity manager is available.
     */
    void removeData() {
      final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      List<DbUpgradeStateEntry> entries = null;
      if (em != null) {
        // Loads every stored entry and filters in memory for rows whose session id equals this
        // clusterId. Each deleted entry goes through the same entity manager.
        entries = em.findAllUpgradeStateEntries();
      }
      if (entries != null) {
        entries.stream()
                .filter(t -> clusterId.equals(t.getSessionId()))
                .forEach(em::deleteUpgradeStateEntry);
      }
    }
  } // end UpgradeStateSessionImpl
}
