/*
 * Expires the sessions that belong to the named users.
 */
package com.wellerix.server.cmf.session;

import java.util.List;

public interface SessionService {
  void expireUserSessions(String userName);
  void invalidateSessionsAfterUpgrade(List<String> usernames);
}
