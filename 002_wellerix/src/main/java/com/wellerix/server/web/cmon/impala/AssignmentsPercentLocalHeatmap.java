/*
 * A range heatmap of the share of assignments that were local. getValue takes the change in both
 * the LOCAL_ASSIGNMENTS_TOTAL and the ASSIGNMENTS_TOTAL counters and returns 100 times their
 * ratio. It returns NaN for unusable input and 100 when nothing was assigned. getValueAsString
 * prints the result with one decimal and a percent sign.
 */
package com.wellerix.server.web.cmon.impala;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.server.web.cmon.AbstractHeatmapDescriptor;
import com.wellerix.server.web.cmon.AbstractRangeHeatmapDescriptor;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A heatmap of local assignments percentage. The percentage is calculated from local_assignments_total and
 * assignments_total. A value from range [0..100].
 */
public class AssignmentsPercentLocalHeatmap extends AbstractRangeHeatmapDescriptor {

  private final ImmutableSet<MetricEnum> metrics = ImmutableSet.of(MetricEnum.LOCAL_ASSIGNMENTS_TOTAL,
      MetricEnum.ASSIGNMENTS_TOTAL);

  public AssignmentsPercentLocalHeatmap(
      String chartId,
      String chartTitleKey,
      String subjectType){
    super(chartId, chartTitleKey, subjectType);
  }

  @Override
  public Set<MetricEnum> getMetrics() {
    return this.metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement metricData) {
    double local = AbstractHeatmapDescriptor.getChangeInMetricCounter(metricData, MetricEnum.LOCAL_ASSIGNMENTS_TOTAL);
    double total = AbstractHeatmapDescriptor.getChangeInMetricCounter(metricData, MetricEnum.ASSIGNMENTS_TOTAL);

    // check if invalid
    if (Double.isNaN(local) || local < 0 || Double.isNaN(total) || total < 0) {
      return Double.NaN;
    }

    // this is invalid
    if (local > total) {
      return Double.NaN;
    }

    // Zero total assignments counts as fully local and avoids dividing by zero.
    if (total == 0) {
      return 100;
    }

    // For example, local 30 and total 40 give 75.0.
    return (100.0 * local) / total;
  }

  @Override
  public boolean isPercentage() {
    return true;
  }

  @Override
  public int getNumDecimals() {
    return 1;
  }

  @Override
  public String getValueAsString(Double value) {
    if (value.isNaN()) {
      return super.getValueAsString(value);
    }
    // For example, 75.0 prints "75.0%" and 33.333 prints "33.3%", matching getNumDecimals.
    return String.format("%.1f%%", value);
  }
}
