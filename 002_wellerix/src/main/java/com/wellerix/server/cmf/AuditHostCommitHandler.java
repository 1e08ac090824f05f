/*
 * Publishes a host audit event for the given event code when handleCmfEmEvent is called, using the
 * user name, host name and host id captured at construction.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a host operation occurs.
 */

public class AuditHostCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  private final AuditEventPublisher eventPublisher;
  private final String userName;
  private final String hostName;
  private final String hostId;
  private final EventCode eventCode;

  public AuditHostCommitHandler(DbUser user, DbHost host, EventCode eventCode,
      SupportedLocale locale, EventStorePublishAPI publishAPI) {
    // Names and the host id are read now, so user and host must be non-null, and later changes to
    // those entities are not reflected.
    this.userName = user.getName();
    this.hostName = host.getName();
    this.hostId = host.getHostId();
    this.eventCode = eventCode;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    eventPublisher.publishAuditHostEvent(userName, hostName, hostId, eventCode);
  }
}
