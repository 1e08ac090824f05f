package com.wellerix.server.cmf.session.components;

import org.springframework.stereotype.Component;

/**
 * This interface manages the expiration of idle sessions
 *
 */
@Component
public interface IdleSessionManager {

  /**
   * Updates the liveness of the session with the given id.
   *
   * @param sessionId
   */
  void keepSessionActive(String sessionId);

  /**
   * Expires all sessions that have not been used within the session timeout period specified by
   *   {@link ScmParams#SESSION_TIMEOUT}
   */
  void expireInactiveSessions();

  /**
   * Calculate how much time in ms remains until this session expires.
   * @param sessionId the id of the session to calculate
   * @return The time in ms left until the session expires, or null if the session is gone
   *         or has no recorded activity.
   */
  Long calculateTimeToExpiration(String sessionId);
}
