/*
 * Links a client service to its Ranger dependency and works out the ZooKeeper quorum used for Solr
 * auditing. The evaluator is built from the caller's context and the secure-ZooKeeper flag. It is
 * then evaluated inline against a new context made from this connector's client-side data provider
 * and service.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.ProvidesRanger;

public class RangerConnectorImpl extends AbstractServiceConnector implements RangerConnector {
  /**
   * The ServiceDataProvider of the client service (NOT the dependent ranger service).
   */
  private final ServiceDataProvider sdp;
  private final ProvidesRanger providesRanger;
  private final StringInterpolator stringInterpolator;

  public RangerConnectorImpl(ServiceDataProvider sdp,
      DbService service,
      ServiceHandler sh,
      ProvidesRanger providesRanger,
      StringInterpolator stringInterpolator) {
    // Hands the fixed connector type, together with the client service and its handler, to the
    // base class.
    super(RangerConnector.TYPE, service, sh);
    this.sdp = sdp;
    this.providesRanger = providesRanger;
    this.stringInterpolator = stringInterpolator;
  }

  @Override
  public String getZkQuorumForSolrAuditing(ConfigEvaluationContext context, boolean secureZkEnabled) {
    ConfigEvaluator evaluator =
        RangerPluginConfigGenerators.getSolrZkEvaluator(context, secureZkEnabled);
    // Evaluation uses a new context that pairs the client sdp with the service passed to the
    // constructor. The caller's context only shapes the evaluator.
    ConfigEvaluationContext rangerContext =
        ConfigEvaluationContext.of(sdp, getService(), null);
    return DependencyExtensionHelper.evaluateInline(evaluator, rangerContext);
  }
}
