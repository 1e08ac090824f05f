/*
 * Counts slow network interfaces per host from the SLOW_MODE metric. It reuses SingleMetricHeatmap
 * for reading values and changes only the scale and the count text.
 */
package com.wellerix.server.web.cmon.host;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;

/**
 * Heatmap for slow network interfaces.
 */
public class SlowNicsHeatmap extends SingleMetricHeatmap {

  public SlowNicsHeatmap(String chartId) {
    super(chartId, "message.slow.networks", MetricEnum.SLOW_MODE, HealthTestSubject.SubjectType.HOST.toString());
  }

  @Override
  public String getScale() {
    return "(1)|( network interfaces)";
  }

  @Override
  public String getValueAsString(Double value) {
    if (value.isNaN()) {
      return super.getValueAsString(value);
    }
    // Only exactly 1.0 is singular; 1.5 prints "1 network interfaces" because intValue truncates.
    if (value == 1.0) {
      return String.format("1 network interface");
    }
    return String.format("%d network interfaces", value.intValue());
  }
}
