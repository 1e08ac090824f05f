/*
 * Shows a numeric metric as a human-readable byte size with IEC prefixes. It scales the raw value
 * by a unit multiple, which the megabytes, kilobytes or bytes factory fixes.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.server.web.common.Humanize;

/**
 * A metric column that displays a byte metric using
 * <a href='http://en.wikipedia.org/wiki/Binary_prefix'>IEC prefixes</a>.
 */
public class ByteMetricColumn extends NumericMetricColumn {
  // The number to multiply the measured value to get the number of bytes
  private int multiple;

  public ByteMetricColumn(int multiple, MetricSelector selector) {
    super(selector);
    this.multiple = multiple;
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Object value = getObjectValueForSelector(report);
    if (value == null) {
      return NO_VALUE;
    }
    // Every value, whatever its type, is parsed from its text as a double, scaled, then truncated
    // to long. For example, 1.5 in a megabytes column gives 1.5 × 1048576 = 1572864 bytes. Text
    // that is not a number throws NumberFormatException.
    return formatLong((long) (multiple * Double.parseDouble(value.toString())));
  }

  @Override
  protected String formatLong(long value) {
    return Humanize.humanizeBytes(value);
  }

  public static ByteMetricColumn megabytes(MetricEnum metric) {
    return new ByteMetricColumn(1024 * 1024,
        new MetricSelector(metric.getUniqueMetricId()));
  }

  public static ByteMetricColumn kilobytes(MetricEnum metric) {
    return new ByteMetricColumn(1024,
        new MetricSelector(metric.getUniqueMetricId()));
  }

  public static ByteMetricColumn bytes(MetricEnum metric) {
    return new ByteMetricColumn(1, new MetricSelector(metric.getUniqueMetricId()));
  }
}
