/*
 * Represents a numeric literal in a metric expression as a leaf with no children, operations or
 * metric info. The value is parsed once in the constructor. Every schema, unit and padding
 * calculation returns an empty result or false and ignores the recursion limit, because there is
 * nothing below a literal to traverse.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Metric type representing a scalar value.
 */
public class ScalarMetric extends Metric {

  private final double value;

  /**
   * @param number Value used.
   */
  public ScalarMetric(String number) {
    Preconditions.checkNotNull(number);
    this.expression = number;
    this.children = Metric.EMPTY_CHILDREN;
    this.operations = Metric.EMPTY_OPERATIONS;
    this.metricInfo = null;
    // Double.parseDouble throws NumberFormatException for non-numeric text. The raw text stays in
    // expression, while toString prints the parsed double, so "5" prints as "5.0".
    this.value = Double.parseDouble(number);
  }

  public double getValue() {
    return value;
  }

  @Override
  public MetricType getType() {
    return MetricType.SCALAR;
  }

  @Override
  public boolean calculateRequiresPadding(int recursionLimit) {
    return false;
  }

  @Override
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source,
      int recursionLimit) {
    // no-op
  }

  @Override
  public ImmutableList<String> calculateUnknownMetrics(int recursionLimit) {
    return EMPTY_UNKNOWN_METRICS;
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int recursionLimit) {
    return EMPTY_SCHEMA_METRICS;
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    // scalars don't have units
    return new Units();
  }

  @Override
  public String toString() {
    return Double.toString(value);
  }

  @Override
  public DataType getReturnType() {
    return DataType.SCALAR;
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder(Double.toString(value));
  }

}
