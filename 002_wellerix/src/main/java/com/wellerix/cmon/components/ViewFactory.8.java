package com.wellerix.cmon.components;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {

  private final PredefinedViews views;

  /**
   * Meter metrics plotted on the per-topic view, in display order.
   */
  private static final ImmutableList<String> KAFKA_TOPIC_METRICS = ImmutableList
      .of("kafka_bytes_received", "kafka_bytes_fetched",
          "kafka_bytes_rejected", "kafka_messages_received",
          "kafka_rejected_message_batches", "kafka_fetch_request_failures");

  /**
   * Kafka service status page: the active controller chart first, then broker-wide meter and gauge
   * aggregates, then the event charts.
   */
  private View getKafkaStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major())).addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select kafka_active_controller where category = ROLE "
                            + "and roleType = KAFKA_BROKER and serviceName = $SERVICENAME "
                            + "and max(kafka_active_controller) != 0")
                    .setTitle("Active Controllers")
                    .setDescription(
                        "Shows a line for each broker that acted as an active "
                            + "controller during the charted time period. A non-zero value indicates that the "
                            + "broker was the active controller during that time. When zoomed out to non-raw data, "
                            + "fractional values may occur during transitions between active controllers.")
                    .build())
            .addPlots(
                getAggregatePlotsForCodahaleMeter("kafka_messages_received",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleMeter("kafka_bytes_received",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleMeter("kafka_bytes_fetched",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge("kafka_partitions",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge("kafka_leader_replicas",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge("kafka_offline_partitions",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge(
                    "kafka_under_replicated_partitions", "kafka_brokers",
                    subjectType))
            .addPlot(views.plots.getNormalEventsPlot(subjectType))
            .addPlot(views.plots.getScaryEventsPlot(subjectType)).build();

    return view;
  }

  /**
   * The three Ranger role pages share one layout: heap chart, committed heap, a stacked non-heap
   * chart, committed non-heap, then the common role plots for the release.
   */
  private View getRangerAdminStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major()))
            .addPlot(
                views.plots.getJavaHeapMemoryPlot("ranger_admin_memory_heap_max",
                    "ranger_admin_memory_heap_used"))
            .addPlot(
                views.plots.getSimplePlot("ranger_admin_memory_heap_committed",
                    subjectType))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select ranger_admin_memory_non_heap_max, ranger_admin_memory_non_heap_used where "
                            + "roleType = RANGER_ADMIN and serviceName = $SERVICENAME")
                    .setTitle("JVM Non Heap Memory Usage")
                    .setDescription("JVM Non Heap Memory Usage.")
                    .setChartType(Plot.ChartType.STACKAREA).build())
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_admin_memory_non_heap_committed", subjectType))
            .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
            .build();

    return view;
  }

  private View getRangerUsersyncStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major()))
            .addPlot(
                views.plots.getJavaHeapMemoryPlot(
                    "ranger_usersync_memory_heap_max",
                    "ranger_usersync_memory_heap_used"))
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_usersync_memory_heap_committed", subjectType))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select ranger_usersync_memory_non_heap_max, ranger_usersync_memory_non_heap_used "
                            + "where roleType = RANGER_USERSYNC and serviceName = $SERVICENAME")
                    .setTitle("JVM Non Heap Memory Usage")
                    .setDescription("JVM Non Heap Memory Usage.")
                    .setChartType(Plot.ChartType.STACKAREA).build())
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_usersync_memory_non_heap_committed", subjectType))
            .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
            .build();

    return view;
  }

  private View getRangerTagsyncStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major()))
            .addPlot(
                views.plots.getJavaHeapMemoryPlot(
                    "ranger_tagsync_memory_heap_max",
                    "ranger_tagsync_memory_heap_used"))
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_tagsync_memory_heap_committed", subjectType))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select ranger_tagsync_memory_non_heap_max, ranger_tagsync_memory_non_heap_used "
                            + "where roleType = RANGER_TAGSYNC and serviceName = $SERVICENAME")
                    .setTitle("JVM Non Heap Memory Usage")
                    .setDescription("JVM Non Heap Memory Usage.")
                    .setChartType(Plot.ChartType.STACKAREA).build())
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_tagsync_memory_non_heap_committed", subjectType))
            .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
            .build();

    return view;
  }

  /**
   * No plots are added, so this page shows only the view's name.
   */
  private View getSpectrumScaleRoleStatusPageView(
      final SubjectType subjectType, Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major())).build();

    return view;
  }

  /**
   * Each query selects one role type, either OZONE_MANAGER or STORAGE_CONTAINER_MANAGER, so OM and
   * SCM series never share a chart.
   */
  private View getOzoneStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder().setName(
            getStatusViewName(subjectType.toString(), version.major()))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_om_num_keys " + "WHERE "
                            + "category = ROLE and roleType = OZONE_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Number of Keys Created in Ozone.")
                    .setDescription("Shows the Number of Keys Created in Ozone.")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_om_rpc_queuetime_avg_time "
                        + "WHERE "
                        + "category = ROLE and roleType = OZONE_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone Manager RPC Queue Average Time.")
                    .setDescription("Shows the RPC Queue Time Average for "
                        + "Ozone Manager")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_om_rpc_avg_processing_time "
                        + "WHERE "
                        + "category = ROLE and roleType = OZONE_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone Manager Average RPC Processing Time.")
                    .setDescription("Shows the RPC Average Processing Time for"
                        + " Ozone Manager")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_scm_rpc_queuetime_avg_time "
                        + "WHERE "
                        + "category = ROLE and roleType = STORAGE_CONTAINER_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM RPC Queue Average Time.")
                    .setDescription("Shows the RPC Queue Time Average for"
                        + " Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_scm_rpc_avg_processing_time "
                        + "WHERE "
                        + "category = ROLE and roleType = STORAGE_CONTAINER_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Average RPC Processing Time.")
                    .setDescription("Shows the RPC Average Processing Time for"
                        + " Ozone SCM")
                    .build()
            )
            .build();
    return view;
  }

  private View getOzoneManagerStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder().setName(
            getStatusViewName(subjectType.toString(), version.major()))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_om_num_buckets,ozone_om_num_volumes " +
                            "WHERE " +
                            "category = ROLE and roleType = OZONE_MANAGER and " +
                            "serviceName = $SERVICENAME "
                    )
                    .setTitle("Number of Volumes and Buckets in Ozone.")
                    .setDescription("Shows the number of volumes and buckets " +
                        "that have been created in Ozone.")
                    .build())
            .build();
    return view;
  }

  private View getOzoneStorageContainerManagerStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder().setName(
            getStatusViewName(subjectType.toString(), version.major()))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_healthy_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Healthy Nodes.")
                    .setDescription("Shows the Number of Healthy Nodes for "
                        + "Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_stale_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Stale Nodes.")
                    .setDescription("Shows the Number of Stale Nodes for "
                        + "Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_dead_nodes "
                            + "WHERE "
                            + "category = ROLE and "
                            + "roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Dead Nodes.")
                    .setDescription("Shows the Number of Dead Nodes for "
                        + "Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_decommissioning_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Decommissioning Nodes.")
                    .setDescription("Shows the Number of Decommissioning "
                        + "Nodes for Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_decommissioned_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER"
                            + " and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Decommissioned Nodes.")
                    .setDescription("Shows the Number of Decommissioned "
                        + "Nodes for Ozone SCM")
                    .build()
            )
            .build();
    return view;
  }

  /**
   * $ENTITYNAME is bound to the topic name on topic pages, which narrows each meter plot to a
   * single topic of the service.
   */
  private final String SINGLE_KAFKA_TOPIC_FILTER =
      "where category=KAFKA_TOPIC and serviceName=$SERVICENAME and kafkaTopicName=$ENTITYNAME";

  /**
   * Builds the Kafka charts library: an empty status section, a topics section with aggregate,
   * comparison and per-topic views, and an events section. The service, its subject type and the
   * KAFKA_TOPIC entity type are checked first, because a service type with no matching subject
   * type or a missing entity type would otherwise only fail during chart building.
   */
  private ChartsLibrary getKafkaChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);
    final SubjectType subjectType =
        SubjectType.fromServiceType(service.getServiceType());
    Preconditions.checkNotNull(subjectType);
    final TimeSeriesEntityType topicEntityType =
        TimeSeriesEntityType.fromString("KAFKA_TOPIC");
    Preconditions.checkNotNull(topicEntityType);

    ChartsLibrary.Builder clBuilder = new ChartsLibrary.Builder();
    clBuilder.addSingleTopicSection("status",
        new View.Builder());
    Section.Builder topicsSectionBuilder = new Section.Builder("topics");

    topicsSectionBuilder.addTopic(
        "topicAggregates",
        getKafkaBrokerTopicTotalAggregatesViewBuilder(subjectType));
    topicsSectionBuilder.addTopic("topicComparison",
        getKafkaTopicComparisonViewBuilder());
    // The entity type has to be set on this section so that the per-topic view added below can be
    // bound to an individual topic.
    topicsSectionBuilder.setEntityType(topicEntityType);
    View.Builder topicViewBuilder = new View.Builder();
    // Each metric in KAFKA_TOPIC_METRICS adds its full set of meter plots, in list order, so
    // reordering the list reorders the charts on the topic page.
    for (String metric : KAFKA_TOPIC_METRICS) {
      topicViewBuilder.addPlots(getAggregatePlotsForCodahaleMeter(metric,
          "kafka_broker_topics", SINGLE_KAFKA_TOPIC_FILTER));
    }

    topicsSectionBuilder.addEntityTypeTopic("topic", topicViewBuilder);

    clBuilder.addSection(topicsSectionBuilder.build());
    addEventsSection(clBuilder, subjectType);

    return clBuilder.build();
  }

  /**
   * Gets the view for the Kudu status page.
   */
  private View getKuduStatusPageView(final SubjectType subjectType,
      Release version) {
    // Service-level view: the histogram shows on-disk size spread across tablet servers, while the
    // other queries filter on entityName=$SERVICENAME to read the service's own rollups.
    return new View.Builder()
      .setName(getStatusViewName(subjectType.toString(), version.major()))
      .addPlot(views.plots.getSimplePlot("total_kudu_on_disk_size_across_kudu_replicas", subjectType))
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_on_disk_size_across_kudu_replicas where roleType=KUDU_TSERVER and serviceName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_on_disk_size_across_tservers.title")
        .setDescriptionResourceId("message.plot.kudu_on_disk_size_across_tservers.description")
        .setChartType(Plot.ChartType.HISTOGRAM)
        .build())
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_rows_inserted_rate_across_kudu_replicas, "
          + "total_kudu_rows_deleted_rate_across_kudu_replicas, "
          + "total_kudu_rows_updated_rate_across_kudu_replicas, "
          + "total_kudu_rows_upserted_rate_across_kudu_replicas where entityName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_workload_summary.title")
        .setDescriptionResourceId("message.plot.kudu_workload_summary.description")
        .setChartType(Plot.ChartType.STACKAREA)
        .build())
      .addPlot(new Plot.Builder()
        .setTsquery("select kudu_transaction_memory_pressure_rejections_rate + "
          + "kudu_follower_memory_pressure_rejections_rate + "
          + "kudu_leader_memory_pressure_rejections_rate where entityName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_memory_pressure.title")
        .setDescriptionResourceId("message.plot.kudu_memory_pressure.description")
        .build())
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_scanner_bytes_scanned_from_disk_rate_across_kudu_replicas, "
          + "total_kudu_scanner_bytes_returned_rate_across_kudu_replicas where entityName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_scanner_bytes.title")
        .setDescriptionResourceId("message.plot.kudu_scanner_bytes.description")
        .setChartType(Plot.ChartType.LINE)
        .build())
      .build();
  }

  /**
   * Identity format used when the metric is already at the granularity being plotted, so
   * String.format leaves the name unchanged.
   */
  private static final String NO_FORMAT = "%s";
  // e.g. kudu_flush_dms_running_across_kudu_replicas
  private static final String ACROSS_REPLICAS_FORMAT = "%s_across_kudu_replicas";
  // e.g. total_kudu_inserts_attempted_across_kudu_replicas
  private static final String TOTAL_ACROSS_REPLICAS_FORMAT = "total_%s_across_kudu_replicas";

  /**
   * $ENTITYNAME is bound to the Kudu table name on table pages, so these queries chart one table
   * only.
   */
  private static final String SINGLE_KUDU_TABLE_FILTER =
      "where category=KUDU_TABLE and serviceName=$SERVICENAME and kuduTableName=$ENTITYNAME";
  /**
   * $ENTITYNAME is bound to the tablet id here, and $ROLENAME picks the tablet server, because a
   * tablet id alone names every replica of that tablet on all servers.
   */
  private static final String SINGLE_KUDU_REPLICA_FILTER =
      "where category=KUDU_REPLICA and roleName=$ROLENAME and kuduTabletId=$ENTITYNAME";
  private static final String SERVICE_FILTER =
      "where category=SERVICE and serviceName=$SERVICENAME";
  private static final String SERVICE_TABLE_COMPARISON_FILTER =
      "where category=KUDU_TABLE and serviceName=$SERVICENAME";
  private static final String ROLE_FILTER =
      "where category=ROLE and roleName=$ROLENAME";
  private static final String ROLE_REPLICA_COMPARISON_FILTER =
      "where category=KUDU_REPLICA and roleName=$ROLENAME";
  private static final String KUDU_MASTERS_FILTER =
      "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME";

  /**
   * Gets the view builder for the Kudu Workload charts.
   * <p>Includes the reported on-disk size for the scope (e.g. table, service), the number of rows inserted, deleted,
   * updated, and upserted per second since the last sample, the rate of insertions with a duplicate key error since
   * the last sample, the number of times since the last sample clients have started new scans, and the number of
   * rows scanned and returned per second since the last update.
   */
  private View.Builder getKuduWorkloadViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    // The insert, delete, update and upsert rates are queried directly in their total rollup form
    // instead of going through the aggregate's metric format, so only the aggregate's filter
    // changes this plot. An aggregate whose filter does not select entities that carry the total
    // rollup metrics would give an empty chart.
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_on_disk_size", aggregate))
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_rows_inserted_rate_across_kudu_replicas, "
          + "total_kudu_rows_deleted_rate_across_kudu_replicas, "
          + "total_kudu_rows_updated_rate_across_kudu_replicas, "
          + "total_kudu_rows_upserted_rate_across_kudu_replicas " + aggregate.entityFilter)
        .setTitleResourceId("message.plot.kudu_workload_table.title")
        .setDescriptionResourceId("message.plot.kudu_workload_table.description")
        .setChartType(Plot.ChartType.LINE)
        .build())
      .addPlot(addReplicaMetricBasedPlot("kudu_insertions_failed_dup_key_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_scans_started_rate",aggregate))
      .addPlot(new Plot.Builder()
        .setTsquery("select kudu_scanner_rows_scanned_rate_across_kudu_replicas, "
          + "kudu_scanner_rows_returned_rate_across_kudu_replicas " + aggregate.entityFilter)
        .setTitleResourceId("message.plot.kudu_scanners_rows.title")
        .setDescriptionResourceId("message.plot.kudu_scanners_rows.description")
        .setChartType(Plot.ChartType.LINE)
        .build());
  }

  /**
   * Gets the view builder for the Kudu Performance charts.
   * <p>Includes several metrics to measure performance (e.g. memory pressure events, log append latency,
   * bytes logged).
   */
  private View.Builder getKuduPerformanceViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_transaction_memory_pressure_rejections_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_follower_memory_pressure_rejections_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_leader_memory_pressure_rejections_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_log_append_latency_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_log_bytes_logged_rate", aggregate));
  }

  /**
   * Gets the view builder for the Kudu Flush charts.
   * <p>Includes several metrics to measure flush performance (e.g. sum of time spent flushing
   * MemRowSets to disk since the last sample, sum of time spent flushing DeltaMemStores to disk since the last
   * sample, and the current number of MemRowSet and DeltaMemStore flushes).
   */
  private View.Builder getKuduFlushViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_mrs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_mrs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_dms_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_dms_running", aggregate));
  }

  /**
   * Gets the view builder for the Kudu Compaction charts.
   * <p>Includes several metrics to measure performance (e.g. sum of time spent compacting or running major or minor delta
   * compactions since the last sample, the number of currently running compactions, and the number of bloom lookups
   * and key file lookups per operation).
   */
  private View.Builder getKuduCompactionViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_compact_rs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_compact_rs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_major_compact_rs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_major_compact_rs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_minor_compact_rs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_minor_compact_rs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_bloom_lookups_per_op_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_key_file_lookups_per_op_sum_rate", aggregate));
  }

  /**
   * Pairs a metric name template with the tsquery filter that selects the entities to plot. The
   * format decides which derived metric is read: NO_FORMAT keeps the base name,
   * ACROSS_REPLICAS_FORMAT reads the per-replica statistical rollup, and
   * TOTAL_ACROSS_REPLICAS_FORMAT reads the summed rollup. For example, "kudu_flush_dms_running"
   * becomes "total_kudu_flush_dms_running_across_kudu_replicas" under TABLE_TOTAL and
   * "kudu_flush_dms_running_across_kudu_replicas" under TABLE_STATISTICAL.
   */
  private enum ReplicaAggregate {
    TABLE_TOTAL(TOTAL_ACROSS_REPLICAS_FORMAT, SINGLE_KUDU_TABLE_FILTER),
    TABLE_STATISTICAL(ACROSS_REPLICAS_FORMAT, SINGLE_KUDU_TABLE_FILTER),
    ROLE_TOTAL(TOTAL_ACROSS_REPLICAS_FORMAT, ROLE_FILTER),
    ROLE_STATISTICAL(ACROSS_REPLICAS_FORMAT, ROLE_FILTER),
    /**
     * Keeps the raw replica metric name but filters by role only, so a plot built from it shows
     * one series per replica hosted on that role instead of a rollup.
     */
    ROLE_REPLICA_COMPARISON(NO_FORMAT, ROLE_REPLICA_COMPARISON_FILTER),
    SERVICE_TOTAL(TOTAL_ACROSS_REPLICAS_FORMAT, SERVICE_FILTER),
    SERVICE_STATISTICAL(ACROSS_REPLICAS_FORMAT, SERVICE_FILTER),
    /**
     * Uses the total rollup with a filter that has no single table name, so a plot built from it
     * shows one series per Kudu table of the service for side-by-side comparison.
     */
    SERVICE_TABLE_COMPARISON(TOTAL_ACROSS_REPLICAS_FORMAT, SERVICE_TABLE_COMPARISON_FILTER),
    // Replica-level metrics, without aggregation.
    NONE(NO_FORMAT, SINGLE_KUDU_REPLICA_FILTER);

    public final String metricFormat;
    public final String entityFilter;

    /**
     * Both arguments are required because every plot built from an aggregate feeds the format to
     * String.format and appends the filter to the query; a null would fail only later, while
     * building a chart.
     */
    private ReplicaAggregate(String metricFormat, String filter) {
      Preconditions.checkNotNull(metricFormat);
      Preconditions.checkNotNull(filter);
      this.metricFormat = metricFormat;
      this.entityFilter = filter;
    }
  }

  /**
   * Shorthand for the common case: always builds a regular-throughput plot, never the
   * low-throughput variant.
   */
  private Plot addReplicaMetricBasedPlot(String baseMetric, ReplicaAggregate aggregate) {
    return addReplicaMetricBasedPlot(baseMetric, false, aggregate);
  }

  /**
   * Creates a plot based on the passed ReplicaAggregate type and metric.
   *
   * @param metric The Kudu replica metric to plot (e.g. kudu_log_bytes_logged_rate).
   * @param forceLowThroughput Whether the plot shows low throughput default samples.
   * @param aggregate The ReplicaAggregate type to appropriately format the metric and filter.
   * @return The plot.
   */
  private Plot addReplicaMetricBasedPlot(String metric, boolean forceLowThroughput, ReplicaAggregate aggregate) {
    // The metric is substituted into a format with exactly one %s, so the resulting name is the
    // metric itself, "<metric>_across_kudu_replicas" or "total_<metric>_across_kudu_replicas",
    // depending on the aggregate.
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(aggregate);
    // Low throughput is used only when explicitly requested.
    if (forceLowThroughput) {
      return views.plots.getSimpleLowThroughputPlot(String.format(aggregate.metricFormat, metric),
        aggregate.entityFilter);
    } else {
      return views.plots.getSimplePlot(String.format(aggregate.metricFormat, metric),
        aggregate.entityFilter);
    }
  }
}
