/*
 * Defines how the HBase master role is launched and configured: its start arguments, web UI port
 * and path, environment variables, extra directories to create, the config files to generate and
 * the listeners that refresh config when certain parameters change. The resource, environment,
 * parameter and generator methods add to what the base handler or the caller proposes rather than
 * replacing it. Several outputs depend on the service version: the metrics file format, jaas.conf,
 * the navigator client config and the SSL server config. Ranger and Atlas plugin files are added
 * through builders keyed on their dependency parameters. The static replica-replication check
 * decides whether topology files are included.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.BasicRoleRefreshCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HBaseConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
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
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterRoleHandler extends BaseHbaseRoleHandler {

  private static final Logger LOG = LoggerFactory.getLogger(MasterRoleHandler.class);

  /**
   * Fixed start arguments returned for every master role; Arrays.asList gives a fixed-size list,
   * so callers cannot add or remove entries.
   */
  private static final List<String> PROCESS_ARGS = Arrays.asList("master", "start");

  MasterRoleHandler(HbaseServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // At least one master is required, and Integer.MAX_VALUE leaves no practical upper bound.
    minInstanceCount = 1;
    maxInstanceCount = Integer.MAX_VALUE;

    // Every master role gets the balancer toggle and the basic refresh command.
    addRoleCommands(new HbaseToggleBalancerCommand(this, serviceProvider),
      new BasicRoleRefreshCommand(serviceProvider, this)
      );
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HbaseServiceHandler.RoleNames.MASTER;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HbaseParams.HBASE_MASTER_INFO_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    // The same port parameter serves HTTP and HTTPS, so the web UI uses one port whichever scheme
    // is active.
    return HbaseParams.HBASE_MASTER_INFO_PORT;
  }

  @Override
  public String getHttpServerPath(DbRole role) {
    return "master-status";
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    return PROCESS_ARGS;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // Base refreshable files come first, then the navigator client properties and the topology map
    // output file; the built list is immutable.
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add("navigator.client.properties")
        .add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName())
        .build();
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);

    // The audit log directory becomes a resource only when the Navigator feature is on and the
    // role's service version is in the listed version set.
    if ((serviceProvider.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)
        && Constants.SERVICE_VERSIONS_SINCE_CDH4.contains(role.getService().getServiceVersion()))) {
      ResourceUnion resource = addResourcesForPathParamSpec(resources, role, configData, HbaseParams.HBASE_AUDIT_LOG_DIR);
      // The RESOURCES refresh listener registered in getConfigUpdateListeners watches this same
      // audit log dir parameter, so the two must stay in step.
      resource.setDynamic(true);
    }

    DbService ranger = null;
    try {
      // A null result means no Ranger dependency, and the three Ranger directories are skipped; a
      // ParamParseException drops only these, keeping resources added earlier.
      ranger = HbaseParams.RANGER.extract(role.getService());
      if(ranger != null) {
        addResourcesForPathParamSpec(resources, role, configData, HbaseParams.RANGER_POLICY_CACHE_DIR);
        addResourcesForPathParamSpec(resources, role, configData, HbaseParams.RANGER_AUDIT_HDFS_SPOOL);
        addResourcesForPathParamSpec(resources, role, configData, HbaseParams.RANGER_AUDIT_SOLR_SPOOL);
      }
    } catch(ParamParseException e) {
      // Ranger dependency could not be resolved; no Ranger resources are added.
    }

    return resources;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    // Only master-specific entries go here; the map is rebuilt on every call.
    Map<String, String> env = Maps.newHashMap();

    // Heap size, extra Java options and the heap dump file are combined into the master's option
    // string.
    env.put("HBASE_MASTER_OPTS",
        HadoopCommonHelpers.makeJavaOpts(
            HbaseParams.HBASE_MASTER_JAVA_HEAPSIZE,
            HbaseParams.HBASE_MASTER_JAVA_OPTS, getHeapDumpFile(role), configData,
            this, role, role.getService(), serviceProvider));

    // These truststore options are built into newJvmOpts and appended to the master's Java
    // options in env.
    StringBuilder newJvmOpts = new StringBuilder();
    // Path and password come from the auto-TLS evaluators, which may override the configured
    // truststore values.
    HadoopCommonHelpers.addTrustStoreParams(newJvmOpts,
                                            AutoTLSPathParamSpecEvaluator.getOverriddenPath(HbaseParams.HBASE_MASTER_TRUSTSTORE_FILE,configData),
                                            AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(HbaseParams.HBASE_MASTER_TRUSTSTORE_PASSWORD,configData)
                                            );
    // If no truststore options were written, the variable is left as is, so no stray trailing
    // space is added; for example "-Xmx1g" plus " -Dk=v " becomes "-Xmx1g -Dk=v".
    if (newJvmOpts.length() > 0) {
      env.put("HBASE_MASTER_OPTS", env.get("HBASE_MASTER_OPTS") + " " + newJvmOpts.toString().trim());
    }

    addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role,
        HbaseParams.HBASE_MASTER_LOG_DIR, configData);
    // Kerberos variables are added only when the service requires authentication.
    if (hbaseSH.requiresAuthentication(role.getService())) {
      HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    }

    return env;
  }

  @Override
  protected boolean navigatorPluginRequired() {
    return true;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns an unmodifiable view over both sets, not a copy.
    return Sets.union(HbaseParams.MASTER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // A hash set, so generator order does not matter and duplicates by equals collapse.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    cfgs.add(new XMLConfigFileGenerator(
        HBaseConfigFileDefinitions.HBASE_SITE,
        "hbase-site.xml"
    ));
    cfgs.add(new PropertiesConfigFileGenerator(
            HBaseConfigFileDefinitions.LOG4J_PROPERTIES,
            "log4j.properties"));

    // Exactly one metrics file is generated: metrics2 for versions in the newer set, the older
    // properties file otherwise.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(serviceHandler.getVersion())) {
      cfgs.add(new PropertiesConfigFileGenerator(
              CoreConfigFileDefinitions.HADOOP_METRICS2,
              "hadoop-metrics2.properties"));
      } else {
      cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS,
                                                 "hadoop-metrics.properties"));
      }

      // Added whatever the version, despite the indentation of this block.
      cfgs.add(new TextConfigFileGenerator(HBaseConfigFileDefinitions.MASTER_LOG_WHITELIST_EVALUATOR, "event-filter-rules.json"));


      // jaas.conf is skipped only when the service version is exactly 3.
      if (serviceHandler.getServiceVersion().longValue() != 3L) {
        cfgs.add(new TextConfigFileGenerator(
                HBaseConfigFileDefinitions.HBASE_MASTER_JAAS_CONF_EVALUATOR, "jaas.conf"));
      }

    // The Ranger and Atlas builders below name the same keytab file, so all three names must
    // match.
    cfgs.add(new KerberosKeytabGenerator("hbase.keytab"));

    // The audit and navigator parameters passed here are the same ones watched by the CONFIGS
    // refresh listener, so changes to one list belong in the other.
    if (serviceHandler.getServiceVersion() >= 4) {
      cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(
          HbaseParams.NAVIGATOR_COLLECTION_ENABLED, HbaseParams.NAVIGATOR_EVENT_FILTER,
          HbaseParams.NAVIGATOR_EVENT_TRACKER, HbaseParams.NAVIGATOR_QUEUE_POLICY,
          HbaseParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          false,
          new ParamSpecEvaluator<>(HbaseParams.HBASE_AUDIT_LOG_DIR),
          new ParamSpecEvaluator<>(HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_SIZE),
          new ParamSpecEvaluator<>(HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP)
          ));
    }

    // SSL
    if (serviceHandler.getServiceVersion() >= 5) {
      // The SSL server config is generated only from service version 5 upward.
      cfgs.add(HadoopSSLConfigFileDefinitions.HBASE_SSL_SERVER_XML);
    }

    // Ranger files are tied to the RANGER dependency parameter, the master role type and the
    // master's truststore settings.
    RangerPluginConfigGenerators.BuildInfo info = new RangerPluginConfigGenerators.BuildInfo()
      .pluginType(RangerPluginParams.PluginType.HBASE)
      .serviceType("HBASE")
      .roleType(HbaseServiceHandler.RoleNames.MASTER)
      .enabledIfDependency(HbaseParams.RANGER)
      .keytabFile("hbase.keytab")
      .cacheDir(HbaseParams.RANGER_POLICY_CACHE_DIR)
      .auditHdfsPath(HbaseParams.RANGER_AUDIT_HDFS_PATH)
      .auditHdfsSpool(HbaseParams.RANGER_AUDIT_HDFS_SPOOL)
      .auditSolrSpool(HbaseParams.RANGER_AUDIT_SOLR_SPOOL)
      .trustStoreFile(HbaseParams.HBASE_MASTER_TRUSTSTORE_FILE)
      .trustStorePassword(HbaseParams.HBASE_MASTER_TRUSTSTORE_PASSWORD)
      .useXForwardedIpaddress(HbaseParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
      .useTrustedPoxyIpaddress(HbaseParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
      .auditSafetyValve(HbaseParams.RANGER_AUDIT_SAFETY_VALVE)
      .securitySafetyValve(HbaseParams.RANGER_SECURITY_SAFETY_VALVE)
      .policymgrSSLSafetyValve(HbaseParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE)
      ;

    // A per-service repository strategy and name are set only where the repo-name parameter
    // supports this version; otherwise the builder keeps its own default.
    if(HbaseParams.RANGER_REPO_NAME.supportsVersion(serviceHandler.getVersion())) {
      info.repoStrategy(RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_SERVICE);
      info.repoName(HbaseParams.RANGER_REPO_NAME);
    }

    // Adds the Ranger generators into cfgs in place, with an empty string as the second argument.
    RangerPluginConfigGenerators.addAll(info, "", cfgs);

    // The Atlas hook shares the keytab, service type, role type and truststore settings with the
    // Ranger builder.
    AtlasHookConfigGenerators.BuildInfo buildInfo = new AtlasHookConfigGenerators.BuildInfo()
      .hookType(AtlasHookParams.HookType.HBASE)
      .enabledInverseIfBoolean(HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true)
      .enabledIfDependency(HbaseParams.ATLAS)
      .keytabFile("hbase.keytab")
      .serviceType("HBASE")
      .roleType(HbaseServiceHandler.RoleNames.MASTER)
      .trustStoreFile(HbaseParams.HBASE_MASTER_TRUSTSTORE_FILE)
      .trustStorePassword(HbaseParams.HBASE_MASTER_TRUSTSTORE_PASSWORD)
      .psApplicationPropertiesSafetyValve(HbaseParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE);
    // Adds the Atlas generators into cfgs in place, so they are part of the union returned below.
    AtlasHookConfigGenerators.addAll(buildInfo, "", cfgs);

    // Entries in proposed that equal one of ours collapse in the union view.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    // Copies the base listeners so adding here does not change the base set.
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());

    // From version 4, one listener refreshes configs when any navigator or audit parameter
    // changes, and another refreshes resources when the audit log dir changes.
    if (serviceHandler.getServiceVersion() >= 4) {
      culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this,
          RefreshConfigListener.Refreshable.CONFIGS,
          HbaseParams.NAVIGATOR_COLLECTION_ENABLED,
          HbaseParams.NAVIGATOR_EVENT_FILTER,
          HbaseParams.NAVIGATOR_EVENT_TRACKER,
          HbaseParams.NAVIGATOR_QUEUE_POLICY,
          HbaseParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          HbaseParams.HBASE_AUDIT_LOG_DIR,
          HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_SIZE,
          HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP
        ));

      culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this,
          RefreshConfigListener.Refreshable.RESOURCES,
          HbaseParams.HBASE_AUDIT_LOG_DIR));
    }

    return culs;
  }

  /**
   * Returns true only when the parameter supports the service's version and its evaluated value is
   * true; the && short-circuits, so an unsupported parameter is never evaluated, and a
   * ConfigGenException yields false.
   */
  public static final boolean isHregionReplicaReplicationEnabled(ServiceDataProvider serviceProvider, DbRole role, DbService service, RoleHandler rh) {
    try {
      Boolean enabled = HbaseParams.HBASE_HREGION_REPLICA_REPLICATION_ENABLED.supportsVersion(service.getServiceVersion())
      && ConfigEvaluatorHelpers
          .getParamSpecValue(
              ConfigEvaluationContext.of(serviceProvider, service, role, rh, null),
              HbaseParams.HBASE_HREGION_REPLICA_REPLICATION_ENABLED);

      return enabled;
    } catch (ConfigGenException e) {
      return false;
    }
  }

  @Override
  protected boolean includeTopologyFiles(DbRole role) {
    // Topology files are included only when region replica replication is enabled for the role's
    // service.
    return isHregionReplicaReplicationEnabled(serviceProvider, role, role.getService(), this);
  }
}
