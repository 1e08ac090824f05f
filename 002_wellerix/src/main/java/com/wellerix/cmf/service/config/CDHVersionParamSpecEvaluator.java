package com.wellerix.cmf.service.config;

import com.wellerix.csd.StringInterpolator;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Config evaluator to handle config values from ConfigParamSpecs using the
 * "cdhVersion" replacement token. This evaluator replaces the tokens in the
 * configs produced by the wrapped evaluator.
 */
public class CDHVersionParamSpecEvaluator
    extends AbstractGenericConfigEvaluator {

  public static final String CDH_VERSION_REPLACE_TOKEN = "cdhVersion";

  private final AbstractGenericConfigEvaluator evaluator;

  /**
   * The outer evaluator has no role filter or property names of its own; the wrapped evaluator
   * supplies the configs.
   */
  public CDHVersionParamSpecEvaluator(AbstractGenericConfigEvaluator evaluator) {
    super(null, null);
    this.evaluator = evaluator;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {

    // Each value from the wrapped evaluator has the cdhVersion token replaced with the context
    // release's version.
    StringInterpolator interpolator = new StringInterpolator();
    Map varProvider = ImmutableMap.of(CDH_VERSION_REPLACE_TOKEN,
        context.getRelease().getVersion());

    return evaluator.evaluateConfig(context)
        .stream()
        .map(ec -> ec.newValue(interpolator.interpolate(ec.getValue(), varProvider)))
        .collect(Collectors.toList());
  }
}
