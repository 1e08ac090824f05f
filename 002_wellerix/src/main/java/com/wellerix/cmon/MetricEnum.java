/*
 * Registers MetricEnum instances in one map keyed by numeric id. Each public constant registers
 * itself through builtIn while the class initializes, so all constants are present before any
 * outside call can run. forMetric later looks ids up in the same map: it returns the registered
 * instance when the name matches, or else makes and registers a new one. An id taken by a constant
 * stays tied to that constant's name. An id first met through forMetric can be rebound to another
 * name by a later call. toString yields the name, while identity rests on the id alone.
 */
package com.wellerix.cmon;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identifies a metric by its unique id. The constants are the built-in metrics that the code
 * names, with the ids and names under which the schema resource (com/wellerix/cmon/schema.json)
 * defines them with their type, units and the entity types that report them. Metrics that are
 * not built in (from service descriptors, aggregates) get an instance from
 * {@link #forMetric(int, String)} when their {@link MetricInfo} is asked for it. Equality is by
 * id.
 */
public final class MetricEnum {

  /**
   * Must stay above the constants. Static fields initialize in text order, and builtIn writes into
   * this map, so moving it below them would leave it null when the first constant is made, and
   * class initialization would fail. Built-in and non-built-in instances share this map, and
   * nothing here removes entries, so it only grows as forMetric meets new ids.
   */
  private static final Map<Integer, MetricEnum> BY_ID =
      new ConcurrentHashMap<Integer, MetricEnum>();

  /**
   * Each constant hands its id and name to builtIn. Both are compared by forMetric, so editing
   * either changes what callers may pass. With ALERTS as id 4 and name "alerts", forMetric(4,
   * "alerts") returns ALERTS, but after renaming the constant's name that same call throws
   * IllegalArgumentException.
   */
  public static final MetricEnum ACTIVITY_NAME = builtIn(1, "activity_name");
  public static final MetricEnum ACTIVITY_STATUS = builtIn(2, "activity_status");
  public static final MetricEnum ACTIVITY_TYPE = builtIn(3, "activity_type");
  public static final MetricEnum ALERTS = builtIn(4, "alerts");
  public static final MetricEnum AMON_ACTIVITY_MONITOR_DROPS =
      builtIn(5, "amon_activity_monitor_drops");
  public static final MetricEnum AMON_ACTIVITY_MONITOR_PROCESSED =
      builtIn(6, "amon_activity_monitor_processed");
  public static final MetricEnum AMON_ACTIVITY_MONITOR_QUEUE_SIZE =
      builtIn(7, "amon_activity_monitor_queue_size");
  public static final MetricEnum AMON_ACTIVITY_TREE_DROPS = builtIn(8, "amon_activity_tree_drops");
  public static final MetricEnum AMON_ACTIVITY_TREE_PROCESSED =
      builtIn(9, "amon_activity_tree_processed");
  public static final MetricEnum AMON_ACTIVITY_TREE_QUEUE_SIZE =
      builtIn(10, "amon_activity_tree_queue_size");
  public static final MetricEnum AMON_PURGER_SERVICE_RUNS = builtIn(11, "amon_purger_service_runs");
  public static final MetricEnum AMON_PURGER_SERVICE_RUNS_WITH_EXCEPTION =
      builtIn(12, "amon_purger_service_runs_with_exception");
  public static final MetricEnum AMON_PURGER_SERVICE_SLOW_RUNS =
      builtIn(13, "amon_purger_service_slow_runs");
  /**
   * Id 184 sits between ids 13 and 14, so ids do not follow declaration order. A new constant
   * needs an id that no constant uses anywhere in the list, not just one that fits its neighbours.
   */
  public static final MetricEnum APPLICATIONS_INGESTED = builtIn(184, "applications_ingested");
  public static final MetricEnum ASSIGNMENTS_TOTAL = builtIn(14, "assignments_total");
  public static final MetricEnum ATTEMPT_STATUS = builtIn(15, "attempt_status");
  public static final MetricEnum BLOCKS_READ = builtIn(16, "blocks_read");
  public static final MetricEnum BLOCKS_TOTAL = builtIn(17, "blocks_total");
  public static final MetricEnum BLOCKS_WRITTEN = builtIn(18, "blocks_written");
  public static final MetricEnum BYTES_READ = builtIn(19, "bytes_read");
  public static final MetricEnum BYTES_RECEIVE = builtIn(20, "bytes_receive");
  public static final MetricEnum BYTES_TRANSMIT = builtIn(21, "bytes_transmit");
  public static final MetricEnum BYTES_WRITTEN = builtIn(22, "bytes_written");
  public static final MetricEnum CAPACITY_FREE = builtIn(23, "capacity_free");
  public static final MetricEnum CAPACITY_USED = builtIn(24, "capacity_used");
  public static final MetricEnum CHANNEL_CAPACITY = builtIn(25, "channel_capacity");
  public static final MetricEnum CHANNEL_SIZE = builtIn(26, "channel_size");
  public static final MetricEnum CLOCK_OFFSET = builtIn(27, "clock_offset");
  public static final MetricEnum CM_COMMAND_STORAGE_DIR_FREE_SPACE =
      builtIn(28, "cm_command_storage_dir_free_space");
  public static final MetricEnum CM_DATABASE_SIZE = builtIn(29, "cm_database_size");
  public static final MetricEnum CM_EMBEDDED_DATABASE_FREE_SPACE =
      builtIn(30, "cm_embedded_database_free_space");
  public static final MetricEnum CM_HB_SERVICE_TIME = builtIn(31, "cm_hb_service_time");
  public static final MetricEnum CM_HB_TURNAROUND_TIME = builtIn(32, "cm_hb_turnaround_time");
  public static final MetricEnum COMBINER = builtIn(33, "combiner");
  public static final MetricEnum CONNECTION_CREATED_COUNT = builtIn(34, "connection_created_count");
  public static final MetricEnum CONNECTION_FAILED_COUNT = builtIn(35, "connection_failed_count");
  public static final MetricEnum CPU_PERCENT = builtIn(36, "cpu_percent");
  public static final MetricEnum CPU_SYSTEM = builtIn(37, "cpu_system");
  public static final MetricEnum CPU_USER = builtIn(38, "cpu_user");
  public static final MetricEnum CURRENT_LAG_TXNS_JOURNALNODE =
      builtIn(39, "current_lag_txns_journalnode");
  public static final MetricEnum CURRENT_LAG_TXNS_NAMENODE =
      builtIn(40, "current_lag_txns_namenode");
  public static final MetricEnum DATANODE_NAMENODE_CONNECTIONS_BAD =
      builtIn(41, "datanode_namenode_connections_bad");
  public static final MetricEnum DATANODE_NAMENODE_CONNECTIONS_GOOD =
      builtIn(42, "datanode_namenode_connections_good");
  public static final MetricEnum DATANODE_NAMENODE_CONNECTIONS_UNKNOWN =
      builtIn(43, "datanode_namenode_connections_unknown");
  public static final MetricEnum DATA_LOCAL_MAPS = builtIn(44, "data_local_maps");
  public static final MetricEnum DELEGATION_TOKEN_IDS = builtIn(45, "delegation_token_ids");
  public static final MetricEnum DFS_CAPACITY = builtIn(46, "dfs_capacity");
  public static final MetricEnum DFS_CAPACITY_USED = builtIn(47, "dfs_capacity_used");
  public static final MetricEnum DFS_CAPACITY_USED_NON_HDFS =
      builtIn(48, "dfs_capacity_used_non_hdfs");
  public static final MetricEnum DISK_READ = builtIn(49, "disk_read");
  public static final MetricEnum DISK_WRITE = builtIn(50, "disk_write");
  public static final MetricEnum DURATION = builtIn(51, "duration");
  public static final MetricEnum EVENTS_CRITICAL = builtIn(52, "events_critical");
  public static final MetricEnum EVENTS_IMPORTANT = builtIn(53, "events_important");
  public static final MetricEnum EVENTS_INFORMATIONAL = builtIn(54, "events_informational");
  public static final MetricEnum EVENT_ACCEPTED_COUNT = builtIn(55, "event_accepted_count");
  public static final MetricEnum EVENT_COUNT = builtIn(56, "event_count");
  public static final MetricEnum EVENT_DRAIN_ATTEMPT_COUNT =
      builtIn(57, "event_drain_attempt_count");
  public static final MetricEnum EVENT_DRAIN_SUCCESS_COUNT =
      builtIn(58, "event_drain_success_count");
  public static final MetricEnum EVENT_PUBLISHER_DROP_COUNT =
      builtIn(59, "event_publisher_drop_count");
  public static final MetricEnum EVENT_PUBLISHER_EXCEPTION_COUNT =
      builtIn(60, "event_publisher_exception_count");
  public static final MetricEnum EVENT_PUBLISHER_PUSHBACK_COUNT =
      builtIn(61, "event_publisher_pushback_count");
  public static final MetricEnum EVENT_PUBLISHER_SEND_QUEUE_SIZE =
      builtIn(62, "event_publisher_send_queue_size");
  public static final MetricEnum EVENT_PUBLISHER_SENT_COUNT =
      builtIn(63, "event_publisher_sent_count");
  public static final MetricEnum EVENT_PUT_ATTEMPT_COUNT = builtIn(64, "event_put_attempt_count");
  public static final MetricEnum EVENT_PUT_SUCCESS_COUNT = builtIn(65, "event_put_success_count");
  public static final MetricEnum EVENT_RECEIVED_COUNT = builtIn(66, "event_received_count");
  public static final MetricEnum EVENT_TAKE_ATTEMPT_COUNT = builtIn(67, "event_take_attempt_count");
  public static final MetricEnum EVENT_TAKE_SUCCESS_COUNT = builtIn(68, "event_take_success_count");
  public static final MetricEnum EVENT_WRITER_DROPS = builtIn(69, "event_writer_drops");
  public static final MetricEnum EVENT_WRITER_PROCESSED = builtIn(70, "event_writer_processed");
  public static final MetricEnum EVENT_WRITER_QUEUE_SIZE = builtIn(71, "event_writer_queue_size");
  public static final MetricEnum FAIRSCHEDULER_DEMAND = builtIn(72, "fairscheduler_demand");
  public static final MetricEnum FAIRSCHEDULER_MIN_SHARE = builtIn(73, "fairscheduler_min_share");
  public static final MetricEnum FAIRSCHEDULER_RUNNING_TASKS =
      builtIn(74, "fairscheduler_running_tasks");
  public static final MetricEnum FD_MAX = builtIn(75, "fd_max");
  public static final MetricEnum FD_OPEN = builtIn(76, "fd_open");
  public static final MetricEnum FINISH_TIME = builtIn(77, "finish_time");
  public static final MetricEnum FRAME_RECEIVE_NETWORK_INTERFACE_SUM =
      builtIn(78, "frame_receive_network_interface_sum");
  public static final MetricEnum GROUP = builtIn(79, "group");
  public static final MetricEnum HDFS_READ = builtIn(80, "hdfs_read");
  public static final MetricEnum HDFS_WRITE = builtIn(81, "hdfs_write");
  public static final MetricEnum HIVE_JOB_ID = builtIn(82, "hive_job_id");
  public static final MetricEnum HMON_HOST_DROPS = builtIn(83, "hmon_host_drops");
  public static final MetricEnum HMON_HOST_PROCESSED = builtIn(84, "hmon_host_processed");
  public static final MetricEnum HMON_HOST_QUEUE_SIZE = builtIn(85, "hmon_host_queue_size");
  public static final MetricEnum HOST = builtIn(86, "host");
  public static final MetricEnum HOST_HEALTH = builtIn(87, "host_health");
  public static final MetricEnum ID = builtIn(88, "id");
  public static final MetricEnum INPUT_DIR = builtIn(89, "input_dir");
  public static final MetricEnum JVM_CPU = builtIn(90, "jvm_cpu");
  public static final MetricEnum JVM_FREE_MEMORY = builtIn(91, "jvm_free_memory");
  public static final MetricEnum JVM_GC_COUNT = builtIn(92, "jvm_gc_count");
  public static final MetricEnum JVM_GC_CPU = builtIn(93, "jvm_gc_cpu");
  public static final MetricEnum JVM_GC_TIME_MS = builtIn(94, "jvm_gc_time_ms");
  public static final MetricEnum JVM_HEAP_USED = builtIn(95, "jvm_heap_used");
  public static final MetricEnum JVM_MAX_MEMORY = builtIn(96, "jvm_max_memory");
  public static final MetricEnum JVM_TOTAL_MEMORY = builtIn(97, "jvm_total_memory");
  public static final MetricEnum KAISER_HEALTH = builtIn(98, "kaiser_health");
  public static final MetricEnum KDC_SERVER_LOGIN_TIME = builtIn(99, "kdc_server_login_time");
  public static final MetricEnum LAG_TIME_MILLIS = builtIn(100, "lag_time_millis");
  public static final MetricEnum LDAP_SERVER_LOGIN_TIME = builtIn(101, "ldap_server_login_time");
  public static final MetricEnum LOAD_1 = builtIn(102, "load_1");
  public static final MetricEnum LOAD_15 = builtIn(103, "load_15");
  public static final MetricEnum LOAD_5 = builtIn(104, "load_5");
  public static final MetricEnum LOCAL_ASSIGNMENTS_TOTAL = builtIn(105, "local_assignments_total");
  public static final MetricEnum MAPPER = builtIn(106, "mapper");
  public static final MetricEnum MAPS_RUNNING = builtIn(107, "maps_running");
  public static final MetricEnum MAP_INPUT_BYTES = builtIn(108, "map_input_bytes");
  public static final MetricEnum MAP_INPUT_RECORDS = builtIn(109, "map_input_records");
  public static final MetricEnum MAP_OUTPUT_BYTES = builtIn(110, "map_output_bytes");
  public static final MetricEnum MAP_OUTPUT_RECORDS = builtIn(111, "map_output_records");
  public static final MetricEnum MAP_PROGRESS = builtIn(112, "map_progress");
  public static final MetricEnum MAP_SLOTS = builtIn(113, "map_slots");
  public static final MetricEnum MASTER_ROLE_STATUS = builtIn(114, "master_role_status");
  public static final MetricEnum MEM_RSS = builtIn(115, "mem_rss");
  public static final MetricEnum MEM_VIRTUAL = builtIn(116, "mem_virtual");
  public static final MetricEnum MGMT_CERT_EXPIRY = builtIn(117, "mgmt_cert_expiry");
  public static final MetricEnum MGMT_TRUSTED_CERTS_EXPIRY =
      builtIn(118, "mgmt_trusted_certs_expiry");
  public static final MetricEnum MOD_TIME = builtIn(119, "mod_time");
  public static final MetricEnum NETWORK_INTERFACE_SLOW_MODE =
      builtIn(120, "network_interface_slow_mode");
  public static final MetricEnum NUM_DESIRED_MAPS = builtIn(121, "num_desired_maps");
  public static final MetricEnum NUM_DESIRED_REDUCES = builtIn(122, "num_desired_reduces");
  public static final MetricEnum OTHER_LOCAL_MAPS = builtIn(123, "other_local_maps");
  public static final MetricEnum OUTPUT_DIR = builtIn(124, "output_dir");
  public static final MetricEnum PACKETS_RECEIVE = builtIn(125, "packets_receive");
  public static final MetricEnum PACKETS_TRANSMIT = builtIn(126, "packets_transmit");
  public static final MetricEnum PARENT_ID = builtIn(127, "parent_id");
  public static final MetricEnum PHASE = builtIn(128, "phase");
  public static final MetricEnum PRIORITY = builtIn(129, "priority");
  public static final MetricEnum PROCESS_USER = builtIn(130, "process_user");
  public static final MetricEnum PROGRESS = builtIn(131, "progress");
  public static final MetricEnum QUEUED_EDITS_SIZE = builtIn(132, "queued_edits_size");
  public static final MetricEnum QUEUE_NAME = builtIn(133, "queue_name");
  /**
   * Id 183 sits between 133 and 134, another id out of declaration order.
   */
  public static final MetricEnum QUERIES_INGESTED = builtIn(183, "queries_ingested");
  public static final MetricEnum RACK_LOCAL_MAPS = builtIn(134, "rack_local_maps");
  public static final MetricEnum READ_BYTES = builtIn(135, "read_bytes");
  public static final MetricEnum READ_IOS = builtIn(136, "read_ios");
  public static final MetricEnum REDUCER = builtIn(137, "reducer");
  public static final MetricEnum REDUCES_RUNNING = builtIn(138, "reduces_running");
  public static final MetricEnum REDUCE_INPUT_GROUPS = builtIn(139, "reduce_input_groups");
  public static final MetricEnum REDUCE_INPUT_RECORDS = builtIn(140, "reduce_input_records");
  public static final MetricEnum REDUCE_OUTPUT_RECORDS = builtIn(141, "reduce_output_records");
  public static final MetricEnum REDUCE_PROGRESS = builtIn(142, "reduce_progress");
  public static final MetricEnum REDUCE_SHUFFLE_BYTES = builtIn(143, "reduce_shuffle_bytes");
  public static final MetricEnum RPC_QUEUE_TIME_AVG_TIME = builtIn(144, "rpc_queue_time_avg_time");
  public static final MetricEnum SCM_HEALTH = builtIn(145, "scm_health");
  public static final MetricEnum SCM_PROCESS_STATE = builtIn(146, "scm_process_state");
  public static final MetricEnum SCM_ROLE_STATE = builtIn(147, "scm_role_state");
  public static final MetricEnum SCM_SERVICE_STATE = builtIn(148, "scm_service_state");
  public static final MetricEnum SHUFFLE_FINISH_TIME = builtIn(149, "shuffle_finish_time");
  public static final MetricEnum SLAVE_MASTER_CONNECTIVITY =
      builtIn(150, "slave_master_connectivity");
  public static final MetricEnum SLOTS_MILLIS_MAPS = builtIn(151, "slots_millis_maps");
  public static final MetricEnum SLOTS_MILLIS_REDUCES = builtIn(152, "slots_millis_reduces");
  public static final MetricEnum SLOW_MODE = builtIn(153, "slow_mode");
  public static final MetricEnum SMON_ROLE_DROPS = builtIn(154, "smon_role_drops");
  public static final MetricEnum SMON_ROLE_PROCESSED = builtIn(155, "smon_role_processed");
  public static final MetricEnum SMON_ROLE_QUEUE_SIZE = builtIn(156, "smon_role_queue_size");
  public static final MetricEnum SORT_FINISH_TIME = builtIn(157, "sort_finish_time");
  public static final MetricEnum SPILLED_RECORDS = builtIn(158, "spilled_records");
  public static final MetricEnum SPLIT_RAW_BYTES = builtIn(159, "split_raw_bytes");
  public static final MetricEnum START_TIME = builtIn(160, "start_time");
  /**
   * SUBJECT_STATUS_1 has id 161, while the following numbered names take 180, 181 and 182. The
   * numbering in the names gives no rule for their ids.
   */
  public static final MetricEnum SUBJECT_STATUS_1 = builtIn(161, "subject_status_1");
  public static final MetricEnum SUBJECT_STATUS_2 = builtIn(180, "subject_status_2");
  public static final MetricEnum SUBJECT_STATUS_3 = builtIn(181, "subject_status_3");
  public static final MetricEnum SUBJECT_STATUS_4 = builtIn(182, "subject_status_4");
  public static final MetricEnum SUBMIT_TIME = builtIn(162, "submit_time");
  public static final MetricEnum SWAP_OUT = builtIn(163, "swap_out");
  public static final MetricEnum SYNC_STATUS = builtIn(164, "sync_status");
  public static final MetricEnum TASK_TYPE = builtIn(165, "task_type");
  public static final MetricEnum TOTAL_CPU_SYSTEM = builtIn(166, "total_cpu_system");
  public static final MetricEnum TOTAL_CPU_USER = builtIn(167, "total_cpu_user");
  public static final MetricEnum TOTAL_LAUNCHED_MAPS = builtIn(168, "total_launched_maps");
  public static final MetricEnum TOTAL_LAUNCHED_REDUCES = builtIn(169, "total_launched_reduces");
  public static final MetricEnum TT_NAME = builtIn(170, "tt_name");
  public static final MetricEnum USER = builtIn(171, "user");
  public static final MetricEnum VOLUME_FAILURES = builtIn(172, "volume_failures");
  public static final MetricEnum WEB_METRICS_COLLECTION_DURATION =
      builtIn(173, "web_metrics_collection_duration");
  public static final MetricEnum WEB_METRICS_COLLECTION_STATUS =
      builtIn(174, "web_metrics_collection_status");
  public static final MetricEnum WRITE_BYTES = builtIn(175, "write_bytes");
  public static final MetricEnum WRITE_IOS = builtIn(176, "write_ios");
  public static final MetricEnum ZK_SERVER_CONNECTION_COUNT =
      builtIn(177, "zk_server_connection_count");
  public static final MetricEnum ZK_SERVER_MAX_REQ_LATENCY =
      builtIn(178, "zk_server_max_req_latency");
  /**
   * Declared last, yet id 179 is not the highest id here; APPLICATIONS_INGESTED has 184.
   */
  public static final MetricEnum ZK_SERVER_OUTSTANDING_REQ_COUNT =
      builtIn(179, "zk_server_outstanding_req_count");

  /**
   * The key in BY_ID and the only input to equals and hashCode.
   */
  private final int uniqueMetricId;
  /**
   * Returned by toString and compared in forMetric to tell whether a registered instance is the
   * metric being asked for.
   */
  private final String name;
  /**
   * True only for instances made by builtIn. It decides whether forMetric may bind this id to a
   * different name.
   */
  private final boolean builtIn;

  /**
   * A null name throws NullPointerException here. So forMetric with a null name fails before
   * anything is registered, for an unknown id as well as for a non-built-in one.
   */
  private MetricEnum(int uniqueMetricId, String name, boolean builtIn) {
    this.uniqueMetricId = uniqueMetricId;
    this.name = Preconditions.checkNotNull(name);
    this.builtIn = builtIn;
  }

  /**
   * Called only from the constant initializers, each once, during class initialization.
   */
  private static MetricEnum builtIn(int id, String name) {
    MetricEnum m = new MetricEnum(id, name, true);
    // put returns the previous holder of the id, so a second constant given an id already in use
    // (say two constants both with 5) makes checkState throw IllegalStateException. That surfaces
    // as a failure to initialize the class, which leaves MetricEnum unusable.
    Preconditions.checkState(BY_ID.put(id, m) == null, "Duplicate metric id %s", id);
    return m;
  }

  /**
   * The metric with this id: the built-in one, or else one made for a metric that is not built
   * in. The id of a built-in metric can't be given to a metric of another name.
   */
  public static MetricEnum forMetric(int uniqueMetricId, String name) {
    // Calling this static method first completes class initialization, so every constant is
    // already in BY_ID before this lookup.
    MetricEnum m = BY_ID.get(uniqueMetricId);
    // Null means no constant and no earlier call has used this id. The checks are skipped and a
    // new instance is made below.
    if (m != null) {
      // Passes when the names match or the holder is not built in, so only a built-in holder under
      // another name is refused. forMetric(1, "x") throws here, while after forMetric(500, "a") a
      // call forMetric(500, "b") passes.
      Preconditions.checkArgument(m.name.equals(name) || !m.builtIn,
          "Metric id %s belongs to %s, not %s", uniqueMetricId, m.name, name);
      // With the same name the registered instance is reused, so repeated calls with one id and
      // name, e.g. forMetric(1, "activity_name"), return the one object ACTIVITY_NAME.
      if (m.name.equals(name)) {
        return m;
      }
    }
    // Reached for an unknown id, or for a non-built-in id under a new name, such as forMetric(500,
    // "b") after forMetric(500, "a").
    m = new MetricEnum(uniqueMetricId, name, false);
    // Replaces any non-built-in entry for the id; after the example above the map holds the "b"
    // instance. A built-in entry is never replaced: another name throws above, and the same name
    // returns above.
    BY_ID.put(uniqueMetricId, m);
    return m;
  }

  /**
   * The value this instance is keyed and compared by.
   */
  public int getUniqueMetricId() {
    return uniqueMetricId;
  }

  @Override
  public boolean equals(Object o) {
    // Names are ignored, so the "a" and "b" instances made for id 500 are equal though their names
    // differ.
    return o instanceof MetricEnum && uniqueMetricId == ((MetricEnum) o).uniqueMetricId;
  }

  @Override
  public int hashCode() {
    // The id itself, matching equals. Instances with different ids always have different hash
    // codes.
    return uniqueMetricId;
  }

  @Override
  public String toString() {
    // The name, not the id, e.g. "fd_open" for FD_OPEN. Two equal instances with different names
    // give different strings.
    return name;
  }
}
