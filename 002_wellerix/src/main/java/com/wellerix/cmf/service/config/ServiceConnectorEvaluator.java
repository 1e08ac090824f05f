/*
 * Base for evaluators that need a connector of one type, found on the service itself or a
 * dependency. Subclasses implement the two-argument form and are called only with a non-null
 * connector.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An evaluator that outputs config based on the connector of a given type.
 *
 */
public abstract class ServiceConnectorEvaluator<T extends ServiceConnector> implements GenericConfigEvaluator {
  private final ServiceConnectorType<T> type;

  public ServiceConnectorEvaluator(ServiceConnectorType<T> type) {
    this.type = type;
  }

  @Override
  public final List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx) throws ConfigGenException {
    T conn = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(ctx.getSdp().getServiceHandlerRegistry(), ctx.getService(), type);
    // Returns an empty list when no service provides the connector, so subclasses never receive
    // null.
    if (conn == null) {
      return ImmutableList.of();
    }
    return evaluateConfig(ctx, conn);
  }

  protected abstract List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx, T conn);
}
