package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.yarn.YarnServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import java.util.Set;

public final class YarnParams {

  /* NodeManager */

  public static final Set<String> SUPPORTED_LOG_AGGREGATION_SCHEMES
    = Constants.ALLOWED_FS_SCHEMES;

  /**
   * Each release range maps to its own whitelist, and Guava rejects overlapping ranges when
   * build() runs, so new bounds must meet end to end. The CDH6 range is closed-open at CDH7_1_0 so
   * that it hands over to the since-7.1.0 entry without a gap or overlap. Later lists keep every
   * earlier name and only add more.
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
   * Thread counts are bounded to 1..1024 so that zero or negative pools cannot be configured. The
   * three specs that follow use the same bounds.
   */
  public static final NumericParamSpec NM_CONTAINER_MANAGER_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.container-manager.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024)
      .defaultValue(20L).build();

  public static final NumericParamSpec NM_DELETE_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.delete.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024)
      .defaultValue(4L).build();

  /**
   * The property key belongs to the ResourceManager, yet the value is emitted for NodeManagers, so
   * the template name and i18n prefix are set by hand rather than generated from the key. The full
   * long range means no bound is enforced here.
   */
  public static final NumericParamSpec NM_HEARTBEAT_INTERVAL = NumericParamSpec
      .builder()
      .supportedVersions("yarn.resourcemanager.nodemanagers.heartbeat-interval-ms")
      .templateName("yarn_nodemanager_heartbeat_interval_ms")
      .i18nKeyPrefix("config.yarn.nodemanager.heartbeat.interval-ms")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).defaultValue(1000L)
      .build();

  public static final PortNumberParamSpec NM_LOCALIZER_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("yarn.nodemanager.localizer.address")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(8040L).build();

  public static final NumericParamSpec NM_LOCALIZER_CACHE_CLEANUP_INTERVAL = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.cache.cleanup.interval-ms")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).defaultValue(600000L)
      .build();

  public static final NumericParamSpec NM_LOCALIZER_CACHE_TARGET_SIZE = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.cache.target-size-mb")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.MEGABYTES).defaultValue(10240L)
      .build();

  public static final NumericParamSpec NM_LOCALIZER_CLIENT_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.client.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024).defaultValue(5L)
      .build();

  public static final NumericParamSpec NM_LOCALIZER_FETCH_THREAD_COUNT = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.localizer.fetch.thread-count")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(1).max(1024).defaultValue(4L)
      .build();

  public static final NumericParamSpec NM_LOCALIZER_LOG_RETAIN = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.log.retain-seconds")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(Long.MIN_VALUE)
      .max(Long.MAX_VALUE).units(ParamUnits.SECONDS).defaultValue(10800L).build();

  /**
   * JobHistory and gateways read aggregated logs from this location while NodeManagers write them.
   * The suffix spec below lists the same three roles; keep both sets in step. Relative paths are
   * allowed, and only the schemes in SUPPORTED_LOG_AGGREGATION_SCHEMES pass.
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
   * Shares its role set and display group with NM_REMOTE_APP_LOG_DIR; a change to one should be
   * mirrored in the other.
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
   * Required and filled in by the RM auto-config wizard. The minimum is 0 with no upper bound
   * beyond Long.MAX_VALUE, and the default is 8192 MB.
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
   * Offered only for CDH7 and later, and emitted to gateways as well as NodeManagers, matching the
   * ratio below.
   */
  public static final BooleanParamSpec NM_VMEM_CHECK = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.vmem-check-enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER, RoleNames.GATEWAY)
      .defaultValue(false).displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Only offered from CDH7 on, together with the vmem check flag. The minimum is 0.0 and there is
   * no maximum; the default is 2.1.
   */
  public static final DoubleParamSpec NM_VMEM_PMEM_RATIO = DoubleParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.vmem-pmem-ratio", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER, RoleNames.GATEWAY)
      .defaultValue(2.1).min(0.0).units(ParamUnits.NONE)
      .displayGroupKey("config.common.rm.display_group").build();

  public static final BooleanParamSpec NM_ENABLE_STRICT_CPU_USAGE = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.linux-container-executor.cgroups.strict-resource-usage",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(false).build();

  /**
   * This is a percentage, so it is bounded to 0..100, and the default of 100 places no cap. It is
   * offered from CDH 5.10.0 on, like the strict CPU usage flag.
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
   * Required and set by the RM auto-config wizard like the memory value above. The default is 8
   * vcores, with no upper bound beyond Long.MAX_VALUE.
   */
  public static final NumericParamSpec NM_CONTAINER_VCORES = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames("yarn.nodemanager.resource.cpu-vcores")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).min(0).max(Long.MAX_VALUE)
      .defaultValue(8L).required(true)
      .autoConfigWizard(AutoConfigWizard.RM).build();

  /**
   * The default of 0 means no delay. The maximum is Integer.MAX_VALUE rather than Long.MAX_VALUE.
   */
  public static final NumericParamSpec NM_DELETE_DEBUG_DELAY_SEC = NumericParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.delete.debug-delay-sec")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .displayGroupKey("config.common.advanced.display_group").min(0)
      .max(Integer.MAX_VALUE).defaultValue(0L).build();

  /**
   * Emitted only when the Kerberos feature is in use, as are the other container-executor settings
   * that follow.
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
   * Bounded to 0..65535. The default of 1000 keeps user IDs below 1000 from running containers.
   */
  public static final NumericParamSpec NM_MIN_USER_ID = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.min.user.id")
      .templateName("container_executor_min_user_id")
      .supportedVersions("min.user.id").defaultValue(1000L).min(0).max(65535)
      .feature(ProductState.Feature.KERBEROS)
      .displayGroupKey("config.common.security.display_group").build();

  /**
   * maxLen is Integer.MAX_VALUE, so the list length is effectively unbounded.
   */
  public static final StringListParamSpec NM_ALLOWED_SYSTEM_USERS = StringListParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.allowed.system.users")
      .templateName("container_executor_allowed_system_users")
      .supportedVersions("allowed.system.users")
      .defaultValue(Lists.newArrayList("nobody", "impala", "hive", "llama", "hbase"))
      .maxLen(Integer.MAX_VALUE).displayGroupKey("config.common.security.display_group").build();

  /**
   * The default lists service accounts, and maxLen is effectively unbounded as above.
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
   * The allowed range is 0..1024, and the default is 80.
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
   * Offered only from CDH 7.1.1 on, and on by default.
   */
  public static final BooleanParamSpec NM_MAPRED_SHUFFLE_CONNECTION_KEEP_ALIVE = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "mapreduce.shuffle.connection-keep-alive.enable",
          Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(true).build();

  /**
   * The role set is every YARN SSL server role plus the gateway, so clients see the same shuffle
   * SSL flag as the servers.
   */
  public static final BooleanParamSpec NM_MAPRED_SHUFFLE_SSL_ENABLED = BooleanParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "mapreduce.shuffle.ssl.enabled", Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1)
      .roleTypesToEmitFor(ImmutableSet.<String> builder()
          .addAll(HadoopSSLParams.YARN_SSL_SERVER_ROLES)
          .add(RoleNames.GATEWAY).build())
      .defaultValue(false).build();

  /**
   * The default is an empty path. The path is a local data file and is not a monitored directory.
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

}
