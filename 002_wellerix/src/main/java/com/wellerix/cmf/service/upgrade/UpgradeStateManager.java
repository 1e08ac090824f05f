package com.wellerix.cmf.service.upgrade;

/**
 * Manages a single upgrade session. Callers are guaranteed to have the same
 * session state throughout an active upgrade session, until it is destroyed. 
 * 
 * See {@link com.wellerix.cmf.service.upgrade.UpgradeStateSession} for 
 * usage guidelines.
 */
public interface UpgradeStateManager {
  
  /**
   * Returns the current active upgrade session.
   * 
   * Callers must retain a reference to an existing session, if they are consuming
   * or producing data as part of the upgrade flow. Old references may be
   * invalidated due to concurrent access, error etc.
   * 
   * @return the current upgrade session, or null if not within an upgrade session.
   */
  UpgradeStateSession getSession();
}
