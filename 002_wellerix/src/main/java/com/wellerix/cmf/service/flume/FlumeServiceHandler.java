/*
 * Defines the handler for the FLUME service type. The constructor builds a single AGENT role
 * handler and registers the service-level commands. These are bring-up, bring-down, restart,
 * rolling restart, an external "AgentConfigRefresh" scatter-gather over the agent handler, and
 * bring-up on a decommissioned host. It then calls initialize(). The handler is also its own
 * rolling-restart provider: it restarts only non-slave AGENT roles and supplies no slave stop or
 * start commands. From the CDH6_1_0 release on, it adds a validator tying the keystore password to
 * the keystore file.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ScatterGatherRolesCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlumeServiceHandler extends AbstractServiceHandler
    implements RollingRestartProvider {
  @SuppressWarnings("unused")
  static final Logger LOG = LoggerFactory.getLogger(FlumeServiceHandler.class);

  public static final String SERVICE_TYPE = "FLUME";
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.flume.desc";
  public static final Release KAFKA_CONFIG_INHERITANCE_SUPPORTED_SINCE = CdhReleases.CDH5_15_0;

  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    AGENT,
    MASTER,
    NODE;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  private final ImmutableMap<String, RoleHandler> roleHandlers;

  public FlumeServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);
    // Assigned before addServiceCommands because the config-refresh command is handed the AGENT
    // handler, looked up through the role handler map this field backs.
    this.roleHandlers = HandlerUtil.makeRoleHandlerMap(new AgentRoleHandler(
        this, serviceProvider));
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new GenericRollingRestartCommand(this, serviceProvider),
        ScatterGatherRolesCommand
            .external(serviceProvider, this,
                getRoleHandler(RoleNames.AGENT.name()),
                "AgentConfigRefresh"),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
            serviceProvider));
    // Runs last, after the role handlers and every service command are in place.
    this.initialize();
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  /**
   * Returns only the service's roles whose type is AGENT.
   */
  Set<DbRole> getAgents(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.AGENT.name());
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // Credentials are reported as required for every Flume service, whatever its state.
    return true;
  }

  @Override
  public CmdStep getPostCommand(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
    // No step follows the rolling restart.
    return null;
  }

  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    // Guava throws IllegalArgumentException if any slave role is passed, since this provider
    // restarts everything as non-slave roles. The restart steps then cover the non-slave roles,
    // ordered by the one-element list of role types, which holds only AGENT.
    Preconditions.checkArgument(slaveRoles.isEmpty());
    return GenericRollingRestartCommand.makeRestartSteps(nonSlaveRoles,
        ImmutableList.of(RoleNames.AGENT.name()));
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(
      DbService service) {
    // Empty because Flume has no slave roles to stop during a rolling restart.
    return ImmutableList.of();
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(
      DbService service, UpgradeRange upgradeRange) {
    return ImmutableList.of();
  }

  @Override
  public boolean isAvailableForRoles(DbService service, Collection<DbRole> roles) {
    return true;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's union is a live view, so the FLUME service params and the proposed specs are merged
    // without copying; a spec in both appears once.
    return Sets.union(FlumeParams.SERVICE_PARAMS, proposed);
  }


  @Override
  public String getCaveatMessage(DbService s, Set<String> roleNames) {
    // The same localized caveat is returned whatever the service or role names.
    return I18n.t("message.rollingRestart.flumeCaveatMessage");
  }

  @Override
  public boolean isInExpressWizard() {
    return false;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    // Parcels carrying either tag are optional for this service rather than required.
    return ImmutableList.of("cdh-plugin", "flume-plugin");
  }

  @Override
  public boolean supportsInit() {
    return false;
  }

  @Override
  public String getPrimaryComponentName() {
    return "flume-ng";
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "flume_env_safety_valve";
  }

  /**
   * Registers FLUME with the release factory; each call to createHandlerImpl builds a new handler
   * for the requested release and data provider.
   */
  public static final ServiceType TYPE =
      new ServiceType(SERVICE_TYPE, null, CdhReleases.CDH7_0_0) {
        @Override
        public ServiceHandler createHandlerImpl(Release version,
            ServiceDataProvider sdp) {
          return new FlumeServiceHandler(sdp, version);
        }
      };

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    // Returns this handler, so the rolling-restart methods above back the
    // GenericRollingRestartCommand registered in the constructor.
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    // No role type is named for batch restart.
    return null;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    Release version = getVersion();
    ServiceDataProvider serviceDataProvider = getServiceDataProvider();
    // The list from the superclass is extended in place with the version-dependent validator.
    List<Validator> validators = super.getAdditionalValidators();
    // For example, a 6.0 service gets no extra validator. A 6.1 service gets one that checks the
    // keystore password only when the keystore file param is non-empty, reporting it with the
    // KEYSTORE_PASS_REQUIRED message key.
    if (version.atLeast(CdhReleases.CDH6_1_0)) {
      validators.add(ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
              FlumeParams.FLUME_KEYSTORE_PASSWORD,
              "keystore_password_required_for_ssl_validator",
              SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
              .ifOtherStringParamNotEmpty(FlumeParams.FLUME_KEYSTORE_FILE)
              .build());
    }
    return validators;
  }
}
