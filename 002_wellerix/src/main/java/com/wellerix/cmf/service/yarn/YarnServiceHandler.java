/*
 * Builds the handler for the YARN service type. The constructor creates four role handlers and
 * registers service commands chosen by the service release. It then adds an auxiliary-service
 * connector factory, calls initialize, and adds two config update listeners. The other methods
 * answer framework queries from that state: which validators run, which decommission metadata
 * applies, which directory and jar steps run before first start and in what order, and how rolling
 * restarts treat ResourceManager, JobHistory and NodeManager roles. Static helpers read the first
 * ResourceManager config group to tell which scheduler class is configured.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo.CmdStepLocator;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands.GenericBringDownServiceCommand;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands.GenericBringUpServiceCommand;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand;
import com.wellerix.cmf.service.AbstractRestartCommands.GenericRestartServiceCommand;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DecommissionCommand;
import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HadoopSSLValidator;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RecommissionCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ScatterRoleWaitCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.YarnAuxServiceExtension;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigLocator.HasConfigLocator;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SecureWebUIConfigUpdateListener;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.service.yarn.YarnBringUpBringDownCommands.YarnOrderedStartCommand;
import com.wellerix.cmf.service.yarn.YarnBringUpBringDownCommands.YarnOrderedStartOnDecommissionedHostCommand;
import com.wellerix.cmf.service.yarn.YarnBringUpBringDownCommands.YarnOrderedStopCommand;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Yarn (MRv2).
 */
public class YarnServiceHandler extends AbstractServiceHandler
    implements DecommissionableServiceHandler, RollingRestartProvider {
  final static Logger LOG = LoggerFactory.getLogger(YarnServiceHandler.class);
  private static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.yarn.desc";
  private static final String SERVICE_BETA_DESCRIPTION_RESOURCE_ID = "message.yarn.desc.beta";

  /**
   * Message key reported by the validator that createMRShuffleSSLValidator builds when shuffle SSL
   * is on without Hadoop SSL.
   */
  final static String SHUFFLE_SERVICE_SSL_ERROR_MSG =
          "message.mapredShuffleServiceValidator.hadoopSSLError";


  /**
   * Release thresholds that gate both command registration in the constructor and the jar-install
   * steps in getStepsBeforeStart, so the two stay consistent.
   */
  public static final Release UPLOAD_MR2_JARS_SINCE = CdhReleases.CDH6_0_0;
  public static final Release REPLACE_UI2_LINK_SINCE = CdhReleases.CDH7_0_0;
  public static final Release UPLOAD_SERVICES_JARS_SINCE = CdhReleases.CDH7_0_0;

  /**
   * Maps release ranges to whether decommission monitoring is supported. A release outside every
   * range makes get return null, which getDecommissionMetadata treats the same as unsupported.
   */
  public static final ReleaseRangeMap<Boolean> RELEASE_SUPPORTS_MONITOR_DECOMMISSION;
  static {
    ReleaseRangeMap<Boolean> supported = ReleaseRangeMap.create();
    supported.put(Constants.SERVICE_VERSIONS_SINCE_CDH5_12_0, Boolean.TRUE);
    supported.put(Range.closedOpen(CdhReleases.CDH5_11_2, CdhReleases.CDH5_12_0), Boolean.TRUE);
    // The environment flag only moves the start of the 5.10 range between CDH5_10_2 and CDH5_10_3.
    // Either way the range stops before CDH5_11_0, and the next range starts at CDH5_11_2, so
    // releases from CDH5_11_0 up to but not including CDH5_11_2 get no entry.
    if (Environment.yarn5_10_2_HasGracefulDecommission()) {
      supported.put(Range.closedOpen(CdhReleases.CDH5_10_2, CdhReleases.CDH5_11_0), Boolean.TRUE);
    } else {
      supported.put(Range.closedOpen(CdhReleases.CDH5_10_3, CdhReleases.CDH5_11_0), Boolean.TRUE);
    }
    RELEASE_SUPPORTS_MONITOR_DECOMMISSION = supported;
  }

  /**
   * Auxiliary service id given to the single shuffle-handler extension built by
   * YarnAuxServiceConnectorImpl.
   */
  private static final String MR_AUX_SERVICE_ID = "mapreduce_shuffle";

  public static final String SERVICE_TYPE = "YARN";
  public static final String SERVICE_TYPE_YARN_SERVICES = "YARN_SERVICES";
  public static final String DECOMMISSION_COMMAND_NAME = "YarnDecommission";
  public static final String RECOMMISSION_COMMAND_NAME = "YarnRecommission";
  public static final String RECOMMISSION_WITH_START_COMMAND_NAME =
      "YarnRecommissionWithStart";

  private static final ConfigLocator YARN_CONFIG_LOC =
      ConfigLocator.getConfigLocator(SERVICE_TYPE);

  /**
   * Step locators keyed by the YARN config locator. getStepsBeforeStart uses them both as map keys
   * and as dependency names, so a later step can point at an earlier one.
   */
  private static final CmdStepLocator CREATE_DIR_STEP_LOC =
      new CmdStepLocator(YARN_CONFIG_LOC, "createDfsDirectories");
  private static final CmdStepLocator INSTALL_MR_FRAMEWORK_JARS_STEP_LOC =
      new CmdStepLocator(YARN_CONFIG_LOC, "YarnInstallMrFrameworkJars");
  private static final CmdStepLocator INSTALL_SERVICE_DEPENDENCIES_STEP_LOC =
      new CmdStepLocator(YARN_CONFIG_LOC, "YarnInstallServiceDependencies");

  /**
   * Fills the shared decommission fields: ResourceManager as master, NodeManager as slave, the
   * "Refresh" command and the RM hosts-exclude param. The monitor command name is set only when
   * monitoring is supported; otherwise it keeps whatever the superclass constructor left.
   */
  protected static class YarnDecommissionMetadata extends DecommissionMetadata {

    public YarnDecommissionMetadata(boolean monitorDecommissionSupported) {
      super();
      masterRoleType = RoleNames.RESOURCEMANAGER;
      slaveRoleType = RoleNames.NODEMANAGER;
      refreshCommandName = "Refresh";
      hostExcludeParam = YarnParams.RM_HOSTS_EXCLUDE;
      if (monitorDecommissionSupported) {
        monitorCommandName = "YarnMonitorDecommission";
      }
    }
  }

  /**
   * Holder class whose two instances are created by the JVM the first time the holder is touched,
   * once each. getDecommissionMetadata returns one of these shared objects rather than building a
   * new one per call.
   */
  private final static class DecommissionMetadataLazyInitializer {
    private final static DecommissionMetadata DM =
            new YarnDecommissionMetadata(false);
    private final static DecommissionMetadata DM_WITH_MONITOR =
            new YarnDecommissionMetadata(true);
  }

  /**
   * Each constant's name() is the role type string used in role lookups throughout this handler.
   * Its locator combines SERVICE_TYPE with that name.
   */
  public static enum RoleNames implements HasConfigLocator {
    RESOURCEMANAGER, NODEMANAGER, GATEWAY, JOBHISTORY;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(YarnServiceHandler.SERVICE_TYPE,
          this.name());
    }

  }

  /**
   * Built once in the constructor from the four role handlers below; getRoleHandlerMap hands out
   * this same map.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  private final ResourceManagerRoleHandler resourceManagerRoleHandler;
  private final NodeManagerRoleHandler nodeManagerRoleHandler;
  private final MR2GatewayRoleHandler mrGatewayRoleHandler;
  private final JobHistoryRoleHandler jobHistoryRoleHandler;
  private final MR2ClientConfigHandler clientConfigHandler;

  /**
   * Kept for later use by validators, the metric schema counter, the handler registry and the
   * operations manager.
   */
  private final ServiceDataProvider serviceProvider;

  public YarnServiceHandler(ServiceDataProvider serviceProvider, Release version) {
    super(serviceProvider, version, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);

    // The role handlers must exist before makeRoleHandlerMap is called, because the map is built
    // from these fields.
    nodeManagerRoleHandler = new NodeManagerRoleHandler(this, serviceProvider);
    resourceManagerRoleHandler = new ResourceManagerRoleHandler(this, serviceProvider);
    mrGatewayRoleHandler = new MR2GatewayRoleHandler(this, serviceProvider);
    jobHistoryRoleHandler = new JobHistoryRoleHandler(this, serviceProvider);

    roleHandlers = HandlerUtil.makeRoleHandlerMap(resourceManagerRoleHandler, nodeManagerRoleHandler,
        jobHistoryRoleHandler, mrGatewayRoleHandler);

    this.serviceProvider = serviceProvider;

    // Create YARN serviceCommands
    if (Constants.SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_2_0.contains(version)) {
      // Only for releases in CDH5_0_0_TO_CDH5_2_0: the generic start, stop and
      // start-on-decommissioned-host commands are built with an extra true flag. Each one is also
      // wrapped in an ordered YARN command, and both the generic and the ordered forms are
      // registered.
      final GenericBringUpServiceCommand start =
              new GenericBringUpServiceCommand(this, serviceProvider, "message.command.service.bringUp.name", true);
      final GenericBringDownServiceCommand stop =
              new GenericBringDownServiceCommand(this, serviceProvider, "message.command.service.bringDown.name", true);
      final GenericBringUpServiceCommand startOnDecommissionedHost =
              new GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider, true);
      addServiceCommands(start, stop, startOnDecommissionedHost,
              new YarnOrderedStartCommand(this, start, serviceProvider),
              new YarnOrderedStopCommand(this, stop, serviceProvider),
              new YarnOrderedStartOnDecommissionedHostCommand(this, startOnDecommissionedHost, serviceProvider));
    } else {
      // Every other release registers just the three plain generic commands, with no ordered
      // wrappers.
      addServiceCommands(
          new GenericBringUpServiceCommand(this, serviceProvider),
          new GenericBringDownServiceCommand(this, serviceProvider),
          new GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider));
    }

    // Registered for every release. The two recommission commands differ only in their name and
    // final flag: false for the plain one, true for the variant named with start.
    addServiceCommands(
        new GenericRestartServiceCommand(this, serviceProvider),
        new YarnDeployServiceClientConfigsCommand(serviceProvider),
        new MR2CreateHistoryDirCommand(this, serviceProvider),
        new YarnCreateRemoteAppLogDirCommand(this, serviceProvider),
        new YarnApplicationDiagnosticsCollectionCommand(serviceProvider),
        new YarnCreateMrFrameworkDirCommand(this, serviceProvider),
        new YarnCreateServiceFrameworkDirCommand(this, serviceProvider),
        new YarnCreateNodeLabelsRootDirCommand(this, serviceProvider),
        new ScatterRoleWaitCommand(this, serviceProvider),
        new DecommissionCommand(this, serviceProvider, DECOMMISSION_COMMAND_NAME),
        new RecommissionCommand(this, serviceProvider, RECOMMISSION_COMMAND_NAME,
            false),
        new RecommissionCommand(this, serviceProvider,
            RECOMMISSION_WITH_START_COMMAND_NAME, true));
    // Config import and switch commands are offered only when the release shares its major version
    // with CDH5_0_0.
    if (version.sameMajor(CdhReleases.CDH5_0_0)) {
      addServiceCommands(
              new ImportMrConfigsCommand(serviceProvider),
              new SwitchToMr2Command(serviceProvider));
    }
    addServiceCommands(
        new YarnRegenerateKeytabsCommand(this, serviceProvider),
        new EnableRMHACommand(this, serviceProvider),
        new DisableRMHACommand(this, serviceProvider));
    // From CDH5_2_0 onward the service also gets rolling restart and state store formatting.
    if (version.atLeast(CdhReleases.CDH5_2_0)) {
      addServiceCommands(
        new GenericRollingRestartCommand(this, serviceProvider),
        new YarnFormatStateStoreCommand(this, serviceProvider));
    }
    if (version.atLeast(CdhReleases.CDH5_7_0)) {
      addServiceCommands(
          new YarnCreateCmContainerUsageInputDirCommand(this, serviceProvider));
    }
    if (version.atLeast(UPLOAD_MR2_JARS_SINCE)) {
      addServiceCommands(
              new YarnInstallMrFrameworkJarsCommand(this, serviceProvider));
    }
    if (version.atLeast(UPLOAD_SERVICES_JARS_SINCE)) {
      addServiceCommands(
              new YarnInstallServiceDependenciesCommand(this, serviceProvider));
    }
    // These two gates follow whether a param spec supports the release, not a fixed release
    // constant.
    if (YarnParams.NM_RECOVERY_DIR.supportsVersion(version)) {
      addServiceCommands(
          new CleanNmRecoveryDirCommand(this, serviceProvider));
    }
    if (YarnParams.RANGER.supportsVersion(version)) {
      addServiceCommands(
          new RangerPluginCreateAuditDirCommand(this, serviceProvider));
    }
    if (version.atLeast(CdhReleases.CDH7_0_0)) {
      addServiceCommands(
          new YarnZkResetAclsCommand(this, serviceProvider));
    }
    // The client config handler is created after all commands are registered, and it is returned
    // as is by getClientConfigHandler.
    clientConfigHandler = new MR2ClientConfigHandler(this, serviceProvider);

    // Each create call builds a fresh connector bound to the given service and to this handler.
    registerConnectorFactory(
        new AbstractServiceConnector.Factory<YarnAuxServiceConnector>(
            YarnAuxServiceConnector.CONNECTOR_TYPE) {
          @Override
          public YarnAuxServiceConnector create(DbService service) {
            return new YarnAuxServiceConnectorImpl(service, YarnServiceHandler.this);
          }
        });

    // initialize runs only after the role handlers, commands, client config handler and connector
    // factory are all in place.
    initialize();
    // Every construction of this handler adds both listeners to the operations manager again.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
            new DependencySecurityConfigUpdateListener(serviceProvider, this));
    serviceProvider.getOperationsManager().addConfigUpdateListener(
            new SecureWebUIConfigUpdateListener(serviceProvider));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new RMHAValidator());
    validators.add(new HadoopSSLValidator());
    validators.add(new YarnHostCgroupValidator());
    validators.add(new YarnContainerUsageJobUserValidator());
    if (getVersion().atLeast(CdhReleases.CDH5_7_0)) {
      // On CDH5_7_0 and later, the container usage job user is required only while container usage
      // metrics collection equals true.
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(
              serviceProvider, MonitoringParams.CM_CONTAINER_USAGE_JOB_USER,
              "job_user_required_for_aggregation_validator",
              "message.yarn.usageMetricsRequireJobUser")
              .ifOtherParamEquals(
                  MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION, true).build()
      );
    }
    validators.add(SecurityUtils.getSecureWebUIValidator(getServiceDataProvider()));
    if (YarnParams.RESOURCE_TYPES.supportsVersion(getVersion())) {
      validators.add(new YarnResourcesValidator(getServiceDataProvider(),
          YarnParams.RESOURCE_TYPES, YarnParams.NM_RESOURCE_ALLOCATIONS));
    }
    if (YarnParams.QUEUEMANAGER.supportsVersion(getVersion())) {
      validators.add(new QueueManagerValidator());
    }
    if (getVersion().atLeast(CdhReleases.CDPDC7_1)) {
      validators.add(createMRShuffleSSLValidator());
    }
    return validators;
  }

  /**
   * Connector that exposes the MapReduce shuffle handler as a YARN auxiliary service for the
   * service it was built for.
   */
  private static class YarnAuxServiceConnectorImpl
      extends AbstractServiceConnector implements YarnAuxServiceConnector {
    private final List<YarnAuxServiceExtension> extensions;

    public YarnAuxServiceConnectorImpl(DbService service, ServiceHandler sh) {
      super(YarnAuxServiceConnector.CONNECTOR_TYPE, service, sh);

      // The one-element extension list is built once per connector; getExtensions returns either
      // this list or an empty one.
      extensions = ImmutableList.of(
          new YarnAuxServiceExtension("org.apache.hadoop.mapred.ShuffleHandler",
          MR_AUX_SERVICE_ID, service, null, ImmutableMap.<String, String>of(), true));
    }

    @Override
    public List<YarnAuxServiceExtension> getExtensions() {
      DbService service = getService();
      try {
        Release release = getService().getServiceVersion();
        if (YarnParams.NM_MR_AUX_SERVICE.extractFromStringMap(
            service.getServiceConfigsMap(), release)) {
          return extensions;
        } else {
          return ImmutableList.of();
        }
      } catch (ParamParseException e) {
        throw new IllegalStateException("Unable to parse config value for param "
            + YarnParams.NM_MR_AUX_SERVICE + " under service " + service, e);
      }
    }
  }

  @Override
  public int getMaxInstanceCount() {
    return 1;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    Map<String, RoleHandler> wizardRoleHandlers = Maps.newLinkedHashMap(roleHandlers);
    // Return all role handlers but gateway
    wizardRoleHandlers.remove(RoleNames.GATEWAY.name());
    return wizardRoleHandlers.values();
  }

  public Set<DbRole> getResourceManagers(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.RESOURCEMANAGER.name());
  }

  Set<DbRole> getNodeManagers(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.NODEMANAGER.name());
  }

  ResourceManagerRoleHandler getResourceManagerRoleHandler() {
    return this.resourceManagerRoleHandler;
  }

  NodeManagerRoleHandler getNodeManagerRoleHandler() {
    return this.nodeManagerRoleHandler;
  }

  JobHistoryRoleHandler getJobHistoryRoleHandler() {
    return this.jobHistoryRoleHandler;
  }

  MR2GatewayRoleHandler getMR2GatewayRoleHandler() {
    return this.mrGatewayRoleHandler;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.dependencyRequiresCredentials(service, this, YarnParams.DFS_CONNECTOR, cmfEM);
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return this.clientConfigHandler;
  }

  /** {@inheritDoc} */
  @Override
  public DecommissionMetadata getDecommissionMetadata() {
    // Looks up the handler's own release, not the service's. Example: a release in [CDH5_11_2,
    // CDH5_12_0) maps to TRUE and gets the metadata with the monitor command. A release with no
    // entry gives null and falls through to the plain metadata.
    Boolean monitorSupported =
            RELEASE_SUPPORTS_MONITOR_DECOMMISSION.get(getVersion());
    if (Boolean.TRUE.equals(monitorSupported)) {
      return DecommissionMetadataLazyInitializer.DM_WITH_MONITOR;
    }
    return DecommissionMetadataLazyInitializer.DM;
  }

  @Override
  public String getRootLoggerEnvName() {
    return "YARN_ROOT_LOGGER";
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // The linked set lists ResourceManagers first and then JobHistory roles, without duplicates.
    Set<DbRole> roles = Sets.newLinkedHashSet();
    roles.addAll(service.getRolesWithType(RoleNames.RESOURCEMANAGER.name()));
    roles.addAll(service.getRolesWithType(RoleNames.JOBHISTORY.name()));
    return roles;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a live union view of the YARN service params and the proposed set; it is not a copy.
    return Sets.union(YarnParams.SERVICE_PARAMS, proposed);
  }

  @Override
  public List<String> getUntrackedServiceDependencies() {
    return ImmutableList.of("HBASE");
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "yarn-plugin", "mapreduce2-plugin");
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service) throws CmdWorkCreationException {
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> builder = ImmutableMap.builder();

    ConfigEvaluationContext ctx
        = ConfigEvaluationContext.of(getServiceDataProvider(), service, null);
    List<CmdWork> createDirWorks = Lists.newArrayList();
    // The history directory is always created. The node labels root, remote app log, container
    // usage and audit directories are added only when their release and config conditions hold.
    createDirWorks.add(ExecSvcCmdWork.of(service, "CreateHistoryDir", SvcCmdArgs.of()));
    // A config parse failure here aborts step creation with an unchecked exception.
    try {
      if (service.getServiceVersion().atLeast(CdhReleases.CDH7_2_3)
          && YarnParams.YARN_NODE_LABELS_ENABLED.extract(service)) {
        createDirWorks.add(ExecSvcCmdWork.of(service, "CreateNodeLabelsRootDir", SvcCmdArgs.of()));
      }
      if (!YarnParams.DISABLE_YARN_REMOTE_APP_DIR_CREATION.extract(service)) {
        createDirWorks.add(ExecSvcCmdWork.of(service, "CreateLogDir", SvcCmdArgs.of()));
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // The metrics param is read only when the release is at least CDH5_7_0 and the product has
    // operational reports, so its parse error cannot arise otherwise.
    if (service.getServiceVersion().atLeast(CdhReleases.CDH5_7_0)
        && ProductState.hasFeature(Feature.OPERATIONAL_REPORTS)) {
      try {
        if (MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION
            .extract(service)) {
          createDirWorks.add(ExecSvcCmdWork.of(service, "CreateCmContainerUsageInputDir", SvcCmdArgs.of()));
        }
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
    if (YarnParams.RANGER.supportsVersion(service.getServiceVersion())) {
      createDirWorks.add(ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir", SvcCmdArgs.of()));
    }
    // Every directory-creation work waits on the dependency's DFS start step through this locator.
    ImmutableSet<CmdStepLocator> dependOnDfsStart
        = ImmutableSet.of(getDependencyDfsStartCmdStepLocator(service));
    // All directory works go into one scatter step, so they run as a group under a single step
    // message.
    builder.put(new CmdStepOrderInfo(ctx, CREATE_DIR_STEP_LOC, dependOnDfsStart),
        CmdStep.of(ScatterCmdWork.of(createDirWorks),
            MessageWithArgs.of("message.first_run.step.create_dfs_directories")));
    // Stays null unless the framework jar step is added; the next block uses that to pick its
    // dependency.
    CmdStepLocator installMrFrameworkLocator = null;
    // Needs both the release threshold and the feature manager flag; either one missing skips this
    // step.
    if (service.getServiceVersion().atLeast(UPLOAD_MR2_JARS_SINCE)
        && getServiceDataProvider().getFeatureManager()
        .hasFeature(
            Feature.YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS)) {
      builder.put(new CmdStepOrderInfo(ctx, INSTALL_MR_FRAMEWORK_JARS_STEP_LOC,
              ImmutableSet.of(CREATE_DIR_STEP_LOC)), CmdStep.of(
              ExecSvcCmdWork
                  .of(service, "YarnInstallMrFrameworkJars", SvcCmdArgs.of()),
              MessageWithArgs
                      .of("message.first_run.step.install_mr_framework_tar")));
      installMrFrameworkLocator = INSTALL_MR_FRAMEWORK_JARS_STEP_LOC;
    }

    if (service.getServiceVersion().atLeast(UPLOAD_SERVICES_JARS_SINCE)) {
      builder.put(new CmdStepOrderInfo(ctx,
                      INSTALL_SERVICE_DEPENDENCIES_STEP_LOC,
                      ImmutableSet.of(installMrFrameworkLocator == null ?
                              CREATE_DIR_STEP_LOC:installMrFrameworkLocator)),
              CmdStep.of(ExecSvcCmdWork.of(service,
                              "YarnInstallServiceDependencies", SvcCmdArgs.of()),
                      MessageWithArgs.of(
                              "message.first_run.step.install_yarn_service_dependencies_tar")));
    }
    // ImmutableMap.Builder rejects duplicate keys; each step locator is put at most once, so the
    // build succeeds.
    return builder.build();
  }

  public boolean isResourceManagerHA(DbService service) {
    // HA means more than one ResourceManager role: two or more give true, and zero or one give
    // false.
    return getResourceManagers(service).size() > 1;
  }

  @Override
  public String getPrimaryComponentName() {
    return "hadoop-yarn";
  }

  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
    // Bumps the metric schema generation counter before making sure the ZooKeeper authorization
    // secret key has a value. A parse failure is rethrown unchecked.
    serviceProvider.getMetricSchemaGeneration().increment();
    OperationsManager om = getServiceDataProvider().getOperationsManager();
    try {
      HadoopCommonHelpers.generateSecretKeyIfNull(em, om, service, YarnParams.ZK_AUTHORIZATION_SECRET_KEY);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  public String getRmHaId(DbService yarn) {
    // Callers must check HA first; a service with fewer than two ResourceManagers fails here with
    // IllegalArgumentException before any config is read.
    Preconditions.checkArgument(isResourceManagerHA(yarn));
    try {
      return YarnParams.YARN_RM_HA_CLUSTER_ID.extractFromStringMap(
          yarn.getServiceConfigsMap(), yarn.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean hasReports() {
    return true;
  }

  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM) {
    // HTTPS is required exactly when Hadoop SSL is enabled for this service, as resolved through
    // the service handler registry.
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    return DependencyUtils.hadoopSSLEnabledForService(service, this, shr, cmfEM);
  }

  @Override
  public CmdStep getPostCommand(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
    return null;
  }

  /**
   * Before slave restarts, the non-slave ResourceManager and JobHistory roles are restarted,
   * following the order of the role type list.
   */
  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    return GenericRollingRestartCommand.makeRestartSteps(nonSlaveRoles,
        ImmutableList.of(RoleNames.RESOURCEMANAGER.name(),
          RoleNames.JOBHISTORY.name()));
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(DbService service) {
    // Slaves are stopped by the service's "Restart" command; getSlaveStartCommands returns an
    // empty list.
    return ImmutableList.of(getServiceCommand("Restart"));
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
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    // The caveat is given only when ResourceManager roles are part of the restart and the service
    // has no RM HA. Every other case returns null.
    if (roleTypes.contains(RoleNames.RESOURCEMANAGER.name())
        && !isResourceManagerHA(service)) {
      return I18n.t("message.rollingRestart.rmHaNotEnabledCaveatMessage");
    } else {
      return null;
    }
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "yarn_service_env_safety_valve";
  }

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    // NodeManager is the role type restarted in batches.
    return RoleNames.NODEMANAGER.name();
  }

  public boolean containerUsageMetricCollectionEnabled(DbService service)
      throws ParamParseException {
    return isServiceParamEnabled(
        MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION, service);
  }

  private boolean isServiceParamEnabled(BooleanParamSpec param, DbService service)
      throws ParamParseException {
    return param.extract(service);
  }

  /**
   * Compares RM_SCHEDULER_CLASS in the first group, in the order getRoleConfigGroups returns them,
   * with the fully qualified FairScheduler class name. With no ResourceManager groups the loop
   * never runs and the result is false.
   */
  public static boolean isFairSchedulerUsed(DbService service) throws ParamParseException {
    // Only the first ResourceManager role config group is checked
    for(DbRoleConfigGroup g : service.getRoleConfigGroups(RoleNames.RESOURCEMANAGER.name())) {
      return "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler"
          .equals(YarnParams.RM_SCHEDULER_CLASS.extract(g));
    }
    return false;
  }

  /**
   * Same first-group rule as isFairSchedulerUsed, but matched against the CapacityScheduler class
   * name.
   */
  public static boolean isCapacitySchedulerUsed(DbService service) throws ParamParseException {
    // Only the first ResourceManager role config group is checked
    for(DbRoleConfigGroup g : service.getRoleConfigGroups(RoleNames.RESOURCEMANAGER.name())) {
      return "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"
          .equals(YarnParams.RM_SCHEDULER_CLASS.extract(g));
    }
    return false;
  }


  /**
   * Takes the first ResourceManager role the set's stream yields, and gives false when there is
   * none. It casts the registry's handler for that role to ResourceManagerRoleHandler and returns
   * whether it reports both queue manager and ZooKeeper store in use. toString on RoleNames equals
   * name() here, since the enum does not override it.
   */
  public boolean isQueueManagerEnabled(DbService service)
      throws ConfigGenException {
    DbRole rman = service
        .getRolesWithType(RoleNames.RESOURCEMANAGER.toString()).stream()
        .findFirst().orElse(null);
    if (rman == null) {
      return false;
    }
    ResourceManagerRoleHandler rmamHandler =
        (ResourceManagerRoleHandler) serviceProvider.getServiceHandlerRegistry()
            .getRoleHandler(rman);
    return rmamHandler.isQMAndZKStoreUsed(rman);
  }

  @VisibleForTesting
  Validator createMRShuffleSSLValidator() {
    return ConditionalErrorParamSpecValidator
            .builder(
                    serviceProvider,
                    YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED,
                    "mapreduce_shuffleservice_ssl_validator",
                    SHUFFLE_SERVICE_SSL_ERROR_MSG)
            .condition(
                    ConditionalEvaluator.and(
                            ConditionalEvaluator.paramEvaluatesToValue(
                                    YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED, true),
                            ConditionalEvaluator.not(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())))
            .build();

  }
  /**
   * Service type entry whose createHandlerImpl builds a new handler for the given release and
   * provider on each call.
   */
  public static final ServiceType TYPE =
      new ServiceType(SERVICE_TYPE, null) {

        @Override
        public ServiceHandler createHandlerImpl(
            Release release, ServiceDataProvider sdp) {
          return new YarnServiceHandler(sdp, release);
        }
      };
}
