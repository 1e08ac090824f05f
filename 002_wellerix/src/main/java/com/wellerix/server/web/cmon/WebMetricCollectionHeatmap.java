/*
 * Describes a single-metric heatmap over the web metrics collection status metric for a subject
 * type chosen by the caller. The constructor builds a fixed legend once, pairing four collection
 * statuses with heatmap state colour keys, and getLegend returns that same list. getValueAsString
 * turns a cell's numeric value into the translated label of the matching status.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.WebMetricsCollectionStatus;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

public class WebMetricCollectionHeatmap extends SingleMetricHeatmap
{
  public WebMetricCollectionHeatmap(String chartId, String subjectType)
  {
    super(chartId, MetricEnum.WEB_METRICS_COLLECTION_STATUS, subjectType);

    // Legend entries appear in the order they are added here.
    ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder =
        ImmutableList.builder();

    add(builder, WebMetricsCollectionStatus.GOOD,
            AbstractStateHeatmapDescriptor.HeatmapState.Good.getKey());
    add(builder, WebMetricsCollectionStatus.UNKNOWN,
            AbstractStateHeatmapDescriptor.HeatmapState.Disabled.getKey());
    add(builder, WebMetricsCollectionStatus.COMMUNICATION_FAILURE,
            AbstractStateHeatmapDescriptor.HeatmapState.Bad.getKey());
    add(builder, WebMetricsCollectionStatus.PARSE_FAILURE,
            AbstractStateHeatmapDescriptor.HeatmapState.Concerning.getKey());

    legend = builder.build();
}


  /**
   * Wraps a status as a legend item carrying its resource id, its numeric value and the given
   * colour key.
   */
  private static void add(ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder,
                          WebMetricsCollectionStatus status, String color)
  {
    builder.add(new AbstractStateHeatmapDescriptor.LegendItem(status.resourceId, status.value, color));
  }

  private final ImmutableList<AbstractStateHeatmapDescriptor.LegendItem> legend;

  @Override
  public ImmutableList<AbstractStateHeatmapDescriptor.LegendItem> getLegend()
  {
    return legend;
  }

  @Override
  public String getValueAsString(Double value)
  {
    // The double is truncated to an int before lookup, so 2.9 is treated as 2, and a NaN becomes
    // 0.
    WebMetricsCollectionStatus status =
        WebMetricsCollectionStatus.safeFromInt(value.intValue());
    return I18n.t(status.resourceId);
  }
}
