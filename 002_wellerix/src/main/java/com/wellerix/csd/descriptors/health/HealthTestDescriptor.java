package com.wellerix.csd.descriptors.health;

import java.util.List;

/**
 * A health test defined by a CSD.
 */
public interface HealthTestDescriptor {

  String getName();

  String getLabel();

  String getDescription();

  /** The names of the metrics the test reads. */
  List<String> getRequiredMetrics();

  HealthTestAdviceDescriptor getAdvice();
}
