package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.navigator.audit.ClientProperties;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for the evaluators used to generate client configurations for
 * agents.
 */
public abstract class AbstractAgentClientConfigsEvaluator extends AbstractConfigEvaluator {

  AbstractAgentClientConfigsEvaluator() {
    super(null, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs,
      String propertyName)
      throws ConfigGenException {
    // Returns an empty list, not an error, when there is no MGMT service, so no client properties
    // are emitted at all.
    List<EvaluatedConfig> evaluatedConfigs = Lists.newLinkedList();

    Optional<DbService> mgmtService = getMgmtSerivce();

    if (!mgmtService.isPresent()) {
      return evaluatedConfigs;
    }

    // Service name and type are always emitted once MGMT exists; role name and type are added only
    // when a role is given.
    evaluatedConfigs.add(
        new EvaluatedConfig(ClientProperties.SERVICE_NAME.getName(),
            service.getName()));
    evaluatedConfigs.add(
        new EvaluatedConfig(ClientProperties.SERVICE_TYPE.getName(),
            service.getServiceType()));

    if (role != null) {
      evaluatedConfigs.add(
          new EvaluatedConfig(ClientProperties.ROLE_NAME.getName(),
              role.getName()));
      evaluatedConfigs.add(
          new EvaluatedConfig(ClientProperties.ROLE_TYPE.getName(),
              role.getRoleType()));
    }

    evaluatedConfigs.add(
        new EvaluatedConfig(ClientProperties.CLUSTER_NAME.getName(),
            service.getCluster().getName()));
    // The timeout comes from the property's own integer value, not from the service or role
    // configs.
    evaluatedConfigs.add(
        new EvaluatedConfig(ClientProperties.SERVER_IO_TIMEOUT.getName(),
            String.valueOf(ClientProperties.SERVER_IO_TIMEOUT.getInt())));
    return evaluatedConfigs;
  }

  /**
   * Get the Navigator config based on a service handler, the Mgmt service,
   * and the hostname and port parameters.
   */
  protected Optional<EvaluatedConfig> getNavigatorUrl(ServiceDataProvider sdp,
      DbService mgmtService) throws ConfigGenException {
    DbRole navigatorServerRole = mgmtService.getSingleRoleWithType(
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());

    // No Navigator Metadata Server role yields absent rather than an exception.
    if (navigatorServerRole == null) {
      return Optional.absent();
    }

    return Optional
        .of(getRoleUrl(sdp, mgmtService, navigatorServerRole,
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER,
            ClientProperties.SERVER_URL.getName(),
            NavMetaServerParams.SERVER_PORT,
            NavMetaServerParams.SSL_ENABLED));
  }

  static Optional<EvaluatedConfig> getTelemetryPublisherUrl(ServiceDataProvider sdp,
      DbService mgmtService) throws ConfigGenException {
    DbRole telemetryPubRole = mgmtService.getSingleRoleWithType(
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    if (telemetryPubRole == null) {
      return Optional.absent();
    }
    return Optional.of(getRoleUrl(sdp, mgmtService, telemetryPubRole,
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER,
        "telemetry_publisher.server.url",
        MgmtParams.TELEMETRYPUBLISHER_SERVER_PORT,
        MgmtParams.TELEMETRYPUBLISHER_SSL_ENABLED));
  }

  /**
   * Looks MGMT up through the current thread's entity manager, so it needs an active
   * CmfEntityManager.
   */
  static Optional<DbService> getMgmtSerivce() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> services = cmfEM.findServicesByType("MGMT");
    if (services.isEmpty()) {
      return Optional.absent();
    } else {
      // Zero MGMT services is a normal absent result, but two or more fail with
      // IllegalStateException.
      Preconditions.checkState(services.size() == 1,
          "There are more than one service of type: MGMT");
      return Optional.of(Iterables.getOnlyElement(services));
    }
  }

  static EvaluatedConfig getRoleUrl(ServiceDataProvider sdp,
      DbService mgmtService,
      DbRole role,
      MgmtServiceHandler.RoleNames roleName,
      String configName,
      PortNumberParamSpec portParam,
      BooleanParamSpec useSslPS)
      throws ConfigGenException {
    RoleHandler roleHandler = sdp.getServiceHandlerRegistry()
        .getRoleHandler(role);
    // required(true) makes the URL evaluator demand a value; the host comes from the MGMT role of
    // the given role name.
    UrlEvaluator eval =
        UrlEvaluator.builder(configName, new HostNameEvaluator("MGMT", roleName))
            .required(true)
            .useSslPS(useSslPS)
            .portPS(portParam)
            .build();
    Map<String, Object> roleConfiguration = roleHandler
        .prepareConfiguration(role);
    List<EvaluatedConfig> evaluatedConfigs = eval.evaluateConfig(sdp, mgmtService, role,
        roleHandler, roleConfiguration);

    // The URL evaluator must return exactly one config; getOnlyElement throws on zero or several.
    EvaluatedConfig urlEvaluated = Iterables.getOnlyElement(evaluatedConfigs);
    String urlValue = StringUtils.stripEnd(urlEvaluated.getValue(), "/");

    return new EvaluatedConfig(urlEvaluated.getName(), urlValue);
  }

  /**
   * Get the URL of a role from its host and the given port and SSL
   * paramspecs, read from the role's own configs. Unlike the other getRoleUrl,
   * this needs neither a {@link CmfEntityManager} nor a
   * {@link ServiceDataProvider}.
   *
   * @param navigatorServerRole the navigator server role
   * @param name unused
   * @param navigatorServerPortSpec the paramspec for the role port
   * @param navigatorSslEnabled the paramspec deciding if the role is SSL
   * enabled
   * @return the role url that can be used for client configs
   * @throws ParamParseException if a config value can't be parsed
   * @throws MalformedURLException if the URL can't be built
   */
  public static URL getRoleUrl(DbRole navigatorServerRole,
      String name,
      PortNumberParamSpec navigatorServerPortSpec,
      BooleanParamSpec navigatorSslEnabled)
      throws ParamParseException, MalformedURLException {
    Map<String, String> configsMap = navigatorServerRole.getConfigsMap();
    String navigatorServerHostName = navigatorServerRole.getHost().getName();
    long navigatorServerPort = navigatorServerPortSpec
        .extractFromStringMapNoVersion(configsMap);
    // A null from the SSL paramspec would throw NullPointerException when unboxed on the next
    // line.
    Boolean isSSLEnabled = navigatorSslEnabled
        .extractFromStringMapNoVersion(configsMap);
    String scheme = isSSLEnabled ? "https" : "http";
    // The long port is cast to int; an empty path gives a URL with no trailing slash.
    return new URL(scheme, navigatorServerHostName, (int)navigatorServerPort,
        "");
  }
}
