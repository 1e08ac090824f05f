package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Role handler for HiveServer2, the Thrift/JDBC endpoint of Hive. The Hive on Tez, LLAP and Hive
 * execution services reuse it with their own role types, parameters and hive-site evaluators.
 */
public class HiveServer2RoleHandler extends BaseHiveRoleHandler {

  /** From this release HiveServer2 places queries by the fair scheduler rules of the cluster. */
  public static final Release IMPORT_FAIR_SCHEDULER_RULES_SINCE = CdhReleases.CDH5_8_0;

  /** Releases whose jobs need the object store credentials handed on by HiveServer2. */
  public static final Range<Release> REQUIRE_OBJSTORE_CREDS_VERSIONS =
      ObjectStoreMetadata.OBJECT_STORE_SUPPORTED;

  /** File name, in the process directory, of the job credential store HiveServer2 uploads. */
  static final String JOB_CREDSTORE_FILE = "hs2-job-credstore.jceks";

  private static final String FAIR_SCHEDULER_FILE = "fair-scheduler.xml";

  public HiveServer2RoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceDataProvider) {
    super(serviceHandler, serviceDataProvider, REQUIRE_OBJSTORE_CREDS_VERSIONS);
    // Pools refreshes reach HiveServer2 only on releases that import the fair scheduler rules.
    if (serviceHandler.getVersion().atLeast(IMPORT_FAIR_SCHEDULER_RULES_SINCE)) {
      addRoleCommand(new HiveServer2RefreshCommand(serviceDataProvider));
    }
  }

  /**
   * With the metastore server bypassed, HiveServer2 opens an embedded Derby metastore itself, so
   * its directory is a resource of the host too.
   */
  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = super.computeHostResources(role);
    try {
      String metastoreDir =
          HiveServiceHandler.getDerbyMetastoreDirIfRelevant(role.getService(), role);
      if (metastoreDir != null) {
        hr.addPath(role, "Hive Metastore Directory", metastoreDir);
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    return hr;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveServiceHandler.RoleNames.HIVESERVER2;
  }

  @Override
  public List<String> getArguments(DbRole role) {
    return ImmutableList.of("hiveserver2");
  }

  /** The evaluators of this role's hive-site.xml. */
  protected List<GenericConfigEvaluator> getHiveSiteEvaluators() {
    return HiveConfigFileDefinitions.HIVE_SITE;
  }

  /** The parameters whose change makes a running HiveServer2 reload its config files. */
  protected ParamSpec<?>[] getTriggers() {
    return new ParamSpec<?>[] {
      HiveParams.NAVIGATOR_COLLECTION_ENABLED, HiveParams.NAVIGATOR_EVENT_FILTER,
      HiveParams.NAVIGATOR_EVENT_TRACKER, HiveParams.NAVIGATOR_QUEUE_POLICY,
      HiveParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, HiveParams.HIVE_AUDIT_LOG_DIR,
      HiveParams.HIVE_MAX_AUDIT_LOG_FILE_SIZE, HiveParams.HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP
    };
  }

  @Override
  protected ParamSpec<String> getRoleLogDirParam() {
    return HiveParams.HS2_LOG_DIR;
  }

  @Override
  protected StringParamSpec getRoleJavaOptsParam() {
    return HiveParams.HS2_JAVA_OPTS;
  }

  @Override
  protected ObjectStoreAuthenticationTransform.EncryptionMode getSupportedObjectStoreMode(
      DbRole role) {
    // Like WebHCat: plain-text keys in unsecure mode, none (concealed) in secure mode.
    return ObjectStoreAuthenticationTransform.EncryptionMode.PLAIN_TEXT;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    return getPrincipalPrefixes(serviceVersion, role, HiveParams.HS2_WEBUI_PORT);
  }

  /**
   * The Hive principal, plus the HTTP principal of the SPNEGO-protected web UI on releases that
   * have the given web UI port.
   */
  protected Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role,
      PortNumberParamSpec webUIPort) {
    Map<String, String> prefixes = Maps.newHashMap(super.getPrincipalPrefixes(serviceVersion, role));
    if (webUIPort.supportsVersion(role.getService().getServiceVersion())) {
      prefixes.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    }
    return prefixes;
  }

  @Override
  public Map<String, String> getRequiredPrincipals(DbRole role, String instanceOverride) {
    Map<String, String> principals = super.getRequiredPrincipals(role, instanceOverride);
    // Clients that connect through the load balancer ask for a ticket of its host.
    addRequiredPrincipalsWithLoadBalancer(principals, role, HiveParams.HS2_LOAD_BALANCER);
    return principals;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return getWebUIHttpPortParam(HiveParams.HS2_WEBUI_PORT);
  }

  /** The given web UI port, or null on releases without the web UI. */
  protected PortNumberParamSpec getWebUIHttpPortParam(PortNumberParamSpec webUIPort) {
    return webUIPort.supportsVersion(serviceHandler.getVersion()) ? webUIPort : null;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = super.getEnvironmentForConcreteRole(role, configData);
    try {
      if (HiveConfigFileDefinitions.HIVE_ON_SPARK_CONDITION.checkCondition(
          serviceProvider, role.getService(), role, this, configData)) {
        env.put("SPARK_ON_YARN", "true");
      }
    } catch (DaemonRoleHandler.ProcessSupplierException | ConfigGenException e) {
      // The Spark dependency cannot be resolved: Hive on Spark stays off.
    }
    addJobCredstoreEnvironment(role, configData, env);
    // The truststore that HiveServer2 trusts TLS servers by, as JVM options.
    StringBuilder trustStoreOpts = new StringBuilder();
    HadoopCommonHelpers.addTrustStoreParams(trustStoreOpts,
        AutoTLSPathParamSpecEvaluator.getOverriddenPath(HiveParams.HS2_TRUSTSTORE_FILE, configData),
        AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
            HiveParams.HS2_TRUSTSTORE_PASSWORD, configData));
    if (trustStoreOpts.length() > 0) {
      env.put(HIVE_JVM_OPTS_CMD_VAR, trustStoreOpts.toString());
    }
    return env;
  }

  /**
   * When the jobs of this HiveServer2 need object store keys that are distributed securely, the
   * role uploads its job credential store: its password, the local file and the HDFS destination
   * (the file name of the configured location, under the process user's credstore directory).
   */
  private void addJobCredstoreEnvironment(DbRole role, Map<String, Object> configData,
      Map<String, String> env) {
    if (!requiresObjectStoreCredentials) {
      return;
    }
    String location = HiveParams.HS2_JOB_CREDSTORE_LOCATION.extract(configData);
    String password = HiveParams.HS2_JOB_CREDSTORE_PASSWORD.extract(configData);
    if (location == null || location.isEmpty() || password == null || password.isEmpty()) {
      return;
    }
    ObjectStoreConnector objectStore = DependencyUtils.createDependencyConnectorFromChain(
        role.getService(), serviceProvider.getServiceHandlerRegistry(),
        CmfEntityManager.currentCmfEntityManager(), ObjectStoreConnector.CONNECTOR_TYPE);
    if (objectStore == null || !objectStore.isSecurityServiceRequired()) {
      return;
    }
    String fileName = location.substring(location.lastIndexOf('/') + 1);
    env.put("HIVE_JOB_CREDSTORE_PASSWORD", password);
    env.put("HIVE_JOB_CREDSTORE_SRC", JOB_CREDSTORE_FILE);
    env.put("HIVE_JOB_CREDSTORE_DEST",
        String.format("/user/%s/cm-credstores/%s", getProcessUser(configData), fileName));
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.<ParamSpec<?>>union(HiveParams.HS2_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    Release version = serviceHandler.getVersion();

    cfgs.add(new XMLConfigFileGenerator(getHiveSiteEvaluators(), "hive-site.xml"));
    if (version.atLeast(CdhReleases.CDH6_0_0)) {
      cfgs.add(new PropertiesConfigFileGenerator(
          HiveConfigFileDefinitions.LOG4J2_PROPERTIES_HIVESERVER2, "hive-log4j2.properties"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(
          HiveConfigFileDefinitions.LOG4J_PROPERTIES_HIVESERVER2, "hive-log4j.properties"));
    }
    cfgs.add(new KerberosKeytabGenerator("hive.keytab"));

    if (version.atLeast(SentryServiceHandler.SINCE)) {
      cfgs.add(new XMLConfigFileGenerator(HiveConfigFileDefinitions.SENTRY_SITE,
          "sentry-site.xml"));
    }
    if (version.atLeast(IMPORT_FAIR_SCHEDULER_RULES_SINCE)) {
      cfgs.add(new TextConfigFileGenerator(HiveConfigFileDefinitions.FAIR_SCHED_XML,
          FAIR_SCHEDULER_FILE));
    }

    // Audit and lineage files, where the service has the Navigator parameters.
    Set<ParamSpec<?>> serviceParams = serviceHandler.getConfigSpec().getParams();
    if (serviceParams.contains(HiveParams.NAVIGATOR_COLLECTION_ENABLED)) {
      cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(
          HiveParams.NAVIGATOR_COLLECTION_ENABLED,
          HiveParams.NAVIGATOR_EVENT_FILTER,
          HiveParams.NAVIGATOR_EVENT_TRACKER,
          HiveParams.NAVIGATOR_QUEUE_POLICY,
          HiveParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          false,
          new ParamSpecEvaluator<>(HiveParams.HIVE_AUDIT_LOG_DIR),
          new ParamSpecEvaluator<>(HiveParams.HIVE_MAX_AUDIT_LOG_FILE_SIZE),
          new ParamSpecEvaluator<>(HiveParams.HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP)));
    }
    if (serviceParams.contains(HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED)) {
      cfgs.add(MgmtConfigFileDefinitions.navigatorLineageClientConfigGenerator(
          HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
          HiveParams.NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE));
    }
    return Sets.union(cfgs, proposed);
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> b = ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles());
    if (serviceHandler.getVersion().atLeast(IMPORT_FAIR_SCHEDULER_RULES_SINCE)) {
      b.add(FAIR_SCHEDULER_FILE);
    }
    return b.build();
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());
    Set<ParamSpec<?>> serviceParams = serviceHandler.getConfigSpec().getParams();
    ImmutableList.Builder<ParamSpec<?>> triggers = ImmutableList.builder();
    for (ParamSpec<?> trigger : getTriggers()) {
      if (serviceParams.contains(trigger) || getConfigSpec().getParams().contains(trigger)) {
        triggers.add(trigger);
      }
    }
    List<ParamSpec<?>> known = triggers.build();
    if (!known.isEmpty()) {
      culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this, RefreshConfigListener.Refreshable.CONFIGS,
          known.toArray(new ParamSpec<?>[0])));
    }
    return culs;
  }
}
