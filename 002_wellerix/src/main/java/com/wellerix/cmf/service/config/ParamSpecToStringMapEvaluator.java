/*
 * Produces a single config entry whose key is computed at evaluation time from a parameter spec
 * and whose value is the fixed string given at construction. The wrapped ParamSpecEvaluator must
 * yield exactly one evaluated config: Iterables.getOnlyElement throws when it yields none or
 * several, and a null key fails the checkNotNull.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Evaluates the given {@code ParamSpec<?>} and uses this value as a key the
 * output JSON map, with the given value.
 */
public class ParamSpecToStringMapEvaluator
  extends AbstractGenericConfigEvaluator implements ConfigEvaluator, GenericConfigEvaluator {

  private final ParamSpecEvaluator<?> psEval;
  private final String value;

  public ParamSpecToStringMapEvaluator(ParamSpec<?> ps, String value) {
    super(null, null);
    this.psEval = new ParamSpecEvaluator<>(ps);
    this.value = value;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    String key = Iterables.getOnlyElement(psEval.evaluateConfig(context)).getValue();
    Preconditions.checkNotNull(key);
    evaluatedConfigs.add(new EvaluatedConfig(key, value));
    return evaluatedConfigs;
  }

}
