package com.wellerix.cmf.service.yarn;

import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.yarn.YarnServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * YARN parameter specifications.
 */
public final class YarnParams {
  /**
   * Class name of the MapReduce shuffle auxiliary service.
   */
  public static final String MR_SHUFFLE_HANDLER_CLASS =
      "org.apache.hadoop.mapred.ShuffleHandler";

  /** Default directory for YARN logs. **/
  private static final String YARN_DEFAULT_LOG_DIR = "/var/log/hadoop-yarn";

  /** Default directory for YARN state. **/
  private static final String YARN_DEFAULT_HOME_DIR = "/var/lib/hadoop-yarn";

  /**
   * Minimum scheduler memory default, in megabytes.
   */
  private static final long YARN_DEFAULT_SCHEDULER_MEMORY_MIN = 1024L;

  // Generated config files
  public static final String YARN_SITE_XML = "yarn-site.xml";
  public static final String MAPRED_SITE_XML = "mapred-site.xml";

  public static final String YARN_KEYTAB_FILE_NAME = "yarn.keytab";
  public static final String YARN_SERVICE_ENV_SAFETY_VALVE_TEMPLATE_NAME =
      "yarn_service_env_safety_valve";

  /**
   * Resource types (for example GPU and FPGA) are offered only for releases inside this range,
   * which starts at CDH 6.2.0.
   */
  public static final com.google.common.collect.Range<Release> RESOURCE_TYPES_SUPPORTED =
          Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0;

  private static final String GPU_DISPLAY_GROUP = "config.yarn.gpu.display_group";

  /**
   * Default major device number used for FPGA devices.
   */
  private static final long DEFAULT_FPGA_MAJOR_DEVICE = 238L;

  private static final String FPGA_DISPLAY_GROUP = "config.yarn.fpga.display_group";

  /** Configuration key for the ZooKeeper address used by the ResourceManager. */
  static final String YARN_RESOURCEMANAGER_ZK_ADDRESS = "yarn.resourcemanager.zk-address";

  /**
   * This is the first release where the Queue Manager dependency is offered. QUEUEMANAGER uses a
   * closed-open range from here up to the unreleased version.
   */
  public static final Release QM_SINCE = CdhReleases.CDH7_0_3;

  /**
   * FPGA settings are limited to CDP DC 7.1 and later. That range is narrower than the general
   * resource-type range.
   */
  public static final com.google.common.collect.Range<Release> FPGA_SUPPORTED_VERSIONS =
          Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1;

  public static final String LOG_AGGREGATION_DISPLAY_GROUP =
      "config.yarn.logaggregation.display_group";

  /**
   * This is shared by the log aggregation remote dirs and the node labels root dir, so changing it
   * affects all of them.
   */
  public static final Set<String> SUPPORTED_LOG_AGGREGATION_SCHEMES =
          Constants.ALLOWED_FS_SCHEMES;

  /**
   * This prefix is prepended to policy names to form fully qualified log aggregation policy class
   * names.
   */
  private static final String LOG_AGGREGATION_CLASS_PREFIX =
          "org.apache.hadoop.yarn.server.nodemanager.containermanager.logaggregation.";

  public static final String HUMANIZED_SERVICE_NAME =
      Humanize.humanizeServiceType("YARN");

  ///////////////////////////////////////////////////////////////////////////////////////////
  //        Common YARN parameters
  ///////////////////////////////////////////////////////////////////////////////////////////

  /** Service dependency on HDFS. */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .templateName("hdfs_service")
          .displayNameArguments("HDFS")
          .descriptionArguments(new String[] {"HDFS", "YARN"})
          .addServiceConnectorType(DfsConnector.TYPE)
          .required(true)
          .build();

  /** ZooKeeper dependency. */
  public static final ServiceTypeParamSpec ZOOKEEPER =
          ServiceTypeParamSpec.builder()
                  .i18nKeyPrefix("config.common.name_of_service_dependency")
                  .templateName("zookeeper_service")
                  .displayNameArguments("ZooKeeper")
                  .descriptionArguments(new String[] {"ZooKeeper", "YARN"})
                  .addServiceType("ZOOKEEPER")
                  .required(false)
                  .build();

  /** Queue Manager dependency.
   *  Supported from QM_SINCE onwards. */
  public static final ServiceTypeParamSpec QUEUEMANAGER =
          ServiceTypeParamSpec.builder()
                  .i18nKeyPrefix("config.common.name_of_service_dependency")
                  .templateName("queuemanager_service")
                  .displayNameArguments("Queue Manager")
                  .descriptionArguments(new String[] {"Queue Manager", "YARN"})
                  .addServiceType("QUEUEMANAGER")
                  .supportedVersions(Range.closedOpen(QM_SINCE, Constants.SERVICE_CDH_UNRELEASED_VERSION))
                  .required(false)
                  .build();

  /** Ranger dependency. */
  public static final ServiceConnectorParamSpec RANGER =
          ServiceConnectorParamSpec.builder()
                  .i18nKeyPrefix("config.common.name_of_service_dependency")
                  .templateName("ranger_service")
                  .displayNameArguments("Ranger")
                  .descriptionArguments(new String[] {"Ranger", "Yarn"})
                  .addServiceConnectorType(RangerConnector.TYPE)
                  .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .required(false)
                  .build();

  /** General YARN parameters */
  public static final BooleanParamSpec YARN_ACL_ENABLED =
      BooleanParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.acl.enable")
          .defaultValue(Boolean.TRUE)
          .build();

  /**
   * The default ACL depends on the service release. Releases before 7.0.2 get "*", 7.0.2 through
   * 7.2.0 get "yarn", and 7.2.1 onward get "yarn,mapred". Whitespace is kept untrimmed because it
   * is meaningful in an ACL value.
   */
  public static final StringParamSpec YARN_ADMIN_ACL =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.admin.acl")
          .untrimmedWhitespaceAllowed(true) // Since it is ACL
          .defaultValue(
              ImmutableRangeMap.<Release, String> builder()
                  .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, "*")
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2_TILL_CDH7_2_0, "yarn")
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_1, "yarn,mapred")
                  .build())
          .build();

  /** YARN Node Label parameters */
  public static final BooleanParamSpec YARN_NODE_LABELS_ENABLED =
      BooleanParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.node-labels.enabled")
          .defaultValue(Boolean.TRUE)
          .build();

  /**
   * This reuses the log aggregation scheme set for validation, so adding schemes there also widens
   * what this path accepts. It is supported only since 7.2.3.
   */
  public static final URIParamSpec YARN_NODE_LABELS_ROOT_DIR =
      URIParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames("yarn.node-labels.fs-store.root-dir",
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3)
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  RoleNames.RESOURCEMANAGER,
                  RoleNames.NODEMANAGER,
                  RoleNames.GATEWAY))
          .defaultValue("/yarn/node-labels")
          .allowedSchemes(SUPPORTED_LOG_AGGREGATION_SCHEMES)
          .allowRelative()
          .translateToBaseHdfs()
          .build();

  /** YARN scheduler parameters */
  public static final BooleanParamSpec YARN_CS_PREEMPTION_ENABLED = BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.resourcemanager.scheduler.monitor.enable")
      .defaultValue(Boolean.TRUE)
      .build();

  /**
   * This is emitted for ResourceManager, NodeManager and JobHistory so all three agree on whether
   * logs are aggregated.
   */
  public static final BooleanParamSpec YARN_LOG_AGGREGATION_ENABLE = BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.log-aggregation-enable")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.RESOURCEMANAGER,
          RoleNames.NODEMANAGER, RoleNames.JOBHISTORY))
      .defaultValue(Boolean.TRUE)
      .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
      .build();

  /**
   * Default retention is one week: 7 * 24 * 60 * 60 = 604800 seconds. The trailing L keeps the
   * product a long.
   */
  public static final NumericParamSpec YARN_LOG_AGGREGATION_RETAIN_SECONDS =
      NumericParamSpec.builder()
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.RESOURCEMANAGER,
              RoleNames.NODEMANAGER, RoleNames.JOBHISTORY))
          .supportVersionAndGenerateTemplateNames("yarn.log-aggregation.retain-seconds")
          .defaultValue(7 * 24 * 60 * 60L)
          .units(ParamUnits.SECONDS)
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * Minimum interval in seconds at which the NM checks for new updates for log aggregation.
   */
  public static final NumericParamSpec NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN =
      NumericParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.nodemanager.log-aggregation.roll-monitoring-interval-seconds.min",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NODEMANAGER))
          .defaultValue(3600L)
          .units(ParamUnits.SECONDS)
          .softMin(3600L)
          .lessThanSoftMinMessage("message.configBound.minOneHour")
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * The default of -1 is set below the companion minimum spec, which has a soft floor of 3600
   * seconds.
   */
  public static final NumericParamSpec NM_LOG_AGGREGATION_ROLL_MONITOR_SECS =
      NumericParamSpec.builder()
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NODEMANAGER))
          .supportVersionsAndGenerateTemplateNames(
              "yarn.nodemanager.log-aggregation.roll-monitoring-interval-seconds",
              SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(-1L)
          .units(ParamUnits.SECONDS)
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * This is emitted only for NodeManagers, and the default policy is ALL. The enum constants must
   * match what LogAggregationPolicy defines.
   */
  public static final ParamSpec<LogAggregationPolicy> NM_LOG_AGGREGATION_POLICY =
      EnumParamSpec.builder(LogAggregationPolicy.class)
          .supportVersionsAndGenerateTemplateNames(
              "yarn.nodemanager.log-aggregation.policy.class",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NODEMANAGER))
          .defaultValue(LogAggregationPolicy.ALL)
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /** Log aggregation status timeout in milliseconds; supported since CDH7. */
  public static final NumericParamSpec YARN_LOG_AGGREGATION_STATUS_TIMEOUT =
      NumericParamSpec.builder().supportVersionsAndGenerateTemplateNames(
          "yarn.log-aggregation-status.time-out.ms",
          SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.RESOURCEMANAGER, RoleNames.NODEMANAGER))
          .defaultValue(ParamUnits.MINUTES.toBaseUnit(10))
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();


  /**
   * At least one format must be listed, with no upper bound on count. The default lists IFile
   * before TFile, while suggestions list TFile first, so list order here is independent of the
   * default.
   */
  public static final StringListParamSpec YARN_LOG_AGGREGATION_FILE_FORMATS =
      StringListParamSpec.builder().supportVersionsAndGenerateTemplateNames(
          "yarn.log-aggregation.file-formats",
          SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(
              ImmutableSet.of(RoleNames.RESOURCEMANAGER, RoleNames.NODEMANAGER,
                  RoleNames.JOBHISTORY, RoleNames.GATEWAY))
          .defaultValue(ImmutableList.of("IFile", "TFile"))
          .suggestions(ImmutableList.of("TFile", "IFile"))
          .minLen(1)
          .maxLen(Integer.MAX_VALUE)
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * No default is given here, unlike the IFile dir. It accepts relative paths and the same schemes
   * allowed for log aggregation, and those paths are translated against the base HDFS.
   */
  public static final URIParamSpec YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR =
      URIParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.log-aggregation.TFile.remote-app-log-dir",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(
              ImmutableSet.of(RoleNames.RESOURCEMANAGER, RoleNames.NODEMANAGER,
                  RoleNames.JOBHISTORY, RoleNames.GATEWAY))
          .allowedSchemes(SUPPORTED_LOG_AGGREGATION_SCHEMES)
          .allowRelative()
          .translateToBaseHdfs()
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * The empty default applies to every supported release, unlike the IFile suffix whose default is
   * limited by version.
   */
  public static final StringParamSpec YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX =
      StringParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.log-aggregation.TFile.remote-app-log-dir-suffix",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(
              ImmutableSet.of(RoleNames.RESOURCEMANAGER, RoleNames.NODEMANAGER,
                  RoleNames.JOBHISTORY, RoleNames.GATEWAY))
          .defaultValue("")
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * The "/tmp/logs" default applies only to releases before CDP DC 7.1, even though the key itself
   * is supported since CDH7. From 7.1 on this spec sets no default.
   */
  public static final URIParamSpec YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR =
      URIParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.log-aggregation.IFile.remote-app-log-dir",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(
              ImmutableSet.of(RoleNames.RESOURCEMANAGER, RoleNames.NODEMANAGER,
                  RoleNames.JOBHISTORY, RoleNames.GATEWAY))
          .defaultValue("/tmp/logs", Constants.SERVICE_VERSIONS_PRIOR_TO_CDPDC7_1)
          .translateToBaseHdfs()
          .allowedSchemes(SUPPORTED_LOG_AGGREGATION_SCHEMES)
          .allowRelative()
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * Like the IFile remote dir, the "ifile" suffix default applies only to releases before CDP DC
   * 7.1.
   */
  public static final StringParamSpec YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX =
      StringParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.log-aggregation.IFile.remote-app-log-dir-suffix",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(
              ImmutableSet.of(RoleNames.RESOURCEMANAGER, RoleNames.NODEMANAGER,
                  RoleNames.JOBHISTORY, RoleNames.GATEWAY))
          .defaultValue("ifile", Constants.SERVICE_VERSIONS_PRIOR_TO_CDPDC7_1)
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();

  /**
   * Only "gz", "lzo" and "none" are accepted, and the default is "none". Any other value fails
   * validation.
   */
  public static final StringEnumParamSpec YARN_LOG_AGGREGATION_COMPRESSION_TYPE =
      StringEnumParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.nodemanager.log-aggregation.compression-type",
              SERVICE_VERSIONS_SINCE_CDH7)
          .roleTypesToEmitFor(
              ImmutableSet.of(RoleNames.NODEMANAGER))
          .defaultValue("none")
          .validValues(ImmutableSet.of("gz", "lzo", "none"))
          .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
          .build();


  /**
   * The i18n prefix and template name say "seconds", but the value is in milliseconds: the default
   * is TimeUnit.SECONDS.toMillis(3) = 3000 ms. The minimum of 1 is therefore 1 ms. This spec is
   * required and tied to the operational reports feature.
   */
  public static final NumericParamSpec CONTAINER_SECONDS_PER_SAMPLE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.yarn.container_sampling_interval_seconds")
              .templateName("yarn_container_seconds_per_sample")
              .supportedVersions(
              "yarn.nodemanager.container-monitor.interval-ms",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
              .feature(ProductState.Feature.OPERATIONAL_REPORTS)
              .defaultValue(TimeUnit.SECONDS.toMillis(3))
              .min(1)
              .units(ParamUnits.MILLISECONDS)
              .required(true)
          .displayGroupKey("label.filter.monitoring")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .build();

  /**
   * This is the Kerberos principal built from the "yarn" service name.
   */
  public static final StringParamSpec YARN_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("yarn");

  /**
   * This is the process user for YARN roles, defaulting to "yarn".
   */
  public static final StringParamSpec YARN_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("yarn", "config.yarn.process.username");
  /**
   * This is the process group for YARN roles, defaulting to "hadoop".
   */
  public static final StringParamSpec YARN_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("hadoop", "config.yarn.process.groupname");

  /**
   * This is hidden and emitted only for the ResourceManager, which is the role that connects to
   * ZooKeeper here.
   */
  public static final PasswordParamSpec ZK_AUTHORIZATION_SECRET_KEY =
      PasswordParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.zk_authorization_secret_key")
          .displayGroupKey("config.common.security.display_group")
          .templateName("zk_authorization_secret_key")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.RESOURCEMANAGER))
          .hidden(true)
          .build();

  /**
   * This is hidden and uses the "unused" i18n prefix, so it never appears to users.
   */
  public static final StringParamSpec YARN_HADOOP_MAPREDUCE_VERSION =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.unused")
          .templateName("yarn_hadoop_mapreduce_version")
          .hidden(true)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .build();

  /**
   * This repeats the value of YARN_DEFAULT_HOME_DIR as a literal, so changing one does not change
   * the other.
   */
  public static final PathParamSpec YARN_PROCESS_USER_HOME_DIR =
      CommonParamSpecs.processUserHomeDir("/var/lib/hadoop-yarn");
}
