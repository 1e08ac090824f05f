/*
 * Heatmap of the HOST_HEALTH metric for a given chart id and subject type, whose legend and cell
 * text come from KaiserHealthHeatmap's shared list and formatter instead of the single-metric
 * defaults.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.google.common.collect.ImmutableList;

/**
 * Roles Host Health heatmap
 */
public class RoleHostHealthHeatmap extends SingleMetricHeatmap {
  public RoleHostHealthHeatmap(final String chartId,
      final String subjectType) {
    super(chartId, MetricEnum.HOST_HEALTH, subjectType);
  }

  @Override
  public ImmutableList<LegendItem> getLegend() {
    return KaiserHealthHeatmap.LEGEND;
  }

  @Override
  public String getValueAsString(final Double value) {
    return KaiserHealthHeatmap.valueAsString(value);
  }
}
