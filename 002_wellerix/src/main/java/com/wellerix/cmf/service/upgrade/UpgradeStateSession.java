package com.wellerix.cmf.service.upgrade;

/**
 * Maintains transient upgrade data within the scope of a particular upgrade
 * session. Callers are guaranteed to have the same session state throughout upgrade,
 * until it is destroyed. Once destroyed, all the upgrade data is purged and
 * cannot be reused in a new session.
 * <p>
 * Values are stored as Strings.
 * <p>
 * Intended usage is limited to upgrades.
 * <p>
 * If multiple flow work items use the UpgradeStateSession for computing other
 * state, it is guaranteed to be available throughout a particular upgrade
 * session. If any work item actually triggers a hard-rollback of the upgrade,
 * the entire upgrade session represented by that UpgradeStateSession object is
 * discarded.
 * <p>
 * Do not use in global cluster state.
 * <ul>
 * <li>Do not reuse the old upgrade state. It may not be the current session
 * state.</li>
 * </ul>
 */
public interface UpgradeStateSession {

  /**
   * The prefix under which most implementations store their values. It is "reserved"
   * for use by internal implementations of UpgradeStateSession and its
   * accessories.
   */
  static final String RESERVED_PREFIX = "__upgradestate.";

  /**
   * Get the unique identifier for this upgrade session.
   *
   * @return an arbitrary, but unique and non-null ID.
   */
  Long getId();

  /**
   * Get an upgrade state value by its key.
   *
   * @param key the key, must not begin with a RESERVED_PREFIX.
   * @return the value or null, if no such value is found.
   */
  String getValue(String key);

  /**
   * Get boolean upgrade state value by its key.
   * @param key the key
   * @return the boolean value, or null if the value is not found.
   */
  Boolean getBoolean(String key);

  /**
   * Get long upgrade state value by its key.
   * @param key the key
   * @return the long value, or null if the value is not found.
   */
  Long getLong(String key);

  /**
   * Store an upgrade state value.
   * 
   * Some implementations may not require this data to be persisted. In order
   * to support migration, callers must call putValue(k, v) again if the 
   * data is updated within the same session scope.
   * 
   * @param key the key, must not begin with a RESERVED_PREFIX
   * @param value a value
   */
  void putValue(String key, String value);
}
