package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Metric functions that require the metricInfo object of their child.
 */
public class SchemaFunctionMetric extends FunctionMetric {

  /**
   * Children must be non-empty; the calculate methods read the first child.
   */
  protected SchemaFunctionMetric(
      List<Metric> metrics,
      String expression,
      String function) {
    super(metrics, expression, function);
  }

  @Override
  public MetricType getType() {
    return MetricType.SCHEMA_FUNCTION;
  }

  @Override
  public void updateFromMetricInfoSource(final MetricInfo.MetricInfoSource source, int recursionLimit) {
    // Each level lowers the limit by one; reaching zero throws instead of risking stack overflow.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    for (Metric childMetric : children) {
      childMetric.updateFromMetricInfoSource(source, recursionLimit - 1);
    }
  }

  @Override
  public ImmutableList<String> calculateUnknownMetrics(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }

    // unknown metrics calculated from the first child
    return children.get(0).calculateUnknownMetrics(recursionLimit - 1);
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }

    // schema metrics are calculated from the first child
    TsquerySchemaMetrics schemaMetrics = children.get(0).calculateSchemaMetrics(
        recursionLimit - 1);

    // set data points needed from a function
    if (schemaMetrics.dataPointsNeeded.equals(Metric.DataPointsNeeded.CONTEXTUAL)) {
      return new TsquerySchemaMetrics(schemaMetrics.metrics, this.function.getDataPointsNeeded());
    }

    return schemaMetrics;
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    // complex function shares units with the first child
    return children.get(0).calculateUnits(recursionLimit - 1);
  }
}
