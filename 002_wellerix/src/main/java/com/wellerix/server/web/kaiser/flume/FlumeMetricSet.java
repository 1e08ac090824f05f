/*
 * Precomputes, at class initialization, the read-only heatmap lists for the Flume agent role: one
 * list per subject version, 3 and 4, and one file-descriptor list. Each version list starts with
 * the overall health heatmap and then gets one heatmap per Flume health test descriptor applicable
 * to AGENT at that version, so the two lists can differ in length.
 */
package com.wellerix.server.web.kaiser.flume;

import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.flume.FlumeTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.KaiserHealthHeatmap;
import com.wellerix.server.web.kaiser.MetricSet;
import com.google.common.collect.ImmutableList;

/**
 * Static collection of the Flume heatmaps.
 */
public class FlumeMetricSet {
  public static final ImmutableList<HeatmapDescriptor> FLUME_AGENT_KAISER_HEALTH_HEATMAPS_CDH3;
  public static final ImmutableList<HeatmapDescriptor> FLUME_AGENT_KAISER_HEALTH_HEATMAPS_CDH4;
  public static final ImmutableList<HeatmapDescriptor> FLUME_AGENT_FD_HEATMAPS;

  static {
    /*
     * CDH3 Flume Agent KS charts.
     */
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    b.add(new KaiserHealthHeatmap("flume_agent_kaiser_health_heatmap_cdh3_id",
        "message.flume.agents.health", FlumeServiceHandler.RoleNames.AGENT.toString(), 3L));
    // Chart ids become this prefix plus the lowercased unique descriptor name, so two descriptors
    // whose names differ only in case would share one id.
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.AGENT, 3L, "flume_agent_health_check_heatmpap_cdh3_",
        b, FlumeTestDescriptors.getAllDescriptors());
    FLUME_AGENT_KAISER_HEALTH_HEATMAPS_CDH3 = b.build();

    /*
     * CDH4 Flume Agent KS charts.
     */
    ImmutableList.Builder<HeatmapDescriptor> b1 =
      ImmutableList.builder();
    b1.add(new KaiserHealthHeatmap("flume_agent_kaiser_health_heatmap_cdh4_id",
        "message.flume.agents.health", FlumeServiceHandler.RoleNames.AGENT.toString(), 4L));
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.AGENT, 4L, "flume_agent_health_check_heatmpap_cdh4_",
        b1, FlumeTestDescriptors.getAllDescriptors());
    FLUME_AGENT_KAISER_HEALTH_HEATMAPS_CDH4 = b1.build();

    // Yields three charts with ids flume_agent_fd_open_heatmap_id,
    // flume_agent_fd_percent_open_heatmap_id and flume_agent_fd_max_heatmap_id, in that order.
    FLUME_AGENT_FD_HEATMAPS = MetricSet.getHeatmapsForFDCheck("flume_agent_",
        FlumeServiceHandler.RoleNames.AGENT.toString());
  }
}
