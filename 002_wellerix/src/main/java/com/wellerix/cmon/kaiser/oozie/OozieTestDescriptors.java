/*
 * Declares the Oozie health test descriptors as static constants and hands them out together
 * through getAllDescriptors, currently one test on the Oozie server subject type.
 */
package com.wellerix.cmon.kaiser.oozie;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The Oozie health tests that the code names.
 */
public class OozieTestDescriptors {

  public static final HealthTestDescriptor OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH =
      new HealthTestDescriptor.Builder("OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH",
          MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE).setNextGen().build();

  /**
   * Declared after the descriptor it lists, because static fields initialize in textual order and
   * ImmutableList.of rejects a null element.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH);

  private OozieTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
