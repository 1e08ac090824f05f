/*
 * Manages a Solr service: it builds the handlers for the server and gateway roles, picks the
 * service commands and configuration validators that apply to the service's release, and lists the
 * steps that must run before the service first starts. The constructor sets up all shared state
 * once: the immutable role-handler map, the client-config handler and the registered commands.
 * That map is then read by getRoleHandlerMap and, as a filtered copy, by the add wizard.
 * getStepsBeforeStart always orders SolrInit after ZooKeeper starts, and adds HDFS-dependent steps
 * after the DFS start only when a default filesystem is set or a Ranger dependency exists. Small
 * helpers read service configs to decide Kerberos, HTTPS and the ZooKeeper connection string.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdWorkCreationException;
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
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.RangerPluginCreateAuditDirCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceHookValidator;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.UniqueConfigConditionalValidator;
import com.wellerix.cmf.service.UniqueConfigValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.CyclicDependencyConfigUpdateListener;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.Authentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Service handler for Solr.
 */
public class SolrServiceHandler extends AbstractServiceHandler {

  /**
   * String representation of the service type for Solr.
   */
  public static final String SERVICE_TYPE = "SOLR";

  /**
   * Resource ID for Solr service type description in
   * service_type_descriptions.properties.
   */
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.solr.desc";

  /**
   * Enumeration of role types for Solr.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    /**
     * Represents a Solr Server role.
     */
    SOLR_SERVER,

    /**
     * Represents a Solr Gateway role type.
     */
    GATEWAY;

    /**
     * Scopes each role's locator by the service type and the enum constant name, so SOLR_SERVER
     * and GATEWAY get separate locators under the SOLR service type.
     */
    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, this.name());
    }
  }

  /**
   * Service-level locator shared by the three step locators below, so their step names are scoped
   * to the SOLR service type.
   */
  private static final ConfigLocator SOLR_CONFIG_LOC =
      ConfigLocator.getConfigLocator(SERVICE_TYPE);

  /**
   * Used as a key in getStepsBeforeStart; the step name matches the "SolrInit" command name that
   * the step executes.
   */
  private static final CmdStepOrderInfo.CmdStepLocator SOLR_INIT_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(SOLR_CONFIG_LOC, "SolrInit");

  /**
   * Locator for the HDFS home-directory step, which is added only when a default filesystem is
   * configured.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_HOME_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(SOLR_CONFIG_LOC, "CreateSolrHdfsHomeDir");

  /**
   * Locator for the Ranger audit-directory step, which is added only when isRangerEnabled returns
   * true.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_AUDIT_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(SOLR_CONFIG_LOC, "RangerPluginCreateAuditDir");

  private final SolrServerRoleHandler solrServerRoleHandler;
  private final GatewayRoleHandler gatewayRoleHandler;
  private final ClientConfigHandler clientConfigHandler;

  /**
   * Built once in the constructor and never changed; getRoleHandlersForAddWizardInternal copies it
   * before removing entries because the map itself is immutable.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  /**
   * prefix for config files generated for the Solr service.
   */
  static final String CONF_DIR_PREFIX = "solr-conf";

  /**
   * Constructor.
   *
   * @param serviceProvider provider for service instances
   * @param serviceVersion version of the service
   */
  public SolrServiceHandler(ServiceDataProvider serviceProvider, Release serviceVersion) {
    // The superclass is initialised with the type and description id before any role handler is
    // built, because each role handler receives this handler.
    super(serviceProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);

    solrServerRoleHandler =
        new SolrServerRoleHandler(this, serviceProvider);
    gatewayRoleHandler =
        new GatewayRoleHandler(this, serviceProvider);
    // getRoleHandlersForAddWizardInternal removes entries by RoleNames.GATEWAY.name(), so that
    // removal depends on this map being keyed by role type name.
    roleHandlers = HandlerUtil.makeRoleHandlerMap(solrServerRoleHandler, gatewayRoleHandler);

    // The audit-directory command is only registered for releases that support the Ranger switch;
    // isRangerEnabled applies the same version check before getStepsBeforeStart schedules that
    // command by name.
    if (SolrParams.RANGER_AUTHORIZATION_ENABLE.supportsVersion(serviceVersion)) {
      addServiceCommands(new RangerPluginCreateAuditDirCommand(this, serviceProvider));
    }

    clientConfigHandler = new SolrClientConfigHandler(this, serviceProvider);

    // Registered for every release; SolrInit and CreateSolrHdfsHomeDir are the commands that
    // getStepsBeforeStart later runs by name.
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new SolrInitCommand(this, serviceProvider),
        new CreateSolrHdfsHomeDirCommand(this, serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider));

    // Validate-metadata uses a lower bound, so it is registered for CDH5_7_0 and every later
    // release.
    if (getVersion().atLeast(CdhReleases.CDH5_7_0)) {
      addServiceCommands(new SolrValidateMetadataCommand(serviceProvider));
    }

    // Unlike the atLeast checks, this gate uses sameMajor against CDH5_7_0, tying the backup
    // command to that major line instead of to a lower bound.
    if (getVersion().sameMajor(CdhReleases.CDH5_7_0)) {
      addServiceCommands(new SolrConfigBackupCommand(serviceProvider));
    }

    // Bootstrap and reinitialize commands are available from CDH6_0_0 onward.
    if (getVersion().atLeast(CdhReleases.CDH6_0_0)) {
      addServiceCommands(new SolrBootstrapConfigCommand(serviceProvider),
          new SolrBootstrapCollectionsCommand(serviceProvider),
          new SolrReinitializeStateCommand(serviceProvider));
    }

    // The Sentry privilege migration command is tied to the CDH6_0_0 major line, not to a lower
    // bound.
    if (getVersion().sameMajor(CdhReleases.CDH6_0_0)) {
      addServiceCommands(new SolrMigrateSentryPrivilegesCommand(serviceProvider));
    }

    // Called only after every version-gated command has been registered and before the config
    // update listeners are attached.
    initialize();

    // Listeners are attached to the shared operations manager, so they outlive this constructor
    // call.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new DependencySecurityConfigUpdateListener(serviceProvider, this));

    // Given the Ranger dependency parameter and the "solr_service" name so the listener can handle
    // the two-way dependency between Solr and Ranger.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new CyclicDependencyConfigUpdateListener(serviceProvider, SolrParams.RANGER, "solr_service"));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Starts from the superclass list and appends to it, so the returned list must be mutable.
    List<Validator> validators = super.getAdditionalValidators();

    // The older Sentry validator applies only below CDH6_0_0; the policy-files validator further
    // down has its own, separate gate.
    if (getVersion().lessThan(CdhReleases.CDH6_0_0)) {
      validators.add(new SolrSentryValidator());
    }

    if (NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE.contains(getVersion())) {
      validators.add(new NavigatorAuthValidator());
    }

    // From CDH5_4_0, turning SSL on makes both the keystore file and the keystore password
    // required.
    if (getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      validators.add(ConditionallyRequiredConfigsValidator
          .builder(getServiceDataProvider(),
              SolrParams.SOLR_HTTPS_KEYSTORE_FILE,
              "keystore_file_required_for_ssl_validator",
              SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
          .ifOtherParamEquals(SolrParams.SOLR_USE_SSL, true)
          .build());

      validators.add(ConditionallyRequiredConfigsValidator
          .builder(getServiceDataProvider(),
              SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD,
              "keystore_password_required_for_ssl_validator",
              SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
          .ifOtherParamEquals(SolrParams.SOLR_USE_SSL, true)
          .build());
    }

    // The ZooKeeper znode and the HDFS data directory are checked for uniqueness for the SOLR
    // service type, for every release.
    validators.add(new UniqueConfigValidator(SolrParams.ZOOKEEPER_ZNODE, SERVICE_TYPE));
    validators.add(new UniqueConfigValidator(SolrParams.HDFS_DATA_DIR, SERVICE_TYPE));

    // From CDH5_5_0 the LDAP rules apply. failIfTargetParamPositive makes a rule fail when its
    // target is set while its condition holds. For example, LDAP enabled with authentication
    // "simple" breaks the Kerberos rule. warnOnly rules report but do not block.
    if (getVersion().atLeast(CdhReleases.CDH5_5_0)) {
      // If we are enabling LDAP auth the authentication type should be Kerberos
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_ENABLE_LDAP_AUTH,
          "solr_ldap_kerberos_validator",
          "message.solr.ldapvalidator.kerberos_required")
          .ifOtherParamNotEquals(SolrParams.SOLR_SECURE_AUTHENTICATION,
              Authentication.AUTHENTICATION_TYPES.kerberos.name())
          .failIfTargetParamPositive()
          .build());

      // If we are using LDAP auth, we should always enable TLS
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_ENABLE_LDAP_AUTH,
          "solr_ldap_tls_validator",
          "message.solr.ldapvalidator.client_cleartext_passwords")
          .ifOtherParamEquals(SolrParams.SOLR_USE_SSL, false)
          .failIfTargetParamPositive()
          .warnOnly()
          .build());

      // If using LDAP authentication, the LDAP URI should be specified
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_LDAP_URI,
          "solr_ldap_uri_empty_validator",
          "message.solr.ldapvalidator.ldap_uri_empty")
          .ifOtherParamEquals(SolrParams.SOLR_ENABLE_LDAP_AUTH, true)
          .build());

      // If using LDAP authentication, we can specify LDAP Basedn or LDAP Bind Domain:
      // but only one
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_LDAP_BASEDN,
          "solr_ldap_basedn_or_binddomain_validator",
          "message.solr.ldapvalidator.ldap_basedn_binddomain_excl")
          .ifOtherStringParamNotEmpty(SolrParams.SOLR_LDAP_BIND_DOMAIN)
          .failIfTargetParamPositive()
          .build());

      // If using LDAP authentication, we should specify
      // LDAP Basedn or LDAP Bind Domain
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_LDAP_BIND_DOMAIN,
          "solr_ldap_basedn_or_binddomain_required_validator",
          "message.solr.ldapvalidator.ldap_basedn_binddomain")
          .condition(ConditionalEvaluator.and(
              ConditionalEvaluator.paramEvaluatesToValue(SolrParams.SOLR_ENABLE_LDAP_AUTH, true),
              ConditionalEvaluator.isNullOrEmpty(SolrParams.SOLR_LDAP_BASEDN)))
          .build());

      // If using LDAP authentication, and LDAP URI is specified for LDAPS
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_LDAP_ENABLE_STARTTLS,
          "solr_ldap_tls_validator",
          "message.solr.ldapvalidator.tls_and_ldaps")
          .condition(ConditionalEvaluator.and(
              ConditionalEvaluator.paramEvaluatesToValue(SolrParams.SOLR_ENABLE_LDAP_AUTH, true),
              ConditionalEvaluator.paramMatchesExpression(
                  SolrParams.SOLR_LDAP_URI,
                  "ldaps://.*")))
          .failIfTargetParamPositive()
          .build());

      // If using LDAP authentication, if LDAP URI is specified for cleartext LDAP
      validators.add(ConditionallyRequiredConfigsValidator.builder(
          getServiceDataProvider(),
          SolrParams.SOLR_LDAP_ENABLE_STARTTLS,
          "solr_ldaps_or_tls_validator",
          "message.solr.ldapvalidator.ldap_cleartext_passwords")
          .condition(ConditionalEvaluator.and(
              ConditionalEvaluator.paramEvaluatesToValue(SolrParams.SOLR_ENABLE_LDAP_AUTH, true),
              ConditionalEvaluator.paramMatchesExpression(
                  SolrParams.SOLR_LDAP_URI,
                  "ldap://.*")))
          .warnOnly()
          .build());
    }

    // From CDH7_0_0 the Ranger policy cache and audit paths are checked for uniqueness with the
    // conditional variant of the validator.
    if (getVersion().atLeast(CdhReleases.CDH7_0_0)) {
      validators.add(new UniqueConfigConditionalValidator(SolrParams.RANGER_POLICY_CACHE_DIR, SERVICE_TYPE));
      validators.add(new UniqueConfigConditionalValidator(SolrParams.RANGER_AUDIT_HDFS_PATH, SERVICE_TYPE));
      validators.add(new UniqueConfigConditionalValidator(SolrParams.RANGER_AUDIT_HDFS_SPOOL, SERVICE_TYPE));
      validators.add(new UniqueConfigConditionalValidator(SolrParams.RANGER_AUDIT_SOLR_SPOOL, SERVICE_TYPE));
    }

    // Both gates must hold: a release of at least CDH5_8_0, and the release must support the
    // Sentry switch.
    if (getVersion().atLeast(CdhReleases.CDH5_8_0) && SolrParams.SENTRY_ENABLED.supportsVersion(getVersion())) {
      validators.add(SentryServiceHandler.makeSentryPolicyFilesValidator(
          getServiceDataProvider(), SolrParams.SENTRY_ENABLED));
    }

    // Added for every release. It checks the Ranger switch against the Ranger dependency and
    // reports the given message key.
    validators.add(new ServiceHookValidator(
        SolrParams.RANGER_AUTHORIZATION_ENABLE, SolrParams.RANGER,
        "message.ranger.hook.validationError", "ranger_hook_validator"));

    return validators;
  }

  /**
   * Returns the map built in the constructor, not a copy.
   */
  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Only Solr server roles feed primary status links; gateway roles are left out.
    return service.getRolesWithType(RoleNames.SOLR_SERVER.name());
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns an unmodifiable view, so an entry present in both sets appears once and
    // later changes to either set show through.
    return Sets.union(SolrParams.SERVICE_PARAMS, proposed);
  }

  @Override
  public List<String> getRequiredParcelTags() {
    // A Solr deployment needs parcels tagged both "cdh" and "solr".
    return ImmutableList.of("cdh", "solr");
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    // Parcels tagged "solr-plugin" are accepted but not required.
    return ImmutableList.of("solr-plugin");
  }

  /**
   * The connector comes from this service or from its dependency. StringUtils.isEmpty treats null
   * and "" alike, so a missing default filesystem counts as empty and the HDFS home-directory step
   * is skipped.
   */
  private boolean isDefaultFSEmpty(DbService solr) {
    ServiceHandlerRegistry shr = getServiceDataProvider().getServiceHandlerRegistry();
    DfsConnector dfsConnector =
        ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr, solr, DfsConnector.TYPE);
    return StringUtils.isEmpty(dfsConnector.getDefaultFS());
  }

  /**
   * Returns false without querying dependencies when the release does not support the Ranger
   * switch.
   */
  private boolean isRangerEnabled(DbService service) {
    if (!SolrParams.RANGER_AUTHORIZATION_ENABLE.supportsVersion(service.getServiceVersion())) {
      return false;
    }

    // Uses the entity manager bound to the current context, so this must run where one is active.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> rangers =
        DependencyUtils.getDependentServicesOfType(em, getServiceDataProvider().getServiceHandlerRegistry(),
            service, "RANGER");
    // At most one Ranger dependency is allowed; two or more throw IllegalStateException from
    // getStepsBeforeStart.
    Preconditions.checkState(rangers.isEmpty() || rangers.size() == 1);
    return !rangers.isEmpty();
  }

  /**
   * Credentials are needed when the DFS connector dependency needs them, or when this service
   * itself uses Kerberos.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.dependencyRequiresCredentials(service, this, SolrParams.DFS_CONNECTOR, cmfEM)
        || requiresAuthentication(service);
  }

  /**
   * True only when the authentication setting is exactly "kerberos"; any other value, or a value
   * that fails to parse, yields false.
   */
  public boolean requiresAuthentication(DbService service) {
    try {
      return Authentication.AUTHENTICATION_TYPES.kerberos.name().equals(
          SolrParams.SOLR_SECURE_AUTHENTICATION.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion()));
    } catch (ParamParseException e) {
      return false;
    }
  }

  /**
   * Builds a connection string from the ZooKeeper server roles' hosts and client ports, joined by
   * commas, with the znode appended. For example, "zk1:2181,zk2:2181" and znode "/solr" give
   * "zk1:2181,zk2:2181/solr".
   */
  public String getSolrServiceZnode(DbService solr) throws DaemonRoleHandler.ProcessSupplierException {

    DbService zk = null;
    // A config parse failure is rethrown unchecked rather than returned as null, so callers never
    // receive a partial string.
    try {
      zk = SolrParams.ZOOKEEPER.extractFromStringMap(solr.getServiceConfigsMap(), solr.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    String zkQuorumString = ConfigEvaluatorHelpers.getHostPortForRoles(
        zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name()),
        ZooKeeperParams.CLIENT_PORT, getServiceDataProvider(), ",", false);
    // The znode is concatenated directly onto the quorum string with no separator added, so its
    // value supplies any leading slash.
    String znode = null;
    try {
      znode = SolrParams.ZOOKEEPER_ZNODE.extractFromStringMap(solr.getServiceConfigsMap(), solr.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    return zkQuorumString + znode;
  }

  /**
   * Package-private so other classes in this package can reach the gateway handler.
   */
  GatewayRoleHandler getGatewayRoleHandler() {
    return gatewayRoleHandler;
  }

  /**
   * The Solr client-config handler built in the constructor.
   */
  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    // A LinkedHashMap copy keeps the handler order and leaves the immutable map untouched;
    // removing the gateway means the add wizard offers only the server role.
    Map<String, RoleHandler> wizardRoleHandlers = Maps.newLinkedHashMap(roleHandlers);
    wizardRoleHandlers.remove(RoleNames.GATEWAY.name());
    return wizardRoleHandlers.values();
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service) throws CmdWorkCreationException {

    // One context is shared by every step-order entry built below.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(getServiceDataProvider(), service, null);

    // SolrInit waits for the ZooKeeper service start, while both HDFS-related steps wait for the
    // dependency DFS start.
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnZkStart = ImmutableSet.of(
        getServiceStartCmdStepLocator("ZOOKEEPER"));
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnDfsStart = ImmutableSet.of(
        getDependencyDfsStartCmdStepLocator(service));
    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnSolrStart = ImmutableSet.of(
        getServiceStartCmdStepLocator(service));

    // Always included, whatever the filesystem or Ranger setup.
    CmdStep createSolrInitStep = CmdStep.of(
        ExecSvcCmdWork.of(service, "SolrInit", SvcCmdArgs.of()),
        MessageWithArgs.of("message.first_run.step.init_solr"));

    // Holds at least the SolrInit entry; the two optional entries below may add up to two more.
    ImmutableMap.Builder builder = ImmutableMap.<CmdStepOrderInfo, CmdStep>builder()
        .put(new CmdStepOrderInfo(ctx, SOLR_INIT_STEP_LOC, dependOnZkStart), createSolrInitStep);

    // The home-directory step is added only when a default filesystem is configured.
    if (!isDefaultFSEmpty(service)) {
      CmdStep createSolrHdfsHomeDirStep = CmdStep.of(
          ExecSvcCmdWork.of(service, "CreateSolrHdfsHomeDir", SvcCmdArgs.of()),
          MessageWithArgs.of("message.first_run.step.create_solr_hdfs_home_dir"));

      builder.put(new CmdStepOrderInfo(ctx, CREATE_HOME_DIR_STEP_LOC, dependOnDfsStart), createSolrHdfsHomeDirStep);
    }

    // The audit-directory step also waits for DFS start, since both HDFS-related steps share the
    // same dependency set.
    if (isRangerEnabled(service)) {
      builder.put(new CmdStepOrderInfo(ctx, CREATE_RANGER_AUDIT_DIR_STEP_LOC, dependOnDfsStart),
          CmdStep.of(ExecSvcCmdWork.of(service, "RangerPluginCreateAuditDir", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
    }

    return builder.build();
  }

  /**
   * Enabling Kerberos changes exactly one setting: the authentication type becomes "kerberos".
   */
  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService solr) {
    return ImmutableMap.<ParamSpec, String>of(
        SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
  }

  /**
   * Names the template used for the environment safety valve.
   */
  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "solr_env_safety_valve";
  }

  /**
   * Boolean.TRUE.equals treats a null value like false; a parse failure also returns false, so
   * HTTPS is required only when SSL is explicitly true.
   */
  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM) {
    try {
      return Boolean.TRUE.equals(SolrParams.SOLR_USE_SSL.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion()));
    } catch (ParamParseException e) {
      return false;
    }
  }

  /**
   * Factory tied to the "SOLR" type; each call builds a new handler for the given release and
   * provider.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null) {
    @Override
    public ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp) {
      return new SolrServiceHandler(sdp, release);
    }
  };

  /**
   * A new exporter is built on each call.
   */
  @Override
  public SdxExporter getSdxExporter(DbService service) {
    return new SolrSdxExporter(getServiceDataProvider());
  }

  /**
   * Uses the generic importer; no Solr-specific import logic is applied.
   */
  @Override
  public SdxImporter getSdxImporter(DbService service) {
    return new SimpleSdxImporter(getServiceDataProvider());
  }

  /**
   * Inner class, so each exporter is bound to an enclosing handler. It passes the server role
   * type, scheme "http", the template names for the HTTP port, HTTPS port and SSL switch, an empty
   * list, and a one-element list holding the znode template name.
   */
  class SolrSdxExporter extends AbstractSdxExporter {
    protected SolrSdxExporter(ServiceDataProvider sdp) {
      super(sdp, RoleNames.SOLR_SERVER.name(), "http",
          SolrParams.SOLR_HTTP_PORT.getTemplateName(),
          SolrParams.SOLR_HTTPS_PORT.getTemplateName(),
          SolrParams.SOLR_USE_SSL.getTemplateName(),
          ImmutableList.<String>of(),
          ImmutableList.of(SolrParams.ZOOKEEPER_ZNODE.getTemplateName()));
    }
  }
}
