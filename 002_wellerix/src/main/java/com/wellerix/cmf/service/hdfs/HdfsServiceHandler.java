/*
 * Manages the HDFS service type: the constructor builds one handler per role type, registers the
 * service commands (some only above a minimum service version), the config listeners and two
 * connector factories, and then optionally runs initialize(). The other methods read the service's
 * roles through these handlers to answer topology questions, such as which NameNodes and
 * nameservices exist and whether the service uses HA or federation. They also derive service
 * health, validators and derived configs. Several methods turn that topology into command-step
 * plans for rolling restart, first start (format, journal setup, standby bootstrap) and post-start
 * directory creation. The inner connector classes serve the same queries by delegating back to the
 * handler with their bound DbService.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.CoValuedConfigValidator;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.CreateDirCmdWork;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DecommissionCommand;
import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.HadoopSSLValidator;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.OfflineCommand;
import com.wellerix.cmf.service.RecommissionCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ScatterRoleWaitCommand;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.ShortCircuitReadValidator;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.LoadBalancerKerberosConfigUpdateListener;
import com.wellerix.cmf.service.config.NameserviceMountTableEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.SecureWebUIConfigUpdateListener;
import com.wellerix.cmf.service.config.SecurityConfigUpdateListener;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies decommission metadata and acts as its own rolling-restart provider;
 * getRollingRestartProvider returns this instance.
 */
public class HdfsServiceHandler extends AbstractServiceHandler
    implements DecommissionableServiceHandler,RollingRestartProvider {

  private static final Logger LOG = LoggerFactory
      .getLogger(HdfsServiceHandler.class);
  /**
   * Wraps LOG with a 30-minute duration and is used only for the errors caught in
   * getDerivedConfigsForDescriptor, which runs each time derived configs are built.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Joins the rolling-restart caveat messages in getCaveatMessage with an HTML line break, so two
   * caveats come out as "a<br/>b".
   */
  private static final Joiner BR_JOINER = Joiner.on("<br/>");

  /**
   * Fallback nameservice that createConnector uses when the remote HDFS service has no NameNode
   * with a nameservice set.
   */
  public static final String DEFAULT_REMOTE_NAMESERVICE = "basehdfs";

  /**
   * Fallback returned by getLocalNameService when no NameNode has a nameservice, and the second
   * name that ComputeDfsConnectorImpl always reports.
   */
  public static final String LOCAL_HDFS_NAMESERVICE = "localhdfs";

  public static final String SERVICE_TYPE = "HDFS";

  /**
   * Release boundaries that call for a metadata upgrade when an upgrade range crosses them;
   * requiresMetadataUpgrade checks each one.
   */
  private static final Set<Release> METADATA_UPGRADE_VERSIONS = ImmutableSet
      .of(CdhReleases.CDH5_2_0, CdhReleases.CDH5_4_0);

  /**
   * Each key pairs a message resource id with the number of arguments it expects. For example,
   * MISSING_ROLE_FOR_SERVICE takes two arguments, and getStepsBeforeStart supplies the humanized
   * role type and the service name.
   */
  public static enum I18nKeys implements I18nKey {
    JN_RESTART_AND_SYNC("message.command.rollingRestart.step.hdfs.jnRestartAndSync", 1),
    MISSING_ROLE_FOR_SERVICE("message.missingRoleForService", 2),
    NN_RESTART_WITH_FC("message.command.rollingRestart.step.hdfs.nnRestartWithFC", 1),
    NN_RESTART_WITHOUT_FC("message.command.rollingRestart.step.hdfs.nnRestartWithoutFC", 1),
    ROLLING_UPGRADE_PREPARE("message.command.rollingRestart.step.hdfs.rollingUpgradePrepare", 1),
    START_ROLE("message.command.rollingRestart.step.startRole", 1),
    STOP_ROLE("message.command.rollingRestart.step.stopRole", 1),
    VALIDATE_ANN_NAME_DIRS("message.command.service.hdfs.firstRun.stepsBeforeStart.validateAnnNameDirs.name", 0),
    JOURNAL_NODES_MISSING("message.command.service.hdfs.firstRun.stepsBeforeStart.journalNodesMissing.name", 0),
    QUORUM_JOURNAL_NAME_MISSING("message.command.service.hdfs.firstRun.stepsBeforeStart.quorumJournalNameMissing.name", 0),
    CONFIGURE_NNS_FOR_FFR("message.command.service.hdfs.firstRun.stepsBeforeStart.configureNnsForFfr.name", 0),
    DATANODE_SCR_CONFIG_REQURIED(
        "message.conditionallyRequiredConfigsValidator.hdfs.scr.configRequiredError", 1),
    ;

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * NAMENODE is the master role and the given slave type is decommissioned, with decommissioned
   * hosts listed in DFS_HOSTS_DECOMMISSION. Only when offline is true are the offline command, its
   * monitor command and the maintenance hosts param set; otherwise those fields keep whatever the
   * parent class gives them. A null start command name is allowed and is used for versions before
   * 5.2.
   */
  protected static class HdfsDecommissionMetadata extends DecommissionMetadata {
    public HdfsDecommissionMetadata(Enum<?> slaveRoleType,
        String startDecommissionedRolesCommandName, boolean offline) {
      this.masterRoleType = RoleNames.NAMENODE;
      this.slaveRoleType = slaveRoleType;
      this.refreshCommandName = "Refresh Node List";
      this.hostExcludeParam = HdfsParams.DFS_HOSTS_DECOMMISSION;
      this.monitorCommandName = "HdfsMonitorDecommission";
      this.startDecommissionedRolesCommandName = startDecommissionedRolesCommandName;
      if (offline) {
        this.offlineCommandname = OFFLINE_COMMAND_NAME;
        this.monitorOfflineCommandName = "NameNodeMonitorOffline";
        this.hostsInMaintenanceParam = HdfsParams.DFS_HOSTS_MAINTENANCE;
      }
    }
  }

  public static final Release OFFLINE_CMD_SINCE_5_11 = CdhReleases.CDH5_11_0;
  public static final Release OFFLINE_CMD_SINCE_5_14 = CdhReleases.CDH5_14_0;

  /**
   * Returns true when OFFLINE_CMD is on and the version is at least 5.11, or when OFFLINE_CMD_5_14
   * is on and the version is at least 5.14. For example, with only OFFLINE_CMD_5_14 on and version
   * 5.12, both tests fail and the result is false. The result is true exactly when
   * OfflineFeatureEnabledKey.toKey returns a key other than DISABLED.
   */
  public static boolean isOfflineEnabled(ServiceDataProvider sdp, ServiceHandler sh) {
    if (sdp.getFeatureManager()
        .hasFeature(ProductState.Feature.OFFLINE_CMD)
        && sh.getVersion().atLeast(OFFLINE_CMD_SINCE_5_11)) {
      return true;
    } else if (sdp.getFeatureManager()
        .hasFeature(ProductState.Feature.OFFLINE_CMD_5_14)
        && sh.getVersion().atLeast(OFFLINE_CMD_SINCE_5_14)) {
      return true;
    }

    return false;
  }

  /**
   * Picks which version-to-metadata range map getDecommissionMetadata reads from
   * DecommissionMetadataLazyInitializer.DM.
   */
  private static enum OfflineFeatureEnabledKey {
    DISABLED,
    ENABLED_511,
    ENABLED_514;

    /**
     * The tests run in order and the first match wins. If both features are on and the version is
     * 5.14, the OFFLINE_CMD branch already matches and ENABLED_511 is returned.
     */
    static OfflineFeatureEnabledKey toKey(ServiceDataProvider sdp, ServiceHandler sh) {
      if (sdp.getFeatureManager().hasFeature(ProductState.Feature.OFFLINE_CMD)
          && sh.getVersion().atLeast(OFFLINE_CMD_SINCE_5_11)) {
        return ENABLED_511;
      } else if (sdp.getFeatureManager().hasFeature(ProductState.Feature.OFFLINE_CMD_5_14)
          && sh.getVersion().atLeast(OFFLINE_CMD_SINCE_5_14)) {
        return ENABLED_514;
      } else {
        return DISABLED;
      }
    }
  }

  /**
   * A lazy initializer idiom: maintain a map of decommission metadata objects (one per CDH version)
   * and initialize the map just before its first usage.
   */
  private static class DecommissionMetadataLazyInitializer {
    /**
     * Holding DM in a nested holder class means the JVM builds it when the class is first used,
     * which is the first getDecommissionMetadata call. Each range map splits versions into three
     * parts: before 5.2 with no start-decommissioned command; from 5.2 up to the offline
     * threshold, without offline; and from the threshold up to SERVICE_CDH_UNRELEASED_VERSION,
     * with offline. Guava rejects overlapping ranges when build() runs. Example: key ENABLED_514
     * with version 5.12 falls in [5.2, 5.14), so offline is off.
     */
    private static final Map<OfflineFeatureEnabledKey, RangeMap<Release, DecommissionMetadata>> DM =
        ImmutableMap.<OfflineFeatureEnabledKey, RangeMap<Release, DecommissionMetadata>>builder()
        .put(OfflineFeatureEnabledKey.DISABLED,
            ImmutableRangeMap.<Release, DecommissionMetadata>builder()
                .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_2_0,
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, null, false))
                .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0, new HdfsDecommissionMetadata(RoleNames.DATANODE,
                    "HdfsStartDecommissionedRolesCommand", false))
                .build())
        .put(OfflineFeatureEnabledKey.ENABLED_511,
            ImmutableRangeMap.<Release, DecommissionMetadata>builder()
                .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_2_0,
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, null, false))
                .put(Range.closedOpen(CdhReleases.CDH5_2_0, OFFLINE_CMD_SINCE_5_11),
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, "HdfsStartDecommissionedRolesCommand", false))
                .put(Range.closedOpen(OFFLINE_CMD_SINCE_5_11, Constants.SERVICE_CDH_UNRELEASED_VERSION),
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, "HdfsStartDecommissionedRolesCommand", true))
                .build())
        .put(OfflineFeatureEnabledKey.ENABLED_514,
            ImmutableRangeMap.<Release, DecommissionMetadata>builder()
                .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_2_0,
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, null, false))
                .put(Range.closedOpen(CdhReleases.CDH5_2_0, OFFLINE_CMD_SINCE_5_14),
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, "HdfsStartDecommissionedRolesCommand", false))
                .put(Range.closedOpen(OFFLINE_CMD_SINCE_5_14, Constants.SERVICE_CDH_UNRELEASED_VERSION),
                    new HdfsDecommissionMetadata(RoleNames.DATANODE, "HdfsStartDecommissionedRolesCommand", true))
                .build())
        .build();

  }

  public static final String HUMANIZED_SERVICE_NAME = Humanize
      .humanizeServiceType("HDFS");
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.hdfs.desc";
  public static final String DECOMMISSION_COMMAND_NAME = "HdfsDecommission";
  public static final String RECOMMISSION_COMMAND_NAME = "HdfsRecommission";
  public static final String RECOMMISSION_WITH_START_COMMAND_NAME = "HdfsRecommissionWithStart";
  public static final String OFFLINE_COMMAND_NAME = "HdfsOffline";
  public static final String CONF_DIR_PREFIX = "hadoop-conf";

  public static final String KERBEROS_PRINCIPAL_NAME = "hdfs";

  /**
   * Message key for the DataNode caveat that getCaveatMessage adds whenever DataNodes take part in
   * a rolling restart; it takes no arguments.
   */
  public static final String RR_DN_CAVEAT =
      "message.rollingRestart.hdfsDNOneAtATimeCaveatMessage";

  /**
   * Message key for the NameNode caveat, which is used when the service is not fully HA; it is
   * formatted with the service display name.
   */
  public static final String RR_NN_WITHOUT_HA_CAVEAT =
      "message.rollingRestart.hdfsNNWithoutHACaveatMessage";

  /**
   * The enum constant names are the role type strings compared with DbRole.getRoleType() and used
   * as role handler map keys throughout this class. Each constant's config locator pairs "HDFS"
   * with that name.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    NAMENODE, DATANODE, SECONDARYNAMENODE, BALANCER, HTTPFS, GATEWAY, FAILOVERCONTROLLER, JOURNALNODE,
    NFSGATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator("HDFS", name());
    }
  }

  /**
   * Service-level locators; the CmdStepLocator constants below pair one of these with a step name
   * to form the keys and dependencies of CmdStepOrderInfo.
   */
  private static final ConfigLocator HDFS_CONFIG_LOC = ConfigLocator.getConfigLocator("HDFS");
  private static final ConfigLocator KNOX_CONFIG_LOC = ConfigLocator.getConfigLocator("KNOX");
  private static final ConfigLocator RANGER_KMS_CONFIG_LOC =
      ConfigLocator.getConfigLocator("RANGER_KMS");
  private static final ConfigLocator RANGER_KMS_KTS_CONFIG_LOC =
      ConfigLocator.getConfigLocator("RANGER_KMS_KTS");
  private static final ConfigLocator RANGER_RAZ_CONFIG_LOC =
          ConfigLocator.getConfigLocator("RANGER_RAZ");

  /**
   * Public so that steps planned elsewhere can declare a dependency on the temporary-directory
   * step that getStepsAfterStart schedules.
   */
  public static final CmdStepOrderInfo.CmdStepLocator CREATE_TMP_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "CreateTmp");

  @VisibleForTesting
  static final CmdStepOrderInfo.CmdStepLocator CONFIG_NNS_FOR_FFR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "configureNnsForFfr");

  /**
   * Step locators used by getStepsBeforeStart. The dependency sets built there refer to these same
   * constants, so renaming one changes the ordering between first-start steps.
   */
  private static final CmdStepOrderInfo.CmdStepLocator NN_FORMAT_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "Format");

  private static final CmdStepOrderInfo.CmdStepLocator VALIDATE_JN_EDITS_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "validateJnEditsDirs");

  private static final CmdStepOrderInfo.CmdStepLocator START_JNS_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "StartJns");

  private static final CmdStepOrderInfo.CmdStepLocator ZKFC_INIT_ZNODE_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "FailoverControllerInitializeZNodeCommand");

  private static final CmdStepOrderInfo.CmdStepLocator VALIDATE_ANN_NAME_DIRS_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "validateAnnNameDirs");

  private static final CmdStepOrderInfo.CmdStepLocator INIT_AND_START_ANN_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "initAndStartAnn");

  private static final CmdStepOrderInfo.CmdStepLocator VALIDATE_SBN_NAME_DIRS_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "validateSbnNameDirs");

  private static final CmdStepOrderInfo.CmdStepLocator BOOTSTRAP_SBN_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "bootstrapSbn");

  /**
   * Audit-directory step locators. The Knox and Ranger KMS variants sit under those services'
   * config locators rather than HDFS's, and the two KMS locators share a command name but differ
   * by locator.
   */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_AUDIT_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HDFS_CONFIG_LOC, "CreateRangerAuditDir");

  private static final CmdStepOrderInfo.CmdStepLocator CREATE_KNOX_RANGER_AUDIT_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(KNOX_CONFIG_LOC, "CreateRangerKnoxPluginAuditDirCommand");

  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_KMS_AUDIT_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(RANGER_KMS_CONFIG_LOC, "CreateRangerKMSPluginAuditDirCommand");

  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_KMS_KTS_AUDIT_DIR_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(RANGER_KMS_KTS_CONFIG_LOC, "CreateRangerKMSPluginAuditDirCommand");

  private static final CmdStepOrderInfo.CmdStepLocator CREATE_RANGER_RAZ_AUDIT_DIR_STEP_LOC =
          new CmdStepOrderInfo.CmdStepLocator(RANGER_RAZ_CONFIG_LOC, "CreateRangerRazPluginAuditDirCommand");

  /**
   * Role types that isAvailableForRoles requires to be in a running state before a rolling restart
   * can start.
   */
  private final static Set<String> REQUIRED_ROLLING_RESTART_RUNNING_ROLES = ImmutableSet.of(
      RoleNames.NAMENODE.toString(),
      RoleNames.FAILOVERCONTROLLER.toString());

  /**
   * Handlers keyed by role type, built once in the constructor and returned by getRoleHandlerMap,
   * which getHealth reaches through getRoleHandler.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  private final NameNodeRoleHandler nameNodeRoleHandler;
  private final SecondaryNameNodeRoleHandler secondaryNameNodeRoleHandler;
  private final DataNodeRoleHandler dataNodeRoleHandler;
  private final BalancerRoleHandler balancerRoleHandler;
  private final HttpfsRoleHandler httpfsRoleHandler;
  private final GatewayRoleHandler gatewayRoleHandler;
  private final FailoverControllerRoleHandler failoverControllerRoleHandler;
  private final JournalNodeRoleHandler journalnodeRoleHandler;
  private final ClientConfigHandler clientConfigHandler;
  private final NameserviceHandler nameserviceHandler;
  private final NFSGatewayRoleHandler nfsGatewayRoleHandler;

  /**
   * Delegates with initialize set to true, so the handler is fully set up when it is returned.
   */
  public HdfsServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    this(serviceProvider, serviceVersion, true);
  }

  /**
   * Passing initialize as false lets the caller run initialize() later. The role handlers must
   * exist before the command and client-config setup below, because HdfsClientConfigHandler
   * receives getGatewayRoleHandler() and would get null if the gateway handler were assigned
   * later.
   */
  public HdfsServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion, boolean initialize) {
    super(serviceProvider, serviceVersion, HdfsServiceHandler.SERVICE_TYPE,
        HdfsServiceHandler.SERVICE_DESCRIPTION_RESOURCE_ID);
    dataNodeRoleHandler = new DataNodeRoleHandler(this, serviceProvider);
    nameNodeRoleHandler = new NameNodeRoleHandler(this, serviceProvider);
    secondaryNameNodeRoleHandler = new SecondaryNameNodeRoleHandler(this,
        serviceProvider);
    balancerRoleHandler = new BalancerRoleHandler(this, serviceProvider);
    gatewayRoleHandler = new GatewayRoleHandler(this, serviceProvider);
    // The five core handlers start the list, the remaining four are appended, and all nine are
    // turned into the single roleHandlers map.
    List<RoleHandler> rhs = Lists.newArrayList(dataNodeRoleHandler,
        nameNodeRoleHandler, secondaryNameNodeRoleHandler,
        balancerRoleHandler, gatewayRoleHandler);
    httpfsRoleHandler = new HttpfsRoleHandler(this, serviceProvider);
    rhs.add(httpfsRoleHandler);
    failoverControllerRoleHandler = new FailoverControllerRoleHandler(this, serviceProvider);
    rhs.add(failoverControllerRoleHandler);
    journalnodeRoleHandler = new JournalNodeRoleHandler(this, serviceProvider);
    rhs.add(journalnodeRoleHandler);
    nfsGatewayRoleHandler = new NFSGatewayRoleHandler(this, serviceProvider);
    rhs.add(nfsGatewayRoleHandler);
    roleHandlers = HandlerUtil.makeRoleHandlerMap(rhs);
    nameserviceHandler = new NameserviceHandler(this);
    // service commands
    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider,
            "message.command.service.hdfs.simpleStart", true);
    // One multi-failover command instance is shared by both start-with-failover commands and is
    // also registered on its own.
    HdfsMultiFailoverCommand multiFailover =
        new HdfsMultiFailoverCommand(this, serviceProvider);
    HdfsStartWithFailoversCommand startWithFailover =
        new HdfsStartWithFailoversCommand(this, serviceProvider, bringUp,
            multiFailover);

    AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand bringUpServiceOnDecommissioned =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
            serviceProvider, true);
    HdfsStartWithFailoversOnDecommissionedHostCommand startWithFailoverOnDecommissionedHost =
        new HdfsStartWithFailoversOnDecommissionedHostCommand(this, serviceProvider,
            bringUpServiceOnDecommissioned, multiFailover);

    // Registers each non-null command. The decommission and recommission commands are bound to the
    // names declared above, and the two recommission variants differ only in whether they start
    // roles afterwards.
    addServiceCommandsIgnoringNull(bringUp, multiFailover, startWithFailover,
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new GenericRollingRestartCommand(this, serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider),
        new DecommissionCommand(this, serviceProvider, DECOMMISSION_COMMAND_NAME),
        new RecommissionCommand(this, serviceProvider, RECOMMISSION_COMMAND_NAME, false),
        new RecommissionCommand(this, serviceProvider, RECOMMISSION_WITH_START_COMMAND_NAME, true),
        new ScatterRoleWaitCommand(this, serviceProvider),
        bringUpServiceOnDecommissioned,
        startWithFailoverOnDecommissionedHost);

    addServiceCommands(new HdfsUpgradeMetadataCommand(this, serviceProvider),
            new HdfsFailoverCommand(this, serviceProvider),
            new EnableNNHACommand(this, serviceProvider),
            new DisableNNHACommand(this, serviceProvider),
            new DisableHACommand(this, serviceProvider),
            new DisableAutoFailoverCommand(this, serviceProvider),
            new EnableHACommand(this, serviceProvider),
            new EnableAutoFailoverCommand(this, serviceProvider),
            new AddNameserviceCommand(this, serviceProvider),
            new DeleteNameserviceCommand(this, serviceProvider),
            new HdfsInitializeZNodeCommand(this, serviceProvider),
            new HdfsRollEditsCommand(this, serviceProvider),
        new DistCpCommand(serviceProvider),
        new HdfsCopyListingCmdWorkCommand(serviceProvider),
        new ImportSentryPoliciesCommand(serviceProvider));

    addServiceCommands(
        new HdfsScheduledSnapshotsCommand(this, serviceProvider),
        new HdfsEnableSnapshotCommand(this, serviceProvider),
        new HdfsDisableSnapshotCommand(this, serviceProvider),
        new HdfsCreateSnapshotCommand(this, serviceProvider),
        new HdfsDeleteSnapshotCommand(this, serviceProvider),
        new HdfsRestoreSnapshotCommand(this, serviceProvider));

    // Commands that exist only from a minimum service version. For example, a 5.4 service gets the
    // 5.2 group but not HdfsStartNameNodesSafemodeWait, which needs 5.5. getSlaveStartCommands
    // later looks up "HdfsDnLiveWaitCommand" by name, so it relies on this group being registered.
    if (serviceVersion.atLeast(CdhReleases.CDH5_2_0)) {
      addServiceCommands(
          new HdfsRollingUpgradeFinalizeCommand(this, serviceProvider),
          new HdfsDnLiveWaitCommand(this, serviceProvider),
          new HdfsDnLiveWaitCommandForRecommission(this, serviceProvider),
          new HdfsStartDecommissionedRoles(this, serviceProvider));
    }

    if (serviceVersion.atLeast(CdhReleases.CDH5_5_0)) {
      addServiceCommands(
          new HdfsStartNameNodesSafemodeWait(serviceProvider));
    }

    // The offline command is registered by version alone; the feature flags are checked separately
    // by isOfflineEnabled and by the decommission metadata choice.
    if (serviceVersion.atLeast(OFFLINE_CMD_SINCE_5_11)) {
      addServiceCommands(
          new OfflineCommand(this, serviceProvider, OFFLINE_COMMAND_NAME));
    }

    clientConfigHandler =
        new HdfsClientConfigHandler(this, serviceProvider, getGatewayRoleHandler());
    
    // The security listener is given SECURE_AUTHENTICATION and the kerberos type name; the other
    // two listeners cover the secure web UI and the HttpFS load balancer Kerberos setting.
    addConfigUpdateListener(new SecurityConfigUpdateListener(serviceProvider, "HDFS",
        SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name()));
    addConfigUpdateListener(new SecureWebUIConfigUpdateListener(serviceProvider));
    addConfigUpdateListener(new LoadBalancerKerberosConfigUpdateListener(serviceProvider, HdfsParams.HTTPFS_LOAD_BALANCER));

    // A compute cluster whose data context is not remote and has a base HDFS gets a connector to
    // that base HDFS, with a null nameservice so that createConnector picks one. In every other
    // case, including a null cluster, the connector wraps the given service itself.
    registerConnectorFactory(new AbstractServiceConnector.Factory<DfsConnector>(DfsConnector.TYPE) {
      @Override
      public DfsConnector create(DbService service) {
        // The file system of a compute cluster is the HDFS of its (local) data context, if any.
        DbCluster cluster = service.getCluster();
        if (cluster != null && cluster.isCompute()
            && !cluster.getFromDataContext().isRemote()) {
          DbService baseHdfs = DataContextConnectorServiceHandler.getRemoteHdfs(cluster);
          if (baseHdfs != null) {
            return createConnector(HdfsServiceHandler.this, baseHdfs, null);
          }
        }
        return new DfsConnectorImpl(service, HdfsServiceHandler.this);
      }
    });

    registerConnectorFactory(new AbstractServiceConnector.Factory<HdfsConnector>(HdfsConnector.TYPE) {
      @Override
      public HdfsConnector create(DbService service) {
        return new HdfsConnectorImpl(service, HdfsServiceHandler.this);
      }
    });

    // Runs last so that all commands, listeners and connector factories are already registered
    // when initialize() executes.
    if (initialize) {
      initialize();
    }
  }

  /**
   * A null or empty nameservice is replaced by the first of the remote service's nameservices, in
   * the order getNameservices returns them, or by "basehdfs" if there are none. An explicit name
   * is passed through unchanged.
   */
  public static DfsConnector createConnector(HdfsServiceHandler handler,
      DbService remote, String nameservice) {
    if(StringUtils.isEmpty(nameservice)) {
      // Use whatever nameservice is available.
      nameservice = handler.getNameservices(remote)
          .stream()
          .findFirst()
          .orElse(DEFAULT_REMOTE_NAMESERVICE);
    }

    return new ComputeDfsConnectorImpl(handler, remote, nameservice);
  }

  /**
   * Starts from the superclass list and appends HDFS validators. Several are added only when the
   * service version or param support allows: redaction from 5.4, Sentry sync, the domain socket
   * path, offline replication, and the upgrade-domain checks.
   */
  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    validators.addAll(ImmutableList.of(new HANameNodeCheckpointConfigValidator(),
        new AutoFailoverValidator(), new JournalNodeCountValidator(),
        new HdfsEncryptionValidator(), new HdfsRpcProtectionValidator(),
        new QuorumJournalNameValidator(),
        new ShortCircuitReadValidator(
            HdfsParams.HDFS_CLIENT_DFS_CLIENT_READ_SHORTCIRCUIT)));
    validators.add(new HadoopSSLValidator());
    if (getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      validators.add(new RedactionPolicyValidator());
    }
    if(HdfsParams.HDFS_SENTRY_SYNC_ENABLE.supportsVersion(getVersion())) {
      validators.add(new HdfsSentrySyncValidator(getServiceDataProvider()));
    }
    // Makes DFS_DOMAIN_SOCKET_PATH required whenever DFS_DATANODE_READ_SHORTCIRCUIT is true;
    // ensureParamOwnership(true) is passed to the builder.
    if (HdfsParams.DFS_DOMAIN_SOCKET_PATH.supportsVersion(getVersion())) {
      validators.add(ConditionallyRequiredConfigsValidator
          .builder(getServiceDataProvider(), HdfsParams.DFS_DOMAIN_SOCKET_PATH,
              "domain_socket_path_required_for_scr_validator",
              I18nKeys.DATANODE_SCR_CONFIG_REQURIED.getKey())
          .ensureParamOwnership(true)
          .ifOtherParamEquals(HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT, true)
          .build());
    }
    // The co-valued validator warns when kerberos authentication and authorization "true" are not
    // set together. The permissions validator only warns, and only when DFS_PERMISSIONS evaluates
    // to false. The two LDAP validators require the truststore file and its password when LDAP SSL
    // is on.
    validators.addAll(ImmutableList.of(
        new NameNodeAndSecondaryNameNodeCountValidator(),
        new NameserviceMountpointsValidator(),
        new NameserviceNameNodesSameHeapsizesValidator(),
        new HdfsNFSHAValidator(),
        new CoValuedConfigValidator(
            ImmutableMap.of(SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name(),
                SecurityParams.SECURE_AUTHORIZATION, "true"),
            Validation.ValidationState.WARNING,
            "hdfs_authentication_and_authorization_validator"),
            ConditionalErrorParamSpecValidator
                .builder(getServiceDataProvider(), HdfsParams.DFS_PERMISSIONS, "hdfs_permissions_validator",
                    "config.common.validator.hdfs_permissions_validator.description")
                .condition(ConditionalEvaluator.paramEvaluatesToValue(HdfsParams.DFS_PERMISSIONS, false))
                .warnOnly()
            .build(),
        ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
            HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE,
            "hadoop_group_mapping_ldap_keystore_file_required_for_ssl_validator",
            SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
            .ifOtherParamEquals(HdfsParams.GROUP_MAPPING_LDAP_USE_SSL, true)
            .build(),
        ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
            HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD,
            "hadoop_group_mapping_ldap_keystore_password_required_for_ssl_validator",
            SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
            .ifOtherParamEquals(HdfsParams.GROUP_MAPPING_LDAP_USE_SSL, true)
            .build(),
        SecurityUtils.getSecureWebUIValidator(getServiceDataProvider()),
        new DfsHaFencingMethodsValidator()));

    // Added only when offline is enabled; it checks that DFS_MAINTENANCE_REPLICATION_MIN is less
    // than or equal to HDFS_REPLICATION_FACTOR. For example, a minimum of 4 with a replication
    // factor of 3 is reported.
    if (HdfsServiceHandler.isOfflineEnabled(getServiceDataProvider(), this)) {
      validators.add(new RelativeValueValidator(getServiceDataProvider(),
          HdfsParams.DFS_MAINTENANCE_REPLICATION_MIN,
          RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL,
          HdfsParams.HDFS_REPLICATION_FACTOR,
          "message.relativeValueValidator.less_than_or_equal.error", true,
          "hdfs_dfs_maintenance_replication_min_validator"));
    }
    
    validators.add(getHdfsEncryptDataTransferAlgorithmValidator(getServiceDataProvider(), this));

    if (HdfsParams.BLOCK_PLACEMENT_POLICY.supportsVersion(getVersion())) {
      validators.add(new HdfsUpgradeDomainsUnassignedValidator());
      validators.add(new HdfsUpgradeDomainsUniqueValidator());
    }

    return validators;
  }

  /**
   * Warns, without failing, when data transfer encryption is enabled and the algorithm is not
   * "AES/CTR/NoPadding". With encryption off, any algorithm value passes; with encryption on and
   * any other algorithm, the warning is raised.
   */
  @VisibleForTesting
  static ConditionalErrorParamSpecValidator<String>
      getHdfsEncryptDataTransferAlgorithmValidator(ServiceDataProvider serviceDataProvider,
          ServiceHandler sh) {
    return ConditionalErrorParamSpecValidator
        .builder(serviceDataProvider, SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM,
            "hdfs_encrypt_data_transfer_algorithm_validator",
            "config.common.validator.hdfs_encrypt_data_transfer_algorithm_validator.warning")
        .condition(ConditionalEvaluator.and(
            ConditionalEvaluator.paramEvaluatesToValue(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE,
                Boolean.TRUE),
            ConditionalEvaluator.not(
                ConditionalEvaluator.paramEvaluatesToValue(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM,
                    "AES/CTR/NoPadding")))).warnOnly().build();
  }

  /**
   * Registers the given commands one by one, skipping null entries so that an absent command does
   * not reach addServiceCommands.
   */
  private void addServiceCommandsIgnoringNull(
      ServiceCommandHandler<? extends SvcCmdArgs>... cmds) {
    for (ServiceCommandHandler<? extends SvcCmdArgs> sch : cmds) {
      if (sch != null) {
        addServiceCommands(sch);
      }
    }
  }

  /**
   * Preconditions.checkNotNull makes a null set from the service fail right here with a
   * NullPointerException instead of later in a caller.
   */
  public Set<DbRole> getNameNodes(DbService service) {
    checkArgument(service);
    Set<DbRole> nnRoles = service.getRolesWithType(RoleNames.NAMENODE.name());
    Preconditions.checkNotNull(nnRoles);
    return nnRoles;
  }

  public Set<DbRole> getSecondaryNameNodes(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.SECONDARYNAMENODE.name());
  }

  public Set<DbRole> getFailoverControllers(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.FAILOVERCONTROLLER.name());
  }

  public Set<DbRole> getJournalNodes(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.JOURNALNODE.name());
  }

  Set<DbRole> getDataNodes(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.DATANODE.name());
  }

  /**
   * Builds a locator from the role's own service type and role type and compares it with the HDFS
   * DATANODE locator.
   */
  public static boolean isDataNodeEquivalent(DbRole role) {
    return isDataNodeEquivalent(ConfigLocator.getConfigLocator(
        role.getService().getServiceType(), role.getRoleType()));
  }

  public static boolean isDataNodeEquivalent(ConfigLocator locator) {
    return locator.equals(RoleNames.DATANODE.getConfigLocator());
  }

  /**
   * Only one HDFS service instance is allowed.
   */
  @Override
  public int getMaxInstanceCount() {
    return 1;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  // 'Add Role' wizard should not allow user to add the following roles
  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    Map<String, RoleHandler> wizardRoleHandlers =
        Maps.newLinkedHashMap(getRoleHandlerMap());
    wizardRoleHandlers.remove(RoleNames.GATEWAY.name());
    wizardRoleHandlers.remove(RoleNames.FAILOVERCONTROLLER.name());
    wizardRoleHandlers.remove(RoleNames.JOURNALNODE.name());
    return wizardRoleHandlers.values();
  }

  /**
   * Health is compared by enum ordinal, with a higher ordinal counting as worse. A NameNode can
   * raise the service to its own level, while any other role worse than PENDING raises it at most
   * to CONCERNING. Example: NameNode GOOD and one DataNode BAD gives CONCERNING; a BAD NameNode
   * gives BAD.
   */
  @Override
  public Enums.ScmHealth getHealth(DbService service) {
    checkArgument(service);
    Enums.ScmHealth health = Enums.ScmHealth.GOOD;
    for (DbRole role : service.getRoles()) {
      RoleHandler roleHandler = getRoleHandler(role.getRoleType());
      Enums.ScmHealth rHealth = roleHandler.getHealth(role);
      if (roleHandler.getRoleName().equals(RoleNames.NAMENODE.name())) {
        // BAD namenode health is BAD/CRITICAL service health
        if (rHealth.ordinal() > health.ordinal()) {
          health = rHealth;
        }
      } else {
        // all other roles contribute to service health only:
        // GOOD -> no role effect
        // PENDING -> no role effect
        // BAD -> service CONCERNING
        if (rHealth.ordinal() > Enums.ScmHealth.PENDING.ordinal()) {
          if (health.ordinal() < Enums.ScmHealth.CONCERNING.ordinal()) {
            health = Enums.ScmHealth.CONCERNING;
          }
        }
      }
    }

    return health;
  }

  public NameNodeRoleHandler getNameNodeRoleHandler() {
    return nameNodeRoleHandler;
  }

  public SecondaryNameNodeRoleHandler getSecondaryNameNodeRoleHandler() {
    return secondaryNameNodeRoleHandler;
  }

  public DataNodeRoleHandler getDataNodeRoleHandler() {
    return dataNodeRoleHandler;
  }

  public BalancerRoleHandler getBalancerRoleHandler() {
    return balancerRoleHandler;
  }

  public GatewayRoleHandler getGatewayRoleHandler() {
    return gatewayRoleHandler;
  }

  public FailoverControllerRoleHandler getFailoverControllerRoleHandler() {
    return failoverControllerRoleHandler;
  }

  public JournalNodeRoleHandler getJournalNodeRoleHandler() {
    return journalnodeRoleHandler;
  }

  public NameserviceHandler getNameserviceHandler() {
    return nameserviceHandler;
  }

  @Override
  public boolean requiresCredentials(
      CmfEntityManager cmfEM,
      DbService service) {
    return isKerberized(service);
  }

  /**
   * Compares the parsed SECURE_AUTHENTICATION value with the kerberos type name; a config that
   * cannot be parsed counts as not kerberized, so requiresCredentials returns false for it.
   */
  private boolean isKerberized(DbService service) {
    try {
      return Authentication.AUTHENTICATION_TYPES.kerberos.name().equals(
          SecurityParams.SECURE_AUTHENTICATION.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion()));
    } catch (ParamParseException e) {
      return false;
    }
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  /**
   * Collects the nameservice of each NameNode in iteration order. Nulls are skipped, and
   * duplicates collapse, so an HA pair in "ns1" yields the single entry "ns1" and a NameNode
   * without a nameservice adds nothing.
   */
  public Set<String> getNameservices(DbService service) {
    checkArgument(service);
    Set<String> nameservices = Sets.newLinkedHashSet();
    for (DbRole nn : getNameNodes(service)) {
      CollectionUtils.addIgnoreNull(nameservices, nameNodeRoleHandler.getNameservice(nn));
    }
    return nameservices;
  }

  /**
   * The ID is derived from the service's database id, so id 7 gives "cluster7"; getDefaultFS
   * builds the viewfs URI from it.
   */
  String getFederatedClusterID(DbService hdfs) {
    checkArgument(hdfs);
    return "cluster" + hdfs.getId();
  }

  boolean isHAOrFederation(DbService hdfsService) {
    checkArgument(hdfsService);
    return isFederation(hdfsService) || isHA(hdfsService);
  }

  /**
   * Federation means more than one distinct nameservice across the NameNodes.
   */
  public boolean isFederation(DbService hdfsService) {
    checkArgument(hdfsService);
    return getNameservices(hdfsService).size() > 1;
  }

  /**
   * HA is detected when there are more NameNodes than nameservices. For example, two NameNodes in
   * "ns1" give 2 > 1, which is HA, while two NameNodes with "ns1" and "ns2" give 2 > 2, which is
   * not. NameNodes with no nameservice still count on the left side.
   */
  public boolean isHA(DbService hdfsService) {
    checkArgument(hdfsService);
    if (getNameservices(hdfsService).isEmpty()) {
      return false;
    }
    return getNameNodes(hdfsService).size() > getNameservices(hdfsService).size();
  }

  /**
   * Returns null both when no secondary NameNode matches and when more than one does; only exactly
   * one is returned.
   */
  public DbRole getSecondaryNameNode(DbService hdfsService, String nameservice) {
    Set<DbRole> snns = getSecondaryNameNodes(hdfsService, nameservice);
    if (snns.size() != 1) {
      return null;
    }
    return Iterables.getOnlyElement(snns);
  }

  /**
   * Keeps only secondary NameNodes whose nameservice equals the given one; a role with a null
   * nameservice never matches.
   */
  public Set<DbRole> getSecondaryNameNodes(DbService hdfsService, String nameservice) {
    checkArgument(hdfsService);
    Preconditions.checkNotNull(nameservice);

    Set<DbRole> snns = getSecondaryNameNodes(hdfsService);
    SecondaryNameNodeRoleHandler snnRH = getSecondaryNameNodeRoleHandler();

    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();
    for (DbRole snn : snns) {
      String snnNS = snnRH.getNameservice(snn);
      if (nameservice.equals(snnNS)) {
        b.add(snn);
      }
    }
    return b.build();
  }

  /**
   * Same filtering as for secondary NameNodes, applied to the failover controllers.
   */
  public Set<DbRole> getFailoverControllers(DbService hdfsService, String nameservice) {
    checkArgument(hdfsService);
    Preconditions.checkNotNull(nameservice);

    Set<DbRole> fcRoles = getFailoverControllers(hdfsService);
    FailoverControllerRoleHandler fcRH = getFailoverControllerRoleHandler();

    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();
    for (DbRole fc : fcRoles) {
      String fcNS = fcRH.getNameservice(fc);
      if (nameservice.equals(fcNS)) {
        b.add(fc);
      }
    }
    return b.build();
  }

  /**
   * Filters the service's NameNodes down to one nameservice; an HA nameservice normally yields two
   * roles here.
   */
  public Set<DbRole> getNameNodes(DbService hdfsService, String nameservice) {
    checkArgument(hdfsService);
    Preconditions.checkNotNull(nameservice);

    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();

    NameNodeRoleHandler nnRH = getNameNodeRoleHandler();
    for (DbRole nn : getNameNodes(hdfsService)) {
      String ns = nnRH.getNameservice(nn);
      if (nameservice.equals(ns)) {
        b.add(nn);
      }
    }
    return b.build();
  }

  /**
   * Returns the NameNodes, secondary NameNode and failover controllers of the nameservice,
   * plus all DataNodes, JournalNodes, HttpFS, Balancer and Gateway roles.
   */
  public Set<DbRole> getRoles(DbService hdfsService, String nameservice) {
    checkArgument(hdfsService);
    Preconditions.checkNotNull(nameservice);

    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();
    b.addAll(getNameNodes(hdfsService, nameservice));
    DbRole snn = getSecondaryNameNode(hdfsService, nameservice);
    if (snn != null) {
      b.add(snn);
    }
    b.addAll(getFailoverControllers(hdfsService, nameservice));
    b.addAll(getDataNodes(hdfsService));
    b.addAll(getJournalNodes(hdfsService));
    b.addAll(hdfsService.getRolesWithType(RoleNames.HTTPFS.name()));
    b.addAll(hdfsService.getRolesWithType(RoleNames.BALANCER.name()));
    b.addAll(hdfsService.getRolesWithType(RoleNames.GATEWAY.name()));
    return b.build();
  }

  /**
   * Asks the nameservice handler for each name from getNameservices, in that order, and drops any
   * info that reports itself invalid.
   */
  public List<NameserviceInfo> getNameserviceInfos(DbService service) {
    List<NameserviceInfo> nameserviceInfos = Lists.newLinkedList();
    Set<String> nameservices = getNameservices(service);

    for (String nameserviceName : nameservices) {
      NameserviceInfo nameserviceInfo = nameserviceHandler.getNameserviceInfo(service, nameserviceName);
      if (nameserviceInfo.isValid()) {
        nameserviceInfos.add(nameserviceInfo);
      }
    }

    return nameserviceInfos;
  }

  // Returns the first nameservice having a mountpoint that is a parent of
  // dirName, or null if there is none.
  public NameserviceInfo getNameserviceForDirectory(DbService hdfs, String dirName) {
    Preconditions.checkArgument(isFederation(hdfs));
    Preconditions.checkNotNull(dirName);
    Preconditions.checkArgument(!dirName.isEmpty());

    for (NameserviceInfo nsi : getNameserviceInfos(hdfs)) {
      for (String mountPoint : nsi.getMountPoints()) {
        if (Util.isParent(mountPoint, dirName)) {
          return nsi;
        }
      }
    }
    return null;
  }

  /**
   * For a federated service the URI points at the nameservice that owns the directory: its name if
   * the service as a whole is HA, otherwise the host and port of its ANN. An unmatched directory
   * makes lookupDirectoryInNameservice throw. A non-federated service ignores the directory and
   * returns the default FS.
   */
  public String getDirectoryLocation(DbService service, String directory) {
    if (isFederation(service)) {
      NameserviceInfo nsInfo = lookupDirectoryInNameservice(service, directory);
      return "hdfs://"
          + (isHA(service) ? nsInfo.getName() : getNameNodeRoleHandler()
              .getNameNodeHostAndPort(nsInfo.getAnn()));
    } else {
      return getDefaultFS(service);
    }
  }

  private NameserviceInfo lookupDirectoryInNameservice(
      DbService service, String directory) {
    NameserviceInfo nsInfo = getNameserviceForDirectory(service, directory);
    if (nsInfo == null) {
      throw new IllegalArgumentException(
          "HDFS Nameservice mountpoint doesn't exist for " + directory);
    }
    return nsInfo;
  }

  /**
   * Auto failover is reported only for a nameservice with exactly two NameNodes, and the flag is
   * read from whichever of the two the set yields first.
   */
  public boolean isAutoFailoverEnabled(DbService service, String nameservice) {
    if (nameservice == null) {
      return false;
    }
    Set<DbRole> nns = getNameNodes(service, nameservice);
    if (nns.size() != 2) {
      return false;
    }
    DbRole nn = Iterables.getFirst(nns, null);
    return nameNodeRoleHandler.isAutofailoverEnabled(nn);
  }

  /**
   * Picks the range map for the current feature flags and service version. RangeMap.get returns
   * null for a version outside every range, so callers may receive null.
   */
  @Override
  public DecommissionMetadata getDecommissionMetadata() {
    return DecommissionMetadataLazyInitializer.DM
      .get(OfflineFeatureEnabledKey.toKey(getServiceDataProvider(), this))
      .get(getVersion());
  }

  public String getDefaultFS(DbService hdfsService) {
    if (isFederation(hdfsService)) {
      return "viewfs://" + getFederatedClusterID(hdfsService);
    }
    NameNodeRoleHandler nnRH = getNameNodeRoleHandler();
    DbRole nn = getNameNodes(hdfsService).iterator().next();
    return nnRH.getNameNodeOrHaNameserviceAddress(nn);
  }

  /**
   * Quorum journal use is inferred only from the presence of at least one JournalNode role.
   */
  public boolean isQuorumJournalEnabled(DbService service) {
    checkArgument(service);
    return !getJournalNodes(service).isEmpty();
  }

  /**
   * Runs when the service is created: first the secret keys, then the NameNode service RPC port
   * default.
   */
  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
    onCreateSetSecretKey(em, service);
    onCreateSetServiceRpcPort(em, service);
  }

  /**
   * Each call fills its param only if it has no value yet. All three share one try block, so a
   * parse failure is logged and the keys after the failing one are left unset.
   */
  private void onCreateSetSecretKey(CmfEntityManager em, DbService service) {
    OperationsManager om = getServiceDataProvider().getOperationsManager();
    try {
      HadoopCommonHelpers.generateSecretKeyIfNull(em, om, service,
          HdfsParams.DFS_HA_FENCING_CLOUDERA_MANAGER_SECRET_KEY);
      HadoopCommonHelpers.generateSecretKeyIfNull(em, om, service,
          HdfsParams.FC_AUTHORIZATION_SECRET_KEY);
      HadoopCommonHelpers.generateSecretKeyIfNull(em, om, service,
          SecurityParams.HTTP_AUTH_SIGNATURE_SECRET);
    } catch (ParamParseException e) {
      // shouldn't happen
      LOG.warn("Unexpected error in parsing config: ", e);
    }
  }

  /**
   * Reads the port from the NameNode base role config group and writes the initial value there,
   * marked AUTO_CONFIG, only when no value is present; a value the user already set is kept.
   */
  private void onCreateSetServiceRpcPort(CmfEntityManager em, DbService service) {
    DbRoleConfigGroup group = service.getBaseRoleConfigGroup(RoleNames.NAMENODE.name());
    try {
      Long port = HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT
          .extractFromStringMap(service.getServiceConfigsMap(group), service.getServiceVersion());
      if (null == port) {
        getServiceDataProvider().getOperationsManager().setConfig(em,
            HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT,
            HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE, service, null, group, null, null,
            com.wellerix.cmf.model.Enums.ConfigUpdateContext.AUTO_CONFIG);
      }
    } catch (ParamParseException e) {
      // Do nothing, the port is left unset.
    }
  }

  private static String getWebHdfsUrl(DbRole nn, NameNodeRoleHandler nnRh)
      throws ParamParseException {
    String baseUrl = nnRh.getStatusLinks(nn).get("status");
    Preconditions.checkNotNull(baseUrl);
    return String.format("%swebhdfs/v1", baseUrl);
  }

  /**
   * The scheme is "https" when HTTPTFS_USE_SSL parses as true and "http" otherwise.
   */
  private static String getHttpfsUrlScheme(Map<String, String> configsMap,
      Release serviceVersion) throws ParamParseException {
    String scheme;
    if (HdfsParams.HTTPFS_USE_SSL.extractFromStringMap(configsMap,
        serviceVersion)) {
      scheme = "https";
    } else {
      scheme = "http";
    }
    return scheme;
  }

  private static String getHttpfsUrl(DbRole httpfs) throws ParamParseException {
    Map<String, String> configsMap = httpfs.getConfigsMap();
    Release serviceVersion = httpfs.getService().getServiceVersion();
    String scheme = getHttpfsUrlScheme(configsMap, serviceVersion);
    long port = HdfsParams.HTTPFS_HTTP_PORT.extractFromStringMap(configsMap, serviceVersion);
    return String.format("%s://%s:%d/webhdfs/v1", scheme, httpfs.getHost().getName(), port);
  }

  private static String getHttpfsLoadBalancerUrl(DbRole httpfs, String loadbalancer)
      throws ParamParseException {
    Map<String, String> configsMap = httpfs.getConfigsMap();
    Release serviceVersion = httpfs.getService().getServiceVersion();
    String scheme = getHttpfsUrlScheme(configsMap, serviceVersion);
    return String.format("%s://%s/webhdfs/v1", scheme, loadbalancer);
  }

  /**
   * Adds one interface per HttpFS role, plus one per distinct non-blank load balancer value. For
   * example, two roles that both name "lb1" give three entries: two roles and one load balancer. A
   * null collection gives an empty list.
   */
  public static List<DfsWebInterface> getWebInterfacesForHttpfsRoles(
      Collection<DbRole> httpfs, RoleHandler roleHandler)
      throws ParamParseException {
    List<DfsWebInterface> webInterfaces = Lists.newArrayList();
    Set<String> loadBalancers = Sets.newHashSet();
    if (httpfs == null) {
      return webInterfaces;
    }
    for (DbRole r : httpfs) {
      webInterfaces.add(getWebInterfaceForRole(r, roleHandler));
      String lb =
          HdfsParams.HTTPFS_LOAD_BALANCER.extractFromStringMap(
              r.getConfigsMap(), r.getService().getServiceVersion());
      if (!StringUtils.isBlank(lb) && !loadBalancers.contains(lb)) {
        webInterfaces.add(new DfsWebInterface(lb, String.format("%s (%s)",
            HdfsParams.HTTPFS_LOAD_BALANCER.getDisplayName(), lb),
            getHttpfsLoadBalancerUrl(r, lb)));
        loadBalancers.add(lb);
      }
    }
    return webInterfaces;
  }

  private static DfsWebInterface getWebInterfaceForRole(DbRole role, RoleHandler rh)
      throws ParamParseException {
    return new DfsWebInterface(role.getName(), role.getDisplayName(),
        getWebInterfaceUrlForRole(role, rh));
  }

  /**
   * Only NAMENODE and HTTPFS roles are accepted. The handler's class, not the role type, selects
   * the WebHDFS URL over the HttpFS URL.
   */
  public static String getWebInterfaceUrlForRole(DbRole role, RoleHandler rh)
      throws ParamParseException {
    String roleType = role.getRoleType();
    Preconditions.checkArgument(roleType.equals(RoleNames.NAMENODE.name())
        || roleType.equals(RoleNames.HTTPFS.name()));
    if (rh instanceof NameNodeRoleHandler) {
      NameNodeRoleHandler nnRh = (NameNodeRoleHandler)rh;
      return getWebHdfsUrl(role, nnRh);
    }
    return getHttpfsUrl(role);
  }

  @Override
  public String getRootLoggerEnvName() {
    return "HADOOP_ROOT_LOGGER";
  }

  /**
   * HDFS adds no step after a rolling restart.
   */
  @Override
  public CmdStep getPostCommand(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
    return null;
  }

  /**
   * Plans the NameNode side first, using the multi-NameNode path when there is HA or federation,
   * then appends NFS gateway and HttpFS restarts, each sorted by host name. Only roles in
   * nonSlaveRoles are restarted.
   */
  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
      Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    boolean metadataUpgrade = requiresMetadataUpgrade(upgradeRange);
    List<CmdStep> steps =
        isHAOrFederation(service) ? handleMultipleNNHdfsRollingRestart(
            service, nonSlaveRoles, metadataUpgrade)
            : handleSingleNNHdfsRollingRestart(service, nonSlaveRoles,
                metadataUpgrade);

    // Optional NFS Gateways
    Set<DbRole> nfsSet = service.getRolesWithType(RoleNames.NFSGATEWAY.name());
    if (!nfsSet.isEmpty()) {
      steps.addAll(getRestartSteps(Util.sortRolesByHostNames(nfsSet),
          nonSlaveRoles));
    }

    // Optional HttpFS
    Set<DbRole> httpfsSet = service.getRolesWithType(RoleNames.HTTPFS.name());
    if (!httpfsSet.isEmpty()) {
      steps.addAll(getRestartSteps(Util.sortRolesByHostNames(httpfsSet), nonSlaveRoles));
    }

    return steps;
  }

  /**
   * Returns whether the given upgrade range of the HDFS service requires an HDFS metadata upgrade as
   * a step of the rolling upgrade.
   */
  private boolean requiresMetadataUpgrade(UpgradeRange upgradeRange) {
    if (upgradeRange != null) {
      for (Release r : METADATA_UPGRADE_VERSIONS) {
        if (upgradeRange.getFromRelease().lessThan(r)
            && upgradeRange.getToRelease().atLeast(r)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The secondary NameNode is restarted before the NameNode. getOnlyElement throws if there is
   * more than one role of either type, so this path expects at most one of each. The rolling
   * upgrade prepare step comes before any restart, and an RPC wait follows the NameNode restart.
   */
  private List<CmdStep> handleSingleNNHdfsRollingRestart(DbService hdfs,
      Collection<DbRole> roles, boolean metadataUpgrade) {
    List<CmdStep> steps = Lists.newArrayList();

    List<DbRole> simpleNSRoles = Lists.newArrayList();

    Set<DbRole> roleSet = hdfs.getRolesWithType(RoleNames.SECONDARYNAMENODE.name());
    if (!roleSet.isEmpty()) {
      simpleNSRoles.add(Iterables.getOnlyElement(roleSet));
    }

    roleSet = hdfs.getRolesWithType(RoleNames.NAMENODE.name());
    DbRole nn = null;
    if (!roleSet.isEmpty()) {
      nn = Iterables.getOnlyElement(roleSet);
      simpleNSRoles.add(nn);
      if (roles.contains(nn) && metadataUpgrade) {
        steps.add(CmdStep.of(
            makeRollingUpgradePrepareWork(nn, null), MessageWithArgs.of(
                I18nKeys.ROLLING_UPGRADE_PREPARE, nn.getDisplayName())));
      }
    }

    steps.addAll(getRestartSteps(simpleNSRoles, roles));

    // Optional NN Rpc Wait
    if (nn != null && roles.contains(nn)) {
      steps.add(CmdStep.of((CmdWork) ExecRoleCmdWork.of(nn,
          "NamenodeRpcWait", BasicCmdArgs.of())));
    }

    return steps;
  }

  /**
   * Returns a SeqCmdWork that attempts to perform a rolling upgrade prepare operation on the given NN.
   * If an ANN/SBN HA pair is provided, then the prepare operation is performed on the ANN and the SBN's
   * ROLLING_UPGRADE_STARTED config is manually set.
   */
  private SeqCmdWork makeRollingUpgradePrepareWork(DbRole ann, DbRole sbn) {
    List<CmdStep> steps = Lists.newArrayList();
    steps.add(CmdStep.of((CmdWork) HdfsRollingUpgradeCmdWorks.HdfsRollingUpgradePrepareCmdWork.of(ann)));
    steps.add(CmdStep
        .of((CmdWork) SetConfigCmdWork.forRole(ann,
            HdfsParams.ROLLING_UPGRADE_STARTED,
            true,
            MessageWithArgs.of(I18nKeys.ROLLING_UPGRADE_PREPARE,
                ann.getDisplayName()))));
    if (sbn != null) {
      steps.add(CmdStep
          .of((CmdWork) SetConfigCmdWork.forRole(sbn,
              HdfsParams.ROLLING_UPGRADE_STARTED,
              true,
              MessageWithArgs.of(I18nKeys.ROLLING_UPGRADE_PREPARE,
                  sbn.getDisplayName()))));
    }
    return SeqCmdWork.of(steps);
  }

  /**
   * JournalNodes are handled first, one at a time. After each restart, edits are rolled on every
   * quorum-journal nameservice and the sync wait runs on each ANN and SBN, each group scattered in
   * parallel. The NameNodes are then handled nameservice by nameservice.
   */
  private List<CmdStep> handleMultipleNNHdfsRollingRestart(DbService hdfs,
      Collection<DbRole> roles, boolean metadataUpgrade) {
    List<CmdStep> steps = Lists.newArrayList();

    // See if any nameservice is using quorum journal
    List<NameserviceInfo> nameservicesUsingQJ = Lists.newArrayList();
    for (NameserviceInfo nsInfo : this.getNameserviceInfos(hdfs)) {
      if (nsInfo.usesQuorumJournal()) {
        nameservicesUsingQJ.add(nsInfo);
      }
    }

    // for each Journal node, restart the node then initiate an
    // edit log roll on
    // all name services that are using quorum journal
    Set<DbRole> jns = hdfs.getRolesWithType(RoleNames.JOURNALNODE.name());
    for (DbRole jn : jns) {
      if (roles.contains(jn)) {
        List<CmdStep> jnSteps = Lists.newArrayList();
        jnSteps.add(GenericRollingRestartCommand.makeRestartStep(jn));
        if (nameservicesUsingQJ.isEmpty())
          continue;
        List<CmdWork> rollEditsWorks = Lists.newArrayList();
        List<CmdWork> jnSyncWaitWorks = Lists.newArrayList();
        for (NameserviceInfo nsInfo : nameservicesUsingQJ) {
          rollEditsWorks.add(ExecSvcCmdWork.of(hdfs,
              "Roll edits",
              SvcCmdArgs.of(nsInfo.getName())));
          if (nsInfo.getAnn() != null) {
            jnSyncWaitWorks.add(ExecRoleCmdWork.of(nsInfo.getAnn(),
                "JournalNodeSyncWait", BasicCmdArgs.of()));
          }
          if (nsInfo.getSbn() != null) {
            jnSyncWaitWorks.add(ExecRoleCmdWork.of(nsInfo.getSbn(),
                "JournalNodeSyncWait", BasicCmdArgs.of()));
          }
        }
        jnSteps.add(CmdStep.of(ScatterCmdWork.of(rollEditsWorks)));
        jnSteps.add(CmdStep.of(ScatterCmdWork.of(jnSyncWaitWorks)));
        steps.add(CmdStep.of(SeqCmdWork.of(jnSteps),
            MessageWithArgs.of(I18nKeys.JN_RESTART_AND_SYNC,
                jn.getDisplayName())));
      }
    }

    for (NameserviceInfo nsInfo : this.getNameserviceInfos(hdfs)) {
      // Name node restart
      // - Restart standby (and its failover controller) first
      // - Then active (and its failover controller)
      if (nsInfo.getSnn() != null) {
        if (roles.contains(nsInfo.getAnn()) && metadataUpgrade) {
          steps.add(CmdStep.of(
              makeRollingUpgradePrepareWork(nsInfo.getAnn(), null), MessageWithArgs.of(
                  I18nKeys.ROLLING_UPGRADE_PREPARE, nsInfo.getName())));
        }
        steps.addAll(getRestartSteps(ImmutableList.of(nsInfo.getSnn()), roles));
        if (roles.contains(nsInfo.getAnn())) {
          steps.add(GenericRollingRestartCommand.makeRestartStep(nsInfo.getAnn()));
          steps.add(CmdStep.of((CmdWork) ExecRoleCmdWork.of(nsInfo.getAnn(),
              "NamenodeRpcWait", BasicCmdArgs.of())));
        }
      } else {
        // HA nameservice. The standby side comes first: HdfsFailover with the SBN name, the ANN
        // name and "false", then the SBN and its failover controller restart, then a safemode
        // wait. The same is then done for the ANN with the names swapped. The message key tells
        // whether the failover controller is included, and its argument is the host display name.
        String annName = nsInfo.getAnn().getName();
        String sbnName = nsInfo.getSbn().getName();
        if (roles.contains(nsInfo.getSbn()) || roles.contains(nsInfo.getAnn())) {
          // A single prepare step covers both NameNodes of the pair, and it runs when either one
          // is being restarted.
          if (metadataUpgrade) {
            steps.add(CmdStep.of(
                makeRollingUpgradePrepareWork(nsInfo.getAnn(), nsInfo.getSbn()), MessageWithArgs.of(
                I18nKeys.ROLLING_UPGRADE_PREPARE, nsInfo.getName())));
          }
        }
        List<CmdStep> sbnSteps = Lists.newArrayList();
        if (roles.contains(nsInfo.getSbn())) {
          CmdWork sbnFailover = ExecSvcCmdWork.of(hdfs,
              "HdfsFailover", SvcCmdArgs.of(ImmutableList.of(
                  sbnName, annName, String.valueOf(false))));
          sbnSteps.add(CmdStep.of(sbnFailover));
        }
        sbnSteps.addAll(getRestartStepsForNnFcPair(nsInfo.getSbn(),
            nsInfo.getSbnfc(), roles));
        if (roles.contains(nsInfo.getSbn())) {
          // wait for sbn to be out of safe mode
          sbnSteps.add(CmdStep.of((CmdWork) ExecRoleCmdWork.of(nsInfo.getSbn(),
              NameNodeSafemodeCommand.Operation.WAIT.getCommandName(),
              BasicCmdArgs.of())));
        }
        if (!sbnSteps.isEmpty()) {
          I18nKey messageKey = roles.contains(nsInfo.getSbnfc()) ?
              I18nKeys.NN_RESTART_WITH_FC : I18nKeys.NN_RESTART_WITHOUT_FC;
          steps.add(
              CmdStep.of(
                  SeqCmdWork.of(sbnSteps),
                  MessageWithArgs.of(
                      messageKey,
                      nsInfo.getSbn().getHost().getDisplayName())));
        }
        List<CmdStep> annSteps = Lists.newArrayList();
        if (roles.contains(nsInfo.getAnn())) {
          CmdWork annFailover = ExecSvcCmdWork.of(hdfs,
              "HdfsFailover", SvcCmdArgs.of(ImmutableList.of(
                  annName, sbnName, String.valueOf(false))));
          annSteps.add(CmdStep.of(annFailover));
        }
        annSteps.addAll(getRestartStepsForNnFcPair(nsInfo.getAnn(),
            nsInfo.getAnnfc(), roles));
        if (!annSteps.isEmpty()) {
          I18nKey messageKey = roles.contains(nsInfo.getAnnfc()) ?
            I18nKeys.NN_RESTART_WITH_FC : I18nKeys.NN_RESTART_WITHOUT_FC;
          steps.add(CmdStep.of(SeqCmdWork.of(annSteps),
              MessageWithArgs.of(
                messageKey,
                nsInfo.getAnn().getHost().getDisplayName())));
        }
      }
    }
    return steps;
  }

  /**
   * The failover controller is stopped first only if it is in the set and configured RUNNING, but
   * it is started at the end whenever it is in the set. For example, a stopped controller in the
   * set gets no Stop step but still gets a Start step after the NameNode restart and RPC wait.
   */
  private List<CmdStep> getRestartStepsForNnFcPair(DbRole nn, DbRole fc,
      Collection<DbRole> rolesToBeStarted) {
    List<CmdStep> steps = Lists.newArrayList();
    if (rolesToBeStarted.contains(fc)
        && fc.getConfiguredStatusEnum() == RoleState.RUNNING) {
      steps.add(CmdStep.of((CmdWork) ExecRoleCmdWork.of(fc, "Stop", BasicCmdArgs.of()), MessageWithArgs
          .of(I18nKeys.STOP_ROLE, fc.getDisplayName())));
    }
    if (rolesToBeStarted.contains(nn)) {
      steps.add(GenericRollingRestartCommand.makeRestartStep(nn));
      steps.add(CmdStep.of((CmdWork) ExecRoleCmdWork.of(nn,
          "NamenodeRpcWait", BasicCmdArgs.of())));
    }
    if (rolesToBeStarted.contains(fc)) {
      steps.add(CmdStep.of((CmdWork) ExecRoleCmdWork.of(fc, "Start", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.START_ROLE, fc.getDisplayName())));
    }
    return steps;
  }

  /**
   * Keeps the order of orderedRoles and skips any role not in rolesToBeStarted.
   */
  private List<CmdStep> getRestartSteps(List<DbRole> orderedRoles,
      Collection<DbRole> rolesToBeStarted) {
    List<CmdStep> steps = Lists.newArrayList();
    for (DbRole r : orderedRoles) {
      if (rolesToBeStarted.contains(r)) {
        steps.add(GenericRollingRestartCommand.makeRestartStep(r));
      }
    }
    return steps;
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(
      DbService service) {
    return ImmutableList.<ServiceCommandHandler<? extends SvcCmdArgs>>of(getServiceCommand("Stop"));
  }

  /**
   * "Start", plus the DataNode live wait when the upgrade range needs a metadata upgrade; both are
   * looked up by command name in the registered commands.
   */
  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(
      DbService service, UpgradeRange upgradeRange) {
    ImmutableList.Builder<ServiceCommandHandler<? extends SvcCmdArgs>> cmdsBuilder =
        ImmutableList.builder();
    cmdsBuilder.add(getServiceCommand("Start"));
    if (requiresMetadataUpgrade(upgradeRange)) {
      cmdsBuilder.add(
          getServiceCommand("HdfsDnLiveWaitCommand"));
    }
    return cmdsBuilder.build();
  }

  /**
   * Adds the mount table key prefix, the federation flag and, when resolved, the user to
   * impersonate. Any of the three caught exceptions is logged and the map is returned with
   * whatever entries were added before the failure.
   */
  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbService service,
      CmfEntityManager cmfEM) {
    Map<String, String> derivedConfigs =
        super.getDerivedConfigsForDescriptor(service, cmfEM);
    try {
      String mounttableKeyPrefix =
          NameserviceMountTableEvaluator.getMounttableKeyPrefix(
              getServiceDataProvider(), service);
      derivedConfigs.put("dfs.namenode.mounttable.keys.prefix",
          mounttableKeyPrefix);
      derivedConfigs.put("dfs.is_federation",
          Boolean.toString(isFederation(service)));
      String userToImpersonate = getUserToImpersonate(service, HdfsParams.
          HDFS_USER_TO_IMPERSONATE);
      if(null != userToImpersonate) {
        derivedConfigs.put(HdfsParams.HDFS_USER_TO_IMPERSONATE.getTemplateName(),
            userToImpersonate);
      }
    } catch (ConfigGenException e) {
      THROTTLED_LOG.error("Error getting HDFS derivedConfigs", e);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      THROTTLED_LOG.error("Error getting HDFS derivedConfigs", e);
    } catch (ParamParseException e) {
      THROTTLED_LOG.error("Error getting HDFS derivedConfigs", e);
    }
    return derivedConfigs;
  }

  /**
   * Only NAMENODE and FAILOVERCONTROLLER roles are checked; any one of them outside the running
   * states makes the result false. Roles of other types are ignored, and an empty collection gives
   * true.
   */
  @Override
  public boolean isAvailableForRoles(DbService service,
      Collection<DbRole> roles) {
    for (DbRole role : roles) {
      if (REQUIRED_ROLLING_RESTART_RUNNING_ROLES.contains(role.getRoleType()) &&
          !RoleState.RUNNING_ROLE_STATES.contains(role.getConfiguredStatusEnum())) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    return service.getRolesWithType(RoleNames.NAMENODE.name());
  }

  /**
   * Merges the HDFS service params with the proposed set and then passes the union through
   * getHdfsParamSpecs.
   */
  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return getHdfsParamSpecs(Sets.union(HdfsParams.SERVICE_PARAMS, proposed));
  }

  /**
   * Hook for subclasses to change the param set; here it returns the set unchanged.
   */
  protected Set<ParamSpec<?>> getHdfsParamSpecs(Set<ParamSpec<?>> proposed) {
    return proposed;
  }

  /**
   * True only when there is at least one valid nameservice and every valid one has HA enabled; no
   * nameservices gives false.
   */
  public boolean isFullyHA(DbService hdfs) {
    checkArgument(hdfs);
    List<NameserviceInfo> nsis = getNameserviceInfos(hdfs);
    if (nsis.isEmpty()) {
      return false;
    }

    for (NameserviceInfo nsInfo : nsis) {
      if (!nsInfo.isHAEnabled()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null rather than an empty string when no caveat applies.
   */
  @Override
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    List<String> messages = Lists.newArrayList();
    if (roleTypes.contains(RoleNames.NAMENODE.name()) && !isFullyHA(service)) {
      messages.add(I18n.t(RR_NN_WITHOUT_HA_CAVEAT, service.getDisplayName()));
    }
    if (roleTypes.contains(RoleNames.DATANODE.name())) {
      messages.add(I18n.t(RR_DN_CAVEAT));
    }
    return messages.isEmpty() ? null : BR_JOINER.join(messages);
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "hdfs-plugin");
  }

  /**
   * Returns the first NameNode in set order whose configured status is RUNNING or BUSY, or null.
   */
  public DbRole getRunningOrBusyNN(DbService hdfs) {
    checkArgument(hdfs);

    for (DbRole nn : getNameNodes(hdfs)) {
      if (nn.getConfiguredStatusEnum() == RoleState.RUNNING
          || nn.getConfiguredStatusEnum() == RoleState.BUSY) {
        return nn;
      }
    }
    return null;
  }

  /**
   * Builds the first-start plan. A service with no NameNodes fails outright. Each NameNode without
   * an HA partner gets a format step if it is stopped. Each HA pair gets journal validation and
   * start, ANN format and start, and SBN bootstrap, with dependencies expressed as step locators.
   */
  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException {
    Set<DbRole> nns = getNameNodes(service);
    if (nns.isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.MISSING_ROLE_FOR_SERVICE,
          Humanize.humanizeRoleType(RoleNames.NAMENODE.name()),
          service.getName()));
    }
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> validationSteps = ImmutableMap.builder();
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> workSteps = ImmutableMap.builder();
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(getServiceDataProvider(), service, null);
    // Marking both members of an HA pair as seen means the pair is planned once, whichever member
    // the loop meets first.
    Set<DbRole> seenNodes = Sets.newHashSet();
    boolean jnStarted = false;
    for (DbRole nn : nns) {
      if (seenNodes.contains(nn)) {
        continue;
      }
      seenNodes.add(nn);

      DbRole haPartnerNN = nameNodeRoleHandler.getHAPartner(nn);
      // no ha
      if (haPartnerNN == null) {
        // only need to care about format.
        if (nn.getConfiguredStatusEnum() == RoleState.STOPPED) {
          workSteps.put(new CmdStepOrderInfo(ctx, NN_FORMAT_STEP_LOC, null),
              CmdStep.of(ExecRoleCmdWork.of(nn, "Format", BasicCmdArgs.of()),
              MessageWithArgs.of(EnableNNHACommand.I18nKeys.FORMAT_NAMENODE)));
        }
        continue;
      }

      // This is ha. We need to bring up another NN.

      seenNodes.add(haPartnerNN);
      // The ANN is the partner whose name sorts first, so for "nn-a" and "nn-b" the ANN is "nn-a"
      // whichever one the loop met first.
      boolean nnOrder = nn.getName().compareTo(haPartnerNN.getName()) < 0;
      DbRole ann = nnOrder ? nn : haPartnerNN;
      DbRole sbn = nnOrder ? haPartnerNN : nn;

      Set<DbRole> journalNodes = getJournalNodes(service);
      // HA first start needs JournalNodes; without them no plan is produced and the command
      // creation fails.
      if (journalNodes.isEmpty()) {
        throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.JOURNAL_NODES_MISSING));
      }
      Set<DbRole> stoppedJournalNodes = Sets.newHashSet();
      for (DbRole jn : journalNodes) {
        if (jn.getConfiguredStatusEnum() == RoleState.STOPPED) {
          stoppedJournalNodes.add(jn);
        }
      }

      // only need to do ValidateJnEdits if all JNs are stopped, and we
      // should start all JNs.
      List<CmdWork> validateJnEditsWorks = Lists.newArrayList();
      // Journal edits are validated, and the failover znode initialized, only when every
      // JournalNode is stopped. For example, three JournalNodes with one running skips both steps
      // but still starts the two stopped ones.
      if (stoppedJournalNodes.size() == journalNodes.size()) {
        Map<String, Object> nnConfigs = nameNodeRoleHandler.prepareConfiguration(ann);
        String qjName = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.extract(nnConfigs);
        // Falls back to the ANN's nameservice when no quorum journal name is configured; the step
        // fails if both are null.
        if (qjName == null) {
          qjName = nameNodeRoleHandler.getNameservice(ann);
        }
        if (qjName == null) {
          throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.QUORUM_JOURNAL_NAME_MISSING));
        }
        // Arguments to ValidateWritableEmptyDirs: the flag "false" followed by the journal name.
        List<String> validateWorkArgs = ImmutableList.<String>builder()
            .add("false").add(qjName).build();

        for (DbRole jn : stoppedJournalNodes) {
          validateJnEditsWorks.add(ExecRoleCmdWork.of(jn, "ValidateWritableEmptyDirs",
              BasicCmdArgs.of(validateWorkArgs)));
        }

        // We can safely validate JN edit dirs before ZK start.
        validationSteps.put(new CmdStepOrderInfo(ctx, VALIDATE_JN_EDITS_STEP_LOC, null),
            CmdStep.of(ScatterCmdWork.of(validateJnEditsWorks),
            MessageWithArgs.of(EnableNNHACommand.I18nKeys.VALIDATE_JN_EDITS_DIR)));

        // The znode initialization runs only if the ANN has a failover controller, and it waits
        // for the ZooKeeper service start step.
        DbRole fc = nameNodeRoleHandler.getFailoverControllerOfNameNode(ann);
        if (fc != null) {
          workSteps.put(new CmdStepOrderInfo(ctx, ZKFC_INIT_ZNODE_STEP_LOC,
              ImmutableSet.of(getServiceStartCmdStepLocator("ZOOKEEPER"))),
              CmdStep.of(ExecRoleCmdWork.of(fc,
              "FailoverControllerInitializeZNodeCommand",
              BasicCmdArgs.of(Collections.<String> emptyList())),
              MessageWithArgs.of(EnableNNHACommand.I18nKeys.INITIALIZE_ZNODE)));
        }
      }

      CmdStepOrderInfo.CmdStepLocator startJnsLocator = null;
      // jnStarted limits the plan to one StartJns step for the whole service. On a later HA pair
      // startJnsLocator stays null, so that pair's ANN init does not list the JournalNode start as
      // a dependency.
      if (!jnStarted) {
        List<CmdWork> jnStartWorks = Lists.newArrayList();
        for (DbRole jn : stoppedJournalNodes) {
          jnStartWorks.add(ExecRoleCmdWork.of(jn, "Start",
              BasicCmdArgs.of()));
        }
        ImmutableSet.Builder<CmdStepOrderInfo.CmdStepLocator> jnStartDepsBuilder =
            ImmutableSet.<CmdStepOrderInfo.CmdStepLocator>builder();
        // The JournalNode start always waits for ZooKeeper, and also waits for journal validation
        // when validation works were created above. If no JournalNode is stopped, the scatter step
        // is still added with an empty work list.
        jnStartDepsBuilder.add(getServiceStartCmdStepLocator("ZOOKEEPER"));
        if (!validateJnEditsWorks.isEmpty()) {
          // validate JnEdits dir works have been created.
          jnStartDepsBuilder.add(VALIDATE_JN_EDITS_STEP_LOC);
        }
        ImmutableSet<CmdStepOrderInfo.CmdStepLocator> jnStartDependencies = jnStartDepsBuilder.build();
        startJnsLocator = START_JNS_STEP_LOC;
        workSteps.put(new CmdStepOrderInfo(ctx, startJnsLocator, jnStartDependencies),
            CmdStep.of(ScatterCmdWork.of(jnStartWorks),
            MessageWithArgs.of(EnableNNHACommand.I18nKeys.START_JNS)));
        jnStarted = true;
      }

      CmdStepOrderInfo.CmdStepLocator initAndStartAnnCmdStepLocator = null;
      // A stopped ANN is validated, then formatted and started in sequence. That step depends on
      // the directory validation and, when present, on the JournalNode start.
      if (ann.getConfiguredStatusEnum() == RoleState.STOPPED) {
        validationSteps.put(new CmdStepOrderInfo(ctx, VALIDATE_ANN_NAME_DIRS_STEP_LOC, null),
            CmdStep.of(ExecRoleCmdWork.of(ann, "ValidateWritableEmptyDirs",
            BasicCmdArgs.of(ImmutableList.of("false"))),
            MessageWithArgs.of(I18nKeys.VALIDATE_ANN_NAME_DIRS)));

        ImmutableSet.Builder<CmdStepOrderInfo.CmdStepLocator> initAndStartAnnDepsBuilder =
            ImmutableSet.<CmdStepOrderInfo.CmdStepLocator>builder();
        initAndStartAnnDepsBuilder.add(VALIDATE_ANN_NAME_DIRS_STEP_LOC);
        if (startJnsLocator != null) {
          initAndStartAnnDepsBuilder.add(startJnsLocator);
        }
        ImmutableSet<CmdStepOrderInfo.CmdStepLocator> initAndStartAnnDependencies = initAndStartAnnDepsBuilder.build();
        CmdStep formatAnn = CmdStep.of(ExecRoleCmdWork.of(ann, "Format",
            BasicCmdArgs.of()), MessageWithArgs.of(EnableNNHACommand.I18nKeys.FORMAT_NAMENODE));
        CmdStep startAnn = CmdStep.of(ExecRoleCmdWork.of(ann,
            "Start", BasicCmdArgs.of()),
            MessageWithArgs.of(EnableNNHACommand.I18nKeys.START_ANN, ann.getDisplayName()));

        initAndStartAnnCmdStepLocator = INIT_AND_START_ANN_STEP_LOC;
        workSteps.put(
            new CmdStepOrderInfo(ctx, initAndStartAnnCmdStepLocator,
                initAndStartAnnDependencies),
                CmdStep.of(SeqCmdWork.of(formatAnn, startAnn)));
      }

      // A stopped SBN waits for the ANN's RPC endpoint and then bootstraps. It depends on its own
      // directory validation and on the ANN init step when one was scheduled above.
      if (sbn.getConfiguredStatusEnum() == RoleState.STOPPED) {
        validationSteps.put(new CmdStepOrderInfo(ctx, VALIDATE_SBN_NAME_DIRS_STEP_LOC, null),
            CmdStep.of(ExecRoleCmdWork.of(sbn, "ValidateWritableEmptyDirs",
            BasicCmdArgs.of(ImmutableList.of("false"))),
            MessageWithArgs.of(EnableNNHACommand.I18nKeys.VALIDATE_SBN_NAME_DIRS)));

        CmdStep waitForANN = CmdStep.of(ExecRoleCmdWork.of(ann, "NamenodeRpcWait",
            BasicCmdArgs.of()), MessageWithArgs.of(EnableNNHACommand.I18nKeys.WAIT_ANN_START));
        CmdStep bootstrapSBN = CmdStep.of(ExecRoleCmdWork.of(sbn,
            "BootstrapStandbyNameNode",
            BasicCmdArgs.of()), MessageWithArgs.of(EnableNNHACommand.I18nKeys.BOOTSTRAP_SBN));

        ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependencies = initAndStartAnnCmdStepLocator == null ?
            ImmutableSet.of(VALIDATE_SBN_NAME_DIRS_STEP_LOC) :
            ImmutableSet.of(initAndStartAnnCmdStepLocator, VALIDATE_SBN_NAME_DIRS_STEP_LOC);
        workSteps.put(new CmdStepOrderInfo(ctx, BOOTSTRAP_SBN_STEP_LOC, dependencies),
            CmdStep.of(SeqCmdWork.of(waitForANN, bootstrapSBN)));
      }
    }

    // Validation steps are put ahead of work steps in the returned map.
    return ImmutableMap.<CmdStepOrderInfo, CmdStep>builder()
        .putAll(validationSteps.build())
        .putAll(workSteps.build())
        .build();
  }

  /**
   * HDFS is not started after its dependencies.
   */
  @Override
  protected boolean isStartedAfterDependencies() {
    return false;
  }

  /**
   * True only when the version supports the Ranger authorization param and exactly one dependent
   * service of type "RANGER" exists.
   */
  private boolean isRangerEnabled(DbService service) {
    // Enabled when the version supports Ranger authorization and a single
    // Ranger dependent service is present.
    if (!HdfsParams.RANGER_AUTHORIZATION_ENABLE.supportsVersion(service.getServiceVersion())) {
      return false;
    }
    return getOnlyDependent(service, "RANGER") != null;
  }

  /**
   * Returns null when there is no dependent or more than one.
   */
  private DbService getOnlyDependent(DbService service, String serviceType) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> services = DependencyUtils.getDependentServicesOfType(em,
      getServiceDataProvider().getServiceHandlerRegistry(), service, serviceType);
    return services.size() == 1 ? services.get(0) : null;
  }

  /**
   * Searches the satisfied dependencies of the service's own handler. Guava's getOnlyElement with
   * a default returns null when the list is empty but throws IllegalArgumentException when more
   * than one dependency matches.
   */
  private DbService getOnlyDependency(DbService service, String serviceType) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandler sh = getServiceDataProvider().getServiceHandlerRegistry().get(service);
    List<DbService> services = sh.getDependencies(em, service, true).getSatisfied().stream()
            .filter(s -> s.getServiceType().equals(serviceType))
            .collect(Collectors.toList());
    return Iterables.getOnlyElement(services, null);
  }

  /**
   * Every step here depends on this service's start step. The temporary directory step always uses
   * the first NameNode in set order, and the Ranger audit directory steps are added only when
   * Ranger is enabled.
   */
  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsAfterStart(DbService service)
      throws CmdWorkCreationException {
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> builder = ImmutableMap.builder();
    ConfigEvaluationContext context =
        ConfigEvaluationContext.of(getServiceDataProvider(), service, null);

    ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependOnStart =
        ImmutableSet.of(getServiceStartCmdStepLocator(service));

    // Create temp dir.
    CmdStep createTmpDirStep =
        CmdStep.of(
            ExecRoleCmdWork.of(
                Iterables.getFirst(getNameNodes(service), null),
                "CreateTmp",
                BasicCmdArgs.of()),
                MessageWithArgs.of("message.first_run.step.create_tmp"));
    builder.put(new CmdStepOrderInfo(context, CREATE_TMP_DIR_STEP_LOC, dependOnStart),
        createTmpDirStep);

    // Create Ranger audit dir.
    if(isRangerEnabled(service)) {
      builder.put(new CmdStepOrderInfo(context, CREATE_RANGER_AUDIT_DIR_STEP_LOC, dependOnStart),
          CmdStep.of(ExecRoleCmdWork.of(Iterables.getFirst(getNameNodes(service), null),
          "CreateRangerAuditDir", BasicCmdArgs.of()),
          MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));

      // The Knox and Raz audit steps look for services that depend on HDFS, while the two KMS
      // steps look for services HDFS depends on.
      DbService knox = getOnlyDependent(service, "KNOX");
      if (knox != null) {
        builder.put(new CmdStepOrderInfo(context, CREATE_KNOX_RANGER_AUDIT_DIR_STEP_LOC, dependOnStart),
                CmdStep.of(ExecSvcCmdWork
                        .of(knox, "CreateRangerKnoxPluginAuditDirCommand", SvcCmdArgs.of()),
                        MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
      }

      DbService rangerKms = getOnlyDependency(service, "RANGER_KMS");
      if (rangerKms != null) {
        builder.put(new CmdStepOrderInfo(context, CREATE_RANGER_KMS_AUDIT_DIR_STEP_LOC, dependOnStart),
                CmdStep.of(ExecSvcCmdWork
                                .of(rangerKms, "CreateRangerKMSPluginAuditDirCommand", SvcCmdArgs.of()),
                        MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
      }

      DbService rangerKmsKts = getOnlyDependency(service, "RANGER_KMS_KTS");
      if (rangerKmsKts != null) {
        builder.put(new CmdStepOrderInfo(context, CREATE_RANGER_KMS_KTS_AUDIT_DIR_STEP_LOC, dependOnStart),
                CmdStep.of(ExecSvcCmdWork
                                .of(rangerKmsKts, "CreateRangerKMSPluginAuditDirCommand", SvcCmdArgs.of()),
                        MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
      }

      DbService rangerRaz = getOnlyDependent(service, "RANGER_RAZ");
      if (rangerRaz != null) {
        builder.put(new CmdStepOrderInfo(context, CREATE_RANGER_RAZ_AUDIT_DIR_STEP_LOC, dependOnStart),
                CmdStep.of(ExecSvcCmdWork
                                .of(rangerRaz, "CreateRangerRazPluginAuditDirCommand", SvcCmdArgs.of()),
                        MessageWithArgs.of("message.first_run.step.create_ranger_audit_dir")));
      }
    }

    // A compute cluster backed by a local base HDFS gets its own directory "<cluster path>/fs"
    // there, owned by the base HDFS user and process group with mode "0777". The base HDFS must
    // have a RUNNING NameNode, otherwise checkNotNull throws, and a group that cannot be parsed
    // becomes a RuntimeException.
    if (service.getCluster().isCompute()
        && !service.getCluster().getFromDataContext().isRemote()) {
      DbService baseHdfs = DataContextConnectorServiceHandler.getRemoteHdfs(service.getCluster());
      // If we have a base cluster, we need to create a place for ourselves.
      if (baseHdfs != null) {
        CmdStepOrderInfo orderInfo = new CmdStepOrderInfo(
            ConfigEvaluationContext.of(getServiceDataProvider()),
            new CmdStepOrderInfo.CmdStepLocator(null, "Create private directory in the base cluster"),
            null);
        DbRole nnToUse = null;
        for (DbRole nn : getNameNodes(baseHdfs)) {
          if (nn.getConfiguredStatusEnum() == RoleState.RUNNING) {
            nnToUse = nn;
            break;
          }
        }
        Preconditions.checkNotNull(nnToUse);

        getHdfsUser(baseHdfs);
        String group = null;
        try {
          group = getProcessGroupParamSpec().extractFromStringMap(baseHdfs.getServiceConfigsMap(), getVersion());
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
        CmdWork clusterDir = CreateDirCmdWork.of(nnToUse,
            DataContextConnectorServiceHandler.getClusterPath(service.getCluster()) + "/fs",
            getHdfsUser(baseHdfs), group, "0777");

        builder.put(orderInfo, CmdStep.of(clusterDir));
      }
    }

    return builder.build();
  }

  @Override
  public String getPrimaryComponentName() {
    return "hadoop-hdfs";
  }

  @Override
  public boolean hasReports() {
    return true;
  }

  @Override
  public boolean supportsReplication() {
    return true;
  }

  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = getServiceDataProvider().getServiceHandlerRegistry();
    return DependencyUtils.hadoopSSLEnabledForService(
        service, this, shr, cmfEM);
  }

  /**
   * Kerberos needs authentication "kerberos" and authorization "true"; from 5.4 the data transfer
   * algorithm is also set to the value the encryption validator expects.
   */
  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService service) {
    ImmutableMap.Builder<ParamSpec, String> builder = ImmutableMap.builder();

    builder.put(SecurityParams.SECURE_AUTHENTICATION, "kerberos").
    put(SecurityParams.SECURE_AUTHORIZATION, "true");

    if (getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      builder.put(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM,
          "AES/CTR/NoPadding");
    }
    return builder.build();
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "hdfs_service_env_safety_valve";
  }

  /**
   * Factory registered for the "HDFS" service type; each handler it creates runs full
   * initialization through the two-argument constructor.
   */
  public static final ServiceType TYPE = new ServiceType(
      HdfsServiceHandler.SERVICE_TYPE, null) {
    @Override
    public ServiceHandler createHandlerImpl(Release release,
        ServiceDataProvider sdp) {
      return new HdfsServiceHandler(sdp, release);
    }
  };

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    return HdfsServiceHandler.RoleNames.DATANODE.name();
  }

  /**
   * Allowed only for compute clusters. It uses the nameservice of the first NameNode only and
   * returns "localhdfs" when there is no NameNode or that NameNode has no nameservice.
   */
  public String getLocalNameService(DbService hdfs) {
    Preconditions.checkArgument(hdfs.getCluster().isCompute());

    String nameService = null;
    for (DbRole nn : getNameNodes(hdfs)) {
      NameNodeRoleHandler nnrh = nameNodeRoleHandler;
      nameService = nnrh.getNameservice(nn);
      break;
    }
    if (nameService == null) {
      nameService = LOCAL_HDFS_NAMESERVICE;
    }
    return nameService;
  }

  private static class ComputeDfsConnectorImpl extends DfsConnectorImpl {
    private final String nameservice;

    private ComputeDfsConnectorImpl(HdfsServiceHandler handler, DbService remote, String nameservice) {
      super(remote, handler);
      Preconditions.checkNotNull(nameservice);
      this.nameservice = nameservice;
    }

    @Override
    public Set<String> getNameservices() {
      ImmutableSet.Builder build = ImmutableSet.builder();
      build.add(nameservice);
      build.add(LOCAL_HDFS_NAMESERVICE);
      return build.build();
    }

    @Override
    public String getDefaultFS() {
      return String.format("hdfs://%s", nameservice);
    }
  }

  /**
   * Connector bound to one HDFS service; most queries delegate to the handler with the bound
   * service.
   */
  private static class DfsConnectorImpl extends AbstractDfsConnector {
    protected final HdfsServiceHandler handler;

    private DfsConnectorImpl(DbService service, HdfsServiceHandler handler) {
      super(service, handler);
      Preconditions.checkArgument(service.getServiceType().equals(
          handler.getServiceType()));
      this.handler = handler;
    }

    /**
     * A missing SSL param value is treated as disabled.
     */
    @Override
    public boolean isSslEnabled() {
      Boolean enabled = getParamValue(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED);
      if (enabled == null) {
        return false;
      }
      return enabled;
    }

    @Override
    public Set<String> getNameservices() {
      return handler.getNameservices(getService());
    }

    @Override
    public String getFederatedClusterID() {
      return handler.getFederatedClusterID(getService());
    }

    @Override
    public boolean isFederation() {
      return handler.isFederation(getService());
    }

    @Override
    public boolean isHA() {
      return handler.isHA(getService());
    }

    @Override
    public boolean isSecureWebUI() {
      return getParamValue(SecurityParams.SECURE_WEB_UI);
    }

    @Override
    public String getHttpAuthSignatureSecret() {
      return getParamValue(SecurityParams.HTTP_AUTH_SIGNATURE_SECRET);
    }

    @Override
    public String getHttpAuthCookieDomain() {
      return getParamValue(SecurityParams.HADOOP_HTTP_AUTH_COOKIE_DOMAIN);
    }

    @Override
    public String getDefaultFS() {
      return handler.getDefaultFS(getService());
    }

    @Override
    public String getDirectoryLocation(String directory) {
      return handler.getDirectoryLocation(getService(), directory);
    }

    @Override
    public String getNameserviceNameForDirectory(String directory) {
      NameserviceInfo ns = handler.getNameserviceForDirectory(getService(),
          directory);
      if (ns == null) {
        return null;
      }
      return ns.getName();
    }

    @Override
    public boolean supportsShortCircuitRead() {
      return true;
    }

    /**
     * Lists NameNode host:port addresses sorted by host, then the nameservice names, then the
     * federated cluster ID when federated.
     */
    @Override
    public List<String> getAllAvailableFs() {
      List<String> ret = Lists.newArrayList();
      for (DbRole r : Util.sortRolesByHostNames(handler.getNameNodes((getService())))) {
        ret.add(handler.getNameNodeRoleHandler().getNameNodeHostAndPort(r));
      }
      ret.addAll(getNameservices());
      if (isFederation()) {
        ret.add(getFederatedClusterID());
      }
      return ret;
    }

    /**
     * HttpFS interfaces come first, then NameNode UIs only when WebHDFS is enabled. A parse
     * failure ends the scan and returns whatever was gathered up to that point.
     */
    @Override
    public List<DfsWebInterface> getAvailableWebInterfaces() {
      List<DfsWebInterface> ret = Lists.newArrayList();
      DbService hdfs = getService();
      Set<DbRole> candidates = Sets.newLinkedHashSet();
      try {
        Set<DbRole> httpfs = hdfs.getRolesWithType(RoleNames.HTTPFS.name());
        ret.addAll(getWebInterfacesForHttpfsRoles(httpfs,
            getServiceHandler().getRoleHandler(RoleNames.HTTPFS.name())));
        // If webhdfs is not enabled, we should not link to namenode ui.
        if (HdfsParams.DFS_WEBHDFS_ENABLED.extractFromStringMap(
            hdfs.getServiceConfigsMap(), hdfs.getServiceVersion())) {
          candidates.addAll(hdfs.getRolesWithType(RoleNames.NAMENODE.name()));
        }
        for (DbRole r : candidates) {
          ret.add(getWebInterfaceForRole(r, getServiceHandler().getRoleHandler(r.getRoleType())));
        }
      } catch (ParamParseException e) {}
      return ret;
    }

    /**
     * Returns the first running NameNode, or null if none is running.
     */
    @Override
    public DbRole getRoleForStorageOperations() {
      for (DbRole nn : handler.getNameNodes(getService())) {
        if (nn.getConfiguredStatusEnum() == RoleState.RUNNING) {
          return nn;
        }
      }
      return null;
    }

    /**
     * We don't have anything to add.
     */
    @Override
    public Map<String, String> getEnvironmentForStorageOperations() {
      return Collections.<String, String> emptyMap();
    }
  }

  /**
   * Connector that exposes the handler's NameNode, secondary, JournalNode, failover controller and
   * nameservice queries for the bound service; every method delegates without adding logic.
   */
  private static class HdfsConnectorImpl extends AbstractServiceConnector implements HdfsConnector {
    private HdfsServiceHandler handler;

    protected <T extends ServiceConnector> HdfsConnectorImpl(DbService service, HdfsServiceHandler handler) {
      super(HdfsConnector.TYPE, service, handler);
      Preconditions.checkArgument(service.getServiceType().equals(handler.getServiceType()));
      this.handler = handler;
    }

    @Override
    public Set<DbRole> getNameNodes() {
      return handler.getNameNodes(getService());
    }

    @Override
    public Set<DbRole> getNameNodes(String nameservice) {
      return handler.getNameNodes(getService(), nameservice);
    }

    @Override
    public Set<DbRole> getSecondaryNameNodes() {
      return handler.getSecondaryNameNodes(getService());
    }

    @Override
    public Set<DbRole> getSecondaryNameNodes(String nameservice) {
      return handler.getSecondaryNameNodes(getService(), nameservice);
    }

    @Override
    public DbRole getSecondaryNameNode(String nameservice) {
      return handler.getSecondaryNameNode(getService(), nameservice);
    }

    @Override
    public Set<DbRole> getJournalNodes() {
      return handler.getJournalNodes(getService());
    }

    @Override
    public Set<DbRole> getFailoverControllers() {
      return handler.getFailoverControllers(getService());
    }

    @Override
    public Set<DbRole> getFailoverControllers(String nameservice) {
      return handler.getFailoverControllers(getService(), nameservice);
    }

    @Override
    public NameNodeRoleHandler getNameNodeRoleHandler() {
      return handler.getNameNodeRoleHandler();
    }

    @Override
    public SecondaryNameNodeRoleHandler getSecondaryNameNodeRoleHandler() {
      return handler.getSecondaryNameNodeRoleHandler();
    }

    @Override
    public boolean isQuorumJournalEnabled() {
      return handler.isQuorumJournalEnabled(getService());
    }

    @Override
    public boolean isAutoFailoverEnabled(String nameservice) {
      return handler.isAutoFailoverEnabled(getService(), nameservice);
    }

    @Override
    public boolean isFullyHA() {
      return handler.isFullyHA(getService());
    }
    @Override
    public List<NameserviceInfo> getNameserviceInfos() {
      return handler.getNameserviceInfos(getService());
    }
    @Override
    public NameserviceHandler getNameserviceHandler() {
      return handler.getNameserviceHandler();
    }

  }
}
