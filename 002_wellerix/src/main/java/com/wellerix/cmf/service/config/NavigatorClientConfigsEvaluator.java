package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * A {@link ConfigEvaluator} that fills in the Navigator client configs for a
 * role.
 *
 * It writes out a set of common client related configs, such as service name
 * and role name, as well as the Navigator server URL and, optionally, the
 * Telemetry Publisher URL and cluster name.
 */
class NavigatorClientConfigsEvaluator extends AbstractConfigEvaluator {
  /**
   * Flag indicating whether Telemetry Publisher URL properties should also be
   * emitted.
   */
  private final boolean sendToTelePub;

  /**
   * Constructs a NavigatorClientConfigsEvaluator
   *
   * @param sendToTelePub true if the Telemetry Publisher URL and cluster name
   * should also be emitted
   */
  NavigatorClientConfigsEvaluator(boolean sendToTelePub) {
    // No role types or second argument are passed to the base evaluator.
    super(null, null);
    this.sendToTelePub = sendToTelePub;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                              DbService service,
                                              DbRole role,
                                              RoleHandler rh,
                                              Map<String, Object> configs,
                                              String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newLinkedList();

    try {
      Optional<DbService> mgmtService = NavigatorMetadataClientConfigsEvaluator
          .getMgmtSerivce();

      // Without a mgmt service nothing is emitted, not even the service and role names.
      if (! mgmtService.isPresent()) {
        return evaluatedConfigs;
      }

      // For the Navigator Metadata Server role, emit a fixed Navigator
      // service name and type instead of the service's own.
      boolean isNavigatorMetaServer = "NAVIGATORMETASERVER"
          .equalsIgnoreCase(role.getRoleType());
      // The Navigator Metadata Server match ignores case.
      String serviceNameToEmit = isNavigatorMetaServer ? "Navigator" : service.getName();
      String serviceTypeToEmit = isNavigatorMetaServer ? "NAVMS" : service.getServiceType();

      FeatureManager fm = sdp.getFeatureManager();
      // The server URL is emitted only when the Navigator feature is on and the mgmt service has a
      // Navigator role.
      if (fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
        Optional<EvaluatedConfig> navigatorUrl = getNavigatorUrl(sdp,
            mgmtService.get());
        if (navigatorUrl.isPresent()) {
          evaluatedConfigs.add(navigatorUrl.get());
        }
      }

      evaluatedConfigs.add(new EvaluatedConfig(ClientProperties.SERVICE_NAME.getName(),
          serviceNameToEmit));

      evaluatedConfigs.add(new EvaluatedConfig(ClientProperties.SERVICE_TYPE.getName(),
          serviceTypeToEmit));

      evaluatedConfigs.add(new EvaluatedConfig(ClientProperties.ROLE_NAME.getName(),
          role.getName()));

      evaluatedConfigs.add(new EvaluatedConfig(ClientProperties.ROLE_TYPE.getName(),
          role.getRoleType()));

      // The cluster name is written only alongside a Telemetry Publisher URL, so neither appears
      // without the other.
      if (sendToTelePub) {
        Optional<EvaluatedConfig> telemetryPublisherUrl = NavigatorMetadataClientConfigsEvaluator
            .getTelemetryPublisherUrl(sdp, mgmtService.get());

        if (telemetryPublisherUrl.isPresent()) {
          DbCluster cluster = service.getCluster();
          // A service with no cluster reports the cluster name "MGMT".
          String clusterName = (cluster == null ? "MGMT" : cluster.getName());
          evaluatedConfigs.add(new EvaluatedConfig(ClientProperties.CLUSTER_NAME.getName(), clusterName));
          evaluatedConfigs.add(telemetryPublisherUrl.get());
        }
      }

      return evaluatedConfigs;
    } catch (Exception e) {
      // Every failure, including runtime exceptions, is rethrown as ConfigGenException naming the
      // role type.
      throw new ConfigGenException(
          String.format(
              "Unable to generate Navigator client config for role with type %s: %s",
              rh.getRoleName(),
              e.getMessage()),
          e);
    }
  }

  /**
   * Constructs an EvaluatedConfig object for the Navigator URL.
   *
   * @param sdp service data provider
   * @param mgmtService the mgmt service object
   * @return an evaluated config object for the Navigator URL, absent if the
   * mgmt service has no Navigator role
   * @throws ConfigGenException if there's an error constructing the URL
   */
  private Optional<EvaluatedConfig> getNavigatorUrl(ServiceDataProvider sdp, DbService mgmtService)
      throws ConfigGenException {
    DbRole navigatorServerRole = mgmtService.getSingleRoleWithType(
        MgmtServiceHandler.RoleNames.NAVIGATOR.name());

    // A missing Navigator role is not an error; the caller simply omits the URL.
    if (navigatorServerRole == null) {
      // No Navigator role exists yet, so there is no URL to emit.
      return Optional.absent();
    }

    return Optional.of(
        NavigatorMetadataClientConfigsEvaluator.getRoleUrl(
            sdp,
            mgmtService,
            navigatorServerRole,
            MgmtServiceHandler.RoleNames.NAVIGATOR,
            ClientProperties.SERVER_URL.getName(),
            MgmtParams.NAVIGATOR_SERVER_PORT,
            MgmtParams.NAVIGATOR_SSL_ENABLED)
    );
  }
}
