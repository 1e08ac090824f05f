package com.wellerix.cmf.service.ranger;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;

/**
 * Generic interface to a connection that Ranger plugins could connect to.
 *
 */
public interface RangerConnector extends ServiceConnector {

  public static final ServiceConnectorType<RangerConnector> TYPE =
      ServiceConnectorType.create(RangerConnector.class);

  /**
   * Returns the ZooKeeper quorum string used for Solr auditing; the flag tells the implementation
   * whether high availability is enabled.
   */
  String getZkQuorumForSolrAuditing(ConfigEvaluationContext ctx,
      boolean highAvailabilityEnabled);

}
