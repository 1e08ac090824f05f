/*
 * Builds the single LLAP proxy daemon process for the Hive LLAP service. makeProcess prepares the
 * role's configuration once and turns it into a DbProcess that runs hive/llap.sh as the configured
 * user and group, with generated config files, an environment and resources. The environment
 * exports LLAP sizing, naming, daemon options, the metrics path and Kerberos settings, and part of
 * the Kerberos settings is read from the YARN dependency service. Config generation adds a
 * hive-site.xml and a hive.keytab to the inherited generators, and client configs from the YARN
 * and Tez dependencies are reshaped through file transforms.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.common.KerberosAuthentication;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role handler for Hive LLAP Proxy
 */
public class HiveLlapProxyRoleHandler extends AbstractDaemonRoleHandler {

  // Fix user & group as hive
  static final String HIVE_USER = "hive";
  static final String HIVE_GROUP = "hive";
  private static final Logger LOG = LoggerFactory
      .getLogger(HiveLlapProxyRoleHandler.class);

  /**
   * Keys used by getCcTransform to name the files it overlays and duplicates in the YARN client
   * configuration.
   */
  protected static final String CORE_SITE_FILENAME = "core-site.xml";
  protected static final String HDFS_SITE_FILENAME = "hdfs-site.xml";

  public static final String HIVE_JVM_OPTS_CMD_VAR = "HADOOP_CLIENT_OPTS";

  public HiveLlapProxyRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceDataProvider) {
    super(serviceHandler, serviceDataProvider);

    // There is just 1 LlapProxy
    minInstanceCount = 1;
    maxInstanceCount = 1;
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.NONE;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Callers must pass an empty argument list; any argument makes Preconditions throw
    // IllegalArgumentException before anything is built.
    Preconditions.checkArgument(arguments.isEmpty());
    // One configuration snapshot feeds every setter below, so the user, group, environment, config
    // files and resources all come from the same values.
    Map<String, Object> configData = prepareConfiguration(role);

    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("hive/llap.sh");
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.setResources(makeResources(role, configData));
    process.initWithRole(role);
    return process;
  }

  /**
   * Always returns an empty list, which matches makeProcess rejecting any arguments.
   */
  protected List<String> getArguments(DbRole role) {
    return ImmutableList.of();
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // Each LLAP parameter is extracted from configData and exported as a string under that
    // parameter's template name.
    Map<String, String> env = Maps.newHashMap();
    // LLAP_DAEMON_COUNT
    Long llapDaemonCount = HiveLlapParams.LLAP_DAEMON_COUNT.extract(configData);
    env.put(HiveLlapParams.LLAP_DAEMON_COUNT.getTemplateName(),
        llapDaemonCount.toString());

    // EXECUTORS_PER_LLAP_DAEMON
    Long llapExecutorsCount =
        HiveLlapParams.EXECUTORS_PER_LLAP_DAEMON.extract(configData);
    env.put(HiveLlapParams.EXECUTORS_PER_LLAP_DAEMON.getTemplateName(),
        llapExecutorsCount.toString());

    // CACHE_PER_LLAP_DAEMON
    Long llapCachePerDaemon =
        HiveLlapParams.CACHE_PER_LLAP_DAEMON.extract(configData);
    env.put(HiveLlapParams.CACHE_PER_LLAP_DAEMON.getTemplateName(),
        llapCachePerDaemon.toString());

    // MEMORY_PER_LLAP_DAEMON
    Long llapMemoryPerDaemon =
        HiveLlapParams.MEMORY_PER_LLAP_DAEMON.extract(configData);
    // Convert from MB to bytes
    llapMemoryPerDaemon = llapMemoryPerDaemon * 1024 * 1024;
    // The exported value is in bytes, and the multiplication runs in long arithmetic. For example,
    // 4096 MB becomes 4096 * 1024 * 1024 = 4294967296 without int overflow.
    env.put(HiveLlapParams.MEMORY_PER_LLAP_DAEMON.getTemplateName(),
        llapMemoryPerDaemon.toString());

    // HEAP_PER_LLAP_DAEMON
    Long llapHeapPerDaemon =
        HiveLlapParams.HEAP_PER_LLAP_DAEMON.extract(configData);
    env.put(HiveLlapParams.HEAP_PER_LLAP_DAEMON.getTemplateName(),
        llapHeapPerDaemon.toString());

    // LLAP_APP_NAME
    String llapAppName = HiveLlapParams.LLAP_APP_NAME.extract(configData);
    env.put(HiveLlapParams.LLAP_APP_NAME.getTemplateName(), llapAppName);

    // LLAP_DAEMON_OPTS
    String llapDaemonOpts =
        HiveLlapParams.LLAP_DAEMON_OPTS.extract(configData);
    env.put(HiveLlapParams.LLAP_DAEMON_OPTS.getTemplateName(), llapDaemonOpts);

    // LLAP_METRICS_SAMPLE_FILE_LOCATION
    String metricsPath =
      HiveLlapParams.LLAP_METRICS_SAMPLE_FILE_LOCATION.extract(configData);
    // With no explicit metrics location configured, the default location computed for this role is
    // used, so the variable is always set.
    if (metricsPath == null) {
      metricsPath =
        MetricsSampleFileLocationEvaluator.
        getDefaultMetricsSampleFileLocation(this, role);
    }
    env.put(HiveLlapParams.LLAP_METRICS_SAMPLE_FILE_LOCATION.getTemplateName(),
      metricsPath);

    // Kerberos keytab file and dir
    env.put("hivellap_kerberos_keytab_file", "hive.keytab");
    env.put("hivellap_kerberos_keytab_dir", "file://" + retrieveKerberosStagingPathFromYarnConf(role));

    // Kerberos principal for LLAP daemon
    try {
      // The principal is the value of the first config entry produced by the LLAP daemon principal
      // evaluator for this role.
      String llapDaemonPrincipal = HiveLlapConfigFileDefinitions.
          llapDaemonPrincipalEvaluator.evaluateConfig(serviceProvider, role.getService(), role, this, configData)
          .stream().map(ec -> ec.getValue()).findFirst().get();
      env.put("hivellap_kerberos_principal", llapDaemonPrincipal);
    } catch (ConfigGenException e) {
      // On ConfigGenException the principal variable is left out of the environment and the
      // process is still built, with only an error logged.
      LOG.error("Could not retrieve kerberos principal value for LLAP daemon");
    }

    // Kerberized cluster support
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);

    return env;
  }

  /**
   * Finds the service this role depends on through the MAPREDUCE_YARN parameter and reads its LLAP
   * Kerberos staging path from it.
   */
  private String retrieveKerberosStagingPathFromYarnConf(DbRole role) {

    DependencyUtils.ServiceHandlerTuple<AbstractServiceHandler> tuple =
        DependencyUtils.getDependencyServiceAndHandler(role.getService(), serviceHandler,
            HiveLlapParams.MAPREDUCE_YARN, CmfEntityManager.currentCmfEntityManager());


    try {
      return YarnParams.LLAP_KERBEROS_STAGING_PATH.extract(tuple.service);
    } catch (ParamParseException e) {
      // A parse failure is not fatal: after this warning, the default value for the dependency
      // service's version is returned instead.
      LOG.warn("Could not figure out value of LLAP kerberos staging path.", e);
    }

    return YarnParams.LLAP_KERBEROS_STAGING_PATH.getDefaultValue(tuple.service.getServiceVersion());
  }

  @Override
  protected List<ResourceUnion> addDefaultResources(
      DbRole role,
      Map<String, Object> configData) {
    // This handler adds no default resources; it returns a new, mutable, empty list, and
    // makeResources contributes the concrete directories and ports.
    return Lists.newArrayList();
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    // Identifies this handler as the LLAPPROXY role of the Hive LLAP service.
    return HiveLlapServiceHandler.RoleNames.LLAPPROXY;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
                                           Map<String, Object> configData) {
    // Resources are appended to the inherited list in this order: OOM heap dump directory, stacks
    // directory, log directory (owned by the process user and group, with the log dir spec's
    // mode), then port resources.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // Add OOM Heap dump dir to the resources.
    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR));
    // Add stacks collection dir.
    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY));
    // Log dir
    resources.add(ResourcesUtil.newLogDirectoryResource(
        getLogDirParamSpec().extract(configData),
        getProcessUser(configData),
        getProcessGroup(configData),
        getLogDirParamSpec().getMode()));
    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view that combines the LLAP-specific daemon parameters with the proposed
    // ones.
    return Sets.union(HiveLlapParams.LLAP_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // Two generators are added on top of the proposed set: hive-site.xml built from the LLAP
    // definitions, and the hive.keytab that the environment points to.
    cfgs.add(new XMLConfigFileGenerator(HiveLlapConfigFileDefinitions.HIVE_SITE,
        "hive-site.xml"));
    cfgs.add(new KerberosKeytabGenerator("hive.keytab"));
    return Sets.union(cfgs, proposed);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(
      long serviceVersion, DbRole role) {
    // Maps the role principal key to the service's Kerberos principal name, giving a single-entry
    // map.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        serviceHandler.getKerberosPrincipalName(role.getService()));
  }

  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform>
      getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // Inherited entries come first, then YARN and Tez. ImmutableMap.Builder.build throws
    // IllegalArgumentException if the inherited map already holds either of these keys.
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform> builder()
        .putAll(super.getTypesForDependencyClientConfigs(service, role))
        .put(HiveParams.MAPREDUCE_YARN, getCcTransform(service.getServiceVersion()))
        .put(HiveLlapParams.TEZ, getTezTransform())
        .build();
  }

  /**
   * The YARN client configuration overlays core-site.xml with the Hive core-site definitions,
   * duplicates core-site.xml and drops ssl-client.xml. From CDH 6.2.0 on, hdfs-site.xml is
   * duplicated as well, so a 7.x service gets both duplicates.
   */
  private ConfigFilesTransformBuilder getCcTransform(Release serviceVersion) {
    ConfigFilesTransformBuilder yarnTransforms = ConfigFilesTransformBuilder.builder()
        .overlayConfigFile(CORE_SITE_FILENAME, HiveConfigFileDefinitions.CORE_SITE_XML)
        .duplicateFile(CORE_SITE_FILENAME, null)
        .excludeFilename(ImmutableSet.of("ssl-client.xml"));
    if (serviceVersion.atLeast(CdhReleases.CDH6_2_0)) {
      yarnTransforms.duplicateFile(HDFS_SITE_FILENAME, null);
    }
    return yarnTransforms;
  }

  /**
   * The Tez client configuration overlays tez-site.xml with the LLAP Tez definitions and drops
   * ssl-client.xml; the method is static and public so other code can reuse it.
   */
  public static ConfigFilesTransformBuilder getTezTransform() {
    return ConfigFilesTransformBuilder.builder()
        .overlayConfigFile("tez-site.xml", HiveLlapConfigFileDefinitions.TEZ_SITE_XML)
        .excludeFilename(ImmutableSet.of("ssl-client.xml"));
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = super.computeHostResources(role);
    Map<String, Object> props;
    // If preparing the configuration throws a RuntimeException, only the inherited host resources
    // are returned, without the metrics sample location, and a warning is logged.
    try {
      props = prepareConfiguration(role);
    } catch (RuntimeException e) {
      LOG.warn("Unable to generate host resources for " + role.getName(), e);
      return hr;
    }

    addMetricsSampleFileLocationResourceIfNeeded(HiveLlapParams.LLAP_METRICS_SAMPLE_FILE_LOCATION,
      hr, role, props);
    return hr;
  }
}
