package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Represents the getClusterFact, getHostFact and count_service_roles Tsquery
 * functions.
 */

public class GetFactFunctionMetric extends FunctionMetric {

  /**
   * Host facts apply only to host-scoped entities: hosts, their directories, interfaces and disks,
   * Flume components, and every role type.
   */
  private static final ImmutableSet<TimeSeriesEntityType> APPLICABLE_HOST_ENTITIES;
  static {
    ImmutableSet.Builder<TimeSeriesEntityType> builder = ImmutableSet.builder();
    builder.add(MonitoringTypes.DIRECTORY_ENTITY_TYPE)
           .add(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
           .add(MonitoringTypes.DISK_ENTITY_TYPE)
           .add(MonitoringTypes.HOST_ENTITY_TYPE)
           .add(MonitoringTypes.FLUME_SINK_ENTITY_TYPE)
           .add(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE)
           .add(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE);
    builder.addAll(TimeSeriesEntityType.getRoleTypes());
    APPLICABLE_HOST_ENTITIES = builder.build();
  }

  protected GetFactFunctionMetric(List<Metric> metrics, String expression,
      String function) {
    super(metrics, expression, function);
  }

  @Override
  public MetricType getType() {
    return MetricType.FACT_FUNCTION;
  }

  @Override
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source, int recursionLimit) {
    // We don't use metricInfoSource so it is a no-op.
  }

  @Override
  public ImmutableList<String> calculateUnknownMetrics(int recursionLimit) {
    // Returns nothing of its own, but still enforces the nesting limit so a too-deep query fails
    // here like it does in other metrics.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    return EMPTY_UNKNOWN_METRICS;
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    return EMPTY_SCHEMA_METRICS;
  }

  /**
   * Fact values carry no units, so no recursion-limit check is done and children are not
   * inspected.
   */
  @Override
  public Units calculateUnits(int recursionLimit) {
    // Facts are handled as unit-less, that's why empty units are returned
    return new Units();
  }

  @Override
  public ImmutableSet<TimeSeriesEntityType> calculateEntityTypesForFactMetrics(
      int recursionLimit) {
    if (function.equals(MetricFunction.GETHOSTFACT)) {
      return APPLICABLE_HOST_ENTITIES;
    } else if (function.equals(MetricFunction.GETCLUSTERFACT)) {
      // Cluster facts apply to every entity type; a new copy is built on each call.
      return ImmutableSet.copyOf(TimeSeriesEntityType.getAllTypes());
    } else if (function.equals(MetricFunction.COUNT_SERVICE_ROLES)) {
      // The function is always applied to a fact, but the entity types are
      // determined from the argument that is passed to count_service_role.
      // So the whole set should be fine.
      return ImmutableSet.copyOf(TimeSeriesEntityType.getAllTypes());
    } else {
      // Reached only if a function other than the three routed here by newFunctionMetric gets this
      // class.
      throw new UnsupportedOperationException("Unsupported function: "
          + function.toString());
    }
  }
}
