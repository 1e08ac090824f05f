/*
 * Declares the configuration parameters of the tez-interactive service as static, final ParamSpec
 * constants and gathers them into one set. Each spec is built through its type's builder from the
 * same display group key and one snake-case stem. The i18n prefix is "config.tez_interactive."
 * plus the stem, and the template name is "tez_interactive_" plus the stem. Each spec also pairs
 * the dotted Tez property name with SERVICE_VERSIONS_SINCE_CDH7, may set a unit, and sets a
 * default. There are no methods and no mutable state: every value is fixed when the class
 * initializes. Fields initialize in declaration order, which is why TEZ_INTERACTIVE_PARAMS comes
 * last.
 */
package com.wellerix.cmf.service.hive.llap;

import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 *
 Parameters for tez-interactive service
 */
public class TezInteractiveParams {
  /**
   * Shared by every spec below through displayGroupKey, so all 31 parameters land in one group.
   * Changing this string regroups all of them at once. It lives in the same config.tez_interactive
   * namespace as the i18n prefixes, so keep the two consistent when renaming.
   */
  public static final String TEZ_INTERACTIVE_DISPLAY_GROUP =
      "config.tez_interactive.display_group";

  /* Declaration of ParamSpecs for each parameter */

  /*
   * In milli seconds
   */
  public static final NumericParamSpec TEZ_AM_AM_RM_HEARTBEAT_INTERVAL_MS_MAX =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_am_rm_heartbeat_interval_ms_max")
          .templateName("tez_interactive_am_am_rm_heartbeat_interval_ms_max")
          .supportedVersions("tez.am.am-rm.heartbeat.interval-ms.max", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(10000L)
          .build();

  /*
   * In milliseconds
   */
  public static final NumericParamSpec TEZ_AM_CLIENT_HEARTBEAT_POLL_INTERVAL_MILLIS =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_client_heartbeat_poll_interval_millis")
          .templateName("tez_interactive_am_client_heartbeat_poll_interval_millis")
          .supportedVersions("tez.am.client.heartbeat.poll.interval.millis",
              SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(6000L)
          .build();

  /*
   * In seconds
   */
  public static final NumericParamSpec TEZ_AM_CLIENT_HEARTBEAT_TIMEOUT_SECS =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_client_heartbeat_timeout_secs")
          .templateName("tez_interactive_am_client_heartbeat_timeout_secs")
          .supportedVersions("tez.am.client.heartbeat.timeout.secs", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.SECONDS)
          .defaultValue(90L)
          .build();

  /**
   * Boolean specs like this one set no units, only a default. Here the default is false. The stem
   * in the i18n prefix and template name uses underscores, while the Tez property name keeps its
   * own dashes and dots. When adding a spec, all three strings must be written out by hand.
   */
  public static final BooleanParamSpec TEZ_AM_NODE_BLACKLISTING_ENABLED =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_node_blacklisting_enabled")
          .templateName("tez_interactive_am_node_blacklisting_enabled")
          .supportedVersions("tez.am.node-blacklisting.enabled", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /*
   * In MB
   */
  public static final NumericParamSpec TEZ_AM_RESOURCE_MEMORY_MB =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_resource_memory_mb")
          .templateName("tez_interactive_am_resource_memory_mb")
          .supportedVersions("tez.am.resource.memory.mb", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(1024L)
          .build();

  /**
   * A plain count, so no units call is made. The default of 1 is written as a long literal, as
   * every NumericParamSpec default in this class is.
   */
  public static final NumericParamSpec TEZ_AM_TASK_LISTENER_THREAD_COUNT =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_task_listener_thread_count")
          .templateName("tez_interactive_am_task_listener_thread_count")
          .supportedVersions("tez.am.task.listener.thread-count", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(1L)
          .build();

  /**
   * Defaults to false, like seven of the eleven boolean specs here. The other four (grouping
   * node-local-only, lazy sorter allocation, partition stats and shuffle keep-alive) default to
   * true.
   */
  public static final BooleanParamSpec TEZ_AM_TASK_RESCHEDULE_HIGHER_PRIORITY =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.am_task_reschedule_higher_priority")
          .templateName("tez_interactive_am_task_reschedule_higher_priority")
          .supportedVersions("tez.am.task.reschedule.higher.priority", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Declared as ParamSpec<Double> rather than the builder's concrete type, as are both shuffle
   * fractions below. Without a cast, callers can reach only ParamSpec's members through these
   * fields. The default of -1.0 lies outside the 0 to 1 range of the other two fraction defaults
   * (0.6 and 0.25), so code reading this value cannot assume it is a fraction.
   */
  public static final ParamSpec<Double> TEZ_CONTAINER_MAX_JAVA_HEAP_FRACTION = DoubleParamSpec.builder()
      .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
      .i18nKeyPrefix("config.tez_interactive.container_max_java_heap_fraction")
      .templateName("tez_interactive_container_max_java_heap_fraction")
      .supportedVersions("tez.container.max.java.heap.fraction", SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(-1.0D)
      .build();

  /**
   * Boolean with default false. It carries no units and no valid-values set, only the on/off
   * default.
   */
  public static final BooleanParamSpec TEZ_DAG_RECOVERY_ENABLED =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.dag_recovery_enabled")
          .templateName("tez_interactive_dag_recovery_enabled")
          .supportedVersions("tez.dag.recovery.enabled", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * One of the four boolean specs whose default is true. Changing this default changes the
   * starting value of the tez.grouping.node.local.only entry this spec describes.
   */
  public static final BooleanParamSpec TEZ_GROUPING_NODE_LOCAL_ONLY =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.grouping_node_local_only")
          .templateName("tez_interactive_grouping_node_local_only")
          .supportedVersions("tez.grouping.node.local.only", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /*
   * ValidValues: NONE,AM,DAG,VERTEX,TASK,TASK_ATTEMPT,ALL
   */
  public static final StringEnumParamSpec TEZ_HISTORY_LOGGING_LOG_LEVEL =
      StringEnumParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.history_logging_log_level")
          .templateName("tez_interactive_history_logging_log_level")
          .supportedVersions("tez.history.logging.log.level", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue("TASK_ATTEMPT")
          .validValues(
              ImmutableSet.of("NONE", "AM", "DAG", "VERTEX", "TASK", "TASK_ATTEMPT", "ALL"))
          .build();

  /**
   * A free-form string whose default holds two comma-separated names. Unlike the
   * StringEnumParamSpec just above, it sets no validValues, so this declaration places no limit on
   * which names or separators a value may contain.
   */
  public static final StringParamSpec TEZ_HISTORY_LOGGING_TASKATTEMPT_FILTERS =
      StringParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.history_logging_taskattempt_filters")
          .templateName("tez_interactive_history_logging_taskattempt_filters")
          .supportedVersions("tez.history.logging.taskattempt-filters", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue("SERVICE_BUSY,EXTERNAL_PREEMPTION")
          .build();

  /**
   * A count of DAGs per group, so no units are set. The default is 5 and is written as a long
   * literal.
   */
  public static final NumericParamSpec TEZ_HISTORY_LOGGING_TIMELINE_NUM_DAGS_PER_GROUP =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.history_logging_timeline_num_dags_per_group")
          .templateName("tez_interactive_history_logging_timeline_num_dags_per_group")
          .supportedVersions("tez.history.logging.timeline.num-dags-per-group",
              SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(5L)
          .build();

  /**
   * Boolean with default false. Nothing in this class ties it to the io sort size declared next;
   * each spec is set on its own.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_ENABLE_FINAL_MERGE_IN_OUTPUT =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_enable_final_merge_in_output")
          .templateName("tez_interactive_runtime_enable_final_merge_in_output")
          .supportedVersions("tez.runtime.enable.final-merge.in.output",
              SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /*
   * In MB
   */
  public static final NumericParamSpec TEZ_RUNTIME_IO_SORT_MB =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_io_sort_mb")
          .templateName("tez_interactive_runtime_io_sort_mb")
          .supportedVersions("tez.runtime.io.sort.mb", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(512L)
          .build();

  /**
   * Default false. The pipelined sorter's lazy-allocation spec that follows defaults to true. The
   * two are declared independently and no check here relates them.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_PIPELINED_SHUFFLE_ENABLED =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_pipelined_shuffle_enabled")
          .templateName("tez_interactive_runtime_pipelined_shuffle_enabled")
          .supportedVersions("tez.runtime.pipelined-shuffle.enabled", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Default true. Its long property name is split over two lines inside supportedVersions purely
   * for line length; the string passed is still one literal.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_PIPELINED_SORTER_LAZY_ALLOCATE_MEMORY =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_pipelined_sorter_lazy_allocate_memory")
          .templateName("tez_interactive_runtime_pipelined_sorter_lazy_allocate_memory")
          .supportedVersions("tez.runtime.pipelined.sorter.lazy-allocate.memory",
              SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /**
   * Boolean with default true. It is one of the four boolean specs that start enabled.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_REPORT_PARTITION_STATS =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_report_partition_stats")
          .templateName("tez_interactive_runtime_report_partition_stats")
          .supportedVersions("tez.runtime.report.partition.stats", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /*
   * In milliseconds
   */
  public static final NumericParamSpec TEZ_RUNTIME_SHUFFLE_CONNECT_TIMEOUT =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_connect_timeout")
          .templateName("tez_interactive_runtime_shuffle_connect_timeout")
          .supportedVersions("tez.runtime.shuffle.connect.timeout", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(30000L)
          .build();

  /*
   * Percentage expressed in fractions
   */
  public static final ParamSpec<Double> TEZ_RUNTIME_SHUFFLE_FETCH_BUFFER_PERCENT = DoubleParamSpec.builder()
      .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
      .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_fetch_buffer_percent")
      .templateName("tez_interactive_runtime_shuffle_fetch_buffer_percent")
      .supportedVersions("tez.runtime.shuffle.fetch.buffer.percent", SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(0.6D)
      .build();

  /**
   * Default false. It sits between the two shuffle timeouts in milliseconds and the two shuffle
   * fractions. This group of shuffle specs keeps alphabetical order by field name, and the set at
   * the end follows the same order.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_SHUFFLE_FETCH_VERIFY_DISK_CHECKSUM =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_fetch_verify_disk_checksum")
          .templateName("tez_interactive_runtime_shuffle_fetch_verify_disk_checksum")
          .supportedVersions("tez.runtime.shuffle.fetch.verify-disk-checksum",
              SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /**
   * Default true. The shuffle connect and read timeout specs nearby both default to 30000 ms,
   * which is 30 seconds each.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_SHUFFLE_KEEP_ALIVE_ENABLED =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_keep_alive_enabled")
          .templateName("tez_interactive_runtime_shuffle_keep_alive_enabled")
          .supportedVersions("tez.runtime.shuffle.keep-alive.enabled", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(true)
          .build();

  /*
   * Percentage expressed in fractions
   */
  public static final ParamSpec<Double> TEZ_RUNTIME_SHUFFLE_MEMORY_LIMIT_PERCENT = DoubleParamSpec.builder()
      .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
      .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_memory_limit_percent")
      .templateName("tez_interactive_runtime_shuffle_memory_limit_percent")
      .supportedVersions("tez.runtime.shuffle.memory.limit.percent", SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(0.25D) // 25%
      .build();

  /**
   * Count of parallel shuffle copies, so no units are set. The default is 8.
   */
  public static final NumericParamSpec TEZ_RUNTIME_SHUFFLE_PARALLEL_COPIES =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_parallel_copies")
          .templateName("tez_interactive_runtime_shuffle_parallel_copies")
          .supportedVersions("tez.runtime.shuffle.parallel.copies", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(8L)
          .build();

  /*
   * In milliseconds
   */
  public static final NumericParamSpec TEZ_RUNTIME_SHUFFLE_READ_TIMEOUT =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_read_timeout")
          .templateName("tez_interactive_runtime_shuffle_read_timeout")
          .supportedVersions("tez.runtime.shuffle.read.timeout", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(30000L)
          .build();

  /**
   * Default false. The two unordered-output specs that follow mix units. The buffer size is in
   * MEGABYTES with a default of 100. The per-buffer maximum is in BYTES with a default of
   * 134217728, which is 128 × 1024 × 1024, or 128 MiB. That is numerically larger than the 100 MB
   * buffer default, so unit conversions must be done before comparing them.
   */
  public static final BooleanParamSpec TEZ_RUNTIME_SHUFFLE_SSL_ENABLE =
      BooleanParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_shuffle_ssl_enable")
          .templateName("tez_interactive_runtime_shuffle_ssl_enable")
          .supportedVersions("tez.runtime.shuffle.ssl.enable", SERVICE_VERSIONS_SINCE_CDH7)
          .defaultValue(false)
          .build();

  /*
   * In MB
   */
  public static final NumericParamSpec TEZ_RUNTIME_UNORDERED_OUTPUT_BUFFER_SIZE_MB =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_unordered_output_buffer_size_mb")
          .templateName("tez_interactive_runtime_unordered_output_buffer_size_mb")
          .supportedVersions("tez.runtime.unordered.output.buffer.size-mb",
              SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(100L)
          .build();

  /*
   * In bytes
   */
  public static final NumericParamSpec TEZ_RUNTIME_UNORDERED_OUTPUT_MAX_PER_BUFFER_SIZE_BYTES =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.runtime_unordered_output_max_per_buffer_size_bytes")
          .templateName("tez_interactive_runtime_unordered_output_max_per_buffer_size_bytes")
          .supportedVersions("tez.runtime.unordered.output.max-per-buffer.size-bytes",
              SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.BYTES)
          .defaultValue(134217728L)
          .build();

  /*
   * In seconds
   */
  public static final NumericParamSpec TEZ_SESSION_AM_DAG_SUBMIT_TIMEOUT_SECS =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.session_am_dag_submit_timeout_secs")
          .templateName("tez_interactive_session_am_dag_submit_timeout_secs")
          .supportedVersions("tez.session.am.dag.submit.timeout.secs", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.SECONDS)
          .defaultValue(1209600L)
          .build();

  /**
   * The lowercase suffix in 15000l denotes the same long value as 15000L. It is 15000 ms, or 15
   * seconds. Against the 90000 ms default of the task timeout below, 90000 / 15000 = 6 check
   * intervals fit in one timeout. The dag submit timeout above is in SECONDS: 1209600 / 86400 = 14
   * days.
   */
  public static final NumericParamSpec TEZ_TASK_HEARTBEAT_TIMEOUT_CHECK_MS =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.task_heartbeat_timeout_check_ms")
          .templateName("tez_interactive_task_heartbeat_timeout_check_ms")
          .supportedVersions("tez.task.heartbeat.timeout.check-ms", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(15000l)
          .build();

  /**
   * 90000 ms is 90 seconds, the same span as the TEZ_AM_CLIENT_HEARTBEAT_TIMEOUT_SECS default of
   * 90. That spec is in SECONDS while this one is in MILLISECONDS, so a value copied between them
   * must be scaled by 1000.
   */
  public static final NumericParamSpec TEZ_TASK_TIMEOUT_MS =
      NumericParamSpec.builder()
          .displayGroupKey(TEZ_INTERACTIVE_DISPLAY_GROUP)
          .i18nKeyPrefix("config.tez_interactive.task_timeout_ms")
          .templateName("tez_interactive_task_timeout_ms")
          .supportedVersions("tez.task.timeout-ms", SERVICE_VERSIONS_SINCE_CDH7)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(90000L)
          .build();

  /**
   * Collects all 31 specs declared above, in declaration order, which ImmutableSet.of keeps for
   * iteration. Java initializes static fields in textual order, so the set must stay below every
   * spec it lists. Placed earlier, it would see null fields, and ImmutableSet.of rejects null
   * elements with a NullPointerException during class initialization. ImmutableSet.of drops a
   * repeated element without error. A new spec must be added both as a field and to this list, or
   * it will not be part of the set.
   */
  public static final Set<ParamSpec<?>> TEZ_INTERACTIVE_PARAMS =
      ImmutableSet.of(
          TEZ_AM_AM_RM_HEARTBEAT_INTERVAL_MS_MAX,
          TEZ_AM_CLIENT_HEARTBEAT_POLL_INTERVAL_MILLIS,
          TEZ_AM_CLIENT_HEARTBEAT_TIMEOUT_SECS,
          TEZ_AM_NODE_BLACKLISTING_ENABLED,
          TEZ_AM_RESOURCE_MEMORY_MB,
          TEZ_AM_TASK_LISTENER_THREAD_COUNT,
          TEZ_AM_TASK_RESCHEDULE_HIGHER_PRIORITY,
          TEZ_CONTAINER_MAX_JAVA_HEAP_FRACTION,
          TEZ_DAG_RECOVERY_ENABLED,
          TEZ_GROUPING_NODE_LOCAL_ONLY,
          TEZ_HISTORY_LOGGING_LOG_LEVEL,
          TEZ_HISTORY_LOGGING_TASKATTEMPT_FILTERS,
          TEZ_HISTORY_LOGGING_TIMELINE_NUM_DAGS_PER_GROUP,
          TEZ_RUNTIME_ENABLE_FINAL_MERGE_IN_OUTPUT,
          TEZ_RUNTIME_IO_SORT_MB,
          TEZ_RUNTIME_PIPELINED_SHUFFLE_ENABLED,
          TEZ_RUNTIME_PIPELINED_SORTER_LAZY_ALLOCATE_MEMORY,
          TEZ_RUNTIME_REPORT_PARTITION_STATS,
          TEZ_RUNTIME_SHUFFLE_CONNECT_TIMEOUT,
          TEZ_RUNTIME_SHUFFLE_FETCH_BUFFER_PERCENT,
          TEZ_RUNTIME_SHUFFLE_FETCH_VERIFY_DISK_CHECKSUM,
          TEZ_RUNTIME_SHUFFLE_KEEP_ALIVE_ENABLED,
          TEZ_RUNTIME_SHUFFLE_MEMORY_LIMIT_PERCENT,
          TEZ_RUNTIME_SHUFFLE_PARALLEL_COPIES,
          TEZ_RUNTIME_SHUFFLE_READ_TIMEOUT,
          TEZ_RUNTIME_SHUFFLE_SSL_ENABLE,
          TEZ_RUNTIME_UNORDERED_OUTPUT_BUFFER_SIZE_MB,
          TEZ_RUNTIME_UNORDERED_OUTPUT_MAX_PER_BUFFER_SIZE_BYTES,
          TEZ_SESSION_AM_DAG_SUBMIT_TIMEOUT_SECS,
          TEZ_TASK_HEARTBEAT_TIMEOUT_CHECK_MS,
          TEZ_TASK_TIMEOUT_MS
      );
}
