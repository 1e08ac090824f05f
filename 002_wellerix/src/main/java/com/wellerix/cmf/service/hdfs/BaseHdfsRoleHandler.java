package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Base state and methods that will be shared by all types of HDFS role handlers.
 */
public abstract class BaseHdfsRoleHandler extends AbstractDaemonRoleHandler {

  public static final String HDFS_USER = "hdfs";
  public static final String HDFS_GROUP = "hdfs";
  public static final int LOG_DIR_MODE = 0775;
  public static final String SUPERGROUP = "supergroup";

  protected static final String STACKS_ENDPOINT = "stacks";


  BaseHdfsRoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  /**
   * Creates a <code>DbProcess</code> running the HDFS script, using
   * the given role and arguments. Calls
   * getArgument(java.util.Map<java.lang.String, java.lang.Object>,
   * java.util.List<java.lang.String>) to obtain the role specific additional
   * command-line arguments.
   *
   * @param role The role that will be associated with the new process.
   * @param arguments Arguments to be supplied to the command.
   * @return A new instance of DbProcess configured to run the specified role.
   */
  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Configuration is prepared once here and reused for the user, environment, arguments, config
    // files and resources, so they all agree.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("hdfs/hdfs.sh");
    process.setStatusLinks(this.getStatusLinks(role));
    process.setEnvironment(getEnvironment(role, configData));
    // Role-specific arguments come from the subclass implementation of getArgument.
    process.setArguments(getArgument(configData, arguments));
    process.setConfigurationData(generateConfiguration(role, configData));
    // initWithRole runs after the base fields are set and before resources are attached.
    process.initWithRole(role);
    process.setResources(makeResources(role, configData));
    // on refresh, these files would be updated.
    process.setRefreshFiles(getRefreshableConfigFiles());
    return process;
  }

  @Override
  protected List<ResourceUnion> addDefaultResources(
    DbRole role, Map<String, Object> configData) {
    // Returns an empty list, so the resources come only from makeResources below.
    return Lists.newArrayList();
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);

    // OOM heap dir.
    addResourcesForPathParamSpec(
        resources, role, configData, getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR));
    addResourcesForPathParamSpec(resources, role, configData,
        getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY));

    // Adds hadoop daemon log directory
    resources.add(
        HandlerUtil.newLogDirectoryResource(getLogDirParamSpec().extract(configData),
            configData, getProcessUser(configData),
            HdfsParams.HDFS_HADOOP_GROUP_NAME,
            getLogDirParamSpec().getMode()));

    // Adds process user home dir.
    resources.add(
        HandlerUtil.newDirectoryResource(
            HdfsParams.HDFS_PROCESS_USER_HOME_DIR.extract(configData), configData,
            getProcessUser(configData),
            HdfsParams.HDFS_HADOOP_GROUP_NAME,
            HdfsParams.HDFS_PROCESS_USER_HOME_DIR.getMode()));

    return resources;
  }

  /**
   * Subclasses return the full command-line arguments for their role, given the prepared config
   * and any caller-supplied arguments.
   */
  protected abstract List<String> getArgument(Map<String, Object> configData,
      List<String> arguments);

  /**
   * Returns state shared to support Kerberos.
   */
  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    Map<String, String> prefixes = Maps.newHashMap();
    prefixes.put(
        KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        serviceHandler.getKerberosPrincipalName(role.getService()));
    // Every HDFS role gets the HTTP principal; daemons may also add one for a secure web UI.
    prefixes.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    if (isDaemon()) {
      HadoopCommonHelpers.addHttpPrincForSecureWebUI(role, prefixes);
    }
    return prefixes;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  protected boolean navigatorPluginRequired() {
    return true;
  }

  @Override
  protected List<ConfigFilesTransform> getAdditionalTransforms(DbService service, DbRole role) {
    // Additional transforms apply only without a role or to gateway roles.
    if (role == null
        || role.getRoleType().equals(HdfsServiceHandler.RoleNames.GATEWAY.name())) {
      return super.getAdditionalTransforms(service, role);
    }
    return ImmutableList.of();
  }
}
