package com.wellerix.cmon.components;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.charts.Plot.ChartType;
import com.wellerix.server.web.cmf.charts.Plot.MetricDetail;
import com.google.common.collect.ImmutableList;
import org.springframework.stereotype.Component;

/**
 * Predefined chart plots for DataNode, RPC, IPC, JVM, JournalNode, NameNode, HBase RegionServer,
 * JobTracker, TaskTracker and YARN, along with the helper methods that build them.
 */
@Component
public class PredefinedPlots {

  /**
   * Both names are pasted into the query unquoted and unescaped, so they must be valid metric
   * names. checkNotNull rejects null up front; otherwise String.format would write the text "null"
   * into the query.
   */
  public Plot getDatanodeIoBlocks(String operation1, String operation2) {
    checkNotNull(operation1);
    checkNotNull(operation2);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s where entityName=$ROLENAME",
              operation1, operation2))
      .setTitleResourceId("message.plot.datanode_io_blocks.title").build();
  }

  /**
   * Instance fields are set in declaration order while the bean is constructed. Calling an
   * instance method here is fine only because the builder methods read no fields. A builder that
   * reads a field declared further down would see null.
   */
  public Plot DATANODE_IO_BLOCKS =
      getDatanodeIoBlocks("blocks_read_rate", "blocks_written_rate");

  public Plot DATANODE_CLIENT_READS = new Plot.Builder()
      .setTsquery("select reads_from_local_client_rate, reads_from_remote_client_rate " +
        "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.datanode_client_reads.title")
      .setChartType(ChartType.STACKAREA)
      .build();

  /**
   * The three sources become one stacked area each, in argument order.
   */
  public Plot getDatanodeNamenodeConnections(String source1, String source2, String source3) {
    checkNotNull(source1);
    checkNotNull(source2);
    checkNotNull(source3);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s, %s where entityName=$ROLENAME",
              source1, source2, source3))
      .setTitleResourceId("message.plot.datanode_namenode_connections.title")
      .setChartType(ChartType.STACKAREA)
      .build();
  }

  public Plot DATANODE_NAMENODE_CONNECTIONS =
      getDatanodeNamenodeConnections("datanode_namenode_connections_good",
              "datanode_namenode_connections_bad",
              "datanode_namenode_connections_unknown");

  public Plot RPC_IO = new Plot.Builder()
    .setTsquery("select rpc_received_bytes_rate, rpc_sent_bytes_rate " +
                "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.rpc_io.title")
    .setSections(ImmutableList.of("rpc"))
    .build();

  public Plot IPC_IO = new Plot.Builder()
    .setTsquery("select ipc_received_bytes_rate, ipc_sent_bytes_rate " +
                "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.ipc_io.title")
    .setSections(ImmutableList.of("ipc"))
    .build();

  public Plot RPC_AUTH_SUCCESSES = new Plot.Builder()
    .setTsquery("select integral(rpc_authentication_successes_rate), " +
               "integral(rpc_authorization_successes_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.rpc_auth_successes.title")
    .setSections(ImmutableList.of("rpc"))
    .build();

  public Plot IPC_AUTH_SUCCESSES = new Plot.Builder()
    .setTsquery("select integral(ipc_authentication_successes_rate), " +
               "integral(ipc_authorization_successes_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.ipc_auth_successes.title")
    .setSections(ImmutableList.of("ipc"))
    .build();

  public Plot RPC_AUTH_FAILURES = new Plot.Builder()
    .setTsquery("select integral(rpc_authentication_failures_rate), " +
               "integral(rpc_authorization_failures_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.rpc_auth_failures.title")
    .setSections(ImmutableList.of("rpc"))
    .build();

  public Plot IPC_AUTH_FAILURES = new Plot.Builder()
    .setTsquery("select integral(ipc_authentication_failures_rate), " +
               "integral(ipc_authorization_failures_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.ipc_auth_failures.title")
    .setSections(ImmutableList.of("ipc"))
    .build();

  /**
   * Stacked as an area, the two per-call averages add up to one combined time per call.
   */
  public Plot getRpcTotalTime(String source1, String source2) {
    checkNotNull(source1);
    checkNotNull(source2);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s where entityName=$ROLENAME", source1, source2))
      .setTitleResourceId("message.plot.rpc_total_time.title")
      .setChartType(ChartType.STACKAREA)
      .setSections(ImmutableList.of("rpc"))
      .build();
  }

  public Plot RPC_TOTAL_TIME =
      getRpcTotalTime("rpc_processing_time_avg_time", "rpc_queue_time_avg_time");

  /**
   * A single series, so the chart type is left at the builder's default.
   */
  public Plot getRpcCallQueue(String source1) {
    checkNotNull(source1);
    return new Plot.Builder()
      .setTsquery(String.format("select %s where entityName=$ROLENAME", source1))
      .setTitleResourceId("message.plot.rpc_call_queue.title")
      .build();
  }

  public Plot RPC_CALL_QUEUE = getRpcCallQueue("rpc_call_queue_length");

  /**
   * The six thread counts are stacked, so the top edge of the area is their sum. The order of the
   * arguments is the order of the stacked layers.
   */
  public Plot getJavaThreadsPlot(String attr1, String attr2, String attr3, String attr4, String
          attr5, String attr6) {
    checkNotNull(attr1);
    checkNotNull(attr2);
    checkNotNull(attr3);
    checkNotNull(attr4);
    checkNotNull(attr5);
    checkNotNull(attr6);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s, %s, %s, %s, %s where entityName=$ROLENAME",
      attr1, attr2, attr3, attr4, attr5, attr6))
      .setTitleResourceId("message.plot.jvm_threads.title")
      .setDescriptionResourceId("message.plot.jvm_threads.description")
      .setChartType(ChartType.STACKAREA)
      .setSections(ImmutableList.of("process"))
      .build();
  }

  public Plot JAVA_THREADS = getJavaThreadsPlot("jvm_blocked_threads", "jvm_new_threads",
          "jvm_runnable_threads", "jvm_terminated_threads", "jvm_timed_waiting_threads",
          "jvm_waiting_threads");

  /**
   * Order matters: the first attribute is the only one drawn as a line, over the stacked area of
   * the second. Passing the used heap first would draw it as the line and stack the maximum
   * instead.
   */
  public Plot getJavaHeapMemoryPlot(String attr1, String attr2) {
    checkNotNull(attr1);
    checkNotNull(attr2);
    return new Plot.Builder()
      .setTsquery(String
        .format("select %s, %s where entityName=$ROLENAME", attr1, attr2))
      .setTitleResourceId("message.plot.jvm_memory.title")
      .setDescriptionResourceId("message.plot.jvm_memory.description")
      .setSections(ImmutableList.of("process"))
      .setChartType(ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
        .setMetricName(attr1)
        .setChartType(ChartType.LINE)
        .build()))
      .build();
  }

  /**
   * The maximum goes first so it draws as the ceiling line above the used heap.
   */
  public Plot JAVA_HEAP_MEMORY = getJavaHeapMemoryPlot("jvm_max_memory_mb",
          "jvm_heap_used_mb");

  /**
   * The entity is a fixed name rather than $ROLENAME, and no sections are set. The unit-test
   * override names the CM server entity type, since this query does not target a role.
   */
  public Plot CM_JAVA_HEAP_MEMORY = new Plot.Builder()
    .setTsquery("select jvm_max_memory, jvm_heap_used where entityName = cloudera_manager_server")
    .setTitleResourceId("message.plot.cm_jvm_memory.title")
    .setDescriptionResourceId("message.plot.cm_jvm_memory.description")
    .setChartType(ChartType.STACKAREA)
    .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
        .setMetricName("jvm_max_memory")
        .setChartType(ChartType.LINE)
        .build()))
    .setOverrideForUnitTestValidation(MonitoringTypes.CMSERVER_ENTITY_TYPE)
    .build();

  /**
   * No chart type is set, so the three committed and used series use the default rendering and are
   * not stacked.
   */
  public Plot JAVA_MEMORY_OTHER = new Plot.Builder()
    .setTsquery("select jvm_heap_committed_mb, " +
        "jvm_non_heap_committed_mb, jvm_non_heap_used_mb where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jvm_memory_other.title")
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * The capacity is drawn as a line, so the used direct memory stacks beneath it.
   */
  public Plot JAVA_DIRECT_MEMORY = new Plot.Builder()
    .setTsquery("select jvm_direct_memory_used, jvm_direct_memory_capacity " +
        "where entityName=$ROLENAME")
    .setChartType(ChartType.STACKAREA)
    .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
        .setMetricName("jvm_direct_memory_capacity")
        .setChartType(ChartType.LINE)
        .build()))
      .setTitleResourceId("message.plot.jvm_direct_memory.title")
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * The two lag series come from different sources: one from the JournalNode, one from the
   * NameNode.
   */
  public Plot JOURNALNODE_CURRENT_LAG_TRANSACTIONS = new Plot.Builder()
    .setTsquery("select current_lag_txns_journalnode, current_lag_txns_namenode where " +
      "entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_current_lag_transactions.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  /**
   * The five percentiles are plotted side by side, not stacked, because stacking latencies would
   * add them up. The 300s and 3600s plots below differ only in the window embedded in each metric
   * name.
   */
  public Plot JOURNALNODE_SYNCS_60S = new Plot.Builder()
    .setTsquery("select syncs60s50th_percentile_latency_micros, " +
      "syncs60s75th_percentile_latency_micros, " +
      "syncs60s90th_percentile_latency_micros, " +
      "syncs60s95th_percentile_latency_micros, " +
      "syncs60s99th_percentile_latency_micros " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_syncs_60s.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  public Plot JOURNALNODE_SYNCS_300S = new Plot.Builder()
    .setTsquery("select syncs300s50th_percentile_latency_micros, " +
      "syncs300s75th_percentile_latency_micros, " +
      "syncs300s90th_percentile_latency_micros, " +
      "syncs300s95th_percentile_latency_micros, " +
      "syncs300s99th_percentile_latency_micros " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_syncs_300s.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  public Plot JOURNALNODE_SYNCS_3600S = new Plot.Builder()
    .setTsquery("select syncs3600s50th_percentile_latency_micros, " +
      "syncs3600s75th_percentile_latency_micros, " +
      "syncs3600s90th_percentile_latency_micros, " +
      "syncs3600s95th_percentile_latency_micros, " +
      "syncs3600s99th_percentile_latency_micros " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_syncs_3600s.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  /**
   * Stacking the per-operation rates makes the top edge of the area the total NameNode operation
   * rate.
   */
  public Plot NAMENODE_WORKLOAD_SUMMARY = new Plot.Builder()
    .setTsquery("select add_block_rate, complete_rate, create_rate, delete_rate, append_rate, " +
      "get_server_defaults_rate, get_block_locations_rate, get_file_info_rate, get_listing_rate " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.namenode_workload_summary.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * Live, dead and decommissioning are stacked, so the top edge of the area is the total number of
   * DataNodes the NameNode knows about.
   */
  public Plot NAMENODE_DATANODE_LIVENESS = new Plot.Builder()
    .setTsquery("select live_datanodes, dead_datanodes, decommissioning_datanodes " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.namenode_datanodes_liveness.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * The two percentages are complementary, so stacked they should fill to about 100.
   */
  public Plot NAMENODE_PERCENTAGE_SPACE_USED = new Plot.Builder()
    .setTsquery("select percent_used, percent_remaining " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.namenode_percentage_space_used.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("process"))
    .build();

  public Plot REGIONSERVER_READ_WRITE_REQUESTS = new Plot.Builder()
    .setTsquery("select read_requests_rate, write_requests_rate " +
                "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.regionserver_read_write_requests.title")
    .setSections(ImmutableList.of("table_operations"))
    .build();

  /**
   * The ratio computes used / (free + used) × 100. For example, size 30 and free 70 give 30 / 100
   * × 100 = 30 percent. The percent unit override is needed because the query returns a derived,
   * unitless number.
   */
  public Plot HBASE_REGIONSERVER_BLOCK_CACHE_CAPACITY = new Plot.Builder()
                  .setTsquery("select block_cache_size / " +
                              "(block_cache_free_size + block_cache_size) * 100 " +
                              "where entityName=$ROLENAME")
                  .setUnitOverride("percent")
                  .setTitleResourceId("message.plot.regionserver_block_cache_capacity.title")
                  .setDescriptionResourceId(
                      "message.plot.regionserver_block_cache_capacity.description")
                  .build();

  /**
   * Returns an unbuilt builder so callers can add more settings; the caller must call build(). The
   * title key embeds attr, so every attr passed needs a matching message resource. For attr "x"
   * the query selects x_min, x_75th_percentile, x_95th_percentile, x_99th_percentile and x_max.
   */
  public Plot.Builder getHBaseHistogramPlotBuilder(String attr) {
    checkNotNull(attr);
    return new Plot.Builder().
            setTsquery(String.format(
                  "select %s_min, %s_75th_percentile, %s_95th_percentile, " +
      "%s_99th_percentile, %s_max where entityName=$ROLENAME",
                  attr,
                  attr,
                  attr,
                  attr,
                  attr))
          .setTitleResourceId("message.plot.hbase_histogram." + attr + ".title");
  }

  /**
   * True filters to the current role; false covers every JOBTRACKER role in the service. Each
   * share is divided by all slots, map plus reduce. So the two stacked series together are at most
   * 100, matching the fixed 0–100 axis. For example, 6 occupied map slots and 3 occupied reduce
   * slots out of 10 + 10 give 30 and 15.
   */
  public Plot getJobTrackerSlotsUtilizationPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
          .setTsquery("select (occupied_map_slots / "
                  + "(map_slots + reduce_slots)) * 100, "
                  + "(occupied_reduce_slots / "
                  + "(map_slots + reduce_slots)) * 100 "
                  + whereClause)
      .setTitleResourceId("message.plot.jobtracker_slots_utilization.title")
      .setUnitOverride("percent")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("cluster_utilization", "jobs"))
      .build();
  }

  /**
   * Same role-or-service filter as the slots plot, with no unit override or axis bounds, because
   * these are raw counts.
   */
  public Plot getJobTrackerRunningTasksPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
        .setTsquery("select maps_running, "
                + "reduces_running "
                + whereClause)
      .setTitleResourceId("message.plot.jobtracker_running_tasks.title")
      .setChartType(ChartType.STACKAREA)
      .build();
  }

  public Plot getJobTrackerWaitingTasksPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
        .setTsquery("select waiting_maps, "
                + "waiting_reduces "
                + whereClause)
      .setTitleResourceId("message.plot.jobtracker_waiting_tasks.title")
      .setChartType(ChartType.STACKAREA)
      .build();
  }

  /**
   * integral() turns the failure rates into counts over the chart window. No chart type is set, so
   * the series are not stacked.
   */
  public Plot getJobTrackerFailedTasksPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
        .setTsquery("select integral(maps_failed_rate), "
                + "integral(reduces_failed_rate) "
                + whereClause)
      .setTitleResourceId("message.plot.jobtracker_failed_tasks.title")
      .build();
  }

  /**
   * Unlike the combined plot, this divides by map slots alone. For example, 6 occupied out of 8
   * gives 75 percent.
   */
  public Plot JOBTRACKER_MAP_SLOT_UTILIZATION = new Plot.Builder()
    .setTsquery("select occupied_map_slots / map_slots * 100 " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_map_slot_utilization.title")
    .setUnitOverride("percent")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  public Plot JOBTRACKER_MAP_SLOTS_IN_USE = new Plot.Builder()
    .setTsquery("select occupied_map_slots, reserved_map_slots where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_map_slots_in_use.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  /**
   * Divides by reduce slots alone, so this percentage ignores the map capacity.
   */
  public Plot JOBTRACKER_REDUCE_SLOT_UTILIZATION = new Plot.Builder()
    .setTsquery("select occupied_reduce_slots / reduce_slots * 100 " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_reduce_slot_utilization.title")
    .setUnitOverride("percent")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  public Plot JOBTRACKER_REDUCE_SLOTS_IN_USE = new Plot.Builder()
    .setTsquery("select occupied_reduce_slots, reserved_reduce_slots " +
        "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_reduce_slots_in_use.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  public Plot JOBTRACKER_TRACKERS = new Plot.Builder()
    .setTsquery("select trackers, trackers_blacklisted, trackers_decommissioned " +
        "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_tasktrackers.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("cluster_utilization"))
    .build();

  public Plot TASKTRACKER_CONFIGURED_SLOTS = new Plot.Builder()
    .setTsquery("select map_task_slots, reduce_task_slots where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_configured_slots.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * Each share is divided by all configured slots on the tracker, so the stacked total stays
   * within the 0–100 axis. For example, 2 running maps and 1 running reduce out of 4 + 4 slots
   * give 25 and 12.5.
   */
  public Plot TASKTRACKER_SLOTS_UTILIZATION = new Plot.Builder()
    .setTsquery("select (maps_running / "
          + "(map_task_slots + reduce_task_slots)) * 100, "
          + "(reduces_running / "
          + "(map_task_slots + reduce_task_slots)) * 100 "
          + "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_slots_utilization.title")
    .setUnitOverride("percent")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("tasks"))
    .build();

  public Plot TASKTRACKER_RUNNING_TASKS = new Plot.Builder()
    .setTsquery("select maps_running, reduces_running where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_running_tasks.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * integral() turns the two failure rates into counts over the chart window, stacked together.
   */
  public Plot TASKTRACKER_FAILED_TASKS = new Plot.Builder()
    .setTsquery("select integral(tasks_failed_ping_rate), integral(tasks_failed_timeout_rate) " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_failed_tasks.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * The metric is already a percentage, so only the axis is pinned to 0–100 and no unit override
   * is set.
   */
  public Plot TASKTRACKER_SHUFFLE_SERVER_THREAD_UTILIZATION = new Plot.Builder()
    .setTsquery("select shuffle_handler_busy_percent where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_shuffle_server_thread_utilization.title")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("shuffle_server"))
    .build();

  /**
   * Allocated / (allocated + available) × 100. For example, 12 GB allocated and 4 GB available
   * give 75 percent. This shares its title key with the ResourceManager plot below.
   */
  public Plot NODE_MANAGER_MEMORY_UTILIZATION =
      new Plot.Builder()
      .setTsquery("select (allocated_memory_gb / (allocated_memory_gb +" +
              " available_memory_gb)) * 100 " +
        "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.yarn.memory_utilization.title")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .build();

  /**
   * Filters by service and the root queue rather than by role, taking pool-level memory for the
   * whole service. The unit-test override names the YARN pool entity type to match that filter.
   */
  public Plot RESOURCE_MANAGER_MEMORY_UTILIZATION =
      new Plot.Builder()
      .setTsquery("select (allocated_memory_mb_cumulative / " +
              "(allocated_memory_mb_cumulative + available_memory_mb)) * 100 " +
        "where serviceName=$SERVICENAME and queueName=root")
      .setTitleResourceId("message.plot.yarn.memory_utilization.title")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setOverrideForUnitTestValidation(MonitoringTypes.YARN_POOL_ENTITY_TYPE)
      .build();

}
