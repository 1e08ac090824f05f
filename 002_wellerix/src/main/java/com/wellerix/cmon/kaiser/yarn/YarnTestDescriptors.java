/*
 * Declares the Yarn health test descriptors, currently one on the Yarn service subject type, and
 * returns them together through getAllDescriptors.
 */
package com.wellerix.cmon.kaiser.yarn;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The Yarn health tests that the code names.
 */
public class YarnTestDescriptors {

  public static final HealthTestDescriptor YARN_RESOURCEMANAGERS_HEALTH =
      new HealthTestDescriptor.Builder("YARN_RESOURCEMANAGERS_HEALTH",
          MonitoringTypes.YARN_SUBJECT_TYPE).build();

  /**
   * Must stay below the descriptors it lists, as static fields initialize in order and a null
   * element would fail.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      YARN_RESOURCEMANAGERS_HEALTH);

  private YarnTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
