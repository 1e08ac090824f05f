/*
 * An evaluator that emits one entry: the param spec's template name mapped to the string form of
 * the value stored for that spec in the SCM param tracker store.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class ScmParamSpecEvaluator<T> implements GenericConfigEvaluator {
  private final ParamSpec<T> paramSpec;

  public ScmParamSpecEvaluator(ParamSpec<T> paramSpec) {
    this.paramSpec = paramSpec;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context) throws ConfigGenException {
    return ImmutableList.of(new EvaluatedConfig(paramSpec.getTemplateName(),
      context.getSdp().getScmParamTrackerStore().get(paramSpec).toString()));
  }
}
