/*
 * Runs the nested evaluators through the superclass and drops every evaluated config whose name
 * matches the property name of an excluded param spec for the current service version. The order
 * of the remaining configs is kept.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/** An evaluator that filters out some output from other evaluators. */
public class FilteredEvaluator extends NestedEvaluator {

  private final Set<ParamSpec<?>> paramsToExclude;

  public FilteredEvaluator(List<? extends GenericConfigEvaluator> evals,
                           ParamSpec<?>... paramsToExclude) {
    super(null, evals);
    // Copied into an immutable set, so duplicate specs collapse and later changes to the caller's
    // array have no effect.
    this.paramsToExclude = ImmutableSet.copyOf(paramsToExclude);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
    throws ConfigGenException {
    List<EvaluatedConfig> rawEvaluatedConfigs = super.evaluateConfig(context, propertyName);
    Set<String> propertiesToExclude = Sets.newHashSet();
    for (ParamSpec<?> ps : paramsToExclude) {
      // Names are resolved per evaluation because a param's property name can depend on the
      // service version.
      propertiesToExclude.add(ps.getPropertyName(context.getService().getServiceVersion()));
    }
    List<EvaluatedConfig> ret = Lists.newArrayList();
    for (EvaluatedConfig config : rawEvaluatedConfigs) {
      if (!propertiesToExclude.contains(config.getName())) {
        ret.add(config);
      }
    }
    return ret;
  }
}
