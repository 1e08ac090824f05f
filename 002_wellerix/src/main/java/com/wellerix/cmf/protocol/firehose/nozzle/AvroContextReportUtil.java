package com.wellerix.cmf.protocol.firehose.nozzle;

import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;

import java.util.Date;

import org.joda.time.Instant;

/**
 * Reads single metrics of a context report. A metric that the report lacks, or that has no
 * value, reads as null; times are milliseconds since the epoch, whether the value holds them as
 * a number or as its decimal string.
 */
public final class AvroContextReportUtil {

  private AvroContextReportUtil() {
  }

  private static Object getValue(AvroContextReport report, int metricId) {
    if (report.getMetrics() == null) {
      return null;
    }
    for (AvroMetric metric : report.getMetrics()) {
      if (metric.getKey() != null && metric.getKey() == metricId) {
        return metric.getValue();
      }
    }
    return null;
  }

  public static String getStringMetric(AvroContextReport report, int metricId) {
    Object value = getValue(report, metricId);
    return value == null ? null : value.toString();
  }

  public static Long getLongMetric(AvroContextReport report, int metricId) {
    Object value = getValue(report, metricId);
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return Long.valueOf(value.toString());
  }

  public static Date getDateMetric(AvroContextReport report, int metricId) {
    Long millis = getLongMetric(report, metricId);
    return millis == null ? null : new Date(millis);
  }

  public static Instant getInstantMetric(AvroContextReport report, int metricId) {
    Long millis = getLongMetric(report, metricId);
    return millis == null ? null : new Instant(millis);
  }
}
