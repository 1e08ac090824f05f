package com.wellerix.csd.descriptors;

/**
 * A metric defined by a CSD.
 */
public interface MetricDescriptor {

  String getName();

  String getLabel();

  String getDescription();

  String getNumeratorUnit();

  String getDenominatorUnit();

  MetricType getType();

  /** @deprecated use a type of {@link MetricType#COUNTER} */
  @Deprecated
  boolean isCounter();

  String getWeightingMetricName();

  /** Where the agent finds the metric among the role's metrics; null for the default. */
  String getContext();
}
