/*
 * Describes the Sentry service: which role handlers, commands, connector and client config handler
 * exist for a given release, and how first-run and rolling restart behave. The constructor always
 * creates the server role handler. It adds the gateway, the client config handler, client config
 * deployment, permission export, HA commands and rolling restart only when the version falls in
 * the matching range. It calls initialize() last, after every registration. The handler acts as
 * its own RollingRestartProvider, restarting only SENTRY_SERVER roles with no slave steps. TYPE
 * creates one handler for each requested release.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SentryServiceHandler extends AbstractServiceHandler implements
    RollingRestartProvider {

  public static final String SERVICE_TYPE = "SENTRY";
  public static final String HUMANIZED_SERVICE_NAME = Humanize
      .humanizeServiceType(SERVICE_TYPE);
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.sentry.desc";

  /**
   * Role types of the service; each resolves its config locator from SERVICE_TYPE and its own
   * constant name.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    SENTRY_SERVER, GATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  public static final String CONF_DIR_PREFIX = "sentry-conf";

  /**
   * Lower bound passed to TYPE below.
   */
  public static final Release SINCE = CdhReleases.CDH5_1_0;

  // HA is available since CDH 5.13
  public static final Range<Release> HA_SINCE = Constants.SERVICE_VERSIONS_SINCE_CDH5_13_0;

  /**
   * Closed-open range: it includes CDH5_0_0 and excludes CDH5_13_0, the first release of HA_SINCE.
   */
  public static final Range<Release> PRIOR_TO_HA = Range.closedOpen(
      CdhReleases.CDH5_0_0, CdhReleases.CDH5_13_0);

  // A map from role type to role handler.
  private GatewayRoleHandler gatewayRoleHandler;
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  /**
   * Also null before that range; getClientConfigHandler returns it as is.
   */
  private ClientConfigHandler clientConfigHandler;

  public SentryServiceHandler(
      ServiceDataProvider serviceDataProvider, Release serviceVersion) {
    super(serviceDataProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);
    // The server handler exists in every version; its constructor reads getVersion() to choose the
    // instance limit.
    SentryServerRoleHandler sentryServerRoleHandler = new SentryServerRoleHandler(
        this, serviceDataProvider);
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0.contains(serviceVersion)) {
      gatewayRoleHandler = new GatewayRoleHandler(this, serviceDataProvider);
      roleHandlers = HandlerUtil.makeRoleHandlerMap(sentryServerRoleHandler,
          gatewayRoleHandler);
    } else {
      roleHandlers = HandlerUtil.makeRoleHandlerMap(sentryServerRoleHandler);
    }
    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this,
        serviceDataProvider));
    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this,
        serviceDataProvider));
    addServiceCommands(new AbstractRestartCommands.GenericRestartServiceCommand(this,
        serviceDataProvider));
    addServiceCommands(new SentryCreateDatabaseCommand(this,
        serviceDataProvider));
    addServiceCommands(new SentryCreateDbTablesCommand(this,
        serviceDataProvider));
    addServiceCommands(new SentryUpgradeDbTablesCommand(this,
        serviceDataProvider));
    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
        serviceDataProvider));

    // Rolling restart is offered only from SERVICE_CDH_UNRELEASED_VERSION onward, even though this
    // class always reports itself as the RollingRestartProvider.
    if (serviceVersion
        .atLeast(Constants.SERVICE_CDH_UNRELEASED_VERSION)) {
      addServiceCommands(new GenericRollingRestartCommand(this,
          serviceDataProvider));
    }

    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0.contains(serviceVersion)) {
      clientConfigHandler = new SentryClientConfigHandler(this,
          serviceDataProvider);
      addServiceCommands(new DeployServiceClientConfigsCommand(
          serviceDataProvider));
      addServiceCommands(new ExportSentryPermissionsCommand(this,
          serviceDataProvider));
    }

    // Enable and disable HA commands exist exactly where the server role handler allows two
    // instances.
    if (HA_SINCE.contains(serviceVersion)) {
      addServiceCommands(new EnableSentryHACommand(this, serviceDataProvider),
          new DisableSentryHACommand(this, serviceDataProvider));
    }

    // Each connector created is bound to the given service and to this handler.
    registerConnectorFactory(new AbstractServiceConnector.Factory<SentryConnector>(
        SentryConnector.TYPE) {
      @Override
      public SentryConnector create(DbService service) {
        return new SentryConnectorImpl(service, SentryServiceHandler.this);
      }
    });

    // Runs after the role handler map, the commands and the connector factory are all set up.
    initialize();
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.<ParamSpec<?>> union(proposed, SentryParams.SERVICE_PARAMS);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // Whether credentials are needed depends only on the service's DFS_CONNECTOR dependency.
    return DependencyUtils.dependencyRequiresCredentials(service, this,
        SentryParams.DFS_CONNECTOR, cmfEM);
  }

  /**
   * A convenience method for getting the first SENTRY_SERVER role for the
   * service. null if there is no such role.
   */
  public DbRole getSentryServer(DbService service) {
    checkArgument(service);
    Set<DbRole> serverRole = service.getRolesWithType(RoleNames.SENTRY_SERVER
        .name());
    // With several servers, which one is returned depends on the set's iteration order.
    return Iterables.getFirst(serverRole, null);
  }

  /**
   * A convenience method for getting the set of SENTRY_SERVER roles for the
   * service. empty set if there is no such role.
   */
  public Set<DbRole> getSentryServers(DbService service) {
    checkArgument(service);
    Set<DbRole> serverRoles = service.getRolesWithType(RoleNames.SENTRY_SERVER
        .name());
    return serverRoles;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("sentry-plugin");
  }

  @Override
  public List<CmdStep> getSimpleStepsBeforeStart(DbService service) {
    List<CmdStep> ret = Lists.newArrayList();
    // Used only by the database-creation check below.
    String externalHost = DbTestConnUtil
        .getEmbeddedDbExternalHost(getServiceDataProvider()
            .getEmbeddedDbManager());

    // Configs for the role we're going to operate on.
    DbRole sentryServer = Iterables.getFirst(
        service.getRolesWithType(RoleNames.SENTRY_SERVER.name()), null);
    // A service with no SENTRY_SERVER role cannot get first-run steps; command creation fails with
    // a message naming the role type and the service.
    if (null == sentryServer) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of("message.missingRoleForService", Humanize
              .humanizeRoleType(RoleNames.SENTRY_SERVER.name()), service
              .getName()));
    }

    // The check reads the first server's configs. The create-database step is added only when that
    // check says a database must be created.
    if (DbTestConnUtil.isDbCreationNecessary(
        getServiceDataProvider().getEmbeddedDbManager().getDbAdminProperties(),
        externalHost, ConfigLocator.getConfigLocator(SERVICE_TYPE),
        sentryServer.getConfigsMap(), this, service.getServiceVersion())) {
      ret.add(CmdStep.of(
          ExecSvcCmdWork.of(service, "CreateSentryDatabase", SvcCmdArgs.of()),
          MessageWithArgs.of("message.first_run.step.create_sentry_db")));
    }
    // Table creation is always added, and always after the optional database step. Example: one
    // step when the database already exists, two steps otherwise.
    ret.add(CmdStep
        .of(ExecSvcCmdWork.of(service, "SentryCreateDbTables", SvcCmdArgs.of()),
            MessageWithArgs
                .of("message.first_run.step.create_sentry_dbtables")));
    return ret;
  }

  @Override
  public String getPrimaryComponentName() {
    return "sentry";
  }

  @Override
  public boolean isInExpressWizard() {
    return false;
  }

  @Override
  public CmdStep getPostCommand(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
    // No step runs after a rolling restart.
    return null;
  }

  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    // Only SENTRY_SERVER roles among the non-slave roles get restart steps; the slave stop and
    // start command lists are empty.
    return GenericRollingRestartCommand.makeRestartSteps(nonSlaveRoles,
        ImmutableList.of(RoleNames.SENTRY_SERVER.name()));
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(
      DbService service) {
    return ImmutableList.of();
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(
      DbService service, UpgradeRange upgradeRange) {
    return ImmutableList.of();
  }

  @Override
  public boolean isAvailableForRoles(DbService service,
      Collection<DbRole> roles) {
    return true;
  }

  @Override
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    // Counts all roles of the service, not just servers. Example: one server alone gives the
    // caveat; one server plus one gateway gives a size of 2 and therefore null.
    return service.getRoles().size() > 1 ? null : I18n.t(
        "message.rollingRestart.singleSentryCaveatMessage",
        service.getDisplayName());
  }

  public boolean isSentryHa(DbService sentry) {
    // Only SENTRY_SERVER roles count, so gateways never make a service HA.
    boolean isHa = sentry.getRolesWithType(RoleNames.SENTRY_SERVER.name())
        .size() > 1;
    return isHa;
  }

  /**
   * Registered with SINCE and CDH7_0_0 as bounds; createHandlerImpl builds a fresh handler for
   * each requested version.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, SINCE,
      CdhReleases.CDH7_0_0) {

    @Override
    public ServiceHandler createHandlerImpl(Release svcVersion,
        ServiceDataProvider sdp) {
      return new SentryServiceHandler(sdp, svcVersion);
    }
  };

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    // No role type is chosen for batch restart.
    return null;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  /**
   * Get the Sentry Gateway Role Handler
   */
  GatewayRoleHandler getGatewayRoleHandler() {
    return this.gatewayRoleHandler;
  }

  public static Validator makeSentryPolicyFilesValidator(
      ServiceDataProvider sdp, BooleanParamSpec sentryPolicyFileEnabledPs) {
    Preconditions.checkNotNull(sentryPolicyFileEnabledPs);
    // Produces a warning only, never an error, when the given boolean parameter evaluates to true;
    // a null spec throws NullPointerException first.
    return ConditionalErrorParamSpecValidator
        .builder(sdp, sentryPolicyFileEnabledPs,
            "sentry_policy_files_validator",
            "message.sentry.policyFilesValidator.warning")
            .condition(
                ConditionalEvaluator.paramEvaluatesToValue(
                    sentryPolicyFileEnabledPs, true)).warnOnly().build();
  }

}
