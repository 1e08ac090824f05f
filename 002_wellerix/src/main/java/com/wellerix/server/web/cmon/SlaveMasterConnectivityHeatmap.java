/*
 * Heatmap of SLAVE_MASTER_CONNECTIVITY whose legend is built once per instance from four
 * connectivity states, each tied to a HeatmapState color key. getValue folds one extra state into
 * another before the value is shown, and getValueAsString maps a cell value back to a state and
 * then to localized text.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

/**
 * Slave to master connectivity heatmap.
 */
public class SlaveMasterConnectivityHeatmap extends SingleMetricHeatmap {
  /**
   * Fixed at construction; getLegend returns this same list on every call.
   */
  private final ImmutableList<LegendItem> legend;

  public SlaveMasterConnectivityHeatmap(final String chartId, final String subjectType) {
    super(chartId, MetricEnum.SLAVE_MASTER_CONNECTIVITY, subjectType);
    ImmutableList.Builder<LegendItem> b = ImmutableList.builder();
    add(b, SlaveMasterConnectivity.CONNECTED, HeatmapState.Good.getKey());
    add(b, SlaveMasterConnectivity.NOT_CONNECTED, HeatmapState.Bad.getKey());
    add(b, SlaveMasterConnectivity.UNKNOWN, HeatmapState.Disabled.getKey());
    add(b, SlaveMasterConnectivity.MASTER_NOT_RUNNING, HeatmapState.Unknown.getKey());
    legend = b.build();
  }

  /**
   * Each item carries the state's resource id, its numeric value and the color key passed in.
   */
  private static void add(final ImmutableList.Builder<LegendItem> b,
                          final SlaveMasterConnectivity s,
                          final String color) {
    b.add(new LegendItem(s.resourceId, s.value, color));
  }

  @Override
  public ImmutableList<LegendItem> getLegend() {
    return legend;
  }

  @Override
  public double getValue(final AvroTimeSeries2ResponseElement element) {
    double v = getDoubleFromResponseElement(element, metric);
    if (v == SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED.value) {
      // A recently started master is shown the same as one that is not running.
      return SlaveMasterConnectivity.MASTER_NOT_RUNNING.value;
    }
    return v;
  }

  @Override
  public String getValueAsString(final Double value) {
    // intValue truncates, so a cell value of 1.0 selects the state whose value is 1, and that
    // state's resource id is then translated through I18n.
    return I18n.t(SlaveMasterConnectivity.safeFromInt(value.intValue()).resourceId);
  }
}
