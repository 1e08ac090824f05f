/*
 * Configures the YARN ResourceManager role. The constructor fixes instance limits and registers
 * role commands by service version, and the overrides supply role params, the launch environment,
 * config file generators, refreshable and non-idempotent files, web UI ports and extra resources.
 * Three paths share isQMAndZKStoreUsed: its result sets SYNC_CAPACITY_SCHEDULER in the environment
 * and marks the capacity scheduler file as non-idempotent, and the refresh command builds its
 * queue flag from it. onCreateForRole stores the role's database id as RM_ID, which getIdForHa
 * later turns into an rm-prefixed HA id.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.MR2ConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.zookeeper.ZkServerRoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceManagerRoleHandler extends BaseYarnRoleHandler {

  /**
   * The user used for authentication.
   */
  public static final String AUTH_USER_NAME = "yarn";

  /**
   * JVM system properties appended to the launch options when the role needs Kerberos credentials
   * on release 7.0.0 or later. They make the ZooKeeper client use SASL with the Client section of
   * jaas.conf.
   */
  private static final ImmutableList<String> RESOURCE_MANAGER_KERBEROS_ZK_OPTIONS =
      ImmutableList.of("-Dzookeeper.sasl.client=true",
          "-Djava.security.auth.login.config=jaas.conf",
          "-Dzookeeper.sasl.clientconfig=Client");

  ResourceManagerRoleHandler(YarnServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // At least one ResourceManager is required. A second is allowed only on the newer version set
    // checked here, where it serves HA.
    minInstanceCount = 1;
    maxInstanceCount = Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(serviceHandler.getVersion())
        ? 2 /* the second RM is for HA */
        : 1;

    // Refresh and decommission monitoring are registered on every version, while the two upload
    // commands are registered only for the newer version sets checked below.
    addRoleCommands(new ResourceManagerRefreshCommand(this, serviceProvider));
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0.contains(serviceHandler.getVersion())) {
      addRoleCommands(new YarnUploadMrFrameworkJarsCommand(this, serviceProvider));
    }
    if (Constants.SERVICE_VERSIONS_SINCE_CDH7.contains(serviceHandler.getVersion())) {
      addRoleCommands(new YarnUploadServiceFrameworkJarsCommand(this, serviceProvider));
    }
    addRoleCommands(new ResourceManagerMonitorDecommissionCommand(this, serviceProvider));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return YarnServiceHandler.RoleNames.RESOURCEMANAGER;
  }

  @Override
  public Set<ParamSpec<?>> getRoletypeParams() {
    // The scheduler class and resource calculator are role-type params only on the 5.5.0-and-later
    // version set; older versions get an empty set.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0.contains(
        serviceHandler.getVersion())) {
      return ImmutableSet.of(YarnParams.RM_SCHEDULER_CLASS,
          YarnParams.RM_RESOURCE_CALCULATOR);
    } else {
      return ImmutableSet.of();
    }
  }

  @Override
  protected String getArgument() {
    return "resourcemanager";
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();

    // Options are assembled in a fixed order: the common heap and Java options, then any ZooKeeper
    // client options, then the Kerberos ZooKeeper options. The string is stored before the trust
    // store options are appended to it.
    StringBuilder javaOpts =
        new StringBuilder(HadoopCommonHelpers.makeJavaOpts(
            YarnParams.RM_JAVA_HEAPSIZE,
            null,
            YarnParams.RM_JAVA_OPTS,
            YarnParams.YARN_CATCH_EVENTS,
            false,
            getHeapDumpFile(role),
            configData, this, role, role.getService(),
            serviceProvider));
    String zkClientOpts =
        ZkServerRoleHandler.getZooKeeperClientJvmOpts(serviceProvider,
            role.getService());
    // A null result means there are no client options, so nothing is appended, not even the
    // separating space.
    if (zkClientOpts != null) {
      javaOpts.append(" ");
      javaOpts.append(zkClientOpts);
    }
    // Both conditions must hold: the role requires credentials and the service release is at least
    // 7.0.0. The principal option is appended only when non-empty, so no stray space is added.
    if (requiresCredentials(CmfEntityManager.currentCmfEntityManager(), role) &&
        role.getService().getServiceVersion().atLeast(CdhReleases.CDH7_0_0)) {
      javaOpts.append(" " + String.join(" ", RESOURCE_MANAGER_KERBEROS_ZK_OPTIONS));
      String zkPrincOpt = HadoopCommonHelpers.makeZkKerberosPrincipalOpt(
          configData, this, role, role.getService(), serviceProvider);
      if (!zkPrincOpt.isEmpty()) {
        javaOpts.append(" " + zkPrincOpt);
      }
    }
    env.put("YARN_RESOURCEMANAGER_OPTS", javaOpts.toString());

    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);

    // The trust store options are appended to the ResourceManager's Java options.
    StringBuilder newJvmOpts = new StringBuilder();
    // The trust store location and password are read with any auto-TLS overrides from configData.
    // When the helper writes nothing, the stored options entry is left unchanged.
    HadoopCommonHelpers.addTrustStoreParams(
        newJvmOpts,
        AutoTLSPathParamSpecEvaluator.getOverriddenPath(HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION,
            configData),
        AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
            HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD, configData));
    if (newJvmOpts.length() > 0) {
      env.put("YARN_RESOURCEMANAGER_OPTS", env.get("YARN_RESOURCEMANAGER_OPTS") + newJvmOpts);
    }

    addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role, YarnParams.RM_LOG_DIR, configData);
    // SYNC_CAPACITY_SCHEDULER is emitted only for config releases at or after QM_SINCE. If the
    // condition cannot be evaluated the variable is left out entirely, so the agent gets no value
    // rather than false.
    if (role.getConfigRelease().atLeast(YarnParams.QM_SINCE)) {
      try {
        // true if zk store is used
        boolean zkStoreUsed = isQMAndZKStoreUsed(role);
        // used by queue manager in agent
        // true - sync queue manager
        // false - don't sync
        env.put("SYNC_CAPACITY_SCHEDULER", Boolean.toString(zkStoreUsed));
      } catch (ConfigGenException e) {
        // ignore
      }
    }

    return env;
  }

  /**
   * Determine if Queue Manager is enabled and zk store is used
   * @param resourceManager the Resource Manager role to check
   * @return true if QM is enabled and zk store is configured
   * @throws ConfigGenException if the condition cannot be evaluated
   */
  public boolean isQMAndZKStoreUsed(DbRole resourceManager) throws ConfigGenException {
    ConfigEvaluationPredicate predicate = YarnConfigFileDefinitions.QM_AND_ZK_STORE_CONDITION;
    // The predicate is evaluated with the handler that the registry returns for the given role,
    // not necessarily this instance, and with null as its last argument.
    RoleHandler rh =
        serviceProvider.getServiceHandlerRegistry().getRoleHandler(resourceManager);
    return  predicate.checkCondition(serviceProvider,
        resourceManager.getService(), resourceManager, rh, null);
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(DbRole role,
      Map<String, Object> configData) {
    // The special files are the topology files, derived from the service's tracked params and
    // configData.
    return HadoopCommonHelpers.getTopologySpecialFileInfos(
        serviceProvider.getScmParamTrackerStore(), role.getService(),
        getServiceHandler(), configData);
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return YarnParams.RM_WEBAPP_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return YarnParams.RM_WEBAPP_HTTPS_PORT;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // Extends the parent's list with the two scheduler files, the allow and exclude node lists and
    // the topology map.
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add(YarnConfigFileDefinitions.CAPACITY_SCHED_XML.getOutputFileName())
        .add(YarnConfigFileDefinitions.FAIR_SCHED_XML.getOutputFileName())
        .add(YarnConfigFileDefinitions.NODES_ALLOW_TXT.getOutputFileName())
        .add(YarnConfigFileDefinitions.NODES_EXCLUDE_TXT.getOutputFileName())
        .add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName())
        .build();
  }

  @Override
  protected Set<String> getNonIdempotentConfigFilesForRole(
      Set<String> proposed,
      DbRole role) {
    // Starts from the proposed set and adds the capacity scheduler file when Queue Manager uses
    // the ZK store; ImmutableSet keeps one copy if proposed already holds it. An evaluation
    // failure is rethrown unchecked instead of returning the proposed set.
    ImmutableSet.Builder<String> b = new ImmutableSet.Builder<String>();
    b.addAll(proposed);
    try {
      if (isQMAndZKStoreUsed(role)) {
        b.add(YarnConfigFileDefinitions.CAPACITY_SCHED_XML.getOutputFileName());
      }
    } catch (ConfigGenException e) {
      Throwables.propagate(e);
    }
    return b.build();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's Sets.union returns a view over both sets, not a copy.
    return Sets.union(YarnParams.RESOURCE_MANAGER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // A mutable HashSet is needed because the version checks and
    // RangerPluginConfigGenerators.addAll add to it before the union with proposed.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(CoreConfigFileDefinitions.HADOOP_METRICS2_PROPERTIES);
    cfgs.add(MR2ConfigFileDefinitions.MAPRED_SITE_XML);
    cfgs.add(YarnConfigFileDefinitions.YARN_SITE_XML);
    cfgs.add(YarnConfigFileDefinitions.CAPACITY_SCHED_XML);
    cfgs.add(YarnConfigFileDefinitions.FAIR_SCHED_XML);
    cfgs.add(YarnConfigFileDefinitions.LOG4J_PROP);
    cfgs.add(YarnConfigFileDefinitions.NODES_ALLOW_TXT);
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG);
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG);
    cfgs.add(YarnConfigFileDefinitions.RM_KEYTAB);
    cfgs.add(YarnConfigFileDefinitions.NODES_EXCLUDE_TXT);
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);
    cfgs.add(YarnConfigFileDefinitions.RM_LOG_WHITELIST_GENERATOR);
    // The service version is compared as a number. A value of 5 or more adds the YARN SSL server
    // file. A value of 7 or more adds the JAAS configuration and the Ranger plugin generators.
    if (serviceHandler.getServiceVersion() >= 5L) {
      cfgs.add(HadoopSSLConfigFileDefinitions.YARN_SSL_SERVER_XML);
    }
    if (serviceHandler.getServiceVersion() >= 7L) {
      cfgs.add(YarnConfigFileDefinitions.JAAS_CONF);
      // Describes the plugin for this role type. It is enabled by the RANGER dependency param,
      // uses yarn.keytab, and points at the YARN cache, audit spool, trust store, proxy-address
      // and safety-valve params. addAll then adds the resulting generators to cfgs.
      RangerPluginConfigGenerators.BuildInfo info = new RangerPluginConfigGenerators.BuildInfo()
          .pluginType(RangerPluginParams.PluginType.YARN)
          .serviceType("YARN")
          .roleType(YarnServiceHandler.RoleNames.RESOURCEMANAGER)
          .enabledIfDependency(YarnParams.RANGER)
          .keytabFile("yarn.keytab")
          .cacheDir(YarnParams.RANGER_POLICY_CACHE_DIR)
          .auditHdfsPath(YarnParams.RANGER_AUDIT_HDFS_PATH)
          .auditHdfsSpool(YarnParams.RANGER_AUDIT_HDFS_SPOOL)
          .auditSolrSpool(YarnParams.RANGER_AUDIT_SOLR_SPOOL)
          .trustStoreFile(HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION)
          .trustStorePassword(HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD)
          .useXForwardedIpaddress(YarnParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
          .useTrustedPoxyIpaddress(YarnParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
          .auditSafetyValve(YarnParams.RANGER_AUDIT_SAFETY_VALVE)
          .securitySafetyValve(YarnParams.RANGER_SECURITY_SAFETY_VALVE)
          .policymgrSSLSafetyValve(YarnParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE);
      RangerPluginConfigGenerators.addAll(info, "", cfgs);
    }
    // Returns own and proposed generators as one view; a generator present in both appears once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public boolean isSingletonForWizards() {
    // Wizards treat this role as a singleton even though HA allows two instances.
    return true;
  }

  /**
   * Get the ID relevant for High Availability. The ID is the string of the form
   * rm<id>, where id is the RM ID configured for the particular RM role.
   * Throws exception if RMHA is not enabled for the service or if
   * passed a role that is not of type resource manager.
   *
   * @param rm The Resource Manager role for which the ID should be returned.
   * @return String of the form rm<id>.
   */
  public String getIdForHa(DbRole rm) {
    // Throws IllegalStateException when the service lacks ResourceManager HA and
    // IllegalArgumentException when the role type differs from this handler's role name. For
    // example, an RM_ID of 42 gives rm42. A parse failure is rethrown wrapped in RuntimeException.
    Preconditions.checkState(getServiceHandler().isResourceManagerHA(rm.getService()));
    Preconditions.checkArgument(getRoleName().equals(rm.getRoleType()));
    try {
      return "rm" + YarnParams.RM_ID.extractFromStringMap(rm.getConfigsMap(),
          rm.getService().getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // Stores the new role's database id as its RM_ID, marked as automatic configuration. A role
    // with id 17 therefore later reports rm17 from getIdForHa.
    serviceProvider.getOperationsManager().setConfig(cmfEM, YarnParams.RM_ID,
        role.getId().toString(), role.getService(), role, null, null, null,
        Enums.ConfigUpdateContext.AUTO_CONFIG);
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
                                           Map<String, Object> configData) {
    // Starts from the base resources. Directory resources for the policy cache, the HDFS audit
    // spool and the Solr audit spool are added only when the RANGER dependency resolves to a
    // service. A null dependency or a parse failure returns the base list unchanged.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    DbService ranger = null;
    try {
      ranger = YarnParams.RANGER.extract(role.getService());
      if (ranger != null) {
        addResourcesForPathParamSpec(resources, role, configData, YarnParams.RANGER_POLICY_CACHE_DIR);
        addResourcesForPathParamSpec(resources, role, configData, YarnParams.RANGER_AUDIT_HDFS_SPOOL);
        addResourcesForPathParamSpec(resources, role, configData, YarnParams.RANGER_AUDIT_SOLR_SPOOL);
      }
    } catch (ParamParseException e) {
      //ignore - we only want to add resources for Ranger if it is enabled
    }
    return resources;
  }
}
