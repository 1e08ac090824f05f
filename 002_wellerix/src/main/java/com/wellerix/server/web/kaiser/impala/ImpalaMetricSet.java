/*
 * Builds immutable lists of heatmap descriptors for the impalad role once, when the class is
 * loaded. The lists are grouped by what their heatmaps show: overall and per-test health, file
 * descriptor checks, assignments, statestore connectivity, web metric collection and resident
 * memory. Each descriptor built here is tied to the role by the IMPALAD role name string. Two
 * lists come from shared MetricSet helpers given the "impalad_" stem. The health list is assembled
 * in a static block because it needs a helper call that adds to a builder, which a single field
 * initializer cannot do.
 */
package com.wellerix.server.web.kaiser.impala;

import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.impala.ImpalaTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.KaiserHealthHeatmap;
import com.wellerix.server.web.cmon.MemRssHeatmap;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.cmon.SlaveMasterConnectivityHeatmap;
import com.wellerix.server.web.cmon.impala.AssignmentsPercentLocalHeatmap;
import com.wellerix.server.web.kaiser.MetricSet;
import com.google.common.collect.ImmutableList;

public class ImpalaMetricSet {
  public final static ImmutableList<HeatmapDescriptor> 
      IMPALAD_KAISER_HEALTH_HEATMAPS_CDH4;
  static {
    // The builder is local to this block, so only the finished immutable list escapes. The overall
    // health heatmap is added first, ahead of any entries addHealthCheckHeatmaps puts into b.
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    b.add(new KaiserHealthHeatmap("impalad_kaiser_health_heatmap_cdh4_id", 
        "message.impala.impalad.health", ImpalaServiceHandler.RoleNames.IMPALAD.toString(), 4));
    // Passes the same number 4 as the heatmap above and the full set of Impala test descriptors,
    // so both parts of the list are built for that one number.
    MetricSet.addHealthCheckHeatmaps(HealthTestSubject.SubjectType.IMPALAD, 4, 
        "implalad_health_check_heatmpap_cdh4_", b, 
        ImpalaTestDescriptors.getAllDescriptors());
    IMPALAD_KAISER_HEALTH_HEATMAPS_CDH4 = b.build();
  }

  public final static ImmutableList<HeatmapDescriptor> IMPALAD_FD_HEATMAPS = 
      MetricSet.getHeatmapsForFDCheck("impalad_", 
        ImpalaServiceHandler.RoleNames.IMPALAD.toString());

  /**
   * Holds two per-metric heatmaps, for total and local assignments, followed by a heatmap of the
   * local share. The entries have different classes, so the list's element type is taken from the
   * field's declared type.
   */
  public static ImmutableList<HeatmapDescriptor> ASSIGNMENTS_HEATMAPS = 
      ImmutableList.of(
          new SingleMetricHeatmap("impala_total_assignments_heatmap_id", 
              MetricEnum.ASSIGNMENTS_TOTAL, 
              ImpalaServiceHandler.RoleNames.IMPALAD.toString()),
          new SingleMetricHeatmap("impala_local_assignments_heatmap_id", 
              MetricEnum.LOCAL_ASSIGNMENTS_TOTAL,
              ImpalaServiceHandler.RoleNames.IMPALAD.toString()),
          new AssignmentsPercentLocalHeatmap(
              "impala_assignment_locality_percentage_heatmap_id", 
              "label.assignments.percent.local.heatmap.title", 
              ImpalaServiceHandler.RoleNames.IMPALAD.toString())
        );

  public final static ImmutableList<HeatmapDescriptor> 
      IMPALAD_STATESTORE_CONNECTIVITY_HEATMAPS = 
          ImmutableList.<HeatmapDescriptor>of(
              new SlaveMasterConnectivityHeatmap(
                  "impalad_statestore_connectivity_heatmap_id", 
                  ImpalaServiceHandler.RoleNames.IMPALAD.toString()));

  public final static ImmutableList<HeatmapDescriptor> 
      IMPALAD_WEB_METRIC_COLLECTION_HEATMAPS = 
          MetricSet.getHeatmapsForWebServerCheck("impalad_", 
              ImpalaServiceHandler.RoleNames.IMPALAD.toString());

  public final static ImmutableList<HeatmapDescriptor> 
      IMPALAD_MEMORY_RSS_HEATMAPS = 
          ImmutableList.<HeatmapDescriptor>of(
              new MemRssHeatmap("impalad_memory_rss_heatmap_id", 
                  ImpalaServiceHandler.RoleNames.IMPALAD.toString()));
}
