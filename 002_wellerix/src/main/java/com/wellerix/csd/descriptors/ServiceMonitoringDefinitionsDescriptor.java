package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.health.HealthTestDescriptor;

import java.util.List;

/**
 * The monitoring definitions (MDL) of a CSD: the metrics, entity types and health tests of a
 * service and its roles.
 */
public interface ServiceMonitoringDefinitionsDescriptor {

  /** The service type, for example "ECHO". */
  String getName();

  String getLabel();

  String getDescription();

  String getVersion();

  CompatibilityDescriptor getCompatibility();

  /** The name used for the service's cross-entity aggregate metrics; a convention when null. */
  String getNameForCrossEntityAggregateMetrics();

  List<MetricDescriptor> getMetricDefinitions();

  List<HealthTestDescriptor> getHealthTests();

  List<RoleMonitoringDefinitionsDescriptor> getRoles();

  List<MetricEntityAttributeDescriptor> getMetricEntityAttributeDefinitions();

  List<MetricEntityTypeDescriptor> getMetricEntityTypeDefinitions();
}
