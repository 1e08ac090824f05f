/*
 * Builds the process description that starts a Sentry server role. makeProcess computes the
 * configuration data once and passes it to the overrides below, which set the environment, the
 * resources, the generated files and the refresh list. Config file generators, update listeners
 * and refreshable files each use the same release-range check, so the navigator client file is
 * generated, refreshed and listed only within that range. The dependency transforms take core-site
 * from the DFS dependency and hive-site from a HIVE dependent, placing hive-site under the
 * hive-conf directory that the environment also names. The constructor limits how many server
 * instances a service may have, depending on the release.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.InverseDependencyChainValidator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class SentryServerRoleHandler extends AbstractDaemonRoleHandler {

  public static final String SENTRY_USER = "sentry";
  public static final String SENTRY_GROUP = "sentry";

  /**
   * Name of the environment variable that receives the JVM options built in getEnvironmentForRole.
   */
  public static final String SENTRY_JVM_OPTS_CMD_VAR = "HADOOP_CLIENT_OPTS";

  /**
   * Shared by the environment (HIVE_CONF_DIR_NAME) and getHiveCcTransform, so the script and the
   * deployed hive-site.xml agree on one subdirectory; changing it in one place changes both.
   */
  private static final String HIVE_CONF_DIR_NAME = "hive-conf";

  @Override
  public DbProcess makeProcess(DbRole r, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // The role takes no extra arguments; a non-empty list throws IllegalArgumentException before
    // any work is done.
    Preconditions.checkArgument(arguments.isEmpty());
    // Computed once so that the user, group, files, environment and resources below all read the
    // same configuration values.
    Map<String, Object> configData = prepareConfiguration(r);
    DbProcess process = new DbProcess(makeProcessName(r));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("sentry/sentry.sh");
    process.setArguments(Collections.<String> emptyList());
    process.setConfigurationData(generateConfiguration(r, configData));
    process.setEnvironment(getEnvironment(r, configData));
    process.setStatusLinks(getStatusLinks(r));
    process.initWithRole(r);
    process.setResources(makeResources(r, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    return process;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return SentryServiceHandler.RoleNames.SENTRY_SERVER;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // getOnlyElement throws unless the resource management handler reports exactly one memory
    // parameter; that heap setting, the heap dump file and SENTRY_SERVER_JAVA_OPTS together form
    // the value.
    env.put(SENTRY_JVM_OPTS_CMD_VAR,
        HadoopCommonHelpers.makeJavaOpts(
            Iterables.getOnlyElement(getResourceManagementHandler()
                .getMemoryParams()),
            // We tell the role to use the SENTRY_SERVER_JAVA_OPTS Service
            // param
            SentryParams.SENTRY_SERVER_JAVA_OPTS, getHeapDumpFile(role),
            configData, this, role, role.getService(), serviceProvider));

    // The database type is passed in the same string form it takes in config files.
    env.put(
        "SENTRY_SERVER_DATABASE_TYPE",
        SentryParams.SENTRY_DATABASE_TYPE
            .extractToConfigFileString(configData));
    env.put("HIVE_CONF_DIR_NAME", HIVE_CONF_DIR_NAME);
    return env;
  }

  @Override
  public String getEnvironmentSafetyValveTemplateName() {
    return "sentry_env_safety_valve";
  }

  @Override
  protected List<ResourceUnion> addDefaultResources(DbRole role,
      Map<String, Object> configData) {
    // A new, empty and mutable list: this role adds no default resources of its own.
    return Lists.newArrayList();
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    // Starts from the superclass resources and then appends, in order, the heap dump directory,
    // the stack collection directory, the log directory, the optional audit log directory and the
    // ports.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR));
    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY));
    resources.add(ResourcesUtil.newLogDirectoryResource(getLogDirParamSpec()
        .extract(configData), getProcessUser(configData),
        getProcessGroup(configData), getLogDirParamSpec().getMode()));
    if (serviceProvider.getFeatureManager().hasFeature(
        ProductState.Feature.NAVIGATOR)) {
      // The audit log directory is added only when the NAVIGATOR feature is present. It is marked
      // dynamic, and the RESOURCES refresh listener below also watches this same parameter.
      ResourceUnion resource = addResourcesForPathParamSpec(resources, role,
          configData, SentryParams.SENTRY_AUDIT_LOG_DIR);
      resource.setDynamic(true);
    }

    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns an unmodifiable view, and a spec that is in both sets appears once.
    return Sets.<ParamSpec<?>> union(proposed, SentryParams.SENTRY_SERVER_PARAMS);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        serviceHandler.getKerberosPrincipalName(role.getService()));
  }

  public SentryServerRoleHandler(SentryServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // At least one server is always required. Example: a version inside HA_SINCE allows up to 2
    // servers; any other version allows exactly 1.
    this.minInstanceCount = 1;
    this.maxInstanceCount = SentryServiceHandler.HA_SINCE
        .contains(serviceHandler.getVersion()) ? 2 : 1;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // The site XML, keytab and log4j generators are added for every version.
    cfgs.add(new XMLConfigFileGenerator(
        SentryConfigFileDefinitions.SENTRY_SERVER_SITE, "sentry-site.xml"));

    cfgs.add(new KerberosKeytabGenerator("sentry.keytab"));

    cfgs.add(new PropertiesConfigFileGenerator(
        SentryConfigFileDefinitions.LOG4J_PROPERTIES,
        "sentry-log4j.properties"));

    // This range check is repeated in getConfigUpdateListeners and getRefreshableConfigFiles;
    // change all three together so generation and refresh stay aligned.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0.contains(serviceHandler.getVersion())) {
      cfgs.add(MgmtConfigFileDefinitions
          .navigatorClientConfigGenerator(
              SentryParams.NAVIGATOR_COLLECTION_ENABLED,
              SentryParams.NAVIGATOR_EVENT_FILTER,
              SentryParams.NAVIGATOR_EVENT_TRACKER,
              SentryParams.NAVIGATOR_QUEUE_POLICY,
              SentryParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
              false,
              new ParamSpecEvaluator<>(SentryParams.SENTRY_AUDIT_LOG_DIR),
              new ParamSpecEvaluator<>(SentryParams.SENTRY_MAX_AUDIT_LOG_SIZE)));
    }
    // Returns an unmodifiable view of both sets; a generator equal to one in proposed appears only
    // once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    Set<ConfigUpdateListener> culs = Sets
        .newHashSet(super.getConfigUpdateListeners());

    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0.contains(serviceHandler.getVersion())) {
      // Triggers a CONFIGS refresh when any navigator collection parameter, the audit log
      // directory or the audit log size changes.
      culs.add(new RefreshConfigListener(
          serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this,
          RefreshConfigListener.Refreshable.CONFIGS,
          SentryParams.NAVIGATOR_COLLECTION_ENABLED,
          SentryParams.NAVIGATOR_EVENT_FILTER,
          SentryParams.NAVIGATOR_EVENT_TRACKER,
          SentryParams.NAVIGATOR_QUEUE_POLICY,
          SentryParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          SentryParams.SENTRY_AUDIT_LOG_DIR,
          SentryParams.SENTRY_MAX_AUDIT_LOG_SIZE));
      // A separate RESOURCES refresh fires only for the audit log directory, matching the dynamic
      // resource created in makeResources.
      culs.add(new RefreshConfigListener(
          serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this,
          RefreshConfigListener.Refreshable.RESOURCES,
          SentryParams.SENTRY_AUDIT_LOG_DIR
          ));
    }
    return culs;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    builder.addAll(super.getRefreshableConfigFiles());

    // Add nav client config if needed
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0.contains(serviceHandler.getVersion())) {
      // Listed as refreshable only within the same range in which its generator is registered.
      builder.add("navigator.client.properties");
    }
    return builder.build();
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so the
    // superclass map must not already contain DFS_CONNECTOR.
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap
        .builder();
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // Need core-site.xml from the HDFS dependency
    b.put(SentryParams.DFS_CONNECTOR, getDfsCcTransform());
    return b.build();
  }

  @Override
  public @Nonnull Map<String, ConfigFilesTransform> getTypesForInverseDependencyClientConfigs(
      DbService service) {
    ImmutableMap.Builder<String, ConfigFilesTransform> b = ImmutableMap
        .builder();
    // Need hive-site.xml from the Hive dependent
    b.put("HIVE", getHiveCcTransform());
    return b.build();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // Adds the HIVE inverse-dependency check on top of the superclass validators, mutating the
    // list the superclass returned.
    validators.add(new InverseDependencyChainValidator("HIVE", false));
    return validators;
  }

  /**
   * Gets a transformation for the Dfs connector which excludes the topology
   * files, hadoop-env.sh, log4j.properties and hdfs-site.xml.
   */
  static ConfigFilesTransformBuilder getDfsCcTransform() {
    // Names of the files dropped from the DFS client config; the two topology entries are taken
    // from their definitions instead of being hard-coded.
    Set<String> dfsCcExcludes = Sets.newHashSet(
        CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName(),
        CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName(),
        "hadoop-env.sh",
        "log4j.properties",
        "hdfs-site.xml");

    return ConfigFilesTransformBuilder.builder().excludeFilename(dfsCcExcludes)
        .changeParentDir(null);

  }

  /**
   * Only hive-site.xml from the Hive dependent is needed, placed under the
   * hive-conf directory.
   */
  static ConfigFilesTransformBuilder getHiveCcTransform() {
    // Every file other than hive-site.xml is dropped, and that file is moved under
    // HIVE_CONF_DIR_NAME.
    return ConfigFilesTransformBuilder.builder()
        .includeOnly("hive-site.xml").changeParentDir(HIVE_CONF_DIR_NAME);
  }

  @Override
  public String getLogFileName(DbRole role) {
    // formatLogName fills the three %s placeholders from the role.
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  public boolean isSingletonForWizards() {
    return true;
  }

}
