package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * An evaluator that hardcodes an arbitrary number of configs and does not
 * depend on others.
 *
 * The evaluateConfig() methods ignore their parameters; they are kept in the
 * signatures so the methods can serve as overrides.
 */
public class HardcodedIndependentConfigsEvaluator implements ConfigEvaluator, GenericConfigEvaluator {

  /**
   * Built once; both evaluateConfig overloads return this same list instance every call.
   */
  private List<EvaluatedConfig> evaluatedConfigs;

  public HardcodedIndependentConfigsEvaluator(Map<String, String> configs) {
    this(configs, false);
  }

  /**
   * Null configs fail fast; one config per map entry, in the map's iteration order, all sharing
   * the safety-valve flag.
   */
  public HardcodedIndependentConfigsEvaluator(Map<String, String> configs, boolean isSafetyValve) {
    Preconditions.checkNotNull(configs);
    this.evaluatedConfigs = Lists.newArrayListWithCapacity(configs.size());
    for (Map.Entry<String, String> config : configs.entrySet()) {
      EvaluatedConfig ec = EvaluatedConfig.builder(config.getKey(), config.getValue())
          .safetyValve(isSafetyValve)
          .build();
      this.evaluatedConfigs.add(ec);
    }
  }

  /**
   * The list is stored as given, so later changes to it show up in what evaluateConfig returns.
   */
  public HardcodedIndependentConfigsEvaluator(List<EvaluatedConfig> evaluatedConfigs) {
    this.evaluatedConfigs = evaluatedConfigs;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs) throws ConfigGenException {
    return evaluatedConfigs;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context) throws ConfigGenException {
    return evaluatedConfigs;
  }

}
