/*
 * Supplies defaults for HeatmapDescriptor, plus static helpers that read metric values out of a
 * time-series response. Subclasses pass a chart id, a title key and a subject type, each checked
 * for null. The title is translated on every call to getChartTitle. The helpers find a metric's
 * value list by its unique id and return either the latest value or the change across the list,
 * giving NaN when the data is missing.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A default implementation of HeatmapDescriptor, so that implementors don't need to implement all
 * interface methods.
 */
public abstract class AbstractHeatmapDescriptor implements HeatmapDescriptor {

  private final String chartId;
  private final HumanizeBase.PreTranslatedResultAndArgs chartTitleKey;
  private final String subjectType;
  /**
   * Used by getDataLookupStartInstant, which starts the lookup two minutes before the given end
   * instant.
   */
  protected final Duration defaultMetricWindow = Duration.standardSeconds(120);

  public AbstractHeatmapDescriptor(String chartId, HumanizeBase.PreTranslatedResultAndArgs chartTitleKey,
        String subjectType) {
    Preconditions.checkNotNull(chartId);
    Preconditions.checkNotNull(chartTitleKey);
    Preconditions.checkNotNull(subjectType);

    this.chartId = chartId;
    this.chartTitleKey = chartTitleKey;
    this.subjectType = subjectType;
  }

  @Override
  public String getChartId() {
    return chartId;
  }

  @Override
  public String getChartTitle() {
    return I18n.t(chartTitleKey);
  }

  @Override
  public String getSubjectType() {
    return subjectType;
  }

  public static double getChangeInMetricCounter(AvroTimeSeries2ResponseElement element,
      MetricEnum metricEnum) {
    List<DoubleMetricValue> values = getDoublesFromResponseElement(element, metricEnum);
    // A counter change needs at least two points, so null, empty and single-point lists all give
    // NaN.
    if (values == null || values.size() <= 1) return Double.NaN;

    DoubleMetricValue lastPoint = Iterables.getLast(values);
    double change = lastPoint.getValue() - values.get(0).getValue();
    // Scans from the first point for one higher than the last. For [2, 7, 4], change starts as 4 -
    // 2 = 2, then the point 7 gives -3, and -3 is returned. For [1, 4, 9], no point exceeds 9, so
    // 8 is returned.
    for (DoubleMetricValue p: values) {
      double diff = lastPoint.getValue() - p.getValue();
      if (diff < 0) { // a negative change means the counter has been reset
        change = diff;
        break;
      }

      // stop at the last point
      if (p == lastPoint) {
        break;
      }
    }
    return change;
  }

  protected static List<DoubleMetricValue> getDoublesFromResponseElement(
      AvroTimeSeries2ResponseElement element, MetricEnum metricEnum) {
    if (element == null) return null;

    SingleMetricData metricData = null;
    // Takes the first data entry whose metric id matches; null comes back for a null element or
    // when no entry matches.
    for (SingleMetricData d: element.getData()) {
      if (d.getMetricId() == metricEnum.getUniqueMetricId()) {
        metricData = d;
        break;
      }
    }

    if (metricData == null) return null;

    return metricData.getValues();
  }

  protected static double getDoubleFromResponseElement(AvroTimeSeries2ResponseElement element,
      MetricEnum metricEnum) {
    List<DoubleMetricValue> values = getDoublesFromResponseElement(element, metricEnum);
    if (values == null || values.isEmpty()) return Double.NaN;
    return Iterables.getLast(values).getValue();
  }

  @Override
  public int getNumDecimals() {
    return 0;
  }

  @Override
  public boolean isPercentage() {
    return false;
  }

  @Override
  public String getScale() {
    return null;
  }

  @Override
  public String getValueAsString(Double value) {
    if (value.isNaN()) return value.toString();
    // Builds a format such as %.0f from getNumDecimals, so with the default of 0 decimals a value
    // of 3.6 prints as 4; a NaN value is returned as the string NaN.
    return String.format("%." + getNumDecimals() + "f", value);
  }

  @Override
  public Instant getDataLookupStartInstant(Instant end) {
    return end.minus(defaultMetricWindow);
  }

  @Override
  public ImmutableMap<String, String> getAttributeDescriptions() {
    return HeatmapDescriptor.NO_ATTRIBUTES;
  }

  @Override
  public ImmutableMap<String, String> getAttributes(AvroTimeSeries2ResponseElement element) {
    return HeatmapDescriptor.NO_ATTRIBUTES;
  }
}
