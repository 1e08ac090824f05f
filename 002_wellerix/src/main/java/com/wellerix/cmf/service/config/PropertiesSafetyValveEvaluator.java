/*
 * Turns a properties-formatted safety valve string into one config per key. The string is read
 * from the supplied configs with the given ParamSpec and parsed with ini4j Options. Each parsed
 * key then becomes an EvaluatedConfig.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.ini4j.Options;

/**
 * Evaluator responsible for adding configs specified in a safety valve, that will be formatted as
 * properties.
 */
public class PropertiesSafetyValveEvaluator extends AbstractConfigEvaluator implements
    ConfigEvaluator {
  private final ParamSpec<String> ps;

  public PropertiesSafetyValveEvaluator(ParamSpec<String> ps) {
    super(null, null);
    this.ps = ps;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    String safteyValve = ps.extract(configs);
    // An unset safety valve yields no configs rather than an error.
    if (safteyValve == null) {
      return ImmutableList.of();
    }
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    Options opts;
    try {
      opts = new Options(new StringReader(safteyValve));
    } catch (Exception e) {
      throw new ConfigGenException("Unable to generate properties safety valve", e);
    }
    // Order follows the Options key set; for example "a=1\nb=2" yields configs a=1 and b=2.
    for (String key : opts.keySet()) {
      evaluatedConfigs.add(new EvaluatedConfig(key, opts.get(key)));
    }
    return evaluatedConfigs;
  }
}
