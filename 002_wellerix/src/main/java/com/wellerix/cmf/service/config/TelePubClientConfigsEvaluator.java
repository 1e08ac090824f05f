/*
 * Emits the agent client configs from the parent evaluator, followed by the telemetry publisher
 * URL when one is available. Both depend on a management service being present; without one, the
 * result is an empty list.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Evaluator for the agent client configs plus the telemetry publisher URL.
 */
public class TelePubClientConfigsEvaluator extends AbstractAgentClientConfigsEvaluator {

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newLinkedList();
    Optional<DbService> mgmtService = getMgmtSerivce();
    // This check comes first, so the parent's configs are not produced at all when there is no
    // management service.
    if (!mgmtService.isPresent()) {
      // If no MGMT service, this is a noop.
      return evaluatedConfigs;
    }
    evaluatedConfigs.addAll(super.evaluateConfig(sdp, service, role, rh, configs, propertyName));
    Optional<EvaluatedConfig> telemetryPublisherUrl =
        getTelemetryPublisherUrl(sdp, mgmtService.get());
    // An absent URL leaves the list with only the parent's configs.
    if (telemetryPublisherUrl.isPresent()) {
      evaluatedConfigs.add(telemetryPublisherUrl.get());
    }

    return evaluatedConfigs;
  }
}
