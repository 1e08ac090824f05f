/*
 * Decorates another evaluator by running it and rebuilding each result with the same name and
 * final flag but a URL-encoded value. Results keep the order in which the wrapped evaluator
 * returned them.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.AlertPublisherRoleHandlerUtil;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Wraps another evaluator and URL-encodes the values it produces, keeping
 * their names and final flags.
 */
public class URLEncoderEvaluator extends AbstractConfigEvaluator {
  private final ConfigEvaluator evaluator;

  protected URLEncoderEvaluator(ConfigEvaluator evaluator) {
    super(null, null);
    this.evaluator = evaluator;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    // The wrapped evaluator is called with the five-argument form, without propertyName, and the
    // names it returns are kept as is.
    for (EvaluatedConfig ec : evaluator.evaluateConfig(sdp, service, role, rh, configs)) {
      ecs.add(EvaluatedConfig
                  .builder(ec.getName(), AlertPublisherRoleHandlerUtil.encodeURL(ec.getValue()))
                  .finalConfig(ec.isFinalConfig())
                  .build());
    }
    return ecs;
  }
}
