/*
 * Shows only the last dot-separated segment of a string metric, such as a bare class name.
 * getFullClass returns the whole text.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;

/**
 * Metric column that displays the class name without the package names.
 */
public class ClassStringColumn extends StringMetricColumn {

  public ClassStringColumn(MetricSelector selector) {
    super(selector);
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext context) {
    String longClass = super.getDisplayValue(context);
    // A missing value arrives as the empty string, which splits into one empty part, so "" is
    // returned. For example, "com.a.Foo" gives "Foo". parts.length is 0 only for text made
    // entirely of dots, because split drops trailing empty strings.
    String[] parts = longClass.split("\\.");
    if (parts.length == 0) {
      return "";
    } else {
      return parts[parts.length - 1];
    }
  }

  public String getFullClass(NozzleIPCWrapper.DisplayContext context) {
    return super.getDisplayValue(context);
  }

  public static Column of(MetricEnum metric) {
    return new ClassStringColumn(new MetricSelector(metric.getUniqueMetricId()));
  }
}
