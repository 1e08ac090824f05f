/*
 * Tracks each UI session's last activity as an epoch-millisecond timestamp kept in a session
 * attribute, and expires sessions whose timestamp is older than the configured timeout.
 * keepSessionActive writes the timestamp. calculateTimeToExpiration compares it with the timeout,
 * which is held in seconds. expireInactiveSessions walks every user in the database, looks up that
 * user's registered sessions and expires those with no time left. A session that was never marked
 * active has no timestamp and is never expired here.
 */
package com.wellerix.server.cmf.session.components;

import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Component;

@Component
public class IdleSessionManagerImpl implements IdleSessionManager {
  private static final Logger LOG = LoggerFactory.getLogger(IdleSessionManagerImpl.class);

  /**
   * Attribute key under which keepSessionActive stores the last-active time in epoch milliseconds.
   */
  private static final String UI_SESSION_LAST_ACTIVE =
      "com.wellerix.server.cmf.session.UI_SESSION_LAST_ACTIVE";

  private final SessionRegistry sessionRegistry;
  private final SessionRepository<Session> sessionRepository;
  private final ScmParamTrackerStore scmParamTrackerStore;
  private final ServiceDataProvider sdp;

  @Autowired
  public IdleSessionManagerImpl(SessionRegistry sessionRegistry, ScmParamTrackerStore scmParamTrackerStore,
                                ServiceDataProvider sdp, SessionRepository<Session> sessionRepository) {
    Preconditions.checkNotNull(sessionRegistry);
    Preconditions.checkNotNull(scmParamTrackerStore);
    this.sessionRegistry = sessionRegistry;
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.sdp = sdp;
    this.sessionRepository = sessionRepository;
  }

  @Override
  public void keepSessionActive(String sessionId) {
    Session session = sessionRepository.getSession(sessionId);
    if (session == null) {
      LOG.info(String.format("No session found with sessionId:%s", sessionId));
      return;
    }
    session.setAttribute(UI_SESSION_LAST_ACTIVE, Instant.now().getMillis());
    // The changed attribute is written back through save, so later getSession calls read the new
    // timestamp.
    sessionRepository.save(session);
  }

  @Override
  public void expireInactiveSessions() {
    CmfEntityManager cmf = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      // The entity manager is used only to list users; finally closes it even when a session
      // lookup throws.
      cmf.beginForRollbackAndReadonly();
      for (DbUser user : cmf.findAllUsers()) {
        // Passing false leaves out sessions already marked expired, so each pass checks only live
        // ones.
        for (SessionInformation s : sessionRegistry.getAllSessions(user.getName(), false)) {
          String sessionId = s.getSessionId();
          if (isSessionInactive(sessionId)) {
            s.expireNow();
          }
        }
      }
    } finally {
      cmf.close();
    }
  }

  @Override
  public Long calculateTimeToExpiration(String sessionId) {
    long timestampNow = Instant.now().getMillis();
    // The parameter is in seconds; for example, 1800 becomes 1,800,000 ms.
    long timeoutInMS = this.scmParamTrackerStore.get(ScmParams.SESSION_TIMEOUT).longValue() * 1000L;
    Session session = this.sessionRepository.getSession(sessionId);
    if (session == null) {
      return null;
    } else {
      Long lastActiveTime = session.getAttribute(UI_SESSION_LAST_ACTIVE);
      if (lastActiveTime != null) {
        // Example: last active at 1,000,000 ms, timeout 1,800,000 ms and now 2,900,000 ms gives
        // -100,000. The session is past expiry; a positive value is the time left.
        return (lastActiveTime + timeoutInMS - timestampNow);
      } else {
        return null;
      }
    }
  }

  private boolean isSessionInactive(String sessionId) {
    Long timeToEviction = this.calculateTimeToExpiration(sessionId);
    if (timeToEviction != null) {
      // Zero counts as expired, so a session exactly at its timeout goes. A null result, meaning
      // no session or no timestamp, keeps the session alive.
      return (timeToEviction <= 0);
    } else {
      return false;
    }
  }
}
