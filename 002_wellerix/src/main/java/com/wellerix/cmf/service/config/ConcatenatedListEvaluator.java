package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;

/**
 * ConcatenatedListEvaluator calls each of its GenericConfigEvaluator instances with
 * a ConfigEvaluationContext and concatenates the output.
 */
public class ConcatenatedListEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * This is the default separator, so values "a" and "b" become "a,b".
   */
  private static final Joiner COMMA_JOINER = Joiner.on(",");

  private final GenericConfigEvaluator[] evaluators;
  private final Joiner joiner;
  private final boolean emitEmptyConfig;

  /**
   * The output values are separated by a comma.
   * 
   * Output is emitted even if the evaluator chain results in empty values.
   */
  public ConcatenatedListEvaluator(String propertyName,
      GenericConfigEvaluator... evaluators) {
    this(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), evaluators);
  }

  /**
   * The output values are separated by a comma.
   * 
   * Output is emitted even if the evaluator chain results in empty values.
   */
  public ConcatenatedListEvaluator(
      RangeMap<Release, String> propertyNames, GenericConfigEvaluator... evaluators) {
    this(COMMA_JOINER, propertyNames, true, evaluators);
  }

  /**
   * The output values are separated by a given joiner
   * 
   * @param emitEmptyConfig whether to emit the output when the evaluators yield no values
   */
  public ConcatenatedListEvaluator(Joiner joiner,
      RangeMap<Release, String> propertyNames, boolean emitEmptyConfig, GenericConfigEvaluator... evaluators) {
    super(null, propertyNames);
    this.evaluators = evaluators;
    this.joiner = joiner;
    this.emitEmptyConfig = emitEmptyConfig;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    List<String> values = Lists.newArrayList();

    for (GenericConfigEvaluator ce : evaluators) {
      // Values keep the evaluator order, and within each evaluator the order of its results.
      List<EvaluatedConfig> ecs = ce.evaluateConfig(context);
      for (EvaluatedConfig c : ecs) {
        values.add(c.getValue());
      }
    }

    // With the default constructors, emitEmptyConfig is true, so no values still produces the
    // property with an empty string.
    if (values.isEmpty() && !emitEmptyConfig) {
      return ImmutableList.of();
    }
    return Lists.newArrayList(new EvaluatedConfig(
        propertyName, joiner.join(values)));
  }
}
