/*
 * Publishes a cluster audit event with caller-supplied message arguments when handleCmfEmEvent is
 * called. Fields are protected so subclasses can reuse the captured user, cluster, event code and
 * arguments while publishing a different kind of event.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a cluster operation occurs.
 */

public class AuditClusterCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  protected final AuditEventPublisher eventPublisher;
  /**
   * Stored as passed, without copying; with no varargs it is an empty array.
   */
  protected final String[] args;
  protected final String userName;
  protected final String cluster;
  protected final Long clusterId;
  protected final EventCode eventCode;

  public AuditClusterCommitHandler(DbUser user, DbCluster cluster,
      EventCode eventCode, SupportedLocale locale,
      EventStorePublishAPI publishAPI, String... args) {
    // Names and the cluster id are read at construction, so user and cluster must be non-null.
    this.userName = user.getName();
    this.cluster = cluster.getName();
    this.clusterId = cluster.getId();
    this.eventCode = eventCode;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
    this.args = args;
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Publish an audit event if the cluster operation was successful.
    eventPublisher.publishAuditClusterEvent(userName, cluster, clusterId,
      eventCode, args);
  }
}
