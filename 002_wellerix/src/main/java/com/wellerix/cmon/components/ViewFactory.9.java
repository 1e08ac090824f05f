package com.wellerix.cmon.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.List;

import javax.annotation.Nullable;
import org.springframework.stereotype.Component;

/**
 * Factory capable of creating the {@link View} for requested
 * by entity's subject type and set of attributes.
 */
@Component
public class ViewFactory {

  /**
   * The order of this list sets the order in which handler plots appear, handler by handler.
   */
  public static final ImmutableList<String> SOLR_REQUEST_HANDLERS = ImmutableList.<String>of(
      "query",
      "select",
      "update",
      "csv",
      "json_update",
      "luke",
      "ping",
      "real_time_get",
      "replication",
      "show_file",
      "solr_info",
      "system_info",
      "browse",
      "default"
      );

  private final PredefinedViews views;

  // helper class for specifying the params needed for building specific metrics views
  private static class MetricParams {

    // The name of the metric
    private String metricName;

    // Unit override, if any
    private String unitOverride;

    public static MetricParams of(String metricName) {
      MetricParams params = new MetricParams();
      params.metricName = metricName;
      return params;
    }

    /**
     * A null unitOverride here acts the same as calling the one-argument form.
     */
    public static MetricParams of(String metricName, String unitOverride) {
      MetricParams params = of(metricName);
      params.unitOverride = unitOverride;
      return params;
    }

    public String getMetricName() {
      return this.metricName;
    }

    public String getUnitOverride() {
      return this.unitOverride;
    }

    public boolean hasUnitOverride() {
      return this.unitOverride != null;
    }
  }

  // helper method for Kudu charts
  private ChartsLibrary getKuduChartsLibrary(DbService service) {
    // This is reached only through getChartsLibrary, which has already resolved a non-null subject
    // type, so these checks guard direct callers. Also note that fromString may return null if the
    // KUDU_TABLE entity type is unknown.
    Preconditions.checkNotNull(service);
    SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    Preconditions.checkNotNull(subjectType);
    TimeSeriesEntityType tableEntityType = TimeSeriesEntityType.fromString("KUDU_TABLE");
    Preconditions.checkNotNull(tableEntityType);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    Section.Builder tablesSectionBuilder = new Section.Builder("tables");

    // The same metric builders are used with different aggregates. SERVICE_* aggregates roll up
    // over the whole service for the plain topics, and TABLE_* aggregates apply per table once the
    // entity type is set below.
    tablesSectionBuilder.addTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.SERVICE_TOTAL));
    tablesSectionBuilder.addTopic("tableComparison", getKuduWorkloadViewBuilder(ReplicaAggregate.SERVICE_TABLE_COMPARISON));
    tablesSectionBuilder.addTopic("performance",  getKuduPerformanceViewBuilder(ReplicaAggregate.SERVICE_STATISTICAL));
    tablesSectionBuilder.addTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.SERVICE_TOTAL));
    tablesSectionBuilder.addTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.SERVICE_TOTAL));

    // The entity type must be set before the addEntityTypeTopic calls, which describe per-table
    // pages rather than service-wide ones.
    tablesSectionBuilder.setEntityType(tableEntityType);
    tablesSectionBuilder.addEntityTypeTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.TABLE_TOTAL));
    tablesSectionBuilder.addEntityTypeTopic("skew", getKuduWorkloadViewBuilder(ReplicaAggregate.TABLE_STATISTICAL));
    tablesSectionBuilder.addEntityTypeTopic("performance",  getKuduPerformanceViewBuilder(ReplicaAggregate.TABLE_STATISTICAL));
    tablesSectionBuilder.addEntityTypeTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.TABLE_TOTAL));
    tablesSectionBuilder.addEntityTypeTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.TABLE_TOTAL));

    builder.addSection(tablesSectionBuilder.build());

    // Service-level logging
    Section.Builder loggingSectionBuilder = new Section.Builder("logging");
    // The master topic queries by role type and $SERVICENAME explicitly, while the tserver topic
    // uses prebuilt "_across_kudu_tservers" metrics that take the subject type.
    loggingSectionBuilder
        .addTopic("masterLogging", new View.Builder()
            .addPlot(views.plots.getSimplePlot("kudu_glog_error_messages_rate",
                "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME"))
            .addPlot(views.plots.getSimplePlot("kudu_glog_warning_messages_rate",
                "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME"))
            .addPlot(views.plots.getSimplePlot("kudu_glog_info_messages_rate",
                "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME"))
        )
        .addTopic("tserverLogging", new View.Builder()
            .addPlot(views.plots.getSimplePlot("total_kudu_glog_error_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("kudu_glog_error_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("total_kudu_glog_warning_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("kudu_glog_warning_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("total_kudu_glog_info_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("kudu_glog_info_messages_rate_across_kudu_tservers", subjectType))
        );
    builder.addSection(loggingSectionBuilder.build());

    // Service-level clock
    builder.addSingleTopicSection("clock", new View.Builder()
        .addPlot(views.plots.getSimplePlot("kudu_hybrid_clock_error_across_kudu_tservers", subjectType))
    );

    addEventsSection(builder, subjectType);

    return builder.build();
  }

  /**
   * The status view name uses only the major version, so all releases that share a major number
   * map to the same name.
   */
  private View getKuduMasterStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
        .build();
  }

  /**
   * Adds the "logging" section for a Kudu service/role.
   */
  public void addKuduLoggingSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    // Because this adds a single-topic section named "logging", calling it twice on one builder
    // would add the name twice.
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);

    builder.addSingleTopicSection("logging", new View.Builder()
        .addPlot(views.plots.getSimplePlot("kudu_glog_info_messages_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("kudu_glog_warning_messages_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("kudu_glog_error_messages_rate", subjectType))
    );
  }

  /**
   * Entries are lowercase RPC names that are spliced directly into metric names, so they must
   * match the emitted metric spelling exactly.
   */
  private static final ImmutableList<String> KUDU_MASTERSERVICE_RPCS = ImmutableList.<String>of(
          "ping",
          "tsheartbeat",
          "gettabletlocations",
          "createtable",
          "iscreatetabledone",
          "deletetable",
          "altertable",
          "isaltertabledone",
          "listtables",
          "gettablelocations",
          "gettableschema",
          "listtabletservers",
          "listmasters",
          "getmasterregistration"
          );

  private static final ImmutableList<String> KUDU_TABLETSEVERADMINSERVICE_RPCS = ImmutableList.<String>of(
          "createtablet",
          "deletetablet",
          "alterschema"
          );

  private static final ImmutableList<String> KUDU_CONSENSUSSERVICE_RPCS = ImmutableList.<String>of(
          "updateconsensus",
          "requestconsensusvote",
          "changeconfig",
          "getnodeinstance",
          "runleaderelection",
          "leaderstepdown",
          "getlastopid",
          "getconsensusstate"
          );

  private static final ImmutableList<String> KUDU_TABLETSERVERSERVICE_RPCS = ImmutableList.<String>of(
          "ping",
          "write",
          "scan",
          "listtablets",
          "checksum"
          );

  private static final ImmutableList<String> KUDU_GENERICSERVICE_RPCS = ImmutableList.<String>of(
          "setflag",
          "flushcoverage",
          "serverclock",
          "getstatus"
          );

  /**
   * Adds a RPC topic from a set of RPCs.
   */
  private void addKuduRPCTopic(
      Section.Builder sectionBuilder,
      String prefix,
      ImmutableList<String> rpcs,
      SubjectType subjectType) {
    Preconditions.checkNotNull(sectionBuilder);
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(rpcs);
    Preconditions.checkNotNull(subjectType);

    View.Builder viewBuilder = new View.Builder();
    for (String rpc : rpcs) {
      // Every RPC adds two plots, "rate" and "sum_rate", in that order. For example, prefix
      // "tserver_tabletserverservice" with rpc "scan" gives
      // "kudu_handler_latency_kudu_tserver_tabletserverservice_scan_rate".
      for (String stat : ImmutableList.of("rate", "sum_rate")) {
        viewBuilder.addPlot(
            views.plots.getSimplePlot(
                String.format("kudu_handler_latency_kudu_%s_%s_%s", prefix, rpc, stat),
                subjectType));
      }
    }

    // The topic is keyed by the prefix, so each prefix may be used only once per section. The same
    // RPC list can be shared between master and tserver sections because each builds its own
    // section.
    sectionBuilder.addTopic(prefix, viewBuilder);
  }

  // helper method for Kudu master charts
  private ChartsLibrary getKuduMasterChartsLibrary(SubjectType subjectType, DbRole role) {
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    addKuduLoggingSection(builder, subjectType);

    Section.Builder rpcSectionBuilder = new Section.Builder("rpc");
    addKuduRPCTopic(rpcSectionBuilder, "master_masterservice", KUDU_MASTERSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "consensus_consensusservice", KUDU_CONSENSUSSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "server_genericservice", KUDU_GENERICSERVICE_RPCS, subjectType);
    builder.addSection(rpcSectionBuilder.build());

    // These extra Kudu process metrics go into the "processResources" section key alongside the
    // default role sections.
    addDefaultRoleChartSections(role, subjectType, builder, ADDITIONAL_KUDU_ROLE_METRICS);
    return builder.build();
  }

  private View getKuduTServerStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
        .build();
  }

  private static final ImmutableMap<String, List<String>> ADDITIONAL_KUDU_ROLE_METRICS =
          ImmutableMap.of("processResources", ImmutableList.of(
        "kudu_threads_started_rate",
        "kudu_threads_running",
        "kudu_spinlock_contention_time_rate",
        "kudu_generic_heap_size",
        "kudu_generic_current_allocated_bytes",
        "kudu_tcmalloc_pageheap_free_bytes",
        "kudu_tcmalloc_pageheap_unmapped_bytes",
        "kudu_tcmalloc_max_total_thread_cache_bytes",
        "kudu_tcmalloc_current_total_thread_cache_bytes"
      )
    );

  // helper method for Kudu tserver charts
  private ChartsLibrary getKuduTServerChartsLibrary(SubjectType subjectType, DbRole role) {
    // Replica pages need the KUDU_REPLICA entity type; the null check turns an unknown type into
    // an immediate failure instead of a broken section.
    TimeSeriesEntityType replicaEntityType = TimeSeriesEntityType.fromString("KUDU_REPLICA");
    Preconditions.checkNotNull(replicaEntityType);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    Section.Builder replicasSectionBuilder = new Section.Builder("replicas");
    replicasSectionBuilder.addTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.ROLE_TOTAL));
    replicasSectionBuilder.addTopic("replicaComparison", getKuduWorkloadViewBuilder(ReplicaAggregate.ROLE_REPLICA_COMPARISON));
    replicasSectionBuilder.addTopic("performance", getKuduPerformanceViewBuilder(ReplicaAggregate.ROLE_STATISTICAL));
    replicasSectionBuilder.addTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.ROLE_TOTAL));
    replicasSectionBuilder.addTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.ROLE_TOTAL));

    // The topics added after this line use ReplicaAggregate.NONE, meaning a single replica's own
    // values. The topics above it aggregate over the role.
    replicasSectionBuilder.setEntityType(replicaEntityType);
    replicasSectionBuilder.addEntityTypeTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.NONE));
    replicasSectionBuilder.addEntityTypeTopic("performance", getKuduPerformanceViewBuilder(ReplicaAggregate.NONE));
    replicasSectionBuilder.addEntityTypeTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.NONE));
    replicasSectionBuilder.addEntityTypeTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.NONE));

    builder.addSection(replicasSectionBuilder.build());

    addKuduLoggingSection(builder, subjectType);

    // Clock
    builder.addSingleTopicSection("clock", new View.Builder()
        .addPlot(views.plots.getSimplePlot("kudu_hybrid_clock_error", subjectType))
    );

    Section.Builder rpcSectionBuilder = new Section.Builder("rpc");
    addKuduRPCTopic(rpcSectionBuilder, "tserver_tabletserverservice", KUDU_TABLETSERVERSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "tserver_tabletserveradminservice", KUDU_TABLETSEVERADMINSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "consensus_consensusservice", KUDU_CONSENSUSSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "server_genericservice", KUDU_GENERICSERVICE_RPCS, subjectType);
    builder.addSection(rpcSectionBuilder.build());

    addDefaultRoleChartSections(role, subjectType, builder, ADDITIONAL_KUDU_ROLE_METRICS);

    return builder.build();
  }

  /**
   * Get the Charts library for a service.
   *
   * @param service a {@link DbService} object to get view for, non-null
   * @param key an optional key, passed on to the HDFS charts library
   * @return the library of Charts
   */
  public ChartsLibrary getChartsLibrary(DbService service, @Nullable String key) {
    Preconditions.checkNotNull(service);
    SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    // A service type with no subject type gets an empty library rather than an error. This check
    // must come before any call on subjectType below.
    if (subjectType == null) {
      return new ChartsLibrary.Builder().build();
    }

    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      return getMGMTChartsLibrary(service);
    }

    if (subjectType.equals(MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE)) {
      return getZookeeperChartsLibrary(service);
    }

    // Hue gets its dedicated library only from CDH 5.5.0 on; older Hue services fall through to
    // the default service library.
    if (subjectType.equals(MonitoringTypes.HUE_SUBJECT_TYPE)  &&
        service.getServiceVersion().atLeast(CdhReleases.CDH5_5_0)) {
      return getHueChartsLibrary(service);
    }

    // The checks run in order and the first match wins. The MGMT, ZooKeeper and Hue checks compare
    // the whole subject type, while the later ones compare only the associated service type
    // string.
    if (subjectType.getAssociatedServiceType().equals("KAFKA")) {
      return getKafkaChartsLibrary(service);
    }

    if (subjectType.getAssociatedServiceType().equals("KUDU")) {
      return getKuduChartsLibrary(service);
    }

    if (subjectType.getAssociatedServiceType().equals("HDFS")) {
      return getHdfsChartsLibrary(service, key);
    }

    if (subjectType.getAssociatedServiceType().equals("SOLR")) {
      return getSolrChartsLibrary(service);
    }

    // This fallback is used by any service type not matched above, including Hue before CDH 5.5.0.
    return getDefaultServiceChartsLibrary(subjectType);
  }

  /**
   * Get Charts library for Solr service. The Solr service charts are derived from
   * the Solr servers, shards and replicas.
   *
   * @param service Solr service
   * @return Solr charts library
   */
  private ChartsLibrary getSolrChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);
    SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    Preconditions.checkNotNull(subjectType);
    // The Solr sections filter on category=SERVICE and $SERVICENAME, so only service-level subject
    // types are accepted; others throw IllegalStateException.
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    builder.addSection(getSolrServerSection(subjectType));
    // Shards is a single topic whose plots mix shard totals with per-replica collection
    // breakdowns.
    builder.addSingleTopicSection("shards", getSolrShardSection(subjectType));
    builder.addSection(getSolrReplicaSection(subjectType));
    addEventsSection(builder, subjectType);
    return builder.build();
  }

  private Section getSolrServerSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    // Each MetricParams entry produces two plots, so the view holds twice as many plots as the
    // list has entries.
    View.Builder processes = buildViewBuilder(subjectType, SOLR_SERVER_SECTION_PROCESS_METRICS);
    View.Builder cgroups = buildViewBuilder(subjectType, SOLR_SERVER_SECTION_CGROUP_METRICS);

    Section.Builder section = new Section.Builder("solrServers");
    section.addTopic("processResources", processes);
    section.addTopic("cgroup", cgroups);

    return section.build();
  }

  /**
   * Based on a set of metrics, build a view with a per-server plot and a total plot
   * for each metric.
   */
  private View.Builder buildViewBuilder(
      SubjectType subjectType,
      ImmutableList<MetricParams> metrics) {
    View.Builder viewBuilder = new View.Builder();

    for (MetricParams config : metrics) {
      String metric = config.getMetricName();

      // The metric names are derived as "<metric>_across_solr_servers" and
      // "total_<metric>_across_solr_servers". Both plots share the same unit override when one is
      // set.
      Plot normalPlot =
        views.plots.getSimplePlot(metric + "_across_solr_servers", subjectType);
      Plot totalPlot =
        views.plots.getSimplePlot("total_" + metric + "_across_solr_servers", subjectType);

      // A null override means the plots keep whatever unit the plot factory assigned.
      if (config.hasUnitOverride()) {
        normalPlot.setUnitOverride(config.getUnitOverride());
        totalPlot.setUnitOverride(config.getUnitOverride());
      }

      viewBuilder.addPlot(normalPlot);
      viewBuilder.addPlot(totalPlot);
    }

    return viewBuilder;
  }

  /**
   * Aggregated Solr replica metrics across the shard (collection) for the entire
   * service.
   */
  private View.Builder getSolrShardSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    View.Builder builder = new View.Builder();

    for (String metric : ImmutableList.<String>of(
            "num_docs",
            "max_doc",
            "deleted_docs")) {
      // The filter reads as "SERVICE OR (SOLR_COLLECTION AND serviceName = ...)" if AND binds
      // tighter than OR, so the service name only narrows the collection branch. The cache topic
      // parenthesizes the OR instead; keep that difference in mind before copying either string.
      builder.addPlot(views.plots.getSimplePlot(
              "total_" + metric + "_across_solr_shards",
              "WHERE category=SERVICE OR category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
      builder.addPlot(views.plots.getSimplePlot(
              metric + "_across_solr_replicas",
              "WHERE category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
    }

    return builder;
  }

  /**
   * Plots metrics aggregated across the service and collection levels at a
   * replica level.
   */
  private Section getSolrReplicaSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    Section.Builder builder = new Section.Builder("replicas");
    builder.addTopic("solrIndex", getSolrReplicaIndexTopic(subjectType));
    builder.addTopic("solrRequestHandlers", getSolrReplicaRequestHandlersTopic(subjectType));
    builder.addTopic("solrCaches", getSolrReplicaCacheTopic(subjectType));

    return builder.build();
  }

  /**
   * Creates the replica index topic.
   */
  private View.Builder getSolrReplicaIndexTopic(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder builder = new View.Builder();
    for (String metric : ImmutableList.<String>of(
            "index_size",
            "num_docs",
            "autocommits_rate",
            "adds",
            "commits_rate",
            "deleted_docs",
            "deletes_by_id",
            "deletes_by_query",
            "docs_pending",
            "cumulative_adds_rate",
            "cumulative_deletes_by_id_rate",
            "cumulative_deletes_by_query_rate",
            "cumulative_errors_rate",
            "max_doc",
            "optimizes_rate",
            "rollbacks_rate",
            "warmup_time")) {

      // Each index metric yields three plots in this order: a total across replicas, a per-service
      // breakdown and a per-collection breakdown. With 17 metrics that is 51 plots.
      builder.addPlot(views.plots.getSimplePlot(
              "total_" + metric + "_across_solr_replicas",
              "WHERE category=SERVICE OR category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
      builder.addPlot(views.plots.getSimplePlot(
              metric + "_across_solr_replicas",
              "WHERE category=SERVICE AND serviceName = $SERVICENAME"));
      builder.addPlot(views.plots.getSimplePlot(
              metric + "_across_solr_replicas",
              "WHERE category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
    }

    return builder;
  }

  /**
   * Creates the replica cache topic.
   */
  private View.Builder getSolrReplicaCacheTopic(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    View.Builder builder = new View.Builder();

    for (String cachetype : ImmutableList.<String>of(
              "document",
              "query_result",
              "field_value",
              "filter")) {

      for (String metricSuffix : ImmutableList.<String>of(
                "hitratio",
                "size",
                "lookups",
                "hits",
                "inserts",
                "evictions",
                "cumulative_evictions_rate",
                "cumulative_hitratio",
                "cumulative_hits_rate",
                "cumulative_inserts_rate",
                "cumulative_lookups_rate",
                "warmup_time")) {

        String metric = String.format("%s_cache_%s", cachetype, metricSuffix);

        // Each cache type and suffix pair yields two plots, so 4 cache types times 12 suffixes
        // gives 96 plots. The metric name is built as "<cachetype>_cache_<suffix>", for example
        // "filter_cache_hitratio".
        builder.addPlot(views.plots.getSimplePlot(
                metric + "_across_solr_replicas",
                "WHERE (category=SERVICE OR category=SOLR_COLLECTION) AND serviceName = $SERVICENAME"));
        builder.addPlot(views.plots.getSimplePlot(metric,
                "WHERE serviceName=$SERVICENAME"));
      }
    }

    return builder;
  }

  /**
   * Creates the replica request handlers topic.
   */
  private View.Builder getSolrReplicaRequestHandlersTopic(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    View.Builder builder = new View.Builder();

    for (String endpointType : SOLR_REQUEST_HANDLERS) {
      for (String metricSuffix : SOLR_REQUEST_HANDLER_METRICS) {

        String metric = String.format("%s_%s", endpointType, metricSuffix);

        // Only handler metrics whose name ends in "_rate" get a service-wide total plot; every
        // other suffix gets just the per-collection plot. For example, "query_requests_rate" would
        // yield both plots, while a suffix without "_rate" yields one.
        if (metric.endsWith("_rate")) {
          // cluster-level metrics
          builder.addPlot(views.plots.getSimplePlot(
            "total_" + metric + "_across_solr_replicas",
            "WHERE category=SERVICE OR category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
        }

        // collection-level metrics
        builder.addPlot(views.plots.getSimplePlot(
            metric + "_across_solr_replicas",
            "WHERE category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
      }
    }

    return builder;
  }

  /**
   * Returns a {@link ChartsLibrary} for HDFS.
   *
   * @param service the HDFS service, non-null
   * @param key an optional key
   * @return the Charts library for HDFS
   */
  private ChartsLibrary getHdfsChartsLibrary(DbService service, @Nullable String key) {
    Preconditions.checkNotNull(service);
    final SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    if (subjectType == null) {
      return new ChartsLibrary.Builder().build();
    }

    // The null case already returned above, so this check cannot fail here. What actually
    // constrains the caller is the state check that the subject type is a service-level type.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    builder.addSingleTopicSection("hdfsBlockAndFile", getHdfsBlockAndFileSection(subjectType));
    builder.addSection(getHdfsDataNodeServiceSection(subjectType));

    addEventsSection(builder, subjectType);

    return builder.build();
  }

}
