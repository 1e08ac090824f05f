package com.wellerix.cmon.components;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class PredefinedPlots {
// CHECKSTYLE:OFF
  private static final ImmutableList<SubjectType> RMAN_WORKER_SUBJECT_TYPES;

  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITH_DESCENDANTS;

  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS;

  /** Expression builder for RMAN CPU. */
  private static class CpuMetricExpressionBuilder implements MetricExpressionBuilder {
    @Override
    public String getMetricExpression(final SubjectType subjectType, final boolean withCgroups,
        final boolean aggregate) {
      Preconditions.checkNotNull(subjectType);

      // User and system CPU each pass through the same cgroup-aware helper so both terms follow
      // the same withCgroups and aggregate choice.
      final String cpuUserExpression = getCgroupsBasedMetricExpression(subjectType,
          MetricEnum.TOTAL_CPU_USER, withCgroups, aggregate);
      final String cpuSystemExpression = getCgroupsBasedMetricExpression(subjectType,
          MetricEnum.TOTAL_CPU_SYSTEM, withCgroups, aggregate);

      // The sum of user and system CPU is divided by the cluster's core count to give a percentage
      // of total cluster capacity; getClusterFact falls back to 1 when numCores is unknown.
      // Example: 6 core-seconds per second on 12 cores gives (6) / 12 * 100 = 50.
      return String.format("(%s + %s) / getClusterFact(numCores, 1) * 100", cpuUserExpression,
          cpuSystemExpression);
    }
  }

  /**
   * Builds the expression for any single schema metric named by a MetricEnum.
   */
  private static class GenericMetricExpressionBuilder implements MetricExpressionBuilder {
    private final MetricInfo metric;

    public GenericMetricExpressionBuilder(final MetricEnum metric) {
      // The metric is resolved once, against the schema current at construction time, not on each
      // expression call.
      this.metric = MetricSchema.getCurrentSchema().getMetricInfo(metric);
    }

    @Override
    public String getMetricExpression(final SubjectType subjectType, final boolean withCgroups,
        final boolean aggregate) {
      Preconditions.checkNotNull(subjectType);

      // withCgroups is ignored here; generic metrics always use the non-cgroup expression, so only
      // the CPU builder reacts to the cgroup flag.
      return getNonCgroupRmanMetricExpression(subjectType, metric, aggregate);
    }
  }

  /** Builds the metric expression selected for one subject type. */
  private interface MetricExpressionBuilder {
    String getMetricExpression(SubjectType subjectType, boolean withCgroups, boolean aggregate);
  }

  /**
   * Service-level CPU plot for RMAN.
   */
  public Plot getRmanServiceLevelCpuPlot(final boolean cgroupVersion,
      final RmanViewType viewType) {
    // A null viewType would otherwise fail later, when the where-clause is built.
    Preconditions.checkNotNull(viewType);

    final String selectClause = getRmanSelectClause(new CpuMetricExpressionBuilder(),
                RMAN_WORKER_SUBJECT_TYPES, cgroupVersion, /* aggregate = */true,
                /* onlyLast = */ false);
    // The y-axis is pinned to 0 to 100 because the CPU expression is already a percentage.
    return new Plot.Builder()
        .setTsquery(selectClause + " " + viewType.getServiceWhereClause(null))
        .setTitleResourceId("message.plot.rman.total.cpu")
        .setUnitOverride("percent")
        .setChartType(Plot.ChartType.STACKAREA).setYmin(0.0).setYmax(100.0)
        .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("HDFS"))
        .build();
  }

  /**
   * Service-level plot for RMAN.
   */
  public Plot getRmanServiceLevelPlot(final boolean cgroupVersion,
      final MetricEnum metricEnum,
      final RmanViewType viewType) {
    Preconditions.checkNotNull(metricEnum);
    Preconditions.checkNotNull(viewType);

    final String selectClause = getRmanSelectClause(new GenericMetricExpressionBuilder(metricEnum),
        RMAN_WORKER_SUBJECT_TYPES, cgroupVersion, /* aggregate = */true, /* onlyLast = */ false);
    // Resolved again here only to build the title key from the metric name.
    final MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricEnum);
    return new Plot.Builder()
        .setTsquery(selectClause + " " + viewType.getServiceWhereClause(null))
        .setTitleResourceId("message.plot.rman.total." + mInfo.getName())
        .setChartType(Plot.ChartType.STACKAREA)
        .build();
  }

  /**
   * Network IO for RMAN.
   */
  public Plot getRmanStatusNetworkPlot() {
    return new Plot.Builder()
        .setTsquery("select total_bytes_receive_rate_across_network_interfaces, "
            + "total_bytes_transmit_rate_across_network_interfaces where "
            + "category = CLUSTER and clusterId = $CLUSTERID")
        .setTitleResourceId("message.plot.rman.total.network_io")
        .setChartType(Plot.ChartType.STACKAREA)
        .build();
  }

  /**
   * Compute the role-level (e.g. NM, CGROUP) distribution per plot.
   */
  public Plot.Builder getRmanRoleLevelCpuPlotBuilder(final boolean cgroupVersion, final RmanViewType viewType) {
    Preconditions.checkNotNull(viewType);

    final String tsquery;
    // With cgroups, one query over the worker subject types covers all roles. Without them, the
    // subject types are split by whether they have descendants, and two queries are joined with ";
    // " so each gets its own roles where-clause.
    if (cgroupVersion) {
      final String selectClause = getRmanSelectClause(new CpuMetricExpressionBuilder(),
              RMAN_WORKER_SUBJECT_TYPES, cgroupVersion, /* aggregate = */false, /* onlyLast = */ true);
      tsquery = selectClause + viewType.getRolesWhereClause(RMAN_WORKER_SUBJECT_TYPES, null);

    } else {
      final String withoutDescendantsSelect = getRmanSelectClause(new CpuMetricExpressionBuilder(),
              RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, cgroupVersion, /* aggregate = */false, /* onlyLast = */ true);
      final String withDescendantsSelect = getRmanSelectClause(new CpuMetricExpressionBuilder(),
              RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, cgroupVersion, /* aggregate = */false, /* onlyLast = */ true);
      // The select clause is concatenated straight onto the where-clause with no space, so
      // getRolesWhereClause is expected to return text starting with a separator.
      tsquery = withoutDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, null) + "; " +
                withDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, null);
    }

    return new Plot.Builder()
        .setTsquery(tsquery)
        .setTitleResourceId("message.plot.rman.distribution.cpu")
        .setUnitOverride("percent")
        .setYmin(0.0)
        .setYmax(100.0);
  }

  /**
   * Builds the memory RSS distribution measurement.
   */
  public Plot.Builder getRmanRoleLevelMemoryPlotBuilder(final RmanViewType viewType) {
    Preconditions.checkNotNull(viewType);

    // Memory RSS is never cgroup-based, so withCgroups is fixed at false and the query is always
    // split by descendants.
    final String withoutDescendantsSelect = getRmanSelectClause(new GenericMetricExpressionBuilder(MetricEnum.MEM_RSS),
        RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, /* withCgroups = */false, /* aggregate = */false, /* onlyLast = */ true);
    final String withDescendantsSelect = getRmanSelectClause(new GenericMetricExpressionBuilder(MetricEnum.MEM_RSS),
        RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, /* withCgroups = */false, /* aggregate = */false, /* onlyLast = */ true);
    // Like the non-cgroup CPU case, the two selects are joined with "; " into one multi-query
    // tsquery.
    final String tsquery = withoutDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, null) + "; " +
                           withDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, null);

    return new Plot.Builder()
        .setTsquery(tsquery)
        .setTitleResourceId("message.plot.rman.distribution.mem_rss");
  }

  /**
   * Compute the role-level (e.g. NM, CGROUP) distribution per plot with an arbitrary
   * metric.
   */
  public Plot.Builder getRmanRoleLevelPlotBuilder(final MetricEnum metricEnum,
      final RmanViewType viewType) {
    Preconditions.checkNotNull(viewType);
    Preconditions.checkNotNull(metricEnum);
    final MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricEnum);

    // Uses the user-facing read-path name of the metric, while the title key below uses the plain
    // metric name.
    final String selectClause = "select last(" + mInfo.getNameForUserFacingReadPath() + ")";

    return new Plot.Builder()
        .setTsquery(selectClause + viewType.getRolesWhereClause(RMAN_WORKER_SUBJECT_TYPES, null))
        .setTitleResourceId("message.plot.rman.distribution." + mInfo.getName());
  }

  /**
   * The network IO per node distribution.
   */
  public Plot.Builder getRmanHostsNetworkPlotBuilder() {
    // Per-host view: last() gives one current value per host, unlike the cluster-level network
    // plot, which draws the time series.
    return new Plot.Builder()
        .setTsquery("select last(total_bytes_receive_rate_across_network_interfaces), "
                  + "last(total_bytes_transmit_rate_across_network_interfaces) "
                  + "where category = HOST and clusterId = $CLUSTERID")
                  .setTitleResourceId("message.plot.rman.total.network_io");
  }

  /**
   * Aggregate CPU and memory statistics for the cluster.
   */
  public Plot getRmanSummaryPlot() {
    // The unit override marks this plot as data only; it is not rendered as a chart.
    return new Plot.Builder()
        .setTsquery("select total_cpu_user_rate_across_hosts + total_cpu_system_rate_across_hosts, "
            + "total_cores_across_hosts, total_physical_memory_used_across_hosts, "
            + "total_physical_memory_total_across_hosts "
            + "where category = CLUSTER and clusterId = $CLUSTERID")
        .setTitle("Aggregate Statistics For Cluster")
        .setUnitOverride("not rendered as a chart")
        .build();
  }

  /**
   * Helper method for building RMAN tabular plots.
   */
  private Plot getTablePlot(final ResourceManagementServiceInfo serviceInfo,
      final boolean cgroupVersion,
      final MetricExpressionBuilder builder) {
    // The table is built for the single service given, using its associated service type in the
    // where-clause.
    Preconditions.checkNotNull(serviceInfo);

    // Tables take only the last value (onlyLast), aggregated across the worker subject types.
    final String selectQuery = getRmanSelectClause(builder, RMAN_WORKER_SUBJECT_TYPES,
        cgroupVersion, /* aggregate = */true, /* onlyLast = */ true);

    final String query = selectQuery + RmanViewType.SINGLE_SERVICE_TABLE.getServiceWhereClause(
        serviceInfo.serviceType.getAssociatedServiceType());

    return new Plot.Builder()
        .setTsquery(query)
        .setTitle("Resource Manager Table")
        .build();
  }

  /**
   * CPU utilization table plot.
   */
  public Plot getRmanCpuTablePlot(final ResourceManagementServiceInfo serviceInfo, final boolean cgroupVersion) {
    return getTablePlot(serviceInfo, cgroupVersion, new CpuMetricExpressionBuilder());
  }

  /**
   * Memory utilization table plot.
   */
  public Plot getRmanMemoryTablePlot(final ResourceManagementServiceInfo serviceInfo, final boolean cgroupVersion) {
    Preconditions.checkNotNull(serviceInfo);

    return getTablePlot(serviceInfo, cgroupVersion, new GenericMetricExpressionBuilder(MetricEnum.MEM_RSS));
  }

  /**
   * Impala service status plots. Plots gated on release are left out when version is null.
   */
  public List<Plot> buildImpalaStatusPagePlots(Release version) {
    final ImmutableList.Builder<Plot> plots = ImmutableList.builder();

    plots.add(getSimplePlot("total_num_queries_rate_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE, I18n.t("message.plot.total_num_queries_rate_across_impalads.title")));
    // The fragments-in-flight and queries-registered plots are only added for CDH 5.7.0 or later.
    if (version != null && version.atLeast(CdhReleases.CDH5_7_0)) {
      plots.add(
          getSimplePlot("impala_num_fragments_in_flight_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE, I18n.t("message.plot.impala_num_fragments_in_flight_across_impalads.title")),
          getSimplePlot("total_impala_num_queries_registered_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE, I18n.t("message.plot.total_impala_num_queries_registered_across_impalads.title"))
      );
    }
    // Health, events and query-duration plots are added for every version, after any version-gated
    // plots, so list order depends on the release.
    plots.add(
            getEntityHealthPlotBuilder(MonitoringTypes.IMPALA_SUBJECT_TYPE).build(),
            getScaryEventsPlot(MonitoringTypes.IMPALA_SUBJECT_TYPE),
            getScaryEventsPlotForRoleType(MonitoringTypes.STATESTORE_SUBJECT_TYPE),
            getScaryEventsPlotForRoleType(MonitoringTypes.CATALOGSERVER_SUBJECT_TYPE),
            getSimplePlot("alerts_rate_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE),
            getSimplePlot("events_critical_rate_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE),
            IMPALA_QUERY_DURATION
    );

    return plots.build();
  }

  /**
   * Impalad role status plots; the heap plot needs CDH 5.7.0 or later and the GC plots need CDH
   * 6.1.0 or later. A null version yields only the three base plots.
   */
  public List<Plot> buildImpaladStatusPagePlots(Release version) {
    final ImmutableList.Builder<Plot> plots = ImmutableList.builder();

    plots.add(getSimplePlot("num_queries_rate", MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    plots.add(getSimplePlot("num_fragments_rate", MonitoringTypes.IMPALAD_SUBJECT_TYPE));
    plots.add(getSimplePlot("assignments_rate", MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    if (version != null && version.atLeast(CdhReleases.CDH5_7_0)) {
      plots.add(getJavaHeapMemoryPlot("impala_jvm_heap_max_usage_bytes",
          "impala_jvm_heap_current_usage_bytes"));
    }
    if (version != null && version.atLeast(CdhReleases.CDH6_1_0)) {
      plots.addAll(getImpaladGcPlots());
    }
    return plots.build();
  }

  public List<Plot> getImpaladGcPlots() {
    final ImmutableList.Builder<Plot> plots = ImmutableList.builder();

    plots.add(getSimplePlot("impala_jvm_gc_time_rate",
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    plots.add(getSimplePlot("impala_jvm_gc_rate",
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    plots.add(getSimplePlot("impala_jvm_pause_time_rate",
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    return plots.build();
  }

  /**
   * The attribute is inserted into the query, the title key and the description key, so it must be
   * a valid IMPALA_QUERIES column and have matching resource keys.
   */
  public Plot.Builder createImpalaBestPracticePlotBuilder(String attribute) {
    Preconditions.checkNotNull(attribute);
    return new Plot.Builder()
        .setTsquery(String.format("select %s from IMPALA_QUERIES where serviceName=$SERVICENAME", attribute))
        .setTitleResourceId(String.format("impala.analysis.%s.name", attribute))
        .setDescriptionResourceId(String.format("message.plot.impala_best_practices.%s.description", attribute))
        .setChartType(Plot.ChartType.SCATTER);
  }
  /**
   * Percentage attributes get a y-range of 0 to 105, leaving headroom above 100 so values at 100
   * are not drawn on the chart edge.
   */
  public Plot.Builder createImpalaBestPracticePercentagePlotBuilder(String attribute) {
     return createImpalaBestPracticePlotBuilder(attribute)
         .setYmin(0d)
         .setYmax(105d);
  }

  /** Durations of Impala queries with missing or corrupt stats. */
  public Plot.Builder IMPALA_BEST_PRACTICE_STATS= new Plot.Builder()
      .setTsquery("select query_duration from IMPALA_QUERIES where serviceName=$SERVICENAME " +
          "and (stats_missing=true or stats_corrupt=true)")
      .setTitleResourceId("impala.analysis.stats_problems.name")
      .setDescriptionResourceId("message.plot.impala_best_practices.stats_problems.description")
      .setChartType(Plot.ChartType.SCATTER);

  /**
   * These instance fields are initialised during construction by calling instance methods of this
   * class, so they depend on createImpalaBestPracticePlotBuilder needing no other instance state.
   */
  public Plot.Builder IMPALA_BEST_PRACTICE_SMALL_FILES = createImpalaBestPracticePlotBuilder("hdfs_average_scan_range");

  public Plot.Builder IMPALA_BEST_PRACTICE_REMOTE_READ = createImpalaBestPracticePlotBuilder("hdfs_bytes_read_remote");

  public Plot.Builder IMPALA_BEST_PRACTICE_REMOTE_READ_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("hdfs_bytes_read_remote_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_SHORT_CIRCUIT_READ = createImpalaBestPracticePlotBuilder("hdfs_bytes_read_short_circuit");

  public Plot.Builder IMPALA_BEST_PRACTICE_SHORT_CIRCUIT_READ_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("hdfs_bytes_read_short_circuit_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_CLIENT_FETCH_WAIT_TIME = createImpalaBestPracticePlotBuilder("client_fetch_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_CLIENT_FETCH_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("client_fetch_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_PLANNING_WAIT_TIME = createImpalaBestPracticePlotBuilder("planning_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_PLANNING_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("planning_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_RESOURCE_RESERVATION_WAIT_TIME = createImpalaBestPracticePlotBuilder("resources_reserved_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_RESOURCE_RESERVATION_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("resources_reserved_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_STORAGE_WAIT_TIME = createImpalaBestPracticePlotBuilder("thread_storage_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_STORAGE_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("thread_storage_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_NETWORK_WAIT_TIME = createImpalaBestPracticePlotBuilder("thread_network_send_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_NETWORK_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("thread_network_send_wait_time_percentage");

  /**
   * HDFS cache usage for the datanode.
   */
  public Plot DATANODE_CACHE_USAGE =  new Plot.Builder()
      .setTsquery("select cache_used, cache_capacity where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.cache_usage.title")
      .setDescriptionResourceId("message.plot.cache_usage.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("cache_capacity")
              .setChartType(Plot.ChartType.LINE)
              .build()
      ))
      .build();

  /**
   * HDFS cache usage for pools; the cache capacity is drawn as a line.
   */
  public Plot.Builder HDFS_CACHE_POOL_USAGE = new Plot.Builder()
      .setTsquery("select total_cache_used_across_hdfs_cache_directives where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE)
          + "; select total_cache_capacity_across_datanodes where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.pool_usage.title")
      .setDescriptionResourceId("message.plot.hdfs.pool_usage.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("total_cache_capacity_across_datanodes")
              .setChartType(Plot.ChartType.LINE)
              .build()
      ));

  /**
   * greatest(..., 0) clamps the difference so pools using more than they need show 0 instead of a
   * negative stack. Example: needed 10, used 12 gives 0.
   */
  public Plot.Builder HDFS_CACHE_POOL_NEEDED_MINUS_USED = new Plot.Builder()
      .setTsquery("select greatest(total_cache_needed_across_hdfs_cache_directives - "
          + "total_cache_used_across_hdfs_cache_directives, 0) where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.pool_needed_minus_used.title")
      .setDescriptionResourceId("message.plot.hdfs.pool_needed_minus_used.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setFacetting("metricExpression");

  /**
   * HDFS cache per-directive usage.
   */
  public Plot.Builder HDFS_CACHE_DIRECTIVE_USAGE = new Plot.Builder()
      .setTsquery("select last(cache_used) where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_DIRECTIVE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.directive_usage.title")
      .setDescriptionResourceId("message.plot.hdfs.directive_usage.description")
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * HDFS cache per-directive needed minus used.
   */
  public Plot.Builder HDFS_CACHE_DIRECTIVE_NEEDED_MINUS_USED = new Plot.Builder()
      .setTsquery("select last(greatest(cache_needed - "
          + "cache_used, 0)) where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_DIRECTIVE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.directive_needed_minus_used.title")
      .setDescriptionResourceId("message.plot.hdfs.directive_needed_minus_used.description")
      .setChartType(Plot.ChartType.HISTOGRAM)
      .setFacetting("metricExpression");

// CHECKSTYLE:ON
}
