/*
 * Publishes an external-account audit event when handleCmfEmEvent is called, reading the account's
 * name and type from the held DbExternalAccount at that point rather than at construction.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after an external account operation occurs.
 */
public class AuditExternalAccountCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  private final AuditEventPublisher eventPublisher;
  private final String userName;
  private final DbExternalAccount account;
  private final EventCode eventCode;
  private final String[] args;

  public AuditExternalAccountCommitHandler(DbUser user, DbExternalAccount account,
      EventCode eventCode, SupportedLocale locale,
      EventStorePublishAPI publishAPI, String... args) {
    // A null user is accepted and yields a null user name.
    this.userName = user == null ? null : user.getName();
    this.account = account;
    this.eventCode = eventCode;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
    this.args = args;
  }

  /**
   * The account and its type must be non-null at publish time; the type is passed by its enum
   * name.
   */
  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Publish an audit event if the event was successful.
    eventPublisher.publishAuditExternalAccountEvent(userName,
        account.getName(), account.getType().name(), eventCode, args);
  }
}
