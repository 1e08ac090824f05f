/*
 * Defines immutable lists of heatmap descriptors for the ZooKeeper server role, created once at
 * class load and read through static fields. Two health lists, told apart by the number 3 or 4,
 * put the overall health heatmap first and then whatever MetricSet.addHealthCheckHeatmaps adds for
 * the ZooKeeper test descriptors. The remaining lists either come from MetricSet's file descriptor
 * helper or each wrap one SingleMetricHeatmap, for maximum request latency, connection count and
 * outstanding requests. Each of those is keyed by a MetricEnum value and the SERVER role name.
 */
package com.wellerix.server.web.kaiser.zookeeper;

import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.KaiserHealthHeatmap;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.kaiser.MetricSet;
import com.google.common.collect.ImmutableList;

public class ZooKeeperMetricSet {
  public final static ImmutableList<HeatmapDescriptor> 
      ZOOKEEPER_SERVER_KAISER_HEALTH_HEATMAPS_CDH3;
  static {
    // Building through a local builder lets the helper append entries before the list is frozen.
    // After build(), the list held by the field cannot be changed in place.
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    b.add(new KaiserHealthHeatmap("zookeeper_server_kaiser_health_heatmap_cdh3_id", 
        "message.zookeeper.servers.health", 
        ZooKeeperServiceHandler.RoleNames.SERVER.toString(), 3));
    // The subject type is SERVER, matching the role name given to the overall heatmap above. The
    // same number 3 is passed to both calls.
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.SERVER, 3, 
        "zookeeper_server_health_check_heatmpap_cdh3_", b, 
        ZooKeeperTestDescriptors.getAllDescriptors());
    ZOOKEEPER_SERVER_KAISER_HEALTH_HEATMAPS_CDH3 = b.build();
  }

  public final static ImmutableList<HeatmapDescriptor> 
      ZOOKEEPER_SERVER_KAISER_HEALTH_HEATMAPS_CDH4;
  static {
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    b.add(new KaiserHealthHeatmap("zookeeper_server_kaiser_health_heatmap_cdh4_id", 
        "message.zookeeper.servers.health", 
        ZooKeeperServiceHandler.RoleNames.SERVER.toString(), 4));
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.SERVER, 4, 
        "zookeeper_server_health_check_heatmpap_cdh4_", b, 
        ZooKeeperTestDescriptors.getAllDescriptors());
    ZOOKEEPER_SERVER_KAISER_HEALTH_HEATMAPS_CDH4 = b.build();
  }

  public final static ImmutableList<HeatmapDescriptor> 
      ZOOKEEPER_SERVER_FD_HEATMAPS = 
          MetricSet.getHeatmapsForFDCheck("zookeeper_server_", 
              ZooKeeperServiceHandler.RoleNames.SERVER.toString());
  
  /**
   * Each single-metric list holds exactly one descriptor. The cast gives ImmutableList.of the
   * HeatmapDescriptor element type that the field declares.
   */
  public final static ImmutableList<HeatmapDescriptor> 
      ZOOKEEPER_SERVER_MAX_LATENCY_HEATMAPS = ImmutableList.of(
          (HeatmapDescriptor) new SingleMetricHeatmap(
              "zookeeper_server_max_latency_heatmap_id", 
              MetricEnum.ZK_SERVER_MAX_REQ_LATENCY, 
              ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
  
  public final static ImmutableList<HeatmapDescriptor> 
      ZOOKEEPER_SERVER_CONNECTION_COUNT_HEATMAPS = ImmutableList.of(
          (HeatmapDescriptor) new SingleMetricHeatmap(
              "zookeeper_server_connection_count_heatmap_id", 
              MetricEnum.ZK_SERVER_CONNECTION_COUNT, 
              ZooKeeperServiceHandler.RoleNames.SERVER.toString()));

  /**
   * The three single-metric lists differ only in their id and MetricEnum value, so a further
   * metric would follow the same shape.
   */
  public final static ImmutableList<HeatmapDescriptor> 
      ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_HEATMAPS = ImmutableList.of(
          (HeatmapDescriptor) new SingleMetricHeatmap(
              "zookeeper_server_outstanding_requests_heatmap_id", 
              MetricEnum.ZK_SERVER_OUTSTANDING_REQ_COUNT, 
              ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
  
}
