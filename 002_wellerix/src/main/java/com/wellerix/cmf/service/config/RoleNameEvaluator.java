/*
 * A configuration evaluator that emits a single entry, mapping the configured template name to the
 * current role's name.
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
 * An {@link ConfigEvaluator} that extracts the name of the role and returns it.
 */
public class RoleNameEvaluator implements ConfigEvaluator {

  private final String templateName;

  public RoleNameEvaluator(String templateName) {
    this.templateName = templateName;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx) throws ConfigGenException {
    // Unpacks the context and delegates to the explicit-argument overload, so both entry points
    // return the same result.
    return evaluateConfig(ctx.getSdp(), ctx.getService(), ctx.getRole(),
        ctx.getRh(), ctx.getConfigs());
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs) {
    // Only role is read and the other arguments are ignored; a null role throws here.
    return ImmutableList.of(new EvaluatedConfig(templateName, role.getName()));
  }

}
