package com.wellerix.cmon.firehose;

import com.google.common.collect.ImmutableList;

/**
 * Defaults of the monitoring's work tracking: the Impala query states and types, the attributes
 * that the Impala query and YARN application pages show by default, and the polling windows of
 * the YARN application tracking.
 */
public class Constants {

  private Constants() {
  }

  /** The states an Impala query may be in. */
  public static final ImmutableList<String> DEFAULT_IMPALA_QUERY_STATES = ImmutableList.of(
      "CREATED", "INITIALIZED", "COMPILED", "RUNNING", "FINISHED", "EXCEPTION");

  /** The types of Impala statements. */
  public static final ImmutableList<String> DEFAULT_IMPALA_QUERY_TYPES = ImmutableList.of(
      "QUERY", "DML", "DDL", "N/A");

  /** The attributes that the Impala queries page shows by default. */
  public static final ImmutableList<String> DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES = ImmutableList.of(
      "user", "query_duration", "query_state", "query_type", "pool", "hdfs_bytes_read",
      "memory_aggregate_peak", "thread_cpu_time");

  /** The attributes that the page of one Impala query shows by default. */
  public static final ImmutableList<String> DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES =
      ImmutableList.of(
          "admission_result", "bytes_streamed", "client_fetch_wait_time",
          "client_fetch_wait_time_percentage", "connected_user", "delegated_user",
          "hdfs_average_scan_range", "hdfs_bytes_read", "hdfs_bytes_read_local",
          "hdfs_bytes_read_local_percentage", "hdfs_bytes_read_remote",
          "hdfs_bytes_read_remote_percentage", "hdfs_bytes_read_short_circuit",
          "hdfs_bytes_read_short_circuit_percentage",
          "hdfs_scanner_average_bytes_read_per_second", "impala_version",
          "memory_aggregate_peak", "memory_per_node_peak", "network_address",
          "planning_wait_time", "planning_wait_time_percentage", "pool", "query_status",
          "resources_reserved_wait_time", "resources_reserved_wait_time_percentage",
          "session_id", "session_type", "stats_corrupt", "stats_missing", "thread_cpu_time",
          "thread_cpu_time_percentage", "thread_network_receive_wait_time",
          "thread_network_receive_wait_time_percentage", "thread_network_send_wait_time",
          "thread_network_send_wait_time_percentage", "thread_storage_wait_time",
          "thread_storage_wait_time_percentage", "thread_total_time");

  /** The attributes that the YARN applications page shows by default. */
  public static final ImmutableList<String> DEFAULT_YARN_WORKLOAD_ATTRIBUTES = ImmutableList.of(
      "user", "application_duration", "state", "pool", "name");

  /** The attributes that the page of one YARN application shows by default. */
  public static final ImmutableList<String> DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES =
      ImmutableList.of(
          "allocated_memory_seconds", "allocated_vcore_seconds", "application_duration",
          "application_tags", "hive_query_string", "mapper_class", "name", "oozie_id",
          "pig_id", "pool", "progress", "reducer_class", "state", "user");

  /** How far back the first poll of the job history server looks, in milliseconds. */
  public static final long DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW = 60L * 60 * 1000;

  /** How far back the first poll of the resource manager looks, in milliseconds. */
  public static final long DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW = 60L * 60 * 1000;

  /** How often the usage of the YARN applications is brought up to date, in milliseconds. */
  public static final long DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS = 60L * 60 * 1000;
}
