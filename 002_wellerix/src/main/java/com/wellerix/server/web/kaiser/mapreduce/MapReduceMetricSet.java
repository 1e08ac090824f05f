/*
 * Defines immutable lists of heatmap descriptors for the TaskTracker role, built once when the
 * class is loaded. Two health lists are assembled in static blocks. These blocks differ only in
 * their id strings and in the number 3 or 4, which is passed both to the overall health heatmap
 * and to MetricSet.addHealthCheckHeatmaps. The remaining lists hold master connectivity,
 * blacklisted status, file descriptor, host health and web metric collection heatmaps. Static
 * fields and blocks run in textual order, but no list here reads another, so their order does not
 * change the results.
 */
package com.wellerix.server.web.kaiser.mapreduce;

import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.KaiserHealthHeatmap;
import com.wellerix.server.web.cmon.RoleHostHealthHeatmap;
import com.wellerix.server.web.cmon.SlaveMasterConnectivityHeatmap;
import com.wellerix.server.web.cmon.mapreduce.TaskTrackerBlacklistedStatusHeatmap;
import com.wellerix.server.web.kaiser.MetricSet;
import com.google.common.collect.ImmutableList;

public class MapReduceMetricSet {
  public final static ImmutableList<HeatmapDescriptor> 
      TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH3;
  static {
    // Each block has its own local builder. The overall health heatmap goes in first, then the
    // per-test heatmaps for the same number 3, and build() freezes the result.
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    b.add(new KaiserHealthHeatmap("tasktracker_kaiser_health_heatmap_cdh3_id", 
        "message.mapreduce.tasktrackers.health", 
        MapReduceServiceHandler.RoleNames.TASKTRACKER.toString(), 3));
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.TASKTRACKER, 3, 
        "tasktracker_health_check_heatmpap_cdh3_", b, 
        MapReduceTestDescriptors.getAllDescriptors());
    TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH3 = b.build();
  }
  
  public final static ImmutableList<HeatmapDescriptor> 
      TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH4;
  static {
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    // Uses the same message key as the CDH3 list but a distinct id ending in cdh4, so the two
    // overall heatmaps can be told apart.
    b.add(new KaiserHealthHeatmap("tasktracker_kaiser_health_heatmap_cdh4_id", 
        "message.mapreduce.tasktrackers.health", 
        MapReduceServiceHandler.RoleNames.TASKTRACKER.toString(), 4));
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.TASKTRACKER, 4, 
        "tasktracker_health_check_heatmpap_cdh4_", b, 
        MapReduceTestDescriptors.getAllDescriptors());
    TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH4 = b.build();
  }

  public final static ImmutableList<HeatmapDescriptor>
      TASKTRACKER_MASTER_CONNECTIVITY_HEATMAPS = ImmutableList.of(
          new SlaveMasterConnectivityHeatmap(
              "tasktracker_master_connectivity_heatmap_id", 
              MapReduceServiceHandler.RoleNames.TASKTRACKER.toString()));

  public final static ImmutableList<HeatmapDescriptor>
      TASKTRACKER_BLACKLISTED_STATUS_HEATMAPS = ImmutableList.of(
          (HeatmapDescriptor) new TaskTrackerBlacklistedStatusHeatmap(
              "tasktracker_blacklisted_status_heatmap_id"));
  
  /**
   * Uses the same MetricSet file descriptor helper as the Impala and ZooKeeper lists, told apart
   * by the "tasktracker_" stem and the role name.
   */
  public final static ImmutableList<HeatmapDescriptor> TASK_TRACKER_FD_HEATMAPS = 
      MetricSet.getHeatmapsForFDCheck("tasktracker_", 
          MapReduceServiceHandler.RoleNames.TASKTRACKER.toString());
  
  public final static ImmutableList<HeatmapDescriptor> 
      TASKTRACKER_HOST_HEALTH_HEATMAPS = 
          ImmutableList.of((HeatmapDescriptor) new RoleHostHealthHeatmap(
              "tasktracker_host_health_heatmap_id", 
              MapReduceServiceHandler.RoleNames.TASKTRACKER.toString()));

  public final static ImmutableList<HeatmapDescriptor> 
      TASKTRACKER_WEB_METRIC_COLLECTION_HEATMAPS = 
          MetricSet.getHeatmapsForWebServerCheck("tasktracker_", 
              MapReduceServiceHandler.RoleNames.TASKTRACKER.toString());
}
