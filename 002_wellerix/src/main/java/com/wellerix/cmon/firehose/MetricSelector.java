package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.google.common.base.Objects;

/**
 * A metric, by id, and which statistic of its archived values to use.
 */
public class MetricSelector {

  private final int metricID;
  private final SelectorType selector;

  /** The plain value of the metric. */
  public MetricSelector(int metricID) {
    this(metricID, SelectorType.NONE);
  }

  public MetricSelector(int metricID, SelectorType selector) {
    this.metricID = metricID;
    this.selector = selector;
  }

  public int getMetricID() {
    return metricID;
  }

  public SelectorType getSelector() {
    return selector;
  }

  public MetricInfo getMetricInfo() {
    return MetricSchema.getCurrentSchema().getMetricInfo(metricID);
  }

  public AvroMetricSelector toAvro() {
    return new AvroMetricSelector(metricID, selector);
  }

  /**
   * The selected value of the metric as a number: the chosen statistic of an aggregated metric,
   * the last value of one with no statistic chosen, else the plain value.
   */
  public double getMetricValueAsDouble(AvroMetric metric) {
    Object value = metric.getValue();
    if (value instanceof AvroArchiveRecord) {
      AvroArchiveRecord record = (AvroArchiveRecord) value;
      switch (selector) {
        case TOTALVALUE:
          return record.getTotalValue();
        case AVERAGE:
          return record.getAverage();
        case MAXIMUM:
          return record.getMaximum();
        case MINIMUM:
          return record.getMinimum();
        case DEVIATION:
          return record.getStddev();
        default:
          return record.getLastValue();
      }
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    return Double.parseDouble(value.toString());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MetricSelector)) {
      return false;
    }
    MetricSelector other = (MetricSelector) o;
    return metricID == other.metricID && selector == other.selector;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(metricID, selector);
  }
}
