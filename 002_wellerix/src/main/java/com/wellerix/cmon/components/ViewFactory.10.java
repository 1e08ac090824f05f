package com.wellerix.cmon.components;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.charts.Plot.ChartType;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {
  private final PredefinedViews views;

  /**
   * Builds the DataNode section: one topic per view, in the order added here. The prefix is passed
   * to every topic and must not be null.
   */
  private Section getHdfsDataNodeServiceSection(SubjectType aggregatePrefix) {
    checkNotNull(aggregatePrefix);
    Section.Builder section = new Section.Builder("hdfsServiceDataNodes");
    section.addTopic("cpu", getHdfsAggregateDataNodeCPU(aggregatePrefix));
    section.addTopic("memory", getHdfsAggregateDataNodeMemory(aggregatePrefix));
    section.addTopic("datanodeIo", getHdfsAggregateDataNodeIo(aggregatePrefix));
    section.addTopic("hdfsBlockStats", getHdfsAggregateDataNodeDataBlocks(aggregatePrefix));
    section.addTopic("datanodeCache", getHdfsAggregateDataNodeCache(aggregatePrefix));
    section.addTopic("hdfsRpcSubsystem", getHdfsAggregateDataNodeRPC(aggregatePrefix));
    section.addTopic("liveness", getHdfsAggregateDataNodeLiveness(aggregatePrefix));
    return section.build();
  }

  /**
   * These are plotted per DataNode only, with no aggregate line. CPU, memory and liveness all
   * reuse them, so a change here shows up in all three views.
   */
  private Set<String> getHdfsPauseMetrics() {
    return ImmutableSet.of("pause_time_rate", "pauses_rate");
  }

  /** CPU utilization of the DataNodes:  user, system, pauses, # threads. */
  private View.Builder getHdfsAggregateDataNodeCPU(SubjectType aggregatePrefix) {
    View.Builder ret = new View.Builder();

    // ImmutableSet keeps insertion order, so user time plots come before system time. Both are
    // forced to "cores", and each metric adds an aggregate and a per-DataNode plot, giving 4
    // plots.
    for (String metric : ImmutableSet.of("cpu_user_rate", "cpu_system_rate")) {
      addHdfsAggregateDataNodeViewPlotsForMetric(ret, metric, aggregatePrefix, "cores");
    }

    // Adds 2 pause plots after the 4 CPU plots. The thread count plot comes last, making 7 plots
    // in all.
    addHdfsPauseMetricPlots(ret);

    ret.addPlot(views.plots.buildHdfsDataNodeThreadCountPlot().build());
    return ret;
  }

  private void addHdfsPauseMetricPlots(View.Builder vb) {
    for (String metric : getHdfsPauseMetrics()) {
      vb.addPlot(views.plots.buildDataNodeBasedPlot(metric).build());
    }
  }

  /**
   * The 3 metrics give 6 plots, paired aggregate then per-DataNode. GC time and the 2 pause plots
   * follow, making 9 in all.
   */
  private View.Builder getHdfsAggregateDataNodeMemory(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("jvm_heap_used_mb", "jvm_gc_rate", "mem_rss");
    final View.Builder view = getHdfsAggregateDataNodeView(preAggs, subjectType);

    // GC time is per DataNode only. It is not in the set above, so it gets no aggregate line.
    view.addPlot(views.plots.buildDataNodeBasedPlot("jvm_gc_time_ms_rate").build());

    addHdfsPauseMetricPlots(view);

    return view;
  }

  /**
   * 10 metrics give 20 plots, in the listed order, with each metric's aggregate directly before
   * its per-DataNode plot.
   */
  private View.Builder getHdfsAggregateDataNodeIo(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("bytes_read_rate", "bytes_written_rate", "blocks_read_rate",
            "blocks_written_rate", "reads_from_local_client_rate", "reads_from_remote_client_rate",
            "writes_from_local_client_rate", "writes_from_remote_client_rate", "read_bytes_rate",
            "write_bytes_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  /**
   * blocks_read_rate and blocks_written_rate also appear in the IO view. Each view builds its own
   * plots from them.
   */
  private View.Builder getHdfsAggregateDataNodeDataBlocks(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("blocks_total", "blocks_read_rate", "blocks_written_rate",
            "blocks_removed_rate", "blocks_verified_rate", "block_verification_failures_rate",
            "fsync_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  private View.Builder getHdfsAggregateDataNodeCache(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("cache_used", "cache_reports_avg_time", "cache_reports_rate",
            "blocks_cached_rate", "blocks_uncached_rate", "num_blocks_failed_to_cache_rate",
            "num_blocks_failed_to_uncache_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  private View.Builder getHdfsAggregateDataNodeRPC(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("rpc_processing_time_avg_time", "rpc_queue_time_avg_time",
            "rpc_call_queue_length", "rpc_num_open_connections", "rpc_received_bytes_rate",
            "rpc_sent_bytes_rate", "rpc_authentication_failures_rate",
            "rpc_authorization_failures_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  /**
   * jvm_gc_rate also appears in the memory view. This view has the same shape: 6 paired plots,
   * then GC time, then 2 pause plots, 9 in all.
   */
  private View.Builder getHdfsAggregateDataNodeLiveness(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("unexpected_exits_rate", "web_metrics_collection_duration", "jvm_gc_rate");

    final View.Builder view = getHdfsAggregateDataNodeView(preAggs, subjectType);

    view.addPlot(views.plots.buildDataNodeBasedPlot("jvm_gc_time_ms_rate").build());

    addHdfsPauseMetricPlots(view);

    return view;
  }

  /**
   * Units come from each metric's own plot definition because no override is passed. An empty set
   * gives an empty builder, not an error.
   */
  private View.Builder getHdfsAggregateDataNodeView(Set<String> preAggs, SubjectType subjectType) {
    checkNotNull(preAggs);
    checkNotNull(subjectType);

    View.Builder ret = new View.Builder();
    for (String metric : preAggs) {
      addHdfsAggregateDataNodeViewPlotsForMetric(ret, metric, subjectType, null);
    }
    return ret;
  }

  /**
   * Adds the aggregate plot and the per-DataNode plot for a metric.
   *
   * @param overrideUnit
   *          if non-null, then this string is the specific units for every plot
   *          generated.
   */
  private void addHdfsAggregateDataNodeViewPlotsForMetric(View.Builder view, String metric,
      SubjectType subjectType, @Nullable String overrideUnit) {
    checkNotNull(view);
    checkNotNull(metric);
    checkNotNull(subjectType);

    Plot.Builder plotB = views.plots.buildAggregateLineFromDataNodeMetric(metric, subjectType);

    if (null != overrideUnit) {
      plotB.setUnitOverride(overrideUnit);
    }

    view.addPlot(plotB.build());

    // The builder variable is reused for a fresh plot. The override has to be applied again,
    // because it was only set on the aggregate builder.
    plotB = views.plots.buildDataNodeBasedPlot(metric);

    if (null != overrideUnit) {
      plotB.setUnitOverride(overrideUnit);
    }

    view.addPlot(plotB.build());
  }

  private View.Builder getHdfsBlockAndFileSection(SubjectType subjectType) {
    checkNotNull(subjectType);

    final View.Builder section = new View.Builder();

    // The capacity plot goes first
    section.addPlot(views.plots.HDFS_CAPACITY_BUILDER.build());

    // This is a list, not a set, because display order matters here.
    final ImmutableList<String> orderedOtherMetricIds =
        ImmutableList.of("block_capacity", "blocks_total", "blocks_with_corrupt_replicas",
            "excess_blocks", "missing_blocks", "pending_deletion_blocks",
            "pending_replication_blocks", "scheduled_replication_blocks", "under_replicated_blocks",
            "files_total");

    for (final String metric : orderedOtherMetricIds) {
      section.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }

    return section;
  }

  public View getChartsLibraryView(DbHost host, String entityName, String viewName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(viewName);

    // A view is looked up by entity name and view name only. All three arguments must be non-null.
    return getChartsLibrary(host).getView(entityName, viewName);
  }

  public View getChartsLibraryView(DbRole role, String entityName, String viewName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(role).getView(entityName, viewName);
  }

  /**
   * workloadUser is not checked and is passed on as given, including null.
   */
  public View getChartsLibraryView(DbService service, String entityName, String viewName,
      @Nullable String workloadUser) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(service, workloadUser).getView(entityName, viewName);
  }

  public View getChartsLibraryView(DbHost host, String entityName, String entityInstance,
      String viewName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityInstance);
    Preconditions.checkNotNull(viewName);

    // getEntityView takes the view name before the instance. That is the reverse of this method's
    // parameter order, so keep the arguments in this order when editing.
    return getChartsLibrary(host).getEntityView(entityName, viewName, entityInstance);
  }

  public View getChartsLibraryView(DbRole role, String entityName, String entityInstance,
      String viewName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityInstance);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(role).getEntityView(entityName, viewName, entityInstance);
  }

  public View getChartsLibraryView(DbService service, String entityName, String entityInstance,
      String viewName, @Nullable String workloadUser) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityInstance);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(service, workloadUser).getEntityView(entityName, viewName,
        entityInstance);
  }

  /**
   * Returns true for every service type not listed here, including null and unknown types, because
   * the equals calls are made on the literals.
   */
  public boolean hasNewChartsLibrary(String serviceType) {
    return !("FLUME".equals(serviceType)
          || "HBASE".equals(serviceType)
          || "IMPALA".equals(serviceType)
          || "MAPREDUCE".equals(serviceType)
          || "YARN".equals(serviceType));
  }

  public boolean hasNewChartsLibrary(DbRole dbRole) {
    Preconditions.checkNotNull(dbRole);

    // DataNodes, and RegionServers from CDH 5 on, always use the new charts library; other
    // roles follow their service type.
    if (dbRole.getRoleType().equals("DATANODE")) {
      return true;
    } else if (dbRole.getRoleType().equals("REGIONSERVER") &&
        dbRole.getService().getServiceVersion().atLeast(CdhReleases.CDH5_0_0)) {
      return true;
    } else {
      return hasNewChartsLibrary(dbRole.getService().getServiceType());
    }
  }

  /**
   * The HDFS status page holds the capacity plot, the DataNode aggregate plots, the
   * health plot and the scary events plot.
   */
  private View getHdfsStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.HDFS_CAPACITY_BUILDER.build())
        .addPlots(getHdfsAggregatesPlots())
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .build();
  }

  /**
   * DataNode aggregate metric ids shown on the HDFS status page.
   */
  private static final ImmutableList<String> HDFS_AGGREGATE_METRICS = ImmutableList.of(
      "total_bytes_read_rate_across_datanodes",
      "total_bytes_written_rate_across_datanodes",
      "total_blocks_read_rate_across_datanodes",
      "total_blocks_written_rate_across_datanodes",
      "total_xceivers_across_datanodes",
      "xceivers_across_datanodes",
      "packet_ack_round_trip_time_nanos_avg_time_across_datanodes",
      "send_data_packet_transfer_nanos_avg_time_across_datanodes",
      "send_data_packet_blocked_on_network_nanos_avg_time_across_datanodes",
      "flush_nanos_rate_across_datanodes",
      "flush_nanos_avg_time_across_datanodes",
      "alerts_rate_across_datanodes",
      "events_critical_rate_across_datanodes");

  /**
   * The hdfs aggregates.
   */
  private List<Plot> getHdfsAggregatesPlots() {
    List<Plot> ret = Lists.newArrayList();
    for (String metric :
        HDFS_AGGREGATE_METRICS) {
      ret.add(views.plots.getSimplePlot(metric, MonitoringTypes.HDFS_SUBJECT_TYPE));
    }
    return ret;
  }

  private View getSolrStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getNormalEventsPlot(subjectType))
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .addPlots(views.plots.buildSolrServicePageRequestHandlerPlots())
        .addPlots(views.plots.buildSolrServicePageIndexPlots())
        .build();
  }

  private View getAuthServiceStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getSimplePlot("auth_service_login_failures_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("auth_service_login_time_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("auth_service_slow_logins_rate", subjectType))
        .addPlot(views.plots.SERVICE_ROLES_CPU_TIME)
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .build();
  }

  /**
   * Home page plots.
   */
  public View getHomePageView() {
    final String dataNodeBytesWritten = "total_bytes_written_rate_across_datanodes";
    final String dataNodeBytesRead = "total_bytes_read_rate_across_datanodes";
    final List<Plot> plots =
        ImmutableList.of(new Plot.Builder().setTsquery(
            "select cpu_percent_across_hosts where category = CLUSTER").setTitleResourceId(
            "message.plot.landing_page_cpu.title").setYmin(Double.valueOf(0.0)).setYmax(Double.valueOf(100.0)).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_read_bytes_rate_across_disks, total_write_bytes_rate_across_disks " +
                            "where category = CLUSTER")
                    .setTitleResourceId("message.plot.landing_page_disk_io.title")
                    .setChartType(ChartType.STACKAREA).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_bytes_receive_rate_across_network_interfaces, " +
                            "total_bytes_transmit_rate_across_network_interfaces " +
                            "where category = CLUSTER")
                    .setTitleResourceId("message.plot.landing_page_network_io.title")
                    .build(),
            new Plot.Builder()
                    .setTsquery(String.format("select %s, %s where category = SERVICE and serviceType = HDFS",
                            dataNodeBytesRead, dataNodeBytesWritten))
                    .setTitleResourceId("message.plot.landing_page_hdfs_io.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("HDFS"))
                    .build(),
            new Plot.Builder()
                    .setTsquery("select total_num_queries_rate_across_impalads where category = SERVICE and serviceType = IMPALA")
                    .setTitleResourceId("message.plot.landing_page_completed_impala_queries.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("IMPALA"))
                    .build()
        );

    return new View.Builder()
        .setPlots(plots)
        .setName(views.getHomePageViewName())
        .setSuppressWarnings(true)
        .build();
  }

  /**
   * Mirrors the home page, but each query is narrowed with $CLUSTERID, which must be filled in
   * before the query runs. The CPU plot is stacked here, and a MapReduce running-jobs plot is
   * added.
   */
  public View getClusterStatusPageView() {
    final String dataNodeBytesWritten = "total_bytes_written_rate_across_datanodes";
    final String dataNodeBytesRead = "total_bytes_read_rate_across_datanodes";
    final List<Plot> plots =
        ImmutableList.of(new Plot.Builder().setTsquery(
            "select cpu_percent_across_hosts where category = CLUSTER and clusterId = $CLUSTERID").setTitleResourceId(
            "message.plot.landing_page_cpu.title").setChartType(ChartType.STACKAREA).setYmin(Double.valueOf(0.0))
            .setYmax(Double.valueOf(100.0)).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_read_bytes_rate_across_disks, total_write_bytes_rate_across_disks " +
                            "where category = CLUSTER and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_disk_io.title")
                    .setChartType(ChartType.STACKAREA).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_bytes_receive_rate_across_network_interfaces, " +
                            "total_bytes_transmit_rate_across_network_interfaces " +
                            "where category = CLUSTER and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_network_io.title")
                    .build(),
            new Plot.Builder()
                    .setTsquery(String.format("select %s, %s where category = SERVICE and serviceType = HDFS and clusterId = $CLUSTERID",
                            dataNodeBytesRead, dataNodeBytesWritten))
                    .setTitleResourceId("message.plot.landing_page_hdfs_io.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("HDFS"))
                    .build(),
            new Plot.Builder()
                    .setTsquery("select jobs_running where category = SERVICE and serviceType = MAPREDUCE and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_mapreduce_running_jobs.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("MAPREDUCE"))
                    .build(),
            new Plot.Builder()
                    .setTsquery("select total_num_queries_rate_across_impalads where category = SERVICE and serviceType = IMPALA and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_completed_impala_queries.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("IMPALA"))
                    .build()
        );

    return new View.Builder()
        .setPlots(plots)
        .setName(views.getClusterStatusPageViewName())
        .setSuppressWarnings(true)
        .build();
  }
}
