/*
 * Shows a numeric metric as a humanized duration. It converts the raw value to milliseconds using
 * a multiple chosen by the seconds or millis factory.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.server.web.common.Humanize;

import org.joda.time.Duration;

/**
 * Metric column displaying a duration.
 */
public class DurationMetricColumn extends NumericMetricColumn {

  // The multiple of the measured value to get the duration in millis
  private int multiple;

  private DurationMetricColumn(int multiple, MetricSelector selector) {
    super(selector);
    this.multiple = multiple;
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Duration duration = null;
    // A missing value leaves duration null, and that null is passed to the humanizer.
    Long longVal = getDuration(report);
    if (longVal != null)
      duration = new Duration(longVal);
    return Humanize.humanizeDuration(duration);
  }

  public Long getDuration(NozzleIPCWrapper.DisplayContext report) {
    Object value = getObjectValueForSelector(report);
    if (value == null) {
      return null;
    }
    // Long values are scaled exactly. Double values are scaled as doubles and truncated, so 2.5 in
    // a seconds column gives 2500 ms. Any other value goes through Double.parseDouble, which
    // throws on text that is not a number.
    if (value instanceof Long) {
      return multiple * (Long) value;
    } else if (value instanceof Double) {
      return (long) (multiple * (Double) value);
    }
    return (long) (multiple * Double.parseDouble(value.toString()));
  }

  public static DurationMetricColumn seconds(MetricEnum metric) {
    return new DurationMetricColumn(1000, new MetricSelector(metric.getUniqueMetricId()));
  }

  public static DurationMetricColumn millis(MetricEnum metric) {
    return new DurationMetricColumn(1, new MetricSelector(metric.getUniqueMetricId()));
  }
}
