/*
 * Declares the configuration parameter specs for the Hive LLAP service on top of the ones it
 * inherits from HiveParams, and groups them into sets by scope: service-wide, the HIVESERVER2
 * role, the LLAP role and client config. Each spec is a static final field built once, either
 * through a fluent builder chain or through a CommonParamSpecs or generator call, tying a template
 * name and i18n key prefix to a property key, a default and sometimes bounds, units or a role
 * filter. Static fields initialize in textual order after the superclass is initialized, so a spec
 * must appear above any spec or set that reads it. CLIENT_PARAMS at the end is a Guava set view
 * built from union and difference rather than a copy.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Extends HiveParams so inherited specs can be named without qualification in the group sets
 * below; the class holds only static fields and no instance state.
 */
public class HiveLlapParams extends HiveParams {

  /**
   * Computed during class initialization from the LLAPPROXY role name. It sits first because
   * LLAP_PROXY_LOG_DIR passes it as display and description arguments, and a static field read
   * before its own initializer has run is still null.
   */
  public static final String HUMANIZED_LLAP_PROXY_NAME =
      Humanize.humanizeRoleType(HiveLlapServiceHandler.RoleNames.LLAPPROXY.name());

  /**
   * Required link to a connector of the HMSConnector type; connector types are added one call at a
   * time, so accepting another type would take one more addServiceConnectorType call.
   */
  public static final ServiceConnectorParamSpec HMS_CONNECTOR =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.hiveExec.hms_connector")
          .templateName("hms_connector")
          .required(true)
          .addServiceConnectorType(HMSConnector.TYPE)
          .build();

  /**
   * Required dependency that either of two service types can satisfy, since addServiceType is
   * called once for MAPREDUCE and once for YARN.
   */
  public static final ServiceTypeParamSpec MAPREDUCE_YARN =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.hive.mapreduce_yarn_service")
          .templateName("mapreduce_yarn_service")
          .required(true)
          .addServiceType("MAPREDUCE")
          .addServiceType("YARN")
          .build();

  /**
   * Unlike MAPREDUCE_YARN, this dependency sets autoConfigure(true), and it accepts only the TEZ
   * service type.
   */
  public static final ServiceTypeParamSpec TEZ =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.hive.tez_service")
          .templateName("tez_service")
          .required(true)
          .addServiceType("TEZ")
          .autoConfigure(true)
          .build();


  /**
   * Inbound port for the HIVESERVER2 role, default 10500. The role filter here is wrapped in an
   * ImmutableSet while the other specs pass the role directly, and supportedVersions gets only the
   * property key with no version constant.
   */
  public static final PortNumberParamSpec HS2_PORT = PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.hive.server2.thrift_address_port")
      .templateName("hs2_thrift_address_port")
      .roleTypesToEmitFor(ImmutableSet.of(HiveLlapServiceHandler.RoleNames.HIVESERVER2))
      .supportedVersions("hive.server2.thrift.port")
      .defaultValue(10500L)
      .build();

  /**
   * Web UI port for HIVESERVER2, default 10502; allowZero(true) lets 0 be entered, which no other
   * port spec here sets, and its version range comes from WEBUI_SINCE rather than the shared
   * constant in Constants.
   */
  public static final PortNumberParamSpec HS2_WEBUI_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hive.server2.hiveserver2_webui_port")
          .allowZero(true)
          .templateName("hiveserver2_webui_port")
          .roleTypesToEmitFor(HiveLlapServiceHandler.RoleNames.HIVESERVER2)
          .supportedVersions(
              "hive.server2.webui.port",
              HiveLlapParams.WEBUI_SINCE)
          .defaultValue(10502L)
          .build();

  /**
   * Defaults to the literal "llap", as do HIVE_EXECUTION_MODE, LLAP_DAEMON_LOGGER and
   * HIVE_DEFAULT_QUERY_QUEUES; they are separate specs, so changing one default leaves the others
   * unchanged.
   */
  public static final StringParamSpec LLAP_QUEUE_NAME =
      StringParamSpec.builder()
          .templateName("hivellap_queue_name")
          .i18nKeyPrefix("config.hiveLlap.llap_queue")
          .defaultValue("llap")
          .supportedVersions("hive.llap.daemon.queue.name", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .build();

  /**
   * Bounded below by 1 and above by Long.MAX_VALUE, so a count of 0 or a negative count falls
   * outside the range; the default of 1 sits exactly on the lower bound.
   */
  public static final NumericParamSpec LLAP_DAEMON_COUNT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.daemon_count")
          .templateName("hivellap_daemon_count")
          .supportedVersions("num_llap_nodes", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .min(1L)
          .defaultValue(1L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * Sets a max of Long.MAX_VALUE but no min, unlike LLAP_DAEMON_COUNT, so any lower bound comes
   * from the builder's own defaults rather than from this chain.
   */
  public static final NumericParamSpec MAX_TOTAL_CONCURRENT_QUERIES =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.max_total_concurrent_queries")
          .templateName("hivellap_max_total_concurrent_queries")
          .supportedVersions("hive.server2.tez.sessions.per.default.queue", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(1L)
          .max(Long.MAX_VALUE).build();

  /**
   * Measured in MEGABYTES, while CACHE_PER_LLAP_DAEMON and HEAP_PER_LLAP_DAEMON are in BYTES; the
   * default 2048 MB is 2147483648 bytes, so comparing these three needs a unit conversion first.
   */
  public static final NumericParamSpec MEMORY_PER_LLAP_DAEMON =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.memory_per_llap_daemon")
          .templateName("hivellap_memory_per_llap_daemon")
          .supportedVersions("hive.llap.daemon.yarn.container.mb", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(2048L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * Byte count; the default 536870912 is 512 * 1024 * 1024, that is 512 in the MEGABYTES unit that
   * MEMORY_PER_LLAP_DAEMON uses.
   */
  public static final NumericParamSpec CACHE_PER_LLAP_DAEMON =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.cache_per_llap_daemon")
          .templateName("hivellap_cache_per_llap_daemon")
          .supportedVersions("hive.llap.io.memory.size", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.BYTES)
          .defaultValue(536870912L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * Byte count; the default 1342177280 is 1280 * 1024 * 1024. Together with the cache default the
   * two come to 1879048192 bytes, or 1792 MB, below the 2048 MB default of MEMORY_PER_LLAP_DAEMON.
   */
  public static final NumericParamSpec HEAP_PER_LLAP_DAEMON =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.heap_per_llap_daemon")
          .templateName("hivellap_heap_per_llap_daemon")
          .supportedVersions("llap_heap_size", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.BYTES)
          .defaultValue(1342177280L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * Capped at 32 with a default of 2 and no explicit minimum, so any value above 32 falls outside
   * the allowed range.
   */
  public static final NumericParamSpec EXECUTORS_PER_LLAP_DAEMON =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.executors_per_llap_daemon")
          .templateName("hivellap_executors_per_llap_daemon")
          .supportedVersions("hive.llap.daemon.num.executors", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(2L)
          .max(32L)
          .build();

  /**
   * Off by default; its property key is an allocator mmap setting rather than anything named after
   * the field, so trace it by the key when following how it is written out.
   */
  public static final BooleanParamSpec SSD_CACHE_ON =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.ssd_cache_on")
          .templateName("hivellap_ssd_cache_on")
          .supportedVersions("hive.llap.io.allocator.mmap", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Off by default; its property key is in the dfs client namespace, yet the spec is grouped into
   * LLAP_PARAMS with the daemon settings.
   */
  public static final BooleanParamSpec DFS_CLIENT_MMAP_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.dfs_client_mmap_enabled")
          .templateName("hivellap_dfs_client_mmap_enabled")
          .supportedVersions("dfs.client.mmap.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Interval in MILLISECONDS with a default of 0 and no min or max set in this chain.
   */
  public static final NumericParamSpec DFS_SHARED_MEM_WATCHER_INTERRUPT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.dfs_shared_mem_watcher_interrupt")
          .templateName("hivellap_dfs_shared_mem_watcher_interrupt")
          .supportedVersions("dfs.short.circuit.shared.memory.watcher.interrupt.check.ms", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(0L)
          .units(ParamUnits.MILLISECONDS)
          .build();

  /**
   * Default "llap" for the general execution mode key; it is a separate spec from
   * HIVE_LLAP_EXECUTION_MODE, which has its own key and defaults to "only".
   */
  public static final StringParamSpec HIVE_EXECUTION_MODE =
      StringParamSpec.builder()
          .templateName("hivellap_execution_mode")
          .i18nKeyPrefix("config.hiveLlap.execution_mode")
          .defaultValue("llap")
          .supportedVersions("hive.execution.mode", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .build();


  public static final BooleanParamSpec LLAP_AUTO_ALLOW_UBER =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.auto_allow_uber")
          .templateName("hivellap_auto_allow_uber")
          .supportedVersions("hive.llap.auto.allow.uber", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Defaults to true; of the booleans in LLAP_PARAMS, the others set to true are preemption, IO
   * enabled, LRFU use, object cache and shuffle keep-alive, while the rest start false.
   */
  public static final BooleanParamSpec LLAP_CLIENT_CONSISTENT_SPLITS =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.client_consistent_splits")
          .templateName("hivellap_client_consistent_splits")
          .supportedVersions("hive.llap.client.consistent.splits", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /**
   * Heartbeat interval in MILLISECONDS; the default 10000 is ten seconds.
   */
  public static final NumericParamSpec LLAP_DAEMON_AM_HEARTBEAT_INTERVAL =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.daemon_am_heartbeat_interval")
          .templateName("hivellap_daemon_am_heartbeat_interval")
          .supportedVersions("hive.llap.daemon.am.liveness.heartbeat.interval.ms", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(10000L)
          .units(ParamUnits.MILLISECONDS)
          .build();

  public static final StringParamSpec LLAP_DAEMON_LOGGER =
      StringParamSpec.builder()
          .templateName("hivellap_daemon_logger")
          .i18nKeyPrefix("config.hiveLlap.daemon_logger")
          .defaultValue("llap")
          .supportedVersions("hive.llap.daemon.logger", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .build();

  /**
   * Declared as NumericParamSpec though built by PortNumberParamSpec.builder(), so callers see
   * only the numeric type. It uses the plain builder rather than builderForInboundPort like the
   * HS2 ports, and defaults to 0.
   */
  public static final NumericParamSpec LLAP_DAEMON_RPC_PORT =
      PortNumberParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.daemon_rpc_port")
          .templateName("hivellap_daemon_rpc_port")
          .supportedVersions("hive.llap.daemon.rpc.port", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(0L)
          .build();

  /**
   * Empty-string default for the daemon hosts key; this spec and LLAP_APP_NAME are listed in
   * SERVICE_PARAMS, not LLAP_PARAMS, so they sit with the service-level group.
   */
  public static final StringParamSpec LLAP_DAEMON_SERVICE_HOSTS =
        StringParamSpec.builder()
            .templateName("hivellap_daemon_service_hosts")
            .i18nKeyPrefix("config.hiveLlap.daemon_service_hosts")
            .defaultValue("")
            .supportedVersions("hive.llap.daemon.service.hosts", Constants.SERVICE_VERSIONS_SINCE_CDH7)
            .build();

  /**
   * Default application name "llap0", kept in SERVICE_PARAMS alongside LLAP_DAEMON_SERVICE_HOSTS.
   */
  public static final StringParamSpec LLAP_APP_NAME =
        StringParamSpec.builder()
            .templateName("hivellap_app_name")
            .i18nKeyPrefix("config.hiveLlap.app_name")
            .defaultValue("llap0")
            .supportedVersions("llap_app_name", Constants.SERVICE_VERSIONS_SINCE_CDH7)
            .build();

  public static final BooleanParamSpec LLAP_DAEMON_TASK_SCHEDULER_ENABLE_PREEMPTION =
        BooleanParamSpec.builder()
            .i18nKeyPrefix("config.hiveLlap.daemon_task_scheduler_enable_preemption")
            .templateName("hivellap_daemon_task_scheduler_enable_preemption")
            .supportedVersions("hive.llap.daemon.task.scheduler.enable.preemption", Constants.SERVICE_VERSIONS_SINCE_CDH7)
            .defaultValue(true)
            .build();

  /**
   * Count with default 0 and no bounds or units set in this chain.
   */
  public static final NumericParamSpec LLAP_DAEMON_VCPUS_PER_INSTANCE =
          NumericParamSpec.builder()
                  .i18nKeyPrefix("config.hiveLlap.daemon_vcpus_per_instance")
                  .templateName("hivellap_daemon_vcpus_per_instance")
                  .supportedVersions("hive.llap.daemon.vcpus.per.instance", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .defaultValue(0L)
                  .build();

  /**
   * Built with the plain port builder and a fixed default of 15551, as LLAP_MANAGEMENT_RPC_PORT is
   * with 15004, while LLAP_DAEMON_RPC_PORT defaults to 0.
   */
  public static final NumericParamSpec LLAP_DAEMON_YARN_SHUFFLE_PORT =
          PortNumberParamSpec.builder()
                  .i18nKeyPrefix("config.hiveLlap.daemon_yarn_shuffle_port")
                  .templateName("hivellap_daemon_yarn_shuffle_port")
                  .supportedVersions("hive.llap.daemon.yarn.shuffle.port", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .defaultValue(15551L)
                  .build();
  
  public static final BooleanParamSpec LLAP_ENABLE_GRACE_JOIN_IN_LLAP =
          BooleanParamSpec.builder()
                  .i18nKeyPrefix("config.hiveLlap.enable_grace_join_in_llap")
                  .templateName("hivellap_enable_grace_join_in_llap")
                  .supportedVersions("hive.llap.enable.grace.join.in.llap", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .defaultValue(false)
                  .build();

  /**
   * Defaults to "only"; as a StringParamSpec with no choice list in this chain, the builder calls
   * shown do not restrict input to a fixed set of modes.
   */
  public static final StringParamSpec HIVE_LLAP_EXECUTION_MODE =
      StringParamSpec.builder()
          .templateName("hivellap_llap_execution_mode")
          .i18nKeyPrefix("config.hiveLlap.llap_execution_mode")
          .defaultValue("only")
          .supportedVersions("hive.llap.execution.mode", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .build();

  public static final BooleanParamSpec LLAP_IO_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.io_enabled")
          .templateName("hivellap_io_enabled")
          .supportedVersions("hive.llap.io.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /**
   * Default "cache", again free text with no allowed-values list in this chain.
   */
  public static final StringParamSpec LLAP_IO_MEMORY_MODE =
      StringParamSpec.builder()
          .templateName("hivellap_io_memory_mode")
          .i18nKeyPrefix("config.hiveLlap.io_memory_mode")
          .defaultValue("cache")
          .supportedVersions("hive.llap.io.memory.mode", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .build();

  /**
   * Thread pool size defaulting to 2 with no max, unlike EXECUTORS_PER_LLAP_DAEMON, which caps at
   * 32.
   */
  public static final NumericParamSpec LLAP_IO_THREADPOOL_SIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.io_threadpool_size")
          .templateName("hivellap_io_threadpool_size")
          .supportedVersions("hive.llap.io.threadpool.size", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(2L)
          .build();

  public static final BooleanParamSpec LLAP_IO_USE_LRFU =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.io_use_lrfu")
          .templateName("hivellap_io_use_lrfu")
          .supportedVersions("hive.llap.io.use.lrfu", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  public static final NumericParamSpec LLAP_MANAGEMENT_RPC_PORT =
      PortNumberParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.management_rpc_port")
          .templateName("hivellap_management_rpc_port")
          .supportedVersions("hive.llap.management.rpc.port", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(15004L)
          .build();

  /**
   * The only DoubleParamSpec in this class, so it holds a fractional factor such as the default
   * 0.3 rather than a whole number.
   */
  public static final DoubleParamSpec LLAP_MAPJOIN_MEMORY_OVERSUBSCRIBE_FACTOR =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.mapjoin_memory_oversubscribe_factor")
          .templateName("hivellap_mapjoin_memory_oversubscribe_factor")
          .supportedVersions("hive.llap.mapjoin.memory.oversubscribe.factor", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(0.3)
          .build();

  public static final BooleanParamSpec LLAP_OBJECT_CACHE_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.object_cache_enabled")
          .templateName("hivellap_object_cache_enabled")
          .supportedVersions("hive.llap.object.cache.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /**
   * Default 1 with no units set, unlike the timed specs here that declare MILLISECONDS or SECONDS.
   */
  public static final NumericParamSpec LLAP_TASK_SCHEDULER_LOCALITY_DELAY =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.task_scheduler_locality_delay")
          .templateName("hivellap_task_scheduler_locality_delay")
          .supportedVersions("hive.llap.task.scheduler.locality.delay", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(1L)
          .build();

  /**
   * This spec and the four after it carry the config.hiveLlap i18n prefix but are grouped into
   * HS2_PARAMS, not LLAP_PARAMS.
   */
  public static final BooleanParamSpec HIVE_PREWARM_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.prewarm_enabled")
          .templateName("hivellap_prewarm_enabled")
          .supportedVersions("hive.prewarm.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Container count with default 2 and no bounds in this chain.
   */
  public static final NumericParamSpec HIVE_PREWARM_NUMCONTAINERS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hiveLlap.prewarm_numcontainers")
          .templateName("hivellap_prewarm_numcontainers")
          .supportedVersions("hive.prewarm.numcontainers", Constants.SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(2L)
          .build();
  
  /**
   * Default "llap" matches LLAP_QUEUE_NAME, but the two are independent specs, so changing one
   * leaves the other at "llap".
   */
  public static final StringParamSpec HIVE_DEFAULT_QUERY_QUEUES =
          StringParamSpec.builder()
                  .templateName("hivellap_default_query_queues")
                  .i18nKeyPrefix("config.hiveLlap.default_query_queues")
                  .defaultValue("llap")
                  .supportedVersions("hive.server2.tez.default.queues", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .build();
  
  public static final BooleanParamSpec HIVE_TEZ_INITIALIZE_DEFAULT_SESSIONS =
          BooleanParamSpec.builder()
                  .templateName("hivellap_tez_initialize_default_sessions")
                  .i18nKeyPrefix("config.hiveLlap.tez_initialize_default_sessions")
                  .defaultValue(true)
                  .supportedVersions("hive.server2.tez.initialize.default.sessions", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .build();

  /**
   * Default "ignore", stored as free text with no choice list in this chain.
   */
  public static final StringParamSpec HIVE_TEZ_SESSIONS_CUSTOM_QUEUE_ALLOWED =
          StringParamSpec.builder()
                  .templateName("hivellap_tez_sessions_custom_queue_allowed")
                  .i18nKeyPrefix("config.hiveLlap.tez_sessions_custom_queue_allowed")
                  .defaultValue("ignore")
                  .supportedVersions("hive.server2.tez.sessions.custom.queue.allowed", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .build();

  public static final BooleanParamSpec LLAP_SHUFFLE_CONNECTION_KEEP_ALIVE_ENABLE =
          BooleanParamSpec.builder()
                  .templateName("hivellap_shuffle_connection_keep_alive_enable")
                  .i18nKeyPrefix("config.hiveLlap.shuffle_connection_keep_alive_enable")
                  .defaultValue(true)
                  .supportedVersions("llap.shuffle.connection-keep-alive.enable", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .build();

  /**
   * Timeout in SECONDS with default 60; it is the only spec in this class that uses that unit.
   */
  public static final NumericParamSpec LLAP_SHUFFLE_CONNECTION_KEEP_ALIVE_TIMEOUT =
          NumericParamSpec.builder()
                  .i18nKeyPrefix("config.hiveLlap.shuffle_connection_keep_alive_timeout")
                  .templateName("hivellap_shuffle_connection_keep_alive_timeout")
                  .supportedVersions("llap.shuffle.connection-keep-alive.timeout", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .defaultValue(60L)
                  .units(ParamUnits.SECONDS)
                  .build();

  /**
   * Reuses the common hadoop log directory i18n key, filling its display name and description
   * arguments with the humanized LLAPPROXY name, and marks the path as a LOG_DIR type.
   */
  public static final ParamSpec<String> LLAP_PROXY_LOG_DIR =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.common.hadoop_log_directory")
          .displayNameArguments(HiveLlapParams.HUMANIZED_LLAP_PROXY_NAME)
          .descriptionArguments(HiveLlapParams.HUMANIZED_LLAP_PROXY_NAME)
          .templateName("hive_log_dir")
          .displayGroupKey("config.common.logs.display_group")
          .defaultValue("/var/log/hive")
          .pathType(PathParamSpec.PathType.LOG_DIR)
          .build();

  /**
   * Starts from the CommonParamSpecs wildcard builder keyed by the HIVESERVER2 role name and
   * template name, then adds the web UI host key, the role filter and a true default on top of it.
   */
  public static final BooleanParamSpec HS2_WEBUI_BIND_WILDCARD =
      CommonParamSpecs.getWildcardParamBuilder(
          HiveLlapServiceHandler.RoleNames.HIVESERVER2.name(),
          "hiveserver2_webui_bind_wildcard")
          .supportedVersions("hive.server2.webui.host", HiveLlapParams.WEBUI_SINCE)
          .roleTypesToEmitFor(HiveLlapServiceHandler.RoleNames.HIVESERVER2)
          .defaultValue(true)
          .build();

  /**
   * Takes its template name from HiveParams.HIVE_METRICS_SAMPLE_FILE, so both specs share one
   * template name; Java initializes HiveParams before this class, so that field is already set
   * here. Emitted only for LLAPPROXY and not treated as a monitored directory.
   */
  public static final PathParamSpec LLAP_METRICS_SAMPLE_FILE_LOCATION =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.hive.metrics_sample_file_location")
          .templateName(HiveParams.HIVE_METRICS_SAMPLE_FILE.getTemplateName())
          .supportedVersions("hive.service.metrics.file.location", HiveParams.METRICS_SAMPLE_FILE_SINCE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .roleTypesToEmitFor(HiveLlapServiceHandler.RoleNames.LLAPPROXY)
          .isMonitoredDirectory(false)
          .displayGroupKey("config.common.advanced.display_group")
          .build();

  /**
   * Inbound HTTP port for HIVESERVER2 with default 10501, one above the 10500 of HS2_PORT and one
   * below the 10502 of HS2_WEBUI_PORT.
   */
  public static final PortNumberParamSpec HS2_THRIFT_HTTP_PORT =
          PortNumberParamSpec.builderForInboundPort()
                  .i18nKeyPrefix("config.hive.server2.thrift.http.port")
                  .templateName("hive_server2_thrift_http_port")
                  .roleTypesToEmitFor(HiveLlapServiceHandler.RoleNames.HIVESERVER2)
                  .supportedVersions("hive.server2.thrift.http.port", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .defaultValue(10501L)
                  .build();
  
  /**
   * Emitted for both HIVESERVER2 and GATEWAY, the only spec here that names two roles, with
   * "hiveserver2-interactive" as the default namespace.
   */
  public static final StringParamSpec HS2_ZOOKEEPER_NAMESPACE =
          StringParamSpec.builder()
                  .i18nKeyPrefix("config.hive.server2_zookeeper_namespace")
                  .templateName("hive_server2_zookeeper_namespace")
                  .roleTypesToEmitFor(HiveLlapServiceHandler.RoleNames.HIVESERVER2, HiveLlapServiceHandler.RoleNames.GATEWAY)
                  .supportedVersions("hive.server2.zookeeper.namespace", Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .defaultValue("hiveserver2-interactive")
                  .build();
  /**
   * Private, so other classes reach it only through HS2_PARAMS. The two size arguments work out to
   * 4294967296 bytes (4 * 1024^3) and 536870912 bytes (512 * 1024^2); the leading long literals
   * keep the products in long arithmetic, since 4 * 1024^3 in int would overflow.
   */
  private static final NumericParamSpec HS2_JAVA_HEAPSIZE =
          CommonParamSpecs.javaHeapSizeParamSpec(
                  HiveLlapParams.HUMANIZED_HS2_NAME,
                  "hiveserver2_java_heapsize",
                  4L*1024*1024*1024,
                  512L*1024*1024);
  /**
   * Role-level override text for LLAPPROXY tied to the hive-site.xml file name; HS2_SAFETY_VALVE
   * below does the same for HIVESERVER2 under its own template name.
   */
  public static final ParamSpec<String> LLAPPROXY_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          HiveLlapServiceHandler.RoleNames.LLAPPROXY,
          "hivellap_llapproxy_config_safety_valve",
          "hive-site.xml");

  public static final ParamSpec<String> HS2_SAFETY_VALVE =
          CommonParamSpecs.roleTypeSafetyValve(
                  HiveLlapServiceHandler.RoleNames.HIVESERVER2,
                  "hivellap_hs2_config_safety_valve",
                  "hive-site.xml");

  /**
   * Built by the shared generator for the HIVESERVER2 role, while
   * LLAP_METRICS_SAMPLE_FILE_LOCATION above is spelled out by hand for LLAPPROXY.
   */
  public static final PathParamSpec HS2_METRICS_SAMPLE_FILE_LOCATION =
      generateMetricsSampleFileLocationParamSpec(HiveLlapServiceHandler.RoleNames.HIVESERVER2);

  public static final BooleanParamSpec HS2_METRICS_ENABLED =
      generateMetricsEnabledParamSpec(HiveLlapServiceHandler.RoleNames.HIVESERVER2);

  /**
   * Priority 91 for this service's client config; CLIENT_PARAMS swaps it in for the parent's spec
   * of the same name. Inside this class the bare name HIVE_CLIENT_CONFIG_PRIORITY refers to this
   * field, which is why the parent's is reached through HiveParams.
   */
  public static final NumericParamSpec HIVE_CLIENT_CONFIG_PRIORITY =
          CommonParamSpecs.clientConfigPriority(91L);

  /**
   * Empty default, with an empty set passed to roleTypesToEmitFor, unlike the HS2 specs that name
   * their role; it is still listed in LLAP_PARAMS.
   */
  public static final StringParamSpec LLAP_DAEMON_OPTS =
          StringParamSpec.builder()
                  .i18nKeyPrefix("config.hiveLlap.daemon_opts")
                  .templateName("hivellap_daemon_opts")
                  .defaultValue("")
                  .displayGroupKey("config.common.advanced.display_group")
                  .roleTypesToEmitFor(ImmutableSet.of())
                  .build();

  /**
   * Service-wide group mixing specs declared here, namely HMS_CONNECTOR, MAPREDUCE_YARN, TEZ,
   * LLAP_DAEMON_SERVICE_HOSTS and LLAP_APP_NAME, with inherited ones. ImmutableSet.of throws
   * NullPointerException on a null element, so each member must already be initialized, and a
   * repeated entry is silently collapsed rather than rejected.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS =
      ImmutableSet.of(
          DFS_CONNECTOR,
          HMS_CONNECTOR,
          MAPREDUCE_YARN,
          TEZ,
          ZOOKEEPER,
          HBASE,
          RANGER,
          LLAP_DAEMON_SERVICE_HOSTS,
          LLAP_APP_NAME,
          HIVE_KERBEROS_PRINC,
          HIVE_PROCESS_USER_NAME,
          HIVE_PROCESS_GROUP_NAME,
          HIVE_AUX_JARS_PATH_DIR,
          HIVE_REDUCE_TASKS,
          HIVE_BYTES_PER_REDUCER,
          HIVE_EXEC_COPYFILE_MAXSIZE,
          HIVE_MAX_REDUCERS,
          HIVE_SET_UGI,
          HIVE_BYPASS_METASTORE_SERVER,
          HIVE_SAFETY_VALVE,
          HIVE_CORE_SITE_SAFETY_VALVE,
          HIVE_PROXY_GROUPS,
          HS2_ENABLE_SSL,
          HS2_KEYSTORE_PATH,
          HS2_KEYSTORE_PASSWORD,
          HS2_TRUSTSTORE_FILE,
          HS2_TRUSTSTORE_PASSWORD,
          HS2_ENABLE_LDAP_AUTH,
          HS2_LDAP_URI,
          HS2_LDAP_DOMAIN,
          HS2_LDAP_BASEDN,

          // Navigator
          NAVIGATOR_COLLECTION_ENABLED,
          NAVIGATOR_EVENT_FILTER,
          NAVIGATOR_EVENT_TRACKER,
          NAVIGATOR_QUEUE_POLICY,
          NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          HIVE_AUDIT_LOG_DIR,
          HIVE_MAX_AUDIT_LOG_FILE_SIZE,
          HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP,
          NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
          NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE,
          HIVE_MAX_LINEAGE_LOG_SIZE,
          HIVE_LINEAGE_LOG_DIR,

          // Desired File Formats
          HIVE_DEFAULT_FILEFORMAT,
          HIVE_DEFAULT_FILEFORMAT_MANAGED,

          HIVE_ASYNC_LOG_ENABLED,

          HIVE_TXN_MANAGER,
          HIVE_TXN_TIMEOUT,
          HIVE_TXN_MAX_OPEN_BATCH,
          HIVE_TXN_STRICT_LOCKING_MODE,
          HIVE_COMPACTOR_WORKER_THREADS,
          HIVE_COMPACTOR_ABORTEDTXN_THRESHOLD,
          HIVE_CREATE_AS_INSERT_ONLY,
          HIVE_CREATE_AS_ACID,
          HIVE_SUPPORT_CONCURRENCY,
          HIVE_HOOK_PROTO_BASE_DIRECTORY,
          HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS,
          HIVE_REPL_REPLICA_FUNCTIONS_ROOT_DIR,
          HIVE_REPLICATION_SAFETY_VALVE,
          HIVE_REPLICATION_ENV_SAFETY_VALVE,

          // Ranger
          RANGER_POLICY_CACHE_DIR,
          RANGER_AUDIT_HDFS_PATH,
          RANGER_AUDIT_HDFS_SPOOL,
          RANGER_AUDIT_SOLR_SPOOL,
          RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
          RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS,
          RANGER_AUDIT_SAFETY_VALVE,
          RANGER_SECURITY_SAFETY_VALVE,
          RANGER_POLICY_MGR_SSL_SAFETY_VALVE);

  /**
   * Group for the HIVESERVER2 role: mostly inherited specs, plus the three HS2 ports, the private
   * HS2_JAVA_HEAPSIZE, ZooKeeper namespace, metrics, override and the prewarm and queue specs
   * declared here. ImmutableSet keeps insertion order, so iteration follows this listing.
   */
  public static final Set<ParamSpec<?>> HS2_PARAMS =
      ImmutableSet.of(
          HS2_PARALLEL_COMPILATION_ENABLED,
          HS2_PARALLEL_COMPILATION_GLOBAL_LIMIT,

          HS2_MIN_THREADS,
          HS2_MAX_THREADS,
          HS2_LOAD_BALANCER,
          HS2_PORT,
          HS2_LOG_DIR,
          HS2_OPERATIONS_LOG_ENABLE,
          HS2_OPERATIONS_LOG_DIR,
          HS2_JAVA_HEAPSIZE,
          HS2_JAVA_OPTS,
          HS2_IMPERSONATE_USER,
          HS2_ENABLE_EXPLAIN_OUPUT,
          HS2_ENABLE_MAP_JOIN,

          HS2_AUTO_CONVERT_JOIN_NOCONDITIONALTASK_SIZE,
          HS2_OPTIMIZE_INDEX_FILTER,
          HS2_OPTIMIZE_BUCKETMAPJOIN_SORTEDMERGE,
          HS2_SMBJOIN_CACHE_ROWS,
          HS2_COMPUTE_QUERY_USING_STATS,
          HS2_VECTORIZED_GROUPBY_CHECKINTERVAL,
          HS2_VECTORIZED_GROUPBY_FLUSH_RATIO,
          HS2_VECTORIZED_ENABLED,
          HS2_VECTORIZED_REDUCE_ENABLED,
          HS2_VECTORIZED_INPUT_FORMAT_ENABLED,
          HS2_VECTORIZED_USE_CHECKED_EXPRESSIONS,
          HS2_VECTORIZED_ADAPTER_USAGE_MODE,
          HS2_VECTORIZED_USE_VECTOR_SERDE_DESERIALZE,
          HS2_VECTORIZED_INPUT_FORMAT_EXCLUDES,

          HS2_TEZ_SESSIONS_PER_DEFAULT_QUEUE,

          HS2_MERGE_MAPFILES,
          HS2_MERGE_MAPREDFILES,
          HS2_MERGE_SMALLFILES_AVGSIZE,
          HS2_MERGE_SIZE_PER_TASK,

          // Cost based optimization
          HS2_ENABLE_CBO,

          // Optimize Fetch Task
          HS_FETCH_TASK_CONVERSION,
          HS_FETCH_TASK_CONVERSION_THRESHOLD,

                  // Optimize Limit
                  HS2_LIMIT_PUSHDOWN_MEMORY_USAGE,

                  // Optimize Reduce Deduplication
                  HS2_OPTIMIZE_REDUCEDEDUPLICATION,
                  HS2_OPTIMIZE_REDUCEDEDUPLICATION_MIN_REDUCER,

                  // Map side aggregation
                  HS2_MAP_AGGR,
                  HS2_MAP_AGGR_HASH_MEMORY_RATIO,

                  // Dynamic Partition,
                  HIVE_EXEC_DYNAMIC_PARTITION,
                  HS2_OPTIMIZE_SORT_DYNAMIC_PARTITION,

                  // Column statistics
                  HS2_STATS_FETCH_COLUMN_STATS,

              HS2_EXEC_SCRATCH_DIR,
              HS2_EXEC_LOCAL_SCRATCH_DIR,

              HS2_DOWNLOADED_RESOURCES_DIR,
              HS2_SESSION_CHECK_INTERVAL,
              HS2_IDLE_OPERATION_TIMEOUT,
              HS2_IDLE_SESSION_TIMEOUT,
              HS2_IDLE_SESSION_TIMEOUT_CHECK_OPERATION,

              // Webui
              HS2_WEBUI_BIND_WILDCARD,
              HS2_WEBUI_PORT,
              HS2_WEBUI_MAX_THREADS,
              HS2_WEBUI_ENABLE_SSL,

              HS2_WEBUI_KEYSTORE_PASSWORD,
              HS2_WEBUI_KEYSTORE_PATH,

              // Credstore
              HS2_JOB_CREDSTORE_PASSWORD,
              HS2_JOB_CREDSTORE_LOCATION,

              HS2_MOVE_FILES_THREAD_COUNT,
              HS2_BLOBSTORE_USE_BLOBSTORE_AS_SCRATCHDIR,
              HS2_LOAD_DYNAMIC_PARTITIONS_THREAD_COUNT,
              HS2_INPUT_LISTING_MAX_THREADS,
              HS2_MSCK_REPAIR_BATCH_SIZE,
              HS2_METRICS_SAMPLE_FILE_LOCATION, // metrics location
              HIVE_METRICS_SAMPLE_LOGGING_FREQUENCY, // metrics frequency
              HS2_LOCK_QUERY_STRING_MAX_LENGTH,

              HS2_METRICS_ENABLED,

              HS2_RESTRICT_ORDERBY_WITH_NO_LIMIT,
              HS2_RESTRICT_PARTITIONED_SCANS_NO_FILTER,
              HS2_RESTRICT_UNSAFE_COMPARISON,
              HS2_RESTRICT_CROSS_JOINS,
              HS2_RESTRICT_LOAD_BUCKETED_TABLE,
                      HS2_THRIFT_HTTP_PORT,
              HS2_TRANSPORT_MODE,
              HS2_ALLOW_USER_SUBSTITUTION,
                      HIVE_CLIENT_METASTORE_CONNECTION_RETRIES,
                      HIVE_PREWARM_ENABLED,
                      HIVE_PREWARM_NUMCONTAINERS,
                      HIVE_DEFAULT_QUERY_QUEUES,
                      HIVE_TEZ_INITIALIZE_DEFAULT_SESSIONS,
                      HIVE_TEZ_SESSIONS_CUSTOM_QUEUE_ALLOWED,
                      HS2_ZOOKEEPER_NAMESPACE,
              HS2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY,
              HS2_SAFETY_VALVE,
              HS2_CORE_SITE_SAFETY_VALVE,
              HS2_FAIR_SCHEDULER_SAFETY_VALVE);

  /**
   * Group for the LLAP side: the daemon sizing, IO, scheduling and shuffle specs, the LLAPPROXY
   * log directory, metrics file and override, and three readiness specs from MonitoringParams. Its
   * members are all declared above it, so none of them is still null when the set is built.
   */
  public static final Set<ParamSpec<?>> LLAP_PARAMS =
      ImmutableSet.of(
              LLAP_QUEUE_NAME,
              LLAP_DAEMON_COUNT,
              MAX_TOTAL_CONCURRENT_QUERIES,
              MEMORY_PER_LLAP_DAEMON,
              CACHE_PER_LLAP_DAEMON,
              EXECUTORS_PER_LLAP_DAEMON,
              SSD_CACHE_ON,
              DFS_CLIENT_MMAP_ENABLED,
              DFS_SHARED_MEM_WATCHER_INTERRUPT,
              HIVE_EXECUTION_MODE,
              LLAP_AUTO_ALLOW_UBER,
              LLAP_CLIENT_CONSISTENT_SPLITS,
              LLAP_DAEMON_AM_HEARTBEAT_INTERVAL,
              LLAP_DAEMON_LOGGER,
              LLAP_DAEMON_RPC_PORT,
              LLAP_DAEMON_TASK_SCHEDULER_ENABLE_PREEMPTION,
              LLAP_DAEMON_VCPUS_PER_INSTANCE,
              LLAP_DAEMON_YARN_SHUFFLE_PORT,
              LLAP_ENABLE_GRACE_JOIN_IN_LLAP,
              HIVE_LLAP_EXECUTION_MODE,
              LLAP_IO_ENABLED,
              LLAP_IO_MEMORY_MODE,
              LLAP_IO_THREADPOOL_SIZE,
              LLAP_IO_USE_LRFU,
              LLAP_MANAGEMENT_RPC_PORT,
              LLAP_MAPJOIN_MEMORY_OVERSUBSCRIBE_FACTOR,
              LLAP_OBJECT_CACHE_ENABLED,
              LLAP_TASK_SCHEDULER_LOCALITY_DELAY,
              LLAP_SHUFFLE_CONNECTION_KEEP_ALIVE_ENABLE,
              LLAP_SHUFFLE_CONNECTION_KEEP_ALIVE_TIMEOUT,
              HEAP_PER_LLAP_DAEMON,
              LLAP_PROXY_LOG_DIR,
              LLAP_METRICS_SAMPLE_FILE_LOCATION,
              LLAP_DAEMON_OPTS,
              MonitoringParams.LLAPD_READY_THRESHOLDS,
              MonitoringParams.LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE,
              MonitoringParams.LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE,
              LLAPPROXY_SAFETY_VALVE

      );

  // Parent client params, with this service's client config priority replacing the parent's.
  static Set<ParamSpec<?>> CLIENT_PARAMS =
          Sets.difference(Sets.union(HiveParams.CLIENT_PARAMS, ImmutableSet.of(HIVE_CLIENT_CONFIG_PRIORITY)),
                          ImmutableSet.of(HiveParams.HIVE_CLIENT_CONFIG_PRIORITY));
}
