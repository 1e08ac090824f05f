package com.wellerix.server.web.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.server.web.cmon.FdPercentOpenHeatmap;
import com.wellerix.server.web.cmon.HealthCheckHeatmap;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.cmon.SingleTimeMetricHeatmap;
import com.wellerix.server.web.cmon.WebMetricCollectionHeatmap;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Builds heatmap descriptor lists; chart ids are formed by prefixing a caller-supplied base, so
 * callers must pass distinct bases to keep ids from colliding across roles.
 */
public class MetricSet {

  /**
   * @return the chart configuration of the FD check for different service types.
   */
  public static ImmutableList<HeatmapDescriptor> getHeatmapsForFDCheck(
      String chartIdBase, String serviceType) {
    // Order is fixed: open count, percent open, then max. With base "flume_agent_" the first id is
    // "flume_agent_fd_open_heatmap_id".
    return ImmutableList.<HeatmapDescriptor>of(
        new SingleMetricHeatmap(chartIdBase + "fd_open_heatmap_id", MetricEnum.FD_OPEN, serviceType),
        new FdPercentOpenHeatmap(chartIdBase + "fd_percent_open_heatmap_id",
            "label.fd.percent.open.heatmap.title", serviceType),
        new SingleMetricHeatmap(chartIdBase + "fd_max_heatmap_id", MetricEnum.FD_MAX, serviceType));
  }

  /**
   * @return the chart configuration of the web server availability check
   * for different roles.
   */
  public static ImmutableList<HeatmapDescriptor> getHeatmapsForWebServerCheck(
      String chartIdBase, String roleType) {
    // Returns two charts, collection status then collection duration, both keyed by the given role
    // type.
    return ImmutableList.<HeatmapDescriptor>of(
        new WebMetricCollectionHeatmap(chartIdBase + "web_metric_collection_heatmap_id", roleType),
        new SingleTimeMetricHeatmap(chartIdBase + "web_metric_collection_duration_heatmap_id",
            MetricEnum.WEB_METRICS_COLLECTION_DURATION, roleType));
  }

  /**
   * Adds health check heatmaps to the supplied builder.
   *
   * @param b heatmap list builder to add the heatmaps to.
   * @param descriptors health check descriptors for heatmaps to be added.
   */
  public static void addHealthCheckHeatmaps(
      HealthTestSubject.SubjectType subjectType,
      long subjectVersion,
      String chartIdPrefix,
      ImmutableList.Builder<HeatmapDescriptor> b,
      Collection<HealthTestDescriptor> descriptors) {
    // An empty collection adds nothing and leaves the builder unchanged.
    for (HealthTestDescriptor d : descriptors) {
      // Descriptors not applicable to this subject type and version are skipped, so lists built
      // for different versions can differ in length.
      if (d.isApplicableForSubjectTypeAndVersion(subjectType, subjectVersion)) {
        // The chart id is the prefix plus the lowercased unique name, so two descriptors whose
        // names differ only in case would yield the same id.
        b.add(new HealthCheckHeatmap(chartIdPrefix + d.getUniqueName().toLowerCase(),
            subjectType.toString(), subjectVersion, d));
      }
    }
  }

}
