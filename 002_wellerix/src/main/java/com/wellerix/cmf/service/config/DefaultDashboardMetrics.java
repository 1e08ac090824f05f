package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Names of the metrics plotted on the default status-page charts of each service and role (as
 * defined by the predefined status-page views). These are base metric names as found in the
 * metric schema.
 */
public final class DefaultDashboardMetrics {

  private DefaultDashboardMetrics() {
  }

  /** Identifies a role type within a service type. */
  public static final class RoleKey {
    private final String service;
    private final String role;

    public RoleKey(String service, String role) {
      this.service = service;
      this.role = role;
    }

    public String getService() {
      return service;
    }

    public String getRole() {
      return role;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof RoleKey)) {
        return false;
      }
      RoleKey other = (RoleKey) o;
      return Objects.equals(service, other.service) && Objects.equals(role, other.role);
    }

    @Override
    public int hashCode() {
      return Objects.hash(service, role);
    }

    @Override
    public String toString() {
      return service + "/" + role;
    }
  }

  // Building blocks shared by many status pages. Names are base metric names: a rate is listed
  // under its counter (e.g. "cpu_user_rate" as "cpu_user") and an aggregate across roles under the
  // role metric it aggregates (e.g. "total_read_requests_rate_across_regionservers" as
  // "read_requests").

  /** The entity health plot: health_*_rate. */
  private static final ImmutableSet<String> HEALTH = ImmutableSet.of(
      "health_good", "health_concerning", "health_bad", "health_disabled", "health_unknown");

  /** The scary events plots of an entity or role type: alerts, critical and important events. */
  private static final ImmutableSet<String> SCARY_EVENTS = ImmutableSet.of(
      "alerts", "events_critical", "events_important");

  /** Role CPU and service roles CPU time plots. */
  private static final ImmutableSet<String> ROLE_CPU = ImmutableSet.of("cpu_user", "cpu_system");

  /**
   * The host plots of the common role status plots: host CPU, memory, swap rate, network
   * throughput, disk latency, disk throughput and disk IOPS.
   */
  private static final ImmutableSet<String> HOST = ImmutableSet.of(
      "cpu_user", "cpu_system", "cpu_nice", "cpu_iowait", "cpu_irq", "cpu_soft_irq", "cpu_steal",
      "swap_used", "physical_memory_used", "physical_memory_total", "physical_memory_cached",
      "physical_memory_buffers",
      "swap_out",
      "bytes_receive", "bytes_transmit",
      "service_time", "await_time", "await_read_time", "await_write_time",
      "read_bytes", "write_bytes",
      "read_ios", "write_ios");

  /** Common role status plots of a Java role: heap, threads and GC time. */
  private static final ImmutableSet<String> JAVA_ROLE = union(HEALTH, SCARY_EVENTS, ROLE_CPU, HOST,
      ImmutableSet.of("jvm_max_memory_mb", "jvm_heap_used_mb",
          "jvm_blocked_threads", "jvm_new_threads", "jvm_runnable_threads",
          "jvm_terminated_threads", "jvm_timed_waiting_threads", "jvm_waiting_threads",
          "jvm_gc_time_ms"));

  /** Common role status plots of a native role: resident memory. */
  private static final ImmutableSet<String> NATIVE_ROLE = union(HEALTH, SCARY_EVENTS, ROLE_CPU,
      HOST, ImmutableSet.of("mem_rss"));

  /** Common role status plots of Hive roles, which plot Hive's own heap, pause and thread metrics. */
  private static final ImmutableSet<String> HIVE_ROLE = union(HEALTH, SCARY_EVENTS, ROLE_CPU, HOST,
      ImmutableSet.of("hive_memory_heap_max", "hive_memory_heap_used", "hive_jvm_pause_time",
          "hive_threads_thread_count"));

  /** Service pages made of the roles' CPU time, health and events (e.g. ZooKeeper, Hive). */
  private static final ImmutableSet<String> SERVICE_ROLES_SUMMARY =
      union(ROLE_CPU, HEALTH, SCARY_EVENTS);

  @SafeVarargs
  private static ImmutableSet<String> union(Set<String>... sets) {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (Set<String> set : sets) {
      b.addAll(set);
    }
    return b.build();
  }

  private static ImmutableSet<String> with(Set<String> common, String... names) {
    return union(common, ImmutableSet.copyOf(names));
  }

  /** Service type to the metric names of its default status-page charts. */
  public static final Map<String, Set<String>> SERVICE_METRIC_NAMES =
      ImmutableMap.<String, Set<String>>builder()
          .put("HDFS", with(union(HEALTH, SCARY_EVENTS),
              "dfs_capacity", "dfs_capacity_used", "dfs_capacity_used_non_hdfs",
              "bytes_read", "bytes_written", "blocks_read", "blocks_written", "xceivers",
              "packet_ack_round_trip_time_nanos_avg_time",
              "send_data_packet_transfer_nanos_avg_time",
              "send_data_packet_blocked_on_network_nanos_avg_time",
              "flush_nanos", "flush_nanos_avg_time"))
          .put("YARN", with(union(HEALTH, SCARY_EVENTS),
              "apps_running_cumulative", "apps_failed_cumulative", "apps_killed_cumulative",
              "containers_running", "pending_containers_cumulative", "containers_failed"))
          .put("HBASE", with(union(HEALTH, SCARY_EVENTS),
              "regions", "read_requests", "write_requests"))
          .put("IMPALA", with(union(HEALTH, SCARY_EVENTS),
              "num_queries", "impala_num_fragments_in_flight", "impala_num_queries_registered"))
          .put("HIVE", with(SERVICE_ROLES_SUMMARY, "canary_duration"))
          .put("ZOOKEEPER", with(SERVICE_ROLES_SUMMARY, "canary_duration"))
          .put("KS_INDEXER", SERVICE_ROLES_SUMMARY)
          .put("FLUME", union(HEALTH, SCARY_EVENTS))
          .build();

  /** (service type, role type) to the metric names of the role's default status-page charts. */
  public static final Map<RoleKey, Set<String>> ROLE_METRIC_NAMES =
      ImmutableMap.<RoleKey, Set<String>>builder()
          .put(new RoleKey("HDFS", "NAMENODE"), with(JAVA_ROLE,
              "transactions", "transactions_since_last_checkpoint", "syncs", "syncs_avg_time",
              "rpc_num_open_connections",
              "add_block", "complete", "create", "delete", "append", "get_server_defaults",
              "get_block_locations", "get_file_info", "get_listing",
              "rpc_call_queue_length", "rpc_processing_time_avg_time", "rpc_queue_time_avg_time"))
          .put(new RoleKey("HDFS", "JOURNALNODE"), with(JAVA_ROLE,
              "lag_time_millis", "current_lag_txns_journalnode", "current_lag_txns_namenode",
              "txns_written", "bytes_written",
              "syncs60s50th_percentile_latency_micros", "syncs60s75th_percentile_latency_micros",
              "syncs60s90th_percentile_latency_micros", "syncs60s95th_percentile_latency_micros",
              "syncs60s99th_percentile_latency_micros",
              "rpc_call_queue_length", "rpc_processing_time_avg_time", "rpc_queue_time_avg_time"))
          .put(new RoleKey("YARN", "RESOURCEMANAGER"), with(JAVA_ROLE,
              "apps_running_cumulative", "allocated_memory_mb_cumulative", "available_memory_mb",
              "containers_running", "pending_containers_cumulative", "apps_failed_cumulative",
              "apps_killed_cumulative", "containers_failed"))
          .put(new RoleKey("YARN", "NODEMANAGER"), with(JAVA_ROLE,
              "allocated_memory_gb", "available_memory_gb",
              "containers_running", "containers_failed", "containers_completed"))
          .put(new RoleKey("HBASE", "MASTER"), with(JAVA_ROLE, "cluster_requests"))
          .put(new RoleKey("HBASE", "REGIONSERVER"), with(JAVA_ROLE,
              "regions", "read_requests", "write_requests", "compaction_queue_size",
              "flush_queue_size"))
          .put(new RoleKey("IMPALA", "IMPALAD"), ImmutableSet.of(
              "num_queries", "num_fragments", "assignments",
              "impala_jvm_heap_max_usage_bytes", "impala_jvm_heap_current_usage_bytes",
              "impala_jvm_gc_time", "impala_jvm_gc", "impala_jvm_pause_time"))
          .put(new RoleKey("HIVE", "HIVEMETASTORE"), with(HIVE_ROLE,
              "hive_open_connections", "canary_duration"))
          .put(new RoleKey("HIVE", "HIVESERVER2"), with(HIVE_ROLE,
              "hive_open_connections", "hive_open_operations", "hive_waiting_compile_ops"))
          .put(new RoleKey("IMPALA", "STATESTORE"), with(NATIVE_ROLE, "statestore_live_backends"))
          .put(new RoleKey("ZOOKEEPER", "SERVER"), with(JAVA_ROLE,
              "open_connections", "outstanding_requests", "average_request_latency",
              "min_request_latency", "max_request_latency", "packets_receive",
              "packets_transmit"))
          .put(new RoleKey("FLUME", "AGENT"), with(JAVA_ROLE, "channel_size", "channel_capacity"))
          .build();

  /** Never null; empty for service types without default charts. */
  public static Set<String> getServiceMetricNames(String serviceType) {
    Set<String> names = SERVICE_METRIC_NAMES.get(serviceType);
    return names == null ? ImmutableSet.of() : names;
  }

  /** Never null; empty for role types without default charts. */
  public static Set<String> getRoleMetricNames(String serviceType, String roleType) {
    Set<String> names = ROLE_METRIC_NAMES.get(new RoleKey(serviceType, roleType));
    return names == null ? ImmutableSet.of() : names;
  }
}
