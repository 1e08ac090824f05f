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
 * For each entry in paramSpecMap, emits an EvaluatedConfig whose key is the
 * value of the entry's key param and whose value is the value of the entry's
 * value param.
 */
public class ParamSpecMapEvaluator extends AbstractConfigEvaluator {
  private final Map<ParamSpec<?>, ParamSpec<?>> paramSpecMap;

  /**
   * Each entry pairs a key param with a value param; both params' values are read from the role's
   * configs.
   */
  ParamSpecMapEvaluator(Map<ParamSpec<?>, ParamSpec<?>> paramSpecMap) {
    super(null, null);
    this.paramSpecMap = paramSpecMap;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    // rh is used directly and must not be null.
    ConfigSpec cs = rh.getConfigSpec();

    for (Map.Entry<ParamSpec<?>, ParamSpec<?>> pair : paramSpecMap.entrySet()) {
      // Extract the config key from the entry's key param
      String key = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, pair.getKey().getTemplateName());
      // A null key fails with NullPointerException; a null value is still emitted.
      Preconditions.checkNotNull(key);
      // Extract the config value from the entry's value param
      String value = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, pair.getValue().getTemplateName());

      // Output follows the map's iteration order, and two entries that resolve to the same key
      // both get emitted.
      evaluatedConfigs.add(new EvaluatedConfig(key, value));
    }

    return evaluatedConfigs;
  }
}
