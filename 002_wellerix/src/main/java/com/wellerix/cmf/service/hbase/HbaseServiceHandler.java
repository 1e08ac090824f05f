/*
 * Manages the HBase service type for the management framework. The constructor builds one role
 * handler per role type, registers the service-level commands (some only when the service release
 * supports a given parameter), calls initialize(), and then attaches config update listeners. The
 * other methods answer the framework's queries: validators, credential and Kerberos needs, derived
 * descriptor configs, the steps to run before first start, and the rolling-restart hooks. Those
 * hooks turn the balancer off before region servers restart, then recommission them and turn it
 * back on. They find several steps by command name, so those names must match the commands
 * registered here. The role handler map and the client config handler are set once, in the
 * constructor.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.CoValuedConfigValidator;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.service.DecommissionWithWaitCommand;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RecommissionCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceHookValidator;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.ShortCircuitReadValidator;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.CyclicDependencyConfigUpdateListener;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.HBaseDirEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.SecureWebUIConfigUpdateListener;
import com.wellerix.cmf.service.config.SecurityConfigUpdateListener;
import com.wellerix.cmf.service.hdfs.RemoteHdfsCopyCommand;
import com.wellerix.cmf.service.ranger.RangerCreateRepoCommand;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.web.common.HostGroup;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own rolling-restart provider, because getRollingRestartProvider returns this. It
 * also supplies decommission metadata that marks region servers as the decommissionable role type.
 */
public class HbaseServiceHandler extends AbstractServiceHandler implements RollingRestartProvider, DecommissionableServiceHandler {

  /**
   * Separates the host-specific line from the general line when getCaveatMessage builds a two-part
   * message.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final Logger LOG = LoggerFactory.getLogger(HbaseServiceHandler.class);
  /**
   * Errors from getDerivedConfigsForDescriptor go through this logger, which wraps LOG with a
   * 30-minute throttling duration.
   */
  private static final Logger THROTTLED_LOG
    = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // The name of the service
  public static final String SERVICE_TYPE = "HBASE";

  // The resource key corresponding to a description of this service
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.hbase.desc";

  public static final String CONF_DIR_PREFIX = "hbase-conf";

  /**
   * Service-level locator shared by the three step locators below, which name the pre-start steps
   * in getStepsBeforeStart.
   */
  private static final ConfigLocator HBASE_CONFIG_LOC
    = ConfigLocator.getConfigLocator(SERVICE_TYPE);

  /**
   * Key of the step that creates the HDFS directories. The WAL directory step lists it as a
   * dependency.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_DIR_STEP_LOC
    = new CmdStepOrderInfo.CmdStepLocator(HBASE_CONFIG_LOC, "createDfsDirectories");

  /**
   * Key of the optional WAL directory step. It is used only when the CreateWalDir command is
   * registered and has an evaluated config.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_WAL_DIR_STEP_LOC
    = new CmdStepOrderInfo.CmdStepLocator(HBASE_CONFIG_LOC, "CreateWalDir");

  /**
   * Key of the Ranger repository step, which is scheduled only on compute clusters that have a
   * Ranger dependency.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_REPO_STEP_LOC
    = new CmdStepOrderInfo.CmdStepLocator(HBASE_CONFIG_LOC, "RangerAdmin");

  /**
   * Role types of the service. Their name() strings select roles from a DbService and key the role
   * handler map. getConfigLocator pairs the service type with that name.
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    MASTER,
    REGIONSERVER,
    GATEWAY,
    HBASETHRIFTSERVER,
    HBASERESTSERVER;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, this.name());
    }
  }

  /**
   * Matches region servers whose region mover thread count is exactly one. The Long constant is
   * placed first, so a null extracted value yields false rather than an exception. A parse failure
   * also yields false, so such a role is simply left out of the caveat host list.
   */
  private static final Predicate<DbRole> REGIONMOVER_THREAD_COUNT_EQUAL_TO_ONE = new Predicate<DbRole>() {
    @Override
    public boolean apply(DbRole role) {
      try {
        return Long.valueOf(1).equals(HbaseParams.HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT.extract(role));
      } catch (ParamParseException e) {
        return false;
      }
    }
  };

  /**
   * Maps each filtered region server to its host, which getCaveatMessage then collapses into a
   * host group for display.
   */
  private static final Function<DbRole, DbHost> ROLE_TO_HOST = new Function<DbRole, DbHost>() {
    @Override
    public DbHost apply(DbRole role) {
      return role.getHost();
    }
  };



  // The role handlers for hbase roles, keyed by the role type names.
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  /**
   * Set only in the constructor. The master handler is also passed to the graceful shutdown
   * command, and the gateway handler is exposed through getGatewayRoleHandler.
   */
  private MasterRoleHandler masterRoleHandler;
  private RegionServerRoleHandler regionServerRoleHandler;
  private GatewayRoleHandler gatewayRoleHandler;
  private HbaseRestServerRoleHandler restServerRoleHandler;
  private HbaseThriftServerRoleHandler thriftServerRoleHandler;

  /**
   * Created in the constructor after all service commands are added and before initialize() runs.
   */
  private final ClientConfigHandler clientConfigHandler;

  /**
   * Names REGIONSERVER as the role type that decommissioning acts on, and sets skipBlackList to
   * TRUE.
   */
  protected static class HBaseDecommissionMetadata extends DecommissionMetadata {
    public HBaseDecommissionMetadata() {
      slaveRoleType = RoleNames.REGIONSERVER;
      skipBlackList = Boolean.TRUE;
    }
  }

  /**
   * Holder-class idiom: DM is built when getDecommissionMetadata first touches this class. The
   * JVM's class initialization makes this happen once, and every handler instance shares that one
   * object.
   */
  private static class DecommissionMetadataLazyInitializer {
    private static final DecommissionMetadata DM = new HBaseDecommissionMetadata();
  }

  /**
   * The steps run in a fixed order: role handlers, service commands, the client config handler,
   * initialize(), and then the listeners. So initialize() runs only after every handler and
   * command of this instance exists.
   */
  public HbaseServiceHandler(ServiceDataProvider serviceProvider,
                             Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);

    this.masterRoleHandler = new MasterRoleHandler(this, serviceProvider);
    this.regionServerRoleHandler = new RegionServerRoleHandler(this, serviceProvider);
    this.gatewayRoleHandler = new GatewayRoleHandler(this, serviceProvider);
    this.restServerRoleHandler = new HbaseRestServerRoleHandler(this, serviceProvider);
    this.thriftServerRoleHandler = new HbaseThriftServerRoleHandler(this, serviceProvider);
    // Keys each role handler by its role type name. getRoleHandlerMap returns this map and the add
    // wizard works from a copy of it.
    this.roleHandlers = HandlerUtil.makeRoleHandlerMap(masterRoleHandler,
        regionServerRoleHandler,
        gatewayRoleHandler,
        restServerRoleHandler,
      thriftServerRoleHandler);

    // Service level commands
    AbstractBringUpBringDownCommands.GenericBringDownServiceCommand bringDown
      = new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(
      this, serviceProvider, "message.command.service.abruptStop.name", true);
    // This shutdown instance and the abrupt bringDown above are each registered as commands. The
    // same objects are also passed to HBaseStopServiceCommand.
    HBaseGracefulShutdownCommand shutdown
      = new HBaseGracefulShutdownCommand(masterRoleHandler, serviceProvider);
    // Registered as a command in its own right, and also wrapped by DecommissionWithWaitCommand
    // below.
    HbaseWrappedDecommissionCommand decomCH
      = new HbaseWrappedDecommissionCommand(this, serviceProvider);
    // Rolling restart later looks commands up by the names "HbaseDecommission",
    // "HbaseRecommission", "Start" and "HbaseReload". The two RecommissionCommand entries differ
    // only in their registered name and boolean flag.
    addServiceCommands(
        // Basics: up/down, restart
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this,
            serviceProvider),
        bringDown,
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        shutdown,
        new HBaseStopServiceCommand(serviceProvider, shutdown, bringDown),
        new GenericRollingRestartCommand(this, serviceProvider),

        new HbaseCreateRootDirCommand(this, serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider),

        new HbaseScatterCommands.HbaseDecommissionCommand(this, serviceProvider),
        new RecommissionCommand(this, serviceProvider, "HbaseRecommission", false),
        new RecommissionCommand(this, serviceProvider, "HbaseRecommissionWithStart", true),
        new HbaseScatterCommands.HbaseReloadCommand(this, serviceProvider),
        decomCH,
        new DecommissionWithWaitCommand(this, serviceProvider, decomCH),
        new HBaseEnableTableCommand(this, serviceProvider),
        new HBaseDisableTableCommand(this, serviceProvider),
        new HBaseShellCommand(this, serviceProvider),
        new HBaseReplicationCommand(serviceProvider),
        new HBaseRemovePeerRemoteCommand(serviceProvider),
        new HBaseReplicationSecurityCommand(this, serviceProvider),
        new HbaseCreateReplicationDirCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider));

    // Registered only when the release supports HDFS_WAL_DIR. getStepsBeforeStart null-checks its
    // lookup of "CreateWalDir", so on other releases the WAL step is omitted.
    if (HbaseParams.HDFS_WAL_DIR.supportsVersion(serviceVersion)) {
      addServiceCommands(
        new HbaseCreateWalDirCommand(this, serviceProvider));
    }

    addServiceCommands(new HBaseUpgradeCommand(this, serviceProvider));

    addServiceCommands(
        new HBaseCloneSnapshotCommand(this, serviceProvider),
        new HBaseCreateSnapshotCommand(this, serviceProvider),
        new HBaseDeleteSnapshotCommand(this, serviceProvider),
        new HBaseRestoreSnapshotCommand(this, serviceProvider),
        new HBaseScheduledSnapshotsCommand(this, serviceProvider),
        new HBaseAdhocSnapshotCommand(this, serviceProvider)
          );

    // Uses the same RANGER version check as getStepsBeforeStart, which adds
    // "RangerPluginCreateAuditDir" to the directory-creation work only in that case.
    if (HbaseParams.RANGER.supportsVersion(serviceVersion)) {
      addServiceCommands(new RangerPluginCreateAuditDirCommand(this, serviceProvider));
    }

    // Creates one Ranger repository per service, run against the MASTER role type. It is
    // registered only when RANGER_REPO_NAME is supported, and the compute-cluster Ranger step in
    // getStepsBeforeStart applies the same check.
    if (HbaseParams.RANGER_REPO_NAME.supportsVersion(serviceVersion)) {
      addServiceCommands(new RangerCreateRepoCommand(
          serviceProvider,
          RoleNames.MASTER.name(),
          RangerPluginParams.PluginType.HBASE,
          RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_SERVICE,
          HbaseParams.RANGER_REPO_NAME));
    }

    this.clientConfigHandler = new HbaseClientConfigHandler(this, serviceProvider);

    // Table replication commands
    addServiceCommands(
        new HBaseReplicationSetupCommand(this, serviceProvider),
        new HBaseReplicationSetupAdminCommand(this, serviceProvider),
        new RemoteHdfsCopyCommand(this, serviceProvider));

    // Runs only after all service commands and the client config handler are in place.
    initialize();

    // Each listener is registered with the operations manager. They cover dependency security,
    // Kerberos authentication, the secure web UI, and the cyclic Atlas dependency, which uses the
    // "hbase_service" name.
    serviceProvider.getOperationsManager().addConfigUpdateListener(new DependencySecurityConfigUpdateListener(serviceProvider, this));
    serviceProvider.getOperationsManager().addConfigUpdateListener(new SecurityConfigUpdateListener(serviceProvider, SERVICE_TYPE,
            HbaseParams.HBASE_SECURE_AUTHENTICATION,
            Authentication.AUTHENTICATION_TYPES.kerberos.name()));
    serviceProvider.getOperationsManager().addConfigUpdateListener(new SecureWebUIConfigUpdateListener(serviceProvider, HbaseParams.HBASE_SECURE_WEB_UI));
    serviceProvider.getOperationsManager().addConfigUpdateListener(new CyclicDependencyConfigUpdateListener(serviceProvider, HbaseParams.ATLAS, "hbase_service"));
  }

  /**
   * Appends HBase checks to the list returned by super. That list must therefore be mutable, or
   * addAll and add would fail.
   */
  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    validators.addAll(ImmutableList.<Validator>of(
        new HdfsDependentDirValidators.SharedDependentDirValidator(HbaseParams.HDFS_ROOTDIR),
        new ZkMaxSessionTimeoutValidator()
      ));

    // Ties kerberos authentication to authorization "true" and reports at WARNING level rather
    // than as an error.
    validators.add(new CoValuedConfigValidator(
        ImmutableMap.of(
            HbaseParams.HBASE_SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name(),
            HbaseParams.HBASE_SECURE_AUTHORIZATION, "true"),
        Validation.ValidationState.WARNING,
        "hbase_authentication_and_authorization_validator"));

    // Added only for service versions in this set: row-level authorization being true makes secure
    // authorization required.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0.contains(this.getVersion())) {
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(
              getServiceDataProvider(),
              HbaseParams.HBASE_SECURE_AUTHORIZATION,
              "row_level_authorization_requires_secure_authorization_validator",
              "message.requirehbasesecureauthorizaion.failure")
              .ifOtherParamEquals(HbaseParams.HBASE_ROW_LEVEL_AUTHORIZATION, true).build());
    }

    // Same rule as above for cell ACL authorization, restricted to a later set of versions. Both
    // validators share one failure message.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH6.contains(getVersion())) {
      validators.add(ConditionallyRequiredConfigsValidator
          .builder(getServiceDataProvider(),
              HbaseParams.HBASE_SECURE_AUTHORIZATION,
              "cell_acl_requires_secure_authorization_validator",
              "message.requirehbasesecureauthorizaion.failure")
          .ifOtherParamEquals(HbaseParams.HBASE_CELL_ACL_AUTHORIZATION, true)
          .build());
    }

    validators.add(new HdfsDependentDirValidators.DependentDirFederationValidator(HbaseParams.HDFS_ROOTDIR));

    validators.add(new ShortCircuitReadValidator(HbaseParams.HBASE_DFS_CLIENT_READ_SHORTCIRCUIT));

    validators.add(new HBaseIndexingReplicationValidator());

    validators.add(new ServiceHookValidator(HbaseParams.HBASE_ATLAS_HOOK_ENABLE, HbaseParams.ATLAS, "message.atlas.hook.validationError",
            "atlas_hook_validator"));

    validators.add(SecurityUtils.getSecureWebUIValidator(getServiceDataProvider(), HbaseParams.HBASE_SECURE_WEB_UI));

    // Warns only, and only when both conditions hold: the version is in the given range and
    // HBASE_USE_DYNAMIC_JARS evaluates to true.
    validators.add(ConditionalErrorParamSpecValidator.builder(getServiceDataProvider(), HbaseParams.HBASE_USE_DYNAMIC_JARS, "hbase_use_dynamic_jars_validator",
            "message.hbase_use_dynamic_jars_validator.warning")
            .condition(ConditionalEvaluator.and(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0),
            ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_USE_DYNAMIC_JARS, true)))
            .warnOnly().build());


    return validators;
  }

  Set<DbRole> getMasters(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.MASTER.name());
  }

  /**
   * Returns the first master, in the set's iteration order, whose configured status is RUNNING.
   * Returns null when there is none, including when the service has no masters.
   */
  DbRole getARunningMaster(DbService service) {
    checkArgument(service);
    for (DbRole r : service.getRolesWithType(RoleNames.MASTER.name())) {
      if (r.getConfiguredStatusEnum() == RoleState.RUNNING) {
        return r;
      }
    }
    return null;
  }

  Set<DbRole> getRegionServers(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.REGIONSERVER.name());
  }

  GatewayRoleHandler getGatewayRoleHandler() {
    return gatewayRoleHandler;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  /**
   * Works on an insertion-ordered copy, so roleHandlers stays unchanged and the wizard lists every
   * role type except GATEWAY in the original order.
   */
  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    Map<String, RoleHandler> wizardRoleHandlers = Maps.newLinkedHashMap(roleHandlers);
    wizardRoleHandlers.remove(RoleNames.GATEWAY.name());
    return wizardRoleHandlers.values();
  }

  /**
   * True if any one applies: HDFS or ZooKeeper dependencies need credentials, or HBase itself uses
   * kerberos. Evaluation stops at the first true result.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    return requiresCredentialsForHdfs(cmfEM, service) ||
        requiresCredentialsForZookeeper(cmfEM, service) ||
        requiresAuthentication(service);
  }

  public boolean requiresCredentialsForHdfs(CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.dependencyRequiresCredentials(
        service, this,
        HbaseParams.DFS_CONNECTOR,
        cmfEM);
  }

  public boolean requiresCredentialsForZookeeper(CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.dependencyRequiresCredentials(
        service, this,
        HbaseParams.ZOOKEEPER,
        cmfEM);
  }

  public boolean requiresAuthentication(DbService service) {
    return hbaseRequiresAuthentication(service);
  }

  /**
   * Reads the authentication setting from the service config map for the service's version. The
   * equals call is made on the kerberos constant, so a null value gives false. A parse failure
   * also returns false.
   */
  public static boolean hbaseRequiresAuthentication(DbService service) {
    try {
      return Authentication.AUTHENTICATION_TYPES.kerberos.name().equals(
          HbaseParams.HBASE_SECURE_AUTHENTICATION.extractFromStringMap(
              service.getServiceConfigsMap(),
              service.getServiceVersion()));
    } catch (ParamParseException e) {
      // An unparseable setting counts as not requiring authentication.
    }
    return false;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  @Override
  public String getRootLoggerEnvName() {
    return "HBASE_ROOT_LOGGER";
  }

  /**
   * Accepts only "true" or "false" and throws IllegalArgumentException otherwise. For example,
   * "false" picks the message id ending ".toggleBalancer.off" and runs ToggleBalancer with
   * argument "false" on the master from getARunningMaster.
   */
  private CmdStep makeToggleBalancerStep(DbService service, String arg) {
    Preconditions.checkArgument(arg.equals("true") || arg.equals("false"));
    DbRole master = getARunningMaster(service);
    String msgId = "message.command.rollingRestart.step.hbase.toggleBalancer."
      + (arg.equals("true") ? "on" : "off");
    return CmdStep.of(ExecRoleCmdWork.of(master, "ToggleBalancer", BasicCmdArgs.of(arg)),
        MessageWithArgs.of(msgId, master.getDisplayName()));
  }

  /**
   * Returns null when no region servers were restarted. Otherwise it runs two steps in sequence:
   * first recommission the restarted slaves, then turn the balancer back on, undoing the off step
   * from getCommandsBeforeSlaveRestarts.
   */
  @Override
  public CmdStep getPostCommand(DbService service,
                                Collection<DbRole> nonSlaveRoles,
                                Collection<DbRole> slaveRoles) {
    if (slaveRoles.isEmpty()) {
      return null;
    }
    CmdStep recommissionStep = CmdStep.of(ExecSvcCmdWork.of(service, "HbaseRecommission",
                    SvcCmdArgs.of(slaveRoles)));
    CmdStep startBalancerStep = makeToggleBalancerStep(service, "true");
    return CmdStep.of(
        SeqCmdWork.of(recommissionStep, startBalancerStep),
        MessageWithArgs.of("message.command.rollingRestart.step.cleanup"));
  }

  /**
   * Builds restart steps for the non-slave roles of the MASTER, HBASERESTSERVER and
   * HBASETHRIFTSERVER types. The list it returns must be mutable, since a step may be appended.
   */
  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
                                                      Collection<DbRole> nonSlaveRoles,
                                                      Collection<DbRole> slaveRoles,
                                                      UpgradeRange upgradeRange) {
    List<CmdStep> steps = GenericRollingRestartCommand.makeRestartSteps(
      nonSlaveRoles, ImmutableList.of(
        RoleNames.MASTER.name(),
        RoleNames.HBASERESTSERVER.name(),
        RoleNames.HBASETHRIFTSERVER.name()));
    // The balancer is turned off only when region servers will restart. getPostCommand turns it on
    // again under the same empty check.
    if (!slaveRoles.isEmpty()) {
      steps.add(makeToggleBalancerStep(service, "false"));
    }
    return steps;
  }

  /**
   * Before a region server stops in a rolling restart, it is decommissioned.
   */
  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(DbService service) {
    return ImmutableList.<ServiceCommandHandler<? extends SvcCmdArgs>>of(
      getServiceCommand("HbaseDecommission"));
  }

  /**
   * After a restart, region servers are recommissioned and started, then reloaded unless
   * HBASE_SKIP_RELOAD_DURING_RR is true. An unparseable flag is rethrown as RuntimeException
   * instead of being skipped.
   */
  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(DbService service,
                                                                                 UpgradeRange upgradeRange) {
    ImmutableList.Builder<ServiceCommandHandler<? extends SvcCmdArgs>> builder =
      new ImmutableList.Builder<ServiceCommandHandler<? extends SvcCmdArgs>>();
    builder.add(getServiceCommand("HbaseRecommission"),
        getServiceCommand("Start"));
    try {
      if (!HbaseParams.HBASE_SKIP_RELOAD_DURING_RR.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion())) {
        builder.add(getServiceCommand("HbaseReload"));
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    return builder.build();
  }

  /**
   * Adds the evaluated root directory, the WAL directory and the impersonation user to the configs
   * from super. A failure stops the remaining additions, is logged, and the partly filled map is
   * still returned.
   */
  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbService service, CmfEntityManager cmfEM) {
    Map<String, String> derivedConfigs = super.getDerivedConfigsForDescriptor(service, cmfEM);

    // Get values for configs to use in template substitutions
    Map<String, Object> configs = Maps.newHashMap();
    // Converts the raw service config map through the config spec into values the directory
    // evaluators can substitute into templates.
    configs.putAll(getConfigSpec().toMap(service.getServiceConfigsMap()));

    HBaseDirEvaluator evaluator = new HBaseDirEvaluator();
    HBaseDirEvaluator walDirEvaluator = new HBaseDirEvaluator(HbaseParams.HDFS_WAL_DIR, "WAL Directory");
    try {
      List<EvaluatedConfig> evaluatedConfigs;
      EvaluatedConfig config;
      evaluatedConfigs = evaluator.evaluateConfig(getServiceDataProvider(), service, null, null, configs, "hbase.rootdir");
      // The root directory evaluation must give exactly one result. getOnlyElement throws on an
      // empty or multi-element list, and neither exception is caught here.
      config = Iterables.getOnlyElement(evaluatedConfigs);
      derivedConfigs.put(config.getName(), config.getValue());

      evaluatedConfigs = walDirEvaluator.evaluateConfig(getServiceDataProvider(), service, null, null, configs, HbaseParams.HDFS_WAL_DIR.getTemplateName());
      // An empty WAL evaluation adds nothing. Otherwise exactly one result is expected.
      if (!evaluatedConfigs.isEmpty()) {
        config = Iterables.getOnlyElement(evaluatedConfigs);
        derivedConfigs.put(config.getName(), config.getValue());
      }

      String userToImpersonate = getUserToImpersonate(service, HbaseParams.HBASE_USER_TO_IMPERSONATE);
      // The user is added only when getUserToImpersonate returns a value.
      if (null != userToImpersonate) {
        derivedConfigs.put(HbaseParams.HBASE_USER_TO_IMPERSONATE.getTemplateName(), userToImpersonate);
      }

    } catch (ConfigGenException e) {
      // All three caught exception types are logged the same way and not rethrown. Entries added
      // before the failure remain in the returned map.
      THROTTLED_LOG.error("Error getting Hbase derivedConfigs", e);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      THROTTLED_LOG.error("Error getting Hbase derivedConfigs", e);
    } catch (ParamParseException e) {
      THROTTLED_LOG.error("Error getting Hbase derivedConfigs", e);
    }
    return derivedConfigs;
  }

  /**
   * Depends only on a MASTER role running. The roles argument is ignored.
   */
  @Override
  public boolean isAvailableForRoles(DbService service, Collection<DbRole> roles) {
    // If there is a master running.
    return GenericRollingRestartCommand.checkRoleTypeRunning(
      service, RoleNames.MASTER.name());
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    return service.getRolesWithType(RoleNames.MASTER.name());
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a live union view of the static service params and the proposed set.
    Set<ParamSpec<?>> params = Sets.union(HbaseParams.SERVICE_PARAMS, proposed);
    return params;
  }

  @Override
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    // Lazy views: the predicate and the host mapping run when the collection is read, for example
    // by isEmpty below. With no single-threaded movers, only the general message is returned. With
    // two such region servers, the collapsed host group of both hosts comes first, then the
    // general message on the next line.
    Collection<DbHost> hosts = Collections2.transform(
      Collections2.filter(getRegionServers(service), REGIONMOVER_THREAD_COUNT_EQUAL_TO_ONE),
      ROLE_TO_HOST);
    if (hosts.isEmpty()) {
      return I18n.t("message.rollingRestart.hbaseCaveatMessage");
    } else {
      // Also name the hosts whose region mover runs with a single thread.
      return Joiner.on(LINE_SEPARATOR).join(
          I18n.t("message.rollingRestart.hbaseCaveatMessage.regionmoverthreads", HostGroup.collapse(hosts)),
          I18n.t("message.rollingRestart.hbaseCaveatMessage"));
    }
  }

  /**
   *  Returns the master, if any, that is running or busy, i.e., currently active.
   */
  public DbRole getRunningOrBusyMaster(DbService hbase) {
    // Returns the first master, in iteration order, whose configured status is RUNNING or BUSY.
    // Returns null when none is.
    checkArgument(hbase);
    for (DbRole master : getMasters(hbase)) {
      if (master.getConfiguredStatusEnum() == RoleState.RUNNING ||
          master.getConfiguredStatusEnum() == RoleState.BUSY) {
        return master;
      }
    }
    return null;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    // Parcel tags returned as optional for this service.
    return ImmutableList.of("cdh-plugin", "hbase-plugin");
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException {
    // Each entry's CmdStepOrderInfo names the step and the steps it must follow. The map holds up
    // to three steps: directory creation, the optional WAL directory, and the optional Ranger
    // repository.
    final ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> builder = ImmutableMap.builder();
    final ConfigEvaluationContext ctx = ConfigEvaluationContext.of(getServiceDataProvider(), service, null);

    // First Step - creating the directories in HDFS related to this service.
    List<CmdWork> createDirWorks = Lists.newArrayList();
    // Root directory creation is always included. The Ranger audit directory is added when the
    // RANGER parameter is supported, and both are grouped into one scatter work.
    createDirWorks.add(ExecSvcCmdWork.of(service, "CreateRootDir", SvcCmdArgs.of()));
    if (HbaseParams.RANGER.supportsVersion(service.getServiceVersion())) {
      createDirWorks.add(ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir", SvcCmdArgs.of()));
    }

    try {
      // The Ranger repository step applies only on compute clusters with a Ranger dependency and
      // takes no predecessors. If the Ranger parameter cannot be parsed, this step is left out and
      // the rest still proceed.
      if (service.getCluster().isCompute()) {
        DbService ranger = HbaseParams.RANGER.extract(service);
        if (ranger != null && HbaseParams.RANGER_REPO_NAME.supportsVersion(service.getServiceVersion())) {
          builder.put(
              new CmdStepOrderInfo(ctx, CREATE_RANGER_REPO_STEP_LOC, ImmutableSet.<CmdStepOrderInfo.CmdStepLocator>of()),
              CmdStep.of(ExecSvcCmdWork.of(service, "RangerAdmin", SvcCmdArgs.of())));
        }
      }
    } catch (ParamParseException e) {
      // The Ranger repo step is skipped.
    }

    CmdStepOrderInfo.CmdStepLocator dependOnZkStart = getServiceStartCmdStepLocator("ZOOKEEPER");
    CmdStepOrderInfo.CmdStepLocator dependOnDfsStart = getDependencyDfsStartCmdStepLocator(service);

    // Directory creation waits for both the DFS dependency and ZooKeeper to start.
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnStart = ImmutableSet.of(dependOnDfsStart, dependOnZkStart);
    builder.put(new CmdStepOrderInfo(ctx, CREATE_DIR_STEP_LOC, dependOnStart),
      CmdStep.of(ScatterCmdWork.of(createDirWorks),
        MessageWithArgs.of("message.first_run.step.create_dfs_directories")));

    // Second step - create WAL directory
    HbaseCreateWalDirCommand command = (HbaseCreateWalDirCommand) getCommandContainer().getCommand("CreateWalDir");
    if (command != null && command.hasEvaluatedConfig(service)) {
      builder.put(new CmdStepOrderInfo(ctx, CREATE_WAL_DIR_STEP_LOC, ImmutableSet.of(CREATE_DIR_STEP_LOC)),
        CmdStep.of(ExecSvcCmdWork.of(service, "CreateWalDir", SvcCmdArgs.of()),
          MessageWithArgs.of("message.first_run.step.create_wal_dir")));
    }


    return builder.build();
  }

  @Override
  public boolean hasReports() {
    return true;
  }

  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM) {
    // Whether HTTPS is required follows the Hadoop SSL state that DependencyUtils resolves for
    // this service through the handler registry.
    ServiceHandlerRegistry shr = getServiceDataProvider().getServiceHandlerRegistry();
    return DependencyUtils.hadoopSSLEnabledForService(service, this, shr, cmfEM);
  }

  @Override
  public boolean mgmtServiceRequiresKerberosAuth(DbService service,
      CmfEntityManager cmfEM) {
    // Kerberos is needed exactly when HBase authentication is set to kerberos.
    return requiresAuthentication(service);
  }

  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService service) {
    // Returns two entries: kerberos authentication and authorization "true". Versions at or above
    // the CDH5_2_0 release also set Thrift authentication to "auth-conf", giving three entries.
    ImmutableMap.Builder<ParamSpec, String> builder = ImmutableMap
        .<ParamSpec, String> builder()
        .put(HbaseParams.HBASE_SECURE_AUTHENTICATION, "kerberos")
        .put(HbaseParams.HBASE_SECURE_AUTHORIZATION, "true");
    if (getVersion().atLeast(CdhReleases.CDH5_2_0)) {
      builder.put(HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION, "auth-conf");
    }
    return builder.build();
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "hbase_service_env_safety_valve";
  }

  /**
   * Factory registered for the service type. Each call builds a new handler for the given release
   * and data provider.
   */
  public static final ServiceType TYPE =
      new ServiceType(
          SERVICE_TYPE, null) {
        @Override
        public ServiceHandler createHandlerImpl(Release release,
            ServiceDataProvider sdp) {
          return new HbaseServiceHandler(sdp, release);
        }
      };

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    // Batch restarts apply to region servers.
    return RoleNames.REGIONSERVER.name();
  }

  @Override
  public DecommissionMetadata getDecommissionMetadata() {
    // Returns the single shared instance from the holder class.
    return DecommissionMetadataLazyInitializer.DM;
  }

}
