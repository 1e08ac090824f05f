/*
 * Supplies the Hive Metastore role's behaviour: version-gated role commands, process environment
 * flags, configuration validators, launch arguments, host resources, config file generators, the
 * derived metastore URI and extra Ranger paths. The constructor registers commands once, using the
 * service version read at construction. Most overrides start from what the base class or the
 * proposed sets provide and add to them, so base behaviour is kept. Environment and resource
 * methods tolerate failing dependency lookups by skipping that step. Argument and environment
 * building rethrows parse failures as unchecked exceptions.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role handler for the metastore; the minimum instance count and the object-store release range
 * are fixed for every instance.
 */
public class HiveMetastoreRoleHandler extends BaseHiveRoleHandler {

  private static final Logger LOG = LoggerFactory
      .getLogger(HiveMetastoreRoleHandler.class);

  /**
   * Release range handed to the base constructor; it is the same range object as
   * ObjectStoreMetadata.OBJECT_STORE_SUPPORTED, so both change together.
   */
  private static final Range<Release> REQUIRE_OBJSTORE_CREDS_VERSIONS =
      ObjectStoreMetadata.OBJECT_STORE_SUPPORTED;

  public HiveMetastoreRoleHandler(HiveServiceHandler serviceHandler,
      ServiceDataProvider serviceDataProvider) {
    super(serviceHandler, serviceDataProvider, REQUIRE_OBJSTORE_CREDS_VERSIONS);
    // Overrides the inherited minimum instance count after the base constructor has run, so this
    // role type requires at least one instance.
    minInstanceCount = 1;

    // Read once and reused by the version checks below, so the command set reflects the version at
    // construction time only.
    Release serviceVersion = serviceHandler.getVersion();
    addRoleCommands(new HiveMetastoreServerCommands.HiveMetatoolUpdateLocationCommand(this,
        serviceDataProvider));

    addRoleCommands(new HiveMetastoreServerCommands.HiveCreateMetastoreTablesCommand(this,
        serviceDataProvider));

    // The sys-db command is registered only for releases at or after its own SINCE release; older
    // services never offer it.
    if (serviceVersion.atLeast(HiveMetastoreServerCommands.HiveCreateSysDbCommand.SINCE)) {
      addRoleCommands(new HiveMetastoreServerCommands.HiveCreateSysDbCommand(this, serviceDataProvider));
    }

    addRoleCommands(new HiveMetastoreServerCommands.HiveUpgradeMetaStoreCommand(this, serviceDataProvider));

    // Same gating for the validate command, keyed on that command's SINCE release.
    if (serviceVersion.atLeast(HiveMetastoreServerCommands.HiveValidateMetastoreCommand.SINCE)) {
      addRoleCommand(new HiveMetastoreServerCommands.HiveValidateMetastoreCommand(this, serviceDataProvider));
    }
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(
    DbRole role, Map<String, Object> configData) {
    // Flags below are added on top of the base environment, so base entries with the same key are
    // overwritten.
    Map<String, String> env = super.getEnvironmentForConcreteRole(role, configData);
    try {
      // A null result means the service has no MapReduce/YARN dependency.
      DbService yarn = HiveParams.MAPREDUCE_YARN.extract(role.getService());
      // Without a MapReduce/YARN dependency and without HiveServer2,
      // run in HMS_ONLY mode.
      boolean hs2Absent = role.getService().
          getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name()).isEmpty();
      // Both conditions must hold: a service with YARN but no HiveServer2, or with HiveServer2 but
      // no YARN, does not get HMS_ONLY.
      if (hs2Absent && yarn == null) {
        env.put("HMS_ONLY", "true");
      }
      // Each jar flag is decided by its own condition, so either, both or neither may be set.
      if (HiveConfigFileDefinitions.SHOULD_ENABLE_DB_NOTIFICATION.checkCondition(
          serviceProvider, role.getService(), role, this, configData)) {
        env.put("INCLUDE_HIVE_HCATALOG_JAR", "true");
      }
      if (HiveConfigFileDefinitions.SHOULD_ENABLE_DB_NOTIFICATION_AND_KUDU_CONDITION.checkCondition(
          serviceProvider, role.getService(), role, this, configData)) {
        env.put("INCLUDE_KUDU_HIVE_JAR", "true");
      }
    } catch (DaemonRoleHandler.ProcessSupplierException | ConfigGenException e) {
      // MAPREDUCE_YARN might be a select supplier, if we fail in that case
      // then there is no dependent service.
    } catch (ParamParseException e) {
      // A parse failure is not tolerated here; it surfaces as an unchecked exception instead of a
      // partial environment.
      throw new RuntimeException(e);
    }

    // When a supplier or config-gen failure was caught, flags added before the failure remain and
    // later ones are skipped.
    return env;
  }

  /**
   * Name given to the warn-only validator built in getHmsDbNotificationValidator.
   */
  static public String HMS_DB_NOTIFICATION_VALIDATOR =
      "hive_metastore_db_notification_validator";

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The list from the base class is appended to directly, so it must be modifiable.
    List<Validator> validators = super.getAdditionalValidators();
    // Requires the maximum metastore thread count to be greater than or equal to the minimum; for
    // example max 100 with min 200 fails.
    validators.add(new RelativeValueValidator(
        serviceProvider,
        HiveParams.HIVE_METASTORE_MAX_THREADS,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
        HiveParams.HIVE_METASTORE_MIN_THREADS,
        "hive_metastore_min_max_threads_validator"));

    validators.add(new HiveHmsMaxMessageSizeValidator());

    Release version = getServiceHandler().getVersion();
    // Validators from here on depend on the service release, so older releases get fewer checks.
    if (HiveConfigFileDefinitions.RANGE_FOR_EMITTING_DB_NOTIFICATION_IN_LISTENER.
        contains(version)) {
      // Warn when db notification is enabled.
      validators.add(getHmsDbNotificationValidator(serviceProvider));
    }
    if (SentryServiceHandler.HA_SINCE.contains(version)) {
      // Flag db notification being disabled while Sentry is a dependency.
      validators.add(getSentryDbNotificationRequiredValidator(serviceProvider));
    }

    // Kudu-related validation is added only when the Kudu dependency parameter supports this
    // release.
    if (HiveParams.KUDU.supportsVersion(version)) {
      validators.add(hiveKuduNotificationListenerValidator(serviceProvider));
    }
    return validators;
  }

  /**
   * Produces only a warning, and only when the db-notification parameter is true.
   */
  @VisibleForTesting
  static ConditionalErrorParamSpecValidator getHmsDbNotificationValidator(
      ServiceDataProvider sdp) {
    return ConditionalErrorParamSpecValidator.builder(sdp,
        HiveParams.HIVE_ENABLE_DB_NOTIFICATION,
        HMS_DB_NOTIFICATION_VALIDATOR,
        HiveServiceHandler.I18nKeys.HMS_DB_NOTIFICATIONS_ENABLED.getKey())
        .ifOtherParamEquals(HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true)
        .warnOnly().build();
  }

  /**
   * Fires when the service depends on Sentry and db notification evaluates to false; unlike the
   * validator above it is not marked warn-only.
   */
  @VisibleForTesting
  static ConditionalErrorParamSpecValidator<Boolean>
    getSentryDbNotificationRequiredValidator(ServiceDataProvider sdp) {
    return ConditionalErrorParamSpecValidator.builder(sdp,
        HiveParams.HIVE_ENABLE_DB_NOTIFICATION,
        "hms_db_notification_req_by_sentry_validator",
        HiveServiceHandler.I18nKeys.HMS_DB_NOTIFICATIONS_REQUIRED_BY_SENTRY.
          getKey())
        .condition(ConditionalEvaluator.and(
            ConditionalEvaluator.serviceHasDependency(HiveParams.SENTRY),
            ConditionalEvaluator.paramEvaluatesToValue(
                HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false)))
        .build();
  }

  /**
   * Marks the db-notification parameter as required whenever the service has a Kudu dependency.
   */
  @VisibleForTesting
  static ConditionallyRequiredConfigsValidator<Boolean>
    hiveKuduNotificationListenerValidator(ServiceDataProvider sdp) {
    return ConditionallyRequiredConfigsValidator.builder(sdp,
      HiveParams.HIVE_ENABLE_DB_NOTIFICATION,
      "hms_db_notification_req_by_kudu_validator",
      HiveServiceHandler.I18nKeys.HMS_DB_NOTIFICATIONS_REQUIRED_BY_KUDU.
        getKey())
      .condition(ConditionalEvaluator.serviceHasDependency(HiveParams.KUDU))
      .build();
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveServiceHandler.RoleNames.HIVEMETASTORE;
  }

  @Override
  public List<String> getArguments(DbRole role) {
    try {
      // The port is parsed from the role's raw config map, interpreted against the service's
      // version.
      Long port = HiveParams.HIVE_METASTORE_PORT.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion());
      // Service version 3 takes the port without -p.
      if (3L == getServiceHandler().getServiceVersion().longValue()) {
        return ImmutableList.of("metastore",
            HiveParams.HIVE_METASTORE_PORT.toConfigFileString(port));
      } else {
        // For any other service version the port is passed with a flag, e.g. port 9083 yields the
        // arguments metastore, -p, 9083.
        return ImmutableList.of("metastore", "-p",
            HiveParams.HIVE_METASTORE_PORT.toConfigFileString(port));
      }
    } catch (ParamParseException e) {
      // A port that cannot be parsed aborts argument building with an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = new HostResources();
    Map<String, Object> props;
    try {
      // If configuration cannot be prepared, an empty HostResources is returned after logging, so
      // callers never get null.
      props = prepareConfiguration(role);
    } catch (RuntimeException e) {
      LOG.warn("Unable to generate host resources for " + role.getName(), e);
      return hr;
    }

    computePortResources(hr, role, props);
    addMemoryResource(hr, role, props);
    addHeapDumpDirectoryResource(hr, role, props);
    addStacksCollectionDirectoryResource(hr, role, props);

    // The metadata directory only needs to be configured if we are using
    // the embedded database
    String metastoreDir = null;
    // A parse failure here is only logged; the remaining log-dir and metrics resources are still
    // added.
    try {
      metastoreDir = HiveServiceHandler.getDerbyMetastoreDirIfRelevant(
          role.getService(), role);
    } catch (ParamParseException e) {
      LOG.warn("Unable to generate host resources for " + role.getName(), e);
    }
    if (null != metastoreDir) {
      hr.addPath(role, "Hive Metastore Directory", metastoreDir);
    }

    // Log directory is taken from the prepared properties, not from the raw role config.
    hr.addPath(role, "Hive Metastore Server Log Dir",
        HiveParams.HIVE_METASTORE_LOG_DIR.extract(props));

    addMetricsSampleFileLocationResourceIfNeeded(HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION,
      hr, role, props);

    return hr;
  }

  @Override
  public String getEnvironmentSafetyValveTemplateName() {
    return "hive_metastore_env_safety_valve";
  }

  @Override
  protected ParamSpec<String> getRoleLogDirParam() {
    return HiveParams.HIVE_METASTORE_LOG_DIR;
  }

  @Override
  protected StringParamSpec getRoleJavaOptsParam() {
    return HiveParams.HIVE_METASTORE_JAVA_OPTS;
  }

  @Override
  protected ObjectStoreAuthenticationTransform.EncryptionMode getSupportedObjectStoreMode(DbRole role) {
    return ObjectStoreAuthenticationTransform.EncryptionMode.HADOOP_CREDENTIAL_PROVIDER;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view of the metastore parameters and the proposed ones rather than a copy.
    return Sets.<ParamSpec<?>>union(HiveParams.HIVE_METASTORE_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Generators are collected in a local set and merged with the proposed set only at the end.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    // Add common hive configs
    cfgs.add(new XMLConfigFileGenerator(HiveConfigFileDefinitions.HIVE_SITE, "hive-site.xml"));

    // Releases at or after CDH 6.0.0 get a log4j2 properties file; earlier ones get the older
    // log4j file, never both.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH6_0_0)) {
      cfgs.add(new PropertiesConfigFileGenerator(HiveConfigFileDefinitions.LOG4J2_PROPERTIES,
          "hive-log4j2.properties"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(HiveConfigFileDefinitions.LOG4J_PROPERTIES,
          "hive-log4j.properties"));
    }
    // The keytab file name here matches the one given to the Ranger and Atlas builders below.
    cfgs.add(new KerberosKeytabGenerator("hive.keytab"));

    // sentry-site.xml is generated only from the Sentry handler's SINCE release onward.
    if (serviceHandler.getVersion().atLeast(SentryServiceHandler.SINCE)) {
      cfgs.add(new XMLConfigFileGenerator(HiveConfigFileDefinitions.SENTRY_SITE, "sentry-site.xml"));
    }

    // Ranger plugin generators are tied to the Ranger dependency and reuse the metastore's JKS
    // truststore parameters.
    RangerPluginConfigGenerators.BuildInfo info =
        new RangerPluginConfigGenerators.BuildInfo()
            .pluginType(RangerPluginParams.PluginType.HIVE)
            .enabledIfDependency(HiveParams.RANGER)
            .serviceType("HIVE")
            .roleType(HiveServiceHandler.RoleNames.HIVEMETASTORE)
            .keytabFile("hive.keytab")
            .cacheDir(HiveParams.RANGER_POLICY_CACHE_DIR)
            .auditHdfsPath(HiveParams.RANGER_AUDIT_HDFS_PATH)
            .auditHdfsSpool(HiveParams.RANGER_AUDIT_HDFS_SPOOL)
            .auditSolrSpool(HiveParams.RANGER_AUDIT_SOLR_SPOOL)
            .trustStoreFile(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_FILE_JKS)
            .trustStorePassword(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_PASSWORD_JKS)
            .useXForwardedIpaddress(HiveParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
            .useTrustedPoxyIpaddress(HiveParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
            .auditSafetyValve(HiveParams.RANGER_AUDIT_SAFETY_VALVE)
            .securitySafetyValve(HiveParams.RANGER_SECURITY_SAFETY_VALVE)
            .policymgrSSLSafetyValve(HiveParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE);

    RangerPluginConfigGenerators.addAll(info, "", cfgs);

    // Atlas hook generators follow the same pattern, keyed on the Atlas dependency.
    AtlasHookConfigGenerators.BuildInfo buildInfo =
        new AtlasHookConfigGenerators.BuildInfo()
        .hookType(AtlasHookParams.HookType.HIVE)
        .enabledIfDependency(HiveParams.ATLAS)
        .keytabFile("hive.keytab")
        .serviceType("HIVE")
        .roleType(HiveServiceHandler.RoleNames.HIVEMETASTORE)
        .trustStoreFile(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_FILE_JKS)
        .trustStorePassword(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_PASSWORD_JKS)
        .psApplicationPropertiesSafetyValve(HiveParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE);

    AtlasHookConfigGenerators.addAll(buildInfo, "", cfgs);


    // Returns a union view; entries present in both sets appear once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbRole role,
      CmfEntityManager cmfEM) throws DaemonRoleHandler.ProcessSupplierException,
      ConfigGenException {
    // Both arguments are checked up front so a null fails before any evaluation.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(cmfEM);

    CombinedEvaluator uriEvaluator = HiveConfigFileDefinitions.getMetastoreUriEvaluator();

    // The URI evaluator runs against the role's full resolved configuration from
    // HandlerUtil.getConfigs.
    List<EvaluatedConfig> configs =
        uriEvaluator.
            evaluateConfig(
                serviceProvider,
                role.getService(),
                role,
                this,
                HandlerUtil.getConfigs(
                    serviceProvider,
                    role.getService(),
                    role, this));

    // Exactly one evaluated config is accepted; zero or several results throw ConfigGenException.
    if (configs.size() != 1) {
      throw new ConfigGenException("Expected one config for metastore uri " +
          "got " + configs.size());
    }

    EvaluatedConfig config = configs.get(0);
    Map<String, String> ret = Maps.newHashMap();
    // The single evaluated value is exposed under the key hive.metastore.uri.
    ret.put("hive.metastore.uri", config.getValue());

    return ret;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    // Starts from the base resources and appends Ranger directories only when applicable.
    List<ResourceUnion> resources =
        super.makeResources(role, configData);

    DbService ranger = null;
    try {
      // A null result means no Ranger dependency, in which case no Ranger paths are added.
      ranger = HiveParams.RANGER.extract(role.getService());

      if (ranger != null) {
        // Three Ranger paths are added: the policy cache directory and the HDFS and Solr audit
        // spool directories.
        addResourcesForPathParamSpec(resources, role, configData,
            HiveParams.RANGER_POLICY_CACHE_DIR);
        addResourcesForPathParamSpec(resources, role, configData,
            HiveParams.RANGER_AUDIT_HDFS_SPOOL);
        addResourcesForPathParamSpec(resources, role, configData,
            HiveParams.RANGER_AUDIT_SOLR_SPOOL);
      }
    } catch (ParamParseException e) {
      // we failed on ranger, we will just skip it.
    }

    // On a parse failure the Ranger paths are skipped and the base resources are still returned.
    return resources;
  }
}
