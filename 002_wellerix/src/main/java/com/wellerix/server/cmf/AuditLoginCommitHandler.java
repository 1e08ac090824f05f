package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a login operation occurs.
 */

public class AuditLoginCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  private final AuditEventPublisher eventPublisher;
  private final String username;
  private final EventCode eventCode;

  public AuditLoginCommitHandler(String username, EventCode eventCode,
      SupportedLocale locale, EventStorePublishAPI publishAPI) {
    // Takes a raw user name rather than a DbUser, so it works even when no user entity exists. The
    // name may be null.
    this.username = username;
    this.eventCode = eventCode;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Publish an audit event if the login operation was successful.
    eventPublisher.publishAuditLoginEvent(username, eventCode);
  }
}
