/*
 * Ties ZooKeeper into the service framework: the constructor builds the single server role handler
 * and registers the start, stop, restart, rolling restart, cleanup, init and decommissioned-host
 * start commands before calling initialize(). The handler is its own RollingRestartProvider, which
 * restarts the non-slave roles by server role type and has no slave-role phase. Other methods
 * supply validators (odd server count, paired security settings), client environment variables
 * built from server host:port lists, pre-start steps that wait for the service and then run ZkInit
 * on each server, Kerberos config changes, and SDX export and import objects. The static TYPE
 * factory makes a new handler for each release.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.CoValuedConfigValidator;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ScatterGatherRolesCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SecurityConfigUpdateListener;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZooKeeperServiceHandler extends AbstractServiceHandler implements RollingRestartProvider {

  /**
   * Used as the key for the role config locators, the security update listener, the humanized name
   * and the TYPE factory.
   */
  public static final String SERVICE_TYPE = "ZOOKEEPER";

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.zookeeper.desc";

  /**
   * This key and the three below are the entries written by getEnvironmentVariablesForClients; the
   * TLS keys appear only when TLS is enabled.
   */
  public static final String ZK_QUORUM = "ZK_QUORUM";
  public static final String SECURE_ZK_QUORUM = "SECURE_ZK_QUORUM";
  public static final String ZK_TLS_ENABLED = "ZK_TLS_ENABLED";
  public static final String ZK_TLS_CLIENT_AUTH_NEEDED = "ZK_TLS_CLIENT_AUTH_NEEDED";

  /** The humanized display name of the service type. */
  public static final String HUMANIZED_SERVICE_NAME =
      Humanize.humanizeServiceType(SERVICE_TYPE);


  /**
   * Built once in the constructor from the server role handler and returned unchanged by
   * getRoleHandlerMap.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  /**
   * SERVER is the only role type; its name() is the role-type string used in every role lookup in
   * this handler.
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    SERVER;

    @Override
    public ConfigLocator getConfigLocator() {
      // The locator is keyed on the service type and the constant's name, so SERVER resolves with
      // ZOOKEEPER as its service.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  private final ZkServerRoleHandler zkServerRoleHandler;

  public ZooKeeperServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);
    // Must exist before roleHandlers and before the cleanup and init commands, because all of them
    // are built from it.
    this.zkServerRoleHandler =
        new ZkServerRoleHandler(this, serviceProvider);
    roleHandlers =
        HandlerUtil.makeRoleHandlerMap(
        zkServerRoleHandler);

    // Setup commands.
    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand startSvcCmd =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider,
            "message.command.service.zk.simpleStart", true);
    // Receives the plain start command instance, so both start variants share one start command
    // object.
    ZkStartPreservingDatastoreCommand startPreservingDatastoreSvcCmd =
        new ZkStartPreservingDatastoreCommand(this, serviceProvider, startSvcCmd);
    AbstractBringUpBringDownCommands.GenericBringDownServiceCommand stopSvcCmd =
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider);
    AbstractRestartCommands.GenericRestartServiceCommand restartSvcCmd =
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider);
    GenericRollingRestartCommand rollingRestartCommand =
        new GenericRollingRestartCommand(this, serviceProvider);
    // Scatter-gather command built with the server role handler and the ZkCleanup command name.
    ScatterGatherRolesCommand cleanSvcCmd =
        ScatterGatherRolesCommand.external(serviceProvider, this, zkServerRoleHandler,
            "ZkCleanup");
    AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand startOnDecommissionedHostCommand =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider, true);
    // Wraps startOnDecommissionedHostCommand in the same way that the preserving-datastore start
    // wraps startSvcCmd.
    ZkStartOnDecommissionedHostPreservingDatastoreCommand
        startPreservingDatastoreOnDecommissionedHostCommand
        = new ZkStartOnDecommissionedHostPreservingDatastoreCommand(
        this,
        serviceProvider,
        startOnDecommissionedHostCommand);
    addServiceCommands(startSvcCmd, startPreservingDatastoreSvcCmd, stopSvcCmd, restartSvcCmd,
        rollingRestartCommand, cleanSvcCmd, startOnDecommissionedHostCommand,
        startPreservingDatastoreOnDecommissionedHostCommand);
    // Kept in a local because the same instance is both registered on its own and handed to
    // ZkAutoInitCommand.
    ScatterGatherRolesCommand initSvcCmd =
        ScatterGatherRolesCommand.external(serviceProvider, this, zkServerRoleHandler,
            "ZkInit");
    addServiceCommands(initSvcCmd);
    addServiceCommands(new ZkAutoInitCommand(initSvcCmd, serviceProvider));
    // The listener is tied to ZOOKEEPER_ENABLE_SECURITY with the value "true".
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new SecurityConfigUpdateListener(serviceProvider, SERVICE_TYPE,
            ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, "true"));

    // Called last, after the role handler map and all commands are in place.
    initialize();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The list from super is changed with add, so it must be a mutable list.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new ZooKeeperOddNumServersValidator());
    // Warns when ZOOKEEPER_ENABLE_SECURITY and ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL are not set
    // together to "true".
    validators.add(new CoValuedConfigValidator(
        ImmutableMap.of(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY,"true",
          ZooKeeperParams.ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL,"true"),
        Validation.ValidationState.WARNING,
        "zookeeper_server_to_server_authentication_validator"));
    return validators;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  public Set<ZkQuorumPeer> getQuorumPeers(DbService service) {
    return getZkServerRoleHandler().getQuorumPeers(service);
  }

  public ZkServerRoleHandler getZkServerRoleHandler() {
    return this.zkServerRoleHandler;
  }

  public Set<DbRole> getServers(DbService service) {
    // The service is checked before its roles are read.
    checkArgument(service);

    return service.getRolesWithType(RoleNames.SERVER.name());
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    try {
      // Only a parsed Boolean.TRUE counts; a null result gives false.
      return Boolean.TRUE.equals(
          ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY.extractFromStringMap(service.getServiceConfigsMap(),
              service.getServiceVersion()));
    } catch (ParamParseException e) {
      // A config value that cannot be parsed is treated as not requiring credentials.
      return false;
    }
  }

  @Override
  public String getRootLoggerEnvName() {
    return "ZOO_LOG4J_PROP";
  }

  // return null, ZK service does not need any custom post-start commands
  @Override
  public CmdStep getPostCommand(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
    return null;
  }

  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(
      DbService service,
      Collection<DbRole> nonSlaveRoles,
      Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    // ZooKeeper has no slave roles, so a non-empty slaveRoles collection throws
    // IllegalArgumentException here.
    Preconditions.checkArgument(slaveRoles.isEmpty());
    // Restart steps cover the non-slave roles, with SERVER as the only role type listed.
    return GenericRollingRestartCommand.makeRestartSteps(
        nonSlaveRoles,
        ImmutableList.of(RoleNames.SERVER.name()));
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(DbService service) {
    // Empty because the rolling restart has no slave phase to stop.
    return ImmutableList.of();
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(
      DbService service, UpgradeRange upgradeRange) {
    // Empty for the same reason: no slave phase to start.
    return ImmutableList.of();
  }

  /**
   * Raises a warning when an even, non-zero number of ZK servers
   * is deployed.
   */
  @VisibleForTesting
  static final class ZooKeeperOddNumServersValidator extends AbstractValidator {
    static final String WARN_MSG_KEY =
        "message.zookeeperOddNumServersValidator.warning";
    static final String SUCCESS_MSG_KEY =
        "message.zookeeperOddNumServersValidator.success";

    public ZooKeeperOddNumServersValidator() {
      super(true, "zookeeper_odd_number_of_servers_validator");
    }

    @Override
    public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
      // Only service-level validation counts the servers; any other scope returns no result.
      if (context.getLevel() != Enums.ConfigScope.SERVICE) {
        return Collections.emptyList();
      }
      // Results are tagged with the CASTING category.
      context = context.detail(ValidationContext.Category.CASTING);
      int nServers = context.getService().getRoleInstanceCountOfRoleType(
          RoleNames.SERVER.name());
      // Worked cases: 0 servers gives no result, 2 or 4 give a warning, 1, 3 or 5 give a success
      // check.
      if (nServers % 2 == 0) {
        if (nServers == 0) {
          return Collections.emptyList();
        }
        return Collections.singleton(
            Validation.warning(
                context,
                MessageWithArgs.of(
                    WARN_MSG_KEY, context.getService().getName()
                )));
      }
      return Collections.singleton(
          Validation.check(
              context,
              MessageWithArgs.of(
                  SUCCESS_MSG_KEY, context.getService().getName()
              )));
    }
  }

  /** ZooKeeper is available for any set of roles. */
  @Override
  public boolean isAvailableForRoles(DbService service,
      Collection<DbRole> roles) {
    return true;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(ZooKeeperParams.SERVICE_PARAMS, proposed);
  }

  @Override
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    // The caveat is returned only when the service has zero or one role; with two or more roles
    // the result is null.
    return service.getRoles().size() > 1 ? null : I18n.t("message.rollingRestart.zookeeperCaveatMessage", service.getDisplayName());
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "zookeeper-plugin");
  }

  @Override
  public Map<String, String> getEnvironmentVariablesForClients(DbService zk) {
    try {
      checkArgument(zk);
      ImmutableMap.Builder<String, String> environmentVariables = ImmutableMap.builder();
      // Host:port of each server role at the client port, joined with a comma; the final false
      // argument is passed through to the helper.
      String zkQuorumValue = ConfigEvaluatorHelpers.getHostPortForRoles(zk.getRolesWithType(RoleNames.SERVER.name()), ZooKeeperParams.CLIENT_PORT,
          getServiceDataProvider(), ",", false);
      environmentVariables.put(ZK_QUORUM, zkQuorumValue);

      Boolean isZookeeperTlsEnabled = ZooKeeperParams.ZOOKEEPER_TLS_ENABLED.extract(zk);
      // A null TLS setting is treated the same as disabled.
      if (isZookeeperTlsEnabled != null && isZookeeperTlsEnabled) {
        environmentVariables.put(ZK_TLS_ENABLED, String.valueOf(true));
        // && binds before ||, so the flag is added when both of the first two version checks hold
        // or when the release is at least CDH7_2_7.
        if (getVersion().atLeast(CdhReleases.CDH7_1_6) && getVersion().lessThan(CdhReleases.CDH7_0_0)
           || (getVersion().atLeast(CdhReleases.CDH7_2_7))) {
          environmentVariables.put(ZK_TLS_CLIENT_AUTH_NEEDED, String.valueOf(false));
        }
        // The secure quorum uses SECURE_CLIENT_PORT and is published only while TLS is enabled.
        String secureZkQuorumValue = ConfigEvaluatorHelpers.getHostPortForRoles(zk.getRolesWithType(RoleNames.SERVER.name()),
                ZooKeeperParams.SECURE_CLIENT_PORT, getServiceDataProvider(), ",", false);
        environmentVariables.put(SECURE_ZK_QUORUM, secureZkQuorumValue);
      }

      return environmentVariables.build();
    } catch (ParamParseException e) {
      // ParamParseException is checked, so it is wrapped here because the method signature cannot
      // throw it.
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CmdStep> getSimpleStepsBeforeStart(DbService service) {
    List<CmdStep> ret = Lists.newArrayList();
    List<CmdWork> initWorks = Lists.newArrayList();
    // Adds one ZkInit work per server role with the ignoreExists argument.
    for (DbRole zks : service.getRolesWithType(RoleNames.SERVER.name())) {
      initWorks.add(ExecRoleCmdWork.of(zks, "ZkInit", BasicCmdArgs.of("ignoreExists")));
    }
    // The init works run only after ServiceWaitCommand, as one scattered work that is the second
    // element of the sequence.
    SeqCmdWork seq = SeqCmdWork.of(
        ExecSvcCmdWork.of(service,
            "ServiceWaitCommand", SvcCmdArgs.of()),
        ScatterCmdWork.of(initWorks));
    // The whole sequence becomes a single step labeled with the init wait message.
    ret.add(CmdStep.of(
        seq,
        MessageWithArgs.of(
            "message.first_run.step.init_zk_wait")));
    return ret;
  }

  @Override
  public boolean mgmtServiceRequiresKerberosAuth(
      DbService service,
      CmfEntityManager cmfEM) {
    return false;
  }

  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService service) {
    // Enabling Kerberos always turns on ZOOKEEPER_ENABLE_SECURITY.
    ImmutableMap.Builder<ParamSpec, String> builder = ImmutableMap.<ParamSpec, String>builder()
        .put(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, "true");
    // Quorum SASL is added only when the parameter supports this handler's release.
    if (ZooKeeperParams.ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL.supportsVersion(getVersion())) {
      builder.put(ZooKeeperParams.ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL, "true");
    }
    return builder.build();
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "zookeeper_env_safety_valve";
  }

  /**
   * The second constructor argument is null; each createHandlerImpl call builds a fresh handler
   * for the given release.
   */
  public static final ServiceType TYPE
      = new ServiceType(
      SERVICE_TYPE,
      null) {
    @Override
    public ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp) {
      return new ZooKeeperServiceHandler(sdp, release);
    }
  };

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    // The handler implements RollingRestartProvider, so it serves as its own provider.
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    return null;
  }

  @Override
  public SdxExporter getSdxExporter(DbService service) {
    return new ZkSdxExporter(getServiceDataProvider());
  }

  @Override
  public SdxImporter getSdxImporter(DbService service) {
    return new SimpleSdxImporter(getServiceDataProvider());
  }

  static class ZkSdxExporter extends AbstractSdxExporter {

    /**
     * Template names of the plain and secure client ports, passed to the exporter as the server
     * configs.
     */
    private static final List<String> SERVER_CONFIGS = ImmutableList.of(
        ZooKeeperParams.CLIENT_PORT.getTemplateName(),
        ZooKeeperParams.SECURE_CLIENT_PORT.getTemplateName());

    protected ZkSdxExporter(ServiceDataProvider sdp) {
      // Passes the server role type, "http", the plain and secure port names, the TLS flag name,
      // SERVER_CONFIGS, and a list holding only the TLS flag.
      super(sdp,
          RoleNames.SERVER.name(),
          "http",
          ZooKeeperParams.CLIENT_PORT.getTemplateName(),
          ZooKeeperParams.SECURE_CLIENT_PORT.getTemplateName(),
          ZooKeeperParams.ZOOKEEPER_TLS_ENABLED.getTemplateName(),
          SERVER_CONFIGS,
          ImmutableList.of(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED.getTemplateName()));
    }
  }
}
