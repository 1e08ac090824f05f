/*
 * Declares the YARN service's configuration parameters as public static final ParamSpec constants,
 * each built once during class initialization by a fluent builder or by a shared factory such as
 * CommonParamSpecs, MonitoringParams, ProxyUserParamSpecs or RangerPluginParams. A builder chain
 * ties a spec to its configuration key or template name, the release range it applies to, the
 * roles it is emitted for, its default (sometimes a Guava RangeMap keyed by release), its bounds
 * and its display group. Four immutable sets at the end group the specs for the whole service, the
 * RESOURCEMANAGER, the NODEMANAGER and NodeManager role types. Java runs these static initializers
 * in textual order, so a spec read by another initializer or listed in a set must be declared
 * above its reader, or the reader sees null.
 */
package com.wellerix.cmf.service.yarn;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.FSConfigParamSpec;
import com.wellerix.cmf.service.config.FSParamSpec;
import com.wellerix.cmf.service.config.FSRulesParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NMResourceAllocationListParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec.PathType;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ResourceTypeListParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.yarn.YarnServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.wellerix.cmf.Constants.SERVICE_CDH_UNRELEASED_VERSION;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0;
import static com.wellerix.cmf.service.yarn.YarnServiceHandler.UPLOAD_SERVICES_JARS_SINCE;
import static com.wellerix.cmf.version.CdhReleases.CDH5_9_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_3_0;

/**
 * Configuration parameter specs of the YARN service, among them the FPGA
 * resource plugin, Docker on YARN and the Linux container runtime settings.
 */
public final class YarnParams {

  /**
   * Fully qualified shuffle handler class name kept as a constant. NM_MR_AUX_SERVICE passes the
   * same class name to descriptionArguments as its own literal instead of reading this field, so
   * editing one leaves the other unchanged.
   */
  public static final String MR_SHUFFLE_HANDLER_CLASS =
      "org.apache.hadoop.mapred.ShuffleHandler";

  /** Default directory for YARN logs. **/
  private static final String YARN_DEFAULT_LOG_DIR = "/var/log/hadoop-yarn";

  /** Default directory for YARN state. **/
  private static final String YARN_DEFAULT_HOME_DIR = "/var/lib/hadoop-yarn";

  /**
   * Holds 1024, the same number RM_SCHEDULER_MEMORY_MIN writes as its literal megabyte default.
   * That spec does not read this field, so changing the value here moves no default.
   */
  private static final long YARN_DEFAULT_SCHEDULER_MEMORY_MIN = 1024L;

  // Generated config files
  public static final String YARN_SITE_XML = "yarn-site.xml";
  /**
   * Names of generated config files. The safety-valve specs further down pass "yarn-site.xml" and
   * "mapred-site.xml" as their own string literals rather than through these constants, so
   * renaming a file here does not retarget them.
   */
  public static final String MAPRED_SITE_XML = "mapred-site.xml";

  /**
   * Keytab file name, a plain string with no ParamSpec attached to it.
   */
  public static final String YARN_KEYTAB_FILE_NAME = "yarn.keytab";
  /**
   * Template name held as a bare string rather than wrapped in a ParamSpec, so it has no release
   * range, roles or default of its own.
   */
  public static final String YARN_SERVICE_ENV_SAFETY_VALVE_TEMPLATE_NAME =
      "yarn_service_env_safety_valve";


  /**
   * Release range that gates RESOURCE_TYPES, NM_RESOURCE_ALLOCATIONS and the NM_GPU_* specs. It
   * aliases Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0, which RM_RESOURCE_CALCULATOR uses directly,
   * so narrowing this alias would not narrow the calculator spec.
   */
  public static final Range<Release> RESOURCE_TYPES_SUPPORTED =
      Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0;

  /**
   * Display-group key for GPU settings. NM_GPU_ENABLED and the other GPU specs pass the same key
   * to displayGroupKey as a literal, so changing this constant alone does not move them to a new
   * group.
   */
  private static final String GPU_DISPLAY_GROUP = "config.yarn.gpu.display_group";

  /**
   * Holds 238. NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER writes 238L literally as its default instead of
   * reading this field, so the two values are independent and a change here does not change that
   * default.
   */
  private static final long DEFAULT_FPGA_MAJOR_DEVICE = 238L;

  /**
   * Display-group key for FPGA settings; like the GPU key above, the FPGA specs pass the identical
   * literal string to displayGroupKey rather than this constant.
   */
  private static final String FPGA_DISPLAY_GROUP = "config.yarn.fpga.display_group";

  /** Configuration key for the ZooKeeper address used by the ResourceManager. */
  static final String YARN_RESOURCEMANAGER_ZK_ADDRESS = "yarn.resourcemanager.zk-address";

  /**
   * First release for the QUEUEMANAGER dependency. QUEUEMANAGER uses it as the inclusive lower end
   * of Range.closedOpen; Guava's Range factories reject null endpoints, so this field must stay
   * declared above that spec or class initialization fails.
   */
  public static final Release QM_SINCE = CdhReleases.CDH7_0_3;

  /**
   * Release range shared by all six FPGA specs, from NM_FPGA_ENABLED to
   * NM_FPGA_PLUGIN_INITIALIZER_SCRIPT. Widening or narrowing it moves every one of them at once;
   * it aliases Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1.
   */
  public static final Range<Release> FPGA_SUPPORTED_VERSIONS =
      Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1;

  /**
   * Display-group key that the log-aggregation specs read through this constant.
   * NM_REMOTE_APP_LOG_DIR and NM_REMOTE_APP_LOG_DIR_SUFFIX pass the same string as a literal, so
   * they keep their group only while the text stays equal.
   */
  public static final String LOG_AGGREGATION_DISPLAY_GROUP =
      "config.yarn.logaggregation.display_group";

  /**
   * URI schemes accepted for remote log directories, an alias of Constants.ALLOWED_FS_SCHEMES.
   * YARN_NODE_LABELS_ROOT_DIR reuses it too, so a change to that constant widens or narrows
   * node-label roots as well as every log-aggregation directory.
   */
  public static final Set<String> SUPPORTED_LOG_AGGREGATION_SCHEMES =
          Constants.ALLOWED_FS_SCHEMES;

  /**
   * Package prefix of the log-aggregation policy classes. Each LogAggregationPolicy literal's
   * configValue equals this prefix followed by a class simple name; for ALL that is the prefix
   * plus AllContainerLogAggregationPolicy, although the enum spells the full name out in its
   * annotations.
   */
  private static final String LOG_AGGREGATION_CLASS_PREFIX =
          "org.apache.hadoop.yarn.server.nodemanager.containermanager.logaggregation.";


  /**
   * Computed once at class initialization by passing the service type to Humanize. The Ranger
   * safety-valve specs near the end read it, and because static fields initialize in textual order
   * it must stay above them or they would receive null.
   */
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
   * The default depends on the release through a Guava ImmutableRangeMap: "*" for
   * SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, "yarn" for the SINCE_CDH7_0_2_TILL_CDH7_2_0 range and
   * "yarn,mapred" from CDH7_2_1 on. Guava rejects overlapping ranges when the map is built, which
   * would abort class initialization. Whitespace is kept because a Hadoop ACL separates its user
   * list from its group list with a space, so trimming could change who the ACL covers.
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
   * Node-label store root, only from SERVICE_VERSIONS_SINCE_CDH7_2_3 and only for RESOURCEMANAGER,
   * NODEMANAGER and GATEWAY. allowRelative admits a scheme-less path such as the default
   * /yarn/node-labels, allowedSchemes limits explicit URIs to SUPPORTED_LOG_AGGREGATION_SCHEMES,
   * and translateToBaseHdfs is set here exactly as on the log-aggregation directories.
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
   * Master switch for log aggregation, default true. It is emitted for RESOURCEMANAGER,
   * NODEMANAGER and JOBHISTORY so all three roles receive the same value in their configuration.
   */
  public static final BooleanParamSpec YARN_LOG_AGGREGATION_ENABLE = BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.log-aggregation-enable")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.RESOURCEMANAGER,
          RoleNames.NODEMANAGER, RoleNames.JOBHISTORY))
      .defaultValue(Boolean.TRUE)
      .displayGroupKey(LOG_AGGREGATION_DISPLAY_GROUP)
      .build();

  /**
   * Retention period in seconds for aggregated logs. The default 7 * 24 * 60 * 60L evaluates to
   * 604800, one week; the trailing L makes the product a long, matching the numeric spec's type.
   * Emitted for the same three roles as the enable switch.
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
   * NODEMANAGER roll-monitoring interval, default -1 and with no min, so negative values pass
   * validation. Its companion NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN defaults to 3600 with
   * softMin 3600, so a value there below one hour, say 600, draws the minOneHour message rather
   * than being rejected.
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
   * EnumParamSpec over LogAggregationPolicy, emitted only for NODEMANAGER and only from
   * SERVICE_VERSIONS_SINCE_CDH7. The default ALL is the literal whose configValue annotation names
   * AllContainerLogAggregationPolicy; adding a policy means adding an annotated literal to the
   * enum at the end of the class.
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
   * Ordered list of aggregation file formats, default IFile then TFile, emitted for
   * RESOURCEMANAGER, NODEMANAGER, JOBHISTORY and GATEWAY. The suggestions list the same two names
   * in the other order, which only changes what is offered. minLen(1) and
   * maxLen(Integer.MAX_VALUE) set the length bounds.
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
   * TFile remote application log directory with no default at all. It shares the four roles of the
   * other format-specific settings and the scheme, relative-path and translateToBaseHdfs handling
   * of YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR.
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
   * Suffix appended under the TFile remote directory; the default is the empty string for every
   * release in SERVICE_VERSIONS_SINCE_CDH7.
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
   * The /tmp/logs default is attached only for SERVICE_VERSIONS_PRIOR_TO_CDPDC7_1, so releases
   * inside the CDH7 range but from CDPDC7_1 on get no default from this spec. /tmp/logs is also
   * the literal default of NM_REMOTE_APP_LOG_DIR.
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
   * Suffix for the IFile directory; its "ifile" default is likewise bound to
   * SERVICE_VERSIONS_PRIOR_TO_CDPDC7_1, so later releases start with no suffix default.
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
   * Compression type restricted to exactly three strings, gz, lzo and none, with none as default.
   * Only the NODEMANAGER role receives it, since the key lives under yarn.nodemanager.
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
   * The stored value is in milliseconds, matching the interval-ms key: the default
   * TimeUnit.SECONDS.toMillis(3) is 3000 and min(1) admits 1 ms. The template name is explicit
   * while the yarn key comes from supportedVersions with SERVICE_VERSIONS_SINCE_CDH5_7_0; it is
   * gated on the OPERATIONAL_REPORTS feature, required, and emitted only for NODEMANAGER.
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
   * Kerberos principal spec produced by the shared CommonParamSpecs factory, given the argument
   * "yarn".
   */
  public static final StringParamSpec YARN_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("yarn");

  /**
   * Process user spec from the shared factory, given "yarn" and its own i18n key.
   */
  public static final StringParamSpec YARN_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("yarn", "config.yarn.process.username");
  /**
   * Process group spec from the shared factory, given "hadoop" and its own i18n key.
   */
  public static final StringParamSpec YARN_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("hadoop", "config.yarn.process.groupname");

  /**
   * Hidden password spec with no default, emitted only for RESOURCEMANAGER and shown under the
   * security display group.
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
   * Hidden string spec with neither a configuration key nor a default; supportedVersions only
   * limits it to SERVICE_VERSIONS_SINCE_CDH5_7_0.
   */
  public static final StringParamSpec YARN_HADOOP_MAPREDUCE_VERSION =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.unused")
          .templateName("yarn_hadoop_mapreduce_version")
          .hidden(true)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .build();

  /**
   * Home-directory spec given the literal /var/lib/hadoop-yarn, the same text
   * YARN_DEFAULT_HOME_DIR holds; the two are not linked, so editing one leaves the other.
   */
  public static final PathParamSpec YARN_PROCESS_USER_HOME_DIR =
      CommonParamSpecs.processUserHomeDir("/var/lib/hadoop-yarn");


  /***************************************************************************
   * YARN PARAMETERS
   **************************************************************************/

  public static final StringListParamSpec YARN_APPLICATION_CLASSPATH =
      StringListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.application.classpath")
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(
              ImmutableRangeMap.<Release, List<String>>builder()
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH6, ImmutableList.of(
                      "$HADOOP_CLIENT_CONF_DIR",
                      "$HADOOP_COMMON_HOME/*", "$HADOOP_COMMON_HOME/lib/*",
                      "$HADOOP_HDFS_HOME/*", "$HADOOP_HDFS_HOME/lib/*",
                      "$HADOOP_YARN_HOME/*", "$HADOOP_YARN_HOME/lib/*"))
                  .put(Constants.SERVICE_CDH5_VERSION_RANGE, ImmutableList.of(
                      "$HADOOP_CLIENT_CONF_DIR", "$HADOOP_CONF_DIR",
                      "$HADOOP_COMMON_HOME/*", "$HADOOP_COMMON_HOME/lib/*",
                      "$HADOOP_HDFS_HOME/*", "$HADOOP_HDFS_HOME/lib/*",
                      "$HADOOP_YARN_HOME/*", "$HADOOP_YARN_HOME/lib/*"))
                  .build())
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Graceful-decommission timeout in seconds for RESOURCEMANAGER from
   * SERVICE_VERSIONS_SINCE_CDH5_9_0. min(-1L) admits -1 alongside zero and positive values; the
   * default TimeUnit.SECONDS.toSeconds(0L) is simply 0.
   */
  public static final NumericParamSpec YARN_NM_GRACEFUL_DECOM_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.nodemanager-graceful-decommission-timeout-secs")
          .templateName(
              "yarn_resourcemanager_nodemanager_graceful_decommission_timeout_secs")
          .supportedVersions(
              "yarn.resourcemanager.nodemanager-graceful-decommission-timeout-secs",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .min(-1L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.SECONDS)
          .defaultValue(TimeUnit.SECONDS.toSeconds(0L))
          .build();

  /**
   * Event-capture switch produced by MonitoringParams instead of a local builder chain.
   */
  public static final BooleanParamSpec YARN_CATCH_EVENTS =
      MonitoringParams.enableEventCaptureParamSpec();


  /**
   * Log event whitelist seeded from LogEventWhitelistDefaults.RESOURCEMANAGER_DEFAULT and listed
   * in RESOURCE_MANAGER_PARAMS.
   */
  public static final LogEventWhitelistParamSpec RM_LOG_WHITELIST =
      MonitoringParams
          .logEventWhitelist(LogEventWhitelistDefaults.RESOURCEMANAGER_DEFAULT);
  /**
   * NodeManager counterpart seeded from NODEMANAGER_DEFAULT and listed in NODE_MANAGER_PARAMS.
   */
  public static final LogEventWhitelistParamSpec NM_LOG_WHITELIST =
      MonitoringParams
          .logEventWhitelist(LogEventWhitelistDefaults.NODEMANAGER_DEFAULT);

  /**
   * The interval between times we attempt to capture job events.
   */
  public static final NumericParamSpec YARN_EVENT_RETRY_FREQUENCY =
      MonitoringParams.logEventRetryFrequency();

  /**
   * Fair Scheduler continuous scheduling, off by default, emitted only for RESOURCEMANAGER and
   * shown in the RM display group.
   */
  public static final BooleanParamSpec RM_FAIR_ENABLE_CONTINUOUS_SCHEDULING =
      BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.scheduler.fair.continuous-scheduling-enabled")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(false)
      .displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Fair Scheduler node-locality delay in milliseconds, default 2000, bounded to 0..Long.MAX_VALUE
   * so negatives are rejected. The rack delay below defaults to twice this, 4000 ms.
   */
  public static final NumericParamSpec RM_FAIR_LOCALITY_DELAY_NODE =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.scheduler.fair.locality-delay-node-ms")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(2000L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Rack-locality delay in milliseconds, default 4000, with the same bounds, role and display
   * group as the node delay.
   */
  public static final NumericParamSpec RM_FAIR_LOCALITY_DELAY_RACK =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.scheduler.fair.locality-delay-rack-ms")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(4000L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Service-wide yarn-site.xml safety valve. Its role-type set comes from
   * ParamSpecUtils.collectRoleTypes, given a set holding GATEWAY and the full RoleNames.values()
   * array.
   */
  public static final ParamSpec<String> SERVICE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN",
          "yarn_service_config_safety_valve", "yarn-site.xml", ParamSpecUtils.collectRoleTypes(
              ImmutableSet.of(RoleNames.GATEWAY), RoleNames.values()));

  /**
   * Replication safety valve labelled for HDFS that targets mapred-site.xml, built with the same
   * collectRoleTypes arguments as SERVICE_CONFIG_SAFETY_VALVE.
   */
  public static final ParamSpec<String>
      MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve("HDFS",
          "mapreduce_service_replication_config_safety_valve",
          "mapred-site.xml",
          ParamSpecUtils.collectRoleTypes(ImmutableSet.of(RoleNames.GATEWAY),
              RoleNames.values()));

  /**
   * Same factory and role arguments as the mapred replication valve, but writing yarn-site.xml
   * under its own template name.
   */
  public static final ParamSpec<String> YARN_REPLICATION_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve("HDFS",
          "yarn_service_replication_config_safety_valve", "yarn-site.xml",
          ParamSpecUtils.collectRoleTypes(ImmutableSet.of(RoleNames.GATEWAY),
              RoleNames.values()));

  /**
   * core-site.xml safety valve; null is passed in the position where the other service valves pass
   * a role-type set.
   */
  public static final ParamSpec<String> SERVICE_CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN", "yarn_core_site_safety_valve",
          "core-site.xml", null);

  /**
   * hadoop-policy.xml safety valve; collectRoleTypes receives an empty set where the yarn-site.xml
   * valves pass GATEWAY, alongside the same RoleNames.values().
   */
  public static final ParamSpec<String> YARN_HADOOP_POLICY_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN",
          "yarn_hadoop_policy_config_safety_valve",
          "hadoop-policy.xml", ParamSpecUtils.collectRoleTypes(ImmutableSet.<Enum<?>>of(),
              RoleNames.values()));

  /**
   * Built directly with XmlParagraphParamSpec rather than through CommonParamSpecs: a snippet
   * safety valve whose text is read in the HADOOP_XML format and checked against the Hadoop config
   * schema. No role types or target file are set in this chain.
   */
  public static final ParamSpec<String> SERVICE_MAPRED_SAFETY_VALVE =
      XmlParagraphParamSpec.builder()
          .templateName("yarn_service_mapred_safety_valve")
          .i18nKeyPrefix("config.yarn.service.mapred_safety_valve")
          .displayGroupKey("config.common.advanced.display_group")
          .setSnippet(true)
          .safetyValve(true)
          .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
          .setHadoopConfigSchemaValidation(true)
          .build();

  /**
   * Hidden boolean, default false, with no configuration key and no release range.
   */
  public static final ParamSpec<Boolean>
      DISABLE_YARN_REMOTE_APP_DIR_CREATION =
      BooleanParamSpec.builder()
          .templateName("disable_yarn_remote_app_dir_creation")
          .i18nKeyPrefix(
              "config.yarn.service.disable_yarn_remote_app_dir_creation")
          .defaultValue(false)
          .hidden(true)
          .build();

  /**
   * Boolean toggle bound to the resources-handler.class key rather than a boolean key, emitted for
   * NODEMANAGER, default false, and listed for the RM auto-configuration wizard.
   */
  public static final ParamSpec<Boolean> YARN_ENABLE_CGROUPS =
      BooleanParamSpec.builder()
          .templateName("yarn_service_cgroups")
          .i18nKeyPrefix("config.yarn.service.cgroups")
          .defaultValue(false)
          .supportedVersions("yarn.nodemanager.linux-container-executor.resources-handler.class")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * Same shape as YARN_ENABLE_CGROUPS, but bound to the container-executor.class key; default
   * false and also wizard-managed.
   */
  public static final ParamSpec<Boolean> YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS =
      BooleanParamSpec.builder()
          .templateName("yarn_service_lce_always")
          .i18nKeyPrefix("config.yarn.service.lce_always")
          .defaultValue(false)
          .supportedVersions("yarn.nodemanager.container-executor.class")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * Local user for nonsecure Linux container execution, default nobody, emitted only for
   * NODEMANAGER.
   */
  public static final ParamSpec<String> YARN_LCE_NONSECURE_LOCAL_USER =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.linux-container-executor.nonsecure-mode.local-user")
          .defaultValue("nobody")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Deprecated limit-users flag with explicit template and i18n names. Range.closedOpen covers
   * CDH5_10_0 up to but not including CDH7_2_2; YARN_NM_LCE_NONSECURE_LIMIT_USERS carries the same
   * yarn key from SERVICE_VERSIONS_SINCE_CDH7_2_2 under a generated template name. Both are listed
   * in SERVICE_PARAMS.
   */
  @Deprecated
  public static final ParamSpec<Boolean> YARN_LCE_NONSECURE_LIMIT_USERS =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.nodemanager.linux-container-executor.nonsecure-mode"
                  + ".limit-users")
          .templateName(
              "yarn_nodemanager_linux_container_executor_nonsecure_mode_limit_users")
          .defaultValue(true)
          .supportedVersions(Range.closedOpen(CdhReleases.CDH5_10_0,
              CdhReleases.CDH7_2_2))
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Successor of the deprecated limit-users spec for releases from CDH7_2_2; both default to true
   * and both are emitted only for NODEMANAGER.
   */
  public static final ParamSpec<Boolean> YARN_NM_LCE_NONSECURE_LIMIT_USERS =
      BooleanParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.nodemanager.linux-container-executor.nonsecure-mode"
                  + ".limit-users",
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2)
          .defaultValue(true)
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * ResourceManager HA cluster id, default yarnRM, with explicit template and i18n names and the
   * cluster-id key.
   */
  public static final StringParamSpec YARN_RM_HA_CLUSTER_ID =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.rm_ha_cluster_id")
          .templateName("yarn_rm_ha_cluster_id")
          .defaultValue("yarnRM")
          .supportedVersions("yarn.resourcemanager.cluster-id")
          .build();

  /**
   * Required, hidden id with no configuration key, default or release range; it is the first
   * member of RESOURCE_MANAGER_PARAMS.
   */
  public static final StringParamSpec RM_ID = StringParamSpec.builder()
      .templateName("rm_id").i18nKeyPrefix("config.yarn.rm_id").required(true)
      .hidden(true).build();

  /**
   * ResourceManager address (at the Clients).
   */
  public static final PortNumberParamSpec RM_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("yarn.resourcemanager.address")
      .defaultValue(8032L).build();

  /**
   * ResourceManager scheduler port.
   */
  public static final PortNumberParamSpec RM_SCHEDULER_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.scheduler.address").defaultValue(8030L)
      .build();

  /**
   * Resource-tracker inbound port, default 8031; its neighbours for clients, scheduler and admin
   * default to 8032, 8030 and 8033.
   */
  public static final PortNumberParamSpec RM_RESOURCE_TRACKER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.resource-tracker.address")
          .defaultValue(8031L)
          .build();

  /**
   * RM admin port.
   */
  public static final PortNumberParamSpec RM_ADMIN_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.admin.address").defaultValue(8033L).build();

  /**
   * Web UI HTTP port, default 8088. A templateName call follows the generating call in the chain,
   * giving this spec the explicit template name resourcemanager_webserver_port.
   */
  public static final PortNumberParamSpec RM_WEBAPP_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
            "yarn.resourcemanager.webapp.address")
          .defaultValue(8088L)
          .templateName("resourcemanager_webserver_port")
          .build();

  /**
   * HTTPS counterpart of the web port, default 8090, likewise with an explicit template name after
   * the generating call.
   */
  public static final PortNumberParamSpec RM_WEBAPP_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
            "yarn.resourcemanager.webapp.https.address")
          .defaultValue(8090L)
          .templateName("resourcemanager_webserver_https_port")
          .build();

  /**
   * Heap-size spec from the shared factory with default 1073741824, which is 1024 * 1024 * 1024
   * written as one literal.
   */
  public static final NumericParamSpec RM_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("ResourceManager",
          "resource_manager_java_heapsize", 1073741824L);

  /**
   * JVM options chosen by release: CMS collector flags before CDH5_9_0; the same flags plus
   * -Dlibrary.leveldbjni.path from CDH5_9_0 up to but excluding CDH6_3_0; and from
   * SERVICE_VERSIONS_SINCE_CDH6_3_0 the {{JAVA_GC_ARGS}} placeholder plus that path. The
   * concatenated middle string's second piece starts with a space so the flags stay separated.
   */
  public static final StringParamSpec RM_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("ResourceManager",
          "resource_manager_java_opts",
          ImmutableRangeMap.<Release, String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0,
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
              .put(Range.closedOpen(CdhReleases.CDH5_9_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled" +
                      " -Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}} " +
                  "-Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
              .build());

  /**
   * Log directory mode 509 is the decimal value of octal 0775 (7*64 + 7*8 + 5 = 509); NM_LOG_DIR
   * passes the same mode as the octal literal 00775.
   */
  public static final PathParamSpec RM_LOG_DIR =
      CommonParamSpecs
          .hadoopLogDirectory("ResourceManager", "resource_manager_log_dir",
              "/var/log/hadoop-yarn", 509 /* 0775 */);

  /**
   * Hidden list of excluded hosts split on newlines, default empty, maxLen 8192, with
   * changesIncreaseConfigGeneration(false). The default comes from Lists.newArrayList, a mutable
   * list, unlike the ImmutableList defaults elsewhere.
   */
  public static final StringListParamSpec RM_HOSTS_EXCLUDE =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.hosts_exclude")
          .templateName("resourcemanager_hosts_exclude")
          .defaultValue(Lists.<String>newArrayList())
          .separator("\n")
          .maxLen(8192)
          .changesIncreaseConfigGeneration(false)
          .hidden(true)
          .build();

  /**
   * Client RPC thread count, bounded 1..1024, default 50.
   */
  public static final NumericParamSpec RM_CLIENT_THREAD_COUNT =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.client.thread-count")
          .min(1L)
          .max(1024L)
          .defaultValue(50L)
          .build();

  /**
   * Scheduler client thread count with the same 1..1024 bounds and default 50.
   */
  public static final NumericParamSpec RM_SCHEDULER_THREAD_COUNT =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.scheduler.client.thread-count")
          .min(1L)
          .max(1024L)
          .defaultValue(50L)
          .build();

  /**
   * Admin client thread count, bounded 1..1024, default 1.
   */
  public static final NumericParamSpec RM_ADMIN_CLIENT_THREAD_COUNT =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.admin.client.thread-count")
          .min(1L)
          .max(1024L)
          .defaultValue(1L)
          .build();

  /**
   * Minimum allocation memory in megabytes, default 1024, required and tuned by the RM wizard;
   * min(0L) admits zero.
   */
  public static final NumericParamSpec RM_SCHEDULER_MEMORY_MIN =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
                  "yarn.scheduler.minimum-allocation-mb")
          .displayGroupKey("config.common.rm.display_group")
          .min(0L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(1024L)
          .required(true)
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * Allocation memory increment in megabytes, default 512 and required; unlike the min and max it
   * is not marked for the RM auto-configuration wizard.
   */
  public static final NumericParamSpec RM_SCHEDULER_MEMORY_INC =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
                  "yarn.scheduler.increment-allocation-mb")
          .displayGroupKey("config.common.rm.display_group")
          .min(0L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(512L)
          .required(true)
          .build();

  /**
   * Maximum allocation memory, default 64 * 1024L = 65536 MB, required and wizard-tuned.
   */
  public static final NumericParamSpec RM_SCHEDULER_MEMORY_MAX =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.maximum-allocation-mb")
          .displayGroupKey("config.common.rm.display_group")
          .min(0L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(64 * 1024L)
          .required(true)
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();
  /***************************************************************************
   * END YARN PARAMETERS
   **************************************************************************/

  // Scheduler


  public static final NumericParamSpec RM_SCHEDULER_VCORES_MIN =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.minimum-allocation-vcores")
          .displayGroupKey("config.common.rm.display_group").min(0L)
          .max(Long.MAX_VALUE).defaultValue(1L).required(true)
          .autoConfigWizard(AutoConfigWizard.RM).build();

  /**
   * Its default is read from RM_SCHEDULER_VCORES_MIN.getDefaultValueNoVersion() during class
   * initialization, which yields 1 today. Because static fields initialize in textual order,
   * RM_SCHEDULER_VCORES_MIN must stay declared above; moved below, the call would dereference null
   * and class initialization would fail.
   */
  public static final NumericParamSpec RM_SCHEDULER_VCORES_INC =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.increment-allocation-vcores")
          .displayGroupKey("config.common.rm.display_group").min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(RM_SCHEDULER_VCORES_MIN.getDefaultValueNoVersion())
          .required(true).build();

  /**
   * Maximum vcores per allocation, default 32, required and tuned by the RM wizard.
   */
  public static final NumericParamSpec RM_SCHEDULER_VCORES_MAX =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.maximum-allocation-vcores")
          .displayGroupKey("config.common.rm.display_group").min(0L)
          .max(Long.MAX_VALUE).defaultValue(32L).required(true)
          .autoConfigWizard(AutoConfigWizard.RM).build();

  /**
   * AM liveness check interval, default 1000 ms; with min(Long.MIN_VALUE) and max(Long.MAX_VALUE)
   * every long value passes the bounds, negatives included.
   */
  public static final NumericParamSpec RM_AM_LIVENESS_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.amliveliness-monitor.interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(1000L).build();

  /**
   * AM liveness expiry, default 600000 ms, which is 10 minutes, with the same fully open bounds.
   */
  public static final NumericParamSpec RM_AM_LIVENESS_EXPIRY_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.am.liveness-monitor.expiry-interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(600000L).build();

  /**
   * Explicit template and i18n names over the am.max-attempts key. min(1) accepts a single
   * attempt, but softMin(2) makes the only value below it, 1, show the maxAttemptsAsOne message;
   * the default is 2.
   */
  public static final NumericParamSpec RM_AM_MAX_RETRIES =
      NumericParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.am.max-retries")
          .templateName("yarn_resourcemanager_am_max_retries")
          .supportedVersions("yarn.resourcemanager.am.max-attempts").min(1L)
          .max(Long.MAX_VALUE).softMin(2L).defaultValue(2L)
          .lessThanSoftMinMessage("message.configBound.maxAttemptsAsOne")
          .build();

  /**
   * Container liveness check interval, default 600000 ms (10 minutes), open bounds.
   */
  public static final NumericParamSpec RM_CONTAINER_LIVENESS_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.container.liveness-monitor.interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(600000L).build();

  /**
   * NodeManager liveness check interval on the ResourceManager side, default 1000 ms, open bounds.
   */
  public static final NumericParamSpec RM_NM_LIVENESS_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.nm.liveness-monitor.interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(1000L).build();

  /**
   * NodeManager liveness expiry, default 600000 ms (10 minutes), open bounds.
   */
  public static final NumericParamSpec RM_NM_LIVENESS_EXPIRY_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nm.liveness-monitor.expiry-interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(600000L).build();

  /**
   * Resource-tracker client thread count, bounded 1..1024, default 50.
   */
  public static final NumericParamSpec RM_RESOURCE_TRACKER_CLIENT_THREAD_COUNT =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.resource-tracker.client.thread-count")
          .min(1L).max(1024L).defaultValue(50L).build();

  /**
   * Only the Fair, Fifo and Capacity scheduler class names are valid values. The default switches
   * at CDH7_0_2 through the RangeMap: FairScheduler before, CapacityScheduler for
   * SERVICE_VERSIONS_SINCE_CDH7_0_2.
   */
  public static final StringEnumParamSpec RM_SCHEDULER_CLASS = StringEnumParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.scheduler.class")
          .validValues(ImmutableSet.of("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler",
                  "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler",
                  "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"))
          .defaultValue(ImmutableRangeMap.<Release,String>builder()
                  .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler")
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2, "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler")
                  .build())
      .build();

  /**
   * Capacity resource calculator, supported from SERVICE_VERSIONS_SINCE_CDH6_2_0 and limited to
   * two class names. The default is DefaultResourceCalculator for releases before CDH7_0_2 and
   * DominantResourceCalculator from it on.
   */
  public static final StringEnumParamSpec RM_RESOURCE_CALCULATOR = StringEnumParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.scheduler.capacity.resource-calculator",
          Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0)
      .validValues(
          ImmutableSet.of("org.apache.hadoop.yarn.util.resource.DefaultResourceCalculator",
              "org.apache.hadoop.yarn.util.resource.DominantResourceCalculator"))
      .defaultValue(ImmutableRangeMap.<Release,String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, "org.apache.hadoop.yarn.util.resource.DefaultResourceCalculator")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2, "org.apache.hadoop.yarn.util.resource.DominantResourceCalculator")
              .build())
      .build();

  // Schedule configs (FS and CS)

  private static final String DEFAULT_CAPACITY_SCHEDULER_CONFIG = ""
      + "<?xml version=\"1.0\"?>\n"
      + "<configuration>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.queues</name>\n"
      + "    <value>default</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.default.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n" + "</configuration>\n";

  /**
   * Capacity-scheduler XML used from CDH7_0_2: the same single default queue at capacity 100 as
   * DEFAULT_CAPACITY_SCHEDULER_CONFIG, plus maximum-am-resource-percent 0.2 for that queue and
   * schedule-asynchronously.enable set to true. Each fragment ends with a newline, so the joined
   * text keeps one tag per line.
   */
  private static final String CAPACITY_SCHEDULER_CONFIG_ASYNC= ""
      + "<?xml version=\"1.0\"?>\n"
      + "<configuration>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.queues</name>\n"
      + "    <value>default</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.default.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.default.maximum-am-resource-percent</name>\n"
      + "    <value>0.2</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.schedule-asynchronously.enable</name>\n"
      + "    <value>true</value>\n" + "  </property>\n"
      + "</configuration>\n";

  /**
   * Capacity-scheduler configuration whose default the RangeMap picks per release from the two XML
   * strings above. It is required, refreshable, a safety valve read as HADOOP_XML, and filled by
   * the service-specific wizard.
   */
  public static final XmlParagraphParamSpec RM_CAPACITY_SCHEDULER_CONFIG = XmlParagraphParamSpec
      .builder()
      .i18nKeyPrefix(
          "config.yarn.resourcemanager.capacity_scheduler_configuration")
      .templateName(
          "resourcemanager_capacity_scheduler_configuration")
      .defaultValue(ImmutableRangeMap.<Release,String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, DEFAULT_CAPACITY_SCHEDULER_CONFIG)
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2, CAPACITY_SCHEDULER_CONFIG_ASYNC)
              .build())
      .required(true).refreshableConfig()
      .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC).safetyValve(true)
      .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
      .build();

  /**
   * Fair-scheduler safety valve with no default, optional, refreshable and filled by the
   * service-specific wizard.
   */
  public static final FSParamSpec RM_FAIR_SCHEDULER_SAFETY_VALVE =
      FSParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_configuration")
          .templateName(
              "resourcemanager_fair_scheduler_configuration")
          .required(false).refreshableConfig()
          .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC)
          .safetyValve(true).build();

  /**
   * Fair-scheduler placement rules, optional, defaulting to an empty mutable list from
   * Lists.newArrayList.
   */
  public static final FSRulesParamSpec YARN_FS_SCHEDULE_RULES =
      FSRulesParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.fs_schedule_rules")
          .templateName("yarn_fs_schedule_rules")
          .required(false)
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(Lists.newArrayList()).build();

  /**
   * Draft copy of the placement rules with no default and the same display group.
   */
  public static final FSRulesParamSpec YARN_FS_SCHEDULE_RULES_DRAFT =
      FSRulesParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.fs_schedule_rules_draft")
          .templateName("yarn_fs_schedule_rules_draft")
          .required(false)
          .displayGroupKey("config.common.advanced.display_group").build();

  /**
   * Fair-scheduler allocations chosen per release: SchedulableAllocations.newDefaultValueForYARN
   * before CDH5_1_0, newDefaultValueForYARNWithNestedUserQueue(true) from CDH5_1_0 up to but
   * excluding CDH7_1_0, and the same call with false from SERVICE_VERSIONS_SINCE_CDH7_1_0.
   */
  public static final FSConfigParamSpec YARN_FS_SCHEDULED_ALLOCATIONS = FSConfigParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.resourcemanager.fs_scheduled_allocations")
      .templateName("yarn_fs_scheduled_allocations")
      .required(false)
      .defaultValue(ImmutableRangeMap.<Release,SchedulableAllocations>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_1_0,
                      SchedulableAllocations.newDefaultValueForYARN())
              .put(Range.closedOpen(CdhReleases.CDH5_1_0, CdhReleases.CDH7_1_0),
                      SchedulableAllocations.newDefaultValueForYARNWithNestedUserQueue(true))
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0,
                      SchedulableAllocations.newDefaultValueForYARNWithNestedUserQueue(false))
              .build())
      .refreshableConfig()
      .displayGroupKey("config.common.advanced.display_group")
      .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC).build();

  /**
   * Draft copy of the allocations, optional and with no default.
   */
  public static final FSConfigParamSpec YARN_FS_SCHEDULED_ALLOCATIONS_DRAFT =
      FSConfigParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fs_scheduled_allocations_draft")
          .templateName(
              "yarn_fs_scheduled_allocations_draft").required(false)
          .displayGroupKey("config.common.advanced.display_group").build();

  // Resource types

  public static final ResourceTypeListParamSpec RESOURCE_TYPES =
      ResourceTypeListParamSpec.builder()
          .i18nKeyPrefix("config.yarn.resource_types")
          .templateName("resource_types")
          .required(false)
          .supportedVersions(RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.resource_types.display_group")
          .build();

  /**
   * Per-NodeManager resource allocation list, gated exactly like RESOURCE_TYPES by
   * RESOURCE_TYPES_SUPPORTED and the YARN_RESOURCE_TYPES feature, and listed in
   * NODE_MANAGER_PARAMS.
   */
  public static final NMResourceAllocationListParamSpec NM_RESOURCE_ALLOCATIONS =
      NMResourceAllocationListParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.resource_allocations")
          .templateName("resource_allocations")
          .required(false)
          .supportedVersions(RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.resource_types.display_group")
          .build();

  /**
   * GPU switch with an explicit template name and no yarn key, default false, within
   * RESOURCE_TYPES_SUPPORTED and the YARN_RESOURCE_TYPES feature.
   */
  public static final BooleanParamSpec NM_GPU_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.gpu_enabled")
          .templateName("gpu_enabled")
          .supportedVersions(RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.gpu.display_group")
          .defaultValue(false)
          .required(false)
          .build();

  /**
   * Allowed GPU devices bound to the allowed-gpu-devices key, default the string auto.
   */
  public static final StringParamSpec NM_GPU_PLUGIN_ALLOWED_DEVICES =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.gpu_plugin_allowed_devices")
          .templateName("gpu_plugin_allowed_devices")
          .supportedVersions("yarn.nodemanager.resource-plugins.gpu.allowed-gpu-devices",
              RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.gpu.display_group")
          .defaultValue("auto")
          .required(false)
          .build();

  /**
   * Local path to the GPU discovery executables, no default, a service-specific path that is not
   * monitored.
   */
  public static final PathParamSpec NM_GPU_PLUGIN_DETECTOR_PATH =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.gpu_plugin_detector_path")
          .templateName("gpu_plugin_detector_path")
          .supportedVersions("yarn.nodemanager.resource-plugins.gpu.path-to-discovery-executables", RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.gpu.display_group")
          .isMonitoredDirectory(false)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
          .build();

  /**
   * FPGA switch, default false, whose key and template come from yarn.nodemanager.fpga_enabled
   * inside FPGA_SUPPORTED_VERSIONS.
   */
  public static final BooleanParamSpec NM_FPGA_ENABLED =
      BooleanParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames("yarn.nodemanager.fpga_enabled", FPGA_SUPPORTED_VERSIONS)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.fpga.display_group")
          .defaultValue(false)
          .build();

  /**
   * Local path to the FPGA discovery executables, no default and not monitored.
   */
  public static final PathParamSpec NM_FPGA_PLUGIN_TOOL_PATH =
      PathParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames("yarn.nodemanager.resource-plugins.fpga.path-to-discovery-executables", FPGA_SUPPORTED_VERSIONS)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.fpga.display_group")
          .isMonitoredDirectory(false)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
          .build();

  /**
   * Allowed FPGA devices, default auto. The key is built by concatenation and reads
   * yarn.nodemanager.resource-plugins.fpga.allowed-fpga-devices; the second piece starts with a
   * dot so the segments join correctly.
   */
  public static final StringParamSpec NM_FPGA_PLUGIN_ALLOWED_DEVICES =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.resource-plugins" +
          ".fpga.allowed-fpga-devices",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .defaultValue("auto")
      .build();

  /**
   * Available FPGA devices with no default; the concatenated key reads
   * yarn.nodemanager.resource-plugins.fpga.available-devices.
   */
  public static final StringParamSpec NM_FPGA_PLUGIN_DEVICE_LIST =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.resource-plugins" +
          ".fpga.available-devices",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .build();

  /**
   * FPGA major device number with the literal default 238L and no min or max, so any long passes.
   */
  public static final NumericParamSpec NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.fpga_major_device_number",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .defaultValue(238L)
      .build();

  /**
   * FPGA initializer script name with no default.
   */
  public static final StringParamSpec NM_FPGA_PLUGIN_INITIALIZER_SCRIPT =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.fpga_plugin_initializer_script",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .build();

  /**
   * Docker-on-YARN master switch with an explicit template name and no yarn key, default false,
   * gated by DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED and the DOCKER_ON_YARN feature.
   */
  public static final BooleanParamSpec DOCKER_ON_YARN_ENABLED  =
    BooleanParamSpec.builder()
      .i18nKeyPrefix("config.yarn.docker_on_yarn_enabled")
      .templateName("docker_on_yarn_enabled")
      .supportedVersions(DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .defaultValue(false)
      .build();

  /**
   * Allowed Linux runtimes, default the single entry default, with suggestions from
   * DockerOnYarnUtils.ALLOWED_RUNTIMES and maxLen(3). It sets no display group, unlike the Docker
   * specs that follow.
   */
  public static final StringListParamSpec LINUX_ALLOWED_RUNTIMES =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.allowed-runtimes",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .defaultValue(ImmutableList.of("default"))
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .suggestions(DockerOnYarnUtils.ALLOWED_RUNTIMES)
      .maxLen(3)
      .build();

  /**
   * Allowed container networks, default host, none and bridge as a mutable list, unbounded length.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_CONTAINER_NETWORKS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.allowed-container-networks",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(Lists.newArrayList("host", "none", "bridge"))
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Default container network host, which is also the first entry of
   * DOCKER_ALLOWED_CONTAINER_NETWORKS' default list.
   */
  public static final StringParamSpec DOCKER_DEFAULT_CONTAINER_NETWORK =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-container-network",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue("host")
      .build();

  /**
   * Use of the host PID namespace, not allowed by default.
   */
  public static final BooleanParamSpec DOCKER_HOST_PID_NAMESPACE_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.host-pid-namespace.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  /**
   * Privileged containers, not allowed by default; the related ACL spec below has no default.
   */
  public static final BooleanParamSpec DOCKER_PRIVILEGED_CONTAINERS_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.privileged-containers.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  /**
   * Delayed container removal, off by default.
   */
  public static final BooleanParamSpec DOCKER_DELAYED_REMOVAL_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.delayed-removal.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  /**
   * Sleep delay before SIGKILL, with units SECONDS and default 10, emitted only for NODEMANAGER
   * and gated only by the Docker release range, with no feature set.
   */
  public static final NumericParamSpec SLEEP_DELAY_BEFORE_SIGKILL =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.sleep-delay-before-sigkill.ms",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(10L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Privileged-containers ACL string with no default.
   */
  public static final StringParamSpec DOCKER_PRIVILEGED_CONTAINERS_ACL =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.privileged-containers.acl",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .build();

  /**
   * Default capability list of 14 comma-separated names. Each concatenated piece except the last
   * ends with a comma, so the joins produce SETGID,SETUID and KILL,AUDIT_WRITE; dropping one of
   * those commas would fuse two names into one.
   */
  public static final StringParamSpec DOCKER_CAPABILITIES =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.capabilities",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue("CHOWN,DAC_OVERRIDE,FSETID,FOWNER,MKNOD,NET_RAW,SETGID,"
        + "SETUID,SETFCAP,SETPCAP,NET_BIND_SERVICE,SYS_CHROOT,KILL,"
        + "AUDIT_WRITE")
      .build();

  /**
   * User remapping is allowed by default, the only Docker boolean in this class that defaults to
   * true.
   */
  public static final BooleanParamSpec DOCKER_USERREMAPPING_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.enable-userremapping.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(true)
      .build();

  /**
   * UID threshold for user remapping, default 1, with no bounds set.
   */
  public static final NumericParamSpec DOCKER_USERREMAPPING_UID_THRESHOLD =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.userremapping-uid-threshold",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(1L)
      .build();

  /**
   * GID threshold for user remapping, default 1, with no bounds set.
   */
  public static final NumericParamSpec DOCKER_USERREMAPPING_GID_THRESHOLD =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.userremapping-gid-threshold",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(1L)
      .build();

  /**
   * Default read-only mounts. Each element is checked against a source:destination pattern in
   * which both sides are absolute paths of letters, digits and -+=_. with optional trailing
   * slashes: /etc/passwd:/etc/passwd fits, while data:/data does not, because no slash precedes
   * the colon.
   */
  public static final StringListParamSpec DOCKER_DEFAULT_RO_MOUNTS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-ro-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .conformElementRegex("(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*")
      .build();

  /**
   * Default read-write mounts, checked with the same source:destination element pattern as the
   * read-only list.
   */
  public static final StringListParamSpec DOCKER_DEFAULT_RW_MOUNTS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-rw-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .conformElementRegex("(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*")
      .build();

  /**
   * Default tmpfs mounts, held to the same source:destination pattern, so each element needs a
   * colon with an absolute path on both sides.
   */
  public static final StringListParamSpec DOCKER_DEFAULT_TMPFS_MOUNTS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-tmpfs-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .conformElementRegex("(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*")
      .build();

  /**
   * Docker binary path bound to the docker.binary key with explicit template and i18n names,
   * default /usr/bin/docker, a local data file that is not monitored.
   */
  public static final PathParamSpec DOCKER_BINARY_PATH =
    PathParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.binary")
      .templateName("yarn_docker_binary")
      .supportedVersions("docker.binary", DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
      .defaultValue("/usr/bin/docker")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .build();

  /**
   * Allowed devices list with no default and unbounded length.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_DEVICES =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed.devices")
      .templateName("yarn_docker_allowed_devices")
      .supportedVersions("docker.allowed.devices",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Allowed volume drivers with no default and unbounded length.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_VOLUME_DRIVERS =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed.volume-drivers")
      .templateName("yarn_docker_allowed_volume_drivers")
      .supportedVersions("docker.allowed.volume-drivers",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * no-new-privileges flag, off by default.
   */
  public static final BooleanParamSpec DOCKER_NO_NEW_PRIVILEGES_ENABLED =
    BooleanParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.no-new-privileges.enabled")
      .templateName("yarn_docker_no_new_privileges_enabled")
      .supportedVersions("docker.no-new-privileges.enabled",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  /**
   * Allowed read-only mounts with no default; unlike the default-mount lists, no element pattern
   * is set.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_RO_MOUNTS =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed-ro-mounts")
      .templateName("yarn_docker_allowed_ro_mounts")
      .supportedVersions("docker.allowed.ro-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Allowed read-write mounts, likewise without an element pattern.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_RW_MOUNTS =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed-rw-mounts")
      .templateName("yarn_docker_allowed_rw_mounts")
      .supportedVersions("docker.allowed.rw-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Trusted registries list with no default and unbounded length.
   */
  public static final StringListParamSpec DOCKER_TRUSTED_REGISTRIES =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.trusted-registries")
      .templateName("yarn_docker_trusted_registries")
      .supportedVersions("docker.trusted.registries",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * YARN services switch, default true and optional, for releases from UPLOAD_SERVICES_JARS_SINCE
   * up to but excluding SERVICE_CDH_UNRELEASED_VERSION, because Range.closedOpen leaves out its
   * upper end.
   */
  public static final BooleanParamSpec YARN_SERVICES_ENABLED = BooleanParamSpec
      .builder().i18nKeyPrefix("config.yarn.services.yarn_services_enabled")
      .templateName("yarn_services_enabled")
      .supportedVersions(Range.closedOpen(UPLOAD_SERVICES_JARS_SINCE,
          SERVICE_CDH_UNRELEASED_VERSION))
      .displayGroupKey("config.yarn.services.display_group")
      .defaultValue(true).required(false).build();

  /**
   * Services framework tarball path over the same closedOpen range, marked as client
   * configuration; the ${cdhVersion} token is kept verbatim in the default string.
   */
  public static final StringParamSpec YARN_SERVICES_FRAMEWORK_PATH =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.services.yarn_services_framework_path")
          .templateName("yarn_services_framework_path")
          .supportedVersions("yarn.service.framework.path",
              Range.closedOpen(UPLOAD_SERVICES_JARS_SINCE,
                  SERVICE_CDH_UNRELEASED_VERSION))
          .displayGroupKey("config.yarn.services.display_group")
          .defaultValue(
              "/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz")
          .clientConfig(true)
          .required(false).build();

  /**
   * Fair Scheduler user-as-default-queue, default true and required, emitted only for
   * RESOURCEMANAGER.
   */
  public static final BooleanParamSpec RM_FAIR_USER_AS_DEFAULT_QUEUE =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_user_as_default_queue")
          .templateName(
              "resourcemanager_fair_scheduler_user_as_default_queue")
          .supportedVersions(
              "yarn.scheduler.fair.user-as-default-queue")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .required(true)
          .build();

  /**
   * Whether undeclared pools may be created, default true, shown in the RM display group.
   */
  public static final BooleanParamSpec YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS =
      BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.scheduler.fair.allow-undeclared-pools")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(true)
      .build();

  /**
   * Fair preemption, off by default and required.
   */
  public static final BooleanParamSpec RM_FAIR_PREEMPTION =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_preemption")
          .templateName("resourcemanager_fair_scheduler_preemption")
          .supportedVersions("yarn.scheduler.fair.preemption")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(false)
          .required(true)
          .build();

  /**
   * Preemption cluster-utilization threshold as a fraction in 0.0..1.0, default 0.80, from
   * SERVICE_VERSIONS_SINCE_CDH5_1_0, emitted only for RESOURCEMANAGER.
   */
  public static final ParamSpec<Double>
  RM_FAIR_PREEMPTION_UTILIZATION_THRESHOLD = DoubleParamSpec.builder()
  .i18nKeyPrefix("config.yarn.scheduler.fair.preemption.cluster_utilization_threshold")
  .templateName("yarn_scheduler_fair_preemption_cluster_utilization_threshold")
  .supportedVersions("yarn.scheduler.fair.preemption.cluster-utilization-threshold", Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0)
  .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
  .defaultValue(0.80)
  .min(0.0)
  .max(1.0)
  .build();

  /**
   * Size-based weight, off by default and required.
   */
  public static final BooleanParamSpec RM_FAIR_SIZED_BASED_WEIGHT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_size_based_weight")
          .templateName("resourcemanager_fair_scheduler_size_based_weight")
          .supportedVersions("yarn.scheduler.fair.sizebasedweight")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(false)
          .required(true)
          .build();

  /**
   * Assign-multiple, on by default and required.
   */
  public static final BooleanParamSpec RM_FAIR_ASSIGN_MULTIPLE =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_assign_multiple")
          .templateName("resourcemanager_fair_scheduler_assign_multiple")
          .supportedVersions("yarn.scheduler.fair.assignmultiple")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .required(true)
          .build();

  /**
   * Dynamic max-assign from SERVICE_VERSIONS_SINCE_CDH6_1_0, default true; it shares that range
   * with RM_FAIR_MAX_ASSIGN.
   */
  public static final BooleanParamSpec RM_FAIR_DYNAMIC_MAX_ASSIGN =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_dynamic_max_assign")
          .templateName("resourcemanager_fair_scheduler_dynamic_max_assign")
          .supportedVersions("yarn.scheduler.fair.dynamicmaxassign",
              Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .build();

  /**
   * Max-assign with min -1 and default -1, so -1 is the only negative value that passes; from
   * SERVICE_VERSIONS_SINCE_CDH6_1_0.
   */
  public static final NumericParamSpec RM_FAIR_MAX_ASSIGN =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_max_assign")
          .templateName("resourcemanager_fair_scheduler_max_assign")
          .supportedVersions("yarn.scheduler.fair.maxassign",
              Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .min(-1).max(Long.MAX_VALUE).defaultValue(-1L)
          .build();

  /**
   * Node locality threshold as a fraction in 0.0..1.0, with no default set.
   */
  public static final DoubleParamSpec RM_FAIR_LOCALITY_THRESHOLD_NODE =
      DoubleParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_locality_threshold_node")
          .templateName(
              "resourcemanager_fair_scheduler_locality_threshold_node")
          .supportedVersions(
              "yarn.scheduler.fair.locality.threshold.node")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .min(0.0)
          .max(1.0)
          .build();

  /**
   * Rack locality threshold with the same 0.0..1.0 bounds and no default.
   */
  public static final DoubleParamSpec RM_FAIR_LOCALITY_THRESHOLD_RACK =
      DoubleParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_locality_threshold_rack")
          .templateName(
              "resourcemanager_fair_scheduler_locality_threshold_rack")
          .supportedVersions(
              "yarn.scheduler.fair.locality.threshold.rack")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .min(0.0)
          .max(1.0)
          .build();

  /**
   * Count of completed applications kept, at least 1, default 10000.
   */
  public static final NumericParamSpec RM_MAX_COMPLETED_APPS =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.max-completed-applications")
          .min(1)
          .max(Long.MAX_VALUE)
          .defaultValue(10000L)
          .build();

  /**
   * Recovery defaults through the RangeMap to false before CDH7_0_0 and to true from
   * SERVICE_VERSIONS_SINCE_CDH7_0_0.
   */
  public static final ParamSpec<Boolean> RM_RECOVER_ENABLED = BooleanParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.recovery.enabled")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(
          ImmutableRangeMap.<Release, Boolean>builder()
              .put(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0, false)
              .put(SERVICE_VERSIONS_SINCE_CDH7_0_0, true)
              .build()).build();

  /**
   * Proxy-user privileges, default true, from SERVICE_VERSIONS_SINCE_CDH5_3_0.
   */
  public static final BooleanParamSpec RM_PROXY_USER_PRIVILEGES_ENABLED =
      BooleanParamSpec
          .builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.resourcemanager.proxy-user-privileges.enabled",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .build();

  /**
   * ZooKeeper timeout in milliseconds, at least 1, default TimeUnit.SECONDS.toMillis(60) = 60000.
   */
  public static final NumericParamSpec RM_ZK_TIMEOUT_MS =
      NumericParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.zk-timeout-ms")
          .templateName("yarn_resourcemanager_zk_timeout_ms")
          .supportedVersions("yarn.resourcemanager.zk-timeout-ms")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .min(1)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(TimeUnit.SECONDS.toMillis(60))
          .build();

  /**
   * Wildcard-binding spec from the shared factory, given the enum name string of RESOURCEMANAGER
   * and its template name.
   */
  public static final BooleanParamSpec RM_BIND_WILDCARD = CommonParamSpecs.enableWildcard(
      RoleNames.RESOURCEMANAGER.name(), "yarn_rm_bind_wildcard");

  /**
   * RESOURCEMANAGER role safety valve for yarn-site.xml.
   */
  public static final ParamSpec<String> RM_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "resourcemanager_config_safety_valve",
          "yarn-site.xml");

  /**
   * RESOURCEMANAGER role safety valve for mapred-site.xml.
   */
  public static final ParamSpec<String> RM_MAPRED_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "resourcemanager_mapred_safety_valve",
          "mapred-site.xml");

  /**
   * RESOURCEMANAGER safety valve whose content goes into nodes_allow.txt.
   */
  public static final ParamSpec<String> RM_HOSTS_ALLOW_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "rm_hosts_allow_safety_valve", "nodes_allow.txt");

  /**
   * RESOURCEMANAGER safety valve for nodes_exclude.txt, separate from the hidden RM_HOSTS_EXCLUDE
   * list.
   */
  public static final ParamSpec<String> RM_HOSTS_EXCLUDE_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "rm_hosts_exclude_safety_valve", "nodes_exclude.txt");

  // NodeManager params
  public static final BooleanParamSpec NM_MR_AUX_SERVICE = BooleanParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.mapreduce_aux_service")
      .templateName("mapreduce_aux_service")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NODEMANAGER))
      .descriptionArguments(
          "org.apache.hadoop.mapred.ShuffleHandler")
      .defaultValue(true).build();

  /**
   * NodeManager local directories: required, with minLen 1 and maxLen 128, no default, and filled
   * by the ADD_SERVICE_AND_EXPRESS wizard.
   */
  public static final PathListParamSpec NM_LOCAL_DIRS =
      PathListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.nodemanager.local-dirs")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .required(true)
          .minLen(1)
          .maxLen(128)
          .pathType(PathType.LOCAL_DATA_DIR)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Container log directories, required, default a one-element list built with new
   * File("/var/log/hadoop-yarn", "container").getPath(), which with a slash separator gives
   * /var/log/hadoop-yarn/container.
   */
  public static final PathListParamSpec NM_LOG_DIRS =
      PathListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.nodemanager.log-dirs")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .required(true)
          .minLen(1)
          .maxLen(128)
          .defaultValue(
              ImmutableList.of(new File("/var/log/hadoop-yarn", "container")
                  .getPath())).pathType(PathType.LOCAL_DATA_DIR).build();

  /**
   * NodeManager recovery, default true, from SERVICE_VERSIONS_SINCE_CDH5_2_0.
   */
  public static final BooleanParamSpec NM_RECOVERY_ENABLED =
      BooleanParamSpec.builder().supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.recovery.enabled", SERVICE_VERSIONS_SINCE_CDH5_2_0)
          .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(true).build();

  /**
   * Supervised recovery, default true, from SERVICE_VERSIONS_SINCE_CDH6_0_0.
   */
  public static final BooleanParamSpec NM_RECOVERY_SUPERVISED = BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.recovery.supervised", SERVICE_VERSIONS_SINCE_CDH6_0_0)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(true).build();

  /**
   * Recovery directory, default /var/lib/hadoop-yarn/yarn-nm-recovery, a local data directory from
   * SERVICE_VERSIONS_SINCE_CDH5_2_0.
   */
  public static final PathParamSpec NM_RECOVERY_DIR =
      PathParamSpec.builder()
          .templateName("yarn_nodemanager_recovery_dir")
          .i18nKeyPrefix("config.yarn.nodemanager.recovery_dir")
          .supportedVersions("yarn.nodemanager.recovery.dir",
              SERVICE_VERSIONS_SINCE_CDH5_2_0)
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .pathType(PathType.LOCAL_DATA_DIR)
          .defaultValue("/var/lib/hadoop-yarn/yarn-nm-recovery").build();

  /**
   * NodeManager web HTTP port, default 8042, with an explicit template name after the generating
   * call.
   */
  public static final PortNumberParamSpec NM_WEBAPP_HTTP_PORT =
      PortNumberParamSpec
          .builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.webapp.address")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .templateName("nodemanager_webserver_port").defaultValue(8042L)
          .build();

  /**
   * NodeManager web HTTPS port, default 8044, with an explicit template name.
   */
  public static final PortNumberParamSpec NM_WEBAPP_HTTPS_PORT =
      PortNumberParamSpec
          .builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.webapp.https.address")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .templateName("nodemanager_webserver_https_port")
          .defaultValue(8044L).build();

  /**
   * NodeManager RPC port, default 8041.
   */
  public static final PortNumberParamSpec NM_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.address")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(8041L)
          .build();

  /**
   * The default 1024 * 1024 * 1024 is evaluated in int arithmetic as 1073741824, below
   * Integer.MAX_VALUE (2147483647), and then widened. One more factor of 2 would give 2147483648
   * and overflow int before widening, which RM_JAVA_HEAPSIZE avoids by writing a long literal.
   */
  public static final NumericParamSpec NM_JAVA_HEAPSIZE = CommonParamSpecs
      .javaHeapSizeParamSpec("NodeManager",
          "node_manager_java_heapsize", 1024 * 1024 * 1024);

  /**
   * Same three release-keyed JVM option strings as RM_JAVA_OPTS; the middle string is joined from
   * pieces that each end in a space so the flags stay separated.
   */
  public static final StringParamSpec NM_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "NodeManager", "node_manager_java_opts", ImmutableRangeMap
          .<Release, String>builder()
          .put(SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0,
              "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
          .put(Range.closedOpen(CDH5_9_0, CDH6_3_0), "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC "
              + "-XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled "
                  + "-Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
          .put(SERVICE_VERSIONS_SINCE_CDH6_3_0,
              "{{JAVA_GC_ARGS}} -Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
          .build());

  /**
   * 00775 is an octal literal equal to 509, the decimal mode RM_LOG_DIR passes, so both log
   * directories get the same permissions.
   */
  public static final PathParamSpec NM_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(
          "NodeManager",
          "node_manager_log_dir", "/var/log/hadoop-yarn", 00775);

  /**
   * Admin environment, default MALLOC_ARENA_MAX=$MALLOC_ARENA_MAX, with the $ reference kept as
   * literal text.
   */
  public static final StringParamSpec NM_ADMIN_ENV = StringParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.admin-env")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .defaultValue("MALLOC_ARENA_MAX=$MALLOC_ARENA_MAX")
      .build();

  /**
   * Environment whitelist by release: the CDH5 range lists five names including HADOOP_CONF_DIR;
   * CDH6_0_0 up to but excluding CDH7_1_0 lists eight, using HADOOP_CLIENT_CONF_DIR; from CDH7_1_0
   * four more, HADOOP_HOME, PATH, LANG and TZ, make twelve. Concatenated pieces end in commas to
   * keep entries apart.
   */
  public static final StringParamSpec NM_ENV_WHITELIST = StringParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames("yarn.nodemanager.env-whitelist")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .defaultValue(
          ImmutableRangeMap
              .<Release, String> builder()
              .put(
                  Constants.SERVICE_CDH5_VERSION_RANGE,
                  "JAVA_HOME,HADOOP_COMMON_HOME,HADOOP_HDFS_HOME,HADOOP_CONF_DIR,HADOOP_YARN_HOME")
              .put(
                  Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_1_0),
                  "JAVA_HOME,HADOOP_COMMON_HOME,HADOOP_HDFS_HOME,HADOOP_CLIENT_CONF_DIR,"
                      + "HADOOP_YARN_HOME,HADOOP_MAPRED_HOME,MR2_CLASSPATH,JAVA_LIBRARY_PATH")
              .put(
                  Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0,
                  "JAVA_HOME,HADOOP_COMMON_HOME,HADOOP_HDFS_HOME,HADOOP_CLIENT_CONF_DIR,"
                      + "HADOOP_YARN_HOME,HADOOP_MAPRED_HOME,MR2_CLASSPATH,JAVA_LIBRARY_PATH,HADOOP_HOME,PATH,LANG,TZ")
              .build())
      .build();

  /**
   * Container manager thread count, bounded 1..1024, default 20.
   */
  public static final NumericParamSpec NM_CONTAINER_MANAGER_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.container-manager.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024)
      .defaultValue(20L).build();

  /**
   * Deletion thread count, bounded 1..1024, default 4.
   */
  public static final NumericParamSpec NM_DELETE_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.delete.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024)
      .defaultValue(4L).build();

  /**
   * Heartbeat interval bound to a key under yarn.resourcemanager yet emitted for NODEMANAGER;
   * default 1000 ms with fully open bounds.
   */
  public static final NumericParamSpec NM_HEARTBEAT_INTERVAL = NumericParamSpec
      .builder()
      .supportedVersions("yarn.resourcemanager.nodemanagers.heartbeat-interval-ms")
      .templateName("yarn_nodemanager_heartbeat_interval_ms")
      .i18nKeyPrefix("config.yarn.nodemanager.heartbeat.interval-ms")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).defaultValue(1000L)
      .build();

  /**
   * Localizer inbound port, default 8040.
   */
  public static final PortNumberParamSpec NM_LOCALIZER_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("yarn.nodemanager.localizer.address")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(8040L).build();

  /**
   * Localizer cache cleanup interval, default 600000 ms (10 minutes), open bounds.
   */
  public static final NumericParamSpec NM_LOCALIZER_CACHE_CLEANUP_INTERVAL = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.cache.cleanup.interval-ms")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).defaultValue(600000L)
      .build();

  /**
   * Localizer cache target size, default 10240 MB, that is 10 * 1024.
   */
  public static final NumericParamSpec NM_LOCALIZER_CACHE_TARGET_SIZE = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.cache.target-size-mb")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.MEGABYTES).defaultValue(10240L)
      .build();

  /**
   * Localizer client thread count, bounded 1..1024, default 5.
   */
  public static final NumericParamSpec NM_LOCALIZER_CLIENT_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.client.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024).defaultValue(5L)
      .build();

  /**
   * Localizer fetch thread count, bounded 1..1024, default 4.
   */
  public static final NumericParamSpec NM_LOCALIZER_FETCH_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.fetch.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024).defaultValue(4L)
      .build();

  /**
   * Local log retention, default 10800 seconds, which is three hours.
   */
  public static final NumericParamSpec NM_LOCALIZER_LOG_RETAIN = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.log.retain-seconds")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.SECONDS).defaultValue(10800L).build();

  /**
   * Remote application log directory for NODEMANAGER, JOBHISTORY and GATEWAY, default /tmp/logs,
   * with the same scheme, relative-path and translateToBaseHdfs settings as the log-aggregation
   * directories.
   */
  public static final URIParamSpec NM_REMOTE_APP_LOG_DIR = URIParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.remote-app-log-dir")
      .roleTypesToEmitFor(
          ImmutableSet.of(RoleNames.NODEMANAGER, RoleNames.JOBHISTORY, RoleNames.GATEWAY))
      .defaultValue("/tmp/logs").translateToBaseHdfs()
      .allowedSchemes(SUPPORTED_LOG_AGGREGATION_SCHEMES)
      .displayGroupKey("config.yarn.logaggregation.display_group")
      .allowRelative().build();

  /**
   * Remote log directory suffix for the same three roles, default logs.
   */
  public static final StringParamSpec NM_REMOTE_APP_LOG_DIR_SUFFIX = StringParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.remote-app-log-dir-suffix")
      .roleTypesToEmitFor(
          ImmutableSet.of(RoleNames.NODEMANAGER, RoleNames.JOBHISTORY, RoleNames.GATEWAY))
      .defaultValue("logs").displayGroupKey("config.yarn.logaggregation.display_group")
      .build();

  /**
   * Container memory in megabytes, default 8192, required and tuned by the RM wizard; built as a
   * MemoryParamSpec rather than a plain NumericParamSpec.
   */
  public static final MemoryParamSpec NM_CONTAINER_MEMORY = MemoryParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.resource.memory-mb")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(0).max(Long.MAX_VALUE)
      .units(ParamUnits.MEGABYTES).defaultValue(8192L)
      .required(true).autoConfigWizard(AutoConfigWizard.RM)
      .build();

  /**
   * Virtual memory check, off by default, emitted for NODEMANAGER and GATEWAY from
   * SERVICE_VERSIONS_SINCE_CDH7.
   */
  public static final BooleanParamSpec NM_VMEM_CHECK = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.vmem-check-enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER, RoleNames.GATEWAY)
      .defaultValue(false).displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Virtual-to-physical memory ratio, unitless, default 2.1 with min 0.0 and no max, for the same
   * two roles.
   */
  public static final DoubleParamSpec NM_VMEM_PMEM_RATIO = DoubleParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.vmem-pmem-ratio", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER, RoleNames.GATEWAY)
      .defaultValue(2.1).min(0.0).units(ParamUnits.NONE)
      .displayGroupKey("config.common.rm.display_group").build();

  /**
   * Strict cgroup CPU usage, off by default, from SERVICE_VERSIONS_SINCE_CDH5_10_0.
   */
  public static final BooleanParamSpec NM_ENABLE_STRICT_CPU_USAGE = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.linux-container-executor.cgroups.strict-resource-usage",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(false).build();

  /**
   * Physical CPU percentage limit, bounded 0..100, default 100.
   */
  public static final NumericParamSpec NM_PHYSICAL_CPU_LIMIT = NumericParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.resource.percentage-physical-cpu-limit",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(0).max(100)
      .defaultValue(100L).build();

  /**
   * Container vcores, default 8, required and tuned by the RM wizard.
   */
  public static final NumericParamSpec NM_CONTAINER_VCORES = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames("yarn.nodemanager.resource.cpu-vcores")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(0).max(Long.MAX_VALUE)
      .defaultValue(8L).required(true)
      .autoConfigWizard(AutoConfigWizard.RM).build();

  /**
   * Debug delay before deletion, bounded by Integer.MAX_VALUE though the spec holds longs, default
   * 0.
   */
  public static final NumericParamSpec NM_DELETE_DEBUG_DELAY_SEC = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.delete.debug-delay-sec")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .displayGroupKey("config.common.advanced.display_group").min(0)
      .max(Integer.MAX_VALUE).defaultValue(0L).build();

  /**
   * Container executor group, default yarn, gated on the KERBEROS feature, with no role
   * restriction set.
   */
  public static final StringParamSpec NM_CONTAINER_EXECUTOR_GROUP = StringParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.container_executor.group")
      .templateName("container_executor_group")
      .supportedVersions(
          "yarn.nodemanager.linux-container-executor.group").defaultValue("yarn")
      .feature(ProductState.Feature.KERBEROS)
      .displayGroupKey("config.common.security.display_group").build();

  /**
   * Minimum user id, bounded 0..65535, default 1000, also gated on KERBEROS.
   */
  public static final NumericParamSpec NM_MIN_USER_ID = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.min.user.id")
      .templateName("container_executor_min_user_id")
      .supportedVersions("min.user.id").defaultValue(1000L).min(0).max(65535)
      .feature(ProductState.Feature.KERBEROS)
      .displayGroupKey("config.common.security.display_group").build();

  /**
   * Allowed system users, default nobody, impala, hive, llama and hbase.
   */
  public static final StringListParamSpec NM_ALLOWED_SYSTEM_USERS = StringListParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.allowed.system.users")
      .templateName("container_executor_allowed_system_users")
      .supportedVersions("allowed.system.users")
      .defaultValue(Lists.newArrayList("nobody", "impala", "hive", "llama", "hbase"))
      .maxLen(Integer.MAX_VALUE).displayGroupKey("config.common.security.display_group").build();

  /**
   * Banned users, default hdfs, yarn, mapred and bin; also listed in NODEMANAGER_ROLETYPE_PARAMS.
   */
  public static final StringListParamSpec NM_BANNED_USERS = StringListParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.banned.users")
      .templateName("container_executor_banned_users")
      .supportedVersions("banned.users")
      .defaultValue(Lists.newArrayList("hdfs", "yarn", "mapred", "bin"))
      .maxLen(Integer.MAX_VALUE)
      .displayGroupKey("config.common.security.display_group").build();

  /**
   * Shuffle thread count, bounded 0..1024, default 80.
   */
  public static final NumericParamSpec NM_MAPRED_SHUFFLE_MAX_THREADS = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.mapreduce.mapreduce_shuffle_max_threads")
      .templateName("mapreduce_shuffle_max_threads")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .supportedVersions("mapreduce.shuffle.max.threads").defaultValue(80L)
      .min(0).max(1024)
      .displayGroupKey("config.common.performance.display_group").build();

  // TODO here should defaultvalue also be Long.MAX_VALUE ?
  public static final NumericParamSpec NM_MAPRED_SHUFFLE_MAX_CONNECTIONS = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.shuffle.max.connections")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .supportedVersions("mapreduce.shuffle.max.connections").defaultValue(0L)
      .min(0).max(1024).changesIncreaseConfigGeneration(false).build();

  /**
   * Shuffle connection keep-alive, default true, from SERVICE_VERSIONS_SINCE_CDH7_1_1.
   */
  public static final BooleanParamSpec NM_MAPRED_SHUFFLE_CONNECTION_KEEP_ALIVE = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "mapreduce.shuffle.connection-keep-alive.enable",
          Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(true).build();

  /**
   * Shuffle SSL, default false, from SERVICE_VERSIONS_SINCE_CDPDC7_1. Its roles are
   * HadoopSSLParams.YARN_SSL_SERVER_ROLES plus GATEWAY, and ImmutableSet.Builder keeps a single
   * copy if GATEWAY is already there. It is listed in SERVICE_PARAMS rather than
   * NODE_MANAGER_PARAMS.
   */
  public static final BooleanParamSpec NM_MAPRED_SHUFFLE_SSL_ENABLED = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "mapreduce.shuffle.ssl.enabled", Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1)
      .i18nKeyPrefix("config.mapreduce.shuffle.ssl.enabled")
      .roleTypesToEmitFor(ImmutableSet.<RoleNames>builder()
          .addAll(HadoopSSLParams.YARN_SSL_SERVER_ROLES)
          .add(RoleNames.GATEWAY).build())
      .defaultValue(false).build();

  /**
   * Health-check script path, default the empty string, a local data file that is not monitored.
   */
  public static final PathParamSpec NM_HEALTHCHECKER_SCRIPT_PATH = PathParamSpec
      .builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_path")
      .templateName("mapred_healthchecker_script_path").defaultValue("")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .supportedVersions(
          "yarn.nodemanager.health-checker.script.path").displayGroupKey("config.common.advanced.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .build();

  /**
   * Health-check script arguments, default an empty immutable list, maxLen 8192.
   */
  public static final StringListParamSpec NM_HEALTHCHECKER_SCRIPT_ARGS = StringListParamSpec
      .builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_args")
      .templateName("mapred_healthchecker_script_args")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .supportedVersions("yarn.nodemanager.health-checker.script.opts")
      .displayGroupKey("config.common.advanced.display_group").defaultValue(ImmutableList.<String>of())
      .maxLen(8192).build();

  /**
   * Disk health check interval, default 120000 ms (2 minutes), non-negative.
   */
  public static final NumericParamSpec NM_DISK_HEALTHCHECKER_INTERVAL =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.disk-health-checker.interval-ms")
          .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
          .defaultValue(120000L).min(0L).max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).
          displayGroupKey("config.common.advanced.display_group").build();

  /**
   * Minimum fraction of healthy disks, default .25, bounded 0.0..1.0.
   */
  public static final DoubleParamSpec NM_DISK_HEALTHCHECKER_MIN_HEALTHY_DISKS =
      DoubleParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.disk-health-checker.min-healthy-disks")
          .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
          .defaultValue(.25).min(0.0).max(1.0).units(ParamUnits.NONE)
          .displayGroupKey("config.common.advanced.display_group").build();

  /**
   * Minimum free space per disk in megabytes, default 0, from SERVICE_VERSIONS_SINCE_CDH5_2_0.
   */
  public static final NumericParamSpec NM_DISK_HEALTHCHECKER_MIN_FREE_SPACE_PER_DISK =
          NumericParamSpec.builder()
            .supportVersionsAndGenerateTemplateNames(
                "yarn.nodemanager.disk-health-checker.min-free-space-per-disk-mb",
                Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0)
            .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER).defaultValue(0L).min(0L)
            .max(Long.MAX_VALUE).units(ParamUnits.MEGABYTES).displayGroupKey("config.common.advanced.display_group")
            .build();

  /**
   * Maximum disk utilization per disk, a percentage bounded 0..100, default 90.0.
   */
  public static final DoubleParamSpec NM_DISK_HEALTHCHECKER_MAX_DISK_UTILIZATION_PER_DISK_PERCENTAGE =
          DoubleParamSpec.builder()
            .supportVersionsAndGenerateTemplateNames(
                "yarn.nodemanager.disk-health-checker.max-disk-utilization-per-disk-percentage",
                Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0)
            .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER).defaultValue(90.0).min(0.0)
            .max(100.0).units(ParamUnits.PERCENT).displayGroupKey("config.common.advanced.display_group")
            .build();

  /**
   * Low utilization watermark per disk, a percentage bounded 0..100 with no default, from
   * SERVICE_VERSIONS_SINCE_CDPDC7_0.
   */
  public static final ParamSpec<Double> NM_DISK_UTILIZATION_WATERMARK_LOW_PER_DISK_PERCENTAGE =
          DoubleParamSpec.builder()
            .supportVersionsAndGenerateTemplateNames(
                "yarn.nodemanager.disk-health-checker.disk-utilization-watermark-low-per-disk-percentage",
                Constants.SERVICE_VERSIONS_SINCE_CDPDC7_0)
            .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
            .min(0.0).max(100.0).units(ParamUnits.PERCENT).displayGroupKey("config.common.advanced.display_group")
            .build();

  /**
   * Cgroup hierarchy, default /hadoop-yarn. Read as a full-string pattern, the regex allows
   * exactly one segment after a leading slash, so /hadoop-yarn fits while /a/b does not.
   */
  public static final ParamSpec<String> NM_CGROUPS_HIERARCHY =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.linux_container_executor.cgroups.hierarchy")
          .templateName("linux_container_executor_cgroups_hierarchy")
          .supportedVersions("yarn.nodemanager.linux-container-executor.cgroups.hierarchy")
          .defaultValue("/hadoop-yarn").conformRegex("/[-+=_.a-zA-Z0-9]+")
          .displayGroupKey("config.common.advanced.display_group").build();

  /**
   * NODEMANAGER role safety valve for yarn-site.xml.
   */
  public static final ParamSpec<String> NM_CONFIG_SAFETY_VALVE =
      CommonParamSpecs
          .roleTypeSafetyValve(YarnServiceHandler.RoleNames.NODEMANAGER, "nodemanager_config_safety_valve", "yarn-site.xml");

  /**
   * NODEMANAGER role safety valve for mapred-site.xml.
   */
  public static final ParamSpec<String> NM_MAPRED_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.NODEMANAGER,
          "nodemanager_mapred_safety_valve",
          "mapred-site.xml");

  /**
   * Proxy groups for the IMPALA_LLAMA proxy user, emitted for RESOURCEMANAGER and JOBHISTORY.
   */
  public static final StringListParamSpec IMPALA_LLAMA_PROXY_GROUPS =
      ProxyUserParamSpecs.proxyUserParamSpec("YARN",
          ProxyUserParamSpecs.ProxyUserType.IMPALA_LLAMA, ProxyUserParamSpecs.ProxyParamType.GROUPS,
          ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER, YarnServiceHandler.RoleNames.JOBHISTORY));

  /**
   * Proxy hosts for the same proxy user type and the same two roles.
   */
  public static final StringListParamSpec IMPALA_LLAMA_PROXY_HOSTS =
      ProxyUserParamSpecs.proxyUserParamSpec("YARN",
          ProxyUserParamSpecs.ProxyUserType.IMPALA_LLAMA, ProxyUserParamSpecs.ProxyParamType.HOSTS,
          ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER, YarnServiceHandler.RoleNames.JOBHISTORY));

  /**
   * HTTP logs endpoint flag, default true, from SERVICE_VERSIONS_SINCE_CDH5_5_2, for
   * RESOURCEMANAGER, NODEMANAGER and JOBHISTORY.
   */
  public static final BooleanParamSpec HTTP_LOGS_ENABLED =
      BooleanParamSpec.builder()
          .supportedVersions("hadoop.http.logs.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH5_5_2)
          .roleTypesToEmitFor(
              YarnServiceHandler.RoleNames.RESOURCEMANAGER,
              YarnServiceHandler.RoleNames.NODEMANAGER,
              YarnServiceHandler.RoleNames.JOBHISTORY)
          .defaultValue(true)
          .templateName("http_logs_enabled")
          .i18nKeyPrefix("config.yarn.hadoop.http.logs.enabled")
          .build();

  /**
   * Container debug-info logging, off by default, from SERVICE_VERSIONS_SINCE_CDH6_3_0, emitted
   * only for NODEMANAGER.
   */
  public static final BooleanParamSpec LOG_CONTAINER_DEBUG_INFO = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.log-container-debug-info.enabled")
      .templateName("nodemanager_log_container_debug_info_enabled")
      .supportedVersions("yarn.nodemanager.log-container-debug-info.enabled",
          Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(false)
      .build();

  /**
   * Ranger policy cache directory built by RangerPluginParams for PluginType.YARN.
   */
  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.YARN);
  /**
   * Ranger audit HDFS path built for PluginType.YARN.
   */
  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.YARN);
  /**
   * Ranger HDFS audit spool directory, given the path /var/log/yarn/audit/hdfs/spool.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/yarn/audit/hdfs/spool");
  /**
   * Ranger Solr audit spool directory, given the path /var/log/yarn/audit/solr/spool.
   */
  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/yarn/audit/solr/spool");
  /**
   * Ranger X-Forwarded address flag built for PluginType.YARN.
   */
  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RangerPluginParams.PluginType.YARN);
  /**
   * Ranger trusted proxy address list built for PluginType.YARN.
   */
  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RangerPluginParams.PluginType.YARN);
  /**
   * Ranger audit safety valve labelled with HUMANIZED_SERVICE_NAME, which is why that constant is
   * declared near the top.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE =
      RangerPluginParams.makeAuditSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.YARN);
  /**
   * Ranger policy manager SSL safety valve, labelled the same way.
   */
  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE =
      RangerPluginParams.makePolicyMgrSSLSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.YARN);

  /**
   * Ranger security safety valve, labelled the same way.
   */
  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE =
      RangerPluginParams.makeSecuritySafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.YARN);

  /**
   * LLAP Kerberos staging path, emitted for NODEMANAGER and for the HIVESERVER2 and LLAPPROXY
   * roles of the Hive LLAP handler. Default /var/lib/hadoop-yarn as a managed local directory with
   * mode 0755, octal for 493.
   */
  public static final PathParamSpec LLAP_KERBEROS_STAGING_PATH =
          PathParamSpec.builder()
                  .i18nKeyPrefix("config.yarn.nodemanager.llap_kerberos_staging_path")
                  .supportedVersions("hive_llap_kerberos_staging_path",
                          Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .roleTypesToEmitFor(ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER, HiveLlapServiceHandler.RoleNames.HIVESERVER2, HiveLlapServiceHandler.RoleNames.LLAPPROXY))
                  .displayGroupKey("config.common.security.display_group")
                  .pathType(PathParamSpec.PathType.LOCAL_MANAGED_DIR)
                  .templateName("llap_kerberos_staging_path")
                  .defaultValue("/var/lib/hadoop-yarn")
                  .mode(0755).build();

  /**
   * Service-wide specs, gathered with ImmutableSet.Builder, which keeps insertion order, drops
   * duplicates and throws NullPointerException on a null element. It therefore has to follow every
   * YarnParams field it lists. It also takes specs from MonitoringParams, SecurityParams and
   * HadoopSSLParams; the TFile and IFile remote directory specs listed here also appear in
   * NODEMANAGER_ROLETYPE_PARAMS.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS =
      new ImmutableSet.Builder<ParamSpec<?>>()
          .add(
              YarnParams.DFS_CONNECTOR,
              YarnParams.ZOOKEEPER,
              YarnParams.QUEUEMANAGER,
              YarnParams.RANGER,
              YarnParams.YARN_ACL_ENABLED,
              YarnParams.YARN_ADMIN_ACL,
              YarnParams.YARN_LOG_AGGREGATION_ENABLE,
              YarnParams.YARN_LOG_AGGREGATION_RETAIN_SECONDS,
              YarnParams.YARN_LOG_AGGREGATION_STATUS_TIMEOUT,
              YarnParams.YARN_LOG_AGGREGATION_FILE_FORMATS,
              YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR,
              YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX,
              YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR,
              YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX,
              YarnParams.YARN_LOG_AGGREGATION_COMPRESSION_TYPE,
              YarnParams.YARN_ENABLE_CGROUPS,
              YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS,
              YarnParams.YARN_LCE_NONSECURE_LOCAL_USER,
              YarnParams.YARN_LCE_NONSECURE_LIMIT_USERS,
              YarnParams.YARN_NM_LCE_NONSECURE_LIMIT_USERS,
              YarnParams.YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS,
              YarnParams.YARN_KERBEROS_PRINC,
              YarnParams.YARN_PROCESS_USER_NAME,
              YarnParams.YARN_PROCESS_GROUP_NAME,
              YarnParams.ZK_AUTHORIZATION_SECRET_KEY,
              YarnParams.CONTAINER_SECONDS_PER_SAMPLE,
              YarnParams.YARN_HADOOP_MAPREDUCE_VERSION,
              YarnParams.YARN_PROCESS_USER_HOME_DIR,
              YarnParams.YARN_RM_HA_CLUSTER_ID,
              YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS,
              YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS_DRAFT,
              YarnParams.YARN_FS_SCHEDULE_RULES,
              YarnParams.YARN_FS_SCHEDULE_RULES_DRAFT,
              YarnParams.YARN_CATCH_EVENTS,
              YarnParams.YARN_EVENT_RETRY_FREQUENCY,
              YarnParams.SERVICE_CONFIG_SAFETY_VALVE,
              YarnParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE,
              YarnParams.YARN_REPLICATION_CONFIG_SAFETY_VALVE,
              YarnParams.YARN_HADOOP_POLICY_SAFETY_VALVE,
              YarnParams.SERVICE_MAPRED_SAFETY_VALVE,
              YarnParams.SERVICE_CORE_SITE_SAFETY_VALVE,
              YarnParams.IMPALA_LLAMA_PROXY_GROUPS,
              YarnParams.IMPALA_LLAMA_PROXY_HOSTS,
              YarnParams.YARN_APPLICATION_CLASSPATH,
              YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT,
              YarnParams.DISABLE_YARN_REMOTE_APP_DIR_CREATION,
              YarnParams.RESOURCE_TYPES,
              YarnParams.YARN_SERVICES_FRAMEWORK_PATH,
              YarnParams.YARN_SERVICES_ENABLED,
              YarnParams.YARN_CS_PREEMPTION_ENABLED,
              YarnParams.YARN_NODE_LABELS_ENABLED,
              YarnParams.YARN_NODE_LABELS_ROOT_DIR,
              MonitoringParams.YARN_ADMIN_APPLICATION_LIST_SETTING,
              MonitoringParams.YARN_NON_ADMIN_APPLICATION_LIST_SETTING,
              MonitoringParams.YARN_RESOURCEMANAGERS_HEALTH_ENABLED,
              MonitoringParams.YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED,
              MonitoringParams.YARN_ACTIVE_RESOURCEMANAGER_DETECTION_WINDOW,
              MonitoringParams.YARN_RESOURCEMANAGER_ACTIVATION_STARTUP_TOLERANCE,
              MonitoringParams.YARN_AGGREGATES_CONFIG,
              MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_USER,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_POOL,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_GO_BACK_WINDOW_HOURS,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_NUM_REDUCE_TASKS,
              MonitoringParams.CM_CONTAINER_USAGE_INPUT_DIR,
              MonitoringParams.CM_CONTAINER_USAGE_OUTPUT_DIR,
              SecurityParams.SECURE_WEB_UI,
              HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION,
              HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD,
              HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD,
              HadoopSSLParams.CORE_SSL_SERVER_CIPHERS,
              HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION,
              HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD,
              HadoopSSLParams.YARN_SSL_SERVER_SAFETY_VALVE,
              HadoopSSLParams.YARN_SSL_CLIENT_SAFETY_VALVE,
              YarnParams.HTTP_LOGS_ENABLED,
              YarnParams.RANGER_POLICY_CACHE_DIR,
              YarnParams.RANGER_AUDIT_HDFS_PATH,
              YarnParams.RANGER_AUDIT_HDFS_SPOOL,
              YarnParams.RANGER_AUDIT_SOLR_SPOOL,
              YarnParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
              YarnParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS,
              YarnParams.RANGER_AUDIT_SAFETY_VALVE,
              YarnParams.RANGER_SECURITY_SAFETY_VALVE,
              YarnParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE,
              YarnParams.LLAP_KERBEROS_STAGING_PATH,
              YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED
          )
          .build();

  /**
   * The set of resource manager parameters.
   */
  public static final Set<ParamSpec<?>> RESOURCE_MANAGER_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(RM_ID, RM_PORT, RM_SCHEDULER_PORT,
          RM_RESOURCE_TRACKER_PORT, RM_ADMIN_PORT, RM_WEBAPP_HTTP_PORT,
          RM_WEBAPP_HTTPS_PORT, RM_JAVA_HEAPSIZE, RM_JAVA_OPTS, RM_LOG_DIR,
          RM_HOSTS_EXCLUDE, RM_CLIENT_THREAD_COUNT, RM_SCHEDULER_THREAD_COUNT,
          RM_ADMIN_CLIENT_THREAD_COUNT, RM_SCHEDULER_MEMORY_MIN,
          RM_SCHEDULER_MEMORY_INC, RM_SCHEDULER_MEMORY_MAX,
          RM_SCHEDULER_VCORES_MIN, RM_SCHEDULER_VCORES_INC,
          RM_SCHEDULER_VCORES_MAX, RM_AM_LIVENESS_INTERVAL,
          RM_AM_LIVENESS_EXPIRY_INTERVAL, RM_AM_MAX_RETRIES,
          RM_CONTAINER_LIVENESS_INTERVAL, RM_NM_LIVENESS_INTERVAL,
          RM_NM_LIVENESS_EXPIRY_INTERVAL,
          RM_RESOURCE_TRACKER_CLIENT_THREAD_COUNT, RM_SCHEDULER_CLASS,
          RM_RESOURCE_CALCULATOR, RM_CAPACITY_SCHEDULER_CONFIG,
          // FairScheduler params
          RM_FAIR_SCHEDULER_SAFETY_VALVE,
          RM_FAIR_USER_AS_DEFAULT_QUEUE,
          RM_FAIR_PREEMPTION, RM_FAIR_PREEMPTION_UTILIZATION_THRESHOLD,
          RM_FAIR_SIZED_BASED_WEIGHT,
          RM_FAIR_ASSIGN_MULTIPLE, RM_FAIR_DYNAMIC_MAX_ASSIGN,
          RM_FAIR_MAX_ASSIGN, RM_FAIR_ENABLE_CONTINUOUS_SCHEDULING,
          RM_FAIR_LOCALITY_DELAY_NODE,
          RM_FAIR_LOCALITY_DELAY_RACK, RM_FAIR_LOCALITY_THRESHOLD_NODE,
          RM_FAIR_LOCALITY_THRESHOLD_RACK,
          // End of FairScheduler params
          RM_MAX_COMPLETED_APPS, RM_RECOVER_ENABLED, RM_ZK_TIMEOUT_MS,
          RM_BIND_WILDCARD, RM_PROXY_USER_PRIVILEGES_ENABLED,
          RM_CONFIG_SAFETY_VALVE, RM_MAPRED_SAFETY_VALVE,
          RM_HOSTS_ALLOW_SAFETY_VALVE, RM_HOSTS_EXCLUDE_SAFETY_VALVE,
          MonitoringParams.RESOURCEMANAGER_STARTUP_TOLERANCE,
          RM_LOG_WHITELIST,
          CommonParamSpecs.hadoopMetrics2SafetyValve(null));

  /**
   * The set of node manager parameters.
   */
  public static final Set<ParamSpec<?>> NODE_MANAGER_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(NM_WEBAPP_HTTP_PORT, NM_WEBAPP_HTTPS_PORT,
          NM_MR_AUX_SERVICE, NM_LOCAL_DIRS, NM_LOG_DIRS,
          NM_RECOVERY_ENABLED, NM_RECOVERY_SUPERVISED, NM_RECOVERY_DIR,
          NM_PORT, NM_JAVA_HEAPSIZE, NM_JAVA_OPTS, NM_LOG_DIR, NM_ADMIN_ENV,
          NM_ENV_WHITELIST,
          NM_CONTAINER_MANAGER_THREAD_COUNT, NM_DELETE_THREAD_COUNT,
          NM_HEARTBEAT_INTERVAL,
          NM_LOCALIZER_PORT, NM_LOCALIZER_CACHE_CLEANUP_INTERVAL,
          NM_LOCALIZER_CACHE_TARGET_SIZE,
          NM_LOCALIZER_CLIENT_THREAD_COUNT, NM_LOCALIZER_FETCH_THREAD_COUNT,
          NM_LOCALIZER_LOG_RETAIN, NM_REMOTE_APP_LOG_DIR,
          NM_REMOTE_APP_LOG_DIR_SUFFIX,
          NM_LOG_AGGREGATION_ROLL_MONITOR_SECS,
          NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN, NM_LOG_AGGREGATION_POLICY,
          NM_CONTAINER_MEMORY, NM_VMEM_CHECK, NM_VMEM_PMEM_RATIO,
          NM_ENABLE_STRICT_CPU_USAGE, NM_PHYSICAL_CPU_LIMIT, NM_CONTAINER_VCORES,
          NM_DELETE_DEBUG_DELAY_SEC, NM_CONTAINER_EXECUTOR_GROUP, NM_MIN_USER_ID,
          NM_ALLOWED_SYSTEM_USERS, NM_BANNED_USERS,
          NM_MAPRED_SHUFFLE_MAX_THREADS, NM_MAPRED_SHUFFLE_MAX_CONNECTIONS,
          NM_MAPRED_SHUFFLE_CONNECTION_KEEP_ALIVE, NM_HEALTHCHECKER_SCRIPT_PATH,
          NM_HEALTHCHECKER_SCRIPT_ARGS,
          NM_CGROUPS_HIERARCHY, NM_CONFIG_SAFETY_VALVE, NM_MAPRED_SAFETY_VALVE,
          NM_LOG_WHITELIST,
          NM_DISK_HEALTHCHECKER_INTERVAL,
          NM_DISK_HEALTHCHECKER_MAX_DISK_UTILIZATION_PER_DISK_PERCENTAGE,
          NM_DISK_HEALTHCHECKER_MIN_FREE_SPACE_PER_DISK,
          NM_DISK_HEALTHCHECKER_MIN_HEALTHY_DISKS,
          NM_DISK_UTILIZATION_WATERMARK_LOW_PER_DISK_PERCENTAGE,
          NM_RESOURCE_ALLOCATIONS, NM_GPU_ENABLED,
          NM_GPU_PLUGIN_ALLOWED_DEVICES, NM_GPU_PLUGIN_DETECTOR_PATH,
          NM_FPGA_ENABLED, NM_FPGA_PLUGIN_TOOL_PATH,
          NM_FPGA_PLUGIN_ALLOWED_DEVICES, NM_FPGA_PLUGIN_DEVICE_LIST,
          NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER, NM_FPGA_PLUGIN_INITIALIZER_SCRIPT,
          DOCKER_ON_YARN_ENABLED, LINUX_ALLOWED_RUNTIMES,
          DOCKER_ALLOWED_CONTAINER_NETWORKS, DOCKER_DEFAULT_CONTAINER_NETWORK,
          DOCKER_HOST_PID_NAMESPACE_ALLOWED,
          DOCKER_PRIVILEGED_CONTAINERS_ALLOWED,
          DOCKER_DELAYED_REMOVAL_ALLOWED, SLEEP_DELAY_BEFORE_SIGKILL,
          DOCKER_PRIVILEGED_CONTAINERS_ACL, DOCKER_CAPABILITIES,
          DOCKER_USERREMAPPING_ALLOWED, DOCKER_USERREMAPPING_UID_THRESHOLD,
          DOCKER_USERREMAPPING_GID_THRESHOLD, DOCKER_DEFAULT_RO_MOUNTS,
          DOCKER_DEFAULT_RW_MOUNTS, DOCKER_DEFAULT_TMPFS_MOUNTS,
          DOCKER_BINARY_PATH, DOCKER_ALLOWED_DEVICES,
          DOCKER_ALLOWED_VOLUME_DRIVERS, DOCKER_NO_NEW_PRIVILEGES_ENABLED,
          DOCKER_ALLOWED_RO_MOUNTS, DOCKER_ALLOWED_RW_MOUNTS,
          DOCKER_TRUSTED_REGISTRIES, CommonParamSpecs.hadoopMetrics2SafetyValve(null),
          MonitoringParams.NODEMANAGER_CONNECTIVITY_HEALTH_ENABLED,
          MonitoringParams.NODEMANAGER_CONNECTIVITY_TOLERANCE,
          MonitoringParams.NODEMANAGER_HEALTH_CHECKER_HEALTH_ENABLED,
          LOG_CONTAINER_DEBUG_INFO);

  /**
   * Role type params for node manager.
   */
  public static final Set<ParamSpec<?>> NODEMANAGER_ROLETYPE_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
          NM_REMOTE_APP_LOG_DIR, NM_REMOTE_APP_LOG_DIR_SUFFIX,
          YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR,
          YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX,
          YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR,
          YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX,
          NM_BANNED_USERS);

  /**
   * descriptionKeyPrefix ends with a dot, and each literal below gives only the short
   * descriptionKey that follows it, such as am_only. NM_LOG_AGGREGATION_POLICY builds its spec
   * from this enum and defaults to ALL.
   */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix =
      "message.yarn.logaggregation.policy.")
  public enum LogAggregationPolicy {
    /**
     * configValue is a compile-time constant split in two; the second piece starts with a dot, so
     * the joined value is LOG_AGGREGATION_CLASS_PREFIX followed by AMOnlyLogAggregationPolicy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "am_only",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.AMOnlyLogAggregationPolicy")
    AM_ONLY,
    /**
     * Joined configValue ends in AMOrFailedContainerLogAggregationPolicy, under the same package
     * prefix.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "am_or_failed",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.AMOrFailedContainerLogAggregationPolicy")
    AM_OR_FAILED,
    /**
     * Default policy of NM_LOG_AGGREGATION_POLICY; configValue ends in
     * AllContainerLogAggregationPolicy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "all",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.AllContainerLogAggregationPolicy")
    ALL,
    /**
     * configValue ends in FailedContainerLogAggregationPolicy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "failed",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.FailedContainerLogAggregationPolicy")
    FAILED,
    /**
     * configValue ends in FailedOrKilledContainerLogAggregationPolicy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "failed_or_killed",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.FailedOrKilledContainerLogAggregationPolicy")
    FAILED_OR_KILLED,
    /**
     * configValue ends in NoneContainerLogAggregationPolicy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "none",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.NoneContainerLogAggregationPolicy")
    NONE,
    /**
     * Last literal, so it takes no trailing comma; configValue ends in
     * SampleContainerLogAggregationPolicy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "sample",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.SampleContainerLogAggregationPolicy")
    SAMPLE
  }
}
