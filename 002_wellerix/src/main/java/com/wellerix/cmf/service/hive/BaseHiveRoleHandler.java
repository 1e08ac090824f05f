/*
 * Builds the process the agent launches for a Hive role and the files, environment and resources
 * it needs. makeProcess prepares the role's configuration once and passes that same map to every
 * step: user, group, the hive/hive.sh program, arguments, environment, config files and resources.
 * The environment merges shared logging, metastore database type, aux jars and JVM options with
 * per-role entries from subclasses. Dependency client-config transforms depend on the service
 * release and on whether object-store credentials are needed, which is decided once at
 * construction. Subclasses supply the script arguments, log-dir and Java-opts params, and the
 * object-store encryption mode.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.MR2ConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.transform.AppendToListParamSpecTransform;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Superclass for Hive roles.
 */
public abstract class BaseHiveRoleHandler extends AbstractDaemonRoleHandler {

  static final String HIVE_USER = "hive";
  static final String HIVE_GROUP = "hive";

  static final int DERBY_METASTORE_PERMS = 1777;

  protected static final String CORE_SITE_FILENAME = "core-site.xml";
  protected static final String HDFS_SITE_FILENAME = "hdfs-site.xml";

  /**
   * Fixed in the constructor and read by getCcTransform and getDfsTransform to decide whether the
   * object-store credential and redaction transforms are added.
   */
  protected final boolean requiresObjectStoreCredentials;

  /**
   * The one environment key whose value may come from both this class and a subclass;
   * getEnvironmentForRole appends the two values instead of rejecting the duplicate.
   */
  public static final String HIVE_JVM_OPTS_CMD_VAR = "HADOOP_CLIENT_OPTS";

  public BaseHiveRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceDataProvider,
      Range<Release> requiresObjectStoreCredentials) {
    super(serviceHandler, serviceDataProvider);
    // True only when the service handler's release lies inside the given range; for example, a
    // range starting at some release and a handler version below it gives false.
    this.requiresObjectStoreCredentials = requiresObjectStoreCredentials.contains(serviceHandler.getVersion());
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Hive roles take no caller-supplied arguments; a non-empty list fails with
    // IllegalArgumentException, and the script arguments come from getArguments instead.
    Preconditions.checkArgument(arguments.isEmpty());

    // Prepared once so that user, group, environment and resources all read the same configuration
    // values.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("hive/hive.sh");
    process.setArguments(getArguments(role));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.setResources(makeResources(role, configData));
    process.initWithRole(role);
    return process;
  }

  /** Returns the list of arguments passed to the Hive script for this role. */
  protected abstract List<String> getArguments(DbRole role);

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // The cast requires the config spec to register "log_threshold" as a StringEnumParamSpec; any
    // other spec type throws ClassCastException here.
    StringEnumParamSpec logThreshPS =
        (StringEnumParamSpec) getConfigSpec().getParam("log_threshold");
    String logThreshold = logThreshPS.extract(configData);

    // TODO: Is this needed?
    env.put("HIVE_LOG_DIR", getRoleLogDirParam().extract(configData));
    env.put("HIVE_LOGFILE", getLogFileName(role));
    DatabaseParamSpecs.DBType hmsDbType =
      HiveParams.HIVE_METASTORE_DATABASE_TYPE.extract(configData);
    // With no metastore database type configured, the variable is left unset rather than set to an
    // empty value.
    if (hmsDbType != null) {
      env.put("HIVE_METASTORE_DATABASE_TYPE",
          EnumParamSpec.getEnumConfigFileString(hmsDbType));
    }
    // Value is the threshold followed by the RFA appender name; a threshold of INFO gives
    // "INFO,RFA".
    env.put("HIVE_ROOT_LOGGER", String.format("%s,%s", logThreshold,
        "RFA"));

    // Auxiliary jars are passed through an environment variable, not the Java opts.
    String auxJarsDir =
        HiveParams.HIVE_AUX_JARS_PATH_DIR.extractToConfigFileString(configData);
    if (auxJarsDir != null) {
      env.put("HIVE_AUX_JARS_PATH", auxJarsDir);
    }

    // There is only one Java command param for all the different role types.
    env.put(HIVE_JVM_OPTS_CMD_VAR,
        HadoopCommonHelpers.makeJavaOpts(
            Iterables.getOnlyElement(getResourceManagementHandler().getMemoryParams()),
            getRoleJavaOptsParam(), getHeapDumpFile(role), configData, this, role,
            role.getService(), serviceProvider));

    // Applies role-type-specific overrides, handling collisions
    // in the case of HADOOP_CLIENT_OPTS.
    for (Map.Entry<String, String> entry : getEnvironmentForConcreteRole(
        role, configData).entrySet()) {
      // Merges the subclass entries into the base map. A new key is added, a HADOOP_CLIENT_OPTS
      // key is appended to the base JVM options, and any other repeated key throws. The base JVM
      // options above are built from the handler's memory param, and getOnlyElement throws unless
      // there is exactly one.
      String key = entry.getKey();
      String value = entry.getValue();
      if (!env.containsKey(key)) {
        env.put(key, value);
      } else if (key.equals(HIVE_JVM_OPTS_CMD_VAR)) {
        // Example: base "-Xmx1g" and role value "-Dfoo=1" give "-Xmx1g -Dfoo=1". A value that
        // already starts with a space is appended as is.
        if (!value.startsWith(" ")) {
          value = " " + value; // Glue the two together with a space if needed.
        }
        env.put(key, env.get(key) + value);
      } else {
        // Any other key set by both this class and the subclass is treated as an inconsistency and
        // aborts environment generation.
        throw new IllegalStateException("Unexpected duplicate key: " + key);
      }
    }
    return env;
  }

  /**
   * Returns a map of environment variables specific to the concrete role handler
   * implementation.
   */
  protected Map<String, String> getEnvironmentForConcreteRole(
      DbRole role, Map<String, Object> configData) {
    // The default returns an empty map, so the merge loop in getEnvironmentForRole adds nothing.
    return Maps.newHashMap();
  }

  @Override
  protected boolean navigatorPluginRequired() {
    return true;
  }

  protected abstract ParamSpec<String> getRoleLogDirParam();

  protected abstract StringParamSpec getRoleJavaOptsParam();

  /**
   * Returns an empty list; subclasses override this to add role-specific default resources.
   */
  @Override
  protected List<ResourceUnion> addDefaultResources(DbRole role,
      Map<String, Object> configData) {
    // Add resources in a subclass as needed.
    return Lists.newArrayList();
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    // Starts from the parent's resources and appends the heap-dump and stack-collection
    // directories, the log directory, an optional Derby metastore directory and the ports, in that
    // order.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    addResourcesForPathParamSpec(
        resources, role, configData, getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR));
    addResourcesForPathParamSpec(
        resources, role, configData, getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY));

    // The log directory is owned by the process user and group and uses the mode declared on the
    // log-dir spec.
    resources.add(ResourcesUtil.newLogDirectoryResource(getLogDirParamSpec()
        .extract(configData), getProcessUser(configData),
        getProcessGroup(configData), getLogDirParamSpec().getMode()));

    String metastoreDir = null;
    try {
      // May return a blank path; only a non-blank path yields a directory resource, owned like the
      // log dir and using the Derby path spec's mode.
      metastoreDir = HiveServiceHandler.getDerbyMetastoreDirIfRelevant(
        role.getService(), role);
    } catch (ParamParseException e) {
      // makeResources declares no checked exceptions, so a parse failure is rethrown unchecked and
      // aborts resource creation.
      throw new RuntimeException(e);
    }
    if (StringUtils.isNotBlank(metastoreDir)) {
      resources.add(ResourcesUtil.newDirectoryResource(metastoreDir,
          getProcessUser(configData), getProcessGroup(configData),
          HiveParams.HIVE_METASTORE_DERBY_PATH.getMode()));
    }
    // Port resources are appended last, after all directory resources.
    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // A single entry that maps the role-principal key to the service's Kerberos principal name;
    // the serviceVersion argument is not used.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, serviceHandler.getKerberosPrincipalName(role.getService()));
  }

  /**
   * Static form of the logging part of getEnvironmentForRole for callers that only hold a
   * registry. It looks up the role's handler to get the log file name and sets the same three
   * variables in the same "threshold,RFA" format.
   */
  protected static void addLogEnvironments(ServiceHandlerRegistry shr,
      Map<String, String> env, DbRole role, ParamSpec<String> logDirParamSpec,
      StringEnumParamSpec logThresholdParamSpec, Map<String, Object> configData) {
    RoleHandler rh = shr.getRoleHandler(role);
    String logThreshold = logThresholdParamSpec.extract(configData);

    env.put("HIVE_LOG_DIR", logDirParamSpec.extract(configData));
    env.put("HIVE_LOGFILE", rh.getLogFileName(role));
    env.put("HIVE_ROOT_LOGGER",
        String.format("%s,%s", logThreshold, "RFA"));
  }

  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // Guava's ImmutableMap.Builder fails at build() on a repeated key, so this depends on the
    // parent map not already containing HBASE, DFS_CONNECTOR or MAPREDUCE_YARN.
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));

    Release release = service.getServiceVersion();
    // From CDH 6.0.0 on, the HBase dependency is included with the NULL transform.
    if (release.atLeast(CdhReleases.CDH6_0_0)){
      b.put(HiveParams.HBASE, ConfigFilesTransform.NULL);
    }
    // In case we have metastore and no hs2 role, we need the dfs connector client config
    if (role.getRoleType().equals(HiveServiceHandler.RoleNames.HIVEMETASTORE.name()) &&
            service.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name()).isEmpty()) {
      b.put(HiveParams.DFS_CONNECTOR, getDfsTransform(release,
              getSupportedObjectStoreMode(role)));
    }
    // Added for every role and release; the contents of the transform vary with release and
    // credential needs.
    b.put(HiveParams.MAPREDUCE_YARN, getCcTransform(release,
            getSupportedObjectStoreMode(role)));
    return b.build();
  }

  private ConfigFilesTransform getMapRedSiteXmlTransform(Release r) {
    // Appends four property names, resolved for release r, to the redacted job properties list in
    // mapred-site.xml.
    return new AppendToListParamSpecTransform<String>(
            MR2ConfigFileDefinitions.MAPRED_SITE_XML.getOutputFileName(),
            MR2Params.MAPREDUCE_REDACTED_JOB_PROPERTIES,
            Arrays.asList(
                    MR2Params.AM_ADMIN_USER_ENV.getPropertyName(r),
                    MR2Params.CLIENT_MAPREDUCE_ADMIN_USER_ENV.getPropertyName(r),
                    "hadoop.security.credential.provider.path",
                    HiveParams.HS2_JOB_CREDSTORE_LOCATION.getPropertyName(r)));
  }

  private ConfigFilesTransformBuilder getCcTransform(Release serviceVersion,
      ObjectStoreAuthenticationTransform.EncryptionMode objStoreMode) {
    ConfigFilesTransformBuilder yarnTransforms = ConfigFilesTransformBuilder.builder();
    // Release gates combine. For a release between 6.2.0 and 7.0.0, core-site is overlaid and
    // duplicated and hdfs-site is duplicated. From 7.0.2 on, only the hdfs-site duplication and
    // the topology exclusion apply.
    if (serviceVersion.lessThan(CdhReleases.CDH7_0_0)) {
      yarnTransforms.overlayConfigFile(
          CORE_SITE_FILENAME, HiveConfigFileDefinitions.CORE_SITE_XML)
          .duplicateFile(CORE_SITE_FILENAME, null);
    }
    if (serviceVersion.atLeast(CdhReleases.CDH6_2_0)) {
      yarnTransforms.duplicateFile(HDFS_SITE_FILENAME, null);
    }
    if (serviceVersion.atLeast(CdhReleases.CDH7_0_2)) {
      yarnTransforms.excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES);
    }
    // Added only when credentials are required: first the mapred-site redaction, then the
    // object-store authentication transform with the subclass's mode.
    if (requiresObjectStoreCredentials) {
      yarnTransforms.custom(getMapRedSiteXmlTransform(serviceVersion));
      yarnTransforms.custom(
          new ObjectStoreAuthenticationTransform(objStoreMode));
    }
    return yarnTransforms;
  }

  private ConfigFilesTransformBuilder getDfsTransform(Release serviceVersion,
      ObjectStoreAuthenticationTransform.EncryptionMode objStoreMode) {
    // Unlike the YARN transform, this always overlays core-site and excludes topology files,
    // whatever the release, and also changes the parent directory.
    ConfigFilesTransformBuilder dfsTransforms = ConfigFilesTransformBuilder.builder()
        .overlayConfigFile(CORE_SITE_FILENAME, HiveConfigFileDefinitions.CORE_SITE_XML)
        .excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES)
        .changeParentDir(null);
    if (requiresObjectStoreCredentials) {
      dfsTransforms.custom(new ObjectStoreAuthenticationTransform(
          objStoreMode));
    }
    return dfsTransforms;
  }

  /**
   * Chosen per role by each subclass and passed to both the YARN and DFS connector transforms.
   */
  protected abstract ObjectStoreAuthenticationTransform.EncryptionMode getSupportedObjectStoreMode(DbRole role);

}
