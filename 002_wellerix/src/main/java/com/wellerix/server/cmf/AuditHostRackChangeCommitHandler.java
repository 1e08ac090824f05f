/*
 * Publishes a rack-change audit event for a host when handleCmfEmEvent is called; the event code
 * is always EV_HOST_RACK_CHANGED, sent with the given rack name and the user and host details
 * captured at construction.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a host's rack assignement is changed.
 */

public class AuditHostRackChangeCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  private final AuditEventPublisher eventPublisher;
  private final String userName;
  private final String hostName;
  private final String hostId;
  private final String rackName;

  public AuditHostRackChangeCommitHandler(DbUser user, DbHost host, String rackName,
      SupportedLocale locale, EventStorePublishAPI publishAPI) {
    this.userName = user.getName();
    this.hostName = host.getName();
    this.hostId = host.getHostId();
    // rackName is not checked and is passed through as given, so it may be null.
    this.rackName = rackName;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    eventPublisher.publishAuditRackChangeEvent(userName, hostName, hostId,
        rackName, EventCode.EV_HOST_RACK_CHANGED);
  }
}
