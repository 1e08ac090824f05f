/*
 * Defines three single-entry groups of host-level heatmap descriptors, each built once during
 * class initialization as an immutable constant. The heartbeat and clock-offset entries each pair
 * a metric with the HOST subject type name, while the slow-NIC entry takes only an id.
 */
package com.wellerix.server.web.kaiser.host;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.SingleTimeMetricHeatmap;
import com.wellerix.server.web.cmon.host.HostHeartbeatHeatmap;
import com.wellerix.server.web.cmon.host.SlowNicsHeatmap;
import com.google.common.collect.ImmutableList;

public class HostMonitoringMetricSet {
  public static final ImmutableList<HeatmapDescriptor> HOST_HEARTBEAT_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new HostHeartbeatHeatmap("host_heartbeat_heatmap_id",
          MetricEnum.SCM_HEALTH, HealthTestSubject.SubjectType.HOST.toString()));

  /**
   * Uses the time-valued heatmap variant for the clock offset, while the heartbeat above has its
   * own host-specific class.
   */
  public static final ImmutableList<HeatmapDescriptor> HOST_CLOCK_OFFSET_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new SingleTimeMetricHeatmap("host_clock_offset_heatmap_id",
          MetricEnum.CLOCK_OFFSET, HealthTestSubject.SubjectType.HOST.toString()));

  public static final ImmutableList<HeatmapDescriptor> HOST_SLOW_NICS_HEATMAPS =
      ImmutableList.<HeatmapDescriptor> of(new SlowNicsHeatmap("host_slow_nics_heatmap_id"));
}
