/*
 * Manages a service of type "IMPALA". The constructor builds one role handler per role type,
 * creating the LLAMA handler only when the release lies in LLAMA_ALLOWED, registers service
 * commands chosen by release, and attaches config-update listeners. getAdditionalValidators
 * appends release-gated validators to the base list. getStepsBeforeStart returns first-run steps,
 * each ordered after the filesystem dependency's start step and, for the ACL steps, after Hive's
 * warehouse directory steps. Role lookups read a DbService's roles by the RoleNames constant
 * names, and the static TYPE builds a new handler for each requested release.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo.CmdStepLocator;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ImpalaLlamaSupportedValidator;
import com.wellerix.cmf.service.ImpalaSpecializationValidator;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.ShortCircuitReadValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.LoadBalancerKerberosConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SecureWebUIConfigUpdateListener;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.service.objectstore.SecurityServiceRequiredByObjectStoreValidator;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service handler for Impala.
 */
public class ImpalaServiceHandler extends AbstractServiceHandler {
  /**
   * An enum for the roles in this service.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    /**
     * The constant names serve as role type strings: they are passed to DbService.getRolesWithType
     * and used to remove LLAMA from the add-wizard map by name.
     */
    IMPALAD, STATESTORE, CATALOGSERVER, LLAMA;

    @Override
    public ConfigLocator getConfigLocator() {
      // Pairs the service type with the role name, so STATESTORE resolves against "IMPALA" and
      // "STATESTORE".
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  public static enum I18nKeys implements I18nKey {
    /**
     * With argc 0 the message takes no arguments; the full key becomes PREFIX plus
     * "hms_event_polling_interval_s_validator.validationFailure".
     */
    HMS_EVENT_POLLING_INTERVAL("hms_event_polling_interval_s_validator.validationFailure", 0);

    /**
     * Must remain a compile-time constant, because an enum constructor may only read static fields
     * of its own enum that are constant variables.
     */
    private static final String PREFIX = "message.impala.";

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = PREFIX + key;
      this.argc = argc;
    }

    public String getKey() {
      return this.key;
    }

    public int getNumArgs() {
      return this.argc;
    }
  }

  /**
   * Releases that allow Impala to run with Llama.
   */
  public static final Range<Release> LLAMA_ALLOWED = Range.closedOpen(
      CdhReleases.CDH5_0_0, CdhReleases.CDH6_0_0);

  /**
   * Used by RoleNames config locators, the service-level locator below and the TYPE registration,
   * so changing it affects all three.
   */
  public static final String SERVICE_TYPE = "IMPALA";
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType(SERVICE_TYPE);
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.impala.desc";
  public static final String KERBEROS_PRINCIPAL_NAME = "impala";

  private static final ConfigLocator IMPALA_CONFIG_LOC =
    ConfigLocator.getConfigLocator(SERVICE_TYPE);
  private static final ConfigLocator HIVE_CONFIG_LOC =
      ConfigLocator.getConfigLocator("HIVE");
  /**
   * These locators become keys and ordering dependencies in getStepsBeforeStart; the Impala-owned
   * ones identify this service's own first-run steps.
   */
  private static final CmdStepLocator SET_USER_ACLS_ON_WAREHOUSE_STEP_LOC = new CmdStepLocator(
      IMPALA_CONFIG_LOC, "SetImpalaUserAclsOnWarehouse");
  private static final CmdStepLocator SET_USER_ACLS_ON_EXTERNAL_WAREHOUSE_STEP_LOC = new CmdStepLocator(
      IMPALA_CONFIG_LOC, "SetImpalaUserAclsOnExternalWarehouse");
  /**
   * Both Hive locators name steps owned by the Hive config, which lets the Impala ACL steps be
   * ordered after Hive creates its warehouse directories.
   */
  private static final CmdStepLocator CREATE_WAREHOUSE_DIR_STEP_LOC = new CmdStepLocator(
      HIVE_CONFIG_LOC, "CreateHiveWarehouseDir");
  private static final CmdStepLocator CREATE_WAREHOUSE_EXTERNAL_DIR_STEP_LOC = new CmdStepLocator(
      HIVE_CONFIG_LOC, "CreateHiveWarehouseExternalDir");
  private static final CmdStepLocator CREATE_USER_DIR_STEP_LOC = new CmdStepLocator(
      IMPALA_CONFIG_LOC, "CreateImpalaUserDir");
  private static final CmdStepLocator CREATE_RANGER_AUDIT_DIR_STEP_LOC = new CmdStepLocator(
      IMPALA_CONFIG_LOC, "RangerPluginCreateAuditDir");

  /**
   * Built from the four handler fields, one of which (Llama) is null outside LLAMA_ALLOWED; every
   * field must be assigned before the map is made.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  private final ImpaladRoleHandler impaladRoleHandler;
  private final StateStoreRoleHandler stateStoreRoleHandler;
  private final CatalogServerRoleHandler catalogdRoleHandler;
  /**
   * Null whenever the handler's release lies outside LLAMA_ALLOWED, so any use needs a null check.
   */
  private final LlamaRoleHandler llamaRoleHandler;
  /**
   * Kept for onCreate, which bumps the metric schema generation, and for the LDAP validator.
   */
  private final ServiceDataProvider serviceProvider;

  public ImpalaServiceHandler(ServiceDataProvider serviceProvider, Release version) {
    super(serviceProvider, version, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);
    this.impaladRoleHandler = new ImpaladRoleHandler(this, serviceProvider);
    this.stateStoreRoleHandler = new StateStoreRoleHandler(this, serviceProvider);
    this.catalogdRoleHandler = new CatalogServerRoleHandler(this, serviceProvider);
    // The range is closed at the lower bound and open at the upper, so a release equal to CDH6_0_0
    // gets no Llama handler.
    this.llamaRoleHandler = LLAMA_ALLOWED.contains(version) ?
        new LlamaRoleHandler(this, serviceProvider) : null;
    this.roleHandlers = HandlerUtil.makeRoleHandlerMap(impaladRoleHandler,
        stateStoreRoleHandler, catalogdRoleHandler, llamaRoleHandler);
    this.serviceProvider = serviceProvider;

    // Registered for every release; the commands below are added only when their version checks
    // pass.
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new ImpalaCreateCatalogDatabaseCommand(this, serviceProvider),
        new ImpalaCreateCatalogDbTablesCommand(this, serviceProvider),
        new ImpalaCreateUserDirCommand(this,  serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider));

    // Same version floor as the ACL steps in getStepsBeforeStart, so the commands those steps run
    // exist whenever the steps are produced.
    if (version.atLeast(CdhReleases.CDH7_0_0)) {
      addServiceCommands(
              new ImpalaSetWarehouseAclsCommand(this, serviceProvider),
              new ImpalaSetExternalWarehouseAclsCommand(this, serviceProvider));
    }

    // Both conditions are needed: a release inside LLAMA_ALLOWED but below CDH5_1_0 gets a Llama
    // role handler yet none of these four commands.
    if (version.atLeast(CdhReleases.CDH5_1_0) && LLAMA_ALLOWED.contains(version)) {
      addServiceCommands(
        new DisableLlamaRMCommand(this, serviceProvider),
        new EnableLlamaRMCommand(this, serviceProvider),
        new DisableLlamaHACommand(this, serviceProvider),
        new EnableLlamaHACommand(this, serviceProvider));
    }
    // Checked against the handler's release; getStepsBeforeStart repeats the check with the
    // service's own version before adding the matching step.
    if (ImpalaParams.RANGER.supportsVersion(version)) {
      addServiceCommands(new RangerPluginCreateAuditDirCommand(this, serviceProvider));
    }

    // Runs after every addServiceCommands call in this constructor and before the listeners are
    // attached.
    initialize();
    // The first two listeners are registered globally on the operations manager; the web UI
    // listener is added to this handler only.
    serviceProvider.getOperationsManager()
        .addConfigUpdateListener(new DependencySecurityConfigUpdateListener(serviceProvider, this));
    serviceProvider.getOperationsManager()
        .addConfigUpdateListener(new LoadBalancerKerberosConfigUpdateListener(serviceProvider,
            ImpalaParams.IMPALAD_LOAD_BALANCER));
    addConfigUpdateListener(new SecureWebUIConfigUpdateListener(serviceProvider));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Starts from the base class's validators and appends to that list, so it must be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    // The two PEM validators require the certificate and the private key only when client-services
    // SSL is enabled.
    validators.addAll(ImmutableList.of(
        // Impala and HDFS
        new HdfsDnDataDirPermsValidator(),
        new ImpalaHdfsPropertyValidator(HdfsParams.DFS_DATANODE_HDFS_BLOCK_METADATA_ENABLED),
        new ShortCircuitReadValidator(ImpalaParams.IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT),
        // Impala and Hive
        new HiveDbTypeValidator(),
        new ImpalaVersionValidator(),
        new ImpalaBypassHMSValidator(),
        // Impala and LDAP
        new ImpalaLdapValidator(serviceProvider),
        new ImpalaLdapDomainValidator(),
        new ImpalaLdapBaseDNValidator(),
        ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
            ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_SERVER_CERT,
            "pem_certificate_required_for_ssl",
            SSLParams.I18nKeys.PEM_CERTIFICATE_REQUIRED.getKey())
            .ifOtherParamEquals(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED, true)
            .build(),
        ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
            ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY,
            "pem_private_key_required_for_ssl",
            SSLParams.I18nKeys.PEM_PRIVATE_KEY_REQUIRED.getKey())
            .ifOtherParamEquals(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED, true)
            .build(),
        new ImpalaScrValidator(serviceProvider, ImpalaParams.IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT),
        SecurityUtils.getSecureWebUIValidator(getServiceDataProvider())));

    // Llama and YARN resource-management validators apply only to releases in LLAMA_ALLOWED.
    if (LLAMA_ALLOWED.contains(getVersion())) {
      validators.add(new ImpalaLlamaValidator());
      // Impala resource management
      validators.add(new ImpalaYarnRMValidator());
    }

    if (ImpalaParams.SENTRY_ENABLED.supportsVersion(getVersion())) {
      validators.add(new ImpalaSentryValidator());
    }

    // Uses the same two conditions that gate the Llama HA commands in the constructor.
    if (getVersion().atLeast(CdhReleases.CDH5_1_0) && LLAMA_ALLOWED.contains(getVersion())) {
      // Impala and Llama
      validators.add(new LlamaHAValidator());
    }

    // From CDH5_5_0, a missing CA certificate with SSL enabled only produces a warning (warnOnly),
    // unlike the required certificate and key above.
    if (getVersion().atLeast(CdhReleases.CDH5_5_0)) {
      validators.add(ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
          ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_CA_CERTS,
          "pem_ca_cert_recommended_for_ssl", "message.impala.impalaSslValidator.noCAClientCert")
          .ifOtherParamEquals(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED, true)
          .warnOnly().build());

      validators.add(new ImpalaLlamaSupportedValidator());
    }

    // For object-store-capable releases, the required security service switches at CDH7_0_0:
    // Sentry below it, Ranger from it onward.
    if (ObjectStoreMetadata.OBJECT_STORE_SUPPORTED.contains(getVersion())) {
      if (getVersion().lessThan(CdhReleases.CDH7_0_0)) {
        // Object store requires Sentry before 7.0
        validators.add(new SecurityServiceRequiredByObjectStoreValidator(ImpalaParams.SENTRY,
            I18n.t("message.objectstore.validator.securityRequired.error", "IMPALA"),
            "sentry_required_for_impala_on_s3_validator"));
      } else {
        // Object store requires Ranger from 7.0
        validators.add(new SecurityServiceRequiredByObjectStoreValidator(ImpalaParams.RANGER,
                I18n.t("message.objectstore.validator.securityRequired.error", "IMPALA"),
                "ranger_required_for_impala_on_s3_validator"));
      }
    }

    // The Sentry policy-file validator needs both a floor of CDH5_8_0 and a release for which
    // SENTRY_ENABLED is supported.
    if (getVersion().atLeast(CdhReleases.CDH5_8_0) &&
        ImpalaParams.SENTRY_ENABLED.supportsVersion(getVersion())) {
      validators.add(SentryServiceHandler.makeSentryPolicyFilesValidator(
          getServiceDataProvider(), ImpalaParams.SENTRY_ENABLED));
    }
    if (ImpalaParams.IMPALAD_SPECIALIZATION.supportsVersion(getVersion())) {
      validators.add(new ImpalaSpecializationValidator());
    }

    // Added for every release.
    validators.add(ImpaladRoleHandler.getImpaladCmdArgsSafetyValveValidator(
            ImpalaParams.IMPALA_CMD_ARGS_SAFETY_VALVE));

    return validators;
  }

  @Override
  public List<String> getRequiredParcelTags() {
    return ImmutableList.of("cdh", "impala");
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("impala-plugin");
  }

  @Override
  public ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return true;
  }

  public ImpaladRoleHandler getImpaladRoleHandler() {
    return impaladRoleHandler;
  }

  /**
   * Guava's getOnlyElement with a default returns null when there is no STATESTORE role and throws
   * IllegalArgumentException when there are several.
   */
  public DbRole getStateStore(DbService service) {
    checkArgument(service);

    Set<DbRole> stateStoreRole = service.getRolesWithType(RoleNames.STATESTORE.name());
    return Iterables.getOnlyElement(stateStoreRole, null);
  }

  /**
   * Same lookup rule as getStateStore: null for none, an exception for more than one.
   */
  public DbRole getCatalogServer(DbService service) {
    checkArgument(service);

    Set<DbRole> catalogdRole = service.getRolesWithType(RoleNames.CATALOGSERVER.name());
    return Iterables.getOnlyElement(catalogdRole, null);
  }

  /**
   * Package-private; the returned set may be empty.
   */
  Set<DbRole> getImpaladRoles(DbService service) {
    checkArgument(service);

    return service.getRolesWithType(RoleNames.IMPALAD.name());
  }

  public Set<DbRole> getLlamaRoles(DbService service) {
    checkArgument(service);

    return service.getRolesWithType(RoleNames.LLAMA.name());
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.dependencyRequiresCredentials(service, this, ImpalaParams.DFS_CONNECTOR, cmfEM);
  }

  /**
   * HA means at least two Llama roles; zero or one returns false.
   */
  public boolean isLlamaHA(DbService service) {
    return getLlamaRoles(service).size() > 1;
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Guava's Sets.union returns an unmodifiable live view of both role sets, not a copy.
    return Sets.union(service.getRolesWithType(RoleNames.STATESTORE.name()),
        service.getRolesWithType(RoleNames.CATALOGSERVER.name()));
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Also a Guava union view: service parameters plus the proposed ones, each counted once.
    Set<ParamSpec<?>> params = Sets.union(ImpalaParams.SERVICE_PARAMS, proposed);
    return params;
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException {
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(getServiceDataProvider(),
        service, null);
    // Shared by the user-directory and Ranger audit steps, which wait only for the filesystem
    // dependency to start.
    ImmutableSet<CmdStepLocator> dependOnDfsStart = ImmutableSet.of(
        getDependencyDfsStartCmdStepLocator(service));

    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret = ImmutableMap.builder();

    // ACL steps are added only for service versions at or above CDH7_0_0 whose cluster has no data
    // context or a non-remote one; a 7.x cluster with a remote context gets just the
    // user-directory step and, where supported, the Ranger step.
    if (service.getServiceVersion().atLeast(CdhReleases.CDH7_0_0) &&
        (service.getCluster().getFromDataContext() == null ||
         !service.getCluster().getFromDataContext().isRemote())) {
      // Waits for both Hive's warehouse-directory creation and the filesystem start before running
      // the service command of the same name.
      ret.put(new CmdStepOrderInfo(ctx, SET_USER_ACLS_ON_WAREHOUSE_STEP_LOC,
              ImmutableSet.of(
                      CREATE_WAREHOUSE_DIR_STEP_LOC,
                      getDependencyDfsStartCmdStepLocator(service))),
              CmdStep.of(ExecSvcCmdWork.of(service,
                      "SetImpalaUserAclsOnWarehouse", SvcCmdArgs.of()),
                      MessageWithArgs.of("message.first_run.step.set_impala_user_acls")));
      // Mirrors the previous step for the external warehouse and reuses the same progress message
      // key.
      ret.put(new CmdStepOrderInfo(ctx, SET_USER_ACLS_ON_EXTERNAL_WAREHOUSE_STEP_LOC,
              ImmutableSet.of(
                      CREATE_WAREHOUSE_EXTERNAL_DIR_STEP_LOC,
                      getDependencyDfsStartCmdStepLocator(service))),
              CmdStep.of(ExecSvcCmdWork.of(service,
                      "SetImpalaUserAclsOnExternalWarehouse", SvcCmdArgs.of()),
                      MessageWithArgs.of("message.first_run.step.set_impala_user_acls")));
    }

    // Added for every version.
    ret.put(new CmdStepOrderInfo(ctx, CREATE_USER_DIR_STEP_LOC, dependOnDfsStart),
        CmdStep.of(ExecSvcCmdWork.of(service,
            "CreateImpalaUserDir", SvcCmdArgs.of()),
            MessageWithArgs.of("message.first_run.step.create_impala_user_dir")));

    // Uses the service's version rather than the handler's, unlike the constructor's command
    // check.
    if (ImpalaParams.RANGER.supportsVersion(service.getServiceVersion())) {
      ret.put(new CmdStepOrderInfo(ctx, CREATE_RANGER_AUDIT_DIR_STEP_LOC,
          dependOnDfsStart),
          CmdStep.of(ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir",
              SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
    }

    return ret.build();
  }

  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
    // Incremented on every create, before and regardless of the version check below.
    serviceProvider.getMetricSchemaGeneration().increment();
    if (getVersion().atLeast(CdhReleases.CDH5_0_0)) {
      OperationsManager om = getServiceDataProvider().getOperationsManager();
      try {
        // Runs only for releases at or above CDH5_0_0, so older releases get no generated Llama HA
        // ZooKeeper secret.
        HadoopCommonHelpers.generateSecretKeyIfNull(em, om, service,
            ImpalaParams.LLAMA_AM_HA_ZK_AUTH_SECRET_KEY);
      } catch (ParamParseException e) {
        // Wrapped so onCreate keeps its signature without a checked exception; a parse failure
        // aborts creation.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    // Llama is left out of the add wizard.
    Map<String, RoleHandler> wizardRoleHandlers =
        Maps.newHashMap(roleHandlers);
    // Removal happens on a mutable copy, so roleHandlers is unchanged; when no Llama handler is
    // present the removal has no effect.
    wizardRoleHandlers.remove(ImpalaServiceHandler.RoleNames.LLAMA.name());
    return wizardRoleHandlers.values();
  }

  @Override
  public boolean hasReports() {
    return true;
  }

  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM) {
    // Without a statestore role the answer is false rather than an error.
    DbRole statestore = getStateStore(service);
    if (statestore == null) {
      return false;
    }
    // The cast assumes the handler registered for the statestore's role type is a
    // StateStoreRoleHandler.
    StateStoreRoleHandler handler = (StateStoreRoleHandler) getRoleHandler(statestore.getRoleType());
    return handler.isWebUISSLEnabled(statestore);
  }

  @Override
  public boolean mgmtServiceRequiresKerberosAuth(DbService service, CmfEntityManager cmfEM) {
    // Always false for this service, whatever its configuration.
    return false;
  }

  public boolean admissionControlWithResourcePoolsEnabled(DbService service) throws ParamParseException {
    // Both flags must be true; with && the second flag is not parsed when admission control is
    // disabled.
    return
        isServiceParamEnabled(ImpalaParams.ADMISSION_CONTROL_ENABLED, service) &&
        isServiceParamEnabled(ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, service);
  }

  private boolean isServiceParamEnabled(BooleanParamSpec param, DbService service)
      throws ParamParseException {
    // Parses the flag from the service's config map using the service's own version, which may
    // differ from the handler's release.
    return param.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "impala_service_env_safety_valve";
  }

  // This is where our handler gets registered
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null) {
    // Builds a new handler per call; note that the constructor takes the provider first and the
    // release second.
    @Override
    public ServiceHandler createHandlerImpl(Release releaseVersion, ServiceDataProvider sdp) {
      return new ImpalaServiceHandler(sdp, releaseVersion);
    }
  };
}
