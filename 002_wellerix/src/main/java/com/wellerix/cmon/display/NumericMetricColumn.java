/*
 * Formats numeric metric values by their runtime type, right-aligned. Floats show at most two
 * decimals, doubles at most three, and integers and longs show plain digits through protected
 * hooks that subclasses can override.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;

import java.text.DecimalFormat;

/**
 * Metric column for formatting general numeric metrics.
 */
public class NumericMetricColumn extends MetricColumn {

  /**
   * The "#" digits drop trailing zeros, so 3.14159 shows as "3.142" and 2.0 shows as "2".
   */
  private static DecimalFormat doubleFormat = new DecimalFormat("#.###");
  private static DecimalFormat floatFormat = new DecimalFormat("#.##");

  public NumericMetricColumn(MetricSelector selector) {
    super(selector);
    setTextAlignment(Alignment.RIGHT);
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Object value = getObjectValueForSelector(report);
    if (value == null) {
      return NO_VALUE;
    }

    if (value instanceof Float) {
      return formatFloat((Float) value);
    } else if (value instanceof Double) {
      return formatDouble((Double) value);
    } else if (value instanceof Integer) {
      return formatInteger((Integer) value);
    } else if (value instanceof Long) {
      return formatLong((Long) value);
    }

    // Any other type, such as a string, is shown through toString.
    return value.toString();
  }

  /**
   * ByteMetricColumn overrides this hook to show byte sizes.
   */
  protected String formatLong(long value) {
    return String.valueOf(value);
  }

  protected String formatInteger(int value) {
    return String.valueOf(value);
  }

  private String formatDouble(double value) {
    return doubleFormat.format(value);
  }

  private String formatFloat(float value) {
    return floatFormat.format(value);
  }

  public static NumericMetricColumn of(MetricEnum metric) {
    return new NumericMetricColumn(new MetricSelector(metric.getUniqueMetricId()));
  }
}
