package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.health.HealthTestDescriptor;

import java.util.List;

/**
 * The monitoring definitions of one role type.
 */
public interface RoleMonitoringDefinitionsDescriptor {

  /** The role type. */
  String getName();

  String getNameForCrossEntityAggregateMetrics();

  List<MetricDescriptor> getMetricDefinitions();

  List<HealthTestDescriptor> getHealthTests();

  List<String> getAdditionalImmutableAttributeNames();

  List<String> getAdditionalMutableAttributeNames();
}
