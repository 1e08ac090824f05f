/*
 * Reuses AuditClusterCommitHandler's captured user, cluster, event code and arguments, taking the
 * cluster from the template, and overrides handleCmfEmEvent to publish a host template event that
 * also carries the template name.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a host template operation occurs.
 */
public class AuditHostTemplateCommitHandler extends AuditClusterCommitHandler
    implements CmfEntityManager.CmfEMEventHandler {
  private final String templateName;

  public AuditHostTemplateCommitHandler(DbUser user, DbHostTemplate template,
      EventCode eventCode, SupportedLocale locale,
      EventStorePublishAPI publishAPI, String... args) {
    // The template's cluster is handed to the parent, which reads its name and id, so it must be
    // non-null.
    super(user, template.getCluster(), eventCode, locale,
        publishAPI, args);
    this.templateName = template.getName();
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Publish an audit event if the host template operation was successful.
    eventPublisher.publishAuditHostTemplateEvent(userName, templateName, cluster,
        eventCode, args);
  }
}
