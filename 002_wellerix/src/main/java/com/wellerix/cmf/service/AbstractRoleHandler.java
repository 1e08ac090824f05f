package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.security.SecurityValidator;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.DataContextHelper;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.RoleCountValidation;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StacksLogFileEvaluator;
import com.wellerix.cmf.service.config.transform.ChangeDefaultFsTransform;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.csd.components.DependencyExtensionHelper;
import com.wellerix.cmf.service.csd.components.ProvidesFactory;
import com.wellerix.cmf.service.csd.components.YarnAuxServiceConnectorImpl;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.AllTestDescriptorsUnsafe;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleDirectoryMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.csd.descriptors.AbstractRoleDescriptor;
import com.wellerix.csd.descriptors.dependencyExtension.AtlasDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.KafkaDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.LineageExtension;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class which implements the common functionality for a RoleHandler.
 */
public abstract class AbstractRoleHandler implements RoleHandler, RoleModelValidator {

  /**
   * Keys of the YARN and HDFS service dependency params, for subclasses.
   */
  protected static final String YARN_SERVICE = "yarn_service";
  protected static final String HDFS_SERVICE = "hdfs_service";

  // Default script used to kill a process.
  private static final String OOM_SIGKILL_DEFAULT_SCRIPT =
      "{{AGENT_COMMON_DIR}}/killparent.sh";

  // PathParamSpec for log dir.
  private PathParamSpec logDirPS;

  protected final ServiceDataProvider serviceProvider;

  /**
   * Built in the constructor through the overridable createCommandContainer, so a subclass
   * override runs before its own fields are set.
   */
  private final CommandContainerImpl<RoleCommandHandler<? extends CmdArgs>> commandContainer;

  // The handler of the service which the role belongs to.
  protected final AbstractServiceHandler serviceHandler;

  // Returned by the instance count getters; subclasses set them as needed.
  protected int minInstanceCount = 0;
  protected int maxInstanceCount = Integer.MAX_VALUE;
  protected int softMinInstanceCount = 0;
  protected int softMaxInstanceCount = Integer.MAX_VALUE;

  /**
   * Copied once from the global constant when the handler is built.
   */
  protected boolean isFIPSModeEnabled = Constants.FIPS_COMPLIANT_MODE;

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractRoleHandler.class);

  // Throttled logger used for common log lines.
  public static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // Key of the load balancer principal.
  public static final String LOAD_BALANCER_PRINCIPAL = "loadbalancer";

  // An instance of RoleModelValidator associated with the role handler.
  private RoleModelValidator roleModelValidator;

  /**
   * Set at the end of initialize; null until then.
   */
  private ResourceManagementHandler rmHandler;

  /**
   * Built in initialize and also read by getConfigUpdateListeners, so it must be assigned before
   * that call.
   */
  private Set<ParamSpec<?>> rmParams;

  // Listeners for dependencies config changes.
  protected final Set<ConfigUpdateListener> cfgUpdateListeners =
      Sets.newHashSet();

  // Auto-TLS service type --> Configuration changes
  private final LoadingCache<ScmParams.AutoTLSServicesType,
      Map<ParamSpec<?>, String>> autoTlsChangesCache = CacheBuilder
          .newBuilder()
          .maximumSize(1)
          .initialCapacity(1)
          .build(
              new CacheLoader<ScmParams.AutoTLSServicesType,
                  Map<ParamSpec<?>, String>>() {
                    @Override
                    public Map<ParamSpec<?>, String> load(ScmParams.AutoTLSServicesType
                        autoTlsType) throws Exception {
                      // Checked exceptions from here reach getConfigChangesForAutoTls wrapped in
                      // ExecutionException.
                      return computeAutoTlsChanges(autoTlsType);
                    }
                  });

  /**
   * Subclasses must call initialize afterwards; config spec, validators, listeners and resource
   * handling are all null until then.
   */
  protected AbstractRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    this.serviceHandler = serviceHandler;
    this.serviceProvider = serviceProvider;
    commandContainer = createCommandContainer();
  }

  @Override
  public void initialize() {
    SubjectType subjectType = null;
    ProductState.Feature feature = getFeature();
    String authority = getDefaultAuthorityForParamSpecs();

    ImmutableSet.Builder<ParamSpec<?>>  commonParamsBuilder = new ImmutableSet.Builder<>();

    // Roles that are not resource manageable get an empty set, so no resource params and no
    // RESOURCES refresh listener.
    if (isResourceManagable()) {
      rmParams = ImmutableSet.of(
          ResourceManagementParams.cpuShares().feature(feature).authority(authority).build(),
          ResourceManagementParams.ioWeight().feature(feature).authority(authority).build(),
          ResourceManagementParams.memorySoftLimit()
              .feature(feature).authority(authority).build(),
          ResourceManagementParams.memoryHardLimit()
              .feature(feature).authority(authority).build(),
          ResourceManagementParams.customResources()
              .feature(feature).authority(authority).build());
    } else {
      rmParams = ImmutableSet.of();
    }
    commonParamsBuilder.addAll(rmParams);
    commonParamsBuilder.add(MonitoringParams
        .buildConfigAlertsEnabled()
        .feature(feature).authority(authority).build());
    commonParamsBuilder.add(MonitoringParams
        .buildConfigAlertsExcludeList()
        .feature(feature).authority(authority).build());
    commonParamsBuilder.add(MonitoringParams
        .buildConfigAlertsIncludeList()
        .feature(feature).authority(authority).build());

    // Health and alerting params are added only for role types the monitoring side knows;
    // subjectType stays null otherwise, which also skips the health test params below.
    if (SubjectType.isMonitoredRoleType(serviceHandler.getServiceType(), getRoleName())) {
      subjectType = SubjectType.fromRoleType(serviceHandler.getServiceType(), getRoleName());

      commonParamsBuilder.add(MonitoringParams.createAlertOnFailedHealthChecks(subjectType));
      commonParamsBuilder.add(MonitoringParams.createFileDescriptorThresholds(subjectType));
      commonParamsBuilder.add(MonitoringParams.createProcessHealthEnabled(subjectType));
      commonParamsBuilder.add(MonitoringParams.createHostHealthEnabled(subjectType));
      if (subjectType.supportsLogDirectoryFreeSpaceHealthCheck()) {
        commonParamsBuilder.add(MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(subjectType));
        commonParamsBuilder.add(MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(subjectType));
      }
      if (subjectType.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
        commonParamsBuilder.add(MonitoringParams.createHeapDumpDirectoryFreeSpaceAbsoluteThresholds(subjectType));
        commonParamsBuilder.add(MonitoringParams.createHeapDumpDirectoryFreeSpacePercentageThresholds(subjectType));
      }
      commonParamsBuilder.add(MonitoringParams.createUnexpectedExitsThresholds(subjectType));
      commonParamsBuilder.add(MonitoringParams.createUnexpectedExitsWindow(subjectType));
      commonParamsBuilder.add(MonitoringParams.createAlarmsParamSpec(subjectType));
      commonParamsBuilder.add(MonitoringParams.createSwapMemoryThresholds(subjectType));
      if (subjectType.supportsWebMetricsCollectionCheck()) {
        commonParamsBuilder.add(MonitoringParams.createWebMetricCollectionEnabled(subjectType));
        commonParamsBuilder.add(MonitoringParams.createWebMetricCollectionThresholds(subjectType));
      }

      if (subjectType.supportsJavaGCDurationCheck()) {
        commonParamsBuilder.add(MonitoringParams.createJavaGCDurationThresholds(subjectType));
        commonParamsBuilder.add(MonitoringParams.createJavaGCDurationWindow(subjectType));
      }

      if (subjectType.supportsJavaPauseDurationCheck()) {
        commonParamsBuilder.add(MonitoringParams.createJavaPauseDurationThresholds(subjectType));
        commonParamsBuilder.add(MonitoringParams.createJavaPauseDurationWindow(subjectType));
      }

      if (subjectType.supportsJavaHeapSizeCheck()) {
        commonParamsBuilder.add(MonitoringParams.createJavaHeapSizeThresholds(subjectType));
      }

      if (subjectType.supportsRssCheck()) {
        commonParamsBuilder.add(MonitoringParams.createRssThresholds(subjectType));
      }

      for (RoleDirectoryFreeSpaceMonitorParams p : subjectType.getRoleDirectoryFreeSpaceMonitorParams()) {
        commonParamsBuilder.add(
            MonitoringParams.createRoleDirectoryFreeSpaceAbsoluteThreshold(subjectType, p));
        commonParamsBuilder.add(
            MonitoringParams.createRoleDirectoryFreeSpacePercentageThreshold(subjectType, p));
      }

      for (RoleDirectoryMonitorParams p : subjectType.getRoleDirectoryMonitorParams()) {
        commonParamsBuilder.add(
            MonitoringParams.createRoleDirectoryPolicyParamSpec(subjectType, p));
      }
    }
    // The common generators are passed to the subclass, which may add to them.
    Set<ConfigFileGenerator> generators = getConfigFileGenerators(getCommonConfigFileGenerators());
    if (subjectType != null) {
      // Only the health tests applicable to the service's supported release range
      for (HealthTestDescriptor d : AllTestDescriptorsUnsafe
          .getApplicableDescriptors(subjectType, serviceHandler.getSupportedReleaseRange())) {
        // Only next-generation tests get an enable switch; every applicable test gets a
        // suppression param.
        if (d.isNextGen()) {
          commonParamsBuilder.add(MonitoringParams.createHealthTestEnabled(d));
        }

        commonParamsBuilder.add(
            NotificationParams.createSuppressionParamSpecBuilder(
                NotificationUtils.NotificationEntityType.ROLE, d)
                .feature(feature)
                .authority(authority)
                .build());
      }
    }

    // Fetched once so the same list feeds both the suppression params and the validator.
    List<Validator> additionalValidators = getAdditionalValidators();

    // LinkedHashSet to guarantee deterministic order of iteration of paramspecs
    Set<ParamSpec<?>> paramSpecs = Sets.newLinkedHashSet(
        getParamSpecs(commonParamsBuilder.build()));
    // Suppression params are derived from the set built so far, so this must follow getParamSpecs.
    paramSpecs.addAll(
        NotificationParams.createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.ROLE, paramSpecs));
    paramSpecs.addAll(
        NotificationParams.createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.ROLE,
            feature, authority, additionalValidators));

    // getConfigSpec and validateModel delegate to this object, so they cannot be used before this
    // line.
    roleModelValidator =
        new RoleModelValidatorImpl(
            new ConfigSpecImpl(paramSpecs, generators, serviceHandler.getVersion()),
            additionalValidators);
    // Needs roleModelValidator to be set; remains null if no LOG_DIR path param exists.
    logDirPS = findLogDirParamSpec();

    // Listeners registered here are removed again in onUninstall; calling initialize twice would
    // register them twice.
    cfgUpdateListeners.addAll(getConfigUpdateListeners());
    for (ConfigUpdateListener cul : cfgUpdateListeners) {
      serviceProvider.getOperationsManager().addConfigUpdateListener(cul);
    }

    rmHandler = constructResourceManagementHandler();
    // Last step, so overrides can inspect the complete config spec and handler.
    validateParams();
  }

  /**
   * Returns the first LOG_DIR path param in spec order, or null if none.
   */
  private PathParamSpec findLogDirParamSpec() {
    for (ParamSpec<?> ps : getConfigSpec().getParams()) {
      if (ps instanceof PathParamSpec) {
        PathParamSpec pps = (PathParamSpec) ps;
        if (pps.getPathType() == PathParamSpec.PathType.LOG_DIR) {
          return pps;
        }
      }
    }
    return null;
  }

  /**
   * Log level, max file size, max backup index and a log4j safety valve, all tagged with the given
   * feature and authority.
   */
  protected final Set<ParamSpec<?>> makeLog4jParamSpecs(
    String roleName, ProductState.Feature feature, String authority) {
    return new ImmutableSet.Builder<ParamSpec<?>>().add(
      CommonParamSpecs.logThresholdParamSpecBuilder(roleName).feature(feature).authority(authority).build(),
      CommonParamSpecs.maxLogFileSizeParamSpecBuilder(roleName).feature(feature).authority(authority).build(),
      CommonParamSpecs.maxLogBackupIndexParamSpecBuilder(roleName).feature(feature).authority(authority).build(),
      CommonParamSpecs.log4jSafetyValveBuilder(
          getRoleTypeEnum(), getRoleName()).feature(feature).authority(authority).build())
        .build();
  }

  /**
   * Same as makeLog4jParamSpecs but with a logback safety valve.
   */
  protected final Set<ParamSpec<?>> makeLogbackParamSpecs(String roleName, ProductState.Feature feature,
      String authority) {
    return new ImmutableSet.Builder<ParamSpec<?>>().add(
        CommonParamSpecs.logThresholdParamSpecBuilder(roleName).feature(feature)
            .authority(authority).build(),
        CommonParamSpecs.maxLogFileSizeParamSpecBuilder(roleName).feature(feature)
            .authority(authority).build(),
        CommonParamSpecs.maxLogBackupIndexParamSpecBuilder(roleName).feature(feature)
            .authority(authority).build(),
        CommonParamSpecs.logbackSafetyValveBuilder(getRoleTypeEnum(), getRoleName()).feature(feature)
            .authority(authority).build()).build();
  }

  protected final PathParamSpec getLogDirParamSpec() {
    return logDirPS;
  }

  @Override
  public void onUninstall(CmfEntityManager em) {
    for (ConfigUpdateListener cul : cfgUpdateListeners) {
      serviceProvider.getOperationsManager().removeConfigUpdateListener(cul);
    }
  }

  /**
   * Constructs the set of config file generators common to the role.
   * Can be overridden in derived classes. The result is passed to
   * {@link #getConfigFileGenerators(ImmutableSet)}.
   *
   * @return set of config file generators.
   */
  protected ImmutableSet<ConfigFileGenerator> getCommonConfigFileGenerators() {
    return ImmutableSet.of();
  }

  protected abstract Set<ParamSpec<?>> getParamSpecs(
          ImmutableSet<ParamSpec<?>> commonParamSpecs);

  /**
   * Derived classes can build onto the base set of config generators.
   * @param commonGenerators config generators common already to all roles
   * @return set of atleast the passed in {@code commonGenerators} and any new ones that we want to add.
   */
  protected abstract Set<ConfigFileGenerator> getConfigFileGenerators(
          ImmutableSet<ConfigFileGenerator> commonGenerators);

  /**
   * A single listener refreshes resources when any resource management param changes; empty when
   * the role is not resource manageable.
   */
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    return isResourceManagable() ?
        ImmutableSet.of(
            new RefreshConfigListener(
                serviceProvider.getServiceHandlerRegistry(),
                serviceProvider.getHeartbeatRequester(),
                this, RefreshConfigListener.Refreshable.RESOURCES,
                rmParams.toArray(new ParamSpec[0])))
        : ImmutableSet.of();
  }

  protected boolean isResourceManagable() {
    return true;
  }

  @Override
  public boolean isDaemon() {
    return false;
  }

  /**
   * By default, don't do anything on role creation.
   */
  @Override
  public void onCreate(CmfEntityManager cmfEM, DbRole role) {}

  /**
   * By default, don't do anything on role start.
   */
  @Override
  public void onStartup(CmfEntityManager cmfEM, DbRole role) {}

  @Override
  public String getRoleName() {
    return getRoleTypeEnum().name();
  }

  @Override
  public final CommandContainer<RoleCommandHandler<? extends CmdArgs>> getCommandContainer() {
    return commandContainer;
  }

  @Override
  public final Collection<RoleCommandHandler<? extends CmdArgs>> getRoleCommands() {
    return commandContainer.getAllCommands();
  }

  @Override
  public final RoleCommandHandler<? extends CmdArgs> getRoleCommand(String name) {
    return commandContainer.getCommand(name);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final RoleCommandHandler<CmdArgs> getRoleCommandUnsafe(String name) {
    // Unchecked cast; callers must pass args of the type the command accepts.
    return (RoleCommandHandler<CmdArgs>) getRoleCommand(name);
  }

  @Override
  public final RoleCommandHandler<?> getRoleCommand(CommandPurpose purpose) {
    return commandContainer.getCommand(purpose);
  }

  /**
   * Adds a role command handler to the commands supported by this role type.
   */
  protected final void addRoleCommand(RoleCommandHandler<? extends CmdArgs> cmd) {
    commandContainer.addCommand(cmd);
  }

  /**
   * Adds one or more role command handlers to the commands supported by this
   * role type.
   */
  @Deprecated
  protected final void addRoleCommands(RoleCommandHandler<? extends CmdArgs>... cmds) {
    for (RoleCommandHandler<? extends CmdArgs> rh : cmds) {
      addRoleCommand(rh);
    }
  }

  /**
   * Creates the container for commands. Can be overridden by subclasses. This
   * method is called in the constructor, so the subclass constructor might not
   * have been called yet.
   */
  protected CommandContainerImpl<RoleCommandHandler<? extends CmdArgs>> createCommandContainer() {
    return new CommandContainerImpl<>();
  }

  @Override
  public final Enums.ScmHealth getHealth(DbRole role) {
    return  getHealthAndReason(role).health;
  }

  @Override
  public final ScmHealthAndReason getHealthAndReason(DbRole role) {

    // Assume the GOOD state and set 'health' to the worse value as restricted
    // by the processes.
    Enums.ScmHealth health = Enums.ScmHealth.GOOD;
    ScmHealthReason reason = ScmHealthReason.GOOD;

    RoleState rState;
    try {
      // An unparseable stored state throws IllegalArgumentException and makes the whole role
      // UNKNOWN rather than failing the caller.
      rState = role.getConfiguredStatusEnum();
    } catch (IllegalArgumentException e) {
      return ScmHealthAndReason.unknown();
    }

    // Roles whose configured state is NA are always GOOD, whatever their processes or host report.
    if (rState == RoleState.NA) {
      return ScmHealthAndReason.good();
    }

    // With no processes, the role is GOOD only if it is supposed to be
    // stopped; otherwise it is BAD.
    //
    if (role.getImmutableProcesses().size() == 0) {
      if (rState == RoleState.STOPPED) {
        return ScmHealthAndReason.good();
      }
      return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.NO_PROCESSES);
    }

    // The host's health is only taken into account for roles that are not
    // STOPPED.
    //
    if (rState != RoleState.STOPPED) {
      Enums.ScmHealth hostHealth = serviceProvider.getServiceHandlerRegistry()
            .getHostHandler().health(role.getHost());
      if (hostHealth != Enums.ScmHealth.GOOD) {
        return new ScmHealthAndReason(hostHealth, ScmHealthReason.HOST_HEALTH);
      }
    }

    // Map the health state of each process to an equivalent overall role
    // health state. Then if this is "more restrictive" than the current health
    // state the current health state will be updated with it. For example,
    // GOOD -->  PENDING or PENDING --> BAD.
    //
    for (DbProcess process : role.getImmutableProcesses()) {
      // Skip one-off processes.
      if (process.isOneOff()) {
        continue;
      }
      // Health status of this process.
      Enums.ScmHealth pHealth;
      ScmHealthReason pReason;
      // The agent has not yet caught up with the latest run generation.
      DbProcessHeartbeat phb = process.getProcessHeartbeat();
      // Defaults of 0 let missing generations compare as equal.
      long masterGeneration = 0;
      if (process.getRunGeneration() != null) {
        masterGeneration = process.getRunGeneration();
      }
      long agentGeneration = 0;
      if (phb != null) {
        agentGeneration = phb.getStatus().getRunGeneration();
      }
      // A null run generation on either side counts as 0, so a process with no heartbeat and a set
      // run generation of 3 is PENDING, while one with neither is compared on its reported state.
      if (agentGeneration < masterGeneration) {
        pHealth = Enums.ScmHealth.PENDING;
        pReason = ScmHealthReason.PENDING_CHANGE;
      } else {
        // Match the role state and process state. Any failure while doing so
        // results in UNKNOWN health.
        try {
          // phb may be null here when both generations are 0; the resulting NullPointerException
          // is caught below and yields UNKNOWN, as does a status name that is not a ProcessState
          // constant.
          String psValue = process.getProcessHeartbeat().getStatus().getStatus().toString();
          ProcessState pState = ProcessState.valueOf(psValue);
          // Get the health status of this process.
          ScmHealthAndReason pHealthAndReason = matchRoleAndProcessStates(rState, pState,
              role.getCommissionState());
          pHealth = pHealthAndReason.health;
          pReason = pHealthAndReason.reason;
        } catch (Exception e) {
          pHealth = Enums.ScmHealth.UNKNOWN;
          pReason = ScmHealthReason.UNKNOWN;
        }
      }
      // Relies on the declaration order of Enums.ScmHealth running from least to most severe; the
      // role takes the worst process health, and on a tie the first process's reason is kept
      // because only a strictly greater ordinal replaces it.
      if (pHealth.ordinal() > health.ordinal()) {
        health = pHealth;
        reason = pReason;
      }
    }
    return new ScmHealthAndReason(health, reason);
  }

  /**
   * Maps the process state, from the perspective of the role state, to a
   * health and reason.
   * @param cState is the role's commission state
   */
  @VisibleForTesting
  protected static ScmHealthAndReason matchRoleAndProcessStates(RoleState rState,
      ProcessState pState, CommissionState cState) {
    // Each inner switch returns for every role state it names; a role state it does not name (for
    // example NA) drops into the next outer case, so the process state is judged by the next row
    // of the table. An unlisted role state with a STOPPED process ends up in the STARTING row, one
    // with an EXITED process ends up as BACKOFF (CONCERNING).
    switch (pState) {
      case STOPPED:
        switch (rState) {
          case STOPPING:
            // If the role is currently STOPPING, then it can be considered good
            // because
            // it's progressing and will get to STOPPED soon.
          case BUSY:
            // If the role is doing some complicated work, then it's fine.
          case STOPPED:
            return ScmHealthAndReason.good();
          case STARTING:
          case RUNNING:
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_STOPPED);
        }
        // fall through
      case STARTING:
        switch (rState) {
          case RUNNING:
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_STARTING);
          case STOPPED:
          case STOPPING:
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_STARTING);
          case BUSY:
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_STARTING);
          case STARTING:
            return ScmHealthAndReason.good();
        }
        // fall through
      case RUNNING:
        switch (rState) {
          case STOPPING:
          case STOPPED:
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_RUNNING);
          case STARTING:
          case RUNNING:
          case BUSY:
            return ScmHealthAndReason.good();
        }
        // fall through
      case STOPPING:
        switch (rState) {
          case STOPPED:
            return new ScmHealthAndReason(Enums.ScmHealth.CONCERNING,
                ScmHealthReason.PROCESS_STATE_STOPPING);
          case STARTING:
          case RUNNING:
          case BUSY:
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_STOPPING);
          case STOPPING:
            return ScmHealthAndReason.good();
        }
        // fall through
      case EXITED:
        switch (rState) {
          case STOPPING:
            // If the role is currently STOPPING, then it can be considered good because
            // it's progressing and will get to STOPPED soon.
          case STOPPED:
          case BUSY:
            // If role is doing some complicated work (e.g., failing over), then it's fine.
            return ScmHealthAndReason.good();
          case STARTING:
          case RUNNING:
            // If role is decommissioning and process exited, make it GOOD - our intention is for the
            // process to exit.
            if (cState == CommissionState.DECOMMISSIONING || cState == CommissionState.DECOMMISSIONED) {
              return new ScmHealthAndReason(Enums.ScmHealth.GOOD,
                  ScmHealthReason.PROCESS_STATE_EXITED_DECOMMISSIONING);
            }
            return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_EXITED);
        }
        // fall through
      case BACKOFF:
        // Reached either for a BACKOFF process or by falling through from EXITED with an unlisted
        // role state; both give CONCERNING.
        return new ScmHealthAndReason(Enums.ScmHealth.CONCERNING, ScmHealthReason.PROCESS_STATE_BACKOFF);
      case FATAL:
        return new ScmHealthAndReason(Enums.ScmHealth.BAD, ScmHealthReason.PROCESS_STATE_FATAL);
    }

    // Any process state not accounted for is simply UNKNOWN health.
    return ScmHealthAndReason.unknown();
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    return serviceHandler.requiresCredentials(cmfEM, role.getService());
  }

  @Override
  public Map<String, String> getRequiredPrincipals(DbRole role, String instanceOverride) {
    Map<String, String> principalPrefixes = getPrincipalPrefixes(
        role.getService().getServiceVersion().major(), role);
    Map<String, String> principalHosts = getPrincipalHostOverrides(role);
    Map<String, String> principals = Maps.newHashMap();

    if (!principalPrefixes.isEmpty()) {
      String realm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM,
          CmfEntityManager.currentCmfEntityManager().getScmConfigProvider());

      if (!realm.isEmpty()) {
        for (Map.Entry<String, String> e : principalPrefixes.entrySet()) {
          // A non-null instanceOverride replaces the host for every principal; otherwise a per-key
          // override is used, falling back to the role's host name.
          String hostString = instanceOverride;
          if (instanceOverride == null) {
            String override = principalHosts.get(e.getKey());
            hostString = (override == null) ? role.getHost().getName() : override;
          }
          principals.put(e.getKey(), e.getValue() + "/" +
              hostString + "@" + realm);
        }
      }
    }
    return principals;
  }

  @Override
  public Map<ParamSpec<?>, String> getConfigChangesForAutoTls(
      ScmParams.AutoTLSServicesType autoTlsType, DbService service) {
    // Without the role's feature, or on a service version without Auto-TLS support, no changes are
    // returned and the cache is not touched.
    if (!serviceProvider.getFeatureManager().hasFeature(getFeature())) {
      return ImmutableMap.of();
    }

    if (!HandlerUtil.isAutoTlsSupportedForVersion(service.getServiceVersion())) {
      return ImmutableMap.of();
    }

    try {
      return autoTlsChangesCache.get(autoTlsType);
    } catch (ExecutionException e) {
      THROTTLED_LOG.error("Cannot get Auto-TLS changes for role type {}", getRoleName());
      throw new RuntimeException(e);
    }
  }

  protected Map<ParamSpec<?>, String> computeAutoTlsChanges(
      ScmParams.AutoTLSServicesType autoTlsType) {
    return HandlerUtil.computeAutoTlsChangesForConfigSpec(getConfigSpec(), autoTlsType);
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return roleModelValidator.getConfigSpec();
  }

  @Override
  public Collection<Validator> getValidators() {
    return roleModelValidator.getValidators();
  }

  /**
   * Validators applied when validating the model of a role. The validators are in
   * addition to any which the role may define.
   */
  protected List<Validator> getAdditionalValidators() {
    // A fresh mutable list each call, so overrides can add to the result of super.
    List<Validator> validators = Lists.newArrayList();
    validators.add(new SecurityValidator());
    validators.add(new HostCDHVersionValidator());
    return validators;
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbService service,
      DbRoleConfigGroup group) {
    return roleModelValidator.validateModel(shr, service, group);
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbRole role) {
    return roleModelValidator.validateModel(shr, role);
  }

  /**
   * By default, no principals. Override in derived classes as necessary.
   */
  protected Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    return Collections.emptyMap();
  }

  /**
   * Overrides for principal hostnames, keyed like the principal prefixes. By
   * default, the principal hostname will be the role hostname.
   *
   * @param role The role containing the hostname where the principal lives.
   */
  protected Map<String, String> getPrincipalHostOverrides(DbRole role) {
    return Collections.emptyMap();
  }

  @Override
  public ServiceHandler getServiceHandler() {
    return serviceHandler;
  }

  /**
   * Adds the role's inbound, active ports to the host resources.
   *
   * @param hr to add ports to.
   * @param role The role.
   * @param props The role's props from {@link #prepareConfiguration(DbRole)}.
   */
  protected void computePortResources(HostResources hr, DbRole role, Map<String, Object> props) {
    // Unlike computeHostResources, a null port is skipped here rather than unboxed.
    Set<PortNumberParamSpec> inactivePortParamSpecs = getInactivePorts(role);
    for (ParamSpec<?> p : getConfigSpec().getParams()) {
      // Add the provided ports to the resource.
      if (!(p instanceof PortNumberParamSpec)) {
        continue;
      }

      PortNumberParamSpec portParamSpec = (PortNumberParamSpec) p;
      if (portParamSpec.isOutbound())  {
        // outbound ports don't consume resources on the agent's host
        continue;
      }

      if (inactivePortParamSpecs.contains(portParamSpec)) {
        // inactive ports are ignored
        continue;
      }
      Long port = portParamSpec.extract(props);
      // Zero and negative ports are not reported.
      if (port != null && port > 0) {
        hr.addPort(role, portParamSpec.getDisplayName(), port.intValue());
      }
    }
  }

  /**
   * Get the Param specs of the ports that are not active on this role.
   * Used to exclude the inactive ports from the host resources.
   *
   * @param role The role.
   * @return ports that are not active on this role
   */
  protected Set<PortNumberParamSpec> getInactivePorts(DbRole role) {
    return Sets.newHashSet();
  }

  @Override
  public final int getMinInstanceCount() {
    return minInstanceCount;
  }

  @Override
  public final int getMaxInstanceCount() {
    return maxInstanceCount;
  }

  @Override
  public final int getSoftMinInstanceCount() {
    return softMinInstanceCount;
  }

  @Override
  public final int getSoftMaxInstanceCount() {
    return softMaxInstanceCount;
  }

  @Override
  public final boolean isSingleton() {
    return getMaxInstanceCount() == 1;
  }

  /**
   * Whether wizards treat the role as a singleton. Defaults to
   * {@link #isSingleton()}.
   */
  @Override
  public boolean isSingletonForWizards() {
    return isSingleton();
  }

  /**
   * Default implementation of {@link #alwaysWith}. Returns null.
   */
  @Override
  public RoleHandler alwaysWith(DbService s) {
    return null;
  }

  /**
   * Default implementation of {@link #alwaysWithAny}. Returns the empty list,
   * i.e. never "always with".
   */
  @Override
  public Collection<RoleHandler> alwaysWithAny(DbService s) {
    return ImmutableList.of();
  }

  /**
   * Default implementation of {@link #neverWith}. Returns the empty list, i.e.
   * no roles it can't be with.
   */
  @Override
  public Collection<RoleHandler> neverWith(DbService s) {
    return ImmutableList.of();
  }

  @Override
  public boolean isSlave() {
    return false;
  }

  @Override
  public Validator makeRoleCountValidator() {
    return new RoleCountValidation(serviceProvider.getFeatureManager(),
        getRoleName(), getMinInstanceCount(), getMaxInstanceCount(),
        getMinInstanceCount(), getMaxInstanceCount(), false);
  }

  @Override
  public Map<String, Object> prepareConfiguration(DbRole role) {
    // Throws NullPointerException on a null role.
    Preconditions.checkNotNull(role);

    return HandlerUtil.getConfigs(serviceHandler, role.getService(), role, this);
  }

  @Override
  public Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(
      DbService service, DbRole role, Map<String, Object> configs) {
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    RoleHandler rh = shr.getRoleHandler(role);

    ConfigEvaluationContext context = ConfigEvaluationContext.of(serviceProvider,
        role.getService(), role, rh, configs);

    return generateConfigFiles(context);
  }

  /**
   * Types of the dependency services whose client configs should be included,
   * mapped to the transforms to apply to them. Defaults to none.
   */
  @VisibleForTesting
  public Map<? extends ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    return ImmutableMap.of();
  }

  /**
   * Called to get types for services that depend on {@code service} and whose
   * client configurations should be built. Defaults to none.
   * @param service for which to look up dependents.
   * @return types mapping to transforms for dependents of service.
   */
  @Nonnull
  public Map<String, ConfigFilesTransform> getTypesForInverseDependencyClientConfigs(
      DbService service) {
    return ImmutableMap.of();
  }

  @Override
  public final byte[] generateConfiguration(DbRole role, Map<String, Object> configs) {
    return generateConfiguration(role, configs,
        getAdditionalTransforms(role.getService(), role));
  }

  @Override
  public byte[] generateConfiguration(DbRole role, Map<String, Object> configs,
      List<ConfigFilesTransform> addlTransforms) {
    try {
      RoleHandler rh = serviceProvider.getServiceHandlerRegistry().getRoleHandler(role);
      DbService service = role.getService();
      ConfigEvaluationContext context = ConfigEvaluationContext.of(serviceProvider,
          service, role, rh, configs);
      return HandlerUtil.emitConfigFiles(generateConfigFiles(context, addlTransforms), false);
    } catch (ConfigGenException e) {
      // ConfigGenException is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Config files are rewritten through the credential provider only when the role supplies a
   * password; with the default null they are left untouched.
   */
  private void performEncryption(ConfigEvaluationContext context,
      Map<ConfigFile, ConfigFileGenerator> result) throws ConfigGenException {
    String jceksPassword = getJceksPassword(context.getConfigs());

    if (jceksPassword != null) {
      CredentialProviderConfigTransform sct = new CredentialProviderConfigTransform(jceksPassword);

      sct.transform(context, result);
    }
  }

  /**
   * Only for a compute cluster whose data context is local and which runs its own HDFS service; in
   * every other case no transforms are returned.
   */
  protected List<ConfigFilesTransform> getAdditionalTransforms(DbService service, DbRole role) {
    List<ConfigFilesTransform> addlTransforms = ImmutableList.of();

    DbCluster cluster = service.getCluster();
    if (cluster != null && cluster.isCompute() && !cluster.getFromDataContext().isRemote()) {
      String nameservice = cluster.getFromDataContext().getNameservice();

      Boolean hasLocalHdfs = !CmfEntityManager.currentCmfEntityManager()
          .findServicesInClusterByType(cluster, "HDFS").isEmpty();

      if (hasLocalHdfs) {
        // An empty data context nameservice is replaced by the first nameservice of the base HDFS
        // service, or "basehdfs" when there is no base HDFS service or it has no nameservices.
        if (StringUtils.isEmpty(nameservice)) {
          // The data context has no nameservice: use the first nameservice of
          // the base HDFS service, or "basehdfs" if there is none.
          DbService base = cluster.getFromDataContext().getBaseServices().stream()
              .filter(s -> s.getServiceType().equals("HDFS"))
              .findFirst().orElse(null);

          if (base == null) {
            nameservice = "basehdfs";
          } else {
            HdfsServiceHandler sh = (HdfsServiceHandler) serviceProvider.getServiceHandlerRegistry().get(base);

            nameservice = sh.getNameservices(base).stream().findFirst()
                .orElse("basehdfs");
          }
        }

        if (!StringUtils.isEmpty(nameservice)) {
          addlTransforms = ImmutableList.of(new ChangeDefaultFsTransform("hdfs://" + nameservice));
        }
      }
    }
    return addlTransforms;
  }

  @Override
  public Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(ConfigEvaluationContext ctx) {
    return generateConfigFiles(ctx, getAdditionalTransforms(ctx.getService(), ctx.getRole()));
  }

  @Override
  public final Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(ConfigEvaluationContext parentCtx,
       List<ConfigFilesTransform> addlTransforms) {
    // The service is required; the role may be null, meaning a base role config group.
    Preconditions.checkNotNull(parentCtx.getService());
    DbService service = parentCtx.getService();
    DbRole role = parentCtx.getRole();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Retrieve the types of the dependencies we want client configs for.
    Map<? extends ServiceParamSpec, ConfigFilesTransform> depSvcParam2transform = getTypesForDependencyClientConfigs(service, role);

    // Resolve them to the service types of the dependencies we want client configs for.
    Map<String, ConfigFilesTransform> depSvcType2transform = getAllDependentServiceTypes(
        depSvcParam2transform, service.getServiceVersion(), service);

    // Retrieve the service types we want client configs for, because they depend on "service".
    Map<String, ConfigFilesTransform> invdepSvcType2transform = getTypesForInverseDependencyClientConfigs(service);

    // Compute services of the dependency types replace their base counterparts during evaluation.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(parentCtx, service, this, getSubstitutions(service));

    // Builds map of config files to generators
    ConfigFileMapBuilder result = new ConfigFileMapBuilder(cmfEM, ctx, service);

    try {
      result.putAll(HandlerUtil.generateConfigFiles(ctx), service);
      // Forward-dependency configs are generated only when there are forward-dependency types to
      // handle.
      if (!depSvcType2transform.isEmpty()) {
        result.putAll(generateClientConfigsForDependencies(cmfEM, depSvcType2transform, ctx, service), service);
      }
      result.putAll(generateClientConfigsForInverseDependencies(cmfEM, invdepSvcType2transform, ctx, service), service);

      // Copied into a mutable map so the transforms and encryption can modify it in place.
      Map<ConfigFile, ConfigFileGenerator> forTransform = Maps.newHashMap(result.build());

      // Run every additional transform.
      for (ConfigFilesTransform cft : addlTransforms) {
        cft.transform(ctx, forTransform);
      }

      // Encryption runs last so it sees the output of all other transforms.
      performEncryption(ctx, forTransform);

      return forTransform;
    } catch (Exception e) {
      String displayName;
      if (role == null) {
        displayName = getRoleTypeEnum().toString() + " base group";
      } else {
        displayName = role.getRoleType() + ": " + role.getName();
      }
      THROTTLED_LOG.error(String.format("Unable to generate configuration for %s", displayName));
      throw new RuntimeException(e);
    }
  }

  /**
   * Only for compute clusters: maps each service type to a service in the same cluster whose type
   * is a satisfied compute dependency. Collectors.toMap throws IllegalStateException if two
   * services in the cluster share that type.
   */
  private Map<String, DbService> getSubstitutions(DbService service) {
    if (service.getCluster() != null && service.getCluster().isCompute()) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();

      // limit substituted services by types in getDependencies
      List<String> dependentTypes = DependencyUtils.getAllDependencies(service, shr, em, false)
          .getSatisfied().stream()
          .filter(s -> DataContextHelper.isComputeServiceType(s))
          .map(s -> s.getServiceType())
          .collect(Collectors.toList());

      return em.findServicesInCluster(service.getCluster()).stream()
          .filter(s -> dependentTypes.contains(s.getServiceType()))
          .collect(Collectors.toMap(DbService::getServiceType, s -> s));
    }

    return ImmutableMap.of();
  }

  /**
   * Generate client configs for the services this service depends on whose
   * types are in {@code svcType2transforms}.
   *
   * @param cmfEM to find related client configs
   * @param svcType2transforms mapping service types we want client configs for onto any
   * transforms to be applied to them
   * @param ctx parent context to drive recursion and cache
   * @throws ConfigGenException indicated a failure to make one or more of the configs.
   * @return generator outputs for all the client configs.
   */
  private Map<ConfigFile, ConfigFileGenerator> generateClientConfigsForDependencies(
      CmfEntityManager cmfEM,
      Map<String, ConfigFilesTransform> svcType2transforms,
      ConfigEvaluationContext ctx, DbService service) throws ConfigGenException {

    ConfigFileMapBuilder result = new ConfigFileMapBuilder(cmfEM, ctx, service);

    Map<String, Map<DbCluster, DbService>> visitedByType = Maps.newHashMap();

    // Retrieve the services this service depends upon
    List<DbService> satisfiedDependencies = serviceProvider.getConfigHelper().getDependencies(service, cmfEM).getSatisfied();

    // Substitution happens before the visited filter, so a replacement already on the recursion
    // path is skipped, which avoids a cycle.
    satisfiedDependencies = satisfiedDependencies.stream()
        .map(s -> ctx.doSubstitute(s))
        .filter(s -> !ctx.getVisited().contains(s))
        .collect(Collectors.toList());

    for (DbService dependencyService : satisfiedDependencies) {
      // Do we want to generate client configs for this type of service?
      if (! svcType2transforms.containsKey(dependencyService.getServiceType())) {
        continue;
      }

      String dependencyType = dependencyService.getServiceType();

      DbService previousOfType = null;
      if (visitedByType.containsKey(dependencyType)) {
        previousOfType = visitedByType.get(dependencyType).get(dependencyService.getCluster());
      }
      // At most one service per type and cluster is expected; seeing a second distinct one fails
      // fast, and the same one again is skipped.
      if (previousOfType != null) {
        Preconditions.checkState(previousOfType.getId().equals(dependencyService.getId()),
            "Assumption violated: getAllDependencies returned multiple distinct services of the same type");
        continue;
      }

      Map<DbCluster, DbService> cluster2Svc = visitedByType.getOrDefault(dependencyType, new HashMap<>());
      cluster2Svc.put(dependencyService.getCluster(), dependencyService);
      visitedByType.put(dependencyType, cluster2Svc);

      // Get the service handler that handles the desired dependency service.
      ClientConfigHandler clientConfigHandler = serviceProvider.getServiceHandlerRegistry().get(dependencyService)
          .getClientConfigHandler();
      // A dependency without a client config handler is logged under throttling and skipped, not
      // treated as an error.
      if (clientConfigHandler == null) {
        THROTTLED_LOG.info("Client configs of " + dependencyService + " wanted but not available.");
        continue;
      }
      // Generate the client config for this dependency.
      Map<ConfigFile, ConfigFileGenerator> file2gen = serviceProvider.getConfigHelper().getClientConfigs(cmfEM,
          ConfigEvaluationContext.forRecursion(ctx, dependencyService));
      // Run all the transforms for this service type.
      svcType2transforms.get(dependencyService.getServiceType()).transform(ctx, file2gen);
      // Files are keyed through the builder with their source service.
      result.putAll(file2gen, dependencyService);
    }
    return result.build();
  }

  /**
   * Generate client configs of the services that depend on {@code service}
   * and whose types are in {@code svcType2transforms}. Only the first
   * dependent service of each type is used.
   *
   * @param cmfEM to find related client configs
   * @param svcType2transforms mapping service types we want client configs for onto any
   * transforms to be applied to them
   * @param ctx parent context to drive recursion and cache
   * @return generator outputs for all the client configs.
   */
  private Map<ConfigFile, ConfigFileGenerator> generateClientConfigsForInverseDependencies(
      CmfEntityManager cmfEM,
      Map<String, ConfigFilesTransform> svcType2transforms,
      ConfigEvaluationContext ctx, DbService service) throws ConfigGenException {

    Map<ConfigFile, ConfigFileGenerator> result = Maps.newHashMap();

    for (String dependentType : svcType2transforms.keySet()) {
      // Retrieve the services that depend upon this one
      ConfigHelper configHelper = serviceProvider.getConfigHelper();
      List<DbService> dependents =
          configHelper.getDependentServicesOfType(cmfEM,
              service, dependentType, true, true);

      if (dependents.isEmpty()) {
        continue;
      }
      // Only the first dependent of each type is used; the rest are ignored, with a throttled log
      // line.
      if (dependents.size() > 1) {
        THROTTLED_LOG.info("Using 1st of multiple services of the same type found dependent on " + service.getName());
      }
      // Use the first one.
      DbService dependentService = dependents.iterator().next();

      // Get the ClientConfigHandler of the dependent service.
      ClientConfigHandler clientConfigHandler = serviceProvider.getServiceHandlerRegistry().get(dependentService)
          .getClientConfigHandler();
      if (clientConfigHandler == null) {
        THROTTLED_LOG.info("Client configs of " + dependentService + " wanted but not available.");
        continue;
      }

      // Generate the client config of the dependent service.
      Map<ConfigFile, ConfigFileGenerator> file2gen = configHelper.getClientConfigs(cmfEM,
          ConfigEvaluationContext.forRecursion(ctx, dependentService));

      // Run all the transforms for this service type.
      svcType2transforms.get(dependentService.getServiceType()).transform(ctx, file2gen);
      // A later type's file replaces an earlier one with the same ConfigFile key.
      result.putAll(file2gen);
    }
    return result;
  }

  /**
   * Helper method to get the all the service types that we want clients configs for based on the
   * provided service param to transform mapping.
   *
   * @param depType2transform depends on param to transform
   * @param serviceVersion to use to get legal values for in {{@code service}} for the given params.
   * @param service the service whose dependencies are looked up
   * @return map of service types in scope to transform to use for them
   */
  private Map<String, ConfigFilesTransform> getAllDependentServiceTypes(
      Map<? extends ServiceParamSpec, ConfigFilesTransform> depType2transform,
      Release serviceVersion, DbService service ){
    // One param may map to several service types; if two params share a type, the later entry's
    // transform wins.
    Map<String, ConfigFilesTransform> type2transform = Maps.newHashMap();
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();

    for (Map.Entry<? extends ServiceParamSpec, ConfigFilesTransform> e : depType2transform.entrySet()) {
      // For a given param, get the (possibly many) compatible service types.
      for (String serviceType : e.getKey().getValidServiceTypes(shr, serviceVersion,
          ConnectorContext.of(service))) {
        type2transform.put(serviceType, e.getValue());
      }
    }
    return type2transform;
  }

  /**
   * The format receives, in this order: service name, role type, host name.
   */
  protected static String formatLogName(String format, DbRole role) {
    String serviceName = role.getService().getName();
    String hostName = role.getHost().getName();
    return String.format(format, serviceName, role.getRoleType(), hostName);
  }

  @Override
  public String getLogDirectory(DbRole role) {
    return null;
  }

  @Override
  public List<AbstractDaemonRoleHandler.MonitoredDirectory> getMonitoredDirectories(DbRole role,
      Map<String, Object> configs) {
    return ImmutableList.of();
  }

  @Override
  public String getLogFileName(DbRole role) {
    return null;
  }

  @Override
  public String getLogFileNameSearchPattern(DbRole role) {
    return getLogFileName(role);
  }

  @Override
  public boolean isLogFileBelongsToRole(DbRole role, String logFileName) {
    // Throws NullPointerException on a null name. getLogFileName is null by default, so subclasses
    // that use this must override it.
    Preconditions.checkNotNull(logFileName);
    return logFileName.startsWith(getLogFileName(role));
  }

  @Override
  public boolean supportsLogSearch() {
    return false;
  }

  @Override
  public boolean supportsStacksCollection() {
    return false;
  }

  @Override
  public boolean isFirehoseClient() {
    return false;
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.LOG4J;
  }

  @Override
  public ProductState.Feature getFeature() {
    return null;
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = new HostResources();

    // Get the configs used to configure this role.  We filter all the configs
    // below based on these.
    Map<String, Object> props = prepareConfiguration(role);

    addMemoryResource(hr, role, props);

    Set<PortNumberParamSpec> inactivePortParamSpecs = getInactivePorts(role);

    // Add the provided paths and ports to the resources.
    for (ParamSpec<?> p : getConfigSpec().getParams()) {
      // Checked before the null skip, so the stacks default path is still counted when the value
      // is unset.
      if (p.getId().equals(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY)) {
        // Special case for the Stacks Collection Directory because the default may apply. 
        addStacksCollectionDirectoryResource(hr, role, props);
        continue;
      }
      // Skip if the config setting is null.
      if (p.extract(props) == null) {
        continue;
      }
      if (p instanceof PathParamSpec) {
        PathParamSpec pathParamSpec = (PathParamSpec) p;
        if (pathParamSpec.getPathType().isAutoCreated()) {
          hr.addPath(role, p.getDisplayName(), ((PathParamSpec)p).extract(props));
        }
        continue;
      }
      if (p instanceof PathListParamSpec) {
        PathListParamSpec pathListParamSpec = (PathListParamSpec) p;
        if (pathListParamSpec.getPathType().isAutoCreated()) {
          hr.addPaths(role, p.getDisplayName(), ((PathListParamSpec)p).extract(props));
        }
        continue;
      }
      if (p instanceof PrefixedPathListParamSpec) {
        PrefixedPathListParamSpec  prefixedPathListParamSpec = (PrefixedPathListParamSpec) p;
        if (prefixedPathListParamSpec.getPathType().isAutoCreated()) {
          List<String> paths = prefixedPathListParamSpec.extractPaths(props);
          if (paths != null) {
            hr.addPaths(role, p.getDisplayName(), paths);
          }
        }
        continue;
      }
      if (p instanceof PortNumberParamSpec) {
        PortNumberParamSpec portParamSpec = (PortNumberParamSpec) p;
        if (portParamSpec.isOutbound()) {
          // outbound ports don't consume resources on the agent's host
          continue;
        }
        if (inactivePortParamSpecs.contains(portParamSpec)) {
          // inactive ports are ignored
          continue;
        }
        Long port = portParamSpec.extract(props);
        // The null check above makes unboxing safe here; zero and negative ports are skipped.
        if (port > 0) {
          hr.addPort(role, portParamSpec.getDisplayName(), port.intValue());
        }
        continue;
      }
    }

    return hr;
  }

  /**
   * With cgroups enabled on the host and a hard limit set (not -1), that limit in base units is
   * the only memory counted. Otherwise each memory param's consumption is added.
   */
  protected void addMemoryResource(HostResources hr, DbRole role, Map<String, Object> props) {
    NumericParamSpec memLimitPS =
        getConfigSpec().getParam(ResourceManagementParams.MEMORY_HARD_LIMIT);
    try {
      boolean cgEnabled = ResourceManagementParams.ENABLED
          .extractFromStringMapNoVersion(role.getHost().getConfigsMap());
      Long cgMemLimit =
          memLimitPS == null ? null : extractInBaseUnit(memLimitPS, memLimitPS.extract(props));
      if (cgEnabled && cgMemLimit != null && cgMemLimit != -1) {
        hr.addMemory(role, I18n.t("label.memoryCgroupLimit", role.getDisplayName()), cgMemLimit);
      } else {
        // Add all the memory params.
        for (MemoryParamSpec limit : getResourceManagementHandler().getMemoryParams()) {
          Long consumed = limit.getConsumption(role);
          if (consumed != null) {
            String desc =
                limit.isScaled() ? I18n.t("label.memoryWithOverheadResource", limit.getDisplayName(),
                    limit.getDisplayScaleFactor()) : limit.getDisplayName();
            hr.addMemory(role, desc, consumed);
          }
        }
      }
    } catch (ParamParseException e) {
      THROTTLED_LOG.warn("Cannot add memory resource for role {}", role, e);
    }
  }

  /**
   * Negative values such as -1 are passed through unconverted so callers can still see the
   * sentinel.
   */
  private static Long extractInBaseUnit(NumericParamSpec ps, Long value) {
    ParamUnits unit = ps.getUnit();
    if (unit != null && value != null && value >= 0) {
      return unit.toBaseUnit(value);
    }

    return value;
  }

  protected void addHeapDumpDirectoryResource(HostResources hr, DbRole role,
      Map<String, Object> props) {
    // Throws NullPointerException if the spec has no heap dump dir param; call only for roles that
    // define it.
    PathParamSpec heapDumpDirectory =
        getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR);
    hr.addPath(role, heapDumpDirectory.getDisplayName(),
        heapDumpDirectory.extract(props));
  }

  protected void addStacksCollectionDirectoryResource(HostResources hr, DbRole role,
      Map<String, Object> props) {
    PathParamSpec stacksDirectory = getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY);
    String path = stacksDirectory.extract(props);
    // An unset value falls back to the default stacks directory; nothing is added if that is null
    // too.
    if (path == null) {
      path = StacksLogFileEvaluator.getDefaultStacksDirectory(this, role);
    }
    if (path != null) {
      hr.addPath(role, stacksDirectory.getDisplayName(), path);
    }
  }

  @Override
  public ResourceManagementHandler getResourceManagementHandler() {
    return rmHandler;
  }

  @Override
  public Set<ParamSpec<?>> getRoletypeParams() {
    return ImmutableSet.of();
  }

  protected Set<MemoryParamSpec> getMemoryLimitParams(Collection<ParamSpec<?>> allParams) {
    ImmutableSet.Builder<MemoryParamSpec> builder = ImmutableSet.<MemoryParamSpec>builder();
    for (ParamSpec<?> ps : allParams) {
      if (ps instanceof MemoryParamSpec) {
        builder.add((MemoryParamSpec) ps);
      }
    }
    return builder.build();
  }

  protected ResourceManagementHandler constructResourceManagementHandler() {
    return new EmptyResourceManagementHandler(getMemoryLimitParams(getConfigSpec().getParams()));
  }

  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbRole role, CmfEntityManager cmfEM)
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // Do nothing, most roles don't have any derived configs
    return ImmutableMap.of();
  }

  @Override
  public String getAuthorityForPowerState() {
    return serviceHandler.getAuthorityForPowerState();
  }

  @Override
  public String getAuthorityForAddRemove() {
    return serviceHandler.getAuthorityForAddRemove();
  }

  protected String getDefaultAuthorityForParamSpecs() {
    return serviceHandler.getDefaultAuthorityForParamSpecs();
  }

  /**
   * Returns the password of the credential provider used for this role's
   * configuration. Can be overridden by role types that use one.
   *
   * @param configData - configuration data of the role.
   * @return the credential provider password, or null if not applicable.
   */
  public String getJceksPassword(Map<String, Object> configData) {
    return null;
  }

  @Override
  public Map<String, String> redactEnvironment(Map<String, String> env) {
    return null;
  }

  /**
   * If the load balancer value is supplied and non-empty, a principal for the
   * host in it is put into principals keyed by {@link #LOAD_BALANCER_PRINCIPAL}.
   */
  protected void addRequiredPrincipalsWithLoadBalancer(
          Map<String, String> principals,
          DbRole role,
          HostPortParamSpec loadBalancer) {
    // Port in host:port is ignored here.
    String loadBalancerHostPort = null;
    try {
      loadBalancerHostPort = loadBalancer.extract(role);
    } catch (ParamParseException e) {
      // Treated as if it was not specified.
    }

    if (!Strings.isNullOrEmpty(loadBalancerHostPort)) {
      String realm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM,
          CmfEntityManager.currentCmfEntityManager().getScmConfigProvider());

      if (!realm.isEmpty()) {
        int colonIdx = loadBalancerHostPort.indexOf(':');
        String hostString = (colonIdx >= 0) ? loadBalancerHostPort.substring(0, colonIdx) : loadBalancerHostPort;
        principals.put(LOAD_BALANCER_PRINCIPAL,
            serviceHandler.getKerberosPrincipalName(role.getService()) + "/" +
                hostString + "@" + realm);
      }
    }
  }

  @Override
  public String getKillScriptPath() {
    return OOM_SIGKILL_DEFAULT_SCRIPT;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    return ImmutableList.of();
  }
  
  protected final ResourceUnion addResourcesForPathParamSpec(List<ResourceUnion> resources, DbRole role,
      Map<String, Object> configData, PathParamSpec ps) {
    return addResourceForPath(role, resources, ps.extract(configData), 
        ps.getMode(), ps.getPathType(), configData);
  }

  protected ResourceUnion addResourceForPath(DbRole role, List<ResourceUnion> resources, String path,
      int mode, PathParamSpec.PathType pathType, Map<String, Object> configData) {
    return null;
  }

  protected void validateParams() {
  }

  protected List<ParamSpec<?>> buildExtensionsParamSpecs(String humanizedRoleType,
      LinkedHashMultimap<String, DependencyExtension> id2Extensions) {
    List<ParamSpec<?>> extensionsParamSpecs = Lists.newArrayList();
    // Iterates every entry, but only the last lineage extension is used, and its specs replace the
    // list rather than adding to it.
    for (Map.Entry<String, DependencyExtension> entry : id2Extensions.entries()) {
      if (entry.getKey().equals(ProvidesFactory.ExtensionIds.NAVIGATOR_LINEAGE.getId())) {
        Collection<DependencyExtension>  lineageExts = id2Extensions.get(ProvidesFactory.ExtensionIds.NAVIGATOR_LINEAGE.getId());
        LineageExtension lineageExt = null;
        for (DependencyExtension ext: lineageExts) {
          lineageExt = (LineageExtension)ext;
        }
        extensionsParamSpecs = makeLineageParamSpecs(humanizedRoleType, lineageExt);
      }
    }
    return extensionsParamSpecs;
  }

  protected static LinkedHashMultimap<String, DependencyExtension> buildExtensionsMap(AbstractRoleDescriptor descriptor) {
    LinkedHashMultimap<String, DependencyExtension> id2Extensions = LinkedHashMultimap.create();

    // Rejects unknown extension ids and fails when an id appears more than its maximum number of
    // times; the check runs after each insert.
    if (descriptor.getDependencyExtensions() != null) {
      for (DependencyExtension ext : descriptor.getDependencyExtensions()) {
        DependencyExtension extCast;
        int maxAllowed;
        String extensionId = ext.getExtensionId();

        if (extensionId.equals(ProvidesFactory.ExtensionIds.NAVIGATOR_LINEAGE.getId())) {
          extCast = DependencyExtensionHelper.validateAndCast(LineageExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.NAVIGATOR_LINEAGE.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.YARN_AUX_SERVICE.getId())) {
          extCast = YarnAuxServiceConnectorImpl.validateAndCast(ext);
          maxAllowed = ProvidesFactory.ExtensionIds.YARN_AUX_SERVICE.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.RANGER_PLUGIN.getId())) {
          extCast = DependencyExtensionHelper.validateAndCast(RangerPluginExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.RANGER_PLUGIN.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.KAFKA_DEPENDENCY.getId())) {
          extCast = DependencyExtensionHelper.validateAndCast(KafkaDependencyExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.KAFKA_DEPENDENCY.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.ATLAS_DEPENDENCY.getId())) {
          extCast = DependencyExtensionHelper.validateAndCast(AtlasDependencyExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.ATLAS_DEPENDENCY.getMax();
        } else {
          throw new RuntimeException(String.format("ExtensionId %s is incorrect type.", extensionId));
        }
        // LinkedHashMultimap drops an entry equal to one already present under the same key, so an
        // exact duplicate does not raise the count.
        id2Extensions.put(extensionId, extCast);

        if (id2Extensions.get(extensionId).size() > maxAllowed) {
          throw new RuntimeException(String.format("Number of extensions with ExtensionId %s exceeds maximum of %d",
              extensionId, maxAllowed));
        }
      }
    }

    return id2Extensions;
  }

  /*
   * Builds the param specs for a role declaring a lineage dependency extension:
   * the lineage event log directory and a safety valve for
   * navigator.lineage.client.properties.
   */
  protected List<ParamSpec<?>> makeLineageParamSpecs(String humanizedRoleType,
      LineageExtension lineageExt) {
    // Throws NullPointerException when no lineage extension is supplied.
    Preconditions.checkNotNull(lineageExt);

    ImmutableList.Builder<ParamSpec<?>> builder = ImmutableList.builder();

    builder.add(PathParamSpec.builder()
        .pathType(PathParamSpec.PathType.LOCAL_MANAGED_DIR)
        .templateName("lineage_event_log_dir")
        .supportedVersions("lineage_event_log_dir")
        .defaultValue(lineageExt.getDefaultDir())
        .displayGroupKey("config.common.logs.display_group")
        .displayNameKey("config.common.csd.lineage_log_dir.display_name")
        .displayNameArguments(humanizedRoleType)
        .descriptionKey("config.common.csd.lineage_log_dir.description")
        .descriptionArguments(humanizedRoleType)
        .mode(Integer.parseInt(lineageExt.getPermissions(), 8))
        .required(true)
        .authority("AUTH_NAVIGATOR")
        .build());

    builder.add(CommonParamSpecs.roleTypeSafetyValve(
        getRoleTypeEnum(), getRoleName(),
        "navigator_lineage_client_config_safety_valve",
        "navigator.lineage.client.properties",
        "AUTH_NAVIGATOR"
    ));

    return builder.build();
  }

  @Override
  public List<ConfigEvaluator> getExplicitCredProvEvaluators(ConfigEvaluationContext ctx) {
    return Collections.emptyList();
  }
}
