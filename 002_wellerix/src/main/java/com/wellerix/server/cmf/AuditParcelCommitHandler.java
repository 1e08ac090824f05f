/*
 * Extends AuditClusterCommitHandler to publish a parcel audit event naming the product and version
 * when handleCmfEmEvent is called.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Issue audit events after a parcel operation occurs.
 */

public class AuditParcelCommitHandler extends AuditClusterCommitHandler
  implements CmfEntityManager.CmfEMEventHandler {
  private final String product;
  private final String version;

  public AuditParcelCommitHandler(DbUser user, DbCluster cluster, String product, String version,
      EventCode eventCode, SupportedLocale locale,
      EventStorePublishAPI publishAPI, String... args) {
    super(user, cluster, eventCode, locale, publishAPI, args);
    this.product = product;
    this.version = version;
  }

  /**
   * Sends user, cluster name, product, version and event code; the inherited args and clusterId
   * are captured by the parent but not included in this event.
   */
  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Publish an audit event if the parcel operation was successful.
    eventPublisher.publishAuditParcelEvent(userName, cluster, product, version, eventCode);
  }
}
