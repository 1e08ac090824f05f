/*
 * Shared behavior for HBase daemon roles. makeProcess builds a role's launch description by
 * preparing its configuration once and passing that same map to the user, group, configuration,
 * environment and resource steps, while subclasses supply the script arguments through
 * getArguments. The environment gets a JAAS file setting when the service needs ZooKeeper
 * credentials, then whatever the concrete role adds through getEnvironmentForConcreteRole. The
 * class also contributes validators, Kerberos principal prefixes, log file naming and
 * servlet-based stacks collection. It builds the transform that feeds HDFS client configuration
 * into HBase, which GatewayRoleHandler reuses with a different parent directory.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.HbaseZookeeperDependencySecurityValidator;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HBaseConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for HBase daemon roles.
 */
public abstract class BaseHbaseRoleHandler
    extends AbstractDaemonRoleHandler implements RoleHandler {

  public static final String HBASE_USER = "hbase";

  public static final String HBASE_GROUP = "hbase";

  public static final String ROOT_DIR_PERMS = "755";

  public static final String WAL_DIR_PERMS = "755";

  /**
   * Has three string placeholders, filled by formatLogName when getLogFileName is called for a
   * role.
   */
  public static final String LOG_FILE_FORMAT = "hbase-cmf-%s-%s-%s.log.out";

  public static final String SECURE_RPC_ENGINE_NAME =
      "org.apache.hadoop.hbase.ipc.SecureRpcEngine";

  public static final String HBASE_AUTHORIZATION_COPROCESSOR =
      "org.apache.hadoop.hbase.security.access.AccessController";


  public static final String HBASE_VISIBILITY_CONTROLLER_COPROCESSOR =
      "org.apache.hadoop.hbase.security.visibility.VisibilityController";

  /**
   * Octal literal, so the value is decimal 493; it carries the same rwxr-xr-x bits that the other
   * permission constants hold as the string "755".
   */
  static final int LOG_DIR_PERMS = 0755;

  /**
   * The same handler given to the superclass, kept with its HBase type so calls such as
   * requiresCredentialsForZookeeper need no cast.
   */
  protected HbaseServiceHandler hbaseSH;

  BaseHbaseRoleHandler(HbaseServiceHandler sh,
      ServiceDataProvider dataProvider) {
    super(sh, dataProvider);
    hbaseSH = sh;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The superclass list must be mutable, since both HBase validators are appended to it in
    // place.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new ZkClientPortConsistentValidator());
    validators.add(new HbaseZookeeperDependencySecurityValidator());
    return validators;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> args)
    throws DaemonRoleHandler.ProcessSupplierException {
    // HBase processes accept no caller arguments; a non-empty list fails with
    // IllegalArgumentException, and the real arguments come from getArguments.
    Preconditions.checkArgument(args.isEmpty());

    // Prepared once so user, group, generated files, environment and resources are all derived
    // from the same configuration values.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess hbaseScript = new DbProcess(makeProcessName(role));
    hbaseScript.setUser(getProcessUser(configData));
    hbaseScript.setGroup(getProcessGroup(configData));
    hbaseScript.setProgram("hbase/hbase.sh");
    hbaseScript.setArguments(getArguments(role));
    hbaseScript.setStatusLinks(getStatusLinks(role));
    hbaseScript.setConfigurationData(generateConfiguration(role, configData));
    hbaseScript.setEnvironment(getEnvironment(role, configData));
    hbaseScript.initWithRole(role);
    hbaseScript.setRefreshFiles(getRefreshableConfigFiles());
    hbaseScript.setResources(makeResources(role, configData));

    return hbaseScript;
  }

  /**
   * Subclasses return the command-line arguments passed to hbase/hbase.sh for their role.
   */
  protected abstract List<String> getArguments(DbRole role);

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // A mutable map, so the concrete role's entries can be merged in after JAAS_FILE. Because
    // putAll runs last, a concrete role that also returns JAAS_FILE overrides it.
    Map<String, String> env = Maps.newHashMap();
    if (hbaseSH.requiresCredentialsForZookeeper(
        CmfEntityManager.currentCmfEntityManager(),
        role.getService())) {
      env.put("JAAS_FILE", "jaas.conf");
    }

    env.putAll(getEnvironmentForConcreteRole(role, configData));
    return env;
  }

  /**
   * The default adds nothing; role subclasses override it to contribute their own variables.
   */
  protected Map<String, String> getEnvironmentForConcreteRole(
      DbRole role, Map<String, Object> configData) {
    return ImmutableMap.of();
  }

  /**
   * Looks up the role's own handler to read its log_threshold parameter. The cast fails with
   * ClassCastException if that parameter is not a StringEnumParamSpec.
   */
  protected static void addLogEnvironments(
      ServiceHandlerRegistry shr, Map<String, String> env,
      DbRole role, ParamSpec<String> logDirParamSpec,
      Map<String, Object> configData) {
    RoleHandler rh = shr.getRoleHandler(role);
    StringEnumParamSpec logThreshPS = (StringEnumParamSpec) rh
        .getConfigSpec().getParam("log_threshold");
    String logThreshold = logThreshPS.extract(configData);

    env.put("HBASE_LOG_DIR", logDirParamSpec.extract(configData));
    env.put("HBASE_LOGFILE", rh.getLogFileName(role));
    // Root logger writes to the rolling file appender (RFA).
    env.put("HBASE_ROOT_LOGGER", String.format("%s,%s", logThreshold,
        "RFA"));
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long version, DbRole role) {
    Map<String, String> princs = Maps.newHashMap();
    princs.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
               serviceHandler.getKerberosPrincipalName(role.getService()));
    // Releases before CDH7_1_1 get only the role principal; from that release on, an HTTP
    // principal prefix is added as well.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH7_1_1)) {
      princs.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    }
    return princs;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    return DependencyUtils.hadoopSSLEnabledForRole(role, this,
        serviceProvider.getServiceHandlerRegistry(),
        CmfEntityManager.currentCmfEntityManager());
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName(LOG_FILE_FORMAT, role);
  }

  /**
   * Returns true if this role should include HDFS topology related files
   * in its client configuration. Default is false.
   */
  protected boolean includeTopologyFiles(DbRole role) {
    return false;
  }

  /**
   * Adds the HDFS client configs, transformed for HBase, as a dependency
   * client config.
   */
  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();
    // The superclass entries go in first. Guava's ImmutableMap builder rejects duplicate keys at
    // build time, so a superclass entry for DFS_CONNECTOR would make build fail.
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // Passes a null parent directory, unlike the gateway, which passes "hbase-conf". Topology
    // files are included only when the subclass opts in.
    b.put(HbaseParams.DFS_CONNECTOR,
        getDfsCcTransform(null, includeTopologyFiles(role)));
    return b.build();
  }

  /**
   * hadoop-env.sh and log4j.properties are always dropped, and topology files are dropped unless
   * requested. core-site.xml and hdfs-site.xml are overlaid with the HBase definitions of those
   * files, and then the parent directory is changed.
   */
  static ConfigFilesTransformBuilder getDfsCcTransform(String parentDir,
      boolean includeTopologyFiles) {
    // HDFS files that are not passed on to HBase
    ImmutableSet.Builder<String> dfsCcExcludesBldr =
        new ImmutableSet.Builder<String>();
    dfsCcExcludesBldr.add("hadoop-env.sh");
    dfsCcExcludesBldr.add("log4j.properties");
    // Topology files are excluded unless requested.
    if (!includeTopologyFiles) {
      dfsCcExcludesBldr.add(
          CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName());
      dfsCcExcludesBldr.add(
          CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName());
    }
    return ConfigFilesTransformBuilder.builder()
        .excludeFilename(dfsCcExcludesBldr.build())
        .overlayConfigFile("core-site.xml", HBaseConfigFileDefinitions.CORE_SITE_XML)
        .overlayConfigFile("hdfs-site.xml", HBaseConfigFileDefinitions.HDFS_SITE_XML)
        .changeParentDir(parentDir);
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Adds "servlet" to the inherited collection methods; the set builder ignores a duplicate if
    // the superclass already lists it.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // Builds the stacks servlet URL from the "stacks" path, taking Hadoop SSL settings into
    // account.
    return getHadoopSSLAwareStacksServletURLConfigEvaluator(
        "stacks");
  }
}
