/*
 * Expires every registered, not-yet-expired session of the given users through the Spring Security
 * session registry.
 */
package com.wellerix.server.cmf.session.components;

import com.wellerix.server.cmf.session.SessionService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Component;

@Component
public class SessionServiceImpl implements SessionService {
  private SessionRegistry sessionRegistry;

  @Autowired
  public SessionServiceImpl(@Lazy SessionRegistry sessionRegistry) {
    this.sessionRegistry = sessionRegistry;
  }

  @Override
  public void expireUserSessions(String userName) {
    // False excludes sessions already expired; a user with none is a no-op.
    for (SessionInformation s : sessionRegistry.getAllSessions(userName, false)) {
      s.expireNow();
    }
  }

  @Override
  public void invalidateSessionsAfterUpgrade(List<String> principals) {
    for (String s : principals) {
      // Each name is handled on its own; an empty list expires nothing.
      expireUserSessions(s);
    }
  }
}
