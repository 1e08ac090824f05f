/*
 * Describes the HIVE_ON_TEZ service: the TYPE factory builds one handler per release, and each
 * constructor creates the gateway and HiveServer2 role handlers, registers service commands gated
 * by release ranges, adds config update listeners and creates a client config handler. Param
 * specs, validators, status-link roles and role handlers are supplied through overridden hooks
 * that the base handler calls. Before start, getStepsBeforeStart returns up to two steps: creating
 * the Hive database when it is needed, and creating the Ranger audit directory once the dependent
 * file system has started.
 */
package com.wellerix.cmf.service.hive.ontez;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.LoadBalancerKerberosConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.hive.AbstractHiveServiceHandler;
import com.wellerix.cmf.service.hive.GatewayRoleHandler;
import com.wellerix.cmf.service.hive.Hive3ReplicationCommand;
import com.wellerix.cmf.service.hive.Hive3ReplicationMetricsGetterCommand;
import com.wellerix.cmf.service.hive.HiveMigrateTablesCommand;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveRangerValidator;
import com.wellerix.cmf.service.hive.HiveSentryValidator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class HiveOnTezServiceHandler extends AbstractHiveServiceHandler {

  // Type of this handler
  public static final String SERVICE_TYPE = "HIVE_ON_TEZ";
  /**
   * Resource key for the service description, passed to the base handler.
   */
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.hiveOnTez.desc";
  /**
   * Display name derived from SERVICE_TYPE when the class loads.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType(SERVICE_TYPE);

  // ServiceType for this handler
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, CdhReleases.CDH7_0_0) {
    // The type is registered with CDH7_0_0 as its first release; each call builds a new handler
    // for the given release.
    @Override
    public ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp) {
      return new HiveOnTezServiceHandler(sdp, release);
    }
  };

  /**
   * Role types specific to this handler.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    /**
     * Constant names double as role type strings, as in getRolesWithPrimaryStatusLinks, which
     * looks roles up by HIVESERVER2.name().
     */
    HIVESERVER2,
    GATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      // Locator keyed by the service type plus this role's constant name.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /**
   * Held separately so it can be read through getGatewayRoleHandler.
   */
  private final GatewayRoleHandler gatewayRoleHandler;
  /**
   * Also handed to the table migration command, which runs against HiveServer2 roles.
   */
  private final HiveOnTezServer2RoleHandler hiveserver2RoleHandler;
  /**
   * Assigned before initialize() runs, so getRoleHandlerMap returns a populated map to any call
   * made from there.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  /**
   * Assigned last in the constructor.
   */
  private final ClientConfigHandler clientConfigHandler;

  public HiveOnTezServiceHandler(ServiceDataProvider serviceProvider, Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);

    // Create and initialize role handlers
    this.gatewayRoleHandler = new HiveOnTezGatewayRoleHandler(this, serviceProvider);
    this.hiveserver2RoleHandler = new HiveOnTezServer2RoleHandler(this, serviceProvider);
    // Built from both role handlers and returned unchanged by getRoleHandlerMap.
    this.roleHandlers = HandlerUtil.makeRoleHandlerMap(gatewayRoleHandler,
        hiveserver2RoleHandler);

    // The commands
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
            serviceProvider),
        // Migrate Hive Table command
        new RoleCommandServiceWrapper(serviceProvider, new HiveMigrateTablesCommand(
            hiveserver2RoleHandler, serviceProvider),
            HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            false)
    );

    // Hive 3 replication specific to CDH versions
    if ((serviceVersion.atLeast(CdhReleases.CDH7_1_4) && serviceVersion.lessThan(CdhReleases.CDH7_2_0)) ||
        serviceVersion.atLeast(CdhReleases.CDH7_2_2)) {
      // Replication commands exist only for 7.1.4 <= version < 7.2.0 or version >= 7.2.2; for
      // example 7.1.5 gets them, while 7.2.0 and 7.2.1 do not. The same class is registered twice
      // under two command names.
      addServiceCommands(
        new Hive3ReplicationCommand(serviceProvider, "Hive3ReplicationCommand"),
        new Hive3ReplicationCommand(serviceProvider, "Hive3ReplicationQueryCommand"),
        new Hive3ReplicationMetricsGetterCommand(serviceProvider));
    }

    // Ranger plugin
    if (HiveParams.RANGER.supportsVersion(serviceVersion)) {
      // The same Ranger version check gates the audit directory step in getStepsBeforeStart, so
      // the command and the pre-start step are present together.
      addServiceCommands(
          new RangerPluginCreateAuditDirCommand(this, serviceProvider)
      );
    }

    // Connects this handler to HiveServer2 through the shared Hive connector factory.
    registerConnectorFactory(makeHS2ConnectorFactory(this));

    // Runs after role handlers, commands and the connector factory are in place.
    initialize();

    // Listener reacting to security config changes in services this one depends on.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new DependencySecurityConfigUpdateListener(serviceProvider, this));

    // Second listener, bound to the HiveServer2 load balancer parameter.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new LoadBalancerKerberosConfigUpdateListener(serviceProvider,
            HiveOnTezParams.HS2_LOAD_BALANCER));

    // Created after initialize(), so the client config handler is not yet set while initialize()
    // runs.
    clientConfigHandler = new HiveOnTezClientConfigHandler(this, serviceProvider);
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // A union view of the service-level params and the proposed set; a spec present in both
    // appears once.
    return Sets.<ParamSpec<?>>union(HiveOnTezParams.SERVICE_PARAMS, proposed);
  }

  /**
   * Package-private accessor for the gateway role handler.
   */
  GatewayRoleHandler getGatewayRoleHandler() {
    return gatewayRoleHandler;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // A linked set keeps the order returned by getRolesWithType; only HiveServer2 roles get
    // primary status links, so the set is empty when the service has none.
    Set<DbRole> roles = Sets.newLinkedHashSet();
    roles.addAll(service.getRolesWithType(RoleNames.HIVESERVER2.name()));

    return roles;
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    // Metrics settings are written into this service's config files.
    return true;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Adds to the list returned by the base class, so that list must be mutable; the common Hive
    // and Sentry validators are always added.
    List<Validator> validators = super.getAdditionalValidators();
    validators.addAll(getCommonHiveAdditionalValidators());
    validators.add(new HiveSentryValidator());
    Release version = getVersion();
    // The Ranger validator, which checks the HiveServer2 impersonation parameter, is added only
    // for releases in the Ranger plugin range.
    if (RangerPluginParams.SUPPORTED_RANGE.contains(version)) {
      validators.add(new HiveRangerValidator(HiveOnTezParams.HS2_IMPERSONATE_USER));
    }
    return validators;
  }

  /**
   * Declared before the two step locators built from it; static fields initialize in textual
   * order, so it is non-null when they are created.
   */
  private static final ConfigLocator HIVE_CONFIG_LOC =
      ConfigLocator.getConfigLocator(SERVICE_TYPE);

  /**
   * Identifies the database creation step within this service type's step ordering.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_DB_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HIVE_CONFIG_LOC, "CreateHiveDatabase");

  /**
   * Identifies the Ranger audit directory step; it has no dependencies on its own, and ordering
   * comes from the set passed in getStepsBeforeStart.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_AUDIT_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HIVE_CONFIG_LOC, "RangerPluginCreateAuditDir");

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException {
    // The map pairs each step's ordering info with the step to run; it is empty when neither
    // condition below holds.
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret =
        ImmutableMap.builder();

    // Add step to create database at start in case it is not existent
    ConfigEvaluationContext ctx =
        ConfigEvaluationContext.of(getServiceDataProvider(), service, null);
    CmdStepOrderInfo.CmdStepLocator createDbLocator = null;

    // External host of the embedded database, one of the inputs to the creation check below.
    String externalHost =
        DbTestConnUtil.getEmbeddedDbExternalHost(getServiceDataProvider().getEmbeddedDbManager());
    // Whether the database must be created depends on the embedded DB admin properties, that host,
    // the service's configs and its version.
    if (DbTestConnUtil.isDbCreationNecessary(
        getServiceDataProvider().getEmbeddedDbManager().getDbAdminProperties(),
        externalHost,
        ConfigLocator.getConfigLocator(SERVICE_TYPE),
        service.getServiceConfigsMap(),
        this,
        service.getServiceVersion())) {
      // The create-database step gets no dependency set (null), so it is not tied to other steps.
      createDbLocator = CREATE_DB_STEP_LOC;
      ret.put(
          new CmdStepOrderInfo(ctx, createDbLocator, null),
          CmdStep.of(ExecSvcCmdWork.of(service, "CreateHiveDatabase", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_hive_db")));
    }

    // The audit directory step depends on the file system start step of the dependency service, so
    // the directory is created only after that file system is running.
    if (HiveParams.RANGER.supportsVersion(service.getServiceVersion())) {
      ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnDfsStart =
          ImmutableSet.of(getDependencyDfsStartCmdStepLocator(service));
      ret.put(
          new CmdStepOrderInfo(ctx, CREATE_RANGER_AUDIT_DIR_STEP_LOC, dependOnDfsStart),
          CmdStep.of(ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
    }

    // May be empty, holding one or both of the steps.
    return ret.build();
  }
}
