/*
 * Splits properties-file text held in one string parameter into one EvaluatedConfig per key, each
 * flagged as a safety-valve entry or not.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.ini4j.Options;

/**
 * Evaluates a ParamSpec<String> containing the contents of a properties file and produces a
 * list of individual EvaluatedConfig instances.
 */
public class RawPropertiesEvaluator extends AbstractGenericConfigEvaluator {

  private final ParamSpec<String> ps;
  private final boolean isSafetyValve;

  public RawPropertiesEvaluator(ParamSpec<String> ps) {
    // Defaults to marking the produced configs as safety-valve entries.
    this(ps, true);
  }

  public RawPropertiesEvaluator(ParamSpec<String> ps, boolean isSafetyValve) {
    super(null, null);
    this.ps = ps;
    this.isSafetyValve = isSafetyValve;
  }

  public ParamSpec<String> getParamSpec() {
    return ps;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    Map<String, Object> configs = context.getConfigs();
    String safteyValve = ps.extract(configs);
    // An unset parameter yields no configs rather than an error.
    if (safteyValve == null) {
      return ImmutableList.of();
    }
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    Options opts;
    try {
      // Any parse failure from ini4j becomes a ConfigGenException, so malformed text fails the
      // whole evaluation.
      opts = new Options(new StringReader(safteyValve));
    } catch (Exception e) {
      throw new ConfigGenException("Unable to generate properties safety valve", e);
    }
    // For example, the text "a=1" followed by a line "b=2" yields two configs: a with 1 and b with
    // 2. The propertyName argument is not used.
    for (String key : opts.keySet()) {
      EvaluatedConfig ec = EvaluatedConfig.builder(key, opts.get(key))
          .safetyValve(isSafetyValve)
          .build();
      evaluatedConfigs.add(ec);
    }
    return evaluatedConfigs;
  }
}
