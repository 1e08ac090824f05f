/*
 * Defines the handler for the HIVE_EXEC service type, whose only role is HiveServer2. The TYPE
 * constant acts as the factory that builds a handler for a given release. Each constructor call
 * fills the role handler map, registers service commands and an HS2 connector factory, runs
 * initialize(), and attaches two config update listeners. The handler supplies its parameter
 * specs, status-link roles and validators to the base class. getStepsBeforeStart assembles the
 * first-run steps: an optional database creation, the user and warehouse directories after DFS
 * start, and a Ranger audit directory when the version supports it.
 */
package com.wellerix.cmf.service.hive.exec;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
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
import com.wellerix.cmf.service.hive.HiveCreateUserDirCommand;
import com.wellerix.cmf.service.hive.HiveCreateWarehouseDirCommand;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveRangerValidator;
import com.wellerix.cmf.service.hive.HiveSentryValidator;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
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

/**
 * Hive Execution Service
 *
 */
public class HiveExecutionServiceHandler extends AbstractHiveServiceHandler {

  /* Static ****************************************************** */
  public static final String SERVICE_TYPE = "HIVE_EXEC";

  /**
   * Message resource key that the public constructor passes to the base class as the service
   * description.
   */
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.hiveExec.desc";

  /**
   * Computed once, at class load, from SERVICE_TYPE.
   */
  public static final String HUMANIZED_HIVE_EXECUTION_SERVICE_NAME =
      Humanize.humanizeServiceType(SERVICE_TYPE);

  /**
   * Registered service type for HIVE_EXEC, bounded by the CDH5_7_0 and CDH7_0_0 releases given to
   * ServiceType. The anonymous subclass supplies the factory method.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE,
      CdhReleases.CDH5_7_0, CdhReleases.CDH7_0_0) {
    @Override
    public ServiceHandler createHandlerImpl(Release version,
                                            ServiceDataProvider sdp) {
      // Each call builds a fresh handler through the public constructor, so the handler always
      // gets the default type and description key.
      return new HiveExecutionServiceHandler(sdp, version);
    }
  };

  /**
   * Role names for hive.
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    /**
     * The HiveServer2 role.
     */
    HIVESERVER2;

    @Override
    public ConfigLocator getConfigLocator() {
      // Looks the locator up by service type and role name, for example the pair HIVE_EXEC and
      // HIVESERVER2. It needs no handler instance because SERVICE_TYPE is static.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /* Dynamic ****************************************************** */
  protected final ImmutableMap<String, RoleHandler> roleHandlers;

  /**
   * The config locator of this service
   */
  protected final ConfigLocator hiveConfigLoc =
      ConfigLocator.getConfigLocator(getServiceType());

  /******** Command step locators **************/
  private final CmdStepOrderInfo.CmdStepLocator createDbStepLoc =
      new CmdStepOrderInfo.CmdStepLocator(hiveConfigLoc, "CreateHiveDatabase");

  /**
   * Instance initializers run in textual order after super(), so hiveConfigLoc is already assigned
   * when this and the other step locators are built. Each locator pairs that config locator with
   * the step name later passed to ExecSvcCmdWork.
   */
  private final CmdStepOrderInfo.CmdStepLocator createUserDirStepLoc =
      new CmdStepOrderInfo.CmdStepLocator(hiveConfigLoc, "CreateHiveUserDir");

  /**
   * The warehouse step lists createUserDirStepLoc as its only dependency, not the DFS start step.
   */
  private final CmdStepOrderInfo.CmdStepLocator createWarehouseDirStepLoc =
      new CmdStepOrderInfo.CmdStepLocator(hiveConfigLoc, "CreateHiveWarehouseDir");

  /**
   * Used only when HiveParams.RANGER supports the service's version in getStepsBeforeStart.
   */
  private final CmdStepOrderInfo.CmdStepLocator createRangerAuditDirStepLoc =
      new CmdStepOrderInfo.CmdStepLocator(hiveConfigLoc, "RangerPluginCreateAuditDir");

  /* Implementation ********************************************** */

  public HiveExecutionServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    // Delegates with the HIVE_EXEC type and its description key. Subclasses call the protected
    // constructor with their own values.
    this(serviceProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);
  }

  protected HiveExecutionServiceHandler(ServiceDataProvider serviceProvider,
                                        Release serviceVersion, String serviceType, String serviceDescriptionResourceId) {
    super(serviceProvider, serviceVersion, serviceType, serviceDescriptionResourceId);
    // getRoleHandlerMap returns this field, which stays null until this assignment. All later
    // setup calls in this constructor come after it.
    roleHandlers = getRoleHandlers(serviceProvider);
    addHiveServiceCommands(serviceVersion, serviceProvider);
    registerConnectorFactory(makeHS2ConnectorFactory(this));
    initialize();
    // Both listeners are added on every construction, so each handler instance registers its own
    // pair.
    serviceProvider.getOperationsManager().addConfigUpdateListener(new DependencySecurityConfigUpdateListener(serviceProvider, this));

    // This listener is bound to the HS2_LOAD_BALANCER parameter rather than to the handler.
    serviceProvider.getOperationsManager()
            .addConfigUpdateListener(new LoadBalancerKerberosConfigUpdateListener(
                    serviceProvider, HiveParams.HS2_LOAD_BALANCER));
  }

  /**
   * Add the Hive service-level commands.
   */
  protected void addHiveServiceCommands(Release serviceVersion,
                                        ServiceDataProvider serviceProvider) {
    // Six commands are always registered: bring-up, bring-down, restart, bring-up on
    // decommissioned hosts, and the user and warehouse directory creation commands.
    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
            serviceProvider),
        new HiveCreateUserDirCommand(this, serviceProvider),
        new HiveCreateWarehouseDirCommand(this, serviceProvider)
    );

    // Checks the handler's release. getStepsBeforeStart applies the same RANGER check to the
    // service's version before it schedules the audit-dir step.
    if (HiveParams.RANGER.supportsVersion(serviceVersion)) {
      addServiceCommands(new RangerPluginCreateAuditDirCommand(this,
          serviceProvider));
    }
  }

  protected ImmutableMap<String, RoleHandler> getRoleHandlers(
      ServiceDataProvider serviceProvider) {
    // Protected so that a subclass can supply other roles. Here the map holds only the HiveServer2
    // handler.
    return HandlerUtil.makeRoleHandlerMap(new HiveServer2RoleHandler(this,
        serviceProvider));
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's Sets.union returns an unmodifiable view that iterates SERVICE_PARAMS first, then any
    // proposed spec not already in it, so a spec present in both is listed once.
    return Sets.union(HiveExecutionParams.SERVICE_PARAMS, proposed);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Add the HiveServer2 roles.
    Set<DbRole> roles = Sets.newLinkedHashSet();
    // The LinkedHashSet keeps the order returned by getRolesWithType and drops duplicates. With no
    // HiveServer2 roles the result is empty.
    roles.addAll(service.getRolesWithType(RoleNames.HIVESERVER2.name()));
    return roles;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The superclass list is extended in place, so the common Hive and Sentry checks follow
    // whatever the superclass returned.
    List<Validator> validators = super.getAdditionalValidators();
    Release version = getVersion();

    // Common Hive validations
    validators.addAll(getCommonHiveAdditionalValidators());

    // Hive-specific validations.
    validators.add(new HiveSentryValidator());

    // Tests RangerPluginParams.SUPPORTED_RANGE against the handler's release, which is a different
    // check from the HiveParams.RANGER one that gates the Ranger command.
    if (RangerPluginParams.SUPPORTED_RANGE.contains(version)) {
      validators.add(new HiveRangerValidator());
    }

    return validators;
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(
      DbService service) throws CmdWorkCreationException {
    // Guava's builder keeps insertion order, and build() rejects a repeated key, so each step
    // relies on a distinct CmdStepOrderInfo.
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret = ImmutableMap.builder();
    ConfigEvaluationContext ctx =
        ConfigEvaluationContext.of(getServiceDataProvider(), service, null);

    // Create the Hive db if necessary
    CmdStepOrderInfo.CmdStepLocator createDbLocator = null;
    String externalHost =
        DbTestConnUtil.getEmbeddedDbExternalHost(getServiceDataProvider()
            .getEmbeddedDbManager());
    // Decides from the embedded DB admin properties, its external host, this service's locator and
    // configs, and the service version. When the result is false, no database step is added.
    if (DbTestConnUtil.isDbCreationNecessary(getServiceDataProvider()
        .getEmbeddedDbManager().getDbAdminProperties(), externalHost,
        ConfigLocator.getConfigLocator(getServiceType()),
        service.getServiceConfigsMap(), this, service.getServiceVersion())) {
      createDbLocator = createDbStepLoc;
      // Null dependencies, so the database step waits on no other step, unlike the directory
      // steps.
      ret.put(new CmdStepOrderInfo(ctx, createDbLocator, null),
          CmdStep.of(ExecSvcCmdWork.of(service, "CreateHiveDatabase",
              SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_hive_db")));
    }
    // Only the Ranger step below uses this set; the user-dir helper computes its own copy.
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnDfsStart =
        ImmutableSet.of(getDependencyDfsStartCmdStepLocator(service));

    // The user-dir step is added before the warehouse step. The warehouse step names
    // createUserDirStepLoc as its dependency, so it is ordered after the user dir and, through it,
    // after DFS start.
    addCreateHiveUserDirStep(ret, service);

    addCreateHiveWarehouseDirStep(ret, service);

    // Create the Ranger audit dir if the version supports Ranger
    if (HiveParams.RANGER.supportsVersion(service.getServiceVersion())) {
      // Depends on DFS start, like the user-dir step, but on neither directory step.
      ret.put(
          new CmdStepOrderInfo(ctx, createRangerAuditDirStepLoc, dependOnDfsStart),
          CmdStep.of(
              ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
    }
    return ret.build();
  }

  /**
   * Add the "Create Hive user dir" first run command to the steps to
   * execute before the first run.
   *
   * @param ret     the steps builder to mutate
   * @param service The Hive service
   */
  protected void addCreateHiveUserDirStep(
      ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret, DbService service) {

    ConfigEvaluationContext ctx =
        ConfigEvaluationContext.of(getServiceDataProvider(), service, null);
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnDfsStart =
        ImmutableSet.of(getDependencyDfsStartCmdStepLocator(service));
    // Keyed by createUserDirStepLoc and dependent only on this service's DFS start locator. The
    // warehouse step uses this locator as its dependency.
    ret.put(new CmdStepOrderInfo(ctx, createUserDirStepLoc, dependOnDfsStart),
        CmdStep.of(ExecSvcCmdWork.of(service, "CreateHiveUserDir",
          SvcCmdArgs.of()),
            MessageWithArgs.of("message.first_run.step.create_hive_user_dir")));
  }

  /**
   * Add the "Create Hive warehouse" first run command to the steps to
   * execute before the first run.
   *
   * @param ret     the steps builder to mutate
   * @param service The Hive service
   */
  protected void addCreateHiveWarehouseDirStep(
      ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret, DbService service) {
    ConfigEvaluationContext ctx =
        ConfigEvaluationContext.of(getServiceDataProvider(), service, null);
    // Depends only on createUserDirStepLoc, so its ordering after DFS start comes indirectly
    // through the user-dir step.
    ret.put(new CmdStepOrderInfo(ctx, createWarehouseDirStepLoc,
            ImmutableSet.of(createUserDirStepLoc)),
        CmdStep.of(ExecSvcCmdWork.of(service, "CreateHiveWarehouseDir",
          SvcCmdArgs.of()),
            MessageWithArgs.of("message.first_run.step.create_warehouse_dir")));
  }
}
