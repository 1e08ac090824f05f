/*
 * Numeric column for progress metrics. It returns the text NumericMetricColumn produces, and a
 * missing value is still shown as the empty string.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;

/**
 * Subclass of NumericMetricColumn for progress values.
 */
public class ProgressMetricColumn extends NumericMetricColumn {

  public ProgressMetricColumn(MetricSelector selector) {
    super(selector);
  }

  public static ProgressMetricColumn of(MetricEnum metric) {
    return new ProgressMetricColumn(new MetricSelector(metric.getUniqueMetricId()));
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Object value = super.getDisplayValue(report);
    // The parent returns "" for a missing value; both branches return the parent's string.
    if ("".equals(value)) {
      return "";
    } else {
      return value.toString();
    }
  }
}
