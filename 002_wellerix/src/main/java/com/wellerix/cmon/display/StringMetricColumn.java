package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;

/**
 * Metric column that displays the metric value as a string.
 */
public class StringMetricColumn extends MetricColumn {

  public StringMetricColumn(MetricSelector selector) {
    super(selector);
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Object value = getObjectValueForSelector(report);
    if (value == null) {
      return NO_VALUE;
    } else {
      return value.toString();
    }
  }

  /**
   * Returns a column displaying the given metric.
   */
  public static Column of(MetricEnum metric) {
    // The column shows the metric's raw value as text, or an empty string when the metric is
    // missing.
    return new StringMetricColumn(new MetricSelector(metric.getUniqueMetricId()));
  }
}
