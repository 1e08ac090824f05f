package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Function metric that reads a host fact.
 *
 */
public class GetHostFactFunctionMetric extends FunctionMetric {
  private static final ImmutableSet<TimeSeriesEntityType> APPLICABLE_ENTITIES;
  static {
    final ImmutableSet.Builder<TimeSeriesEntityType> builder = ImmutableSet.builder();
    // Fact functions apply to host sub-entities, Flume components and every valid role type; built
    // once into an immutable set shared by all instances.
    builder.add(TimeSeriesEntityType.DIRECTORY)
        .add(TimeSeriesEntityType.NETWORK_INTERFACE)
        .add(TimeSeriesEntityType.DISK).add(TimeSeriesEntityType.HOST)
        .add(TimeSeriesEntityType.FLUME_SINK)
        .add(TimeSeriesEntityType.FLUME_CHANNEL)
        .add(TimeSeriesEntityType.FLUME_SOURCE)
        .addAll(TimeSeriesEntityType.validRoles);
    APPLICABLE_ENTITIES = builder.build();
  }

  /**
   * Constructor
   *
   *
   * @param metrics metrics
   * @param expression the string expression
   * @param function the function that is being created
   */
  protected GetHostFactFunctionMetric(List<Metric> metrics, String expression,
      String function) {
    super(metrics, expression, function);
  }

  /* (non-Javadoc)
   * @see com.wellerix.cmf.tsquery.Metric#getType()
   */
  @Override
  public MetricType getType() {
    return MetricType.FACT_FUNCTION;
  }

  @Override
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source, int recursionLimit) {
    // Facts are not in the metric schema, so there is nothing to look up.
  }

  /* (non-Javadoc)
   * @see com.wellerix.cmf.tsquery.Metric#calculateUnknownMetrics(int)
   */
  @Override
  public ImmutableList<String> calculateUnknownMetrics(final int recursionLimit) {
    // A recursion limit of zero means the nesting budget is spent, so the query is rejected even
    // though this metric has no unknown metrics of its own.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    return EMPTY_UNKNOWN_METRICS;
  }

  /* (non-Javadoc)
   * @see com.wellerix.cmf.tsquery.Metric#calculateSchemaMetrics(int)
   */
  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(final int recursionLimit) {
    // Same depth guard as for unknown metrics; once past it, this metric contributes no schema
    // metrics.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    return EMPTY_SCHEMA_METRICS;
  }

  /* (non-Javadoc)
   * @see com.wellerix.cmf.tsquery.Metric#calculateUnits(int)
   */
  @Override
  public Units calculateUnits(final int recursionLimit) {
    // Units are not tracked for fact values, so each call returns a fresh default Units, and the
    // recursion limit is not checked here.
    return new Units();
  }

  /* (non-Javadoc)
   * @see com.wellerix.cmf.tsquery.Metric#calculateEntityTypesForFactMetrics(int)
   */
  @Override
  public ImmutableSet<TimeSeriesEntityType> calculateEntityTypesForFactMetrics(
      final int recursionLimit) {
    // Returns the fixed applicable set regardless of the recursion limit.
    return APPLICABLE_ENTITIES;
  }

}
