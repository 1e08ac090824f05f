package com.wellerix.cmon.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {
    private final PredefinedViews views;
    /** Hive Metastore related **/

    private static class RpcDetail implements Comparable<RpcDetail> {
        final String name;
        final String displayName;

        RpcDetail(String name, String displayName) {
            Preconditions.checkNotNull(name);
            Preconditions.checkNotNull(displayName);
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public int compareTo(RpcDetail o) {
            Preconditions.checkNotNull(o);
            // Ordering uses displayName only, so two entries with the same display name count as
            // equal. An ImmutableSortedSet then keeps just one of them, and the name of the other
            // is silently lost.
            return displayName.compareTo(o.displayName);
        }
    }
    private static final ImmutableSortedSet<RpcDetail> HMS_FUNCITON_APIS;
    private static final ImmutableMap<String, ImmutableSortedSet<RpcDetail>> HMS_API_TOPICS;
    private static final ImmutableSortedSet<RpcDetail> HS2_APIS;
    private static final ImmutableSortedSet<RpcDetail> HS2_OPERATIONS;

    static {
        HMS_FUNCITON_APIS = ImmutableSortedSet.<RpcDetail>naturalOrder()
                .add(new RpcDetail("hive_api_get_function", "Get Function API"))
                .add(new RpcDetail("hive_api_get_functions", "Get Functions API"))
                .build();

        // ImmutableMap.of keeps insertion order, so the API topics appear as database, table,
        // partition, then function. The database, table and partition sets are referenced here but
        // not set up in this block, so they must be initialized before this line runs.
        HMS_API_TOPICS = ImmutableMap.<String, ImmutableSortedSet<RpcDetail>>of(
                "hmsDatabaseApis", HMS_DATABASE_APIS,
                "hmsTableApis", HMS_TABLE_APIS,
                "hmsPartitionApis", HMS_PARTITION_APIS,
                "hmsFunctionApis", HMS_FUNCITON_APIS
        );

        HS2_APIS = ImmutableSortedSet.<RpcDetail>naturalOrder()
                .add(new RpcDetail("hive_api_acquirereadwritelocks", "AcquireReadWriteLocks API"))
                .add(new RpcDetail("hive_api_compile", "Compile API"))
                .add(new RpcDetail("hive_api_parse", "Parse API"))
                .add(new RpcDetail("hive_api_semanticanalyze", "SemanticAnalyze API"))
                .add(new RpcDetail("hive_api_driver_execute", "Driver Execute API"))
                .add(new RpcDetail("hive_api_getinputsummary", "GetInputSummary API"))
                .add(new RpcDetail("hive_api_getsplits", "GetSplits API"))
                .add(new RpcDetail("hive_api_runtasks", "RunTasks API"))
                .add(new RpcDetail("hive_api_serializeplan", "SerializePlan API"))
                .add(new RpcDetail("hive_api_cloneplan", "ClonePlan API"))
                .add(new RpcDetail("hive_api_releaselocks", "ReleaseLocks API"))
                .add(new RpcDetail("hive_api_prune_listing", "Prune Listing API"))
                .add(new RpcDetail("hive_api_partition_retrieving", "Partition Retrieving API"))
                .add(new RpcDetail("hive_api_posthook_cloudera_navigator_audit", "Navigator Audit PostHook API"))
                .add(new RpcDetail("hive_api_posthook_lineage_logger", "LineageLogger PostHook API"))
                .add(new RpcDetail("hive_api_driver_run", "Driver Run API"))
                .add(new RpcDetail("hive_api_timetosubmit", "TimeToSubmit API"))
                .build();

        HS2_OPERATIONS = ImmutableSortedSet.<RpcDetail>naturalOrder()
                .add(new RpcDetail("hive_api_operation_initialized", "Operation Initialized API"))
                .add(new RpcDetail("hive_api_operation_pending", "Operation Pending API"))
                .add(new RpcDetail("hive_api_operation_running", "Operation Running API"))
                .build();
    }

    private ChartsLibrary getHiveMetastoreChartsLibrary(SubjectType subjectType, DbRole role) {
        ChartsLibrary.Builder builder = new ChartsLibrary.Builder();

        builder.addSingleTopicSection("status", new View.Builder());

        // The median of one timer stands in for all HMS API timers. If that metric does not apply
        // to this release, the whole "api" section is left out instead of holding empty plots.
        if (isApplicableMetric("hive_api_create_table_median", subjectType, role.getService().getServiceVersion())) {
            Section.Builder apiSectionBuilder = new Section.Builder("api");
            for (Map.Entry<String, ImmutableSortedSet<RpcDetail>> topic: HMS_API_TOPICS.entrySet()) {
                View.Builder topicViewBuilder = new View.Builder();
                for (RpcDetail rpc: topic.getValue()) {
                    topicViewBuilder.addPlots(getPlotsForCodahaleTimer(
                            rpc.name, rpc.displayName, MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE));
                }
                apiSectionBuilder.addTopic(topic.getKey(), topicViewBuilder);
            }
            builder.addSection(apiSectionBuilder.build());
        }

        if (isApplicableMetric("hive_init_total_count_dbs", subjectType, role.getService().getServiceVersion())) {
            View.Builder viewBuilder = new View.Builder();

            for (String metricNamePrefix: ImmutableList.of(
                    "hive_init_total_count_dbs",
                    "hive_init_total_count_tables",
                    "hive_init_total_count_partitions")) {
                viewBuilder.addPlot(views.plots.getSimplePlot(
                        metricNamePrefix, MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE));
            }

            for (String metricNamePrefix: ImmutableList.of(
                    "hive_create_total_count_dbs_rate",
                    "hive_create_total_count_tables_rate",
                    "hive_create_total_count_partitions_rate",
                    "hive_delete_total_count_dbs_rate",
                    "hive_delete_total_count_tables_rate",
                    "hive_delete_total_count_partitions_rate")) {
                viewBuilder.addPlot(views.plots.getStatsCounterPlotBuilder(
                        metricNamePrefix, MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE)
                        .build());
            }

            builder.addSingleTopicSection("metadata", viewBuilder);
        }

        addDefaultRoleChartSections(role, subjectType, builder);

        return builder.build();
    }

    private ChartsLibrary getHiveServer2ChartsLibrary(SubjectType subjectType, DbRole role) {
        ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
        builder.addSingleTopicSection("status", new View.Builder());

        // Whether the create-table median applies gates the whole "api" and "operations" sections
        // together. An older release gets only status plus the default role sections.
        if (isApplicableMetric("hive_api_acquirereadwritelocks_median", subjectType, role.getService().getServiceVersion())) {
            // API
            View.Builder viewBuilder = new View.Builder();
            for (RpcDetail rpc: HS2_APIS) {
                viewBuilder.addPlots(getPlotsForCodahaleTimer(
                        rpc.name, rpc.displayName, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE));
            }
            builder.addSingleTopicSection("api", viewBuilder);

            // operations
            Section.Builder operationSectionBuilder = new Section.Builder("operations");

            viewBuilder = new View.Builder();
            for (String metric: ImmutableList.of(
                    "hive_completed_operation_canceled_rate",
                    "hive_completed_operation_finished_rate",
                    "hive_completed_operation_error_rate",
                    "hive_completed_operation_closed_rate"
            )) {
                viewBuilder.addPlot(views.plots.getSimplePlot(
                        metric, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE));
            }
            operationSectionBuilder.addTopic("completed.operations", viewBuilder);

            viewBuilder = new View.Builder();
            for (RpcDetail rpc: HS2_OPERATIONS) {
                viewBuilder.addPlots(getPlotsForCodahaleTimer(
                        rpc.name, rpc.displayName, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE, false));
            }
            operationSectionBuilder.addTopic("operations.timers", viewBuilder);

            viewBuilder = new View.Builder();
            ImmutableList.Builder<String> metricNameCol = ImmutableList.<String>builder().add(
                    "hive_open_connections",
                    "hive_open_operations",
                    "hive_exec_async_pool_size",
                    "hive_exec_async_queue_size",
                    "hive_zookeeper_hive_sharedlocks",
                    "hive_zookeeper_hive_exclusivelocks",
                    "hive_zookeeper_hive_semisharedlocks"
            );
            // Same CDH 6.2.0 cutoff as on the HiveServer2 status page. Unlike that page, this list
            // is not passed through isApplicableMetric, so the version check alone decides.
            if (role.getService().getServiceVersion().atLeast(CdhReleases.CDH6_2_0)) {
                metricNameCol.add("hive_waiting_compile_ops");
            }
            for (String metric: metricNameCol.build()) {
                viewBuilder.addPlot(views.plots.getSimplePlot(
                        metric, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE));
            }
            operationSectionBuilder.addTopic("operations.resources", viewBuilder);

            builder.addSection(operationSectionBuilder.build());
        }
        addDefaultRoleChartSections(role, subjectType, builder);

        return builder.build();
    }

    /**
     *
     * @param subjectType Hive Metastore subject type
     * @param version service version
     * @return the status page view
     */
    private View getHiveMetastoreStatusPageView(SubjectType subjectType, Release version) {
        View.Builder viewBuilder = getHiveStatusPageBuilder(subjectType, version,
                ImmutableList.of("hive_open_connections"));

        // plots
        viewBuilder.addPlot(views.plots.getRoleCanaryDurationPlot(subjectType));

        return viewBuilder.build();
    }

    private View getHiveServer2StatusPageView(SubjectType subjectType, Release version) {
        // The list stays mutable because the version check below may add to it. It is copied into
        // an ImmutableList before being passed on.
        List<String> metricNameCol = new ArrayList<String>(){
            {
                add("open_connections");
                add("open_operations");
            }
        };
        // The waiting-compile metric is added only from CDH 6.2.0 on. The shared builder would
        // also drop it if isApplicableMetric rejects it for this release.
        if (version.atLeast(CdhReleases.CDH6_2_0)) {
            metricNameCol.add("waiting_compile_ops");
        }
        // Each short name gets the lowercased service type and an underscore in front, so
        // "open_connections" on a service type of "HIVE" becomes "hive_open_connections".
        // Reordering or renaming the list changes which metrics are plotted.
        View.Builder viewBuilder = getHiveStatusPageBuilder(subjectType, version,
                metricNameCol.stream()
                    .map(metricName -> subjectType.getAssociatedServiceType().toLowerCase()
                            + '_' + metricName)
                    .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf))
        );

        return viewBuilder.build();
    }

    private View getLlapProxyStatusPageView(SubjectType subjectType, Release version) {
        View.Builder viewBuilder = getHiveStatusPageBuilder(subjectType, version,
                ImmutableList.of("hive_llap_live_instances"));

        return viewBuilder.build();
    }

    private View.Builder getHiveStatusPageBuilder(SubjectType subjectType, Release version,
                                                  ImmutableList<String> metrics) {
        // 1. StatusPage
        View.Builder viewBuilder = new View.Builder();
        // The view name combines the subject type and the major release, so status pages differ
        // between major versions.
        viewBuilder.setName(getStatusViewName(subjectType.toString(), version.major()));

        metrics.stream()
                .filter(metricName -> isApplicableMetric(
                        metricName, subjectType, version))
                .forEach(metricName -> viewBuilder.addPlot(
                        views.plots.getSimplePlot(metricName, subjectType)));


        // common plots
        viewBuilder.addPlots(views.getCommonRoleStatusPlots(
                subjectType, version
        ));

        return viewBuilder;
    }

    /**
     * Picks the charts library for a role by its monitoring subject type. The role must not be
     * null, and a role type that has no subject type yields an empty library rather than an error.
     */
    public ChartsLibrary getChartsLibrary(DbRole role) {
        Preconditions.checkNotNull(role);

        SubjectType subjectType = SubjectType.fromRoleType(role.getService().getServiceType(),
                role.getRoleType());
        if (subjectType == null) {
            // Unknown role type: empty library.
            return new ChartsLibrary.Builder().build();
        }

        // The first matching branch wins, so order matters. The Hue server and HBase region server
        // only get their special libraries above a minimum CDH release, and below it they fall
        // through to the default library.
        if (subjectType.equals(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE)) {
            return getActivityMonitorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE)) {
            return getServiceMonitorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE)) {
            return getHostMonitorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE)) {
            return getEventServerChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE)) {
            return getDefaultRoleChartsLibrary(role, MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE);
        } else if (subjectType.equals(MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE)) {
            return getDefaultRoleChartsLibrary(role, MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE);
        } else if (subjectType.equals(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE)) {
            return getNavigatorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE)) {
            return getDefaultRoleChartsLibrary(role, MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE);
        } else if (subjectType.equals(MonitoringTypes.SERVER_SUBJECT_TYPE)) {
            // zookeeper server
            return getZookeeperServerChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.HUE_SERVER_SUBJECT_TYPE) && role.getService().getServiceVersion().atLeast(CdhReleases.CDH5_5_0)) {
            return getHueServerChartsLibrary(role);
        } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("KAFKA_BROKER")) {
            return getKafkaBrokerChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE)) {
            return getHiveMetastoreChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
            return getHiveServer2ChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.DATANODE_SUBJECT_TYPE)) {
            return getHdfsDataNodeChartsLibrary(subjectType, role);
        } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("KUDU_MASTER")) {
            return getKuduMasterChartsLibrary(subjectType, role);
        } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("KUDU_TSERVER")) {
            return getKuduTServerChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE)
                && role.getService().getServiceVersion().atLeast(CdhReleases.CDH5_0_0)) {
            return getHbaseRegionServerChartLibrary(subjectType, role);
        }

        // Any subject type not matched above, including a version-gated one below its minimum
        // release, gets the default role charts.
        return getDefaultRoleChartsLibrary(role, subjectType);
    }

    /*
     * HBase region server
     */
    private ChartsLibrary getHbaseRegionServerChartLibrary(SubjectType subjectType, DbRole role) {
        // drop irrelevant sections for a specific cluster

        Preconditions.checkNotNull(subjectType);
        Preconditions.checkNotNull(role);
        // Replication state is read once from the service. The replication section is added only
        // when replication is enabled, so clusters without it show no empty peer charts.
        boolean isReplicationEnabled = isHbaseReplicationEnabled(role.getService());

        ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
        // The order in which sections are added sets the order they appear in the library. Status
        // always comes first, and the default role sections always come last.
        builder.addSingleTopicSection("status", new View.Builder());
        builder.addSingleTopicSection("blockCache",
                getHbaseRegionServerBlockCacheSection(subjectType));
        builder.addSection(getHbaseRegionServerTablesSection(subjectType));

        if (isReplicationEnabled) {
            builder.addSection(getHbaseRegionServerReplicationSection(subjectType));
        }
        builder.addSingleTopicSection("regionServer", getHbaseRegionServerRS(subjectType));
        builder.addSection(getHbaseRegionServerOperations(subjectType));
        addDefaultRoleChartSections(role, subjectType, builder);

        return builder.build();
    }

    private Section getHbaseRegionServerOperations(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        Section.Builder builder = new Section.Builder("operations");
        View.Builder topicView;

        topicView = new View.Builder();
        for (String metric: ImmutableSet.of(
                "wal_append_rate",
                "wal_sync_rate",
                "wal_append_size_99th_percentile",
                "wal_append_time_99th_percentile",
                "wal_sync_time_99th_percentile"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
        }
        builder.addTopic("wals", topicView);

        topicView = new View.Builder();
        for (String metric: ImmutableSet.of(
                "get_rate",
                "get_99th_percentile",
                "slow_get_rate",
                "append_rate",
                "append_99th_percentile",
                "slow_append_rate",
                "delete_rate",
                "delete_99th_percentile",
                "slow_delete_rate",
                "increment_rate",
                "increment_99th_percentile",
                "slow_increment_rate",
                "mutate_rate",
                "mutate_99th_percentile",
                "check_mutate_passed_rate",
                "check_mutate_failed_rate"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
        }
        builder.addTopic("tableOperations", topicView);

        topicView = new View.Builder();
        // "wal_append_size_99th_percentile" is also in the "wals" topic, so it is plotted in both
        // topics.
        for (String metric: ImmutableSet.of(
                "ipc_process_rate",
                "ipc_process_time_99th_percentile",
                "wal_append_size_99th_percentile",
                "ipc_queue_time_99th_percentile",
                "ipc_received_bytes_rate",
                "ipc_sent_bytes_rate",
                "ipc_authentication_successes_rate",
                "ipc_authorization_successes_rate",
                "ipc_authentication_failures_rate",
                "ipc_authorization_failures_rate"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
        }
        builder.addTopic("ipcOperations", topicView);

        return builder.build();
    }

    private View.Builder getHbaseRegionServerRS(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        View.Builder ret = new View.Builder();

        for (String metric: ImmutableSet.of(
                "compaction_queue_size",
                "flush_queue_size",
                "mutations_without_wal_rate",
                "mutations_without_wal_size_rate",
                "num_puts_without_wal",
                "percent_hfiles_local",
                "regions",
                "static_bloom_size",
                "static_index_size",
                "storefile_index_size",
                "requests_rate",
                "read_requests_rate",
                "write_requests_rate",
                "pause_time_with_gc_rate",
                "pause_time_with_gc_mean",
                "pause_time_with_gc_99_9th_percentile",
                "pause_time_without_gc_rate",
                "pause_time_without_gc_mean",
                "pause_time_without_gc_99_9th_percentile"
        )) {
            ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
        }

        return ret;
    }

    private Section getHbaseRegionServerReplicationSection(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        Section.Builder builder = new Section.Builder("replication");
        View.Builder topicView;

        topicView = new View.Builder();
        for (String metric: ImmutableSet.of(
                "log_queue_size_across_hbase_regionserver_replication_peers",
                "shipped_ops_rate_across_hbase_regionserver_replication_peers",
                "log_edits_read_rate_across_hbase_regionserver_replication_peers",
                "age_of_last_shipped_operation_across_hbase_regionserver_replication_peers"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
            // Each metric gets two plots: the aggregate across all peers, then a comparison of
            // region servers.
            topicView.addPlot(views.plots.buildRegionServersReplicationPeersComparison(metric).build());
        }
        builder.addTopic("replicationPeers", topicView);

        // per peer
        builder.setEntityType(MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE);

        topicView = new View.Builder();
        for (String metric : ImmutableSet.of(
                "log_queue_size",
                "shipped_ops_rate",
                "log_edits_read_rate",
                "age_of_last_shipped_operation"
        )) {
            topicView.addPlot(views.plots.buildRegionServersReplicationPeer(metric).build());
            topicView.addPlot(views.plots.buildRegionServersReplicationPeerComparison(metric).build());

        }
        builder.addEntityTypeTopic("replicationPeer", topicView);

        return builder.build();
    }

    private Section getHbaseRegionServerTablesSection(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        Section.Builder builder = new Section.Builder("tables");

        // region server level
        builder.addTopic("regionStatistics", getHbaseRegionServerRegionStats(subjectType));
        builder.addTopic("compaction", getHbaseRegionServerRegionCompaction(subjectType));
        builder.addTopic("operations", getHbaseRegionServerRegionOperations(subjectType));

        // table level
        builder.setEntityType(MonitoringTypes.HTABLE_ENTITY_TYPE);
        builder.addEntityTypeTopic("regionStatistics",
                getHbaseRegionServerRegionStatsPerTable(subjectType));
        builder.addEntityTypeTopic("compaction",
                getHbaseRegionServerRegionCompactionPerTable(subjectType));
        builder.addEntityTypeTopic("operations",
                getHbaseRegionServerRegionOperationsPerTable(subjectType));

        return builder.build();
    }

    private View.Builder getHbaseRegionServerRegionOperations(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        View.Builder ret = new View.Builder();

        for (String metric: ImmutableSet.of(
                "get_rate_across_hregions",
                "total_get_rate_across_hregions",
                "get_99th_percentile",
                "get_size_99th_percentile_across_hregions",
                "delete_rate"
        )) {
            ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
        }
        // The cross-entity write-ops plot is a shared builder held by the plots helper and is
        // built here on each call. It is added last, after the per-region metrics.
        ret.addPlot(views.plots.REGIONSERVER_XENTITY_WRITE_OPS.build());

        return ret;
    }

}
