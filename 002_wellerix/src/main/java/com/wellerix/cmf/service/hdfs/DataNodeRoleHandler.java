/*
 * Configures and launches the HDFS DataNode role. The constructor registers decommission and
 * recommission commands, and from release 5.3 a refresh command. The class adds port, volume and
 * permission validators, builds directory and port resources, and builds the environment and
 * config file generators for the daemon. makeProcess calls shouldUseJsvc to decide whether the
 * daemon starts as root with its real user and group passed in environment variables. The static
 * port helpers isDfsDatanodeTxPortPrivileged and isDfsDatanodeWebPortPrivileged are shared by that
 * decision and by the nested ports-and-security validator.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.BasicResourceManagementHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleCommissionCommands;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RoleCountValidation;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataNodeRoleHandler extends BaseHdfsRoleHandler {

  @VisibleForTesting
  static final String SECURE_USER = "SECURE_USER";

  @VisibleForTesting
  static final String SECURE_GROUP = "SECURE_GROUP";

  @VisibleForTesting
  static final String SECURE_DATANODE = "SECURE_DATANODE";

  /**
   * Octal 0755 gives the owner read, write and execute, and gives group and others read and
   * execute; makeResources applies it to the parent directory of the domain socket.
   */
  protected static final int SECURE_SOCKET_PATH_MODE = 0755;

  protected DataNodeRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    minInstanceCount = 1;
    addRoleCommands(
        new RoleCommissionCommands.RoleDecommissionCommand(this, serviceProvider),
        new RoleCommissionCommands.RoleRecommissionCommand(this, serviceProvider),
        new RoleCommissionCommands.RoleRecommissionWithStartCommand(this, serviceProvider));
    // The refresh command is registered only from release 5.3, the same release from which
    // getRefreshableConfigFiles lists hdfs-site-refreshable.xml.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_3_0)) {
      addRoleCommand(new DataNodeRefreshCommand(serviceProvider));
    }
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The superclass list is changed in place, so it must be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new DataNodePortsAndSecurityValidator());
    validators.add(new DataNodeFailedVolumesToleratedValidator());
    validators.add(new DataNodeDuReservedValidator());

    validators.add(HdfsSecureDnDataDirPermsValidator.getHdfsSecureDnDataDirPermsValidator());
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.DATANODE;
  }

  @Override
  protected List<String> getArgument(Map<String, Object> props,
      List<String> arguments) {
    // A DataNode takes no caller arguments, and any argument fails with IllegalArgumentException;
    // the command line is just the word "datanode".
    Preconditions.checkArgument(arguments.isEmpty());
    return Lists.newArrayList("datanode");
  }

  public int getIpcPort(DbRole role) {
    // Wraps ParamParseException in an unchecked exception, so callers get an int without handling
    // a checked parse failure.
    try {
      return HdfsParams.DATANODE_PROTOCOL_PORT.extract(role).intValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HdfsParams.DATANODE_WEB_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HdfsParams.DATANODE_HTTPS_PORT;

  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    ServiceHandlerRegistry shr =  this.serviceProvider.getServiceHandlerRegistry();
    // Whether the web UI uses SSL is left to DependencyUtils, using the service registry and the
    // current entity manager.
    return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr,
        CmfEntityManager.currentCmfEntityManager());
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    builder.addAll(super.getRefreshableConfigFiles());
    // The monitoring properties file is refreshable for every version; the hdfs-site refreshable
    // file is added only from 5.3.
    builder.add("cloudera-monitor.properties");

    if (this.serviceHandler.getVersion().atLeast(CdhReleases.CDH5_3_0)) {
      builder.add("hdfs-site-refreshable.xml");
    }

    return builder.build();
  }

  @Override
  protected Map<ResourcesUtil.RLimitType, NumericParamSpec> getRLimitParams() {
    // The superclass map is copied into a HashMap so MEMLOCK can be added, and the result is
    // returned as an immutable copy.
    Map<ResourcesUtil.RLimitType, NumericParamSpec> rLimitParams = Maps.newHashMap(super.getRLimitParams());
    if (supportsHdfsCache()) {
      // The locked-memory rlimit comes from the DataNode max locked memory setting and is set only
      // while supportsHdfsCache returns true.
      rLimitParams.put(ResourcesUtil.RLimitType.MEMLOCK, HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY);
    }
    return ImmutableMap.copyOf(rLimitParams);
  }

  /**
   * Hook that controls whether the MEMLOCK rlimit is added; it returns true here, and a subclass
   * can override it.
   */
  protected boolean supportsHdfsCache() {
    return true;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // Data directory resources are made only when this role's config spec has the data dir list
    // parameter.
    if (getConfigSpec().containsParam(HdfsParams.DFS_DATA_DIR_LIST)) {
      List<String> dfsDataDirs = HdfsParams.DFS_DATA_DIR_LIST.extractPaths(configData);
      // Using dynamic resources since 5.3
      boolean isDynamic = serviceHandler.getVersion().atLeast(CdhReleases.CDH5_3_0);
      for (String path : dfsDataDirs) {
        // The permission string is parsed in base 8, so "700" becomes 7*64 = 448. A value that is
        // not octal throws NumberFormatException. The same value is parsed again for each path.
        int parsedMode = (int) Long.parseLong(HdfsParams.DFS_DATANODE_DATA_DIR_PERM.extract(configData),8);
        // Each data directory is owned by the process user and the hadoop group. From 5.3 it is a
        // dynamic resource.
        resources.add(HandlerUtil.newDirectoryResource(path, configData, getProcessUser(configData),
                HdfsParams.HDFS_HADOOP_GROUP_NAME, parsedMode, isDynamic));
      }
    }

    resources.addAll(makePortResources(role, configData));

    ConfigSpec serviceSpec = serviceHandler.getConfigSpec();

    // The domain socket directory is made only when the service spec has the socket path, the
    // service version is above 3, the spec has the short-circuit read parameter, and that
    // parameter is true. The containsParam checks come first, so extract runs only on parameters
    // the spec holds.
    if (serviceSpec.containsParam(HdfsParams.DFS_DOMAIN_SOCKET_PATH) &&
      this.serviceHandler.getServiceVersion() > 3 &&
      serviceSpec.containsParam(HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT) &&
      HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT.extract(configData)) {
      String domainSocketPath = HdfsParams.DFS_DOMAIN_SOCKET_PATH.extract(configData);
      // Only the parent directory is created, for example "/var/run/sock/dn" gives
      // "/var/run/sock". A path with no parent gives null.
      String domainSocketDir = new File(domainSocketPath).getParent();
      resources.add(HandlerUtil.newDirectoryResource(domainSocketDir, configData, getProcessUser(configData),
              HdfsParams.HDFS_HADOOP_GROUP_NAME, SECURE_SOCKET_PATH_MODE));
    }

    return resources;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // The map starts empty. The JVM options combine heap size, extra Java options and the heap
    // dump file.
    Map<String, String> env = Maps.newHashMap();
    env.put("HADOOP_DATANODE_OPTS", HadoopCommonHelpers.makeJavaOpts(
        HdfsParams.DATANODE_JAVA_HEAPSIZE,
        HdfsParams.DATANODE_JAVA_OPTS, getHeapDumpFile(role),
        configData, this, role, role.getService(), serviceProvider));
    // From 6.3 jsvc is told to use the current directory as its working directory.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH6_3_0)) {
      env.put("HADOOP_DAEMON_JSVC_EXTRA_OPTS", "-cwd ."); // Run jsvc in the current directory
    }
    HadoopCommonHelpers.addLogEnvironments(
        serviceProvider.getServiceHandlerRegistry(),
        env, role, HdfsParams.DATANODE_LOG_DIR,
        configData);
    return env;
  }

  /**
   * Returns true only when the role needs credentials and one of these holds: the release is
   * before 5.2, or the transceiver port is privileged, or the web port is privileged. For example,
   * a Kerberos role on 5.x with transceiver port 1004 uses jsvc because 1004 < 1024.
   */
  private boolean shouldUseJsvc(DbRole role) {
    try {
      Release serviceVersion = role.getService().getServiceVersion();
      Map<String, String> configsMap = role.getConfigsMap();
      // Check security
      return requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
          role) && (
          Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_2_0.contains(serviceVersion) ||
              isDfsDatanodeTxPortPrivileged(configsMap, serviceVersion) ||
              isDfsDatanodeWebPortPrivileged(configsMap, serviceVersion));
    } catch (ParamParseException e) {
      // A port value that cannot be parsed turns jsvc off, so the process keeps its configured
      // user.
      return false;
    }
  }

  /**
   * Checks that privileged ports, SSL and data transfer protection fit together when Kerberos is
   * on. It reports only at role or role config group scope, and it returns nothing when Kerberos
   * is off.
   */
  public static class DataNodePortsAndSecurityValidator extends AbstractValidator {

    private static final String I18N_PREFIX = "message.hdfs.datanode.portAndSecurityValidator.";

    public enum I18nKeys implements I18nKey {
      TX_PORT_NOT_PRIVILEGED,
      HTTP_PORT_NOT_PRIVILEGED,
      HTTPS_PORT_PRIVILEGED,
      CONFIG_VALID_BUT_NOT_RECOMMENDED,
      CONFIG_INVALID;

      @Override
      public String getKey() {
        // The key is the prefix plus the lower-case constant name, for example
        // "message.hdfs.datanode.portAndSecurityValidator.config_invalid".
        return I18N_PREFIX + name().toLowerCase();
      }

      @Override
      public int getNumArgs() {
        return 0;
      }
    }

    public DataNodePortsAndSecurityValidator() {
      super(false, "datanode_ports_and_security_validator");
    }

    @Override
    public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                           ValidationContext context) {
      if (context.getLevel() == Enums.ConfigScope.ROLE
          || context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP) {
        Release serviceVersion = context.getService().getServiceVersion();
        Map<String, String> serviceConfigs = context.getService().getServiceConfigsMap();
        try {
          boolean useKerberos = "kerberos".equals(SecurityParams.SECURE_AUTHENTICATION.
              extractFromStringMap(serviceConfigs, context.getService().getServiceVersion()));
          if (!useKerberos) return Collections.emptyList();

          Map<String, String> configsMap;
          // Port values come from the role's own configs at role scope, and from the group configs
          // otherwise.
          if (context.getLevel() == Enums.ConfigScope.ROLE) {
            configsMap = context.getRole().getConfigsMap();
          } else {
            configsMap = context.getRoleConfigGroup().getConfigsMap();
          }
          boolean privilegedTxPort = isDfsDatanodeTxPortPrivileged(configsMap, serviceVersion);
          boolean privilegedWebPort = isDfsDatanodeWebPortPrivileged(configsMap, serviceVersion);
          // SSL counts as enabled only if the release supports the flag and the service configs
          // set it.
          boolean sslEnabled = HadoopSSLParams.CORE_HADOOP_SSL_ENABLED
              .supportsVersion(serviceVersion)
              && HadoopSSLParams.CORE_HADOOP_SSL_ENABLED.extractFromStringMap(serviceConfigs, serviceVersion);

          List<Validation> ret = Lists.newArrayList();
          // Before 5.2 the transceiver port must be privileged. The web port must be privileged
          // exactly when SSL is off, so the two mismatched pairings are errors.
          if (serviceVersion.lessThan(CdhReleases.CDH5_2_0)) {
            if (!privilegedTxPort) {
              ret.add(Validation.error(context, MessageWithArgs.of(DataNodePortsAndSecurityValidator.I18nKeys.TX_PORT_NOT_PRIVILEGED)));
            }
            if (privilegedWebPort && sslEnabled) {
              ret.add(Validation.error(context, MessageWithArgs.of(DataNodePortsAndSecurityValidator.I18nKeys.HTTPS_PORT_PRIVILEGED)));
            } else if (!privilegedWebPort && !sslEnabled) {
              ret.add(Validation.error(context, MessageWithArgs.of(DataNodePortsAndSecurityValidator.I18nKeys.HTTP_PORT_NOT_PRIVILEGED)));
            }
          } else {

            // Transfer protection counts as on whenever the parameter extracts to a non-null
            // value.
            boolean transferProtection = HdfsParams.DFS_DATA_TRANSFER_PROTECTION
                .extractFromStringMap(serviceConfigs, serviceVersion) != null;
            // Valid in two cases. The first is both ports privileged with no protection and no
            // SSL: true==true, false==false, true!=false. The second is both ports unprivileged
            // with protection and SSL both on.
            if ( (privilegedTxPort == privilegedWebPort)
                && (transferProtection == sslEnabled)
                && (privilegedTxPort != transferProtection)) {
              return ImmutableList.of(); // valid configuration
            } else if ( privilegedTxPort && //valid, but not recommended: privileged transceiver port with SSL and no transfer protection
                    (!privilegedWebPort && !transferProtection) && sslEnabled ) {
              ret.add(Validation.warning(context, MessageWithArgs.of(DataNodePortsAndSecurityValidator.I18nKeys.CONFIG_VALID_BUT_NOT_RECOMMENDED)));
            } else {
              ret.add(Validation.error(context, MessageWithArgs.of(DataNodePortsAndSecurityValidator.I18nKeys.CONFIG_INVALID)));
            }
          }
          return ret;
        } catch (ParamParseException e) {
          // A parse failure produces no validations; it does not produce an error.
          return Collections.emptyList();
        }
      }

      return Collections.emptyList();
    }
  }

  private static boolean isDfsDatanodeTxPortPrivileged(
      Map<String,String> configsMap, Release serviceVersion) throws ParamParseException {
    // Ports below 1024 are privileged on Unix. For example, 1004 counts as privileged and 50010
    // does not.
    return HdfsParams.DATANODE_TRANSCEIVER_PORT
        .extractFromStringMap(configsMap, serviceVersion) < 1024;
  }

  private static boolean isDfsDatanodeWebPortPrivileged(
      Map<String,String> configsMap, Release serviceVersion) throws ParamParseException {
    ParamSpec<Long> ps = HdfsParams.DATANODE_WEB_PORT;
    // The HTTPS port is checked when the given map turns SSL on for a release that supports the
    // flag. Otherwise the HTTP port is checked.
    if (HadoopSSLParams.CORE_HADOOP_SSL_ENABLED.supportsVersion(serviceVersion)
        && HadoopSSLParams.CORE_HADOOP_SSL_ENABLED.extractFromStringMap(configsMap, serviceVersion)) {
      ps = HdfsParams.DATANODE_HTTPS_PORT;
    }
    return ps.extractFromStringMap(configsMap, serviceVersion) < 1024;
  }

  @Override
  public Validator makeRoleCountValidator() {
    return new RoleCountValidation(serviceProvider.getFeatureManager(),
        getRoleName(), getMinInstanceCount(), getMaxInstanceCount(), 3, getMaxInstanceCount(), false);
  }

  @Override
  public boolean isSlave() {
    return true;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Same rule as getArgument: the DataNode takes no arguments.
    Preconditions.checkArgument(arguments.isEmpty());

    DbProcess process = super.makeProcess(role, arguments);

    // The user and group are copied into the environment before setUser and setGroup overwrite
    // them with root. Reversing the order would record root as the secure user.
    if (shouldUseJsvc(role)) {
      process.getEnvironment().put(SECURE_USER, process.getUser());
      process.getEnvironment().put(SECURE_GROUP, process.getGroup());
      process.getEnvironment().put(SECURE_DATANODE, "true");
      process.setUser("root");
      process.setGroup("root");
    }
    return process;
  }

  @Override
  protected final Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // This method is final, so subclasses change the DataNode parameter set only through
    // getDnParamSpecs. That hook receives the union of the DataNode parameters and the proposed
    // set.
    return getDnParamSpecs(Sets.union(HdfsParams.DATANODE_PARAMS, proposed));
  }

  /**
   * Default hook; it returns the set unchanged.
   */
  protected Set<ParamSpec<?>> getDnParamSpecs(Set<ParamSpec<?>> proposed) {
    return proposed;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(
        CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    // The refreshable layout is used when the version falls in either the data dir range or the
    // concurrent moves range. In that layout, hdfs-site.xml gets the refreshable file name as an
    // extra argument, and a separate hdfs-site-refreshable.xml is generated.
    boolean refreshable = HDFSConfigFileDefinitions.DATA_DIRS_REFRESHABLE_RANGE
        .contains(serviceHandler.getVersion());
    refreshable = refreshable || HDFSConfigFileDefinitions.CONCURRENT_MOVES_REFRESHABLE_RANGE
        .contains(serviceHandler.getVersion());
    if (refreshable) {
      cfgs.add(new XMLConfigFileGenerator(
          HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml",
              ImmutableList.of("hdfs-site-refreshable.xml")));
      cfgs.add(new XMLConfigFileGenerator(
              HDFSConfigFileDefinitions.HDFS_SITE_REFRESHABLE, "hdfs-site-refreshable.xml"));

    } else {
      cfgs.add(new XMLConfigFileGenerator(
              HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    }

    cfgs.add(new PropertiesConfigFileGenerator(
        HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.DATANODE_LOG_WHITELIST_EVALUATOR, "event-filter-rules.json"));

    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);

    // Service version 4 and above use the metrics2 properties file, and older versions use
    // hadoop-metrics.properties.
    if (serviceHandler.getServiceVersion() >= 4L) {
      cfgs.add(new PropertiesConfigFileGenerator(
          CoreConfigFileDefinitions.HADOOP_METRICS2, "hadoop-metrics2.properties"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(
          CoreConfigFileDefinitions.HADOOP_METRICS, "hadoop-metrics.properties"));
    }

    // FIXME: can we always do this?
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);

    // The SSL server and client files are generated only from service version 5.
    if (serviceHandler.getServiceVersion() >= 5L) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }
    // Guava's Sets.union returns an unmodifiable view over both sets, and it keeps the proposed
    // generators alongside these.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected boolean shouldAutoRestartByDefault() {
    return true;
  }


  @Override
  protected ResourceManagementHandler constructResourceManagementHandler() {
    // Memory limits are taken from the memory limit parameters found in this role's config spec.
    return new BasicResourceManagementHandler(
        getMemoryLimitParams(getConfigSpec().getParams()));
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Adds servlet-based stack collection to the superclass methods. The servlet URL is built by
    // getStacksServletURLConfigEvaluator.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    return getHadoopSSLAwareStacksServletURLConfigEvaluator("stacks");
  }

  @Override
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // Only the data dir list is monitored, and only when the spec has it. Otherwise the set is
    // empty.
    if (getConfigSpec().containsParam(HdfsParams.DFS_DATA_DIR_LIST)) {
      return ImmutableSet.of(HdfsParams.DFS_DATA_DIR_LIST);
    }
    return ImmutableSet.of();
  }

  @Override
  public boolean allowWithStartIfUncommissioned(DbRole role) {
    // Returns true only when the role's type string equals the DATANODE role name.
    return HdfsServiceHandler.RoleNames.DATANODE.name().equals(role.getRoleType());
  }
}
