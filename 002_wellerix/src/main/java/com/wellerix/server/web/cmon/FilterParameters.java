package com.wellerix.server.web.cmon;

import com.wellerix.cmon.firehose.nozzle.AggregationType;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;

/**
 * Mutable holder for one filter of the context table, bound from the request parameters
 * "filters[n].*" and turned into the nozzle's Filter.
 */
public class FilterParameters {
  AggregationType aggregation;
  CompareType compareType;
  String value;
  MetricSelectorParameters metricSelectorParams;

  /**
   * Defaults to an equality filter on the plain value of the default metric selector, with no
   * value.
   */
  public FilterParameters() {
    this.aggregation = AggregationType.NONE;
    this.compareType = CompareType.EQ;
    this.value = null;
    this.metricSelectorParams = new MetricSelectorParameters();
  }

  public AggregationType getAggregation() {
    return aggregation;
  }

  public void setAggregation(AggregationType aggregation) {
    this.aggregation = aggregation;
  }

  public CompareType getCompareType() {
    return compareType;
  }

  public void setCompareType(CompareType compareType) {
    this.compareType = compareType;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public MetricSelectorParameters getMetricSelectorParameters() {
    return metricSelectorParams;
  }

  public void setMetricSelectorParameters(MetricSelectorParameters metricSelectorParams) {
    this.metricSelectorParams = metricSelectorParams;
  }

  /**
   * The nozzle compares the metric named by its id; the selector and aggregation stay on this side.
   */
  public Filter toAvroFilter() {
    return new Filter(metricSelectorParams.getMetricID(), compareType, value);
  }
}
