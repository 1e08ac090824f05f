/*
 * Configures and drives the HDFS NameNode role. The constructor registers role commands, adding
 * more as the service version and version-gated parameters allow. A set of validators recommends
 * heap size, RPC handler counts and trash settings. For each NameNode process the class builds the
 * launch arguments, environment, directory and port resources, config file generators and refresh
 * listeners. Other HDFS code calls its helpers to resolve a NameNode's nameservice, HA partner,
 * failover controller, secondary NameNode, filesystem address and stable id.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CombinedDfsHostsConfigEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.MinRecommendationValidation;
import com.wellerix.cmf.service.config.MinRecommendationValidationByte;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.common.KerberosAuthentication;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameNodeRoleHandler extends BaseHdfsRoleHandler {

  /**
   * Recommends a minimum NameNode heap from ClusterUtils.computeRecommendedNNHeapSize for the
   * whole service, passing the rule-of-thumb text to the base class along with the heap parameter.
   */
  public static class NameNodeHeapRecommendation
      extends MinRecommendationValidationByte {
    public NameNodeHeapRecommendation() {
      super(HdfsParams.NAMENODE_HEAPSIZE,
          "1GB for every million HDFS blocks");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      return ClusterUtils.computeRecommendedNNHeapSize(
          context.getService());
    }
  }

  /**
   * Recommends a minimum for the NameNode RPC handler count that grows with the logarithm of the
   * service's DataNode count.
   */
  public static class NameNodeHandlerCountRecommendation
      extends MinRecommendationValidation<Long> {
    public NameNodeHandlerCountRecommendation() {
      super(HdfsParams.DFS_NAMENODE_HANDLER_COUNT,
          "ln(number of datanodes) * 20");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      return handlerCountRecommendation(countDataNodes(context.getService()));
    }

    /**
     * Truncates ln(n) * 20 toward zero: 10 DataNodes gives ln 10 ≈ 2.303, times 20 is 46.05, so
     * 46; 1 DataNode gives 0. With no DataNodes, Math.log returns negative infinity and the cast
     * yields Long.MIN_VALUE. The service-handler validator below reuses this method.
     */
    public static long handlerCountRecommendation(int numDataNodes) {
      return (long) (Math.log(numDataNodes) * 20.0);
    }
  }

  /**
   * Applies the same ln-based formula to the service RPC handler count, but only where a service
   * RPC port is configured.
   */
  public static class NameNodeServiceHandlerCountRecommendation
      extends MinRecommendationValidation<Long> {
    public NameNodeServiceHandlerCountRecommendation() {
      super(HdfsParams.DFS_NAMENODE_SERVICE_HANDLER_COUNT,
          "ln(number of datanodes) * 20");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context)
        throws ParamParseException {
      DbService hdfs = context.getService();
      Map<String, String> configs;
      // Only role and role-config-group levels carry the configs this check reads; at any other
      // level the method returns null, so there is no recommended value.
      switch (context.getLevel()) {
      case ROLE:
        configs = context.getRole().getConfigsMap();
        break;
      case ROLE_CONFIG_GROUP:
        // At group level, the configs come from the service's map for that role config group
        // rather than from a single role.
        configs = hdfs.getServiceConfigsMap(context.getRoleConfigGroup());
        break;
      default:
        return null;
      }

      // Only recommend a value when the service RPC port is set.
      if (null == HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.extractFromStringMap(
          configs, hdfs.getServiceVersion())) {
        return null;
      }

      return NameNodeHandlerCountRecommendation.handlerCountRecommendation(
          countDataNodes(hdfs));
    }

  }

  /**
   * Counts the service's roles of type DATANODE, whatever their state; both handler-count
   * validators use this count.
   */
  private static int countDataNodes(DbService hdfs) {
    return hdfs.getRolesWithType(HdfsServiceHandler.RoleNames.DATANODE.name())
        .size();
  }

  /**
   * Warns when the trash interval is below 1, using fixed check and warn messages with no
   * arguments and localized display text. It passes null instead of a rule description.
   */
  public static class FsTrashIntervalOffWarning
      extends MinRecommendationValidation<Long> {
    public FsTrashIntervalOffWarning() {
      super(HdfsParams.FS_TRASH_INTERVAL, null);
    }

    @Override
    public String getDisplayName() {
      return I18n.t("config.common.validator.fs_trash_interval.display_name");
    }

    @Override
    public String getDescription() {
      return I18n.t("config.common.validator.fs_trash_interval.description");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      // A threshold of 1 separates a zero interval, which the warn message reports as trash off,
      // from any positive interval.
      return 1l;
    }

    @Override
    public MessageWithArgs getCheckMsg(String configName,
        Range<Long> recommendedValue) {
      return MessageWithArgs.of("Trash checkpointing is on",
          new String[] {});
    }

    @Override
    public MessageWithArgs getWarnMsg(String configName,
        Range<Long> recommendedValue) {
      return MessageWithArgs.of("Trash checkpointing is off",
          new String[] {});
    }
  }

  private static final Logger LOG = LoggerFactory
      .getLogger(NameNodeRoleHandler.class);

  /** The expected mode of the NN storage dir hierarchy. */
  static final int NN_DIR_MODE = 0700;

  public static final int DEFAULT_AGENT_PORT = 9000;


  public final static String NAMENODE_PORT = "namenode_port";

  /**
   * Marker that getArgument looks for in the caller's argument list; it is translated to
   * METADATA_UPGRADE_ARG and is never passed through itself.
   */
  public static final String METADATA_UPGRADE = "MetaDataUpgrade";

  private static final String METADATA_UPGRADE_ARG = "-upgrade";

  private static final String ROLLING_UPGRADE_ARG = "rollingUpgrade";

  public final static String DFS_HOSTS_NAME = "dfs.hosts";

  public final static String DFS_HOSTS_PATH =
      "{{CMF_CONF_DIR}}/dfs_hosts_allow.txt";

  public final static String DFS_HOSTS_EXCLUDE_NAME = "dfs.hosts.exclude";

  public final static String DFS_HOSTS_EXCLUDE_PATH =
      "{{CMF_CONF_DIR}}/dfs_hosts_exclude.txt";

  public final static String DFS_HOSTS_COMBINED_NAME = "dfs_all_hosts.txt";

  /**
   * Built from DFS_HOSTS_COMBINED_NAME, so the combined file's path and the name used by the
   * generators and refresh list stay in step.
   */
  public final static String DFS_HOSTS_COMBINED_PATH =
      "{{CMF_CONF_DIR}}/" + DFS_HOSTS_COMBINED_NAME;

  public final static String DFS_HOSTS_PROVIDER_CLASSNAME =
      "dfs.namenode.hosts.provider.classname";

  /**
   * Hadoop's host file manager that reads a single combined hosts file; it is meant as the value
   * of DFS_HOSTS_PROVIDER_CLASSNAME.
   */
  public final static String DFS_HOSTS_COMBINED_FILE_MANAGER =
      "org.apache.hadoop.hdfs.server.blockmanagement.CombinedHostFileManager";

  /**
   * Registers the base commands for every version, then adds HA commands for service version 4 and
   * later, the offline monitor from OFFLINE_CMD_SINCE_5_11, and the Ranger audit directory command
   * when the Ranger parameter supports this version.
   */
  NameNodeRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // The three safemode commands come from one factory and differ only in their Operation value.
    addRoleCommands(new NameNodeFormatCommand(this, serviceProvider),
        new NameNodeRefreshCommand(this, serviceProvider),
        new NameNodeMonitorDecommissionCommand(this, serviceProvider),
        NameNodeSafemodeCommand.of(this, serviceProvider,
            NameNodeSafemodeCommand.Operation.ENTER),
        NameNodeSafemodeCommand.of(this, serviceProvider,
            NameNodeSafemodeCommand.Operation.LEAVE),
        NameNodeSafemodeCommand.of(this, serviceProvider,
            NameNodeSafemodeCommand.Operation.WAIT),
        new NameNodeCreateTmpCommand(this, serviceProvider),
        new NameNodeCreateDirCommand(this, serviceProvider),
        new ValidateWritableEmptyDirsCommand(this, serviceProvider,
            HdfsParams.DFS_NAME_DIR_LIST, HdfsParams.DFS_NAMENODE_EDITS_DIR),
        new HdfsLocalFileCommand(this, serviceProvider,
            HdfsLocalFileCommand.LocalFileOp.WRITE),
        new HdfsLocalFileCommand(this, serviceProvider,
            HdfsLocalFileCommand.LocalFileOp.CONFIRM_EXISTS),
        new HdfsLocalFileCommand(this, serviceProvider,
            HdfsLocalFileCommand.LocalFileOp.DELETE),
        new NameNodeSaveNamespaceCommand(this, serviceProvider),
        new NameNodeFinalizeUpgradeCommand(this, serviceProvider),
        new NameNodeMonitorUpgradeCommand(this, serviceProvider));

    if (serviceHandler.getServiceVersion() >= 4L) {
      addRoleCommands(new NameNodesFailoverCommand(this, serviceProvider),
          new NameNodeTransitionToActiveCommand(this, serviceProvider),
          new BootstrapStandbyNameNodeCommand(this, serviceProvider),
          new JournalNodeSyncWaitCommand(this, serviceProvider),
          new NameNodeRPCWaitCommand(this, serviceProvider),
          new NameNodeInitializeSharedEditsCommand(this, serviceProvider));
    }

    if (serviceHandler.getVersion().atLeast(HdfsServiceHandler.OFFLINE_CMD_SINCE_5_11)) {
      // Unlike the other commands, this one is built without a reference to this handler.
      addRoleCommands(new NameNodeMonitorOfflineCommand(serviceProvider));
    }
    if (HdfsParams.RANGER_AUTHORIZATION_ENABLE.supportsVersion(serviceHandler.getVersion())) {
      addRoleCommand(new NameNodeCreateRangerAuditDirCommand(this, serviceProvider));
    }

    // At least one NameNode is required.
    this.minInstanceCount = 1;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Appends to the list returned by the superclass, so the parent must return a mutable list.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new NameNodeHeapRecommendation());
    validators.add(new NameNodeHandlerCountRecommendation());
    validators.add(new NameNodeServiceHandlerCountRecommendation());
    validators.add(new FsTrashIntervalOffWarning());
    validators.add(new NameserviceConflictValidator());
    // Requires the hard limit to be at least the soft replication-stream limit.
    validators.add(new RelativeValueValidator(serviceProvider, HdfsParams.DFS_NAMENODE_REPLICATION_MAX_STREAMS_HARD_LIMIT,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL, HdfsParams.DFS_NAMENODE_REPLICATION_MAX_STREAMS,
        "namenode_replication_max_streams_under_hard_limit_validator"));
    // Requires the trash checkpoint interval to be no greater than the trash interval: a
    // checkpoint of 60 with a trash interval of 1440 passes, while 2000 against 1440 fails.
    validators.add(new RelativeValueValidator(serviceProvider, HdfsParams.FS_TRASH_CHECKPOINT_INTERVAL,
        RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL, HdfsParams.FS_TRASH_INTERVAL,
        "namenode_fs_trash_checkpoint_interval_validator"));
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.NAMENODE;
  }

  /**
   * Builds the hdfs subcommand line. A metadata upgrade wins over a rolling upgrade. On 5.0.x an
   * upgrade yields [namenode, -upgrade, -renameReserved, .snapshot=.cdh4-snapshot], so existing
   * .snapshot paths are renamed. On 5.2 or later, with a rolling upgrade started, it yields
   * [namenode, rollingUpgrade]; otherwise it yields just [namenode].
   */
  @Override
  protected List<String> getArgument(Map<String, Object> props,
      List<String> arguments) {
    ImmutableList.Builder<String> b = ImmutableList.builder();
    b.add("namenode");

    if (arguments.contains(METADATA_UPGRADE)) {
      b.add(METADATA_UPGRADE_ARG);
      if (serviceHandler.getVersion().sameMajor(CdhReleases.CDH5_0_0)) {
        b.add("-renameReserved");
        b.add(".snapshot=.cdh4-snapshot");
      }
    } else if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_2_0) &&
        HdfsParams.ROLLING_UPGRADE_STARTED.extract(props)) {
      b.add(ROLLING_UPGRADE_ARG);
    }

    return b.build();
  }

  /**
   * Turns a parse failure into an unchecked exception, so the address helpers below can build
   * strings without declaring ParamParseException.
   */
  public int getPort(DbRole role) {
    try {
      return HdfsParams.NAMENODE_HDFS_PORT.extract(role).intValue();
    } catch (ParamParseException e) {
      // Unexpected error.
      throw new RuntimeException(e);
    }
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HdfsParams.NAMENODE_WEB_UI_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HdfsParams.DFS_HTTPS_PORT;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    // Uses the entity manager bound to the current context rather than one passed in by the
    // caller.
    return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr,
        CmfEntityManager.currentCmfEntityManager());
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    // The public entry point always includes port resources; the protected overload lets
    // subclasses or callers leave them out.
    return makeResources(role, configData, true);
  }

  protected List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData, boolean includePorts) {
    // Each name directory becomes a directory resource owned by the process user and the hadoop
    // group, with the mode declared on the directory-list parameter.
    List<ResourceUnion> resources = super.makeResources(role, configData);

    // Create the name directories owned by the process user and the hadoop group.
    List<String> dfsNameDirs = HdfsParams.DFS_NAME_DIR_LIST.extract(configData);
    for (String path : dfsNameDirs) {
      resources.add(HandlerUtil.newDirectoryResource(path, configData,
          getProcessUser(configData), HdfsParams.HDFS_HADOOP_GROUP_NAME,
          HdfsParams.DFS_NAME_DIR_LIST.getMode()));
    }
    if (includePorts) {
      resources.addAll(makePortResources(role, configData));
    }

    // The audit log directory is added only when the Navigator feature is enabled and the service
    // version is in the CDH4-or-later set.
    if (serviceProvider.getFeatureManager()
        .hasFeature(ProductState.Feature.NAVIGATOR) &&
        Constants.SERVICE_VERSIONS_SINCE_CDH4
            .contains(role.getService().getServiceVersion())) {
      // Add a resource for the navigator audit log dir.
      ResourceUnion resource = addResourcesForPathParamSpec(resources, role,
          configData, HdfsParams.HDFS_AUDIT_LOG_DIR);
      // Marked dynamic because the RESOURCES refresh listener in getConfigUpdateListeners watches
      // the same audit log directory.
      resource.setDynamic(true);
    }
    try {
      Boolean rangerEnabled = HdfsParams.RANGER_AUTHORIZATION_ENABLE.extract(role.getService());
      // Boolean.TRUE.equals treats a null (unset) value as disabled without unboxing.
      if (Boolean.TRUE.equals(rangerEnabled)) {
        addResourcesForPathParamSpec(resources, role, configData, HdfsParams.RANGER_POLICY_CACHE_DIR);
        addResourcesForPathParamSpec(resources, role, configData, HdfsParams.RANGER_AUDIT_HDFS_SPOOL);
        addResourcesForPathParamSpec(resources, role, configData, HdfsParams.RANGER_AUDIT_SOLR_SPOOL);
      }
    } catch (ParamParseException e) {
      // Parse errors are ignored here.
    }
    return resources;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // Starts from an empty map, so only the variables set below reach the NameNode process from
    // this method.
    Map<String, String> env = Maps.newHashMap();

    // The Java options combine the heap size, the user's Java options and the heap dump file for
    // this role.
    env.put("HADOOP_NAMENODE_OPTS",
        HadoopCommonHelpers.makeJavaOpts(HdfsParams.NAMENODE_HEAPSIZE,
            HdfsParams.NAMENODE_JAVA_OPTS, getHeapDumpFile(role), configData, this,
            role, role.getService(), serviceProvider));
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role,
        HdfsParams.NAMENODE_LOG_DIR, configData);

    // Fails with IllegalStateException if this role handler is attached to anything but the HDFS
    // service handler.
    Preconditions.checkState(getServiceHandler() instanceof HdfsServiceHandler);
    StringBuilder newJvmOpts = new StringBuilder();
    // add custom truststore params
    HadoopCommonHelpers.addTrustStoreParams(
        newJvmOpts,
        AutoTLSPathParamSpecEvaluator
            .getOverriddenPath(HdfsParams.HDFS_NAMENODE_TRUSTSTORE_FILE, configData),
        AutoTLSPasswordParamSpecEvaluator
            .getOverriddenPassword(HdfsParams.HDFS_NAMENODE_TRUSTSTORE_PASSWORD, configData));
    // Appends only when truststore options were produced, so the variable never gets a stray
    // trailing space.
    if (newJvmOpts.length() > 0) {
      env.put("HADOOP_NAMENODE_OPTS", env.get("HADOOP_NAMENODE_OPTS") + " " + newJvmOpts);
    }

    return env;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // The refresh list mirrors the hosts-file generators: the separate allow and exclude files
    // when offline mode is off, otherwise only the combined file.
    ImmutableList.Builder<String> builder = ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName())
        .add("navigator.client.properties");
    if (!isOfflineEnabled()) {
      builder.add("dfs_hosts_allow.txt").add("dfs_hosts_exclude.txt");
    } else {
      builder.add(DFS_HOSTS_COMBINED_NAME);
    }
    return builder.build();
  }

  /**
   * @return the nameservice or null if none is configured
   */
  public String getNameservice(DbRole role) {
    try {
      // Reads the role's own config map, so the result reflects role-level settings for the
      // service's current version.
      String nameservice = HdfsParams
          .DFS_FEDERATION_NAMENODE_NAMESERVICE
          .extractFromStringMap(role.getConfigsMap(),
              role.getService().getServiceVersion());
      return nameservice;
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(
          "Could not parse NameNode's nameservice " + role.getName(), e);
    }
  }

  /**
   * @return true if {@link HdfsParams#AUTOFAILOVER_ENABLED} is enabled
   */
  public boolean isAutofailoverEnabled(DbRole role) {
    try {
      // A parse error becomes an IllegalArgumentException that names the role, matching
      // getNameservice.
      return HdfsParams.AUTOFAILOVER_ENABLED.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion()).booleanValue();
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(
          "Could not parse NameNode's autofailover enabled config "
              + role.getName(), e);
    }
  }

  /**
   * Returns the NameNode that is this NameNode's HA partner, i.e. shares the
   * same nameservice, if HA is enabled.
   */
  public DbRole getHAPartner(DbRole role) {

    // A NameNode without a nameservice cannot have a partner, so this returns null before creating
    // a connector.
    String nameservice = getNameservice(role);
    if (nameservice == null) {
      // Not in HA mode.
      return null;
    }

    Set<DbRole> nns = getServiceHandler()
        .createConnector(HdfsConnector.TYPE, role.getService())
        .getNameNodes(nameservice);
    // Returns the first NameNode in the nameservice other than this one. With more than two, the
    // choice depends on the set's iteration order; if this NameNode is alone, the result is null.
    for (DbRole nn : nns) {
      if (!role.equals(nn)) {
        return nn;
      }
    }
    return null;
  }

  public DbRole getFailoverControllerOfNameNode(DbRole nn) {
    // Looks only at the NameNode's own host and returns the first failover controller role found
    // there, or null.
    Set<DbRole> fcRoles = nn.getHost().getRolesOfType(
        "HDFS",
        HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name());
    if (fcRoles.isEmpty()) {
      return null;
    }
    return Iterables.getFirst(fcRoles, null);
  }

  /**
   * Returns the NameNode or HA nameservice address.
   */
  public String getNameNodeOrHaNameserviceAddress(DbRole role) {
    String nameservice = getNameservice(role);
    return (nameservice != null && getHAPartner(role) != null)
        ? String.format("hdfs://%s", nameservice)
        : getNameNodeAddress(role);
  }

  /**
   * Returns the NameNode's default FS address.
   */
  public String getNameNodeAddress(DbRole role) {
    return String.format("hdfs://%s", getNameNodeHostAndPort(role));
  }

  /**
   * Returns the NameNode's host and port.
   */
  public String getNameNodeHostAndPort(DbRole role) {
    return String.format("%s:%d", role.getHost().getName(), getPort(role));
  }

  /**
   * Returns the NameNode name directories.
   */
  public List<String> getNameDirectories(DbRole role) {
    // Never returns null: a missing value, or a parse error that is logged as a warning, yields a
    // new empty mutable list.
    try {
      List<String> directories = HdfsParams.DFS_NAME_DIR_LIST
          .extractFromStringMap(role.getConfigsMap(),
              role.getService().getServiceVersion());
      if (directories != null) {
        return directories;
      }
    } catch (ParamParseException e) {
      LOG.warn("Could not parse NameNode's data directories " + role.getName(),
          e);
    }
    return Lists.newArrayList();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a live union view of the NameNode parameters and the proposed set rather than a
    // copy.
    return Sets.union(HdfsParams.NAMENODE_PARAMS, proposed);
  }


  private boolean isOfflineEnabled(){
    ServiceHandler sh = getServiceHandler();
    // Same handler-type precondition as in getEnvironmentForRole, needed because the static check
    // takes a ServiceHandler.
    Preconditions.checkState(sh instanceof HdfsServiceHandler);
    return HdfsServiceHandler.isOfflineEnabled(serviceProvider, sh);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE,
        "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HDFSConfigFileDefinitions.HDFS_SITE,
        "hdfs-site.xml"));
    // From this version on, all three hosts-file generators are registered, and opposite
    // predicates choose at evaluation time whether the allow/exclude pair or the combined file is
    // written.
    if (serviceHandler.getVersion().atLeast(HdfsServiceHandler.OFFLINE_CMD_SINCE_5_11)) {
      ConfigEvaluationPredicate offlineIsEnabledPredicate =
          HDFSConfigFileDefinitions.OFFLINE_FEATURE_ENABLED_PREDICATE;
      ConfigEvaluationPredicate offlineIsNotEnabledPredicate =
          ConditionalEvaluator
              .not(offlineIsEnabledPredicate);
      cfgs.add(new TextConfigFileGenerator(
          HDFSConfigFileDefinitions.HOSTS_ALLOW_EVALUATORS, "dfs_hosts_allow.txt",
          offlineIsNotEnabledPredicate));
      cfgs.add(new TextConfigFileGenerator(
          HDFSConfigFileDefinitions.HOSTS_EXCLUDE_EVALUATORS, "dfs_hosts_exclude.txt",
          offlineIsNotEnabledPredicate));
      // The combined file is the combined-hosts evaluator's output followed by the all-hosts
      // safety valve.
      cfgs.add(new TextConfigFileGenerator(
          ImmutableList
              .of(new CombinedDfsHostsConfigEvaluator(), new ParamSpecEvaluator(
                  HdfsParams.NAMENODE_ALL_HOSTS_SAFETY_VALVE)), DFS_HOSTS_COMBINED_NAME,
              offlineIsEnabledPredicate));
    } else {
      // Older versions have no offline support, so they always write the allow and exclude files
      // unconditionally.
      cfgs.add(new TextConfigFileGenerator(
          HDFSConfigFileDefinitions.HOSTS_ALLOW_EVALUATORS, "dfs_hosts_allow.txt"));
      cfgs.add(new TextConfigFileGenerator(
          HDFSConfigFileDefinitions.HOSTS_EXCLUDE_EVALUATORS,
          "dfs_hosts_exclude.txt"));
    }
    cfgs.add(new PropertiesConfigFileGenerator(
        HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));

    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG);
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG);
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.FENCING_SCRIPT_EVALUATOR,
        "cloudera_manager_agent_fencer.py"));
    cfgs.add(HDFSConfigFileDefinitions.HA_FENCING_SECRET_KEY_FILE);
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.NAMENODE_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));

    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);

    // Service version 4 and later gets metrics2 and the Navigator client config; older versions
    // fall back to the old metrics file.
    if (serviceHandler.getServiceVersion() >= 4L) {
      cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS2,
          "hadoop-metrics2.properties"));
      cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(
          HdfsParams.NAVIGATOR_COLLECTION_ENABLED,
          HdfsParams.NAVIGATOR_EVENT_FILTER,
          HdfsParams.NAVIGATOR_EVENT_TRACKER,
          HdfsParams.NAVIGATOR_QUEUE_POLICY,
          HdfsParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          false,
          new ParamSpecEvaluator<>(HdfsParams.HDFS_AUDIT_LOG_DIR),
          new ParamSpecEvaluator<>(HdfsParams.HDFS_MAX_AUDIT_LOG_FILE_SIZE),
          new ParamSpecEvaluator<>(HdfsParams.HDFS_MAX_AUDIT_LOG_FILE_MAX_BACKUP)));
    } else {
      // Old metrics
      cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS,
          "hadoop-metrics.properties"));
    }

    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);

    // The SSL server and client XML files are generated only from service version 5.
    if (serviceHandler.getServiceVersion() >= 5L) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }

    // Ranger plugin files share the hdfs.keytab written above and the NameNode truststore settings
    // that getEnvironmentForRole passes to the JVM.
    RangerPluginConfigGenerators.BuildInfo info =
        new RangerPluginConfigGenerators.BuildInfo()
            .pluginType(RangerPluginParams.PluginType.HDFS).serviceType("HDFS")
            .roleType(HdfsServiceHandler.RoleNames.NAMENODE)
            .enabledInverseIfBoolean(HdfsParams.RANGER_AUTHORIZATION_ENABLE, true)
            .keytabFile("hdfs.keytab")
            .cacheDir(HdfsParams.RANGER_POLICY_CACHE_DIR)
            .auditHdfsPath(HdfsParams.RANGER_AUDIT_HDFS_PATH)
            .auditHdfsSpool(HdfsParams.RANGER_AUDIT_HDFS_SPOOL)
            .auditSolrSpool(HdfsParams.RANGER_AUDIT_SOLR_SPOOL)
            .trustStoreFile(HdfsParams.HDFS_NAMENODE_TRUSTSTORE_FILE)
            .trustStorePassword(HdfsParams.HDFS_NAMENODE_TRUSTSTORE_PASSWORD)
            .useXForwardedIpaddress(HdfsParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
            .useTrustedPoxyIpaddress(HdfsParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
            .auditSafetyValve(HdfsParams.RANGER_AUDIT_SAFETY_VALVE)
            .securitySafetyValve(HdfsParams.RANGER_SECURITY_SAFETY_VALVE)
            .policymgrSSLSafetyValve(HdfsParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE);
    RangerPluginConfigGenerators.addAll(info, "", cfgs);

    // Merges with the proposed generators as a view; duplicate generators collapse according to
    // their equals.
    return Sets.union(cfgs, proposed);
  }

  /**
   * Return listeners for configuration updates.
   */
  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());

    // For service version 4 and later, a change to any Navigator or audit parameter refreshes
    // configs, and a change to the audit directory also refreshes resources.
    if (serviceHandler.getServiceVersion() >= 4L) {
      culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this, RefreshConfigListener.Refreshable.CONFIGS,
          HdfsParams.NAVIGATOR_COLLECTION_ENABLED,
          HdfsParams.NAVIGATOR_EVENT_FILTER,
          HdfsParams.NAVIGATOR_EVENT_TRACKER,
          HdfsParams.NAVIGATOR_QUEUE_POLICY,
          HdfsParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          HdfsParams.HDFS_AUDIT_LOG_DIR,
          HdfsParams.HDFS_MAX_AUDIT_LOG_FILE_SIZE,
          HdfsParams.HDFS_MAX_AUDIT_LOG_FILE_MAX_BACKUP));

      culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(), this, RefreshConfigListener.Refreshable.RESOURCES,
          HdfsParams.HDFS_AUDIT_LOG_DIR));
    }

    return culs;
  }

  /**
   * Prepare process information for polling namenode using the hdfs.sh
   * script.
   */
  void prepareProcessForPollingNamenode(DbRole nn,
      DbProcess proc, List<String> arguments) {
    // Use generateConfiguration method from NN to prepare configuration.
    Map<String, Object> confData = prepareConfiguration(nn);
    byte[] configBytes = generateConfiguration(nn, confData);
    // Get environment from NN.
    Map<String, String> env = getEnvironment(nn, confData);
    // Set the HTTP Kerberos principal environment if the secure web UI is enabled
    if (SecurityParams.SECURE_WEB_UI.extract(confData)) {
      HadoopCommonHelpers.addKerberosEnvironments(this, nn, env,
          KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL);
    } else {
      // Otherwise don't pass on any Kerberos principal.
      env.remove("SCM_KERBEROS_PRINCIPAL");
    }

    env.put("SET_PYTHON_PATH", "true");

    // Set process fields.
    proc.setUser(getProcessUser(confData));
    proc.setGroup(getProcessGroup(confData));
    // Runs hdfs/hdfs.sh as the NameNode's user and group with the NameNode's config, but with the
    // caller's arguments.
    proc.setProgram("hdfs/hdfs.sh");
    proc.setArguments(arguments);
    proc.setConfigurationData(configBytes);
    proc.setEnvironment(env);
  }

  /**
   * @return the secondary namenode of this namenode's nameservice if one is
   *         set, else the only secondary namenode; null if there is none.
   */
  public DbRole getSecondaryNameNode(DbRole nn) {
    String ns = getNameservice(nn);

    HdfsConnector hdfsConn = serviceHandler
        .createConnector(HdfsConnector.TYPE, nn.getService());

    nn.getService();
    // Without a nameservice, every secondary NameNode in the service is considered. getOnlyElement
    // throws IllegalArgumentException if more than one matches; none gives null.
    Set<DbRole> snns = ns == null ? hdfsConn
        .getSecondaryNameNodes() : hdfsConn.getSecondaryNameNodes(ns);
    return snns.isEmpty() ? null : Iterables.getOnlyElement(snns);
  }


  @Override
  public boolean isSingletonForWizards() {
    return true;
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Adds servlet collection to the parent's stack collection methods; the URL evaluator below
    // points at the stacks endpoint, using HTTP or HTTPS as Hadoop SSL requires.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    return getHadoopSSLAwareStacksServletURLConfigEvaluator("stacks");
  }

  public String getNameNodeId(DbRole nn) {
    try {
      // Concatenates the role type with NAMENODE_ID and lowercases the result: type NAMENODE with
      // id 42 gives "namenode42". The id is set by onCreateForRole.
      return (nn.getRoleType() + HdfsParams.NAMENODE_ID.extractFromStringMap(nn.getConfigsMap(),
          nn.getService().getServiceVersion())).toLowerCase();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // Stores the role's database id as its NAMENODE_ID when the role is created, marked as an
    // automatic config change.
    serviceProvider.getOperationsManager().setConfig(cmfEM,
        HdfsParams.NAMENODE_ID, role.getId().toString(),
        role.getService(), role, null, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
  }

  @Override
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // Returns the edits and shared edits directory parameters to be monitored.
    return ImmutableSet.of(
        HdfsParams.DFS_NAMENODE_EDITS_DIR,
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR
    );
  }
}
