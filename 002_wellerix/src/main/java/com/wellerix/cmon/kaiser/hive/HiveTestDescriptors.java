/*
 * Declares the two Hive health test descriptors as shared constants and collects them into one
 * immutable list for getAllDescriptors. The metastore canary uses a MonitoringTypes subject type,
 * while the LLAP daemon test builds its own subject type from a service and role type and calls
 * setNextGen.
 */
package com.wellerix.cmon.kaiser.hive;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;

/**
 * The Hive health tests that the code names.
 */
public class HiveTestDescriptors {

  public static final HealthTestDescriptor HIVEMETASTORE_CANARY_HEALTH =
      new HealthTestDescriptor.Builder("HIVEMETASTORE_CANARY_HEALTH",
          MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor LLAPD_READY_STATUS =
      new HealthTestDescriptor.Builder("LLAPD_READY_STATUS",
          SubjectType.fromRoleType("HIVE_LLAP", "LLAPD")).setNextGen().build();

  /**
   * Must stay below both constants: static fields initialize top to bottom, and ImmutableList.of
   * rejects a null element.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      HIVEMETASTORE_CANARY_HEALTH,
      LLAPD_READY_STATUS);

  private HiveTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
