/*
 * Holds fixed groups of heatmap descriptors for the HDFS roles, built once when the class is
 * initialized and exposed as public immutable constants. Simple groups are built inline with
 * ImmutableList.of. The NameNode and DataNode health groups are built in static blocks: each adds
 * its own heatmaps to a builder, then lets MetricSet.addHealthCheckHeatmaps append more heatmaps
 * from HdfsTestDescriptors.getAllDescriptors() before the builder is frozen. The file-descriptor
 * and web-server groups come entirely from MetricSet helpers, called with a role-specific id
 * prefix and a role name. Each group is independent, so callers can read any constant in any
 * order.
 */
package com.wellerix.server.web.kaiser.hdfs;

import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.KaiserHealthHeatmap;
import com.wellerix.server.web.cmon.RoleHostHealthHeatmap;
import com.wellerix.server.web.cmon.SingleBytesMetricHeatmap;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.cmon.SlaveMasterConnectivityHeatmap;
import com.wellerix.server.web.cmon.hdfs.BlockCountHeatmap;
import com.wellerix.server.web.cmon.hdfs.FreeSpaceHeatmap;
import com.wellerix.server.web.cmon.hdfs.JournalNodeSyncStatusHeatmap;
import com.wellerix.server.web.cmon.hdfs.NameNodeHAStateHeatmap;
import com.wellerix.server.web.kaiser.MetricSet;
import com.google.common.collect.ImmutableList;

/**
 * Only static final fields, so the lists are read directly as HdfsMetricSet constants and no
 * instance is needed.
 */
public class HdfsMetricSet {
  /**
   * Five capacity heatmaps. The two FreeSpaceHeatmap entries differ only in id, title key and the
   * final flag, which is true only on the percentage one. The three byte-valued entries each pair
   * one capacity metric with the DATANODE role name.
   */
  public static final ImmutableList<HeatmapDescriptor> HDFS_FREE_SPACE_REMAINING_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(
          new FreeSpaceHeatmap("hdfs_free_space_heatmap_id", "label.hdfs.free.space.heatmap.title", false),
          new FreeSpaceHeatmap("hdfs_free_space_percentage_heatmap_id", "label.hdfs.free.space.percentage.heatmap.title", true),
          new SingleBytesMetricHeatmap("hdfs_dfs_capacity_heatmap_id",
              MetricEnum.DFS_CAPACITY,
              HdfsServiceHandler.RoleNames.DATANODE.toString()),
          new SingleBytesMetricHeatmap("hdfs_dfs_capacity_used_heatmap_id",
              MetricEnum.DFS_CAPACITY_USED,
              HdfsServiceHandler.RoleNames.DATANODE.toString()),
          new SingleBytesMetricHeatmap("hdfs_dfs_capacity_used_non_hdfs_heatmap_id",
              MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
              HdfsServiceHandler.RoleNames.DATANODE.toString()));

  /**
   * One DataNode heatmap for the volume-failure metric, still wrapped in a list like every other
   * group.
   */
  public static final ImmutableList<HeatmapDescriptor> DATANODE_VOLUME_FAILURES_HEATMAPS =
      ImmutableList
          .<HeatmapDescriptor> of(new SingleMetricHeatmap("hdfs_volume_failurs_heatmap_id",
              MetricEnum.VOLUME_FAILURES, HdfsServiceHandler.RoleNames.DATANODE.toString()));

  /**
   * Three heatmaps for the good, bad and unknown NameNode connection metrics, all bound to the
   * DATANODE role name.
   */
  public static final ImmutableList<HeatmapDescriptor> DATA_NODE_HA_CONNECTIVITY_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(
          new SingleMetricHeatmap("ha_datanode_good_namenode_connections_id",
          MetricEnum.DATANODE_NAMENODE_CONNECTIONS_GOOD,
          HdfsServiceHandler.RoleNames.DATANODE.toString()),
          new SingleMetricHeatmap("ha_datanode_bad_namenode_connections_id",
              MetricEnum.DATANODE_NAMENODE_CONNECTIONS_BAD,
              HdfsServiceHandler.RoleNames.DATANODE.toString()),
          new SingleMetricHeatmap("ha_datanode_unknwon_namenode_connections_id",
              MetricEnum.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN,
              HdfsServiceHandler.RoleNames.DATANODE.toString()));

  /**
   * Takes only an id; unlike the other DataNode groups, no metric or role name is passed in.
   */
  public static final ImmutableList<HeatmapDescriptor> DATANODE_BLOCK_COUNT_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new BlockCountHeatmap("datanode_block_count_heatmap_id"));

  /**
   * Declared without an initializer, so as a blank static final it must be assigned exactly once
   * in the static block below, or the class will not compile.
   */
  public final static ImmutableList<HeatmapDescriptor> HDFS_HA_NAMENODE_HEALTH_HEATMAPS;
  static {
    // The built list keeps insertion order: the HA state heatmap first, then the overall NameNode
    // health heatmap, then whatever the health-check helper appends.
    final ImmutableList.Builder<HeatmapDescriptor> builder = ImmutableList.builder();
    // NameNode HA state heatmap
    builder.add(new NameNodeHAStateHeatmap("namenode_ha_state_heatmap_id"));
    // NameNodes Kaiser health heatmap
    builder.add(new KaiserHealthHeatmap("namenode_kaiser_health_heatmap_id",
        "message.hdfs.namenodes.health", HdfsServiceHandler.RoleNames.NAMENODE.toString(),
        4L));
    // NameNodes heatmaps for the individual health checks
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.NAMENODE,
        4L, "namenode_health_check_heatmpap_cdh4_", builder, HdfsTestDescriptors.getAllDescriptors());
    // build() freezes what the builder holds at this point; the constant is immutable from here
    // on.
    HDFS_HA_NAMENODE_HEALTH_HEATMAPS = builder.build();
  }

  /**
   * Same shape as the NameNode block but for DataNodes, passing 3L both to the health heatmap and
   * to the per-check helper, matching the cdh3 in its ids.
   */
  public static final ImmutableList<HeatmapDescriptor> DATANODE_HEALTH_HEATMAPS_CDH3;
  static {
    // datanode Kaiser health heatmap
    final ImmutableList.Builder<HeatmapDescriptor> builder = ImmutableList.builder();
    builder.add(new KaiserHealthHeatmap("datanode_kaiser_health_heatmap_cdh3_id",
        "message.hdfs.datanodes.health", HdfsServiceHandler.RoleNames.DATANODE.toString(),
        3L));

    // datanode heatmaps for the individual health checks
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.DATANODE,
        3L, "datanode_health_check_heatmpap_cdh3_", builder, HdfsTestDescriptors.getAllDescriptors());
    DATANODE_HEALTH_HEATMAPS_CDH3 = builder.build();
  }

  /**
   * Mirror of the cdh3 group that passes 4L instead. Its id strings differ only in the cdh4 part,
   * so the two groups yield distinct ids.
   */
  public static final ImmutableList<HeatmapDescriptor> DATANODE_HEALTH_HEATMAPS_CDH4;
  static {
    // datanode Kaiser health heatmap
    final ImmutableList.Builder<HeatmapDescriptor> builder = ImmutableList.builder();
    builder.add(new KaiserHealthHeatmap("datanode_kaiser_health_heatmap_cdh4_id",
        "message.hdfs.datanodes.health", HdfsServiceHandler.RoleNames.DATANODE.toString(),
        4L));

    // datanode heatmaps for the individual health checks
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.DATANODE,
        4L, "datanode_health_check_heatmpap_cdh4_", builder, HdfsTestDescriptors.getAllDescriptors());
    DATANODE_HEALTH_HEATMAPS_CDH4 = builder.build();
  }

  /**
   * Connectivity heatmap for DataNodes, given only an id and the role name.
   */
  public static final ImmutableList<HeatmapDescriptor> DATANODE_MASTER_CONNECTIVITY_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new SlaveMasterConnectivityHeatmap(
          "datanode_master_connectivity_heatmap_id", HdfsServiceHandler.RoleNames.DATANODE.toString()));

  /**
   * Built wholly by MetricSet, with the prefix keeping the ids apart from other roles'
   * file-descriptor groups. These helper calls run during class initialization, so any exception
   * they throw surfaces as ExceptionInInitializerError on first use of the class.
   */
  public static final ImmutableList<HeatmapDescriptor> DATANODE_FD_HEATMAPS = MetricSet
      .getHeatmapsForFDCheck("datanode_", HdfsServiceHandler.RoleNames.DATANODE.toString());

  public static final ImmutableList<HeatmapDescriptor> JOURNALNODE_FD_HEATMAPS = MetricSet
      .getHeatmapsForFDCheck("journalnode_", HdfsServiceHandler.RoleNames.JOURNALNODE.toString());

  public static final ImmutableList<HeatmapDescriptor> HTTPFS_FD_HEATMAPS = MetricSet
      .getHeatmapsForFDCheck("httpfs_", HdfsServiceHandler.RoleNames.HTTPFS.toString());

  public static final ImmutableList<HeatmapDescriptor> FAILOVERCONTROLLER_FD_HEATMAPS = MetricSet
      .getHeatmapsForFDCheck("failovercontroller_", HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.toString());

  /**
   * Same delegation pattern for the web-server metric collection checks, used only for the
   * NameNode, DataNode and JournalNode roles.
   */
  public static final ImmutableList<HeatmapDescriptor> NAMENODE_WEB_METRIC_COLLECTION_HEATMAPS = MetricSet
      .getHeatmapsForWebServerCheck("namenode_", HdfsServiceHandler.RoleNames.NAMENODE.toString());

  public static final ImmutableList<HeatmapDescriptor> DATANODE_WEB_METRIC_COLLECTION_HEATMAPS = MetricSet
      .getHeatmapsForWebServerCheck("datanode_", HdfsServiceHandler.RoleNames.DATANODE.toString());

  public static final ImmutableList<HeatmapDescriptor> JOURNAL_WEB_METRIC_COLLECTION_HEATMAPS = MetricSet
      .getHeatmapsForWebServerCheck("journalnode_", HdfsServiceHandler.RoleNames.JOURNALNODE.toString());

  /**
   * Host-health heatmaps, one list per role: NameNode, DataNode, HttpFS and failover controller
   * each get their own list with a role-specific id.
   */
  public static final ImmutableList<HeatmapDescriptor> NAMENODE_HOST_HEALTH_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new RoleHostHealthHeatmap("namenode_host_health_heatmap_id",
          HdfsServiceHandler.RoleNames.NAMENODE.toString()));

  public static final ImmutableList<HeatmapDescriptor> DATANODE_HOST_HEALTH_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new RoleHostHealthHeatmap("datanode_host_health_heatmap_id",
          HdfsServiceHandler.RoleNames.DATANODE.toString()));

  public static final ImmutableList<HeatmapDescriptor> HTTPFS_HOST_HEALTH_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new RoleHostHealthHeatmap("httpfs_host_health_heatmap_id",
          HdfsServiceHandler.RoleNames.HTTPFS.toString()));

  public static final ImmutableList<HeatmapDescriptor> FAILOVERCONTROLLER_HOST_HEALTH_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new RoleHostHealthHeatmap("failovercontroller_host_health_heatmap_id",
          HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.toString()));

  /**
   * Sync status plus four lag and queue metrics, all for the JOURNALNODE role. The queued edits
   * size uses the bytes variant, while the three lag values use the plain single-metric heatmap.
   */
  public static final ImmutableList<HeatmapDescriptor> JOURNAL_NODE_SYNC_STATUS_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new JournalNodeSyncStatusHeatmap("journal_node_sync_status_heatmap_id"),
      new SingleMetricHeatmap("journal_node_lag_time_millis_heatmap_id",
          MetricEnum.LAG_TIME_MILLIS,
          HdfsServiceHandler.RoleNames.JOURNALNODE.toString()),
      new SingleMetricHeatmap("journal_node_current_lag_txns_namenode_heatmap_id",
          MetricEnum.CURRENT_LAG_TXNS_NAMENODE,
          HdfsServiceHandler.RoleNames.JOURNALNODE.toString()),
      new SingleMetricHeatmap("journal_node_current_lag_txns_journalnode_heatmap_id",
          MetricEnum.CURRENT_LAG_TXNS_JOURNALNODE,
          HdfsServiceHandler.RoleNames.JOURNALNODE.toString()),
      new SingleBytesMetricHeatmap("journal_node_queued_edits_size_heatmap_id",
          MetricEnum.QUEUED_EDITS_SIZE,
          HdfsServiceHandler.RoleNames.JOURNALNODE.toString()));
}
