package com.wellerix.cmon.components;

import com.wellerix.cmon.MetricInfo;

import java.util.Set;

/**
 * Interface for a generator that parses marked metadata and generates a set of metrics
 * that correspond to that metadata.
 */
interface MetricSchemaGenerator {

  String getName();

  /**
   * Decides which metrics already in the persisted schema this generator claims.
   */
  boolean includePersistedMetric(MetricInfo metric);

  /**
   * Builds the generator's metrics anew from its sources on each call.
   */
  Set<MetricInfo> getMetrics();
}
