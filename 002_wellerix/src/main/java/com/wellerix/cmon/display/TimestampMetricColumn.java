/*
 * Shows a timestamp metric as a medium date-time with its time zone. A missing or zero value is
 * shown as no value.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.server.web.common.Humanize;

import org.joda.time.Instant;

/**
 * Metric column that displays unix timestamps.
 */
public class TimestampMetricColumn extends MetricColumn {

  public TimestampMetricColumn(MetricSelector selector) {
    super(selector);
  }

  @Override
  public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
    Instant value = getTimestamp(report);
    if (value == null) {
      return NO_VALUE;
    } else {
      return Humanize.humanizeDateTimeMediumAndTZ(value);
    }
  }

  public Instant getTimestamp(NozzleIPCWrapper.DisplayContext report) {
    Object value = getObjectValueForSelector(report);
    if (value == null) {
      return null;
    }
    long timestamp;
    // Values that are not Long are parsed with Long.parseLong, which throws on text that is not an
    // integer, such as "1.5".
    if (value instanceof Long) {
      timestamp = (Long) value;
    } else {
      timestamp = Long.parseLong(value.toString());
    }
    // Zero counts as unset and yields null, so the column shows the empty string. Any other number
    // is read by Instant as milliseconds since the epoch.
    if (timestamp == 0) {
      return null;
    }
    return new Instant(timestamp);
  }

  public static TimestampMetricColumn of(MetricEnum metric) {
    return new TimestampMetricColumn(new MetricSelector(metric.getUniqueMetricId()));
  }
}
