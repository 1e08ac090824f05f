package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.csd.components.CsdVariableProvider;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.generators.ConfigEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Evaluates the additional configs that a service descriptor lists for a config file: each
 * entry's key and value, with the ${variable} references in both replaced by the values of the
 * context (parameters by template name, user, host and the other CSD variables).
 */
public class InterpolatingEvaluator extends AbstractGenericConfigEvaluator {

  private final List<ConfigEntry> entries;
  private final StringInterpolator interpolator;

  public InterpolatingEvaluator(List<ConfigEntry> entries, StringInterpolator interpolator) {
    super(null, null);
    this.entries = ImmutableList.copyOf(entries);
    this.interpolator = interpolator;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    CsdVariableProvider provider = ConfigEvaluatorHelpers.getCsdVariableProvider(context);
    List<EvaluatedConfig> result = Lists.newArrayList();
    for (ConfigEntry entry : entries) {
      result.add(new EvaluatedConfig(interpolator.interpolate(entry.getKey(), provider),
          interpolator.interpolate(entry.getValue(), provider)));
    }
    return result;
  }
}
