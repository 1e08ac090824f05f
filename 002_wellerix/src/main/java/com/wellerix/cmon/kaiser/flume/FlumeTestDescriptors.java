/*
 * Names six Flume health tests, all built by CommonTestDescriptors helpers. One is a service-level
 * check on the health of the AGENT role type. The other five are agent-level checks for file
 * descriptors, host health, log directory free space, process health and unexpected exits.
 * getAllDescriptors returns all six in one immutable list.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The Flume health tests that the code names.
 */
public class FlumeTestDescriptors {

  /**
   * This is the only descriptor keyed to the Flume service subject type; the others target the
   * agent role subject type.
   */
  public static final HealthTestDescriptor FLUME_AGENTS_HEALTHY =
      CommonTestDescriptors.getRoleTypeHealthyCheck(
          MonitoringTypes.FLUME_SUBJECT_TYPE, "AGENT");

  public static final HealthTestDescriptor FLUME_AGENT_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.AGENT_SUBJECT_TYPE);

  public static final HealthTestDescriptor FLUME_AGENT_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(MonitoringTypes.AGENT_SUBJECT_TYPE);

  public static final HealthTestDescriptor FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE =
      CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck(MonitoringTypes.AGENT_SUBJECT_TYPE);

  public static final HealthTestDescriptor FLUME_AGENT_SCM_HEALTH =
      CommonTestDescriptors.getProcessHealthCheck(MonitoringTypes.AGENT_SUBJECT_TYPE);

  public static final HealthTestDescriptor FLUME_AGENT_UNEXPECTED_EXITS =
      CommonTestDescriptors.getUnexpectedExitsHealthCheck(MonitoringTypes.AGENT_SUBJECT_TYPE);

  /**
   * The list follows declaration order and sits after the descriptors it holds. Static
   * initializers run top to bottom, so an earlier ALL would see nulls.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      FLUME_AGENTS_HEALTHY,
      FLUME_AGENT_FILE_DESCRIPTOR,
      FLUME_AGENT_HOST_HEALTH,
      FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE,
      FLUME_AGENT_SCM_HEALTH,
      FLUME_AGENT_UNEXPECTED_EXITS);

  private FlumeTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
