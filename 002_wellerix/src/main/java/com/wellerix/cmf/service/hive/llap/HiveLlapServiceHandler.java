/*
 * Registers the HIVE_LLAP service type, available from CDH 7.0.0, whose factory is the only way to
 * construct this handler because the constructor is private. On top of
 * HiveExecutionServiceHandler, the handler wires three role handlers (HiveServer2, LLAP proxy and
 * gateway), one client config handler, the service commands and the LLAP service parameters. It
 * overrides the inherited Hive user and warehouse directory steps with empty bodies, so those
 * steps are not added.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.GatewayRoleHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Class to build Hive LLAP service.
 */
public class HiveLlapServiceHandler extends HiveExecutionServiceHandler {

  public static final String SERVICE_TYPE = "HIVE_LLAP";
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.hiveLlap.desc";

  /**
   * Computed once, at class initialization, from SERVICE_TYPE.
   */
  public static final String HUMANIZED_HIVE_LLAP_SERVICE_NAME =
      Humanize.humanizeServiceType(SERVICE_TYPE);

  public static final String CONF_DIR_PREFIX = "hive-conf";

  /**
   * The anonymous ServiceType links the HIVE_LLAP type and its minimum release to a factory that
   * builds one handler per release and data provider.
   */
  public static final ServiceType TYPE =
      new ServiceType(SERVICE_TYPE, CdhReleases.CDH7_0_0) {
        @Override
        public ServiceHandler createHandlerImpl(Release release,
            ServiceDataProvider sdp) {
          return new HiveLlapServiceHandler(sdp, release);
        }
      };

  /**
   * enums of role types for Hive LLAP service.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    /**
     * The role types of this service. Each constant's config locator is keyed by SERVICE_TYPE plus
     * the constant's name.
     */
    HIVESERVER2, LLAPPROXY, GATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  private final ClientConfigHandler clientConfigHandler;

  private HiveLlapServiceHandler(ServiceDataProvider sdp, Release release) {
    super(sdp, release, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);

    // Created once per handler, after the superclass setup, and returned unchanged by
    // getClientConfigHandler.
    clientConfigHandler = new HiveLlapClientConfigHandler(this, sdp);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlers(
      ServiceDataProvider serviceProvider) {
    return HandlerUtil.makeRoleHandlerMap(
        new HiveLlapHS2RoleHandler(this, serviceProvider),
        new HiveLlapProxyRoleHandler(this, serviceProvider),
        new HiveLlapGatewayRoleHandler(this, serviceProvider));
  }

  @Override
  protected void addHiveServiceCommands(Release serviceVersion,
      ServiceDataProvider serviceProvider) {

    // These five generic bring-up, bring-down, restart, decommissioned-host bring-up and client
    // config deploy commands are registered for every version.
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
            serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider)
    );

    // The Ranger audit directory command is added only when the RANGER parameter supports this
    // service version.
    if (HiveParams.RANGER.supportsVersion(serviceVersion)) {
      addServiceCommands(
          new RangerPluginCreateAuditDirCommand(this, serviceProvider));
    }
  }



  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view that combines the LLAP service parameters with the proposed ones.
    return Sets.union(HiveLlapParams.SERVICE_PARAMS, proposed);
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return true;
  }


  /**
   * The empty body means no step that creates the Hive user directory is added for this service.
   */
  @Override
  protected void addCreateHiveUserDirStep(
      ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret, DbService service) {
  }

  /**
   * The empty body means no step that creates the Hive warehouse directory is added for this
   * service.
   */
  @Override
  protected void addCreateHiveWarehouseDirStep(
      ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret, DbService service) {
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  GatewayRoleHandler getGatewayRoleHandler() {
    // Looks up the handler by the GATEWAY name. The lookup yields null if none is registered under
    // that key, and the cast throws ClassCastException if the registered handler is not a
    // GatewayRoleHandler.
    return (GatewayRoleHandler) roleHandlers.get(RoleNames.GATEWAY.name());
  }

}
