/*
 * Keeps the upgrade state for at most one cluster at a time, using two markers. The first is a
 * live Session held by this factory instance. The second is the static persistedSessionId, which
 * is shared by every instance, so it acts as the record that outlives a single factory.
 * createSession sets both markers, destroySession and onClusterDeleted clear them, and
 * reopenSession rebuilds a live Session from the static id.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.service.upgrade.AbstractUpgradeStateSession;
import com.wellerix.cmf.service.upgrade.UpgradeStateFactory;
import com.wellerix.cmf.service.upgrade.UpgradeStateSession;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

public class InMemoryUpgradeStateFactory implements UpgradeStateFactory {

  /**
   * Null whenever this instance has no live session; getSession hands this value out as is.
   */
  private Session currentSession;
  // Store persistedSessionId.
  // This is similar to real implementation: we need to use DB to maintain
  // persistence across Entity manager closure. However for this test
  // class this is not needed. so just use static long to track persistence
  // -1 == no active session.
  public static long persistedSessionId = -1;

  /**
   * Fails with IllegalStateException if this instance already has a session, or if any instance
   * left the static id set, for example a session that was created and never destroyed.
   */
  @Override
  public void createSession(Long clusterId) {
    Preconditions.checkState(currentSession == null,
        "Upgrade session already exists");
    Preconditions.checkState(persistedSessionId == -1,
        "Unfinished upgrade detected: id=%s", persistedSessionId);
    currentSession = new Session(clusterId);
    // Unboxes clusterId, so a null id throws here, but only after the Session constructor has
    // already rejected it.
    persistedSessionId = clusterId;
  }

  /**
   * The live session must exist and its id must match, or this throws IllegalArgumentException; on
   * success both markers are reset so createSession can run again.
   */
  @Override
  public void destroySession(Long clusterId) {
    Preconditions.checkState(currentSession != null,
        "Not in an upgrade session");
    Preconditions.checkArgument(currentSession.getId().equals(clusterId),
        "Unexpected clusterId=%s. Does not match ID in current session clusterId=%s",
        clusterId, currentSession.getId());
    persistedSessionId = -1;
    currentSession = null;
  }

  /**
   * Reopen a session that is persisted or not persisted.
   */
  public void reopenSession(Long clusterId) {
    // An existing live session may only be reopened under its own id.
    if (currentSession != null) {
      Preconditions.checkState(currentSession.getId().equals(clusterId),
          "Existing upgrade session id does not match: requested=%s, found=%s",
          clusterId, currentSession.getId());
    }
    // Reopening depends on the static id alone. For example, a fresh instance with no live session
    // can reopen id 7 after another instance created it, while no instance can reopen once it has
    // been cleared.
    Preconditions.checkState(persistedSessionId != -1,
        "Session not found");
    Preconditions.checkState(persistedSessionId == clusterId,
        "Session id does not match: requested=%s, found=%s",
        clusterId, persistedSessionId);
    // A live session is kept as is, so its stored values survive; a rebuilt one starts with an
    // empty map.
    if (currentSession == null) {
      currentSession = new Session(clusterId);
    }
  }

  @Override
  public void onClusterDeleted(Long clusterId) {
    // Clears the static id even when this instance holds no live session for the cluster.
    if (persistedSessionId == clusterId) {
      persistedSessionId = -1;
    }
    if (currentSession != null && clusterId.equals(currentSession.getId())) {
      destroySession(clusterId);
    }
  }

  public boolean hasAnyUnfinishedUpgradeSession() {
    return currentSession != null || persistedSessionId != -1;
  }

  /**
   * A live session takes priority; only without one is the static id, boxed to Long, compared.
   */
  public boolean hasUpgradeSession(Long clusterId) {
    Preconditions.checkNotNull(clusterId);
    if (currentSession != null) {
      return clusterId.equals(currentSession.getId());
    }
    return clusterId.equals(persistedSessionId);
  }

  @Override
  public UpgradeStateSession getSession() {
    return currentSession;
  }

  /**
   * A simple implementation of upgrade session state.
   * Simple maintain a map.
   */
  class Session extends AbstractUpgradeStateSession {
    private final Long clusterId;
    /**
     * Insertion-ordered map of caller keys to values.
     */
    private final Map<String, String> data;
    public Session(Long clusterId) {
      this.clusterId = Preconditions.checkNotNull(clusterId);
      data = new LinkedHashMap<String, String>();
    }
    @Override
    public Long getId() {
      return clusterId;
    }
    @Override
    public String getValue(String key) {
      // A null key throws NullPointerException here, and keys with the reserved prefix are refused
      // in both directions.
      Preconditions.checkArgument(!key.startsWith("__upgradestate."),
          "Key starts with a reserved prefix");
      return data.get(key);
    }
    @Override
    public void putValue(String key, String value) {
      Preconditions.checkArgument(!key.startsWith("__upgradestate."),
          "Key starts with a reserved prefix");
      data.put(key, value);
    }
  }
}
