/*
 * Defines the handler for the HIVE service type. The constructor builds four role handlers and
 * registers service commands, some only from given releases on. It also registers connector
 * factories, creates the SDX exporter and importer, calls initialize(), and then adds two config
 * update listeners. getAdditionalValidators appends Hive-specific and version-gated checks to the
 * base list. getStepsBeforeStart returns first-run steps keyed by ordering info whose dependency
 * sets chain database creation, metastore tables, validation, HDFS directories and the sys
 * database. The inner HmsSdxExporter describes the service as an endpoint with one URI per
 * metastore role plus selected database and warehouse settings.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiEndPointHost;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo.CmdStepLocator;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.ConditionallyRequiredStringListContainsValidator;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.LoadBalancerKerberosConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class encapsulates logic related to the Hive service type.
 */
public class HiveServiceHandler extends AbstractHiveServiceHandler {

  /**
   * The versions of services supported by CM to be packaged as auth V2.
   */
  public static final Range<Release> AUTH_V2_SINCE =
      Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0;

  /**
   * Role types of the service. Each constant's name() is the role type string that
   * getStepsBeforeStart and getRolesWithPrimaryStatusLinks pass to getRolesWithType and
   * getRoleHandler, so renaming a constant changes which roles are matched.
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    GATEWAY,
    HIVESERVER2,
    HIVEMETASTORE,
    WEBHCAT;

    @Override
    public ConfigLocator getConfigLocator() {
      // The locator pairs the service type with the constant's own name, for example ("HIVE",
      // "HIVEMETASTORE").
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /**
   * A compile-time String constant, so RoleNames and the static fields above can use it even
   * though they are declared earlier in the class.
   */
  public static final String SERVICE_TYPE = "HIVE";

  /**
   * Computed once, when the class is initialized, from SERVICE_TYPE.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType(SERVICE_TYPE);

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.hive.desc";

  public static final String CONF_DIR_PREFIX = "hive-conf";

  public static final String KERBEROS_PRINCIPAL_NAME = "hive";

  /**
   * Parent locator shared by all first-run step locators below. The same instances serve both as a
   * step's own locator and as entries in other steps' dependency sets, which is how
   * getStepsBeforeStart links the steps.
   */
  private static final ConfigLocator HIVE_CONFIG_LOC = ConfigLocator.getConfigLocator("HIVE");

  // The ordering info (locators) for the steps that are run when the service is first started.

  private static final CmdStepLocator CREATE_DB_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "CreateHiveDatabase");

  /**
   * Named as a dependency by both the metastore validation step and the sys-db step.
   */
  private static final CmdStepLocator CREATE_METASTORE_TABLES_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "HiveCreateMetastoreTables");

  private static final CmdStepLocator CREATE_SYS_DB_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "HiveCreateSysDb");

  /**
   * Becomes the dependency of a warehouse directory step when that directory's path starts with
   * "/user/hive/".
   */
  private static final CmdStepLocator CREATE_USER_DIR_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "CreateHiveUserDir");

  private static final CmdStepLocator CREATE_WAREHOUSE_DIR_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "CreateHiveWarehouseDir");

  private static final CmdStepLocator CREATE_WAREHOUSE_EXTERNAL_DIR_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "CreateHiveWarehouseExternalDir");

  private static final CmdStepLocator VALIDATE_METASTORE_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "HiveValidateMetastore");

  /**
   * Used only when HiveParams.RANGER supports the service version, matching the command registered
   * in the constructor.
   */
  private static final CmdStepLocator CREATE_RANGER_AUDIT_DIR_STEP_LOC =
      new CmdStepLocator(HIVE_CONFIG_LOC, "RangerPluginCreateAuditDir");

  /**
   * Filled once in the constructor from the four role handlers and returned as-is by
   * getRoleHandlerMap.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  private final GatewayRoleHandler gatewayRoleHandler;
  /**
   * The constructor pulls several one-off role commands from this handler by name and wraps them
   * as service-level commands.
   */
  private final HiveMetastoreRoleHandler hiveMetastoreRoleHandler;
  private final HiveServer2RoleHandler hiveserver2RoleHandler;
  private final WebHCatServerRoleHandler webHCatServer;
  private final ClientConfigHandler clientConfigHandler;
  /**
   * The same importer and exporter instances are returned for every service passed to
   * getSdxImporter and getSdxExporter.
   */
  private final SdxImporter sdxImporter;
  private final SdxExporter sdxExporter;

  /**
   * Keys for Hive error messages for Hive role handlers.
   */
  public enum I18nKeys implements I18nKey {

    /**
     * The number after each key is how many message arguments it expects. For example, the two
     * REQUIRED_BY entries take one argument and the others take none.
     */
    HMS_DB_NOTIFICATIONS_ENABLED ("metastore.db.notifications.enabled", 0),
    HMS_DB_NOTIFICATIONS_REQUIRED_BY_KUDU("metastore.db.notifications.requiredByKudu", 1),
    HMS_DB_NOTIFICATIONS_REQUIRED_BY_SENTRY("metastore.db.notifications.requiredBySentry", 1),
    SENTRY_HMS_USERS_REQUIRED_BY_KUDU("sentry.user.requiredByKudu.validationFailure", 0),
    HIVE_ENABLE_DML_EVENTS ("validator.hms_db_notification_req_by_dml_events.error", 0);

    /**
     * Prepended in the constructor, so "metastore.db.notifications.enabled" becomes
     * "message.hive.metastore.db.notifications.enabled".
     */
    private static final String PREFIX = "message.hive.";

    /**
     * Set once in the constructor and only read afterwards through getKey and getNumArgs.
     */
    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = PREFIX + key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * The role handlers must exist before the commands are registered, because several commands are
   * fetched from hiveMetastoreRoleHandler by name and cast to AbstractOneOffRoleCommand.
   */
  public HiveServiceHandler(ServiceDataProvider serviceProvider, Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);
    gatewayRoleHandler = new GatewayRoleHandler(this, serviceProvider);
    hiveMetastoreRoleHandler = new HiveMetastoreRoleHandler(this, serviceProvider);
    hiveserver2RoleHandler = new HiveServer2RoleHandler(this, serviceProvider);
    webHCatServer = new WebHCatServerRoleHandler(this, serviceProvider);

    // Puts all four handlers into the single map that getRoleHandlerMap returns.
    roleHandlers = HandlerUtil.makeRoleHandlerMap(gatewayRoleHandler, hiveMetastoreRoleHandler, webHCatServer,
        hiveserver2RoleHandler);

    // Commands registered for every version: generic bring-up, bring-down and restart, client
    // config deployment, HDFS directory and database creation, replication, and metastore table
    // creation wrapped to run on the HIVEMETASTORE role.
    this.addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider),
        new HiveCreateUserDirCommand(this, serviceProvider),
        new HiveCreateWarehouseDirCommand(this, serviceProvider),
        new HiveCreateWarehouseExternalDirCommand(this, serviceProvider),
        new HiveReplicationCommand(serviceProvider),
        new HiveCreateDatabaseCommand(this, serviceProvider),
        new RoleCommandServiceWrapper(serviceProvider,
            (AbstractOneOffRoleCommand) hiveMetastoreRoleHandler.getRoleCommand("HiveCreateMetastoreTables"),
            RoleNames.HIVEMETASTORE),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider));

    // add special commands
    if (serviceVersion.atLeast(HiveMetastoreServerCommands.HiveCreateSysDbCommand.SINCE)) {
      // Added only when the version is at least HiveCreateSysDbCommand.SINCE. getStepsBeforeStart
      // applies the same version test before adding its sys-db step.
      this.addServiceCommands(
          new RoleCommandServiceWrapper(serviceProvider,
              (AbstractOneOffRoleCommand) hiveMetastoreRoleHandler.getRoleCommand("HiveCreateSysDb"),
              RoleNames.HIVEMETASTORE));
    }
    // Validation uses its own wrapper type rather than RoleCommandServiceWrapper. It is gated by
    // the same SINCE release that getStepsBeforeStart checks for its validation step.
    if (serviceVersion.atLeast(HiveMetastoreServerCommands.HiveValidateMetastoreCommand.SINCE)) {
      this.addServiceCommands(
          new ValidateMetaStoreCommandServiceWrapper(
              serviceProvider,
              (AbstractOneOffRoleCommand) hiveMetastoreRoleHandler.getRoleCommand("HiveValidateMetastore"),
              RoleNames.HIVEMETASTORE));
    }
    // The location-update and metastore-upgrade wrappers are registered for every version.
    this.addServiceCommands(
        new RoleCommandServiceWrapper(serviceProvider,
            (AbstractOneOffRoleCommand) hiveMetastoreRoleHandler.getRoleCommand("HiveUpdateLocation"),
            RoleNames.HIVEMETASTORE));
    this.addServiceCommands(
        new RoleCommandServiceWrapper(serviceProvider,
            (AbstractOneOffRoleCommand) hiveMetastoreRoleHandler.getRoleCommand("HiveUpgradeMetastore"),
            RoleNames.HIVEMETASTORE));
    // Registers the audit-dir command only where getStepsBeforeStart will also add its matching
    // first-run step.
    if (HiveParams.RANGER.supportsVersion(serviceVersion)) {
      this.addServiceCommands(new RangerPluginCreateAuditDirCommand(this, serviceProvider));
    }

    // Must be assigned before initialize() runs below, because every final field is set ahead of
    // that call.
    clientConfigHandler = new HiveClientConfigHandler(this, serviceProvider);

    // The anonymous factory keeps a reference to this handler through HiveServiceHandler.this, so
    // every HMSConnector it creates is bound to the handler that registered it.
    registerConnectorFactory(
        new AbstractServiceConnector.Factory<HMSConnector>(HMSConnector.TYPE) {
          @Override
          public HMSConnector create(DbService service) {
            return new HMSConnectorImpl(service, HiveServiceHandler.this);
          }
        });

    // The HiveServer2 connector factory is registered only for versions below
    // CdhReleases.CDH7_0_0; the HMS factory above is registered for every version.
    if (serviceVersion.lessThan(CdhReleases.CDH7_0_0)) {
      registerConnectorFactory(makeHS2ConnectorFactory(this));
    }

    // HmsSdxExporter is a non-static inner class, so it is created here with this handler as its
    // outer instance.
    sdxExporter = new HmsSdxExporter(serviceProvider);
    sdxImporter = new SimpleSdxImporter(serviceProvider, true);

    // Called only after all role handlers, commands, connectors and SDX helpers are in place.
    initialize();

    // Both listeners are registered with the operations manager after initialize(), once per
    // constructed handler.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new DependencySecurityConfigUpdateListener(serviceProvider, this));

    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new LoadBalancerKerberosConfigUpdateListener(
            serviceProvider, HiveParams.HS2_LOAD_BALANCER));
  }

  /**
   * Builds on the superclass list and the common Hive validators, then appends checks in a fixed
   * order. Later checks depend on the service version; for example, the DML-events check is added
   * only from CDH7_0_0 on.
   */
  @Override
  protected List<Validator> getAdditionalValidators() {
    Release version = getVersion();
    ServiceDataProvider serviceDataProvider = getServiceDataProvider();
    List<Validator> validators = super.getAdditionalValidators();

    // Add hive specific config checks.
    validators.addAll(getCommonHiveAdditionalValidators());

    validators.add(
        new HdfsDependentDirValidators.SharedDependentDirValidator(
            HiveParams.HIVE_WAREHOUSE_DIRECTORY));

    validators.add(
        new HdfsDependentDirValidators.SharedDependentDirValidator(
            HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY));

    validators.add(new HiveDerbyWarningValidator());
    validators.add(new HiveConcurrencyConfigValidator());

    // Config is required if Hive Metastore DB is derby.
    for (ParamSpec<?> ps : HiveParams.PARAMS_REQUIRED_DERBY) {
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
              ps, ps.getTemplateName() + "_required_for_derby_validator",
              "message.conditionallyRequiredConfigsValidator.hive.isDerby.configRequiredError")
              .ifOtherParamEquals(HiveParams.HIVE_METASTORE_DATABASE_TYPE,
                  DatabaseParamSpecs.DBType.DERBY)
              .build());
    }

    // Config is required for Hive  if Hive Metastore DB is database other than Derby and
    // Hive Metastore Database Jdbc Override is not set.

    ConfigEvaluationPredicate isNonDerbyDb = ConditionalEvaluator.not(
        ConditionalEvaluator.paramEvaluatesToValue(
            HiveParams.HIVE_METASTORE_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY));

    // For a non-Derby database with an empty JDBC override, the parameters in
    // PARAMS_REQUIRED_NON_DERBY must be set, for example separate connection fields.
    for (ParamSpec<?> ps : HiveParams.PARAMS_REQUIRED_NON_DERBY) {
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
                  ps, ps.getTemplateName() + "_required_for_non_derby_validator",
                  "message.conditionallyRequiredConfigsValidator.hive.isNonDerby.configRequiredError")
              .condition(
                  ConditionalEvaluator.and(isNonDerbyDb,
                      ConditionalEvaluator.isNullOrEmpty(
                          HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE)))
              .build());
    }

    // Config is required for Hive  if Hive Metastore DB is database other than Derby and
    // Hive Metastore Database Jdbc Override is  set.

    for (ParamSpec<?> ps : HiveParams.PARAMS_REQUIRED_NON_DERBY_JDBC) {
      // For a non-Derby database with a JDBC override set, the parameters in
      // PARAMS_REQUIRED_NON_DERBY_JDBC are required instead.
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
                  ps, ps.getTemplateName() + "_required_for_non_derby_validator",
                  "message.conditionallyRequiredConfigsValidator.hive.isNonDerby.configRequiredError")
              .condition(
                  ConditionalEvaluator.and(isNonDerbyDb,
                      ConditionalEvaluator.isNotEmpty(
                          HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE)))
              .build());
    }

    validators.add(new HiveBypassMetastoreServerValidator());

    validators.add(new HiveEmbeddedDbValidator(serviceDataProvider.getEmbeddedDbManager()));

    // Hive federation checks.
    validators.add(new HdfsDependentDirValidators.DependentDirFederationValidator(
        HiveParams.HIVE_WAREHOUSE_DIRECTORY));

    validators.add(new HiveSentryValidator());

    validators.add(new HiveWebHcatHMSConfigValidator());

    // Produces only a warning, and only when the JDBC override is non-empty and the SSL flag is
    // positive at the same time.
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
            HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL,
            "hive_metastore_database_tls_overridden_by_jdbc_url_validator",
            "message.hive.metastore.db.tls_overridden_by_jdbc_url")
        .ifOtherStringParamNotEmpty(
            HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE)
        .failIfTargetParamPositive()
        .warnOnly()
        .build());

    // Gated on the service version reported by getVersion(), the same value as the local version.
    if (getVersion().atLeast(CdhReleases.CDH7_0_0)) {
      validators.add(getDmlEventsValidator(serviceDataProvider));
    }

    // Added only when the KUDU dependency parameter supports this version. The validator itself
    // then checks whether that dependency is actually set.
    if (HiveParams.KUDU.supportsVersion(version)) {
      validators.add(hiveKuduSentryAuthorizedUserValidator(serviceDataProvider));
    }

    if (RangerPluginParams.SUPPORTED_RANGE.contains(version)) {
      validators.add(new HiveRangerValidator());
    }

    // Both LDAP checks share one version gate. The first requires an LDAP URI when metastore LDAP
    // auth is true. The second fails when a base DN is set while an LDAP domain is also non-empty,
    // so the two cannot be set together.
    if (HiveParams.HIVE_METASTORE_ENABLE_LDAP_AUTH.supportsVersion(version)) {
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(
                  serviceDataProvider,
                  HiveParams.HIVE_METASTORE_LDAP_URI, "hive_ldap_uri_required_for_ldap_validator",
                  AbstractHiveServiceHandler.I18nKeys.HS2_LDAP_NO_URI.getKey())
              .ifOtherParamEquals(HiveParams.HIVE_METASTORE_ENABLE_LDAP_AUTH, true)
              .build());
      validators.add(ConditionallyRequiredConfigsValidator.builder(
              serviceDataProvider,
              HiveParams.HIVE_METASTORE_LDAP_BASEDN, "hive_ldap_domain_or_basedn_validator",
              AbstractHiveServiceHandler.I18nKeys.HS2_LDAP_DOMAIN_AND_BASEDN.getKey())
          .ifOtherStringParamNotEmpty(HiveParams.HIVE_METASTORE_LDAP_DOMAIN)
          .failIfTargetParamPositive()
          .build());
    }

    return validators;
  }

  /**
   * Returns a validator that verifies that Metastore Event Db Notification API is enabled,
   * if Hive DML Events reporting is enabled. Enabling DML reporting without Events DB notifications
   * is likely an invalid configuration.
   *
   * @param sdp the service data provider.
   */
  @VisibleForTesting
  static ConditionalErrorParamSpecValidator getDmlEventsValidator(ServiceDataProvider sdp) {
    // Reports an error only when both conditions hold. For example, notifications false with DML
    // events true fails, while notifications true, or DML events false, passes.
    return ConditionalErrorParamSpecValidator.builder(
        sdp, HiveParams.HIVE_FIRE_EVENTS_FOR_DML,
        "hms_db_notification_req_by_dml_events_validator",
        HiveServiceHandler.I18nKeys.HIVE_ENABLE_DML_EVENTS.getKey())
        .condition(
            ConditionalEvaluator.and(
                ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false),
                ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_FIRE_EVENTS_FOR_DML, true)))
        .build();
  }

  /**
   * Returns a validator that checks that Hive Metastore has a valid Sentry user, if the dependent
   * Kudu Service is Sentry authorized.
   *
   * @param sdp the service data provider.
   * @return the conditional validator
   */
  @VisibleForTesting
  static ConditionallyRequiredStringListContainsValidator<List<String>> hiveKuduSentryAuthorizedUserValidator(
      ServiceDataProvider sdp) {
    // Applies only when the service has a KUDU dependency. SENTRY_HMS_USERS must then contain the
    // string "kudu".
    return ConditionallyRequiredStringListContainsValidator.builder(sdp, HiveParams.SENTRY_HMS_USERS,
        "hive_metastore_sentry_user_req_by_kudu_validator",
        HiveServiceHandler.I18nKeys.SENTRY_HMS_USERS_REQUIRED_BY_KUDU.getKey())
        .targetValue("kudu")
        .condition(ConditionalEvaluator.serviceHasDependency(HiveParams.KUDU))
        .build();
  }

  GatewayRoleHandler getGatewayRoleHandler() {
    return gatewayRoleHandler;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  /**
   * Only HIVESERVER2 roles get status links. The LinkedHashSet keeps the order in which
   * getRolesWithType returned them.
   */
  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    Set<DbRole> roles = Sets.newLinkedHashSet();

    // Show links for all HiveServer2 roles.
    roles.addAll(service.getRolesWithType(RoleNames.HIVESERVER2.name()));

    return roles;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  @Override
  public String getRootLoggerEnvName() {
    return "HIVE_ROOT_LOGGER";
  }

  /**
   * Sets.union returns an unmodifiable view, so a parameter in both sets appears once, and later
   * changes to either set show through.
   */
  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(HiveParams.SERVICE_PARAMS, proposed);
  }

  /**
   * Get Derby metastore dir for role env if relevant. This is the case for the Hive Metastore
   * role, or for any role when Hive is configured to bypass the Hive Metastore Service, and only
   * when the metastore database is Derby.
   *
   * @param service the service to consider
   * @param roleToEmitFor the role being worked on
   * @return the parent directory of the configured derby metastore path, null otherwise
   * @throws ParamParseException if a config value cannot be parsed
   */
  static String getDerbyMetastoreDirIfRelevant(DbService service,
      DbRole roleToEmitFor) throws ParamParseException {
    // Trace: a HIVEMETASTORE role, database type DERBY and path
    // "/var/lib/hive/metastore/metastore_db" give "/var/lib/hive/metastore". A bare "metastore_db"
    // has no parent, so getParent yields null.
    Map<String, String> hiveProps = service.getServiceConfigsMap();
    // There could be no HIVE service configs.
    if (null == hiveProps) {
      // No configs means there is no Derby path to derive.
      return null;
    }

    Release serviceVersion = service.getServiceVersion();

    // If we are not a metastore and the server is not bypassed then no need to give out derby info.
    if (!RoleNames.HIVEMETASTORE.name().equals(roleToEmitFor.getRoleType()) &&
        !HiveParams.HIVE_BYPASS_METASTORE_SERVER.extractFromStringMap(hiveProps,
            serviceVersion)) {
      // Roles other than the metastore need Derby info only when the service is set to bypass the
      // metastore server.
      return null;
    }

    DatabaseParamSpecs.DBType dbType = HiveParams.HIVE_METASTORE_DATABASE_TYPE.extractFromStringMap(hiveProps,
        serviceVersion);
    // For any other database type, or a null or empty path, the method falls through to the null
    // return below.
    if (DatabaseParamSpecs.DBType.DERBY.equals(dbType)) {
      String derbyPath = HiveParams.HIVE_METASTORE_DERBY_PATH.extractFromStringMap(hiveProps,
          serviceVersion);
      if (null != derbyPath && !derbyPath.isEmpty()) {
        return new File(derbyPath).getParent();
      }
    }

    // If we get here we are uninterested or we were not able to figure out the derby metastore
    // dir for some reason.
    return null;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "hive-plugin");
  }

  /**
   * The returned map's keys carry the step locator and the locators the step waits on; a null
   * dependency set is passed when a step has nothing to wait for.
   */
  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(final DbService service)
      throws CmdWorkCreationException {
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret = ImmutableMap.builder();

    // A null role in the context, because these steps are evaluated at service level.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(getServiceDataProvider(), service, null);
    // Stays null when no database creation step is added, so the table creation step is then given
    // no dependency set.
    CmdStepLocator createDbLocator = null;

    // If the metastore uses an embedded database, its external host is used to create the
    // database.
    String externalHost = DbTestConnUtil.getEmbeddedDbExternalHost(
        getServiceDataProvider().getEmbeddedDbManager());

    // Create the HMS database if needed.
    if (DbTestConnUtil.isDbCreationNecessary(
        getServiceDataProvider().getEmbeddedDbManager().getDbAdminProperties(),
        externalHost, ConfigLocator.getConfigLocator(SERVICE_TYPE),
        service.getServiceConfigsMap(), this, service.getServiceVersion())) {
      // Only when isDbCreationNecessary reports a database must be created, based on the admin
      // properties, the external host and the service configs.
      createDbLocator = CREATE_DB_STEP_LOC;
      ret.put(
          new CmdStepOrderInfo(ctx,
              createDbLocator,
              null),
          CmdStep.of(
              ExecSvcCmdWork.of(service, "CreateHiveDatabase", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_hive_db")));
    }

    Set<DbRole> hmsRoles = service.getRolesWithType(HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    if (hmsRoles != null && !hmsRoles.isEmpty()) {
      RoleHandler hmsRh = getRoleHandler(HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
      RoleCommandHandler<? extends CmdArgs> createTablesCmd = hmsRh
          .getRoleCommand("HiveCreateMetastoreTables");
      // Only the first HIVEMETASTORE role returned by the set runs table creation and validation.
      // The sys-db step below also takes the first element.
      DbRole hms = hmsRoles.iterator().next();
      // If the command is not available on that role, neither the table creation step nor the
      // validation step is added.
      if (createTablesCmd.isAvailable(hms)) {
        ImmutableSet<CmdStepLocator> createTablesDependencies =
            (null == createDbLocator) ? null : ImmutableSet.of(createDbLocator);
        ret.put(
            new CmdStepOrderInfo(ctx,
                CREATE_METASTORE_TABLES_STEP_LOC,
                createTablesDependencies),
            CmdStep.of(
                ExecRoleCmdWork.of(hms, "HiveCreateMetastoreTables", BasicCmdArgs.of()),
                MessageWithArgs.of("message.first_run.step.create_hive_db_tables")));

        // Validation waits on table creation, so it runs only after the tables exist.
        if (getVersion().atLeast(HiveMetastoreServerCommands.HiveValidateMetastoreCommand.SINCE)) {
          ret.put(
              new CmdStepOrderInfo(ctx,
                  VALIDATE_METASTORE_STEP_LOC,
                  ImmutableSet.of(CREATE_METASTORE_TABLES_STEP_LOC)),
              CmdStep.of(
                  ExecRoleCmdWork.of(hms, "HiveValidateMetastore",
                      BasicCmdArgs.of()),
                  MessageWithArgs.of("message.first_run.step.validate_hive_metastore")));
        }
      }
    } else {
      // With no HIVEMETASTORE role the method throws before any directory steps are built, so no
      // partial map is returned.
      throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.missingRoleForService",
          Humanize.humanizeRoleType(RoleNames.HIVEMETASTORE.name()),
          service.getName()));
    }

    // All the remaining ones depends on HDFS starting up
    ImmutableSet<CmdStepLocator> dependOnDfsStart =
        ImmutableSet.of(getDependencyDfsStartCmdStepLocator(service));
    // Every step from here on waits, directly or through the user-directory step, on the step
    // locator from getDependencyDfsStartCmdStepLocator for this service.
    ret.put(
        new CmdStepOrderInfo(ctx,
            CREATE_USER_DIR_STEP_LOC,
            dependOnDfsStart),
        CmdStep.of(
            ExecSvcCmdWork.of(service, "CreateHiveUserDir", SvcCmdArgs.of()),
            MessageWithArgs.of("message.first_run.step.create_hive_user_dir")));

    // If the warehouse is under the user directory, we have to make sure to
    // create the user directory first.
    boolean managedDirUnderUserDir = false;
    try {
      String managedDirPath = HiveParams.HIVE_WAREHOUSE_DIRECTORY
          .extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      // The match needs the trailing slash: "/user/hive/warehouse" waits on the user-directory
      // step, while "/user/hive" alone or "/warehouse/managed" waits only on the DFS start.
      managedDirUnderUserDir = managedDirPath.startsWith("/user/hive/");
    } catch (ParamParseException e) {
      // A parse failure stops step creation with an unchecked exception and keeps the cause.
      throw new RuntimeException("Could not obtain external warehouse sdirectory config", e);
    }
    ImmutableSet<CmdStepLocator> managedDirCreationDependencies =
        (managedDirUnderUserDir ? ImmutableSet.of(CREATE_USER_DIR_STEP_LOC) : dependOnDfsStart);
    ret.put(
        new CmdStepOrderInfo(ctx,
            CREATE_WAREHOUSE_DIR_STEP_LOC,
            managedDirCreationDependencies),
        CmdStep.of(
            ExecSvcCmdWork.of(service, "CreateHiveWarehouseDir", SvcCmdArgs.of()),
            MessageWithArgs.of("message.first_run.step.create_warehouse_dir")));

    // The external warehouse step exists only for versions whose parameter spec supports that
    // directory.
    if (HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY.supportsVersion(service.getServiceVersion())) {
      // If the external warehouse is under the user directory, we have to make sure to
      // create the user directory first.
      boolean externalDirUnderUserDir = false;
      try {
        String externalDirPath = HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY
            .extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
        // Same prefix rule as the managed directory, applied to the external path.
        externalDirUnderUserDir = externalDirPath.startsWith("/user/hive/");
      } catch (ParamParseException e) {
        throw new RuntimeException("Could not obtain external warehouse sdirectory config", e);
      }
      ImmutableSet<CmdStepLocator> externalDirCreationDependencies =
          (externalDirUnderUserDir ? ImmutableSet.of(CREATE_USER_DIR_STEP_LOC) : dependOnDfsStart);

      ret.put(
          new CmdStepOrderInfo(ctx,
              CREATE_WAREHOUSE_EXTERNAL_DIR_STEP_LOC,
              externalDirCreationDependencies),
          CmdStep.of(
              ExecSvcCmdWork.of(service, "CreateHiveWarehouseExternalDir", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_warehouse_external_dir")));
    }

    //HMS has already been covered at the beginning of this funciton
    if (service.getServiceVersion().atLeast(HiveMetastoreServerCommands.HiveCreateSysDbCommand.SINCE)) {
      // Waits on table creation and on both warehouse directory steps, and runs on the first
      // HIVEMETASTORE role.
      ret.put(
          new CmdStepOrderInfo(ctx,
              CREATE_SYS_DB_STEP_LOC,
              ImmutableSet.of(CREATE_METASTORE_TABLES_STEP_LOC,
                  CREATE_WAREHOUSE_DIR_STEP_LOC,
                  CREATE_WAREHOUSE_EXTERNAL_DIR_STEP_LOC)),
          CmdStep.of(
              ExecRoleCmdWork.of(hmsRoles.iterator().next(), "HiveCreateSysDb", BasicCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_sys_db")));
    }

    // Waits only on the DFS start and is independent of the Hive directory steps.
    if (HiveParams.RANGER.supportsVersion(service.getServiceVersion())) {
      ret.put(new CmdStepOrderInfo(ctx,
              CREATE_RANGER_AUDIT_DIR_STEP_LOC,
              dependOnDfsStart),
          CmdStep.of(
              ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
    }

    // ImmutableMap.builder keeps insertion order, so the steps come out in the order they were
    // put.
    return ret.build();
  }

  @Override
  protected boolean isStartedAfterDependencies() {
    // Returns false, unlike handlers that require their dependencies to start first.
    return false;
  }

  @Override
  public boolean supportsReplication() {
    // Consistent with HiveReplicationCommand being registered in the constructor.
    return true;
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "hive_service_env_safety_valve";
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return true;
  }

  /**
   * Each createHandlerImpl call constructs a new handler for the given release, which repeats the
   * whole constructor: commands, connector factories and config update listeners.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null) {
    @Override
    public ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp) {
      return new HiveServiceHandler(sdp, release);
    }
  };

  @Override
  public SdxExporter getSdxExporter(DbService service) {
    return sdxExporter;
  }

  @Override
  public SdxImporter getSdxImporter(DbService service) {
    return sdxImporter;
  }

  /**
   * Reaches the outer handler's constants and uses sdp from its superclass to evaluate metastore
   * URIs.
   */
  class HmsSdxExporter extends AbstractSdxExporter {

    public HmsSdxExporter(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public ApiEndPoint getEndPoint(CmfEntityManager cmf, DbService service) {
      ApiEndPoint endPoint = new ApiEndPoint();
      // Each HIVEMETASTORE role is evaluated against this evaluator, and only the first evaluated
      // config is used as that role's URI.
      CombinedEvaluator eval = HiveConfigFileDefinitions.getMetastoreUriEvaluator();

      endPoint.setName(service.getName());
      endPoint.setServiceType(service.getServiceType());
      // The version string comes from the service's own version, not from the handler's.
      endPoint.setVersion(service.getServiceVersion().toString());

      ImmutableList.Builder<ApiEndPointHost> uris = ImmutableList.builder();
      try {
        // Adds one host entry per HIVEMETASTORE role, each typed with the role type and given an
        // empty endpoint config list.
        for (DbRole role : service.getRolesWithType(RoleNames.HIVEMETASTORE.name())) {
          EvaluatedConfig config = eval.evaluateConfig(sdp, service, role,
              sdp.getServiceHandlerRegistry().getRoleHandler(role),
              null)
              .stream()
              .findFirst()
              .orElse(null);
          ApiEndPointHost endPointHost = new ApiEndPointHost();
          endPointHost.setUri(config.getValue());
          endPointHost.setType(role.getRoleType());
          endPointHost.setEndPointConfigs(ImmutableList.of());
          uris.add(endPointHost);

        }
      } catch (ConfigGenException e) {
        // A config generation failure is rethrown unchecked with the cause attached, so no partial
        // endpoint is returned.
        throw new IllegalArgumentException(e);
      }

      // Service-level configs are attached after the host list is built and before it is set on
      // the endpoint.
      endPoint.setServiceConfigs(getDbConfigs(service));
      endPoint.setEndPointHostList(uris.build());

      return endPoint;
    }

    /**
     * Lists the generic service-param configs first, then eight fixed entries in order: database
     * type, host, port, name, user and password, then the external and managed warehouse
     * directories.
     */
    private List<ApiMapEntry> getDbConfigs(DbService service) {
      ImmutableList.Builder<ApiMapEntry> dbConfigs = ImmutableList.builder();
      try {
        dbConfigs.addAll(getConfigsForServiceParams(service));
        dbConfigs.add(getKV(HiveParams.HIVE_METASTORE_DATABASE_TYPE, service));
        dbConfigs.add(getKV(HiveParams.HIVE_METASTORE_DATABASE_HOST, service));
        dbConfigs.add(getKV(HiveParams.HIVE_METASTORE_DATABASE_PORT, service));
        dbConfigs.add(getKV(HiveParams.HIVE_METASTORE_DATABASE_NAME, service));
        dbConfigs.add(getKV(HiveParams.HIVE_METASTORE_DATABASE_USER, service));
        dbConfigs.add(getKV(HiveParams.HIVE_METASTORE_DATABASE_PASSWORD, service));
        dbConfigs.add(getKV(HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY, service));
        dbConfigs.add(getKV(HiveParams.HIVE_WAREHOUSE_DIRECTORY, service));
      } catch (ParamParseException e) {
        // Any parse failure in one entry discards the whole list and is rethrown unchecked.
        throw new RuntimeException(e);
      }

      return dbConfigs.build();
    }

  }
}
