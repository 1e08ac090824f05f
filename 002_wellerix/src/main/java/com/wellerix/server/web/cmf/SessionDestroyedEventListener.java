/*
 * Logs the end of a web session at info level for ordinary users and at trace level for internal
 * ones, taking the username from the first security context the event carries.
 */
package com.wellerix.server.web.cmf;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Logs web UI logout events.
 */
public class SessionDestroyedEventListener<E extends SessionDestroyedEvent>
    implements ApplicationListener<E> {
  private static Logger LOG =
      LoggerFactory.getLogger(SessionDestroyedEventListener.class);

  /**
   * Logs session end events.
   */
  @Override
  public void onApplicationEvent(E event) {
    List<SecurityContext> contexts = event.getSecurityContexts();

    // A session with no security context has no user to report, so nothing is logged.
    if (contexts.isEmpty()) {
      return;
    }
    SecurityContext sc = contexts.get(0);
    Authentication authentication = sc.getAuthentication();

    // The principal must be a UserDetails; any other principal type makes this cast throw
    // ClassCastException.
    UserDetails ud = (UserDetails) authentication.getPrincipal();
    boolean logLevelInfo = true;
    // Only CMFUser principals can be internal; any other UserDetails keeps info level.
    if (ud instanceof CMFUserDetailsService.CMFUser) {
      CMFUserDetailsService.CMFUser user = (CMFUserDetailsService.CMFUser) ud;
      if (user.isInternal()) {
        logLevelInfo = false;
      }
    }

    if (logLevelInfo) {
      LOG.info("Session ended for user: {}", ud.getUsername());
    } else {
      LOG.trace("Session ended for user: {}", ud.getUsername());
    }
  }
}
