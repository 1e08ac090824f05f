/*
 * Configures the Impala catalog daemon role, which must have exactly one instance. It is started
 * with "catalogd" and the name of its flag file. The handler adds an htpasswd validator and, from
 * CDH 7, a check that metastore event polling is consistent with Hive event settings. It builds
 * glog, core-dump, JVM and Sentry environment variables and defines log file naming. It generates
 * hive-site, log whitelist, gflag, keytab, htpasswd, optional sentry-site and Ranger plugin files,
 * and overlays HDFS and HBase client configs. Unlike the base class, it reports itself as
 * JVM-based.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.GflagConfigFileGenerator;
import com.wellerix.cmf.service.config.HtPasswordFileEvaluator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CatalogServerRoleHandler extends BaseImpalaRoleHandler {
  private static final String CATALOGSERVER_FLAG_FILE = "catalogserver_flags";
  public static final String CATALOGSERVER_LOG_FILE_PREFIX = "catalogd";

  CatalogServerRoleHandler(ImpalaServiceHandler impalaServiceHandler,
      ServiceDataProvider sdp) {
    super(impalaServiceHandler, sdp);
    // Setting both bounds to 1 requires exactly one catalog server per service.
    this.minInstanceCount = 1;
    this.maxInstanceCount = 1;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // The htpasswd validator is always added; the polling-interval validator is added only from
    // CDH 7.0.0.
    validators.add(new ImpalaWebserverHtpasswdValidator());

    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH7_0_0)) {
      validators.add(getValidatorForMetastoreEventPollingFrequency(serviceProvider));
    }
    return validators;
  }

  @VisibleForTesting
  static ConditionalErrorParamSpecValidator<Long> getValidatorForMetastoreEventPollingFrequency(
      ServiceDataProvider sdp) {
    // The condition holds when polling is on (interval at least 1) and Hive has either DB
    // notification or DML event firing off; for example, interval 2 with fire-events-for-DML false
    // matches, while interval 0 never matches.
    return ConditionalErrorParamSpecValidator.builder(sdp,
        ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL,
        "hms_event_polling_interval_s_validator",
        ImpalaServiceHandler.I18nKeys.HMS_EVENT_POLLING_INTERVAL.getKey())
        .condition(ConditionalEvaluator.and(
            ConditionalEvaluator.paramAtLeast(ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL, 1L),
            ConditionalEvaluator.or(
              ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false),
              ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_FIRE_EVENTS_FOR_DML, false)
            )
        ))
        .build();
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return ImpalaServiceHandler.RoleNames.CATALOGSERVER;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    // These become the first script arguments; the base class appends the debug-build flag after
    // them.
    return ImmutableList.of("catalogd", CATALOGSERVER_FLAG_FILE);
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    // getDfsCcTransform returns a new builder on each call, so adding the object store transform
    // here does not affect other roles.
    ConfigFilesTransformBuilder dfsTransform = BaseImpalaRoleHandler.getDfsCcTransform();
    dfsTransform.custom(new ObjectStoreAuthenticationTransform(
        ObjectStoreAuthenticationTransform.EncryptionMode.HADOOP_CREDENTIAL_PROVIDER));
    // ImmutableMap.Builder.build throws on duplicate keys, so the parent map must not already
    // contain HBASE or DFS_CONNECTOR.
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>builder()
        .putAll(super.getTypesForDependencyClientConfigs(service, role))
        .put(ImpalaParams.HBASE, BaseImpalaRoleHandler.getHBaseCcTransform())
        .put(ImpalaParams.DFS_CONNECTOR, dfsTransform).build();
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return ImpalaParams.CATALOGSERVER_HTTP_PORT;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return CATALOGSERVER_LOG_FILE_PREFIX + ".INFO";
  }

  @Override
  public String getLogFileNameSearchPattern(DbRole role) {
    // A name like "catalogd.h.log.INFO.2" fits this pattern, but plain "catalogd.INFO" does not,
    // because the pattern needs ".INFO." followed by one more character.
    return CATALOGSERVER_LOG_FILE_PREFIX + "\\..*\\.INFO\\..";
  }

  @Override
  public boolean isLogFileBelongsToRole(DbRole role, String logFileName) {
    Preconditions.checkNotNull(logFileName);
    // Only the prefix is checked, so the current log, rotated logs and any other file starting
    // with "catalogd" all count as this role's logs.
    return logFileName.startsWith(CATALOGSERVER_LOG_FILE_PREFIX);
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    String logBufferLevel =
        ImpalaParams.CATALOGSERVER_LOG_BUF_LEVEL.extractToConfigFileString(configData);
    env.put(LOG_BUFFER_LEVEL, logBufferLevel);
    String logLevel = ImpalaParams.CATALOGSERVER_LOG_THRESHOLD.extract(configData);
    // Converts the log4j threshold through the shared table, for example WARN becomes "1" and
    // DEBUG becomes "0"; a level missing from the table puts null.
    env.put(LOG_LEVEL, log4jLevelToGlogLevel.get(logLevel));
    String verboseLogLevel =
        ImpalaParams.CATALOGSERVER_VERBOSE_LOG_LEVEL.extractToConfigFileString(configData);
    env.put(VERBOSE_LOG_LEVEL, verboseLogLevel);
    String maxLogSize =
        ImpalaParams.CATALOGSERVER_MAX_LOG_SIZE.extractToConfigFileString(configData);
    env.put(MAX_LOG_SIZE, maxLogSize);

    Boolean enableCoreDump = ImpalaParams.IMPALA_ENABLE_CORE_DUMP.extract(configData);
    // Core dump variables are set only when the setting is explicitly true; null counts as off.
    if (enableCoreDump != null && enableCoreDump) {
      env.put(ENABLE_CORE_DUMP, "true");
      String coreDumpDir =
          ImpalaParams.CATALOGSERVER_CORE_DUMP_DIR.extractToConfigFileString(configData);
      env.put(CORE_DUMP_DIR, coreDumpDir);
    }

    // This must run before addSentryEnvVariables, which appends to JAVA_TOOL_OPTIONS; in the other
    // order, this put would overwrite the Sentry flag.
    env.put(JAVA_TOOL_OPTIONS_STR, HadoopCommonHelpers.makeJavaOpts(
        ImpalaParams.CATALOGSERVER_JAVA_HEAPSIZE,
        ImpalaParams.CATALOGSERVER_JAVA_OPTS,
        getHeapDumpFile(role),
        configData,
        this,
        role,
        role.getService(),
        serviceProvider));

    addSentryEnvVariables(env, role, configData);
    return env;
  }

  @Override
  public String getKillScriptPath() {
    return "{{AGENT_COMMON_DIR}}/../impala/catalogd_killparent.sh";
  }

  @Override
  protected boolean showStatusLink(Map<String, Object> configData) {
    return ImpalaParams.CATALOGSERVER_ENABLE_WEB_SERVER.extract(configData);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view of the catalog server parameters and the proposed set.
    return Sets.union(ImpalaParams.CATALOGSERVER_PARAMS, proposed);
  }

  @Override
  public PathParamSpec getCertLocationParam(DbRole role) {
    return ImpalaParams.CATALOGSERVER_WEBSERVER_SSL_CERT;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // The role's generators are collected in a fresh set and then unioned with the proposed
    // generators on return.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(ImpalaConfigFileDefinitions.HIVE,
        "hive-conf/hive-site.xml"));

    cfgs.add(new TextConfigFileGenerator(ImpalaConfigFileDefinitions.IMPALAD_LOG_WHITELIST,
        "log-whitelist.json"));

    List<GenericConfigEvaluator> evals = Lists.newArrayList();
    evals.addAll(ImpalaConfigFileDefinitions.CATALOGSERVER_EVALUATORS);
    evals.addAll(ImpalaConfigFileDefinitions.CATALOGSERVER_SV_EVALUATORS);

    // Writes the gflag file to "impala-conf/catalogserver_flags", the same name passed to the
    // start script in getArguments.
    cfgs.add(new GflagConfigFileGenerator(evals,
        String.format("%s/%s", CONF_DIR_PREFIX, CATALOGSERVER_FLAG_FILE)));

    cfgs.add(new KerberosKeytabGenerator("impala.keytab"));

    HtPasswordFileEvaluator htPasswdEval = new HtPasswordFileEvaluator(
        ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_USER,
        ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_PASSWD);
    // Builds the password file from the web server user and password parameters at the shared
    // "impala-conf/.htpasswd" path.
    cfgs.add(new TextConfigFileGenerator(htPasswdEval, HTPASSWORD_FILE));

    // sentry-site.xml is generated only when the service version is at least the Sentry release.
    if (serviceHandler.getVersion().atLeast(SentryServiceHandler.SINCE)) {
      cfgs.add(new XMLConfigFileGenerator(ImpalaConfigFileDefinitions.SENTRY_SITE,
          String.format("%s/%s", CONF_DIR_PREFIX, "sentry-site.xml")));
    }

    // Uses the Ranger Hive plugin type, enabled by the RANGER dependency; it uses the same
    // impala.keytab as above and the same cache and spool directories that addDefaultResources
    // registers.
    RangerPluginConfigGenerators.BuildInfo info = new RangerPluginConfigGenerators.BuildInfo()
        .pluginType(RangerPluginParams.PluginType.HIVE)
        .enabledIfDependency(ImpalaParams.RANGER)
        .keytabFile("impala.keytab")
        .serviceType("IMPALA")
        .roleType(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
        .cacheDir(ImpalaParams.RANGER_POLICY_CACHE_DIR)
        .auditHdfsPath(ImpalaParams.RANGER_AUDIT_HDFS_PATH)
        .auditHdfsSpool(ImpalaParams.RANGER_AUDIT_HDFS_SPOOL)
        .auditSolrSpool(ImpalaParams.RANGER_AUDIT_SOLR_SPOOL)
        .useXForwardedIpaddress(ImpalaParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
        .useTrustedPoxyIpaddress(ImpalaParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
        .auditSafetyValve(ImpalaParams.RANGER_AUDIT_SAFETY_VALVE)
        .securitySafetyValve(ImpalaParams.RANGER_SECURITY_SAFETY_VALVE)
        .policymgrSSLSafetyValve(ImpalaParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE)
        .trustStoreFile(ImpalaParams.RANGER_TRUSTSTORE_FILE)
        .trustStorePassword(ImpalaParams.RANGER_TRUSTSTORE_PASSWORD);
    // The Ranger plugin files are generated under "hadoop-conf" and added to cfgs.
    RangerPluginConfigGenerators.addAll(info, "hadoop-conf", cfgs);

    return Sets.union(cfgs, proposed);
  }

  @Override
  public boolean isJVMBased() {
    // Overrides the base value of false, which matches the JVM heap and options this role sets in
    // JAVA_TOOL_OPTIONS.
    return true;
  }
}
