package com.wellerix.cmon.components;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Factory class for views used in the system.
 */
@Component
public class ViewFactory {

  /**
   * Warnings sent through this logger are rate-limited to at most one per 30 minutes, so a config
   * value that fails to parse on every page render does not flood the log.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final PredefinedViews views;

  private enum ZookeeperServerViewType {
    SERVER,
    SERVICE_AGGREGATE,
    SERVICE_COMPARISON,
  }

  /**
   * Adds two plots per metric, a per-table plot and a table comparison, in that order. Both
   * arguments must be non-null.
   */
  private void addPerTablePlotsForMetric(String metric, View.Builder builder) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(builder);
    builder.addPlot(views.plots.buildRegionServerRegionsInTableBasedPlot(metric).build());
    builder.addPlot(views.plots.buildRegionServerTableComparison(metric).build());
  }

  /**
   * subjectType is checked but not used by the plots below, because the per-table plots and the
   * write-ops plot are keyed only by metric name.
   */
  private View.Builder getHbaseRegionServerRegionOperationsPerTable(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    // ImmutableSet keeps insertion order, so the plots appear in the listed order. A duplicate
    // name would be dropped without notice rather than charted twice.
    for (String metric : ImmutableSet.of("get_rate", "get_size_99th_percentile",
        "delete_rate")) {
      addPerTablePlotsForMetric(metric, ret);
    }
    // Global only
    ret.addPlot(views.plots.HBASE_REGIONSERVER_REGION_WRITE_OPS.build());
    return ret;
  }

  private View.Builder getHbaseRegionServerRegionCompaction(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    for (String metric : ImmutableSet.of("compaction_queue_size",
        "compactions_completed_rate_across_hregions",
        "total_compactions_completed_rate_across_hregions",
        "num_bytes_compacted_rate_across_hregions",
        "total_num_bytes_compacted_rate_across_hregions",
        "num_files_compacted_rate_across_hregions",
        "total_num_files_compacted_rate_across_hregions")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    return ret;
  }

  /**
   * Each of the three metrics adds two plots, so the view holds six plots.
   */
  private View.Builder getHbaseRegionServerRegionCompactionPerTable(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    for (String metric : ImmutableSet.of("compactions_completed_rate",
        "num_bytes_compacted_rate",
        "num_files_compacted_rate")) {
      addPerTablePlotsForMetric(metric, ret);
    }
    return ret;
  }

  private View.Builder getHbaseRegionServerRegionStats(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    for (String metric : ImmutableSet.of("memstore_size_across_hregions",
        "total_memstore_size_across_hregions",
        "storefiles_across_hregions",
        "total_storefiles_across_hregions",
        "storefiles_size_across_hregions",
        "total_storefiles_size_across_hregions",
        "stores_across_hregions",
        "total_stores_across_hregions")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    return ret;
  }

  /**
   * Each of the four metrics adds a per-table plot and a comparison plot, eight plots in total.
   */
  private View.Builder getHbaseRegionServerRegionStatsPerTable(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    for (String metric : ImmutableSet.of("memstore_size",
        "storefiles",
        "storefiles_size",
        "stores")) {
      addPerTablePlotsForMetric(metric, ret);
    }
    return ret;
  }

  private View.Builder getHbaseRegionServerBlockCacheSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();

    // The capacity plot is added first, ahead of the per-metric plots.
    ret.addPlot(views.plots.HBASE_REGIONSERVER_BLOCK_CACHE_CAPACITY);
    for (String metric : ImmutableSet.of("block_cache_blocks_cached",
        "block_cache_hit_ratio",
        "block_cache_hit_rate",
        "block_cache_miss_rate",
        "block_cache_express_hit_ratio",
        "block_cache_evicted_rate")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    return ret;
  }

  /**
   * Returns true only when the service does not require authentication, the replication parameter
   * exists for the service's version, and its value is exactly TRUE. A parse failure is logged and
   * treated as disabled, so chart building never fails on a bad config value.
   */
  private boolean isHbaseReplicationEnabled(DbService service) {
    Preconditions.checkNotNull(service);

    // Replication charts are omitted when the service requires authentication.
    try {
      if (HbaseServiceHandler.hbaseRequiresAuthentication(service)) {
        return false;
      }

      // The version check must come before extract(); for versions that lack the parameter this
      // returns false instead of trying to read a value that does not exist.
      if (!HbaseParams.HBASE_ENABLE_REPLICATION.supportsVersion(service.getServiceVersion())) {
        return false;
      }

      // Comparing against Boolean.TRUE maps a null result to false as well as an explicit false.
      return Boolean.TRUE.equals(
          HbaseParams.HBASE_ENABLE_REPLICATION.extract(service));
    } catch (ParamParseException e) {
      THROTTLED_LOG.warn("Could not retrieve value for " +
          HbaseParams.HBASE_ENABLE_REPLICATION.getTemplateName() +
          " for service " + service.getName());

      return false;
    }
  }

  /**
   * The view name comes from the subject type and the release's major version, so each major
   * version gets its own status view. Both arguments must be non-null.
   */
  private View getHdfsDataNodeStatusPageView(SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    View.Builder viewBuilder = new View.Builder();

    viewBuilder.setName(getStatusViewName(subjectType.toString(), version.major()));
    viewBuilder.addPlot(views.plots.IO_BYTES_BUILDER.build());
    viewBuilder.addPlot(views.plots.DATANODE_IO_BLOCKS);
    viewBuilder.addPlot(views.plots.RPC_CALL_QUEUE);
    viewBuilder.addPlot(views.plots.RPC_TOTAL_TIME);
    viewBuilder.addPlot(views.plots.DATANODE_NAMENODE_CONNECTIONS);

    // flush_nanos_rate and flush_nanos_avg_time also appear in the block operations topic. They
    // are listed here so they show on the status page as well.
    for (String metric : ImmutableList.of("xceivers",
        "packet_ack_round_trip_time_nanos_avg_time",
        "send_data_packet_transfer_nanos_avg_time",
        "send_data_packet_blocked_on_network_nanos_avg_time",
        "flush_nanos_rate", "flush_nanos_avg_time" )) {
      viewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    viewBuilder.addPlot(views.plots.getSimplePlot("volume_failures", subjectType));
    viewBuilder.addPlot(views.plots.getSimplePlot("heartbeats_avg_time", subjectType));
    viewBuilder.addPlot(views.plots.getSimplePlot("heartbeats_rate", subjectType));

    // The common role plots are appended last, after the DataNode-specific ones.
    viewBuilder.addPlots(views.getCommonRoleStatusPlots(subjectType, version));

    return viewBuilder.build();
  }

  /**
   * The sections are added in the order they appear as tabs. "status" is first and starts empty,
   * and the default role sections come last.
   */
  private ChartsLibrary getHdfsDataNodeChartsLibrary(SubjectType subjectType, DbRole role) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(role);

    // The release comes from the role's owning service, so the role must be attached to a service.
    Release version = role.getService().getServiceVersion();
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // first tab
    builder.addSingleTopicSection("status", new View.Builder());

    // IO
    View.Builder ioViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of(
        "bytes_read_rate",
        "bytes_written_rate",
        "blocks_read_rate",
        "blocks_written_rate",
        "reads_from_local_client_rate",
        "reads_from_remote_client_rate",
        "writes_from_local_client_rate",
        "writes_from_remote_client_rate")) {
      ioViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    builder.addSingleTopicSection("datanodeIo", ioViewBuilder);

    // Storage
    View.Builder storageViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of(
        "volume_failures")) {
      storageViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    storageViewBuilder.addPlot(views.plots.HDFS_CAPACITY_FOR_ROLE_BUILDER.build());
    builder.addSingleTopicSection("datanodeStorage", storageViewBuilder);
    // Block operations
    builder.addSection(getHdfsBlockOperationsSection(subjectType, version));
    // The cache tab is only built for CDH 5.0.0 or later. Earlier releases get no datanodeCache
    // section at all.
    if (version.atLeast(CdhReleases.CDH5_0_0)) {
      View.Builder cacheView = new View.Builder();
      cacheView.addPlot(views.plots.DATANODE_CACHE_USAGE);
      for (String metric : ImmutableList.of("cache_reports_avg_time",
          "cache_reports_rate", "blocks_cached_rate", "blocks_uncached_rate",
          "num_blocks_failed_to_uncache_rate", "num_blocks_failed_to_cache_rate")) {
        cacheView.addPlot(views.plots.getSimplePlot(metric, subjectType));
      }
      builder.addSingleTopicSection("datanodeCache", cacheView);
    }

    // RPC
    builder.addSection(getHdfsRoleRpcSection(subjectType, version));
    // Metrics subsystem
    builder.addSingleTopicSection("hdfsMetricsSubsystem",
                                   getHdfsMetricSubsystemView(subjectType, version));
    // default
    addDefaultRoleChartSections(role, MonitoringTypes.DATANODE_SUBJECT_TYPE, builder);

    return builder.build();
  }

  /**
   * Builds the "hdfsDataBlocks" section with four topics in a fixed order: block stats, block ops,
   * network, and replica ops. version is checked but does not change which metrics are included.
   */
  private Section getHdfsBlockOperationsSection(SubjectType subjectType,
      Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    Section.Builder blockOpSectionBuilder = new Section.Builder("hdfsDataBlocks");

    // first topic: blocks
    View.Builder blocksStats = new View.Builder();
    for (String metric : ImmutableList.of(
        "blocks_total",
        "blocks_read_rate",
        "blocks_written_rate", "blocks_removed_rate",
        "blocks_verified_rate",
        "block_verification_failures_rate",
        "blocks_replicated_rate",
        "fsync_rate")) {
      blocksStats.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("hdfsBlockStats", blocksStats);

    // block operations topic
    View.Builder blockOps = new View.Builder();
    for (String metric : ImmutableList.of(
        "flush_nanos_avg_time",
        "flush_nanos_rate",
        "fsync_nanos_avg_time",
        "fsync_nanos_rate",
        "replace_block_op_avg_time",
        "replace_block_op_rate",
        "block_checksum_op_avg_time",
        "block_checksum_op_rate",
        "copy_block_op_avg_time",
        "copy_block_op_rate",
        "block_reports_avg_time",
        "block_reports_rate",
        "write_block_op_avg_time",
        "write_block_op_rate",
        "read_block_op_avg_time",
        "read_block_op_rate",
        "get_block_local_path_info_avg_time",
        "get_block_local_path_info_rate",
        "get_hdfs_blocks_metadata_avg_time",
        "get_hdfs_blocks_metadata_rate",
        "blocks_get_local_path_info_rate")) {
      blockOps.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("hdfsBlockOps", blockOps);

    // network topic
    View.Builder packetView = new View.Builder();
    for (String metric : ImmutableList.of(
        "packet_ack_round_trip_time_nanos_avg_time",
        "packet_ack_round_trip_time_nanos_rate",
        "send_data_packet_blocked_on_network_nanos_avg_time",
        "send_data_packet_blocked_on_network_nanos_rate",
        "send_data_packet_transfer_nanos_avg_time",
        "send_data_packet_transfer_nanos_rate")) {
      packetView.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("networkStats", packetView);

    // replica operations topic
    View.Builder replicaOps = new View.Builder();
    for (String metric : ImmutableList.of(
        "init_replica_recovery_avg_time",
        "init_replica_recovery_rate",
        "update_replica_under_recovery_avg_time",
        "update_replica_under_recovery_rate",
        "get_replica_visible_length_avg_time",
        "get_replica_visible_length_rate")) {
      replicaOps.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("replicaOps", replicaOps);

    return blockOpSectionBuilder.build();
  }

  /**
   * The same nine metrics-subsystem plots are built for every version. The version argument is
   * only null-checked.
   */
  private View.Builder getHdfsMetricSubsystemView(SubjectType subjectType,
                                                   Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    View.Builder ret = new View.Builder();

    for (String metric : ImmutableList.of("metrics_dropped_pub_all",
         "metrics_num_active_sinks",
         "metrics_num_active_sources",
         "metrics_num_all_sinks",
         "metrics_num_all_sources",
         "metrics_publish_avg_time",
         "metrics_publish_rate",
         "metrics_snapshot_avg_time",
         "metrics_snapshot_rate")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }

    return ret;
  }

  /**
   * Builds the "rpc" section with three topics in order: RPC subsystem, admin RPC, and Kerberos
   * login metrics.
   */
  private Section getHdfsRoleRpcSection(SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    Section.Builder rpcSectionBuilder = new Section.Builder("rpc");

    // the hdfs-specific metrics
    View.Builder rpcSubsystemViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of("rpc_processing_time_avg_time",
        "rpc_queue_time_avg_time", "rpc_call_queue_length",
        "rpc_num_open_connections", "rpc_received_bytes_rate",
        "rpc_sent_bytes_rate", "rpc_authentication_successes_rate",
        "rpc_authorization_successes_rate", "rpc_authentication_failures_rate",
        "rpc_authorization_failures_rate")) {
      rpcSubsystemViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    rpcSectionBuilder.addTopic("hdfsRpcSubsystem", rpcSubsystemViewBuilder);

    // Admin RPC
    View.Builder adminRpcViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of( "delete_block_pool_avg_time",
        "delete_block_pool_rate", "refresh_namenodes_avg_time",
        "refresh_namenodes_rate")) {
      adminRpcViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    rpcSectionBuilder.addTopic("hdfsAdminRpc", adminRpcViewBuilder);

    // Kerberos
    View.Builder kerberosRpc = new View.Builder();
    for (String metric : ImmutableList.of(
        "login_success_avg_time",
        "login_success_rate",
        "login_failure_avg_time",
        "login_failure_rate")) {
      kerberosRpc.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    rpcSectionBuilder.addTopic("kerberosRpc", kerberosRpc);

    return rpcSectionBuilder.build();
  }

  /**
   * Fails with IllegalStateException unless subjectType is a service subject type. The resulting
   * library holds only the events section.
   */
  private ChartsLibrary getDefaultServiceChartsLibrary(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    addEventsSection(builder, subjectType);
    return builder.build();
  }

  /**
   * The SCM server plots are filtered by the entity name cloudera_manager_server and do not depend
   * on the service passed in.
   */
  private ChartsLibrary getMGMTChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();

    // Status
    builder.addSingleTopicSection("status", new View.Builder());

    // SCM server
    View.Builder scmServerView = new View.Builder()
        .addPlot(views.plots.CM_JAVA_HEAP_MEMORY)
        .addPlot(views.plots.getSimplePlot("cm_database_size",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("cm_agent_heartbeats_processed_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("cm_agent_heartbeats_failed_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("jvm_gc_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("jvm_gc_time_ms_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("pauses_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("pause_time_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlotForYammerHistogram(
            "cm_config_descriptor_generation_duration",
            " where entityName = cloudera_manager_server", Plot.ChartType.LINE,
            MonitoringTypes.CMSERVER_ENTITY_TYPE));
    builder.addSingleTopicSection("scmServer", scmServerView);

    // Each storage section is added only when the service has at least one role of that type, so a
    // role type with no deployed roles gets no tab.
    if (!service.getRolesWithType("ACTIVITYMONITOR").isEmpty()) {
      addActivityMonitorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("SERVICEMONITOR").isEmpty()) {
      addServiceMonitorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("HOSTMONITOR").isEmpty()) {
      addHostMonitorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("EVENTSERVER").isEmpty()) {
      addEventServerStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("NAVIGATOR").isEmpty()) {
      addNavigatorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    // service events
    addEventsSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);

    return builder.build();
  }

  private ChartsLibrary getZookeeperChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();

    // Status
    builder.addSingleTopicSection("status", new View.Builder());

    // Zookeeper servers
    if (!service.getRolesWithType("SERVER").isEmpty()) {
      // The aggregate and comparison topics use the same builder, differing only in the view type
      // passed in.
      builder.addSection(new Section.Builder("zookeeperServers")
          .addTopic("zookeeperService", new View.Builder()
              .addPlot(views.plots.getSimplePlot("canary_duration",
                  MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE)))
          .addTopic("zookeeperServerAggregates",
              getZookeeperServerSectionViewBuilder(ZookeeperServerViewType.SERVICE_AGGREGATE,
                  service.getServiceVersion()))
          .addTopic("zookeeperServerComparison",
              getZookeeperServerSectionViewBuilder(ZookeeperServerViewType.SERVICE_COMPARISON,
                  service.getServiceVersion()))
          .build());
    }

    // service events
    addEventsSection(builder, MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE);

    return builder.build();
  }

  /**
   * Both arguments are dereferenced without a null check, so null fails with NullPointerException.
   * The version only affects the view name.
   */
  private View getOozieStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getSimplePlot("jobs_running", subjectType))
        .addPlot(views.plots.getSimplePlot("jobs_failed_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("jobs_killed_rate", subjectType))
        .addPlot(views.plots.SERVICE_ROLES_CPU_TIME)
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .addPlot(views.plots.SERVICE_ROLES_SCARY_EVENTS)
        .build();
  }

  private View getOozieServerStatusPageView(SubjectType subjectType, Release version) {
    View.Builder viewBuilder = new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()));

    // add OOZIE_SERVER_WORKLOAD_SUMMARY only for major version 5
    if (version.major() == 5) {
      viewBuilder.addPlot(views.plots.OOZIE_SERVER_WORKLOAD_SUMMARY);
    }
    // The queue plots and common role plots follow the optional workload summary, which stays
    // first whenever it is present.
    viewBuilder.addPlot(views.plots.getSimplePlot("callablequeue_queue_size_histogram_avg", subjectType))
               .addPlot(views.plots.getSimplePlot("callablequeue_time_in_queue_histogram_avg", subjectType))
               .addPlots(views.getCommonRoleStatusPlots(subjectType, version));
    return viewBuilder.build();
  }
}
