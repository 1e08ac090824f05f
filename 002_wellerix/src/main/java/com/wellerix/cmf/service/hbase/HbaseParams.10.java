package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;
import java.util.Set;

/**
 * Parameter specs for the HBase roles and for the client configuration, built once in static
 * initializers. Java runs static initializers in text order, so a spec must be declared above any
 * set that lists it. Otherwise the set would see null.
 */
public class HbaseParams {

  /**
   * Priority that CommonParamSpecs.clientConfigPriority attaches to HBase client configuration
   * deployments. The cast makes the literal 90 a long.
   */
  public static final NumericParamSpec HBASE_CLIENT_CONFIG_PRIORITY =
      CommonParamSpecs.clientConfigPriority((long) 90);

  /**
   * Default root directory under which HBase client configuration is deployed.
   */
  public static final PathParamSpec HBASE_CLIENT_CONFIG_ROOT =
      CommonParamSpecs.clientConfigRoot("/etc/hbase");

  /**
   * Default heap is 1L << 30 = 1,073,741,824 bytes (1 GiB), computed as a long. The REST and
   * Thrift heap defaults compute the same value as the int product 1024 * 1024 * 1024. That
   * product is near the int limit: doubling it would overflow to a negative number, so larger
   * defaults need long arithmetic like this one.
   */
  public static final NumericParamSpec HBASE_MASTER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("HBase Master", "hbase_master_java_heapsize", 1L << 30);

  /**
   * The display name comes from the MASTER role enum name via Humanize, so renaming the enum
   * constant changes the label. The Java octal literal 0755 (decimal 493) gives owner rwx and
   * group/other r-x on the log directory.
   */
  public static final ParamSpec<String> HBASE_MASTER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.MASTER.name()),
          "hbase_master_log_dir", "/var/log/hbase", 0755);

  /**
   * Role-level safety valve text for hbase-site.xml on Master roles.
   */
  public static final ParamSpec<String> HBASE_MASTER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.MASTER,
          "hbase_master_config_safety_valve", "hbase-site.xml");

  /**
   * Region servers get a default file-descriptor limit of 32768. Only this role type sets one
   * here.
   */
  public static final NumericParamSpec HBASE_REGIONSERVER_RLIMIT_FDS =
      CommonParamSpecs.rlimitFdsBuilder().defaultValue(32768L).build();

  /**
   * Same directory and mode as the Master log dir; only the role label and parameter name differ.
   */
  public static final ParamSpec<String> HBASE_REGIONSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.REGIONSERVER.name()),
          "hbase_regionserver_log_dir", "/var/log/hbase", 0755);

  /**
   * Role-level safety valve for hbase-site.xml on RegionServer roles.
   */
  public static final ParamSpec<String> HBASE_REGIONSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.REGIONSERVER,
          "hbase_regionserver_config_safety_valve", "hbase-site.xml");

  /**
   * Log event whitelist seeded from the Master defaults.
   */
  public static final LogEventWhitelistParamSpec HBASE_MASTER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.HBASE_MASTER_DEFAULT);

  /**
   * Log event whitelist seeded from the RegionServer defaults.
   */
  public static final LogEventWhitelistParamSpec HBASE_REGIONSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.REGIONSERVER_DEFAULT);

  // REST server parameter specs

  public static final NumericParamSpec HBASE_RESTSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec(HBASE_RESTSERVER_HUMANIZED_NAME,
          "hbase_restserver_java_heapsize", 1024 * 1024 * 1024);

  /**
   * Declared as StringParamSpec, whereas the Master and RegionServer log dirs use
   * ParamSpec<String>. Callers that need StringParamSpec methods rely on that type. The label
   * comes from the HBASERESTSERVER enum name.
   */
  public static final StringParamSpec HBASE_RESTSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASERESTSERVER.name()),
          "hbase_restserver_log_dir", "/var/log/hbase", 0755);

  /**
   * Role-level safety valve for hbase-site.xml on REST server roles.
   */
  public static final ParamSpec<String> HBASE_RESTSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.HBASERESTSERVER,
          "hbase_restserver_config_safety_valve", "hbase-site.xml");

  /**
   * Log event whitelist seeded from the REST server defaults.
   */
  public static final LogEventWhitelistParamSpec HBASE_RESTSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.RESTSERVER_DEFAULT);

  // Thrift server parameter specs

  public static final NumericParamSpec HBASE_THRIFTSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec(HBASE_THRIFTSERVER_HUMANIZED_NAME,
          "hbase_thriftserver_java_heapsize", 1024 * 1024 * 1024);

  /**
   * StringParamSpec log dir for the Thrift server, labelled from the HBASETHRIFTSERVER enum name.
   */
  public static final StringParamSpec HBASE_THRIFTSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()),
          "hbase_thriftserver_log_dir", "/var/log/hbase", 0755);

  /**
   * Role-level safety valve for hbase-site.xml on Thrift server roles.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
          "hbase_thriftserver_config_safety_valve", "hbase-site.xml");

  /**
   * Log event whitelist seeded from the Thrift server defaults.
   */
  public static final LogEventWhitelistParamSpec HBASE_THRIFTSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.THRIFTSERVER_DEFAULT);

  // sets of parameter specs for each Hbase role

  public static final Set<ParamSpec<?>> MASTER_PARAMS = ImmutableSet.of(
      HBASE_MASTER_JAVA_HEAPSIZE,
      HBASE_MASTER_LOG_DIR,
      HBASE_MASTER_PORT,
      HBASE_MASTER_BIND_TO_WILDCARD_ADDRESS,
      HBASE_MASTER_INFO_PORT,
      HBASE_MASTER_INFO_BINDADDRESS,
      HBASE_MASTER_DNS_INTERFACE,
      HBASE_MASTER_DNS_NAMESERVER,
      HBASE_MASTER_HANDLER_COUNT,
      HBASE_MASTER_LOGCLEANER_TTL,
      HBASE_MASTER_LOGCLEANER_PLUGINS,
      HBASE_COPROCESSOR_MASTER_CLASSES,
      HBASE_MASTER_JAVA_OPTS,
      HBASE_MASTER_CONFIG_SAFETY_VALVE,
      HBASE_MASTER_LOG_WHITELIST,
      HBASE_MASTER_EXECUTOR_OPENREGION_THREADS,
      HBASE_MASTER_EXECUTOR_CLOSEREGION_THREADS,
      HBASE_MASTER_EXECUTOR_SERVEROPS_THREADS,
      HBASE_MASTER_TRUSTSTORE_FILE,
      HBASE_MASTER_TRUSTSTORE_PASSWORD,
      HBASE_METRICS_EXTENDED_PERIOD,
      HBASE_MASTER_UI_READONLY,
      HBASE_SECURITY_EXEC_PERMISSION_CHECKS,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null),
      MonitoringParams.MASTER_CANARY_HEALTH_ENABLED,
      MonitoringParams.MASTER_REGIONS_IN_TRANSITION_HEALTH_ENABLED,
      MonitoringParams.MASTER_STARTUP_TOLERANCE
  );

  /**
   * Full set of specs for a RegionServer role. ImmutableSet.of throws NullPointerException if any
   * element is null, so a spec declared below this field would fail class initialization.
   * Duplicate elements are silently collapsed. Iteration follows the listed order.
   * HBASE_METRICS_EXTENDED_PERIOD and HBASE_SECURITY_EXEC_PERMISSION_CHECKS also appear in
   * MASTER_PARAMS, so a change to either affects both roles.
   */
  public static final Set<ParamSpec<?>> REGIONSERVER_PARAMS = ImmutableSet.of(
      HBASE_REGIONSERVER_RLIMIT_FDS,
      HBASE_REGIONSERVER_JAVA_HEAPSIZE,
      HBASE_REGIONSERVER_LOG_DIR,
      HBASE_REGIONSERVER_PORT,
      HBASE_REGIONSERVER_BIND_TO_WILDCARD_ADDRESS,
      HBASE_REGIONSERVER_INFO_PORT,
      HBASE_REGIONSERVER_INFO_BINDADDRESS,
      HBASE_REGIONSERVER_CLASS,
      HBASE_REGIONSERVER_LEASE_PERIOD_MS,
      HBASE_REGIONSERVER_HANDLER_COUNT,
      HBASE_REGIONSERVER_METAHANDLER_COUNT,
      HBASE_REGIONSERVER_MSGINTERVAL,
      HBASE_REGIONSERVER_OPTIONALLOGFLUSHINTERVAL,
      HBASE_REGIONSERVER_REGIONSPLITLIMIT,
      HBASE_REGIONSERVER_LOGROLL_PERIOD,
      HBASE_REGIONSERVER_HLOG_READER_IMPL,
      HBASE_REGIONSERVER_HLOG_WRITER_IMPL,
      HBASE_REGIONSERVER_NBRESERVATIONBLOCKS,
      HBASE_REGIONSERVER_DNS_INTERFACE,
      HBASE_REGIONSERVER_DNS_NAMESERVER,
      HBASE_REGIONSERVER_GLOBAL_MEMSTORE_UPPERLIMIT,
      HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT,
      HBASE_REGIONSERVER_CODECS,
      HBASE_REGIONSERVER_MAXLOGS,
      HBASE_REGIONSERVER_WAL_PIPELINES,
      HBASE_REGIONSERVER_WAL_PROVIDER,
      HBASE_REGIONSERVER_WAL_STORAGE_POLICY,
      HBASE_REGIONSERVER_THREAD_SMALL_COMPACTION,
      HBASE_REGIONSERVER_IPC_SERVER_READ_THREADPOOL_SIZE,
      HBASE_REGIONSERVER_TRUSTSTORE_FILE,
      HBASE_REGIONSERVER_TRUSTSTORE_PASSWORD,
      HBASE_WAL_REGIONGROUP_DELEGATE_PROVIDER,
      HBASE_HREGION_MEMSTORE_FLUSH_SIZE,
      HBASE_HREGION_PRECLOSE_FLUSH_SIZE,
      HBASE_HREGION_MEMSTORE_BLOCK_MULTIPLIER,
      HBASE_HREGION_MAX_FILESIZE,
      HBASE_HSTORE_COMPACTIONTHRESHOLD,
      HBASE_HSTORE_BLOCKINGSTOREFILES,
      HBASE_HSTORE_BLOCKINGWAITTIME,
      HBASE_HSTORE_COMPACTION_MAX,
      HBASE_HREGION_MAJORCOMPACTION,
      HFILE_BLOCK_CACHE_SIZE,
      HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED,
      HBASE_BUCKETCACHE_IOENGINE,
      HBASE_BUCKETCACHE_SIZE,
      HBASE_HASH_TYPE,
      HBASE_HREGION_MEMSTORE_MSLAB_ENABLED,
      HBASE_HREGION_MEMSTORE_MSLAB_CHUNKSIZE,
      HBASE_HREGION_MEMSTORE_MSLAB_MAX_ALLOCATION,
      HBASE_HREGION_MAJORCOMPACTION_JITTER,
      HBASE_HREGION_REPLICA_REPLICATION_ENABLED,
      HBASE_COPROCESSOR_REGION_CLASSES,
      HBASE_BULKLOAD_STAGING_DIR,
      HBASE_REGIONSERVER_JAVA_OPTS,
      HBASE_REGIONSERVER_CONFIG_SAFETY_VALVE,
      HBASE_REGIONSERVER_LOG_WHITELIST,
      HBASE_REGIONSERVER_KILL_ON_CANARY_ERROR,
      HBASE_REGIONSERVER_CANARY_TIMEOUT,
      HBASE_REGIONSERVER_CANARY_INTERVAL,
      HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT,
      HBASE_METRICS_EXTENDED_PERIOD,
      HBASE_REGIONSERVER_WAL_CODEC,
      HBASE_SECURITY_EXEC_PERMISSION_CHECKS,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null),
      MonitoringParams.REGIONSERVER_READ_LATENCY_THRESHOLDS,
      MonitoringParams.REGIONSERVER_READ_LATENCY_WINDOW,
      MonitoringParams.REGIONSERVER_SYNC_LATENCY_THRESHOLDS,
      MonitoringParams.REGIONSERVER_SYNC_LATENCY_WINDOW,
      MonitoringParams.REGIONSERVER_COMPACTION_QUEUE_THRESHOLDS,
      MonitoringParams.REGIONSERVER_COMPACTION_QUEUE_WINDOW,
      MonitoringParams.REGIONSERVER_FLUSH_QUEUE_THRESHOLDS,
      MonitoringParams.REGIONSERVER_FLUSH_QUEUE_WINDOW,
      MonitoringParams.REGIONSERVER_STORE_FILES_ENABLED,
      MonitoringParams.REGIONSERVER_STORE_FILE_IDX_THRESHOLDS,
      MonitoringParams.REGIONSERVER_MASTER_CONNECTIVITY_ENABLED,
      MonitoringParams.REGIONSERVER_CONNECTIVITY_TOLERANCE,
      MonitoringParams.REGIONSERVER_MEMSTORE_SIZE_THESHOLDS
  );

  /**
   * Specs for a REST server role. Unlike the Master and RegionServer sets, there is no
   * hadoop-metrics2 safety valve and there are no MonitoringParams health checks.
   */
  public static final Set<ParamSpec<?>> RESTSERVER_PARAMS = ImmutableSet.of(
      HBASE_RESTSERVER_JAVA_HEAPSIZE,
      HBASE_RESTSERVER_JAVA_OPTS,
      HBASE_RESTSERVER_LOG_DIR,
      HBASE_RESTSERVER_PORT,
      HBASE_RESTSERVER_HOST,
      HBASE_RESTSERVER_INFO_PORT,
      HBASE_RESTSERVER_INFO_BIND_TO_WILDCARD,
      HBASE_RESTSERVER_READONLY,
      HBASE_RESTSERVER_CONFIG_SAFETY_VALVE,
      HBASE_RESTSERVER_LOG_WHITELIST,
      HBASE_RESTSERVER_DNS_INTERFACE,
      HBASE_RESTSERVER_DNS_NAMESERVER,
      HBASE_RESTSERVER_THREADS_MIN,
      HBASE_RESTSERVER_THREADS_MAX,
      HBASE_RESTSERVER_SSL_ENABLE,
      HBASE_RESTSERVER_KEYSTORE_FILE,
      HBASE_RESTSERVER_KEYSTORE_PASSWORD,
      HBASE_RESTSERVER_KEYSTORE_KEYPASSWORD
  );

  /**
   * Specs for a Thrift server role. Like the REST set, it has no metrics2 safety valve or
   * health-check specs.
   */
  public static final Set<ParamSpec<?>> THRIFTSERVER_PARAMS = ImmutableSet.of(
      HBASE_THRIFTSERVER_JAVA_HEAPSIZE,
      HBASE_THRIFTSERVER_JAVA_OPTS,
      HBASE_THRIFTSERVER_LOG_DIR,
      HBASE_THRIFTSERVER_PORT,
      HBASE_THRIFTSERVER_BINDADDRESS,
      HBASE_THRIFTSERVER_COMPACT,
      HBASE_THRIFTSERVER_FRAMED,
      HBASE_THRIFTSERVER_SERVER_TYPE,
      HBASE_THRIFTSERVER_INFO_PORT,
      HBASE_THRIFTSERVER_INFO_BIND_TO_WILDCARD,
      HBASE_THRIFTSERVER_CONFIG_SAFETY_VALVE,
      HBASE_THRIFTSERVER_LOG_WHITELIST,
      HBASE_THRIFTSERVER_HTTP_SSL_ENABLE,
      HBASE_THRIFTSERVER_HTTP_KEYSTORE_FILE,
      HBASE_THRIFTSERVER_HTTP_KEYSTORE_PASSWORD,
      HBASE_THRIFTSERVER_HTTP_KEYSTORE_KEYPASSWORD,
      HBASE_THRIFTSERVER_DNS_INTERFACE,
      HBASE_THRIFTSERVER_DNS_NAMESERVER,
      HBASE_THRIFTSERVER_MIN_WORKER_THREADS
  );

  /**
   * Specs for the deployed client configuration rather than for a running role. This field is
   * package-visible and not final, unlike the role sets above. The set itself is immutable, but
   * the field can be reassigned within the package.
   */
  static Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.of(
      HBASE_CLIENT_CONFIG_PRIORITY,
      HBASE_CLIENT_CONFIG_ROOT,
      HBASE_CLIENT_CONFIG_JAVA_HEAPSIZE,
      HBASE_CLIENT_CONFIG_JAVA_OPTS,
      HBASE_IPC_CLIENT_ALLOWSINTERRUPT,
      HBASE_CLIENT_PRIMARYCALLTIMEOUT_GET,
      HBASE_CLIENT_PRIMARYCALLTIMEOUT_MULTIGET,
      HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS,
      HBASE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
      HBASE_CLIENT_CONFIG_SAFETY_VALVE
  );
}
