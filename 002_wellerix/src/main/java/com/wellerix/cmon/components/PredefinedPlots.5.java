package com.wellerix.cmon.components;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class PredefinedPlots {

  public Plot RESOURCE_MANAGER_CONTAINERS_RUNNING = new Plot.Builder()
      .setTsquery(
          "select total_containers_running_across_nodemanagers " +
              "where serviceName=$SERVICENAME")
      .setTitleResourceId("message.metrics.containers_running.title")
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("YARN"))
      .build();

  public Plot RESOURCE_MANAGER_CONTAINERS_FAILED = new Plot.Builder()
      .setTsquery(
          "select total_containers_failed_rate_across_nodemanagers " +
              "where serviceName=$SERVICENAME")
      .setTitleResourceId("message.metrics.containers_failed.title")
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("YARN"))
      .build();

  public Plot.Builder HDFS_CAPACITY_BUILDER = new Plot.Builder()
      .setTsquery("select dfs_capacity, dfs_capacity_used, dfs_capacity_used_non_hdfs " +
          "where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hdfs_capacity.title")
      .setDescriptionResourceId("message.plot.hdfs_capacity_for_service.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(
          ImmutableList.of(
              new Plot.MetricDetail.Builder()
                  .setMetricName("dfs_capacity")
                  .setChartType(Plot.ChartType.LINE)
                  .build()));

  // HDFS usage generic builder to reuse with different metric arguments
  public Plot.Builder getHdfsCapacityForRoleBuilder(
      String dfsCapacity,
      String dfsCapacityUsed,
      String dfsCapacityUsedNonHdfs) {
    // The first argument is used twice: as the first selected metric and as the one metric drawn
    // as a LINE. The total capacity is therefore drawn as a line over the stacked used-space
    // areas. Callers must pass the total-capacity metric first, or the wrong series is drawn as
    // the line.
    Plot.Builder ret = new Plot.Builder()
        .setTsquery(String.format(
            "select %s, %s, %s where entityName=$ROLENAME",
            dfsCapacity,
            dfsCapacityUsed,
            dfsCapacityUsedNonHdfs))
        .setTitleResourceId("message.plot.hdfs_capacity.title")
        .setDescriptionResourceId("message.plot.hdfs_capacity_for_role.description")
        .setChartType(Plot.ChartType.STACKAREA)
        .setMetricDetails(
            ImmutableList.of(
                new Plot.MetricDetail.Builder()
                    .setMetricName(dfsCapacity)
                    .setChartType(Plot.ChartType.LINE)
                    .build()));

    return ret;
  }

  /**
   * This field initializer calls an instance method while the object is still being built. That
   * only works because getHdfsCapacityForRoleBuilder reads no fields. If it ever reads another
   * field, that field must be declared above this line, because Java runs field initializers in
   * declaration order.
   */
  public Plot.Builder HDFS_CAPACITY_FOR_ROLE_BUILDER =
      getHdfsCapacityForRoleBuilder("dfs_capacity", "dfs_capacity_used", "dfs_capacity_used_non_hdfs");

  /**
   * This is local assignments as a percentage of all assignments, hence the fixed 0 to 100 axis.
   * Example: a local rate of 30 against a total rate of 40 gives 75.
   */
  public Plot IMPALA_ASSIGNMENT_LOCALITY = new Plot.Builder()
      .setTsquery("select 100 * total_local_assignments_rate_across_impalads / " +
          "total_assignments_rate_across_impalads where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.assignment_locality.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("service"))
      .build();

  /**
   * This is the per-daemon form of the service-level locality plot. The multiply by 100 comes
   * after the division here, which gives the same percentage. Example: 3 / 4 * 100 = 75.
   */
  public Plot IMPALAD_ASSIGNMENT_LOCALITY = new Plot.Builder()
      .setTsquery("select local_assignments_rate / assignments_rate * 100 " +
          "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.assignment_locality.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process", "query_processing"))
      .build();

  /**
   * The adjacent string pieces join with no separator, so each split falls inside a metric name.
   * Adding a space at a break would split one metric name into two invalid tokens.
   */
  public Plot IMPALA_FRONTEND_ACTIVE_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select total_thrift_server_beeswax_frontend_connections"
              + "_in_use_across_impalads, total_thrift_server_hiveserver2"
              + "_frontend_connections_in_use_across_impalads where "
              + "entityName=$SERVICENAME")
          .setTitleResourceId("message.plot.impala_frontend_active_"
              + "connections.title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("service"))
          .build();

  public Plot IMPALAD_FRONTEND_ACTIVE_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select thrift_server_beeswax_frontend_connections_in_use, "
              + "thrift_server_hiveserver2_frontend_connections_in_use where "
              + "entityName=$ROLENAME")
          .setTitleResourceId("message.plot.impalad_frontend_active_connections"
              + ".title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("query_processing"))
          .build();

  public Plot IMPALA_FRONTEND_TOTAL_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select total_thrift_server_beeswax_frontend_connections_"
                  + "rate_across_impalads, total_thrift_server_hiveserver2_"
                  + "frontend_connections_rate_across_impalads where entityName"
                  + "=$SERVICENAME")
          .setTitleResourceId("message.plot.impala_frontend_total_connections"
              + ".title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("service"))
          .build();

  public Plot IMPALAD_FRONTEND_TOTAL_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select thrift_server_beeswax_frontend_connections_rate, "
              + "thrift_server_hiveserver2_frontend_connections_rate where "
              + "entityName=$ROLENAME")
          .setTitleResourceId("message.plot.impalad_frontend_total_connections"
              + ".title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("query_processing"))
          .build();


  /**
   * This is the share of scan ranges missing volume ids, as a percentage. Example: a missing rate
   * of 5 against a total rate of 50 gives 10.
   */
  public Plot IMPALA_SCAN_RANGES_WITH_VOLUME_INFO = new Plot.Builder()
      .setTsquery("select total_scan_ranges_num_missing_volume_id_rate_across_impalads / total_scan_ranges_rate_across_impalads * 100 " +
          "where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.scan_ranges_missing_volume_information.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("service"))
      .build();

  public Plot IMPALAD_SCAN_RANGES_WITH_VOLUME_INFO = new Plot.Builder()
      .setTsquery("select scan_ranges_num_missing_volume_id_rate / scan_ranges_rate * 100 where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.scan_ranges_missing_volume_information.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process", "query_processing"))
      .build();

  /**
   * Only queries in state FINISHED or EXCEPTION are plotted. The log scale keeps short and very
   * long durations readable on one axis.
   */
  public Plot IMPALA_QUERY_DURATION =
      new Plot.Builder()
          .setTsquery(
              "select query_duration from IMPALA_QUERIES" +
                  " where serviceName=$SERVICENAME" +
                  " AND (query_state=FINISHED OR query_state=EXCEPTION)")
          .setTitleResourceId("message.plot.impala_query_duration.title")
          .setChartType(Plot.ChartType.LINE)
          .setScale(Plot.Scale.LOG)
          .setSections(ImmutableList.of("service"))
          .build();

  /**
   * The system and user CPU rates are added per role, so the unit is overridden to cores. Example:
   * 0.5 system plus 0.25 user is 0.75 cores.
   */
  public Plot SERVICE_ROLES_CPU_TIME = new Plot.Builder()
      .setTsquery("select cpu_system_rate + cpu_user_rate " +
          "where category=ROLE and serviceName=$SERVICENAME")
      .setUnitOverride("cores")
      .setTitleResourceId("message.plot.service.statuspage.roles_cpu_time.title")
      .setDescriptionResourceId("message.plot.service.statuspage.roles_cpu_time.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.ROLE_ENTITY_TYPE)
      .setSections(ImmutableList.of("service"))
      .build();

  /**
   * integral() turns each per-second rate into a count over the chart window. This gives the
   * number of alerts and critical events, which suits a BAR chart.
   */
  public Plot SERVICE_ROLES_SCARY_EVENTS = new Plot.Builder()
      .setTsquery("select " +
          "integral(alerts_rate), " +
          "integral(events_critical_rate) " +
          "where category=role and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.service.statuspage.scary_events.title")
      .setDescriptionResourceId("message.plot.service.statuspage.scary_events.description")
      .setChartType(Plot.ChartType.BAR)
      .setOverrideForUnitTestValidation(MonitoringTypes.ROLE_ENTITY_TYPE)
      .setSections(ImmutableList.of("service"))
      .build();


  /**
   * Both series share the denominator map_slots + reduce_slots, so their stacked sum is total slot
   * occupancy. Example: 6 occupied map slots and 4 occupied reduce slots out of 10 + 10 slots give
   * 30 and 20, stacking to 50 percent. The stack stays within the 0 to 100 axis as long as
   * occupied slots never exceed configured slots.
   */
  public Plot MAPREDUCE_SLOTS_UTILIZATION = new Plot.Builder()
      .setTsquery(
          "select " +
              "(occupied_map_slots / (map_slots + reduce_slots)) * 100, " +
              "(occupied_reduce_slots / (map_slots + reduce_slots)) * 100 " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_slots_utilization.title")
      .setUnitOverride("percent")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  public Plot MAPREDUCE_RUNNING_TASKS = new Plot.Builder()
      .setTsquery(
          "select " +
              "maps_running, " +
              "reduces_running " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_running_tasks.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  public Plot MAPREDUCE_WAITING_TASKS = new Plot.Builder()
      .setTsquery(
          "select " +
              "waiting_maps, " +
              "waiting_reduces " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_waiting_tasks.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  /**
   * integral() turns the failure rates into failed-task counts over the window.
   */
  public Plot MAPREDUCE_FAILED_TASKS = new Plot.Builder()
      .setTsquery(
          "select " +
              "integral(maps_failed_rate), " +
              "integral(reduces_failed_rate) " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_failed_tasks.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  /**
   * No chart type is set here, so whatever default Plot.Builder uses applies.
   */
  public Plot HBASE_READ_WRITE_REQUESTS = new Plot.Builder()
      .setTsquery("select total_read_requests_rate_across_regionservers, total_write_requests_rate_across_regionservers where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hbase_read_write_requests.title")
      .build();

  public Plot HBASE_RPC_WORKLOAD = new Plot.Builder()
      .setTsquery("select " +
          "total_get_rate_across_regionservers, " +
          "total_exists_rate_across_regionservers, " +
          "total_put_rate_across_regionservers, " +
          "total_check_and_put_rate_across_regionservers, " +
          "total_check_and_delete_rate_across_regionservers, " +
          "total_open_scanner_rate_across_regionservers, " +
          "total_next_rate_across_regionservers, " +
          "total_close_rate_across_regionservers, " +
          "total_delete_rate_across_regionservers, " +
          "total_lock_row_rate_across_regionservers, " +
          "total_unlock_row_rate_across_regionservers, " +
          "total_increment_rate_across_regionservers, " +
          "total_multi_rate_across_regionservers " +
          "where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hbase_rpc_workload.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .build();

  public Plot HBASE_REGION_MAINTENANCE_WORKLOAD = new Plot.Builder()
      .setTsquery("select total_compaction_rate_across_regionservers, total_flush_rate_across_regionservers where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hbase_region_maintenance_workload.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .build();

  /**
   * Each LEVELDB capacity plot selects one monitoring application's table. This is done by
   * filtering on roleType together with timeSeriesApplicationName.
   */
  public Plot LEVELDB_SMON_CAPACITY_USED_SERVICE_MONITORING = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR and " +
          "timeSeriesApplicationName = service-monitoring")
      .setTitleResourceId("message.plot.leveldb_smon_capacity_used_service_monitoring.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_capacity_used_service_monitoring.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  public Plot LEVELDB_SMON_CAPACITY_USED_IMPALA_QUERIES = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR and " +
          "timeSeriesApplicationName = impala-query-monitoring")
      .setTitleResourceId("message.plot.leveldb_smon_capacity_used_impala_queries.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_capacity_used_impala_queries.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  public Plot LEVELDB_SMON_CAPACITY_USED_YARN_APPLICATIONS = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR and " +
          "timeSeriesApplicationName = yarn-application-monitoring")
      .setTitleResourceId("message.plot.leveldb_smon_capacity_used_yarn_applications.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_capacity_used_yarn_applications.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  public Plot LEVELDB_HMON_CAPACITY_USED_HOST_MONITORING = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = HOSTMONITOR and " +
          "timeSeriesApplicationName = host-monitoring")
      .setTitleResourceId("message.plot.leveldb_hmon_capacity_used_host_monitoring.title")
      .setDescriptionResourceId("message.plot.leveldb_hmon_capacity_used_host_monitoring.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * dt() gives the change in capacity_used per unit time. This query has no
   * timeSeriesApplicationName filter, so it covers every table of the Host Monitor role.
   */
  public Plot LEVELDB_HMON_GROWTH = new Plot.Builder()
      .setTsquery("select dt(capacity_used) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = HOSTMONITOR")
      .setTitleResourceId("message.plot.leveldb_growth.title")
      .setDescriptionResourceId("message.plot.leveldb_hmon_growth.description")
      .setChartType(Plot.ChartType.LINE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * Like the Host Monitor growth plot, this covers every table of the Service Monitor role.
   */
  public Plot LEVELDB_SMON_GROWTH = new Plot.Builder()
      .setTsquery("select dt(capacity_used) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR")
      .setTitleResourceId("message.plot.leveldb_growth.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_growth.description")
      .setChartType(Plot.ChartType.LINE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * last() keeps only the latest value per table, which is why this is shown as a TABLE rather
   * than a series.
   */
  public Plot LEVELDB_HMON_DURATION_COVERED = new Plot.Builder()
      .setTsquery("select last(duration_covered) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = HOSTMONITOR")
      .setTitleResourceId("message.plot.leveldb_duration_covered.title")
      .setDescriptionResourceId("message.plot.leveldb_hmon_duration_covered.description")
      .setChartType(Plot.ChartType.TABLE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  public Plot LEVELDB_SMON_DURATION_COVERED = new Plot.Builder()
      .setTsquery("select last(duration_covered) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR")
      .setTitleResourceId("message.plot.leveldb_duration_covered.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_duration_covered.description")
      .setChartType(Plot.ChartType.TABLE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  public Plot MGMT_ENTITIES_MONITORED = new Plot.Builder()
      .setTsquery("select mgmt_entities_monitored")
      .setTitleResourceId("message.plot.mgmt_entities_monitored.title")
      .setDescriptionResourceId("message.plot.mgmt_entities_monitored.description")
      .setOverrideForUnitTestValidation(
          MonitoringTypes.SERVICEMONITOR_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE)
      .build();

  /**
   * Commas alone separate the metric names, so the missing spaces after some commas do not change
   * the query. The description argument is the humanized role type of the Oozie server.
   */
  public Plot OOZIE_SERVER_WORKLOAD_SUMMARY = new Plot.Builder()
      .setTsquery("select " +
          "oozie_v0admin_rest_call_duration_timer_rate, " +
          "oozie_v0job_rest_call_duration_timer_rate," +
          "oozie_v0jobs_rest_call_duration_timer_rate, " +
          "oozie_v1admin_rest_call_duration_timer_rate," +
          "oozie_v1job_rest_call_duration_timer_rate," +
          "oozie_v1jobs_rest_call_duration_timer_rate," +
          "oozie_v2admin_rest_call_duration_timer_rate," +
          "oozie_v2job_rest_call_duration_timer_rate," +
          "oozie_v2sla_rest_call_duration_timer_rate," +
          "oozie_version_rest_call_duration_timer_rate " +
          "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.role_rpc_workload_summary.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setSections(ImmutableList.of("process"))
      .setDescriptionResourceId("message.plot.role_rpc_workload_summary.description")
      .setDescriptionResourceArgs(ImmutableList.of(
          Humanize.humanizeRoleType(MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE
              .getAssociatedRoleType())))
      .build();

  private ImmutableList<String> SOLR_STATUS_PAGE_REQUEST_HANDLERS =
      ImmutableList.of("select", "query", "update");

  /**
   * Each key maps to a query fragment for one request-handler metric. %1$s is a positional
   * argument, so a single handler name fills every slot. For "select", requests_rate becomes
   * "total_select_requests_rate_across_solr_replicas, select_requests_rate_across_solr_replicas".
   */
  private ImmutableMap<String, String> SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS =
      ImmutableMap.of("requests_rate", "total_%1$s_requests_rate_across_solr_replicas, " +
          "%1$s_requests_rate_across_solr_replicas",
          "avg_time_per_request",
          "%1$s_avg_time_per_request_across_solr_replicas");

  private ImmutableList<String> SOLR_STATUS_PAGE_INDEX_METRICS = ImmutableList.of("index_size", "num_docs");

  /**
   * Same %1$s substitution as the handler metrics above, but each value here is a full select
   * statement. The requests_rate query also matches the SERVICE category. The avg_time_per_request
   * query does not.
   */
  private ImmutableMap<String, String> SOLR_ALL_COLLECTION_PAGE_REQUEST_HANDLER_QUERIES =
      ImmutableMap.of("requests_rate", "select total_%1$s_requests_rate_across_solr_replicas " +
          "where category = SOLR_COLLECTION OR category=SERVICE",
          "avg_time_per_request", "select %1$s_avg_time_per_request_across_solr_replicas " +
              "where category = SOLR_COLLECTION");

  private static final ImmutableList<SubjectType> RMAN_WORKER_SUBJECT_TYPES;

  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITH_DESCENDANTS;

  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS;

  /**
   * This returns a new mutable list with one LINE plot per index metric, in list order. With the
   * current list that is two plots: index_size, then num_docs.
   */
  public List<Plot> buildAllCollectionsIndexPlots() {
    List<Plot> allPlots = Lists.newArrayList();
    for (String metric : SOLR_STATUS_PAGE_INDEX_METRICS) {
      // The metric name is spliced into the metric, title and description ids. For "index_size"
      // the query selects total_index_size_across_solr_replicas and the title id is
      // message.plot.solr.all_collections_total_index_size.title. Every entry of
      // SOLR_STATUS_PAGE_INDEX_METRICS therefore needs matching message resources.
      final String metricTsQuery = "select total_" + metric + "_across_solr_replicas " +
          "where category = SOLR_COLLECTION or category = SERVICE " +
          "and serviceName = $SERVICENAME";
      Plot metricPlot = new Plot.Builder()
          .setChartType(Plot.ChartType.LINE)
          .setTitleResourceId("message.plot.solr.all_collections_total_" + metric +
              ".title")
          .setDescriptionResourceId("message.plot.solr.all_collections_total_" + metric +
              ".description")
          .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
          .setTsquery(metricTsQuery)
          .setScale(Plot.Scale.LOG)
          .build();
      allPlots.add(metricPlot);
    }

    return allPlots;
  }
}
