/*
 * Supplies the NodeManager parts of YARN role handling. These cover the process environment, named
 * cgroup resources and specially permissioned container-executor and LLAP keytab files. They also
 * cover which config files are generated, which directories are monitored, and the extra
 * validators. The constructor registers decommission, recommission and refresh commands. Several
 * methods look up dependent services: dependent Impala services decide the cgroup group, and
 * dependent Hive LLAP services decide whether an LLAP keytab file and Kerberos principal are
 * added. A feature flag and the service release choose between the legacy container-executor
 * location and the YARN_CE directory layout.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.Tuples;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.BasicResourceManagementHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenerateClientConfigsCmdWork;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleCommissionCommands;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.MR2ConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.llap.HiveLlapConfigFileDefinitions;
import com.wellerix.cmf.service.hive.llap.HiveLlapProxyRoleHandler;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NodeManagerRoleHandler extends BaseYarnRoleHandler {

  /**
   * Octal mode 0400, owner read-only, is used for the container-executor config file in both
   * layouts.
   */
  private static final int CONTAINER_EXECUTOR_CFG_MODE = 0400;
  /**
   * Octal mode 06050 sets the setuid and setgid bits and gives the group read and execute, with no
   * access for the owner or others; it is applied to the container-executor binary.
   */
  private static final int CONTAINER_EXECUTOR_MODE = 06050;
  /**
   * This is read from Environment when the class loads, and the bin, etc/hadoop and cgroups paths
   * are built under it.
   */
  public static final String YARN_CE = Environment.getYarnSafeContainerExecutorDirectory();
  /**
   * From this release on, getSpecialFileInfo uses the YARN_CE layout even when the feature flag is
   * off.
   */
  static final Release SAFE_CONTAINER_EXECUTOR_DIR_SUPPORTED = CdhReleases.CDH5_16_0;

  /**
   *  Matches service versions prior to CDH 5.5.0.
   */
  private final static Predicate<ConfigEvaluationContext> GROUP_MAPPING_REMOVE_CONDITION =
      new Predicate<ConfigEvaluationContext>() {
        @Override
        public boolean apply(ConfigEvaluationContext ctx) {
          return Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_5_0.contains(ctx.getRelease());
        }
      };

  NodeManagerRoleHandler(YarnServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    this.minInstanceCount = 1;
    addRoleCommands(
        new RoleCommissionCommands.RoleDecommissionCommand(this, serviceProvider),
        new RoleCommissionCommands.RoleRecommissionCommand(this, serviceProvider),
        new RoleCommissionCommands.RoleRecommissionWithStartCommand(this, serviceProvider),

        // Refresh command
        new NodeManagerRefreshCommand(this, serviceProvider));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return YarnServiceHandler.RoleNames.NODEMANAGER;
  }

  @Override
  protected String getArgument() {
    return "nodemanager";
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
                                                      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // HADOOP_CLIENT_CONF_DIR points at the generated client configuration directory of the role's
    // service.
    env.put("HADOOP_CLIENT_CONF_DIR",
            GenerateClientConfigsCmdWork.getFullConfDir(serviceHandler, role.getService()));
    // The Java options combine the heap-size, Java-opts and catch-events params with the role's
    // heap-dump file path.
    env.put("YARN_NODEMANAGER_OPTS",
            HadoopCommonHelpers.makeJavaOpts(YarnParams.NM_JAVA_HEAPSIZE,
                                             null,
                                             YarnParams.NM_JAVA_OPTS,
                                             YarnParams.YARN_CATCH_EVENTS,
                                             false,
                                             getHeapDumpFile(role),
                                             configData, this, role,
                                             role.getService(), serviceProvider));

    env.put("IS_KERBERIZED", String.valueOf(requiresCredentials(
        CmfEntityManager.currentCmfEntityManager(), role)));
    // The local dirs are joined with single spaces, so [/d1/yarn, /d2/yarn] becomes "/d1/yarn
    // /d2/yarn". The raw cast hands the extracted value to StringUtils.join as a Collection.
    env.put("NM_LOCAL_DIRS",
            StringUtils.join((Collection) YarnParams.NM_LOCAL_DIRS.extract(configData), ' '));
    addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role, YarnParams.NM_LOG_DIR, configData);
    Boolean fpgaEnabled = YarnParams.NM_FPGA_ENABLED.extract(configData);
    // Boolean.TRUE.equals treats a null extraction as disabled, so FPGA_INIT_SCRIPT is set only
    // when FPGA is explicitly true.
    if (Boolean.TRUE.equals(fpgaEnabled)) {
      String initScript = YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT.extract(configData);
      env.put("FPGA_INIT_SCRIPT", initScript);
    }
    return env;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> args) throws ProcessSupplierException {
    DbProcess process = super.makeProcess(role, args);
    return process;
  }

  @Override
  public Map<String, String> getEnvironment(DbRole role, Map<String, Object> configData) {
    Map<String, String> env = super.getEnvironment(role, configData);
    // This runs only when the release supports the staging-path param and the role needs Kerberos
    // credentials; for example, a staging path /var/llap gives /var/llap/hive.keytab.
    if (YarnParams.LLAP_KERBEROS_STAGING_PATH.supportsVersion(role.getService().getServiceVersion()) &&
        requiresCredentials(CmfEntityManager.currentCmfEntityManager(), role)) {
      env.put("LLAP_KEYTAB_LINK_PATH",
          YarnParams.LLAP_KERBEROS_STAGING_PATH.extract(configData) + "/" + "hive.keytab");
    }
    return env;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // The named cgroup resources are appended after the resources from the base handler.
    addNamedCGroups(resources, this.getServiceHandler(), role);
    return resources;
  }
  /**
   * This method is static and takes the YARN handler explicitly, so it prepares the NodeManager
   * configuration itself instead of receiving configData. It adds nothing when cgroups are
   * disabled.
   */
  public static void addNamedCGroups(List<ResourceUnion> resources,
      YarnServiceHandler ysh,
      DbRole nm) throws ProcessSupplierException {
    RoleHandler rh = ysh.getRoleHandler(YarnServiceHandler.RoleNames.NODEMANAGER.name());
    Map<String, Object> configData = rh.prepareConfiguration(nm);
    if (YarnParams.YARN_ENABLE_CGROUPS.extract(configData)) {
      String dir = YarnParams.NM_CGROUPS_HIERARCHY.extract(configData);
      // The hierarchy must be absolute, or IllegalArgumentException is thrown. The leading slash
      // is stripped, so /hadoop-yarn becomes hadoop-yarn before it is used as the cgroup name.
      Preconditions.checkArgument(dir.startsWith("/"));
      dir = dir.substring(1);
      // The CPU shares come from the shared resource-management param, looked up through the
      // NodeManager's config spec.
      NumericParamSpec sharesPS =
          rh.getConfigSpec().getParam(ResourceManagementParams.CPU_SHARES);
      long shares = sharesPS.extract(configData);
      String user = YarnParams.YARN_PROCESS_USER_NAME.extract(configData);

      ServiceDataProvider sdp = ysh.getServiceDataProvider();
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      // Add the CGroups which require impala's container group instead
      // of the nodemanager's.
      List<DbService> impalas = DependencyUtils.getDependentServicesOfType(
          CmfEntityManager.currentCmfEntityManager(), shr, nm.getService(),
          "IMPALA", true,
          false);
      String containerGroup = null;
      // Each dependent Impala service contributes the group read from its first IMPALAD role's
      // handler, and services without an IMPALAD role are skipped. Groups impala and impala pass,
      // while impala and impala2 throw, because only one group can own the cgroups.
      for (DbService impala : impalas) {
        DbRole impalaD = Iterables.getFirst(
            impala.getRolesWithType(ImpalaServiceHandler.RoleNames.IMPALAD.name()),
            null);
        if (impalaD == null) continue;
        DaemonRoleHandler impalaRh = (DaemonRoleHandler)
            sdp.getServiceHandlerRegistry().getRoleHandler(impalaD);
        String curGroup = impalaRh.getProcessGroupFromStringMap(
            impala.getServiceConfigsMap());
        if (containerGroup != null && !containerGroup.equals(curGroup)) {
          throw new RuntimeException("Multiple Impalas depend on YARN and have different group names");
        }
        containerGroup = curGroup;
      }
      // If no dependent Impala has an IMPALAD role, the NodeManager's own process group is taken
      // from its role config map.
      if (null == containerGroup) {
        DaemonRoleHandler nmDrh = (DaemonRoleHandler)
            ysh.getRoleHandler(YarnServiceHandler.RoleNames.NODEMANAGER.name());
        containerGroup = nmDrh.getProcessGroupFromStringMap(nm.getConfigsMap());
      }
      // Octal mode 0775 gives the owner and group full access and others read and execute.
      int mode = 0775;
      // From the CDH6_2_0 release constant on, separate cpu and devices cgroups plus a cgroups
      // directory under YARN_CE are added. Older releases get a single named CPU resource.
      if (ysh.getVersion().atLeast(CdhReleases.CDH6_2_0)) {
        resources.add(ResourcesUtil.newNamedCGroupResourceCpu(dir, user, containerGroup, mode, shares));
        resources.add(ResourcesUtil.newNamedCGroupResourceDevices(dir, user, containerGroup, mode));
        resources.add(ResourcesUtil.newDirectoryResource(YARN_CE + "/cgroups", user, containerGroup, mode));
      } else {
        resources.add(ResourcesUtil.newNamedCPUResource(dir, user, containerGroup, mode, shares));
      }
    }
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(DbRole role,
      Map<String, Object> configData) {
    // The topology files always come first in the result, and checkState throws
    // IllegalStateException if the helper returns none.
    List<SpecialFileInfo> topoFiles = HadoopCommonHelpers.getTopologySpecialFileInfos(
        serviceProvider.getScmParamTrackerStore(),
        role.getService(), getServiceHandler(), configData);
    Preconditions.checkState(topoFiles.size() > 0);

    ImmutableList.Builder<SpecialFileInfo> builder = ImmutableList
      .<SpecialFileInfo> builder().addAll(topoFiles);

    String group = YarnParams.YARN_PROCESS_GROUP_NAME.extract(configData);
    // The legacy layout applies only when the feature flag is off and the release is below
    // SAFE_CONTAINER_EXECUTOR_DIR_SUPPORTED; either condition alone switches to YARN_CE. In the
    // legacy layout only the config file is emitted, under $CDH_YARN_HOME/etc/hadoop, owned by
    // root and the YARN process group.
    if (!this.serviceHandler.getServiceDataProvider().getFeatureManager()
            .hasFeature(ProductState.Feature.YARN_SAFE_CONTAINER_EXECUTOR_DIR)
        && this.serviceHandler.getVersion().lessThan(NodeManagerRoleHandler.SAFE_CONTAINER_EXECUTOR_DIR_SUPPORTED)) {
      SpecialFileInfo cfgInfo = new SpecialFileInfo();
      cfgInfo.setName(YarnConfigFileDefinitions.CONTAINER_EXEC_CFG.getOutputFileName());
      cfgInfo.setUser("root");
      cfgInfo.setGroup(group);
      cfgInfo.setDeployDir("$CDH_YARN_HOME/etc/hadoop");
      cfgInfo.setPermissions(CONTAINER_EXECUTOR_CFG_MODE);
      builder.add(cfgInfo);
    } else {
      SpecialFileInfo yarnCeCfgInfo = new SpecialFileInfo();
      yarnCeCfgInfo.setName(YarnConfigFileDefinitions.CONTAINER_EXEC_CFG.getOutputFileName());
      yarnCeCfgInfo.setUser("root");
      yarnCeCfgInfo.setGroup(group);
      yarnCeCfgInfo.setDeployDir(YARN_CE + "/etc/hadoop");
      yarnCeCfgInfo.setPermissions(CONTAINER_EXECUTOR_CFG_MODE);

      // In the YARN_CE layout the binary's group is the separately configured executor group. The
      // config file keeps the YARN process group.
      String nmContainerExecutorGroup = YarnParams.NM_CONTAINER_EXECUTOR_GROUP.extract(configData);
      SpecialFileInfo yarnCeExecutor = new SpecialFileInfo();
      yarnCeExecutor.setName("$CDH_YARN_HOME/bin/container-executor");
      yarnCeExecutor.setUser("root");
      yarnCeExecutor.setGroup(nmContainerExecutorGroup);
      yarnCeExecutor.setDeployDir(YARN_CE + "/bin");
      yarnCeExecutor.setPermissions(CONTAINER_EXECUTOR_MODE);

      builder.add(yarnCeCfgInfo).add(yarnCeExecutor);
      // The LLAP keytab is added only in the YARN_CE layout, and only when credentials are
      // required and at least one Hive LLAP service depends on this YARN service. Its owner comes
      // from the LLAP proxies' shared user and group.
      if (requiresCredentials(CmfEntityManager.currentCmfEntityManager(), role) && isLlapDependent(role)) {
        builder.add(HiveLlapConfigFileDefinitions.getLlapKeytabSpecialFileInfo(getLlapUserAndGroup(getDependentLlapServices(role))));
      }
    }

    return builder.build();
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return YarnParams.NM_WEBAPP_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return YarnParams.NM_WEBAPP_HTTPS_PORT;
  }

  @Override
  public boolean isSlave() {
    return true;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // The topology map file is refreshable in addition to the files inherited from the superclass.
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName())
        .build();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view of the NodeManager params and the proposed set, with neither set
    // copied.
    return Sets.union(YarnParams.NODE_MANAGER_PARAMS, proposed);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    Map<String, String> prefixes = super.getPrincipalPrefixes(serviceVersion, role);
    // The LLAP Kerberos principal prefix is added only when an LLAP service depends on this YARN
    // service.
    if (isLlapDependent(role)) {
      HiveLlapConfigFileDefinitions.addLlapKerberosPrincipal(prefixes);
    }
    return prefixes;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // The LLAP daemon keytab generator is always in this set, whatever the LLAP dependency.
    // Entries in proposed are kept alongside this fixed set through the union.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(CoreConfigFileDefinitions.NM_HADOOP_METRICS2_PROPERTIES);
    cfgs.add(MR2ConfigFileDefinitions.MAPRED_SITE_XML);
    cfgs.add(YarnConfigFileDefinitions.YARN_SITE_XML);
    cfgs.add(YarnConfigFileDefinitions.CONTAINER_EXEC_CFG);
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG);
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG);
    cfgs.add(YarnConfigFileDefinitions.NM_KEYTAB);
    cfgs.add(HiveLlapConfigFileDefinitions.LLAP_DAEMON_KEYTAB);
    cfgs.add(YarnConfigFileDefinitions.LOG4J_PROP);
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);
    cfgs.add(YarnConfigFileDefinitions.NM_LOG_WHITELIST_GENERATOR);
    // The service version is compared as a number: 5 or higher adds the YARN SSL server config.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.YARN_SSL_SERVER_XML);
    }
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected boolean shouldAutoRestartByDefault() {
    return true;
  }

  @Override
  public ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // The raw ImmutableSet holds three directory params: local dirs, log dirs and the recovery
    // dir.
    return ImmutableSet.of(YarnParams.NM_LOCAL_DIRS, YarnParams.NM_LOG_DIRS, YarnParams.NM_RECOVERY_DIR);
  }

  @Override
  protected ResourceManagementHandler constructResourceManagementHandler() {
    // The memory limits are derived from every param in this role's config spec.
    return new BasicResourceManagementHandler(
        getMemoryLimitParams(getConfigSpec().getParams()));
  }

  @Override
  public void initialize() {
    super.initialize();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The list from super is extended in place, so super must return a modifiable list.
    List<Validator> validators = super.getAdditionalValidators();
    // Container memory and vcores must each be at least the scheduler minimum; for example, 1024
    // MB of container memory against a 2048 MB minimum breaks the first comparison.
    validators.addAll(ImmutableList.of(
      new RelativeValueValidator(this.serviceProvider,
        YarnParams.NM_CONTAINER_MEMORY,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
        YarnParams.RM_SCHEDULER_MEMORY_MIN, "container_memory_scheduler_memory_min_validator"),
      new RelativeValueValidator(this.serviceProvider,
        YarnParams.NM_CONTAINER_VCORES,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
          YarnParams.RM_SCHEDULER_VCORES_MIN, "container_vcores_scheduler_vcores_min_validator"),
      new YarnGpuValidator(
      )));

    // The resource-type, Docker and FPGA validators are added only when the service release
    // supports the matching param. The rolling-interval enforcer is always added last.
    if (YarnParams.RESOURCE_TYPES.supportsVersion(this.serviceHandler.getVersion())) {
      validators.add(new YarnResourcesValidator(this.serviceProvider,
          YarnParams.RESOURCE_TYPES,
          YarnParams.NM_RESOURCE_ALLOCATIONS));
    }
    if (YarnParams.DOCKER_ON_YARN_ENABLED.supportsVersion(this.serviceHandler.getVersion())) {
      validators.add(new DockerOnYarnValidator());
    }
    if (YarnParams.NM_FPGA_ENABLED.supportsVersion(this.serviceHandler.getVersion())) {
      validators.add(new YarnFpgaValidator());
    }
    validators.add(new LogAggregationRollingIntervalMinEnforcer());

    return validators;
  }

  @Override
  protected ConfigFilesTransform getRoleSpecificDfsTransform() {
    Release version = serviceHandler.getVersion();
    // For releases matched by GROUP_MAPPING_REMOVE_CONDITION, the LDAP truststore and bind
    // password properties are removed. Property names are resolved against the service's current
    // release.
    return ConfigFilesTransformBuilder.builder()
            .removeConfigsIf(GROUP_MAPPING_REMOVE_CONDITION, ImmutableSet.of(
                    HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD.getPropertyName(version),
                    HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD.getPropertyName(version)));
  }

  @Override
  public Set<ParamSpec<?>> getRoletypeParams() {
    return YarnParams.NODEMANAGER_ROLETYPE_PARAMS;
  }

  /**
   * This is true when at least one HIVE_LLAP service depends on this role's service, and the
   * dependency lookup runs again on every call.
   */
  private boolean isLlapDependent(DbRole role) {
    List<DbService> hiveLlapServices = getDependentLlapServices(role);
    return !hiveLlapServices.isEmpty();
  }

  private List<DbService> getDependentLlapServices(DbRole role) {
    return DependencyUtils.getDependentServicesOfType(
            CmfEntityManager.currentCmfEntityManager(), serviceProvider.getServiceHandlerRegistry(), role.getService(),
            "HIVE_LLAP", true, false);
  }

  /**
   * The user and group come from the first LLAPPROXY role of each dependent LLAP service, and
   * every service must agree or checkState throws IllegalStateException. An empty list leaves both
   * values null and fails the final check. A service with no LLAPPROXY role makes get() throw
   * NoSuchElementException.
   */
  private Tuples.BiTuple<String,String> getLlapUserAndGroup(List<DbService> llapServices) {
    String user = null;
    String group = null;
    String llapProxyRoleType = HiveLlapServiceHandler.RoleNames.LLAPPROXY.name().intern();
    for (DbService llapService : llapServices) {
      HiveLlapProxyRoleHandler llapProxyRoleHandler =
              (HiveLlapProxyRoleHandler) serviceProvider.getServiceHandlerRegistry().get(llapService)
                      .getRoleHandler(llapProxyRoleType);
      DbRole llapProxyRole = llapService.getRolesWithType(llapProxyRoleType).stream().findFirst().get();

      // The proxy configuration is prepared separately for the user and for the group.
      String configuredUser = llapProxyRoleHandler.getProcessUser(llapProxyRoleHandler.prepareConfiguration(llapProxyRole));
      String configuredGroup = llapProxyRoleHandler.getProcessGroup(llapProxyRoleHandler.prepareConfiguration(llapProxyRole));

      Preconditions.checkState(user == null || configuredUser.equals(user), "All LLAP proxies should have the same system user set.");
      Preconditions.checkState(group == null || configuredGroup.equals(group), "All LLAP proxies should have the same system group set.");

      user = configuredUser;
      group = configuredGroup;
    }
    Preconditions.checkState(user != null && group != null, "Could not figure out user/group for LLAP.");
    return Tuples.BiTuple.of(user, group);
  }
}
