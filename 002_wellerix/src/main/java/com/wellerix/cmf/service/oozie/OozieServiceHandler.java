/*
 * Defines how the cluster manager runs the Oozie service: which commands exist for a given
 * release, what runs before first start, how rolling restart works, and which derived values and
 * links the service exposes. The constructor registers the single server role handler and the
 * version-gated commands before calling initialize(). getStepsBeforeStart builds ordered first-run
 * steps: an optional database creation, then table creation, then a sharelib install that waits
 * for the DFS dependency to start. The descriptor and link methods use the number of server roles
 * to choose between per-role and service-level evaluation of the base URL.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceSparkValidator;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.OozieConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service handler for Oozie.
 */
public class OozieServiceHandler extends AbstractServiceHandler implements
    RollingRestartProvider {

  /**
   * Used directly only to build THROTTLED_LOG, through which this handler reports derived-config
   * errors.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(OozieServiceHandler.class);

  // throttle logs to once per 15 minutes
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(15));

  /**
   * Used as the service type and as the key for every config locator built here, including the one
   * in RoleNames.
   */
  public static final String SERVICE_TYPE = "OOZIE";

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.oozie.desc";

  /**
   * The only role type of this service; its name() is the role-type string passed to
   * getRolesWithType throughout this class.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    OOZIE_SERVER;

    @Override
    public ConfigLocator getConfigLocator() {
      // The locator is keyed by both the service type and this role's name, so role-level configs
      // are looked up separately from service-level ones.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /**
   * Kept as a field as well as in roleHandlers because the derived-config methods call
   * prepareConfiguration on it and pass it to the base URL evaluators.
   */
  private final OozieServerRoleHandler oozieServerRoleHandler;

  /**
   * Service-level locator shared by the three first-run step locators below.
   */
  private static final ConfigLocator OOZIE_CONFIG_LOC = ConfigLocator
      .getConfigLocator(SERVICE_TYPE);

  /**
   * Step locators identify first-run steps so other steps can depend on them; the table-creation
   * step names this one as its dependency when it is present.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_DB_STEP_LOC = new CmdStepOrderInfo.CmdStepLocator(
      OOZIE_CONFIG_LOC, "CreateOozieDatabase");

  private static final CmdStepOrderInfo.CmdStepLocator CREATE_DB_TABLES_STEP_LOC = new CmdStepOrderInfo.CmdStepLocator(
      OOZIE_CONFIG_LOC, "CreateDatabase");

  private static final CmdStepOrderInfo.CmdStepLocator INSTALL_SHARELIB_STEP_LOC = new CmdStepOrderInfo.CmdStepLocator(
      OOZIE_CONFIG_LOC, "InstallOozieShareLib");

  /**
   * Built once in the constructor and returned unchanged by getRoleHandlerMap.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  public OozieServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);

    // The role handler must exist before the map is built from it.
    oozieServerRoleHandler = new OozieServerRoleHandler(this, serviceProvider);
    roleHandlers = HandlerUtil.makeRoleHandlerMap(oozieServerRoleHandler);

    // Commands registered for every release; the blocks below add more only when the release
    // supports them.
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new CreateOozieUserDirCommand(this, serviceProvider),
        new InstallOozieShareLibCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(
            this, serviceProvider)
    );

    // Database commands start at CDH4, the same bound requiresCreateDbCommand checks, so first-run
    // DB steps only appear when their commands are registered.
    if (serviceVersion.atLeast(CdhReleases.CDH4_0_0)) {
      addServiceCommands(
          new OozieDbCommands.OozieCreateDatabaseCommand(this, serviceProvider),
          new OozieDbCommands.OozieCreateDbTablesCommand(this, serviceProvider),
          new OozieDbCommands.OozieUpgradeDbCommand(this, serviceProvider));
    }

    // Rolling restart and HA enable/disable commands are offered only from CDH5.
    if (serviceVersion.atLeast(CdhReleases.CDH5_0_0)) {
      addServiceCommands(
          new GenericRollingRestartCommand(this, serviceProvider),
          new EnableOozieHACommand(this, serviceProvider),
          new DisableOozieHACommand(this, serviceProvider));
    }

    // Dump and load are tied to whether the dump-file parameter exists for this release rather
    // than to a fixed release.
    if (OozieParams.OOZIE_DATABASE_DUMP_FILE.supportsVersion(serviceVersion)) {
      addServiceCommands(
          new OozieDbCommands.OozieDumpDbCommand(this, serviceProvider),
          new OozieDbCommands.OozieLoadDbCommand(this, serviceProvider)
      );
    }

    // Called only after all version-gated commands have been added.
    initialize();

    // Add config update listener for security settings
    ConfigUpdateListener securityCUL = new DependencySecurityConfigUpdateListener(
        serviceProvider, this);
    // A listener is registered with the operations manager on every construction of this handler.
    serviceProvider.getOperationsManager().addConfigUpdateListener(securityCUL);
  }

  /**
   * Adds to the list returned by the superclass, so that list must be mutable; the HA validator is
   * always added, the Spark validator only when the Spark-on-YARN parameter exists for this
   * version.
   */
  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new OozieHAValidator());
    if (OozieParams.SPARK_ON_YARN.supportsVersion(getVersion())) {
      validators.add(new ServiceSparkValidator(OozieParams.SPARK_ON_YARN,
          RoleNames.OOZIE_SERVER));
    }
    return validators;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  /**
   * Returns all the Oozie servers for the given service.
   */
  public Set<DbRole> getOozieServers(DbService service) {
    checkArgument(service);
    // Returns an empty set when the service has no server roles, which callers treat as neither HA
    // nor non-HA.
    return service.getRolesWithType(RoleNames.OOZIE_SERVER.name());
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // Whether credentials are needed is decided by the dependency named in the MAPREDUCE_YARN
    // parameter.
    return DependencyUtils.dependencyRequiresCredentials(service, this,
        OozieParams.MAPREDUCE_YARN, cmfEM);
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "oozie_env_safety_valve";
  }

  public boolean requiresCreateDbCommand(DbService service) {
    checkArgument(service);
    // Must stay in step with the CDH4 gate in the constructor.
    return service.getServiceVersion().atLeast(CdhReleases.CDH4_0_0);
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Same role set as getOozieServers, without its argument check.
    return service.getRolesWithType(RoleNames.OOZIE_SERVER.name());
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Service parameters are merged with the proposed ones as a set union, so a spec in both
    // appears once.
    return Sets.union(OozieParams.SERVICE_PARAMS, proposed);
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "oozie-plugin");
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(
      DbService service) throws CmdWorkCreationException {

    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret = ImmutableMap
        .builder();
    // Computed once and used only for the database-creation check below.
    String externalHost = DbTestConnUtil
        .getEmbeddedDbExternalHost(getServiceDataProvider()
            .getEmbeddedDbManager());

    Set<DbRole> oozieServers = service
        .getRolesWithType(RoleNames.OOZIE_SERVER.name());
    // Only one server's configs are consulted for the database check; with several servers,
    // whichever the set yields first is used.
    DbRole oozieServer = Iterables.getFirst(oozieServers, null);
    // Without any server role there are no configs to check, so step creation fails with a message
    // naming the role type and service.
    if (null == oozieServer) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.missingRoleForService",
          Humanize.humanizeRoleType(RoleNames.OOZIE_SERVER.name()),
          service.getName()));
    }

    // Context has no role, since these steps run at service level.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(
        getServiceDataProvider(), service, null);

    // Before CDH4 no database steps are added and only the sharelib install remains.
    if (requiresCreateDbCommand(service)) {
      // If the CREATE_DB step is inserted, the table creation step depends on
      // it; otherwise the table creation step has no direct dependency.
      CmdStepOrderInfo.CmdStepLocator createDbLocator = null;

      // Decides from admin properties, the embedded DB host and the server's configs whether the
      // database itself must be created first.
      if (DbTestConnUtil.isDbCreationNecessary(getServiceDataProvider()
          .getEmbeddedDbManager().getDbAdminProperties(), externalHost,
          RoleNames.OOZIE_SERVER.getConfigLocator(),
          oozieServer.getConfigsMap(), this, service.getServiceVersion())) {
        createDbLocator = CREATE_DB_STEP_LOC;
        // This step has no dependencies of its own.
        ret.put(new CmdStepOrderInfo(ctx, createDbLocator, null), CmdStep.of(
            ExecSvcCmdWork.of(service, "CreateOozieDatabase",
                SvcCmdArgs.of()),
            MessageWithArgs.of("message.first_run.step.create_oozie_db")));
      }

      // Example: when creation is necessary, table creation depends on {CreateOozieDatabase}; when
      // not, its dependency set is null and it can run unordered.
      ImmutableSet<CmdStepOrderInfo.CmdStepLocator> createTablesDependencies = null == createDbLocator ? null
          : ImmutableSet.of(createDbLocator);
      ret.put(
          new CmdStepOrderInfo(ctx, CREATE_DB_TABLES_STEP_LOC,
              createTablesDependencies),
          CmdStep.of(
              ExecSvcCmdWork.of(service,
                  "CreateDatabase", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_oozie_dbtables")));
    }

    // Install the oozie sharelib
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnDfsStart = ImmutableSet
        .of(getDependencyDfsStartCmdStepLocator(service));

    // The sharelib install always waits for the dependency's DFS start step and passes
    // -skipShareLibUpdate.
    ret.put(
        new CmdStepOrderInfo(ctx, INSTALL_SHARELIB_STEP_LOC,
            dependOnDfsStart),
        CmdStep.of(
            ExecSvcCmdWork.of(service,
                "InstallOozieShareLib",
                SvcCmdArgs.of("-skipShareLibUpdate")),
            MessageWithArgs
                .of("message.first_run.step.install_oozie_sharelib")));

    return ret.build();
  }

  @Override
  protected boolean isStartedAfterDependencies() {
    return false;
  }

  public boolean isOozieHA(DbService oozie) {
    checkArgument(oozie);
    // Example: two servers give true; one or none give false.
    return getOozieServers(oozie).size() > 1;
  }

  /////////////////////////////////////
  // Required methods for performing rolling restart
  /////////////////////////////////////

  @Override
  public CmdStep getPostCommand(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
    // No step runs after the rolling restart.
    return null;
  }

  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    // Oozie has no slave roles, so any slave role passed in fails this precondition with
    // IllegalArgumentException.
    Preconditions.checkArgument(slaveRoles.isEmpty());

    List<CmdStep> steps = Lists.newArrayList();
    // A null upgradeRange means a plain rolling restart, so the sharelib install runs only during
    // an upgrade whose source release is at least CDH5.
    if (upgradeRange != null
        && upgradeRange.getFromRelease().atLeast(CdhReleases.CDH5_0_0)) {
      // Install the oozie sharelib as part of rolling upgrade
      steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
          "InstallOozieShareLib",
          SvcCmdArgs.of("-skipShareLibUpdate"))));
    }
    // Restart steps are made only for the non-slave roles of the server type, after any sharelib
    // step.
    steps.addAll(GenericRollingRestartCommand.makeRestartSteps(nonSlaveRoles,
        ImmutableList.of(OozieServiceHandler.RoleNames.OOZIE_SERVER.name())));
    return steps;
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(
      DbService service) {
    // Empty because this service has no slave roles to stop.
    return ImmutableList.of();
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(
      DbService service, UpgradeRange upgradeRange) {
    // Empty for the same reason as getSlaveStopCommands.
    return ImmutableList.of();
  }

  @Override
  public boolean isAvailableForRoles(DbService service,
      Collection<DbRole> roles) {
    // Always restartable
    return true;
  }

  @Override
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    // getRoles counts roles of every type; the caveat is returned only when the service has one
    // role or none, otherwise null.
    return service.getRoles().size() > 1 ? null
        : I18n.t("message.rollingRestart.oozieCaveatMessage",
            service.getDisplayName());
  }

  /**
   * Returns derived configs which are passed as roleRefMap to the service. This
   * is used to generate values and pass them in the ServiceDescriptor for the
   * service.
   */
  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(
      DbService service, CmfEntityManager cmfEM) {
    // Both arguments are required; a null fails fast with NullPointerException.
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(cmfEM);
    Map<String, String> derivedConfigs = super
        .getDerivedConfigsForDescriptor(service, cmfEM);

    // With no servers the base URL is skipped, but requires_authentication is still added.
    if (getOozieServers(service).size() > 0) {
      if (isOozieHA(service)) {
        derivedConfigs.putAll(getDerivedConfigsForHaOozie(service, cmfEM));
      } else {
        derivedConfigs.putAll(getDerivedConfigsForNonHaOozie(service, cmfEM));
      }
    }
    // Added after the base URL, so it overrides any same key from the superclass map.
    derivedConfigs.put("requires_authentication",
        Boolean.toString(requiresCredentials(cmfEM, service)));
    return derivedConfigs;
  }

  /**
   * Get the derived configs of non-HA Oozie.
   * @param service The oozie service.
   * @param cmfEM The cmf entity manager.
   *
   * @return A map of the derived configs.
   */
  private Map<String, String> getDerivedConfigsForNonHaOozie(
      DbService service, CmfEntityManager cmfEM) {
    // Reached only when exactly one server exists; getOnlyElement would throw otherwise.
    DbRole oozie = Iterables.getOnlyElement(getOozieServers(service));
    // The single server's flattened role configs feed the evaluator.
    Map<String, Object> configs = oozieServerRoleHandler
        .prepareConfiguration(oozie);
    Map<String, String> derivedConfigs = Maps.newHashMap();
    ConfigEvaluator oozieBaseUrlEvaluator = OozieConfigFileDefinitions
        .newNonHaOozieBaseUrlEvaluator("oozie.base.url");
    try {
      List<EvaluatedConfig> evaluatedConfigs = oozieBaseUrlEvaluator
          .evaluateConfig(getServiceDataProvider(), service, oozie,
              oozieServerRoleHandler, configs);
      // The evaluator must yield exactly one entry; getOnlyElement throws on zero or several, and
      // that is not caught here.
      EvaluatedConfig config = Iterables.getOnlyElement(evaluatedConfigs);
      derivedConfigs.put(config.getName(), config.getValue());
    } catch (ConfigGenException e) {
      // Ignore this, and log it.
      THROTTLED_LOG.error("Error getting Oozie derivedConfigs", e);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      // Ignore this, and log it.
      THROTTLED_LOG.error("Error getting Oozie derivedConfigs", e);
    }

    // When either caught exception occurs, the map stays empty and the descriptor simply lacks
    // oozie.base.url.
    return derivedConfigs;
  }

  /**
   * Get the derived configs of HA Oozie.
   * @param service The oozie service.
   * @param cmfEM The cmf entity manager.
   *
   * @return A map of the derived configs.
   */
  private Map<String, String> getDerivedConfigsForHaOozie(
      DbService service, CmfEntityManager cmfEM) {
    // in case of HA Oozie, we should generate a service-level flattened config
    Map<String, Object> configs = getConfigSpec()
        .toMap(service.getServiceConfigsMap());
    // Unlike the non-HA path, the configs come from the service-level spec, since no single server
    // represents the service.
    Map<String, String> derivedConfigs = Maps.newHashMap();
    ConfigEvaluator oozieBaseUrlEvaluator = OozieConfigFileDefinitions
        .newHaOozieBaseUrlEvaluator("oozie.base.url");
    try {
      // The role is null because the HA base URL belongs to the service, not to one server.
      List<EvaluatedConfig> evaluatedConfigs = oozieBaseUrlEvaluator
          .evaluateConfig(getServiceDataProvider(), service, null,
              oozieServerRoleHandler, configs);
      EvaluatedConfig config = Iterables.getOnlyElement(evaluatedConfigs);
      derivedConfigs.put(config.getName(), config.getValue());
    } catch (ConfigGenException e) {
      // Ignore this, and log it.
      THROTTLED_LOG.error("Error getting Oozie derivedConfigs", e);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      // Ignore this, and log it.
      THROTTLED_LOG.error("Error getting Oozie derivedConfigs", e);
    }

    return derivedConfigs;
  }

  /**
   * Get the load balancer URL for the HA Oozie.
   * @param service The oozie service.
   *
   * @return The URL. Or null if there is no URL.
   *
   * @throws ParamParseException
   */
  private String getLoadBalancerUrl(DbService service)
      throws ParamParseException, ConfigGenException {
    // The config name is not read here, only the value.
    ConfigEvaluator eval = OozieConfigFileDefinitions
        .newHaOozieBaseUrlEvaluator("");
    // Evaluates from a context instead of prepared configs, so parameter parsing errors surface as
    // ParamParseException.
    List<EvaluatedConfig> gen = eval.evaluateConfig(ConfigEvaluationContext
        .of(getServiceDataProvider(), service, null));
    // An empty result falls back to an entry with a null value, so the method returns null and no
    // link is shown.
    EvaluatedConfig ec = Iterables.get(gen, 0, new EvaluatedConfig("", null));
    return ec.getValue();
  }

  @Override
  public Map<String, String> getExternalLinks(DbService service) {
    // Only services with more than one server have a load balancer link.
    if (!isOozieHA(service)) {
      return Collections.emptyMap();
    }

    try {
      String loadBalancerUrl = getLoadBalancerUrl(service);
      // A null URL falls through to the empty map below.
      if (loadBalancerUrl != null) {
        return ImmutableMap.of(I18n.t("label.oozie.loadBalancer"),
            loadBalancerUrl);
      }
    } catch (ParamParseException e) {
      // Unparseable configuration yields no external links
    } catch (ConfigGenException e) {
      // Generation failures are rethrown unchecked, while parse failures are swallowed.
      throw new RuntimeException(e);
    }
    // Reached when the URL is null or the configuration could not be parsed.
    return Collections.emptyMap();
  }

  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service,
      CmfEntityManager cmfEM) {
    try {
      // Boolean.TRUE.equals also treats a null extraction result as false.
      return Boolean.TRUE.equals(OozieParams.OOZIE_USE_SSL.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion()));
    } catch (ParamParseException e) {
      // Unparseable configuration is treated as SSL being off.
      return false;
    }
  }

  /**
   * Factory that creates a new handler for the requested release.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null) {
    @Override
    public ServiceHandler createHandlerImpl(Release release,
        ServiceDataProvider sdp) {
      return new OozieServiceHandler(sdp, release);
    }
  };

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    // This handler implements the rolling restart methods itself.
    return this;
  }

  ////////////////////////////////////
  // Batch restart is not supported
  ////////////////////////////////////

  @Override
  public String getRoleTypeForBatchRestart() {
    // Null signals that no role type takes part in batch restart.
    return null;
  }

  /////////////////////////
  // End Batch Restart
  ////////////////////////

}
