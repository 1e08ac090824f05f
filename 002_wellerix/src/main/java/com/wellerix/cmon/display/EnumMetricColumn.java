/*
 * Shows an integer metric as the entry at that index in a supplied array, centered. It also
 * precomputes a map from each entry's name to its localized label, for callers that list every
 * option.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A column that uses an enum to display metric values.
 */
public class EnumMetricColumn extends MetricColumn {
  /**
   * Indexed by the metric value, so the entry at position i is shown for value i.
   */
  private final Object[] values;
  private final String i18nPrefix;
  private final Map<String, String> allOptions;

  private EnumMetricColumn(Object[] values, MetricSelector selector, String i18nPrefix) {
    super(selector);
    this.values = values;
    this.i18nPrefix = i18nPrefix;
    // Built once here, after values and i18nPrefix are set, because computeAllOptions reads both.
    allOptions = computeAllOptions();
    setTextAlignment(Alignment.CENTER);
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Object value = getObjectValueForSelector(report);
    if (value == null) {
      return NO_VALUE;
    }
    int intValue;
    if (value instanceof Integer) {
      intValue = (Integer) value;
    } else {
      // Values that are not Integer are parsed from their text; text that is not an integer is
      // shown unchanged.
      try {
        intValue = Integer.parseInt(value.toString());
      } catch (NumberFormatException nfe) {
        return value.toString();
      }
    }
    // A number in range shows the entry's toString, not its localized label. Numbers out of range,
    // such as -1 or values.length, are shown as plain digits instead of failing.
    if (intValue >= 0 && intValue < values.length) {
      return values[intValue].toString();
    }
    return Integer.toString(intValue);
  }

  /**
   * Returns map from key to display value for all possible classes that can be displayed in this
   * column.
   */
  public Map<String, String> getAllOptions() {
    return allOptions;
  }

  private Map<String, String> computeAllOptions() {
    // ImmutableMap.Builder rejects duplicate keys, so two entries with the same toString make
    // construction fail.
    ImmutableMap.Builder<String, String> result = ImmutableMap.builder();
    for (Object obj : values) {
      String label = getDisplayValueForEnum(obj);
      String name = obj.toString();
      result.put(name, label);
    }
    return result.build();
  }

  /**
   * Returns display value for enum obj.
   */
  public String getDisplayValueForEnum(Object obj) {
    // The key is the prefix followed by the lower-cased entry name. For example, prefix "p." and
    // entry RUNNING give "p.running".
    return I18n.t(i18nPrefix + obj.toString().toLowerCase());
  }

  public static EnumMetricColumn of(Object[] values, MetricEnum metric, String i18nPrefix) {
    return new EnumMetricColumn(values, new MetricSelector(metric.getUniqueMetricId()),
        i18nPrefix);
  }

}
