/*
 * Acts as a gate over a list of evaluators. Only when a service of the upstream type is found,
 * either the service itself or a dependency, are all inner evaluators run, and their results are
 * concatenated. Otherwise the output is empty.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An evaluator that checks that a service depended on exists and skips other evaluators if
 * it is not satisfied
 *
 */
public class ServiceDependencyConditionalEvaluator extends AbstractConfigEvaluator {

  private final String upstreamServiceType;
  private final Iterable<ConfigEvaluator> evaluators;

  public ServiceDependencyConditionalEvaluator(String upstreamServiceType, Iterable<ConfigEvaluator> evaluators) {
    super(null, null);
    this.upstreamServiceType = upstreamServiceType;
    this.evaluators = evaluators;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName) throws
      ConfigGenException {
    // When the upstream service is absent, none of the inner evaluators run.
    if (!isSatisfied(sdp, service)) return Collections.emptyList();

    List<EvaluatedConfig> result = Lists.newArrayList();
    // Keeps the iteration order of the evaluators. Each is called without the propertyName given
    // here, so the inner evaluators choose their own names.
    for (ConfigEvaluator ce : evaluators) {
      result.addAll(ce.evaluateConfig(sdp, service, role, rh, configs));
    }
    return result;
  }

  private boolean isSatisfied(ServiceDataProvider sdp, DbService service) {
    // Looks through the config helper rather than the handler registry, and checks only whether
    // the service is present.
    return ConfigEvaluatorHelpers.getCurrentOrDependencyServiceIfPresent(sdp.getConfigHelper(), service, upstreamServiceType).isPresent();
  }

}
