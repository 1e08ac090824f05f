/*
 * Rates a subject by how full its file-descriptor table is: it queries open and maximum descriptor
 * counts and reports open as a percentage of maximum, shown with one decimal place.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Heatmap of how full the fd table is.
 */
public class FdPercentOpenHeatmap extends AbstractRangeHeatmapDescriptor {
  private final ImmutableSet<MetricEnum> metrics = ImmutableSet.of(MetricEnum.FD_OPEN, MetricEnum.FD_MAX);

  public FdPercentOpenHeatmap(String chartId, String chartTitleKey, String subjectType) {
    super(chartId, chartTitleKey, subjectType);
  }

  @Override
  public Set<MetricEnum> getMetrics() {
    return metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement element) {
    double open = getDoubleFromResponseElement(element, MetricEnum.FD_OPEN);
    double max = getDoubleFromResponseElement(element, MetricEnum.FD_MAX);
    // Missing data, or more open descriptors than the maximum, gives NaN, which the base class
    // renders as an unknown value.
    if (Double.isNaN(open) || Double.isNaN(max)) {
      return Double.NaN;
    } else if (open > max) {
      return Double.NaN;
    } else {
      // A maximum of zero counts as fully used; otherwise 512 open of 1024 gives 50.0.
      return max == 0 ? 100 : 100 * open / max;
    }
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
    // Formats 50.0 as "50.0%"; the doubled '%' emits a literal percent sign.
    return String.format("%.1f%%", value);
  }

}
