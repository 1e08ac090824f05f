package com.wellerix.server.cmf.node;

import org.joda.time.Instant;

/**
 * An interface to query Agent's heartbeat status
 */
public interface HeartbeatChecker {
  /**
   * The callback provided to HeartbeatChecker#check().
   * The parameter for callback() is the number of remaining retries
   */
  abstract interface HeartbeatCheckerCallback {
    /**
     * Receives the number of retries left; the meaning of the returned boolean is defined by the
     * implementation of check.
     */
    boolean callback(int retries);
  }

  /**
   * Check Agent's status
   *
   * @param hostId Agent's host ID
   * @param checkPastAgentsRegistered whether we consider agents that have registered
   *        in the past but could be down
   * @param lastSeen time when last seen
   * @param checkInterval polling interval
   * @param checkTimeout timeout of the check
   * @param failCallback callback to invoke when the check fails
   * @return agent status
   */
  boolean check(String hostId, boolean checkPastAgentsRegistered, Instant lastSeen,
      long checkInterval, long checkTimeout, HeartbeatCheckerCallback failCallback);
}
