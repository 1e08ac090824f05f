/*
 * Turns a paragraph parameter into a single config that has a null name and the safety-valve flag
 * set; KrbConfigFileGenerator appends that config verbatim after its sections. An unset parameter
 * yields no config.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

public class KrbSafetyValveEvaluator extends AbstractGenericConfigEvaluator {
  private final ParamSpecEvaluator<String> psEval;

  public KrbSafetyValveEvaluator(ParagraphParamSpec ps) {
    // The "unused" property name never reaches the output, because evaluateConfig ignores it and
    // emits a null name.
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "unused"));
    psEval = new ParamSpecEvaluator<>(ps);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> values = psEval.evaluateConfig(context);
    if (values.isEmpty()) {
      return Collections.emptyList();
    }

    // getOnlyElement throws if the parameter evaluator returns more than one value, so this
    // expects at most one.
    return ImmutableList.of(EvaluatedConfig.builder(null,
        Iterables.getOnlyElement(values).getValue())
        .safetyValve(true)
        .build());
  }
}
