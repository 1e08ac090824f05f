/*
 * Shared base for MapReduce daemon role handlers. It turns a role into a DbProcess that runs
 * mapreduce/mapreduce.sh, taking user, group, config files, environment and resources from one
 * config map prepared for that role. Subclasses supply only the program arguments. Resources
 * extend the superclass list with heap-dump and stack-collection directories, a root-owned log
 * directory, the process user's home directory and port resources. Dependency client configs add
 * an HDFS client transform that drops files unsuitable for the MR client and overlays the
 * core-site, hdfs-site and ssl-client definitions.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.MapreduceConfigFileDefinitions;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for MapReduce role handlers.
 *
 */
public abstract class BaseMapReduceRoleHandler extends AbstractDaemonRoleHandler {
  public static final String MAPRED_USER = "mapred";
  public static final String MAPRED_GROUP = "hadoop";

  /**
   * Octal mode, i.e. rwxrwxr-x: owner and group have full access, others read and execute.
   */
  public static final int LOG_DIR_MODE = 0775;

  protected static final String STACKS_ENDPOINT = "stacks";

  protected static final String MR_HOME = "CDH_MR1_HOME";

  /**
   * Create a base role handler.
   *
   * @param serviceHandler The service handler.
   * @param serviceProvider The service provider.
   */
  BaseMapReduceRoleHandler(MapReduceServiceHandler serviceHandler,
                           ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Daemon roles take no extra arguments; a non-empty list throws IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());

    // Config data is prepared once here and reused by every setter in the overload below.
    Map<String, Object> configData = prepareConfiguration(role);
    return makeProcess(role, configData);
  }

  /**
   * Entry point for callers that already hold prepared config data. User, group, environment and
   * resources all derive from the same map, so they stay consistent.
   */
  public DbProcess makeProcess(DbRole role, Map<String, Object> configData)
      throws DaemonRoleHandler.ProcessSupplierException {
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("mapreduce/mapreduce.sh");
    process.setArguments(getArguments(role));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));
    process.initWithRole(role);
    process.setRefreshFiles(getRefreshableConfigFiles());
    return process;
  }

  /**
   * Returns the arguments for the program for this role, to be added to
   * the process object.
   */
  protected abstract List<String> getArguments(DbRole role);

  @Override
  public MapReduceServiceHandler getServiceHandler() {
    // The cast holds because the constructor accepts only a MapReduceServiceHandler.
    return (MapReduceServiceHandler) serviceHandler;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // The role principal comes from the service's Kerberos principal name; the helper then adds
    // any HTTP principal needed for the secure web UI to the same map.
    Map<String, String> prefixes = Maps.newHashMap();
    prefixes.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                 serviceHandler.getKerberosPrincipalName(role.getService()));
    HadoopCommonHelpers.addHttpPrincForSecureWebUI(role, prefixes);
    return prefixes;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // The three %s slots are filled from the role by formatLogName.
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  protected List<ResourceUnion> addDefaultResources(DbRole role, Map<String, Object> configData) {
    // MapReduce roles contribute no default resources at this level, so the list is empty but
    // mutable.
    List<ResourceUnion> resources = Lists.newArrayList();
    return resources;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // Starts from the superclass resources; everything below is appended in order.
    List<ResourceUnion> resources = super.makeResources(role, configData);

    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR));
    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY));

    // The log directory is owned by root with the process group, using the mode from the log dir
    // spec.
    resources.add(ResourcesUtil.newLogDirectoryResource(getLogDirParamSpec().extract(configData),
        "root", getProcessGroup(configData), getLogDirParamSpec().getMode()));
    // Unlike the log directory, the home directory is owned by the process user.
    resources.add(ResourcesUtil.newDirectoryResource(
        MapReduceParams.MAPREDUCE_PROCESS_USER_HOME_DIR.extract(configData),
        getProcessUser(configData), getProcessGroup(configData),
        MapReduceParams.MAPREDUCE_PROCESS_USER_HOME_DIR.getMode()));
    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    // Web UI SSL is decided from the role's Hadoop SSL dependency settings, read through the
    // current entity manager.
    return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr,
        CmfEntityManager.currentCmfEntityManager());
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform>
      getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // DFS_CONNECTOR must not already be among the superclass entries, because
    // ImmutableMap.Builder.build() rejects duplicate keys.
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // Passing true strips the parent directory, as required for dependency configs.
    b.put(MapReduceParams.DFS_CONNECTOR, getDfsCcTransform(true));
    return b.build();
  }

  /**
   * Returns the transform for HDFS client configs. Set stripParentDir to
   * true for dependency configs (e.g. DFS_CONNECTOR) Set stripParentDir
   * to false for MR client configs (used when deploying client config
   * alongside service roles)
   */
  static ConfigFilesTransformBuilder getDfsCcTransform(boolean stripParentDir) {
    // MR client should not include hadoop-env.sh, topology.* or log4j.properties
    Set<String> dfsCcExcludes = Sets.newHashSet("topology.py", "topology.map",
        "hadoop-env.sh", "log4j.properties");
    // The listed files are excluded, and the three overlays replace the matching HDFS files with
    // MapReduce and SSL client definitions.
    ConfigFilesTransformBuilder b = ConfigFilesTransformBuilder.builder()
        .excludeFilename(dfsCcExcludes)
        .overlayConfigFile("core-site.xml", MapreduceConfigFileDefinitions.CORE_SITE_XML)
        .overlayConfigFile("hdfs-site.xml", MapreduceConfigFileDefinitions.HDFS_SITE_XML)
        .overlayConfigFile("ssl-client.xml", HadoopSSLConfigFileDefinitions.MR1_SSL_CLIENT_XML);
    // Stripping is done by setting the parent directory to null; with false the builder keeps its
    // parent directory for client configs deployed alongside service roles.
    return stripParentDir ? b.changeParentDir(null) : b;
  }
}
