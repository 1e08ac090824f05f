/*
 * Emits the service's name as the value, leaving the property name null. The context form unpacks
 * the context into the five-argument form, and role, handler and configs are not used.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Emits the service name as the config value.
 *
 */
public class ServiceNameEvaluator implements ConfigEvaluator {
  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx) throws ConfigGenException {
    // Delegates so both entry points give the same result.
    return evaluateConfig(ctx.getSdp(), ctx.getService(), ctx.getRole(), ctx.getRh(), ctx.getConfigs());
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs) throws ConfigGenException {
    return ImmutableList.of(new EvaluatedConfig(null, service.getName()));
  }
}
