/*
 * Shows each host's heartbeat status as a state heatmap. getValue maps the constructor's metric
 * through ScmHealth.safeFromInt to a health value, and getValueAsString maps a value back through
 * the same method to a localized message. The legend is built once in the constructor and pairs
 * each of the four health states with its message key, its value and a color key.
 */
package com.wellerix.server.web.cmon.host;

import com.wellerix.cmf.service.Enums;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.server.web.cmon.AbstractStateHeatmapDescriptor;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

/**
 * Heatmap for host heartbeat.
 */
public class HostHeartbeatHeatmap extends SingleMetricHeatmap {
  /**
   * This is immutable and built once, so getLegend can hand out the same list on every call.
   */
  private final ImmutableList<AbstractStateHeatmapDescriptor.LegendItem> legend;

  /**
   * Constructor.
   *
   * @param chartId identifier for the element of the UI where the chart is rendered
   * @param metric metric to read
   * @param entityType the entity type (e.g. HOST)
   */
  public HostHeartbeatHeatmap(String chartId, MetricEnum metric, String entityType) {
    // The chart title key is fixed, while the chart id, metric and entity type come from the
    // caller.
    super(chartId, "message.heartbeat.status", metric, entityType);

    ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> b = ImmutableList.builder();
    // The order of these calls sets the legend order: good, concerning, bad, then unknown.
    add(b, Enums.ScmHealth.GOOD, AbstractStateHeatmapDescriptor.HeatmapState.Good.getKey());
    add(b, Enums.ScmHealth.CONCERNING, AbstractStateHeatmapDescriptor.HeatmapState.Concerning.getKey());
    add(b, Enums.ScmHealth.BAD, AbstractStateHeatmapDescriptor.HeatmapState.Bad.getKey());
    add(b, Enums.ScmHealth.UNKNOWN, AbstractStateHeatmapDescriptor.HeatmapState.Unknown.getKey());

    this.legend = b.build();
  }

  private static void add(ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> b, Enums.ScmHealth s, String color) {
    b.add(new AbstractStateHeatmapDescriptor.LegendItem(toMessageKey(s), s.value, color));
  }

  /**
   * The default branch catches UNKNOWN and any ScmHealth constant not listed, so the switch always
   * returns a key.
   */
  private static String toMessageKey(Enums.ScmHealth s) {
    switch (s) {
      case GOOD:
        return "message.heartbeat.good";
      case CONCERNING:
        return "message.heartbeat.concerning";
      case BAD:
        return "message.heartbeat.bad";
      default:
        return "message.heartbeat.unknown";
    }
  }

  @Override
  public ImmutableList<AbstractStateHeatmapDescriptor.LegendItem> getLegend() {
    return legend;
  }

  @Override
  public String getValueAsString(Double value) {
    // intValue truncates first, so 2.9 is looked up as 2.
    return I18n.t(toMessageKey(Enums.ScmHealth.safeFromInt(value.intValue())));
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement metricData) {
    double v = getDoubleFromResponseElement(metricData, metric);
    // The cast truncates the raw reading; the result is the value of whatever constant safeFromInt
    // returns, not the reading itself.
    return Enums.ScmHealth.safeFromInt((int)v).value;
  }
}
