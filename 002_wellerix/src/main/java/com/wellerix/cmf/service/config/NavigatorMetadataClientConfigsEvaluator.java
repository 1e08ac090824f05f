/*
 * Builds a role's agent client configs from the parent evaluator's output, then appends up to two
 * more entries: a telemetry publisher URL and a navigator URL, each resolved against the
 * management service. No config of any kind is produced when no management service is found.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class NavigatorMetadataClientConfigsEvaluator extends
    AbstractAgentClientConfigsEvaluator {

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newLinkedList();
    Optional<DbService> mgmtService = getMgmtSerivce();
    // The method returns before calling the parent, so a missing management service also drops the
    // inherited configs.
    if (!mgmtService.isPresent()) {
      return evaluatedConfigs;
    }

    evaluatedConfigs.addAll(super.evaluateConfig(sdp, service, role, rh,
        configs, propertyName));

    // The telemetry URL is considered only when the ENABLE_NAVIGATOR_TELEMETRY tracker value is
    // true, and an absent Optional from the helper adds nothing.
    if (sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_NAVIGATOR_TELEMETRY)) {
      Optional<EvaluatedConfig> telemetryPublisherUrl =
          getTelemetryPublisherUrl(sdp, mgmtService.get());
      if (telemetryPublisherUrl.isPresent()) {
        evaluatedConfigs.add(telemetryPublisherUrl.get());
      }
    }

    FeatureManager fm = sdp.getFeatureManager();
    // This check is independent of the telemetry check, so both URLs can be appended; the list
    // order is parent configs, then telemetry, then navigator.
    if (fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
      Optional<EvaluatedConfig> navigatorUrl =
          getNavigatorUrl(sdp, mgmtService.get());
      if (navigatorUrl.isPresent()) {
        evaluatedConfigs.add(navigatorUrl.get());
      }
    }

    return evaluatedConfigs;
  }
}
