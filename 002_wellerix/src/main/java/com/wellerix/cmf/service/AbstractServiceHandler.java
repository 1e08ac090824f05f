package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.csd.components.DynamicPlaceholderRoleHandler;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.AllTestDescriptorsUnsafe;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.RoleStateDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.ScmHealthUtil;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.BoundType;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for service handlers.
 */
public abstract class AbstractServiceHandler
    implements ServiceHandler, ServiceModelValidator {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractServiceHandler.class);

  private boolean isInitialized = false;
  private final ServiceDataProvider serviceDataProvider;
  private final Range<Release> releaseRange;
  // model validator
  private ServiceModelValidator serviceModelValidator;
  // Type of the service, e.g. HDFS
  private final String serviceType;
  private final String serviceDescriptionResourceId;
  private final String defaultAuthorityForParamSpecs;

  private final CommandContainerImpl<ServiceCommandHandler<? extends SvcCmdArgs>> commandContainer;

  private final Map<ServiceConnectorType<?>, ServiceConnector.Factory<?>> supportedConnectors = Maps
      .newConcurrentMap();

  private final Set<ConfigUpdateListener> cfgUpdateListeners = Sets
      .newHashSet();

  private static final String STEPS_BEFORE_START_ID = "stepsBeforeStart";

  private static final String START_STEP_ID = CommandPurpose.START.name();

  private static final String STEPS_AFTER_START_ID = "stepsAfterStart";

  // Dynamic handlers created by the agent for unknown roles
  private final Map<String, RoleHandler> placeholderHandlers = Maps
      .newHashMap();

  /**
   * Suffix of the environment safety valve template name.
   */
  public static final String ENV_SAFETY_VALVE_SUFFIX =
      "_service_env_safety_valve";

  /**
   * The param spec for an environment variable. May or may not be used.
   * subclasses can override {@link #makeEnvSafetyValve()} or
   * {@link #getEnvironmentSafetyValveTemplateName()} to customize.
   */
  protected final EnvironmentParamSpec envParamSpec;

  /**
   * Locator of the step that deploys the cluster client configs.
   */
  protected static final CmdStepOrderInfo.CmdStepLocator DEPLOY_CC_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(null, "DeployClusterClientConfig");

  /**
   * Creates an instance of this class for services supporting the releases
   * from {@code lower} up to, but excluding, the next major release.
   * 
   * @param serviceDataProvider provider of the service data
   * @param lower The lowest release that this instance supports
   * @param serviceType The service type that this supports
   * @param serviceDescriptionResourceId The resource id for a localized
   *        description of the Service
   */
  protected AbstractServiceHandler(ServiceDataProvider serviceDataProvider,
      Release lower, String serviceType, String serviceDescriptionResourceId) {
    // Example: a lower bound of 5.0 yields the range [5.0, next major), with the upper end
    // excluded.
    this(serviceDataProvider,
        Range.closedOpen(lower, lower.nextMajorRelease()),
        serviceType, serviceDescriptionResourceId, null);
  }

  /**
   * Create instance with a release range, to handle different releases.
   */
  protected AbstractServiceHandler(ServiceDataProvider serviceDataProvider,
      Range<Release> releaseRange, String serviceType,
      String serviceDescriptionResourceId,
      String defaultAuthorityForParamSpecs) {
    // The operations manager is needed later, in initialize() and onUninstall(), to register and
    // unregister config update listeners.
    Preconditions.checkNotNull(serviceDataProvider);
    Preconditions.checkNotNull(serviceDataProvider.getOperationsManager());
    Preconditions.checkNotNull(releaseRange);
    // getVersion() returns the lower endpoint, so the range must have a closed lower bound.
    Preconditions.checkArgument(releaseRange.hasLowerBound());
    Preconditions
        .checkArgument(releaseRange.lowerBoundType() == BoundType.CLOSED);
    this.serviceDataProvider = serviceDataProvider;
    this.releaseRange = releaseRange;
    this.serviceType = serviceType;
    this.serviceDescriptionResourceId = serviceDescriptionResourceId;
    // A null authority falls back to the generic service config authority.
    this.defaultAuthorityForParamSpecs =
        (defaultAuthorityForParamSpecs == null)
            ? "AUTH_SERVICE_CONFIG"
            : defaultAuthorityForParamSpecs;
    this.commandContainer =
        new CommandContainerImpl<ServiceCommandHandler<? extends SvcCmdArgs>>();
    // Calls an overridable method from the constructor. Subclass overrides run before the
    // subclass's own fields are set and may only depend on state assigned above.
    this.envParamSpec = makeEnvSafetyValve();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("type", serviceType)
        .add("range", releaseRange).toString();
  }

  /**
   * Builds the service config spec and validators, registers built-in commands and listeners, then
   * initializes role handlers. It may run only once; a second call fails the checkState. Subclass
   * hooks (getParamSpecs, getRoleHandlerMap, getAdditionalValidators) are called from here, so
   * they must be usable at this point.
   */
  public void initialize() {
    Preconditions.checkState(!isInitialized);
    SubjectType subjectType = null;
    String authority = getDefaultAuthorityForParamSpecs();
    ImmutableSet.Builder<ParamSpec<?>> commonParamsBuilder =
        new ImmutableSet.Builder<ParamSpec<?>>();
    commonParamsBuilder
        .add(ResourceManagementParams.lastAllocationPercentage()
            .authority(authority).build());
    commonParamsBuilder.add(ResourceManagementParams.dirty()
        .authority(authority).build());
    commonParamsBuilder.add(MonitoringParams.buildConfigAlertsEnabled()
        .authority(authority).build());
    commonParamsBuilder
        .add(MonitoringParams.buildConfigAlertsExcludeList()
            .authority(authority).build());
    commonParamsBuilder
        .add(MonitoringParams.buildConfigAlertsIncludeList()
            .authority(authority).build());
    // Monitoring params are added only for service types known to monitoring; subjectType stays
    // null otherwise and the health test loop below is skipped.
    if (SubjectType.isMonitoredServiceType(getServiceType())) {
      subjectType = SubjectType.fromServiceType(getServiceType());
      commonParamsBuilder.add(MonitoringParams
          .createAlertOnFailedHealthChecks(subjectType));
      commonParamsBuilder.add(MonitoringParams
          .createAlarmsParamSpec(subjectType));
      if (subjectType.isMgmtUsingClientConfigs()) {
        commonParamsBuilder
            .add(MonitoringParams.createSMONClientConfigOverridesParamSpec(subjectType));
      }
      commonParamsBuilder
          .add(MonitoringParams.createSMONConnectionSettingsSafetyValve(subjectType));

      for (SingletonRoleMonitorParams p : subjectType
          .getMonitoredSingletonRoles()) {
        // Singleton role and role type params are filtered by the handler's lowest supported
        // release (getVersion()), not by the whole range.
        if (p.isApplicableFor(getVersion())) {
          commonParamsBuilder.add(MonitoringParams
              .createSingletonRoleEnabled(subjectType, p));
        }
      }
      for (RoleTypeMonitorParams p : subjectType.getMonitoredRoleTypes()) {
        if (p.isApplicableFor(getVersion())) {
          commonParamsBuilder.add(MonitoringParams
              .createRoleTypeHealthyEnabled(subjectType, p));
        }
      }

      if (subjectType.supportsFailoverControllersHealthCheck()) {
        commonParamsBuilder.add(MonitoringParams
            .createFailoverControllersHealthCheckParamSpec(subjectType));
      }
    }
    commonParamsBuilder.add(envParamSpec);

    // Enabled params for next-gen health tests, and a suppression param for
    // every applicable health test.
    if (subjectType != null) {
      // Descriptors are selected against the whole supported release range, while the params above
      // use only its lower endpoint.
      for (HealthTestDescriptor d : AllTestDescriptorsUnsafe
          .getApplicableDescriptors(subjectType, getSupportedReleaseRange())) {
        if (d.isNextGen()) {
          commonParamsBuilder.add(MonitoringParams.createHealthTestEnabled(d));
        }
        commonParamsBuilder.add(NotificationParams
            .createSuppressionParamSpecBuilder(
                NotificationUtils.NotificationEntityType.SERVICE, d)
            .feature(ProductState.NO_FEATURE)
            .authority(authority)
            .build());
      }
    }

    // Collect the additional validators; suppression params are also derived
    // from them.
    List<Validator> additionalValidators = getAdditionalValidators();
    // A linked set keeps insertion order and drops duplicates that subclasses may return alongside
    // the common params.
    Set<ParamSpec<?>> paramSpecs =
        Sets.newLinkedHashSet(getParamSpecs(commonParamsBuilder.build()));
    // Add service level notification suppression properties
    paramSpecs.addAll(NotificationParams.createSuppressionParamSpecs(
        NotificationUtils.NotificationEntityType.SERVICE, paramSpecs));
    // Add remaining suppression for remaining notification producer ids
    paramSpecs.addAll(NotificationParams.createSuppressionParamSpecs(
        NotificationUtils.NotificationEntityType.SERVICE,
        ProductState.NO_FEATURE, authority, additionalValidators));
    // create the ServiceModelValidator
    serviceModelValidator =
        new ServiceModelValidatorImpl(new ConfigSpecImpl(paramSpecs,
            ImmutableSet.of(), getVersion()), additionalValidators);

    this.addServiceCommands(new ServiceSleepCommand(this, serviceDataProvider));
    this.addServiceCommands(new ServiceWaitCommand(this, serviceDataProvider));
    this.addServiceCommands(new RegenerateKeytabCommand(this, serviceDataProvider));

    // Reads from the config spec built just above, so it cannot move ahead of the first validator
    // assignment.
    final StringParamSpec ps = getKerberosPrincipalParamSpec();
    if (ps != null) {
      this.addConfigUpdateListener(new ServiceKerbPrincConfigUpdateListener(
          this, ps, serviceDataProvider.getServiceHandlerRegistry()));
    }
    // Listeners added after initialize() are never registered with the operations manager.
    for (ConfigUpdateListener listener : cfgUpdateListeners) {
      serviceDataProvider.getOperationsManager().addConfigUpdateListener(
          listener);
    }

    // Initialize role handlers.
    for (RoleHandler rh : getRoleHandlers()) {
      rh.initialize();
    }

    // Collect all role validators together so that we can properly add the
    // suppression parameters to service configSpec with respect to notification
    // producer ids.
    Set<Validator> roleValidators = new HashSet<>();
    // Validators are deduplicated by notification producer id; only the first validator seen for
    // an id is kept, in role handler iteration order.
    Set<String> roleValidatorIds = new HashSet<>();
    for (RoleHandler rh : getRoleHandlers()) {
      for (Validator v : rh.getValidators()) {
        String id = v.getNotificationProducerId();
        // filter out duplicates role validators
        if (!roleValidatorIds.contains(id)) {
          roleValidators.add(v);
          roleValidatorIds.add(id);
        }
      }
    }
    Set<ParamSpec<?>> suppressionParams = Sets.newLinkedHashSet();
    suppressionParams.addAll(NotificationParams.createSuppressionParamSpecs(
        NotificationUtils.NotificationEntityType.ROLE,
        ProductState.NO_FEATURE, authority, roleValidators));
    // update the ServiceModelValidator with new config spec
    serviceModelValidator =
        new ServiceModelValidatorImpl(new ConfigSpecImpl(
                Sets.union(paramSpecs, suppressionParams),
                ImmutableSet.of(), getVersion()),
            additionalValidators);

    // Checked only after the role handlers are initialized. An inconsistent placement rule throws,
    // and isInitialized stays false.
    validateConsistency();

    validateParams();
    // Set last, so a failure in any earlier step leaves the handler not initialized.
    isInitialized = true;
  }

  /**
   * Add a config update listener to this service. It will be registered when
   * this service is initialized, and unregistered when it is uninstalled.
   *
   * @param listener to add to the Service Handler.
   */
  protected void addConfigUpdateListener(ConfigUpdateListener listener) {
    this.cfgUpdateListeners.add(listener);
  }

  /**
   * Called during construction, so overrides must not depend on subclass fields.
   */
  protected EnvironmentParamSpec makeEnvSafetyValve() {
    return CommonParamSpecs.envSafetyValve(
        Humanize.humanizeServiceType(getServiceType()),
        getEnvironmentSafetyValveTemplateName(),
        getDefaultAuthorityForParamSpecs());
  }

  protected String getEnvironmentSafetyValveTemplateName() {
    return getServiceType() + ENV_SAFETY_VALVE_SUFFIX;
  }

  @Override
  public EnvironmentParamSpec getEnvironmentSafetyValveForService() {
    return envParamSpec;
  }

  @Override
  public <R extends ServiceConnector> boolean supportsConnectorType(
      ServiceConnectorType<R> connectorType, ConnectorContext connectorCxt) {
    Preconditions.checkNotNull(connectorType);

    return supportedConnectors.containsKey(connectorType);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <R extends ServiceConnector> R createConnector(
      ServiceConnectorType<R> connectorType, DbService service) {

    // Throws IllegalArgumentException for an unregistered connector type, so callers should check
    // supportsConnectorType first.
    Preconditions.checkNotNull(service);
    Preconditions
        .checkArgument(supportsConnectorType(connectorType,
                                             ConnectorContext.of(service)));

    ServiceConnector.Factory<?> factory = supportedConnectors.get(connectorType);

    // Checked cast to the connector class; a factory returning the wrong type fails here with
    // ClassCastException.
    return connectorType.getConnectorClass().cast(factory.create(service));
  }

  protected <R extends ServiceConnector> void
      registerConnectorFactory(ServiceConnector.Factory<R> factory) {
    Preconditions.checkNotNull(factory);
    // Each connector type may be registered only once per handler; registering it again fails.
    Preconditions
        .checkArgument(!supportedConnectors.containsKey(factory.getType()));

    supportedConnectors.put(factory.getType(), factory);
  }

  @Override
  public boolean isPlaceholder() {
    return false;
  }

  @Override
  public long getGeneration() {
    return 1;
  }

  @Override
  public List<String> getRequiredParcelTags() {
    return ImmutableList.of("cdh");
  }

  /**
   * The HDFS client plugin tag is added at most once, however many params accept a DfsConnector.
   * Subclass tags come after it.
   */
  @Override
  public final List<String> getOptionalParcelTags() {
    // The base implementation is that if the service config spec includes
    // a connector capable of HDFS, then the service needs the hdfs-client plugin.
    List<String> tags = Lists.newArrayList();
    ConfigSpec cs = getConfigSpec();
    for (ParamSpec<?> ps : cs.getParams()) {
      if (!(ps instanceof ServiceConnectorParamSpec)) {
        continue;
      }
      ServiceConnectorParamSpec scps = (ServiceConnectorParamSpec) ps;
      // Also true when the param allows other connector types besides DfsConnector.
      if (scps.getConnectorTypes().contains(DfsConnector.TYPE)) {
        tags.add("hdfs-client-plugin");
        break;
      }
    }
    tags.addAll(getOptionalParcelTagsImpl());
    return tags;
  }

  protected List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of();
  }

  /**
   * Returns the param specs of this service, given the common param specs
   * built during initialization.
   */
  protected abstract Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> commonParamSpecs);

  protected abstract ImmutableMap<String, RoleHandler> getRoleHandlerMap();

  @Override
  public Collection<RoleHandler> getRoleHandlers() {
    return getRoleHandlerMap().values();
  }

  @Override
  public final Collection<DaemonRoleHandler> getDaemonRoleHandlers() {
    ImmutableSet.Builder<DaemonRoleHandler> builder =
        ImmutableSet.builder();
    for (RoleHandler rh : getRoleHandlers()) {
      if (rh.isDaemon()) {
        // The cast relies on isDaemon() being true only for DaemonRoleHandler instances.
        builder.add((DaemonRoleHandler) rh);
      }
    }
    return builder.build();
  }

  @Override
  public void addPlaceholderHandler(String roleType) {
    // A role type may get a placeholder only if it has neither a placeholder nor a real handler.
    Preconditions.checkArgument(!placeholderHandlers
        .containsKey(roleType));
    Preconditions.checkArgument(getRoleHandler(roleType) == null);

    DynamicPlaceholderRoleHandler drh =
        new DynamicPlaceholderRoleHandler(this, serviceDataProvider, roleType);
    placeholderHandlers.put(roleType, drh);
  }

  @Override
  public boolean isSupported(String roleType) {
    // Placeholder handlers are returned by getRoleHandler but do not count as supported.
    return (getRoleHandler(roleType) != null)
        && !placeholderHandlers.containsKey(roleType);
  }

  @Override
  public RoleHandler getRoleHandler(String name) {
    // Real handlers take precedence over placeholders for the same name.
    RoleHandler rh = getRoleHandlerMap().get(name);
    if (rh == null) {
      rh = placeholderHandlers.get(name);
    }

    return rh;
  }

  @Override
  public Collection<RoleHandler> getPlaceholderRoleHandlers() {
    return ImmutableList.copyOf(placeholderHandlers.values());
  }

  @Override
  public String getServiceType() {
    return serviceType;
  }

  @Override
  public String getServiceDescriptionResourceId() {
    return serviceDescriptionResourceId;
  }

  @Override
  public int getMaxInstanceCount() {
    return Integer.MAX_VALUE;
  }

  @Override
  public Collection<ServiceCommandHandler<? extends SvcCmdArgs>> getAvailableServiceCommands(
      DbService service) {
    Set<ServiceCommandHandler<? extends SvcCmdArgs>> availCmds = Sets
        .newHashSet();
    for (ServiceCommandHandler<?> cmd : getServiceCommands()) {
      if (cmd.isAvailable(service)) {
        availCmds.add(cmd);
      }
    }

    return availCmds;
  }

  @Override
  public final Collection<ServiceCommandHandler<? extends SvcCmdArgs>> getServiceCommands() {
    return commandContainer.getAllCommands();
  }

  @Override
  public final ServiceCommandHandler<? extends SvcCmdArgs> getServiceCommand(
      String name) {
    return commandContainer.getCommand(name);
  }

  /**
   * Call {@link #getServiceCommand(String)} and perform the requisite "dodgy"
   * cast.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final ServiceCommandHandler<SvcCmdArgs> getServiceCommandUnsafe(
      String name) {
    return (ServiceCommandHandler<SvcCmdArgs>) getServiceCommand(name);
  }

  @Override
  public final ServiceCommandHandler<? extends SvcCmdArgs> getServiceCommand(
      CommandPurpose purpose) {
    return commandContainer.getCommand(purpose);
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return serviceModelValidator.getConfigSpec();
  }

  @Override
  public Collection<Validator> getValidators() {
    return serviceModelValidator.getValidators();
  }

  /**
   * Get additional service validators. The default implementation adds the
   * role type config validator, a role count validator per role handler and
   * the role colocation validator.
   * 
   * @return The list of additional service validators.
   */
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = Lists.newArrayList();

    validators.add(new RoletypeConfigValidator(this));
    for (RoleHandler rh : getRoleHandlers()) {
      validators.add(rh.makeRoleCountValidator());
    }
    validators.add(new RoleColocationValidator(this));

    return validators;
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
      DbService service) {
    return serviceModelValidator.validateModel(shr, service);
  }

  @Override
  public CommandContainer<ServiceCommandHandler<? extends SvcCmdArgs>> getCommandContainer() {
    return commandContainer;
  }

  public final void addServiceCommands(
      ServiceCommandHandler<? extends SvcCmdArgs>... cmds) {
    for (ServiceCommandHandler<? extends SvcCmdArgs> cmd : cmds) {
      commandContainer.addCommand(cmd);
    }
  }

  @Override
  public Enums.ScmHealth getHealth(DbService service) {
    // The worst health of any role is the service health.
    Enums.ScmHealth health = Enums.ScmHealth.GOOD;

    // Enum order is taken as the severity order, so the highest ordinal among the roles wins; a
    // service with no roles is GOOD. A role type without a handler throws NullPointerException.
    for (DbRole role : service.getRoles()) {
      Enums.ScmHealth rHealth =
          getRoleHandler(role.getRoleType()).getHealth(role);
      if (rHealth.ordinal() > health.ordinal()) {
        health = rHealth;
      }
    }

    return health;
  }

  protected void checkArgument(DbService service) {
    Preconditions.checkNotNull(service, "Service is null");
    Preconditions.checkArgument(service.getServiceType()
        .equals(getServiceType()), "Service is not " + getServiceType()
        + ", rather it's " + service.getServiceType());
  }

  public ServiceDataProvider getServiceDataProvider() {
    return serviceDataProvider;
  }

  @Override
  public ServiceState computeServiceState(DbService service) {
    // Every state is seeded with zero so the unboxing in the increment and the checks below never
    // meets a null.
    Map<RoleState, Integer> roleCountsByState = Maps
        .newEnumMap(RoleState.class);
    for (RoleState rs : RoleState.values()) {
      roleCountsByState.put(rs, 0);
    }
    for (DbRole role : service.getRoles()) {
      RoleState state = role.getConfiguredStatusEnum();
      roleCountsByState.put(state, 1 + roleCountsByState.get(state));
    }
    // Priority order: any running role makes the service RUNNING, ahead of starting, stopping and
    // stopped. With no roles, or only other states, the result is NA.
    if (roleCountsByState.get(RoleState.RUNNING) > 0) {
      return ServiceState.RUNNING;
    } else if (roleCountsByState.get(RoleState.STARTING) > 0) {
      return ServiceState.STARTING;
    } else if (roleCountsByState.get(RoleState.STOPPING) > 0) {
      return ServiceState.STOPPING;
    } else if (roleCountsByState.get(RoleState.STOPPED) > 0) {
      return ServiceState.STOPPED;
    }
    return ServiceState.NA;
  }

  @Override
  public boolean requiresCredentials(final CmfEntityManager cmfEM,
      final DbService service) {
    return false;
  }

  @Override
  public DependencyList getDependencies(final CmfEntityManager cmfEM,
      final DbService service, boolean crossCluster) {
    List<DbService> satisfied = Lists.newArrayList();
    List<String> unsatisfied = Lists.newArrayList();
    List<String> unsatisfiedOptional = Lists.newArrayList();

    // we will examine all service parameters that claim to handle
    // dependencies
    for (ServiceParamSpec p : getConfigSpec().getServiceParams(
        service.getServiceVersion())) {
      accumulateServiceDependency(satisfied, unsatisfied, unsatisfiedOptional,
          cmfEM, service, p, crossCluster);
    }

    List<DbService> untracked = Lists.newArrayList();
    List<String> untrackedTypes = getUntrackedServiceDependencies();
    // Untracked dependencies are any services in the same cluster whose type is in the list,
    // whether or not config points at them.
    if (!untrackedTypes.isEmpty()) {
      for (DbService s: cmfEM.findServicesInCluster(service.getCluster())) {
        if (untrackedTypes.contains(s.getServiceType())) {
          untracked.add(s);
        }
      }
    }

    return new DependencyListImpl(satisfied, unsatisfied, unsatisfiedOptional, untracked);
  }

  @Override
  public List<String> getUntrackedServiceDependencies() {
    return ImmutableList.of();
  }

  /**
   * Add to a triple of lists that describe the dependencies of a service. We
   * consider the service parameter represented by the {@code depParam}
   * argument. If it points at another service, add that service to the
   * {@code satisfied} list. Otherwise put the valid service types of the
   * {@code depParam}, joined by '/', in the {@code unsatisfied} list, or in
   * the {@code unsatisfiedOptional} list if the param is not required.
   *
   * @param satisfied list of other {@link DbService} (param declares it
   *        depends on) that are added to the model
   * @param unsatisfied list of required service types that are missing
   * @param unsatisfiedOptional list of optional service types that are missing
   * @param cmfEM the entity manager
   * @param service the model for the service having dependencies
   * @param depParam the param that may point to a service
   * @param crossCluster indicates whether cross-cluster dependencies should be resolved
   */
  protected void accumulateServiceDependency(List<DbService> satisfied,
      List<String> unsatisfied, List<String> unsatisfiedOptional,
      CmfEntityManager cmfEM, DbService service, ServiceParamSpec depParam,
      boolean crossCluster) {
    DbService found = null;
    try {
      // A config value that cannot be parsed is treated as an invariant breach and rethrown
      // unchecked.
      found =
          depParam.extractFromStringMap(service.getServiceConfigsMap(),
              service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new IllegalStateException(e);
    }

    ServiceHandlerRegistry shr =
        serviceDataProvider.getServiceHandlerRegistry();
    Set<String> validTypes =
        depParam.getValidServiceTypes(shr,
            service.getServiceVersion(),
            ConnectorContext.of(service));

    // With cross-cluster resolution, a data context connector stands in for the remote base
    // service of a valid type. If the data context has none, found becomes null and the dependency
    // is recorded as missing.
    if (crossCluster && found != null && found.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) {
      // add a dependency on the remote service if the parameter points at it
      final DbCluster cluster = service.getCluster();
      // find a service of a valid type among the data context's base services
      final DbService dependsOn =
          cluster.getFromDataContext().getBaseServices()
              .stream()
              .filter(s -> validTypes.contains(s.getServiceType()))
              .findFirst().orElse(null);
      found = dependsOn;
    }

    if (found != null) {
      satisfied.add(found);
    } else {
      if (depParam.isRequired(service.getServiceVersion())) {
        // found a hole in a dependency
        unsatisfied.add(Joiner.on('/').join(validTypes));
      } else {
        unsatisfiedOptional.add(Joiner.on('/').join(validTypes));
      }
    }
  }

  @Override
  public final Collection<RoleHandler> getRoleHandlersForAddWizard() {
    final FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    return Collections2.filter(getRoleHandlersForAddWizardInternal(),
                               new Predicate<RoleHandler>() {
                                 @Override
                                 public boolean apply(RoleHandler rh) {
                                   // Handlers that must be colocated with another role are left
                                   // out, since they are added with that role, and so are
                                   // unlicensed ones.
                                   return (fm.hasFeature(rh.getFeature())
                                               && rh.alwaysWith(null) == null
                                               && rh.alwaysWithAny(null)
                                                 .isEmpty());
                                 }
                               });
  }

  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    return getRoleHandlers();
  }

  @Override
  public final Collection<RoleHandler> getLicensedRoleHandlers() {
    final FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    Collection<RoleHandler> handlers = Lists.newArrayList();
    for (RoleHandler rh : getRoleHandlers()) {
      if (fm.hasFeature(rh.getFeature())) {
        handlers.add(rh);
      }
    }
    return handlers;
  }

  @Override
  public Long getServiceVersion() {
    return getVersion().major();
  }

  @Override
  public Release getVersion() {
    return getSupportedReleaseRange().lowerEndpoint();
  }

  @Override
  public Range<Release> getSupportedReleaseRange() {
    return releaseRange;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return null;
  }

  @Override
  public boolean isClusterMember() {
    return true;
  }

  @VisibleForTesting
  public static class DependencyListImpl implements DependencyList {

    private final List<String> unsatisfied;
    private final List<String> unsatisfiedOptional;
    private final List<DbService> satisfied;
    private final List<DbService> untracked;

    public DependencyListImpl(
        final List<DbService> satisfied,
        final List<String> unsatisfied,
        final List<String> unsatisfiedOptional,
        final List<DbService> untracked) {

      this.satisfied = satisfied;
      this.unsatisfied = unsatisfied;
      this.unsatisfiedOptional = unsatisfiedOptional;
      this.untracked = untracked;
    }

    @Override
    public List<DbService> getSatisfied() {
      return this.satisfied;
    }

    @Override
    public List<String> getUnsatisfied() {
      return this.unsatisfied;
    }

    @Override
    public List<String> getUnsatisfiedOptional() {
      return this.unsatisfiedOptional;
    }

    @Override
    public List<DbService> getUntracked() {
      return this.untracked;
    }

    @Override
    public boolean hasDependencies() {
      return (!this.satisfied.isEmpty() || !this.unsatisfied.isEmpty() || !this.unsatisfiedOptional
        .isEmpty());
    }

    @Override
    public String toString() {
      return "[unsatisfied=" + getUnsatisfied() + ", " + "unsatisfiedOptional="
          + getUnsatisfiedOptional() + ", " + "satisfied=" + getSatisfied()
          + ", " + "untracked=" + getUntracked() + "]";
    }
  }

  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
  }

  @Override
  public void onUninstall(CmfEntityManager em) {
    for (ConfigUpdateListener listener : cfgUpdateListeners) {
      serviceDataProvider.getOperationsManager().removeConfigUpdateListener(
          listener);
    }
    for (RoleHandler rh : getRoleHandlers()) {
      rh.onUninstall(em);
    }
  }

  @Override
  public String getRootLoggerEnvName() {
    return null;
  }

  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbService service,
      CmfEntityManager cmfEM) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(cmfEM);
    Map<String, String> map = Maps.newHashMap();
    map.put("requires_authentication",
        Boolean.toString(mgmtServiceRequiresKerberosAuth(service, cmfEM)));
    map.put("web_ui_ssl_enabled",
        Boolean.toString(mgmtServiceRequiresHTTPS(service, cmfEM)));
    return map;
  }

  @Override
  public final String hasSufficientRunningRoles(DbService service) {
    return internalHasSufficientRunningRoles(service, false);
  }

  @Override
  public final String hasSufficientRunningRolesIgnoreHealth(DbService service) {
    return internalHasSufficientRunningRoles(service, true);
  }

  public final String internalHasSufficientRunningRoles(DbService service,
                                                        boolean skipHealthCheck) {
    checkArgument(service);

    for (DaemonRoleHandler rh : getDaemonRoleHandlers()) {
      int minRunningInstanceCount = rh.getMinRunningInstanceCount();
      List<String> poorHealthReasons = Lists.newArrayList();

      // Role types with no minimum are never checked.
      if (minRunningInstanceCount == 0) {
        continue;
      }

      int currRunningInstanceCount = 0;
      for (DbRole r : service.getRolesWithType(rh.getRoleName())) {
        ScmHealthAndReason healthAndReason = rh.getHealthAndReason(r);
        // The health is looked up before the state check, so it is computed even for roles that
        // are skipped.
        if (r.getConfiguredStatusEnum() != RoleState.RUNNING) {
          // only go through the RUNNING ones.
          continue;
        }

        // An unhealthy running role does not count unless health is ignored; its reason is shown
        // in the message.
        if (healthAndReason.health != Enums.ScmHealth.GOOD && !skipHealthCheck) {
          poorHealthReasons.add(ScmHealthUtil.translateScmHealthReason(
              healthAndReason.health,
              healthAndReason.reason,
              Translator.t(RoleStateDisabledHealthTestResult.getStatusStringKey(RoleState.RUNNING))
              ));
          continue;
        }

        currRunningInstanceCount += 1;

        // Stopping early means later unhealthy roles add no reasons to the message.
        if (currRunningInstanceCount >= minRunningInstanceCount) {
          // early break if we already have enough healthy roles
          break;
        }
      }

      // Returns the message for the first role type that falls short; null means every role type
      // meets its minimum.
      if (currRunningInstanceCount < minRunningInstanceCount) {
        String response = I18n.t("message.insufficientRunningRoles", currRunningInstanceCount,
                                                                     Humanize.humanizeRoleType(rh.getRoleName()),
                                                                     minRunningInstanceCount);
        if (poorHealthReasons.size() > 0) {
          response +=
              I18n.t("message.insufficientRunningRoles.poorHealth", poorHealthReasons);
        }
        return response;
      }
    }

    return null;
  }

  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    return Collections.emptySet();
  }

  @Override
  public Map<DbRole, String> getPrimaryStatusLinks(DbService service) {
    Map<DbRole, String> output = Maps.newLinkedHashMap();
    Set<DbRole> roles = getRolesWithPrimaryStatusLinks(service);

    // Roles are sorted by host name and processes sorted, so later processes of a role overwrite
    // earlier links and the last one with a status link wins.
    for (DbRole r : Util.sortRolesByHostNames(roles)) {
      for (DbProcess p : Humanize.sortProcesses(r.getImmutableProcesses())) {
        String url = p.getStatusLinks().get("status");
        if (url != null) {
          output.put(r, url);
        }
      }
    }

    return output;
  }

  @Override
  public Map<String, String> getExternalLinks(DbService service) {
    return ImmutableMap.of();
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    ParamSpec<?> ret = getConfigSpec().getParam("process_username");
    // Each service spec must define process_username as a string param; otherwise this fails.
    Preconditions.checkState(ret instanceof StringParamSpec);
    return (StringParamSpec) ret;
  }

  @Override
  public StringParamSpec getKerberosPrincipalParamSpec() {
    // Returns null when the spec has no such param, and initialize() then skips the principal
    // listener. A param of another type throws ClassCastException.
    return (StringParamSpec) getConfigSpec().getParam("kerberos_princ_name");
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    ParamSpec<?> ret = getConfigSpec().getParam("process_groupname");
    Preconditions.checkState(ret instanceof StringParamSpec);
    return (StringParamSpec) ret;
  }

  @Override
  public final String getProcessUserFromStringMap(Map<String, String> configData) {
    try {
      return getProcessUserParamSpec().extractFromStringMap(configData, getVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public final String getProcessGroupFromStringMap(Map<String, String> configData) {
    try {
      return getProcessGroupParamSpec().extractFromStringMap(configData, getVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean isInitialized() {
    return isInitialized;
  }

  @Override
  public boolean isInExpressWizard() {
    return true;
  }

  @Override
  public Map<String, String> getEnvironmentVariablesForClients(
      DbService service) {
    return ImmutableMap.of();
  }

  @Override
  public boolean supportsInit() {
    return true;
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep>
      getStepsBeforeStart(DbService service)
          throws CmdWorkCreationException {
    final List<CmdStep> simpleStepsBeforeStart =
        getSimpleStepsBeforeStart(service);
    // No steps before start means no map entry, so start orders only on service dependencies.
    if (simpleStepsBeforeStart.isEmpty()) {
      return ImmutableMap.of();
    }

    // Several steps are wrapped into one sequential step so the step locator stays unique per
    // service.
    final CmdStep singleStep =
        simpleStepsBeforeStart.size() == 1
            ? simpleStepsBeforeStart.get(0)
            : CmdStep.of(SeqCmdWork.of(simpleStepsBeforeStart));
    // The steps before start wait for the service dependencies, not for this service's start.
    return ImmutableMap
        .of(new CmdStepOrderInfo(ConfigEvaluationContext.of(getServiceDataProvider(), service, null),
            new CmdStepOrderInfo.CmdStepLocator(
                ConfigLocator.getConfigLocator(service.getServiceType()),
            STEPS_BEFORE_START_ID),
            getServiceDependencyStartCmdStepLocators(service)),
            singleStep);
  }

  /**
   * Locator of the start step for services of the given type.
   */
  public static CmdStepOrderInfo.CmdStepLocator getServiceStartCmdStepLocator(final String serviceType) {
    return new CmdStepOrderInfo.CmdStepLocator(ConfigLocator.getConfigLocator(serviceType), START_STEP_ID);
  }

  /**
   * Locator of the start step for the given service.
   */
  public static CmdStepOrderInfo.CmdStepLocator getServiceStartCmdStepLocator(final DbService service) {
    return getServiceStartCmdStepLocator(service.getServiceType());
  }

  /**
   * Start step locators of the services this service depends on, plus those
   * of the priority services in its cluster. Priority services themselves get
   * no start dependencies.
   *
   * @return set of {@link CmdStepOrderInfo.CmdStepLocator}
   */
  protected ImmutableSet<CmdStepOrderInfo.CmdStepLocator>
      getServiceDependencyStartCmdStepLocators(final DbService service) {

    // Priority services get no start dependencies, so they never wait on each other or on the
    // services that depend on them.
    if (DependencyUtils.PRIORITY_RUN_SERVICES
        .contains(service.getServiceType())) {
      return ImmutableSet.of();
    }


    final CmfEntityManager em =
        CmfEntityManager.currentCmfEntityManager();
    // Only same-cluster dependencies are resolved here (crossCluster is false).
    DependencyList dependencies = getDependencies(em, service, false);
    ImmutableSet.Builder<CmdStepOrderInfo.CmdStepLocator> svcDependencyLocators =
        ImmutableSet.builder();

    // priority services in the cluster are always added as dependencies
    final Set<DbService> services =
        Sets.newHashSet(
            em.findServicesInCluster(service.getCluster()).stream()
              .filter(s -> DependencyUtils.PRIORITY_RUN_SERVICES
                             .contains(s.getServiceType()))
              .collect(Collectors.toSet()));
    services.addAll(dependencies.getSatisfied());

    for (DbService dependency : services) {
      svcDependencyLocators.add(getServiceStartCmdStepLocator(dependency));
    }
    return svcDependencyLocators.build();
  }

  /**
   * Locator of the compute cluster start step.
   */
  private final static CmdStepOrderInfo.CmdStepLocator COMPUTE_START_STEP_LOCATOR =
      new CmdStepOrderInfo.CmdStepLocator(null, "Compute cluster start");

  /**
   * Start step locator of the DFS this service uses. In a compute cluster it
   * is the start step of the local HDFS, if any, else the compute cluster
   * start step.
   */
  protected CmdStepOrderInfo.CmdStepLocator getDependencyDfsStartCmdStepLocator(
      DbService service) {
    final DfsConnector dfs =
        ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
            getServiceDataProvider().getServiceHandlerRegistry(),
            service, DfsConnector.TYPE);
    final DbCluster cluster = service.getCluster();
    // Compute clusters use the local HDFS start, if there is one, ahead of the connector lookup,
    // so a null dfs is allowed only there.
    if (cluster.isCompute()) {
      final CmfEntityManager cmf =
          CmfEntityManager.currentCmfEntityManager();
      final DbService localHdfs =
          cmf.findServicesInClusterByType(cluster, "HDFS").stream()
              .findFirst().orElse(null);
      return localHdfs != null
               ? getServiceStartCmdStepLocator(localHdfs)
               : COMPUTE_START_STEP_LOCATOR;
    }

    // Outside compute clusters a DFS connector is required.
    Preconditions.checkNotNull(dfs);
    return getServiceStartCmdStepLocator(dfs.getService());
  }

  /**
   * If a service defines steps to run before start, the new async service start
   * command needs to depend on the result of running that step.
   */
  @Override
  public CmdStepOrderInfo
      getStartOrderInfo(final DbService service,
          ImmutableMap<CmdStepOrderInfo, CmdStep> stepsBeforeStart) {
    ImmutableSet.Builder<CmdStepOrderInfo.CmdStepLocator> dependencies =
        ImmutableSet.builder();

    // Subclasses that return false start without waiting on their dependencies but still wait on
    // their own steps before start.
    if (isStartedAfterDependencies()) {
      dependencies.addAll(getServiceDependencyStartCmdStepLocators(service));
    }

    // Null is accepted and treated like an empty map.
    if (stepsBeforeStart != null) {
      for (CmdStepOrderInfo stepBeforeStart : stepsBeforeStart.keySet()) {
        dependencies.add(stepBeforeStart.getLocator());
      }
    }

    return new CmdStepOrderInfo(ConfigEvaluationContext.of(serviceDataProvider,
            service, null),
            getServiceStartCmdStepLocator(getServiceType()),
            dependencies.build());
  }

  /**
   * Whether service start waits for the start of the services this service
   * depends on.
   *
   * @return true, when the service should start after the dependencies.
   */
  protected boolean isStartedAfterDependencies() {
    return true;
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep>
      getStepsAfterStart(DbService service)
          throws CmdWorkCreationException {
    final List<CmdStep> simpleStepsAfterStart =
        getSimpleStepsAfterStart(service);
    if (simpleStepsAfterStart.isEmpty()) {
      return ImmutableMap.of();
    }

    final CmdStep singleStep =
        simpleStepsAfterStart.size() == 1 ? simpleStepsAfterStart.get(0)
            : CmdStep.of(SeqCmdWork.of(simpleStepsAfterStart));

    return ImmutableMap
        .of(new CmdStepOrderInfo(ConfigEvaluationContext.of(serviceDataProvider, service, null),
            new CmdStepOrderInfo.CmdStepLocator(
                  ConfigLocator.getConfigLocator(service.getServiceType()), STEPS_AFTER_START_ID),
                  ImmutableSet.of(getServiceStartCmdStepLocator(service))),
                  singleStep);
  }

  /**
   * Simple step commands that run, in sequence, before the service start.
   * 
   * @param service
   * @return list of command steps, empty list (default) if no update is needed
   */
  protected List<CmdStep> getSimpleStepsBeforeStart(DbService service) {
    return ImmutableList.of();
  }

  /**
   * Simple step commands that run, in sequence, after the service start step.
   *
   * @param service
   * @return list of command steps, empty list (default) if no update is needed
   */
  protected List<CmdStep> getSimpleStepsAfterStart(DbService service) {
    return ImmutableList.of();
  }

  @Override
  public String getPrimaryComponentName() {
    return getServiceType().toLowerCase();
  }

  // Compute if any of the client configs for this service is stale.
  @Override
  public ConfigStalenessStatus getClientConfigStalenessStatus(
      final DbService service) {
    final CmfEntityManager cmf =
        Preconditions.checkNotNull(CmfEntityManager
            .currentCmfEntityManager());
    final ClientConfigHandler cch = getClientConfigHandler();
    // No client config handler, or client config creation not available, counts as FRESH.
    if (cch == null || !cch.isCreateClientConfigAvailable(cmf, service)) {
      return ConfigStalenessStatus.FRESH;
    }

    // Step 1: Compute whether any of the gateway roles has changed in ways
    // that make the current client configs stale. First compute all the hosts
    // that have gateway roles on them. Then, compute the map of the
    // hosts and the effective client configs for this service. If the
    // effective client config is not null but belongs to a different
    // gateway, then we return stale.
    final Map<DbHost, DbRole> hostsWithGatewayRoles = Maps.newHashMap();
    final Set<DbHost> serviceHosts = Sets.newHashSet();
    for (final DbRole role : service.getRoles()) {
      final DbHost host = role.getHost();
      // Decommissioned hosts are ignored in every step.
      if (!host.isCommissioned()) {
        continue;
      }
      serviceHosts.add(host);
      final RoleHandler handler = getRoleHandler(role.getRoleType());
      if (!(handler instanceof AbstractGatewayRoleHandler)) {
        // Not a gateway role type.
        continue;
      }
      hostsWithGatewayRoles.put(host, role);
    }
    final Map<DbHost, DbClientConfig> effectiveClientConfigs =
        cmf.getEffectiveServiceClientConfig(service,
            hostsWithGatewayRoles.keySet());
    for (final Map.Entry<DbHost, DbClientConfig> entry : effectiveClientConfigs
        .entrySet()) {
      final DbHost host = entry.getKey();
      final DbClientConfig cc = entry.getValue();
      // The role is non-null only if the entity manager returns keys from the gateway host set
      // passed in.
      final DbRole role = hostsWithGatewayRoles.get(host);
      if (cc == null) {
        // No client config needed on this host.
        continue;
      }
      // A client config owned by a different gateway than the one on its host makes the whole
      // service stale.
      if (role.equals(cc.getGateway())) {
        // This gateway role is responsible for this client config.
        continue;
      }
      // Current client config refers to a different gateway.
      return ConfigStalenessStatus.STALE;
    }

    // Step 2: Compute whether any of the client configs for service is stale.
    final Set<DbHost> hostsWithClientConfigs = Sets.newHashSet();
    for (final DbClientConfig cc : service.getClientConfigs()) {
      for (final DbHost host : cc.getHosts()) {
        if (!host.isCommissioned()) {
          continue;
        }
        hostsWithClientConfigs.add(host);

        // Check if client config for this host is stale.
        if (cc.getConfigStalenessStatus() == ConfigStalenessStatus.STALE) {
          return ConfigStalenessStatus.STALE;
        }
      }
    }

    // Step 3: Check if there are any hosts with service roles but without client
    // configs.
    return Sets.difference(serviceHosts, hostsWithClientConfigs).isEmpty()
        ? ConfigStalenessStatus.FRESH : ConfigStalenessStatus.STALE;
  }

  @Override
  public String getAuthorityForPowerState() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public String getAuthorityForAddRemove() {
    return "ROLE_ADMIN";
  }

  /**
   * Get the service-specific default authority string for the param specs of
   * this service handler.
   */
  public String getDefaultAuthorityForParamSpecs() {
    return defaultAuthorityForParamSpecs;
  }

  @Override
  public Set<String> getAuthoritiesForConfigs() {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    builder.addAll(getConfigSpec().getAuthorities());
    for (RoleHandler rh : getRoleHandlers()) {
      builder.addAll(rh.getConfigSpec().getAuthorities());
    }
    return builder.build();
  }

  @Override
  public boolean hasReports() {
    return false;
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return false;
  }

  @Override
  public boolean supportsReplication() {
    return false;
  }

  @Override
  public boolean mgmtServiceRequiresHTTPS(final DbService service,
      final CmfEntityManager cmfEM) {
    return false;
  }

  @Override
  public boolean mgmtServiceRequiresKerberosAuth(final DbService service,
      final CmfEntityManager cmfEM) {
    // Kerberos auth is required exactly when credentials are required; the base class never
    // requires them.
    return this.requiresCredentials(cmfEM, service);
  }

  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService svc) {
    return ImmutableMap.of();
  }

  @Override
  public String getKerberosPrincipalName(DbService service) {
    StringParamSpec ps =
        (StringParamSpec) getConfigSpec().getParam("kerberos_princ_name");
    Preconditions.checkNotNull(ps);
    try {
      return ps.extractFromStringMap(service.getServiceConfigsMap(),
          service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Map<ParamSpec<?>, String> getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType autoTlsType,
      DbService svc) {
    if (HandlerUtil.isAutoTlsSupportedForVersion(svc.getServiceVersion())) {
      return HandlerUtil.computeAutoTlsChangesForConfigSpec(getConfigSpec(), autoTlsType);
    }
    return ImmutableMap.of();
  }

  protected String getUserToImpersonate(DbService service,
      StringParamSpec userToImpersonateParamSpec) throws ParamParseException {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(userToImpersonateParamSpec);

    // If user defined the param that's what we use.
    String userToImpersonate =
        userToImpersonateParamSpec.extractFromStringMap(
            service.getServiceConfigsMap(), service.getServiceVersion());

    // Otherwise, use the HDFS user.
    return null == userToImpersonate ? this.getHdfsUser(service)
        : userToImpersonate;
  }

  @Override
  public final String getHdfsUser(DbService service) {
    // The Kerberos principal when credentials are required, else the process
    // user.
    if (this.requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
        service)) {
      // With credentials the principal name is used, which throws if the spec has no
      // kerberos_princ_name param.
      return this.getKerberosPrincipalName(service);
    } else {
      return getProcessUserFromStringMap(service.getServiceConfigsMap());
    }
  }

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    return null;
  }

  /**
   * Only alwaysWith and neverWith placement rules are checked here; any violation throws
   * IllegalArgumentException and aborts initialize().
   */
  private void validateConsistency() {
    validateColocationRuleConsistency(getRoleHandlers());
  }

  /**
   * Groups role handlers linked by alwaysWith into shared sets (union by moving the smaller set
   * into the larger), then rejects any neverWith between members of one group. Example: A
   * alwaysWith B, B alwaysWith C and C neverWith A fails, because A, B and C end up in one set.
   */
  @VisibleForTesting
  static void validateColocationRuleConsistency(Collection<RoleHandler> roleHandlers) {
    // Each handler starts in its own singleton set, so the identity check below detects a cycle
    // only once two handlers already share a set.
    Map<RoleHandler, Set<RoleHandler>> colocatedSets = Maps.newHashMap();
    for (RoleHandler rh: roleHandlers) {
      colocatedSets.put(rh, Sets.newHashSet(rh));
    }
    // build sets of colocated roles as defined by "alwaysWith" relationships.
    for (RoleHandler rh: roleHandlers) {
      RoleHandler otherRh = rh.alwaysWith(null);
      if (null != otherRh) {
        // Prevent cross-service placement rules for now.
        Preconditions.checkArgument(
            rh.getServiceHandler() == otherRh.getServiceHandler(),
            "Cross-service placement rules not supported.");

        Set<RoleHandler> rhSet = colocatedSets.get(rh);
        Set<RoleHandler> otherSet = colocatedSets.get(otherRh);
        // Both handlers already map to the same set object, so this alwaysWith closes a loop of
        // alwaysWith declarations.
        if (rhSet == otherSet) {
          Preconditions.checkArgument(false, String.format(
              "Detected cycle in alwaysWith declarations between %s.%s and %s.%s",
              rh.getServiceHandler().getServiceType(), rh.getRoleName(),
              otherRh.getServiceHandler().getServiceType(), otherRh.getRoleName()));
        }
        // Moving the smaller set keeps the total number of moves at O(n log n) over all merges.
        Set<RoleHandler> smallerSet = rhSet.size() > otherSet.size() ? otherSet : rhSet;
        Set<RoleHandler> largerSet = rhSet.size() > otherSet.size() ? rhSet : otherSet;

        // move all roles from the smaller to the larger set
        for (RoleHandler movingRh: smallerSet) {
          largerSet.add(movingRh);
          // Every moved handler must point to the merged set, or later identity checks and
          // neverWith lookups would see a stale set.
          colocatedSets.put(movingRh, largerSet);
        }
      }
    }
    // check that no neverWith rule involves colocated roles.
    for (RoleHandler rh: roleHandlers) {
      // Non-null for every handler passed in, because each one was seeded above.
      Set<RoleHandler> colocatedSet = colocatedSets.get(rh);
      for (RoleHandler otherRh: rh.neverWith(null)) {
        // Prevent cross-service placement rules for now.
        Preconditions.checkArgument(
            rh.getServiceHandler() == otherRh.getServiceHandler(),
            "Cross-service placement rules not supported.");

        if (colocatedSet.contains(otherRh)) {
          Preconditions.checkArgument(false,
              String.format("Detected impossible neverWith between %s.%s and %s.%s, "
                  + "which have a direct or indirect alwaysWith relationship",
                  rh.getServiceHandler().getServiceType(), rh.getRoleName(),
                  otherRh.getServiceHandler().getServiceType(), otherRh.getRoleName()));
        }
      }
    }
  }

  /**
   * Invoked at the end of initialize, for services that wish to perform
   * further validation of their parameters.
   */
  protected void validateParams() {
    // do nothing by default
  }

  @Override
  public ProductState.Feature getFeature() {
    // no feature restriction by default
    return null;
  }

  @Override
  public boolean externallyRequiresClientConfigs(DbService service) {
    // We simply need to check if we have a client config handler. If so
    // then we return true irrespective of whether the cluster has any
    // roles on it.
    return getClientConfigHandler() != null;
  }

  @Override
  public boolean isRenameServiceApplicable() {
    return true;
  }

  @Override
  public boolean isDeleteServiceApplicable() {
    // Services support deletion by default.
    return true;
  }

  @Override
  public SdxExporter getSdxExporter(DbService service) {
    return null;
  }

  @Override
  public SdxImporter getSdxImporter(DbService service) {
    return null;
  }

  @Override
  public Map<String, String> getExtendedVariables(ConfigEvaluationContext context) {
    return ImmutableMap.of();
  }

  private boolean isConfigSpecTlsEnabled(ConfigSpec configSpec,
      Map<String, String> configsMap, Release version) {
    if (configSpec != null && configsMap != null) {
      for (ParamSpec param : configSpec.getParams()) {
        // Only params labelled both TLS_AUTO and TLS_ENABLED count; such a param must be boolean,
        // otherwise this throws.
        if (param.getLabels().containsAll(ImmutableSet.of(
                ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_ENABLED))) {
          if (!(param instanceof BooleanParamSpec)) {
            throw new IllegalStateException(String.format(
                "Param %s marked TLS_ENABLED but not a boolean param spec",
                param.getDisplayName()));
          }

          try {
            if (((BooleanParamSpec) param).extractFromStringMap(configsMap,
                    version)) {
              LOG.debug("TLS param is enabled: " + param.getDisplayName());
              return true;
            }
          } catch (ParamParseException e) {
            // should not get this exception
            throw new RuntimeException(e);
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean isTlsEnabled(DbService service) {
    // Check if the service level TLS param is checked
    LOG.debug("Check TLS enabled for service: " + service.getDisplayName());
    if (isConfigSpecTlsEnabled(getConfigSpec(), service.getServiceConfigsMap(),
        service.getServiceVersion())) {
      return true;
    }

    // Check if the any role or role config group level TLS param is checked.
    for (RoleHandler rh : getRoleHandlers()) {
      // Check if any role level TLS param is checked.
      for (DbRole role : service.getRolesWithType(rh.getRoleName())) {
        LOG.debug("Check TLS enabled for role: " + role.getDisplayName());
        if (isConfigSpecTlsEnabled(rh.getConfigSpec(), role.getConfigsMap(),
            service.getServiceVersion())) {
          return true;
        }
      }
      // Check if any RCG level TLS param is checked.
      for (DbRoleConfigGroup rcg : service.getRoleConfigGroups(rh
          .getRoleName())) {
        // Groups with no roles are skipped so unused groups do not mark the service as TLS
        // enabled.
        if (!rcg.getRoles().isEmpty()) {
          LOG.debug("Check TLS enabled for RCG: " + rcg.getDisplayName());
          if (isConfigSpecTlsEnabled(rh.getConfigSpec(), rcg.getConfigsMap(),
              service.getServiceVersion())) {
            return true;
          }
        }
      }
      // Check if the base group level TLS param is checked.
      DbRoleConfigGroup rcg = service.getBaseRoleConfigGroup(rh.getRoleName());
      if (rcg != null && !rcg.getRoles().isEmpty()) {
        LOG.debug("Check TLS enabled for base RCG: " + rcg.getDisplayName());
        if (isConfigSpecTlsEnabled(rh.getConfigSpec(), rcg.getConfigsMap(),
            service.getServiceVersion())) {
          return true;
        }
      }
    }
    return false;
  }
}
