/*
 * Defines the HBase region server role for the management framework: its start arguments,
 * validators, resource limits, environment, directories, generated config files and config-refresh
 * listeners. The framework calls each override with a role and its resolved configData map, and
 * each override extends the base handler's result instead of replacing it.
 * getComputedMaxDirectMemorySize derives the off-heap direct memory limit, which
 * getEnvironmentForConcreteRole puts into HBASE_REGIONSERVER_OPTS. The audit log directory links
 * three parts: makeResources marks it dynamic, the Navigator generator writes it to
 * navigator.client.properties, and a RESOURCES refresh listener reacts when it changes. The Ranger
 * dependency turns on both the Ranger directories and the Ranger plugin config files.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.BasicResourceManagementHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleCommissionCommands;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HBaseConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for hbase regionserver.
 *
 */
public class RegionServerRoleHandler extends BaseHbaseRoleHandler {

  /**
   * Every region server gets this same shared argument list, whatever the role.
   */
  private static final List<String> PROCESS_ARGS
      = Arrays.asList("regionserver", "start");

  public static final String REGIONSERVER_AUTHENTICATION_COPROCESSOR =
      "org.apache.hadoop.hbase.security.token.TokenProvider";

  public static final String REGIONSERVER_AUTHENTICATION_BULKLOAD_COPROCESSOR =
      "org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint";

  /**
   * At least one instance is required, and the role exposes graceful shutdown, region unload and
   * reload, decommission, recommission, and recommission-with-start commands.
   */
  RegionServerRoleHandler(HbaseServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    this.minInstanceCount = 1;

    this.addRoleCommands(new HbaseGracefulShutdownRegionServerCommand(this,
        serviceProvider),
        new HbaseRegionServerRegionMoverCommands
        .HbaseUnloadRegionServerCommand(
            serviceProvider),
        new HbaseRegionServerRegionMoverCommands
        .HbaseReloadRegionServerCommand(
            serviceProvider),
        new RoleCommissionCommands.RoleDecommissionCommand(this, serviceProvider),
        new RoleCommissionCommands.RoleRecommissionCommand(this, serviceProvider),
        new RoleCommissionCommands.RoleRecommissionWithStartCommand(this, serviceProvider)
    );
  }

  /**
   * Adds two warn-only validators to the base list. Because warnOnly is set, a met condition
   * produces a warning, not a hard error.
   */
  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();

    validators.add(new HBaseRegionServerRLimitFdsValidator());

    // The condition needs all four parts: the service version lies in [5.4.0, 5.4.9) or [5.5.0,
    // 5.5.2), the WAL provider is MULTIWAL, there are at least 2 WAL pipelines, and replication is
    // enabled. For example, 5.4.8 with multiwal, 2 pipelines and replication on meets it, but
    // 5.4.9 does not, because the ranges are half-open.
    validators.add(ConditionalErrorParamSpecValidator.builder(serviceProvider,
        HbaseParams.HBASE_REGIONSERVER_WAL_PROVIDER,
        "hbase_regionserver_multiwal_replication_validator",
        "config.common.validator" +
          ".hbase_regionserver_multiwal_replication_validator.warning")
            .condition(ConditionalEvaluator.and(
                ConditionalEvaluator.or(
                    ConditionalEvaluator.serviceVersionInRange(
                      Range.closedOpen(CdhReleases.CDH5_4_0,
                        CdhReleases.of(5, 4, 9))),
                    ConditionalEvaluator.serviceVersionInRange(
                      Range.closedOpen(CdhReleases.CDH5_5_0,
                        CdhReleases.of(5, 5, 2)))),
                ConditionalEvaluator.paramEvaluatesToValue(
                  HbaseParams.HBASE_REGIONSERVER_WAL_PROVIDER,
                    HbaseParams.WALProviders.MULTIWAL),
                ConditionalEvaluator.paramAtLeast(
                    HbaseParams.HBASE_REGIONSERVER_WAL_PIPELINES, 2L),
                ConditionalEvaluator.paramEvaluatesToValue(
                  HbaseParams.HBASE_ENABLE_REPLICATION, true)
                ))
                .warnOnly().build());

    // Applies only to services since CDH 5.8.0, and the condition holds when the global memstore
    // lower limit is at most 0.9.
    validators.add(ConditionalErrorParamSpecValidator.builder(serviceProvider,
        HbaseParams.HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT,
        "hbase_regionserver_global_memstore_lowerlimit_validator",
        "config.common.validator" +
          ".hbase_regionserver_memstore_lowerlimit_validator.warning")
        .condition(ConditionalEvaluator.and(
            ConditionalEvaluator.serviceVersionInRange(
                Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0),
            ConditionalEvaluator.paramAtMost(
              HbaseParams.HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT, 0.9)))
          .warnOnly().build());

    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HbaseServiceHandler.RoleNames.REGIONSERVER;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HbaseParams.HBASE_REGIONSERVER_INFO_PORT;
  }

  /**
   * The HTTPS lookup returns the same info-port parameter as the HTTP lookup, so both schemes
   * share one configured port.
   */
  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HbaseParams.HBASE_REGIONSERVER_INFO_PORT;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    return PROCESS_ARGS;
  }

  /**
   * navigator.client.properties is added so that it can be rewritten in place, which the CONFIGS
   * refresh listener in getConfigUpdateListeners relies on.
   */
  @Override
  public List<String> getRefreshableConfigFiles() {
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add("navigator.client.properties")
        .build();
  }

  /**
   * Copies the parent's limits into a mutable map and overrides or adds the file-descriptor limit.
   * It then returns an immutable copy, so callers cannot change the result.
   */
  @Override
  protected Map<ResourcesUtil.RLimitType, NumericParamSpec> getRLimitParams() {
    Map<ResourcesUtil.RLimitType, NumericParamSpec> params =
        Maps.newHashMap(super.getRLimitParams());
    params.put(ResourcesUtil.RLimitType.FDS,
        HbaseParams.HBASE_REGIONSERVER_RLIMIT_FDS);
    return ImmutableMap.copyOf(params);
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    DbProcess process = super.makeProcess(role, arguments);
    return process;
  }

  /**
   * Directory resources are added on top of the base resources in two independent blocks. A
   * failure in the Ranger block does not remove the audit directory resource.
   */
  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object>configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);

    // The audit log directory is added only when the Navigator feature is on and the service
    // version is CDH4 or later. It is marked dynamic so that the RESOURCES refresh listener can
    // update it without a restart.
    if (serviceProvider.getFeatureManager().hasFeature(
        ProductState.Feature.NAVIGATOR) && Constants.SERVICE_VERSIONS_SINCE_CDH4.contains(role.getService().getServiceVersion())) {
      ResourceUnion resource = addResourcesForPathParamSpec(resources, role,
          configData, HbaseParams.HBASE_AUDIT_LOG_DIR);
      resource.setDynamic(true);
    }

    DbService ranger = null;
    // If the Ranger dependency cannot be parsed, ParamParseException is swallowed and no Ranger
    // directories are added. The resources gathered so far are still returned.
    try {
      ranger = HbaseParams.RANGER.extract(role.getService());
      if (ranger != null) {
        addResourcesForPathParamSpec(resources, role, configData,
            HbaseParams.RANGER_POLICY_CACHE_DIR);
        addResourcesForPathParamSpec(resources, role, configData,
            HbaseParams.RANGER_AUDIT_HDFS_SPOOL);
        addResourcesForPathParamSpec(resources, role, configData,
            HbaseParams.RANGER_AUDIT_SOLR_SPOOL);
      }
    } catch (ParamParseException e) {
    }

    return resources;
  }

  /**
   * Builds the environment from scratch rather than from a parent map. HBASE_REGIONSERVER_OPTS is
   * put once, then overwritten later if truststore options exist, so the later value keeps the
   * earlier text as its prefix.
   */
  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    Long maxDirectMemorySize = null;

    // If a parameter fails to parse, maxDirectMemorySize stays null, and the direct-memory flag is
    // simply left out.
    try {
      maxDirectMemorySize = getComputedMaxDirectMemorySize(role);
    } catch (ParamParseException ex) {
      // ignore it
    }

    final StringBuilder hbaseRegionServerOpts = new StringBuilder();
    // Both null (bucket cache settings unsupported) and 0 (engine not offheap) skip the flag. A
    // value of 3221225472 yields "-XX:MaxDirectMemorySize=3221225472 " ahead of the heap and Java
    // options.
    if (null != maxDirectMemorySize && 0 != maxDirectMemorySize) {
      hbaseRegionServerOpts.append(
        "-XX:MaxDirectMemorySize=" + maxDirectMemorySize + " ");
    }
    hbaseRegionServerOpts.append(HadoopCommonHelpers.makeJavaOpts(
        HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE,
        HbaseParams.HBASE_REGIONSERVER_JAVA_OPTS, getHeapDumpFile(role),
        configData, this, role, role.getService(), serviceProvider));
    env.put("HBASE_REGIONSERVER_OPTS", hbaseRegionServerOpts.toString());

    DbService hbase = role.getService();
    Release serviceVersion = hbase.getServiceVersion();

    // The canary variables are exported only on CDH5 or later and only when the canary is enabled.
    // Otherwise none of them, including the Kerberos client variables, are set.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(serviceVersion)
        && HbaseParams.HBASE_REGIONSERVER_ENABLE_CANARY
            .extract(configData)) {

      long timeout = HbaseParams.HBASE_REGIONSERVER_CANARY_TIMEOUT
          .extract(configData);

      // The configured timeout is multiplied by 1000 before export, so 30 becomes "30000". A very
      // large value would overflow the long.
      env.put("CANARY_TIMEOUT", Long.toString((timeout * 1000)));
      env.put(
          "CANARY_INTERVAL",
          HbaseParams.HBASE_REGIONSERVER_CANARY_INTERVAL.extract(configData)
              .toString());
      env.put(
          "KILL_ON_CANARY_ERROR",
          HbaseParams.HBASE_REGIONSERVER_KILL_ON_CANARY_ERROR.extract(
              configData).toString());

      // The canary writes to its own log file, named after the service and host.
      String hostName = role.getHost().getName();
      env.put("RS_HOST", hostName);

      // For example, service "hbase1" on host "node1" gives
      // "hbase-cmf-hbase1-CANARY-node1.log.out".
      env.put("CANARY_LOG_FILE", String.format("hbase-cmf-%s-%s-%s.log.out",
          hbase.getName(), "CANARY",
          hostName));

      if (hbaseSH.requiresAuthentication(role.getService())) {
        // add krb client environments
        HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
      }
    }

    // The trust store options are built into this builder, which is appended to the region server
    // opts afterwards.
    StringBuilder newJvmOpts = new StringBuilder();
    // The truststore path and password are first resolved through the auto-TLS evaluators, which
    // may replace the configured values. Only a non-empty result changes the environment.
    HadoopCommonHelpers.addTrustStoreParams(
        newJvmOpts,
        AutoTLSPathParamSpecEvaluator.getOverriddenPath(
            HbaseParams.HBASE_REGIONSERVER_TRUSTSTORE_FILE, configData),
        AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
            HbaseParams.HBASE_REGIONSERVER_TRUSTSTORE_PASSWORD, configData));
    if (newJvmOpts.length() > 0) {
      // The truststore options are appended to the same builder used earlier, so the final value
      // is the direct-memory flag, then the Java options, then the truststore options.
      env.put("HBASE_REGIONSERVER_OPTS", hbaseRegionServerOpts.append(newJvmOpts).toString());
    }

    addLogEnvironments(serviceProvider.getServiceHandlerRegistry(),
        env, role, HbaseParams.HBASE_REGIONSERVER_LOG_DIR, configData);

    return env;
  }

  @Override
  protected boolean navigatorPluginRequired() {
    return true;
  }

  @Override
  public boolean isSlave() {
    return true;
  }

  /**
   * Sets.union returns a view over both sets. Region server parameters come first, and entries
   * present in both sets appear once.
   */
  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Regionserver params together with the proposed ones
    Set<ParamSpec<?>> params = Sets.union(HbaseParams.REGIONSERVER_PARAMS,
        proposed);
    return params;
  }

  /**
   * Builds the generator set from the service handler's version checks, then adds the Ranger
   * generators, then unions the result with the proposed set. On overlap, the locally built
   * generators come first in iteration.
   */
  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(
        HBaseConfigFileDefinitions.HBASE_SITE, "hbase-site.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(
        HBaseConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(HBaseConfigFileDefinitions
        .REGIONSERVER_LOG_WHITELIST_EVALUATOR, "event-filter-rules.json"));

    // jaas.conf is generated for every service version except 3. The keytab generator just below
    // is added unconditionally.
    if (serviceHandler.getServiceVersion() != 3L) {
      cfgs.add(new TextConfigFileGenerator(
          HBaseConfigFileDefinitions.HBASE_REGIONSERVER_JAAS_CONF_EVALUATOR,
          "jaas.conf"));
    }

    cfgs.add(new KerberosKeytabGenerator(
        "hbase.keytab"));

    // From version 4, the Navigator client config is generated from the audit log directory, size
    // and backup count parameters. The same parameters drive the refresh listeners in
    // getConfigUpdateListeners.
    if (serviceHandler.getServiceVersion() >= 4L) {
      cfgs.add(MgmtConfigFileDefinitions
        .navigatorClientConfigGenerator(
          HbaseParams.NAVIGATOR_COLLECTION_ENABLED,
          HbaseParams.NAVIGATOR_EVENT_FILTER,
          HbaseParams.NAVIGATOR_EVENT_TRACKER,
          HbaseParams.NAVIGATOR_QUEUE_POLICY,
          HbaseParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, false,
          new ParamSpecEvaluator<>(HbaseParams.HBASE_AUDIT_LOG_DIR),
          new ParamSpecEvaluator<>(HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_SIZE),
          new ParamSpecEvaluator<>(HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP)));
    }

    // Exactly one metrics file is produced: the metrics2 file on CDH5 or later, otherwise the
    // older metrics file.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(
        serviceHandler.getVersion())) {
      cfgs.add(new PropertiesConfigFileGenerator(
          CoreConfigFileDefinitions.HADOOP_METRICS2,
          "hadoop-metrics2.properties"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(
          CoreConfigFileDefinitions.HADOOP_METRICS,
          "hadoop-metrics.properties"));
    }

    if (serviceHandler.getServiceVersion() >= 5L) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HBASE_SSL_SERVER_XML);
    }

    // Ranger generators are always built here, but enabledIfDependency ties them to the Ranger
    // dependency. The cache and spool directories match those added in makeResources.
    RangerPluginConfigGenerators.BuildInfo info =
        new RangerPluginConfigGenerators.BuildInfo()
            .pluginType(RangerPluginParams.PluginType.HBASE)
            .enabledIfDependency(HbaseParams.RANGER)
            .serviceType("HBASE")
            .roleType(HbaseServiceHandler.RoleNames.REGIONSERVER)
            .keytabFile("hbase.keytab")
            .cacheDir(HbaseParams.RANGER_POLICY_CACHE_DIR)
            .auditHdfsPath(HbaseParams.RANGER_AUDIT_HDFS_PATH)
            .auditHdfsSpool(HbaseParams.RANGER_AUDIT_HDFS_SPOOL)
            .auditSolrSpool(HbaseParams.RANGER_AUDIT_SOLR_SPOOL)
            .trustStoreFile(
                HbaseParams.HBASE_REGIONSERVER_TRUSTSTORE_FILE)
            .trustStorePassword(
                HbaseParams.HBASE_REGIONSERVER_TRUSTSTORE_PASSWORD)
            .useXForwardedIpaddress(
                HbaseParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
            .useTrustedPoxyIpaddress(
                HbaseParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
            .auditSafetyValve(HbaseParams.RANGER_AUDIT_SAFETY_VALVE)
            .securitySafetyValve(HbaseParams.RANGER_SECURITY_SAFETY_VALVE)
            .policymgrSSLSafetyValve(HbaseParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE);

      // A unique-per-service repository name is set only for versions that support the repo-name
      // parameter. Other versions keep the builder's default strategy.
      if (HbaseParams.RANGER_REPO_NAME
          .supportsVersion(serviceHandler.getVersion())) {
        info.repoStrategy(RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_SERVICE);
        info.repoName(HbaseParams.RANGER_REPO_NAME);
      }

      RangerPluginConfigGenerators.addAll(info, "", cfgs);

    return Sets.union(cfgs, proposed);
  }

  /**
   * From version 4 there are two listeners. A change to any Navigator or audit parameter refreshes
   * configs. A change to the audit log directory also refreshes resources, which matches the
   * dynamic resource created in makeResources.
   */
  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    Set<ConfigUpdateListener> culs
        = Sets.newHashSet(super.getConfigUpdateListeners());
    if (serviceHandler.getServiceVersion() >= 4L) {
      culs.add(new RefreshConfigListener(
          serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(),
          this, RefreshConfigListener.Refreshable.CONFIGS,
          HbaseParams.NAVIGATOR_COLLECTION_ENABLED,
          HbaseParams.NAVIGATOR_EVENT_FILTER,
          HbaseParams.NAVIGATOR_EVENT_TRACKER,
          HbaseParams.NAVIGATOR_QUEUE_POLICY,
          HbaseParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          HbaseParams.HBASE_AUDIT_LOG_DIR,
          HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_SIZE,
          HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP));
      culs.add(new RefreshConfigListener(
          serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(),
          this, RefreshConfigListener.Refreshable.RESOURCES,
          HbaseParams.HBASE_AUDIT_LOG_DIR));
    }
    return culs;
  }

  /**
   * The handler's memory limits come from whichever parameters in this role's config spec
   * getMemoryLimitParams selects.
   */
  @Override
  protected ResourceManagementHandler constructResourceManagementHandler() {
    return new BasicResourceManagementHandler(
        getMemoryLimitParams(getConfigSpec().getParams()));
  }

  // Extra direct memory (1 GiB) added on top of the off-heap bucket cache size.
  private static final Long SCR_NIO_MEMORY = 1073741824L;

  /**
   * Returns null when the release does not support both bucket cache parameters, and 0 when the IO
   * engine is anything other than "offheap". Otherwise it returns the bucket cache size converted
   * to its base unit plus SCR_NIO_MEMORY. For example, a converted size of 2147483648 gives
   * 3221225472. Parse failures propagate to the caller.
   */
  public static Long getComputedMaxDirectMemorySize(DbRole role)
      throws ParamParseException {
    Release release = role.getService().getServiceVersion();
    if (HbaseParams.HBASE_BUCKETCACHE_IOENGINE.supportsVersion(release)
        && HbaseParams.HBASE_BUCKETCACHE_SIZE.supportsVersion(release)) {
      String ioengine = HbaseParams.HBASE_BUCKETCACHE_IOENGINE.extract(role);
      if ("offheap".equals(ioengine)) {
        final MemoryParamSpec bucketCacheSzParam =
            HbaseParams.HBASE_BUCKETCACHE_SIZE;
        return bucketCacheSzParam.getUnit().toBaseUnit(
            bucketCacheSzParam.extract(role)) + SCR_NIO_MEMORY;
      } else {
        return 0L;
      }
    }
    return null;
  }
}
