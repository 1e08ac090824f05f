/*
 * Publishes a client-configuration-created audit event through AuditEventPublisher when
 * handleCmfEmEvent is called. The user name is captured at construction, while the service name is
 * read from the held DbService only at publish time.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a client config operation occurs.
 */
public class AuditClientConfigCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  private final AuditEventPublisher eventPublisher;
  private final String loggedInUser;
  private final DbService service;

  public AuditClientConfigCommitHandler(DbUser user, DbService service,
      SupportedLocale locale, EventStorePublishAPI publishAPI) {
    // The user is dereferenced here, so it must be non-null.
    this.loggedInUser = user.getName();
    this.service = service;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Publish an audit event if the client config was successful.
    eventPublisher.publishClientConfigEvent(loggedInUser,
        service.getName(), EventCode.EV_CLIENT_CONFIG_CREATED);
  }
}
