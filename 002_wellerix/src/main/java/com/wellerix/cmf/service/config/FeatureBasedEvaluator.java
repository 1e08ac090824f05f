/*
 * Gates nested evaluators behind a product feature. The feature and each nested evaluator are
 * checked non-null at construction. On each evaluation the feature manager is fetched from the
 * application context; if the feature is missing, the result is empty. Otherwise the nested
 * evaluators' outputs are concatenated in order.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Evaluates if a ProductState.Feature is available. If it is, evaluation
 * continues, otherwise no configs are returned.
 */
public class FeatureBasedEvaluator extends AbstractConfigEvaluator {

  private final ProductState.Feature feature;
  private final ConfigEvaluator[] evals;

  public FeatureBasedEvaluator(ProductState.Feature feature,
      ConfigEvaluator... evals) {
    super(null, null);

    // Null arguments fail at construction, not at evaluation time.
    Preconditions.checkArgument(feature != null);
    this.feature = feature;

    for(ConfigEvaluator eval : evals) {
      Preconditions.checkArgument(eval != null);
    }
    this.evals = evals;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs,
      String propertyName) throws ConfigGenException {
    // Looked up on every call; a missing FeatureManager bean throws here.
    final FeatureManager featureMan =
        Preconditions.checkNotNull(AppContext.getBeanByClass(FeatureManager.class));
    if (!featureMan.hasFeature(feature)) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<EvaluatedConfig> ecs = ImmutableList.builder();
    // Outputs keep the order of the evaluators given to the constructor. The property name is not
    // passed on; each nested evaluator gets only the five shared arguments.
    for (ConfigEvaluator eval : evals) {
      ecs.addAll(eval.evaluateConfig(sdp, service, role, rh, configs));
    }

    return ecs.build();
  }

}
