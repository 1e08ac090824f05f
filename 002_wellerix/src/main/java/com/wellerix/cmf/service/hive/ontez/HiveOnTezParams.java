/*
 * Declares the configuration parameter specs for the Hive-on-Tez service and groups them into
 * three sets: service-wide, HiveServer2 role and client. Each spec is built once as a static
 * constant through its type's builder. The builder ties together a template name, an i18n key
 * prefix, a property key with the versions it applies to, and a default value. Specs inherited
 * from HiveParams are reused by their simple names. Some names, such as
 * HIVE_CLIENT_CONFIG_PRIORITY and CLIENT_PARAMS, are redeclared here and hide the parent's fields
 * of the same name. Static fields initialize top to bottom, so the sets at the end can only
 * collect specs declared above them.
 */
package com.wellerix.cmf.service.hive.ontez;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HiveParams;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Holds only static specs. Extending HiveParams lets the unqualified names in the sets below
 * resolve to inherited specs and helpers such as HUMANIZED_HS2_NAME and
 * generateMetricsEnabledParamSpec, and the parent's statics are initialized before this class's.
 */
public class HiveOnTezParams extends HiveParams {
  /**
   * Required dependency on a service of type TEZ, with autoConfigure set. It is package-private,
   * unlike HMS_CONNECTOR below, and is listed in SERVICE_PARAMS.
   */
  static final ServiceTypeParamSpec TEZ =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.hive.tez_service")
          .templateName("tez_service")
          .required(true)
          .addServiceType("TEZ")
          .autoConfigure(true)
          .build();

  /**
   * Required link to a connector of HMSConnector.TYPE. It is public, so classes outside this
   * package can reference it directly.
   */
  public static final ServiceConnectorParamSpec HMS_CONNECTOR =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.hiveExec.hms_connector")
          .templateName("hms_connector")
          .required(true)
          .autoConfigure(true)
          .addServiceConnectorType(HMSConnector.TYPE)
          .build();

  /**
   * Every Tez spec from here through TEZ_BUCKET_PRUNING maps a hive.tez.* key for
   * SERVICE_VERSIONS_SINCE_CDH7 only. The 4096 default is written as a long to match
   * NumericParamSpec.
   */
  public static final NumericParamSpec TEZ_CONTAINER_SIZE = NumericParamSpec.builder()
      .templateName("tez_container_size")
      .supportedVersions("hive.tez.container.size", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(4096L)
      .i18nKeyPrefix("config.hive.tez_container_size")
      .build();

  static final StringParamSpec TEZ_INPUT_FORMAT = StringParamSpec.builder()
      .templateName("tez_input_format")
      .supportedVersions("hive.tez.input.format", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.hive.ql.io.HiveInputFormat")
      .i18nKeyPrefix("config.hive.tez_input_format")
      .build();

  /**
   * The default JVM options are one string concatenated from three literals. Each literal except
   * the last ends in a space, so the joined flags stay separated, and a new literal must keep that
   * spacing.
   */
  static final StringParamSpec TEZ_JAVA_OPTS = StringParamSpec.builder()
      .templateName("tez_java_opts")
      .supportedVersions("hive.tez.java.opts", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("-server -Djava.net.preferIPv4Stack=true -XX:NewRatio=8 " +
        "-XX:+UseNUMA -XX:+UseG1GC -XX:+ResizeTLAB " +
        "-XX:+PrintGCDetails -verbose:gc")
      .i18nKeyPrefix("config.hive.tez_java_opts")
      .build();

  static final NumericParamSpec TEZ_CPU_VCORES = NumericParamSpec.builder()
      .templateName("tez_cpu_vcores")
      .supportedVersions("hive.tez.cpu.vcores", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(-1l)
      .i18nKeyPrefix("config.hive.tez_cpu_vcores")
      .build();

  static final StringParamSpec TEZ_LOG_LEVEL = StringParamSpec.builder()
      .templateName("tez_log_level")
      .supportedVersions("hive.tez.log.level", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("INFO")
      .i18nKeyPrefix("config.hive.tez_log_level")
      .build();

  /**
   * TEZ Performance
   */
  static final BooleanParamSpec TEZ_AUTO_REDUCER_PARALLELISM = BooleanParamSpec.builder()
      .templateName("tez_auto_reducer_parallelism")
      .supportedVersions("hive.tez.auto.reducer.parallelism",
          Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .i18nKeyPrefix("config.hive.tez_auto_reducer_parallelism")
      .build();

  /**
   * Paired with TEZ_MAX_PARTITION_FACTOR below. Their defaults, 0.25 and 2.0, keep the minimum
   * below the maximum, so changing one default should keep that order.
   */
  static final DoubleParamSpec TEZ_MIN_PARTITION_FACTOR = DoubleParamSpec.builder()
      .templateName("tez_min_partition_factor")
      .supportedVersions("hive.tez.min.partition.factor", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(0.25d)
      .i18nKeyPrefix("config.hive.tez_min_partition_factor")
      .build();

  static final DoubleParamSpec TEZ_MAX_PARTITION_FACTOR = DoubleParamSpec.builder()
      .templateName("tez_max_partition_factor")
      .supportedVersions("hive.tez.max.partition.factor", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(2.0d)
      .i18nKeyPrefix("config.hive.tez_max_partition_factor")
      .build();

  public static final BooleanParamSpec TEZ_DYNAMIC_PARTITION_PRUNING = BooleanParamSpec.builder()
      .templateName("tez_dynamic_partition_pruning")
      .supportedVersions("hive.tez.dynamic.partition.pruning",
          Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .i18nKeyPrefix("config.hive.tez_dynamic_partition_pruning")
      .build();

  /**
   * Default 1024 * 1024L = 1,048,576. The template name lacks the word pruning that the key and
   * the next spec's template name carry, and it must stay as written because it is the spec's
   * template name.
   */
  public static final NumericParamSpec TEZ_DYNAMIC_PARTITION_PRUNING_MAX_EVENT_SIZE = NumericParamSpec.builder()
      .templateName("tez_dynamic_partition_max_event_size")
      .supportedVersions("hive.tez.dynamic.partition.pruning.max.event.size",
          Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(1024 * 1024L)
      .i18nKeyPrefix("config.hive.tez_dynamic_partition_max_event_size")
      .build();

  /**
   * Default 100 * 1024 * 1024L evaluates left to right: 100 * 1024 = 102,400 as an int, then times
   * 1024L gives the long 104,857,600.
   */
  static final NumericParamSpec TEZ_DYNAMIC_PARTITION_PRUNING_MAX_DATA_SIZE = NumericParamSpec.builder()
      .templateName("tez_dynamic_partition_pruning_max_data_size")
      .supportedVersions("hive.tez.dynamic.partition.pruning.max.data.size",
          Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(100 * 1024 * 1024L)
      .i18nKeyPrefix("config.hive.tez_dynamic_partition_pruning_max_data_size")
      .build();

  static final DoubleParamSpec TEZ_SMB_NUMBER_WAVES = DoubleParamSpec.builder()
      .templateName("tez_smb_number_waves")
      .supportedVersions("hive.tez.smb.number.waves", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(0.5d)
      .i18nKeyPrefix("config.hive.tez_smb_number_waves")
      .build();

  public static final BooleanParamSpec TEZ_INPUT_GENERATE_CONSISTENT_SPLITS = BooleanParamSpec.builder()
      .templateName("tez_input_generate_consistent_splits")
      .supportedVersions("hive.tez.input.generate.consistent.splits",
          Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .i18nKeyPrefix("config.hive.tez_input_generate_consistent_splits")
      .build();


  /**
   * Exec
   */

  public static final BooleanParamSpec TEZ_EXEC_PRINT_SUMMARY = BooleanParamSpec.builder()
      .templateName("tez_exec_print_summary")
      .supportedVersions("hive.tez.exec.print.summary", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .i18nKeyPrefix("config.hive.tez_exec_print_summary")
      .build();

  /**
   * The property key keeps its hyphen (cartesian-product), while the template name and i18n prefix
   * use underscores.
   */
  static final BooleanParamSpec TEZ_CARTESIAN_PRODUCT_ENABLED = BooleanParamSpec.builder()
      .templateName("tez_cartesian_product_enabled")
      .supportedVersions("hive.tez.cartesian-product.enabled",
          Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .i18nKeyPrefix("config.hive.tez_cartesian_product_enabled")
      .build();

  static final BooleanParamSpec TEZ_BUCKET_PRUNING = BooleanParamSpec.builder()
      .templateName("tez_bucket_pruning")
      .supportedVersions("hive.tez.bucket.pruning", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .i18nKeyPrefix("config.hive.tez_bucket_pruning")
      .build();

  /**
   * Unlike the other Tez specs, this one maps tez.runtime.shuffle.ssl.enable, and only for
   * SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_1. It carries the TLS_AUTO and TLS_ENABLED labels,
   * takes its i18n prefix and template name from the tez_interactive namespace, and defaults to
   * false.
   */
  static final BooleanParamSpec TEZ_RUNTIME_SHUFFLE_SSL_ENABLE = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_ssl_enable")
      .templateName("tez_interactive_runtime_shuffle_ssl_enable")
      .supportedVersions("tez.runtime.shuffle.ssl.enable",
          Constants.SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_1)
      .defaultValue(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_ENABLED)
      .build();

  // customizing HS2 params
  static final BooleanParamSpec HS2_IMPERSONATE_USER = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hive.server2.hiveserver2_enable_impersonation")
      .templateName("hiveserver2_enable_impersonation")
      .roleTypesToEmitFor(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)
      .supportedVersions("hive.server2.enable.doAs", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(false)
      .build();

  /**
   * Built with builderForInboundPort instead of the plain builder. It defaults to 10001, is
   * emitted only for the HIVESERVER2 role type, and is collected in HS2_PARAMS, not
   * SERVICE_PARAMS.
   */
  static final PortNumberParamSpec HS2_THRIFT_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hive.server2.thrift.http.port")
          .templateName("hive_server2_thrift_http_port")
          .roleTypesToEmitFor(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)
          .supportedVersions("hive.server2.thrift.http.port", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(10001L)
          .build();

  /**
   * Emitted for both the HIVESERVER2 and GATEWAY role types, yet collected in SERVICE_PARAMS
   * rather than HS2_PARAMS, so it is set once per service.
   */
  public static final StringParamSpec HS2_ZOOKEEPER_NAMESPACE = StringParamSpec.builder()
      .i18nKeyPrefix("config.hive.server2_zookeeper_namespace")
      .templateName("hive_server2_zookeeper_namespace")
      .roleTypesToEmitFor(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
          HiveOnTezServiceHandler.RoleNames.GATEWAY)
      .supportedVersions("hive.server2.zookeeper.namespace", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("hiveserver2")
      .build();

  /**
   * Hive on TEZ uses its own client config priority of 92.
   */
  public static final NumericParamSpec HIVE_CLIENT_CONFIG_PRIORITY =
      CommonParamSpecs.clientConfigPriority(92L);

  /**
   * Private because only HS2_PARAMS uses it. The two byte counts are 2L * 1024 * 1024 * 1024 =
   * 2,147,483,648 and 256L * 1024 * 1024 = 268,435,456. The leading L matters: as an int, 2 * 1024
   * * 1024 * 1024 overflows to -2,147,483,648.
   */
  private static final NumericParamSpec HS2_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec(
          HUMANIZED_HS2_NAME, "hiveserver2_java_heapsize", 2L * 1024 * 1024 * 1024,
          256L * 1024 * 1024);

  /**
   * A role-level safety valve for HIVESERVER2 that targets hive-site.xml under the template name
   * hive_hs2_config_safety_valve. It is collected in HS2_PARAMS.
   */
  public static final ParamSpec<String> HS2_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveOnTezServiceHandler.RoleNames.HIVESERVER2, "hive_hs2_config_safety_valve", "hive-site.xml");

  /**
   * Both metrics specs come from inherited generator methods called with the HIVESERVER2 role
   * name, and both are collected in HS2_PARAMS.
   */
  public static final PathParamSpec HS2_METRICS_SAMPLE_FILE_LOCATION = generateMetricsSampleFileLocationParamSpec(HiveOnTezServiceHandler.RoleNames.HIVESERVER2);
  public static final BooleanParamSpec HS2_METRICS_ENABLED = generateMetricsEnabledParamSpec(HiveOnTezServiceHandler.RoleNames.HIVESERVER2);

  /**
   * Service-scope specs. ImmutableSet.of rejects null elements, and static fields initialize in
   * textual order, so any spec added to this set must be declared above it. Otherwise class
   * initialization fails with a NullPointerException. Duplicate entries collapse to their first
   * occurrence. The set mixes inherited Hive, Ranger and Atlas specs with every Tez spec declared
   * here and SecurityParams.GENERATE_JCEKS_PASSWORD.
   */
  static final Set<ParamSpec<?>> SERVICE_PARAMS =
      ImmutableSet.of(
          DFS_CONNECTOR, HMS_CONNECTOR, MAPREDUCE_YARN, TEZ, RANGER, ZOOKEEPER, HBASE, KUDU, ATLAS,
          HIVE_KERBEROS_PRINC, HIVE_PROCESS_USER_NAME, HIVE_PROCESS_GROUP_NAME, HIVE_AUX_JARS_PATH_DIR,
          HIVE_REDUCE_TASKS, HIVE_BYTES_PER_REDUCER, HIVE_EXEC_COPYFILE_MAXSIZE, HIVE_MAX_REDUCERS,
          HIVE_SET_UGI, HIVE_BYPASS_METASTORE_SERVER, HIVE_SAFETY_VALVE,
          HIVE_REPL_REPLICA_FUNCTIONS_ROOT_DIR, HIVE_REPLICATION_SAFETY_VALVE, HIVE_REPLICATION_ENV_SAFETY_VALVE,
          HIVE_CORE_SITE_SAFETY_VALVE,
          HS2_ENABLE_SSL, HS2_KEYSTORE_PATH, HS2_KEYSTORE_PASSWORD, HS2_TRUSTSTORE_FILE,
          HS2_TRUSTSTORE_PASSWORD, HS2_ENABLE_LDAP_AUTH, HS2_LDAP_URI, HS2_LDAP_DOMAIN, HS2_LDAP_BASEDN,
          HIVE_PROXY_GROUPS, HIVE_AUDIT_LOG_DIR, HIVE_MAX_AUDIT_LOG_FILE_SIZE,
          HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP, HIVE_MAX_LINEAGE_LOG_SIZE, HIVE_LINEAGE_LOG_DIR,
          HS2_IMPERSONATE_USER, HS2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY, HS2_ZOOKEEPER_NAMESPACE,
          HIVE_DEFAULT_FILEFORMAT, HIVE_DEFAULT_FILEFORMAT_MANAGED, HIVE_TXN_MANAGER,
          HIVE_TXN_TIMEOUT, HIVE_TXN_MAX_OPEN_BATCH, HIVE_TXN_STRICT_LOCKING_MODE, HIVE_COMPACTOR_WORKER_THREADS,
          HIVE_METASTORE_RUNWORKER_IN, HIVE_COMPACTOR_ABORTEDTXN_THRESHOLD,
          HIVE_CREATE_AS_INSERT_ONLY, HIVE_CREATE_AS_ACID, HIVE_SUPPORT_CONCURRENCY, HIVE_HOOK_PROTO_BASE_DIRECTORY,
          HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS, HIVE_ASYNC_LOG_ENABLED, HIVE_ZOOKEEPER_SSL_ENABLE,
          HIVE_ZOOKEEPER_KEYSTORE_LOCATION, HIVE_ZOOKEEPER_KEYSTORE_PASSWORD,
          HIVE_ZOOKEEPER_TRUSTSTORE_LOCATION, HIVE_ZOOKEEPER_TRUSTSTORE_PASSWORD,
          RANGER_POLICY_CACHE_DIR, RANGER_AUDIT_HDFS_PATH, RANGER_AUDIT_HDFS_SPOOL,
          RANGER_AUDIT_SOLR_SPOOL, RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
          RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS, RANGER_AUDIT_SAFETY_VALVE,
          RANGER_SECURITY_SAFETY_VALVE, RANGER_POLICY_MGR_SSL_SAFETY_VALVE,
          ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
          TEZ_CONTAINER_SIZE, TEZ_INPUT_FORMAT, TEZ_JAVA_OPTS, TEZ_CPU_VCORES, TEZ_LOG_LEVEL,
          TEZ_AUTO_REDUCER_PARALLELISM, TEZ_MIN_PARTITION_FACTOR, TEZ_MAX_PARTITION_FACTOR, TEZ_DYNAMIC_PARTITION_PRUNING,
          TEZ_DYNAMIC_PARTITION_PRUNING_MAX_EVENT_SIZE, TEZ_DYNAMIC_PARTITION_PRUNING_MAX_DATA_SIZE,
          TEZ_SMB_NUMBER_WAVES, TEZ_INPUT_GENERATE_CONSISTENT_SPLITS,
          TEZ_EXEC_PRINT_SUMMARY,
          TEZ_CARTESIAN_PRODUCT_ENABLED, TEZ_BUCKET_PRUNING,
          TEZ_RUNTIME_SHUFFLE_SSL_ENABLE,
          SecurityParams.GENERATE_JCEKS_PASSWORD
  );

  /**
   * HiveServer2 role-scope specs, with the same declared-above rule. The locally built
   * HS2_THRIFT_HTTP_PORT, HS2_JAVA_HEAPSIZE, HS2_SAFETY_VALVE and both metrics specs land here,
   * next to inherited HS2 and Hive specs.
   */
  static final Set<ParamSpec<?>> HS2_PARAMS =
      ImmutableSet.of(
          HS2_PARALLEL_COMPILATION_ENABLED, HS2_PARALLEL_COMPILATION_GLOBAL_LIMIT, HS2_MIN_THREADS,
          HS2_MAX_THREADS, HS2_LOAD_BALANCER, HS2_PORT, HS2_LOG_DIR,
          HS2_OPERATIONS_LOG_ENABLE, HS2_OPERATIONS_LOG_DIR, HS2_JAVA_HEAPSIZE, HS2_JAVA_OPTS,
          HS2_ENABLE_EXPLAIN_OUPUT, HS2_ENABLE_MAP_JOIN, HS2_AUTO_CONVERT_JOIN_NOCONDITIONALTASK_SIZE,
          HS2_OPTIMIZE_INDEX_FILTER, HS2_OPTIMIZE_BUCKETMAPJOIN_SORTEDMERGE, HS2_SMBJOIN_CACHE_ROWS,
          HS2_COMPUTE_QUERY_USING_STATS, HS2_VECTORIZED_GROUPBY_CHECKINTERVAL,
          HS2_VECTORIZED_GROUPBY_FLUSH_RATIO, HS2_VECTORIZED_ENABLED, HS2_VECTORIZED_REDUCE_ENABLED,
          HS2_VECTORIZED_INPUT_FORMAT_ENABLED, HS2_VECTORIZED_USE_CHECKED_EXPRESSIONS, HS2_VECTORIZED_ADAPTER_USAGE_MODE,
          HS2_VECTORIZED_USE_VECTOR_SERDE_DESERIALZE, HS2_VECTORIZED_INPUT_FORMAT_EXCLUDES,
          HS2_TEZ_SESSIONS_PER_DEFAULT_QUEUE, HS2_MERGE_MAPFILES, HS2_MERGE_MAPREDFILES,
          HS2_MERGE_SPARKFILES, HS2_MERGE_SMALLFILES_AVGSIZE, HS2_MERGE_SIZE_PER_TASK,
          HS2_ENABLE_CBO, HS_FETCH_TASK_CONVERSION, HS_FETCH_TASK_CONVERSION_THRESHOLD,
          HS2_LIMIT_PUSHDOWN_MEMORY_USAGE, HS2_OPTIMIZE_REDUCEDEDUPLICATION, HS2_OPTIMIZE_REDUCEDEDUPLICATION_MIN_REDUCER,
          HS2_MAP_AGGR, HS2_MAP_AGGR_HASH_MEMORY_RATIO, HIVE_EXEC_DYNAMIC_PARTITION,
          HS2_OPTIMIZE_SORT_DYNAMIC_PARTITION, HS2_STATS_FETCH_COLUMN_STATS, HS2_EXEC_SCRATCH_DIR, HS2_EXEC_LOCAL_SCRATCH_DIR,
          HS2_DOWNLOADED_RESOURCES_DIR, HS2_SESSION_CHECK_INTERVAL,
          HS2_IDLE_OPERATION_TIMEOUT, HS2_IDLE_SESSION_TIMEOUT,
          HS2_IDLE_SESSION_TIMEOUT_CHECK_OPERATION, HS2_WEBUI_BIND_WILDCARD, HS2_WEBUI_PORT,
          HS2_WEBUI_MAX_THREADS, HS2_WEBUI_ENABLE_SSL, HS2_WEBUI_KEYSTORE_PASSWORD,
          HS2_WEBUI_KEYSTORE_PATH, HS2_JOB_CREDSTORE_PASSWORD, HS2_JOB_CREDSTORE_LOCATION, HS2_MOVE_FILES_THREAD_COUNT,
          HS2_BLOBSTORE_USE_BLOBSTORE_AS_SCRATCHDIR, HS2_LOAD_DYNAMIC_PARTITIONS_THREAD_COUNT,
          HS2_INPUT_LISTING_MAX_THREADS, HS2_MSCK_REPAIR_BATCH_SIZE, HS2_DYNAMIC_PARTITION_PRUNING_MAP_JOIN_ONLY,
          HS2_METRICS_SAMPLE_FILE_LOCATION, HIVE_METRICS_SAMPLE_LOGGING_FREQUENCY, HS2_LOCK_QUERY_STRING_MAX_LENGTH, HS2_METRICS_ENABLED,
          HS2_RESTRICT_ORDERBY_WITH_NO_LIMIT, HS2_RESTRICT_PARTITIONED_SCANS_NO_FILTER, HS2_RESTRICT_UNSAFE_COMPARISON,
          HS2_RESTRICT_CROSS_JOINS, HS2_RESTRICT_LOAD_BUCKETED_TABLE, HS2_THRIFT_HTTP_PORT,
          HS2_TRANSPORT_MODE, HS2_ALLOW_USER_SUBSTITUTION, HIVE_CLIENT_METASTORE_CONNECTION_RETRIES,
          HS2_SAFETY_VALVE, HS2_CORE_SITE_SAFETY_VALVE, HS2_FAIR_SCHEDULER_SAFETY_VALVE,
          HS2_ORC_COMPUTE_SPLITS_NUM_THREADS
  );

  /**
   * Built from Guava Sets.union and Sets.difference, which return unmodifiable views computed from
   * the source sets, not copies. The result is the parent's client set plus this class's priority
   * spec (92), minus the parent's priority spec. For example, a parent set of {A, parent priority}
   * yields {A, Hive-on-Tez priority}. Here the unqualified HIVE_CLIENT_CONFIG_PRIORITY means the
   * field declared in this class.
   */
  static Set<ParamSpec<?>> CLIENT_PARAMS = Sets.difference(
      Sets.union(HiveParams.CLIENT_PARAMS, ImmutableSet.of(HIVE_CLIENT_CONFIG_PRIORITY)),
      ImmutableSet.of(HiveParams.HIVE_CLIENT_CONFIG_PRIORITY));

}
