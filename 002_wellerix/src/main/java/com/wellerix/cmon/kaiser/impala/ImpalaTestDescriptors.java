/*
 * Declares ten Impala health test descriptors across three subject types (catalog server, Impala
 * daemon and the Impala service) and collects them into one immutable list for getAllDescriptors.
 * Six are built by name with HealthTestDescriptor.Builder. Four come from CommonTestDescriptors
 * helpers that take the subject type, and one of those also takes a role type string.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The Impala health tests that the code names.
 */
public class ImpalaTestDescriptors {

  public static final HealthTestDescriptor CATALOGSERVER_CONNECTIVITY =
      new HealthTestDescriptor.Builder("CATALOGSERVER_CONNECTIVITY",
          MonitoringTypes.CATALOGSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor IMPALAD_CONNECTIVITY =
      new HealthTestDescriptor.Builder("IMPALAD_CONNECTIVITY",
          MonitoringTypes.IMPALAD_SUBJECT_TYPE).build();

  /**
   * Built by a shared helper from the daemon subject type, not by name, so its name comes from
   * CommonTestDescriptors.
   */
  public static final HealthTestDescriptor IMPALAD_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.IMPALAD_SUBJECT_TYPE);

  public static final HealthTestDescriptor IMPALAD_FRONTEND_CONNECTIONS =
      new HealthTestDescriptor.Builder("IMPALAD_FRONTEND_CONNECTIONS",
          MonitoringTypes.IMPALAD_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor IMPALAD_MEMORY_RSS =
      CommonTestDescriptors.getRssHealthCheck(MonitoringTypes.IMPALAD_SUBJECT_TYPE);

  public static final HealthTestDescriptor IMPALAD_READY_STATUS =
      new HealthTestDescriptor.Builder("IMPALAD_READY_STATUS",
          MonitoringTypes.IMPALAD_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor IMPALAD_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(MonitoringTypes.IMPALAD_SUBJECT_TYPE);

  public static final HealthTestDescriptor IMPALA_ASSIGNMENT_LOCALITY =
      new HealthTestDescriptor.Builder("IMPALA_ASSIGNMENT_LOCALITY",
          MonitoringTypes.IMPALA_SUBJECT_TYPE).build();

  /**
   * A test on the Impala service subject type covering roles of type "IMPALAD"; the role type is
   * passed as a plain string.
   */
  public static final HealthTestDescriptor IMPALA_IMPALADS_HEALTHY =
      CommonTestDescriptors.getRoleTypeHealthyCheck(
          MonitoringTypes.IMPALA_SUBJECT_TYPE, "IMPALAD");

  public static final HealthTestDescriptor QUERY_MONITORING_STATUS =
      new HealthTestDescriptor.Builder("QUERY_MONITORING_STATUS",
          MonitoringTypes.IMPALAD_SUBJECT_TYPE).build();

  /**
   * Placed after the fields it names, because static fields initialize top to bottom and
   * ImmutableList.of rejects nulls.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      CATALOGSERVER_CONNECTIVITY,
      IMPALAD_CONNECTIVITY,
      IMPALAD_FILE_DESCRIPTOR,
      IMPALAD_FRONTEND_CONNECTIONS,
      IMPALAD_MEMORY_RSS,
      IMPALAD_READY_STATUS,
      IMPALAD_WEB_METRIC_COLLECTION,
      IMPALA_ASSIGNMENT_LOCALITY,
      IMPALA_IMPALADS_HEALTHY,
      QUERY_MONITORING_STATUS);

  private ImpalaTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
