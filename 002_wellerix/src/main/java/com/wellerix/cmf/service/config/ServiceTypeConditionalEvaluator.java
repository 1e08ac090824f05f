package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * An evaluator that runs one or more config evaluators based on a runtime
 * evaluation of a config.  Conditions are based on a ServiceParamSpec, when
 * the configuration points to the specific serviceType.
 */
public class ServiceTypeConditionalEvaluator extends
    AbstractConfigEvaluator implements ConfigEvaluator {

  /**
   * Each evaluator runs in turn, and their results are joined in order.
   */
  private final ConfigEvaluator[] evals;
  private final String expected;
  private final ServiceParamSpec condition;

  public ServiceTypeConditionalEvaluator(ServiceParamSpec condition,
      String expected, ConfigEvaluator... evals) {
    // The emit roles and property names are taken from the condition parameter spec.
    super(condition.getRoleTypesToEmitFor(), condition.getPropertyNameMap());
    this.condition = condition;
    this.expected = expected;
    this.evals = evals;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs,
      String propName) throws ConfigGenException {
    // Uses the type of the referenced service; extract must return a non-null service here.
    String configServiceType = condition.extract(configs).getServiceType();
    // When the type does not match, nothing is emitted and no inner evaluator runs.
    if (expected.equals(configServiceType)) {
      List<EvaluatedConfig> ecs = Lists.newArrayList();
      for (ConfigEvaluator eval : evals) {
        ecs.addAll(eval.evaluateConfig(sdp, service, role, rh, configs));
      }
      return ecs;
    }
    return ImmutableList.of();
  }
}
