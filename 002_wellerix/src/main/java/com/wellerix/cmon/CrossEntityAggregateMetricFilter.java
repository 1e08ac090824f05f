package com.wellerix.cmon;

/**
 * Decides whether the aggregate of a metric from entities of one type to an entity of another
 * type (e.g. from DATANODE to RACK) is generated.
 */
public interface CrossEntityAggregateMetricFilter {

  /** The kinds of cross-entity aggregates. */
  enum Type {
    /** The sum across the entities. */
    TOTAL,
    /** The minimum, maximum, average and standard deviation across the entities. */
    STATISTICAL
  }

  /** Whether the filter covers the aggregate of the metric from one type to the other. */
  boolean matches(TimeSeriesEntityType from, TimeSeriesEntityType to, MetricInfo metric,
      Type type);
}
