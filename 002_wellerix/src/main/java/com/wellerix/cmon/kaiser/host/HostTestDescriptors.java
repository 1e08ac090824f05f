/*
 * Declares eleven host health test descriptors, all on the host subject type, and collects them
 * into one immutable list returned by getAllDescriptors. Only the agent certificate expiry test
 * calls setNextGen; the rest use the builder defaults.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The Host health tests that the code names.
 */
public class HostTestDescriptors {

  /**
   * Unlike the other ten host tests, this one calls setNextGen before build.
   */
  public static final HealthTestDescriptor HOST_AGENT_CERTIFICATE_EXPIRY =
      new HealthTestDescriptor.Builder("HOST_AGENT_CERTIFICATE_EXPIRY",
          MonitoringTypes.HOST_SUBJECT_TYPE).setNextGen().build();

  /**
   * First of three agent directory free-space tests built the same way; their absolute and
   * percentage threshold names, defaults and CRITICAL_LESS relation are in HostThresholdConstants.
   */
  public static final HealthTestDescriptor HOST_AGENT_LOG_DIRECTORY_FREE_SPACE =
      new HealthTestDescriptor.Builder("HOST_AGENT_LOG_DIRECTORY_FREE_SPACE",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE =
      new HealthTestDescriptor.Builder("HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE =
      new HealthTestDescriptor.Builder("HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_AVAILABLE_ENTROPY =
      new HealthTestDescriptor.Builder("HOST_AVAILABLE_ENTROPY",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_CLOCK_OFFSET =
      new HealthTestDescriptor.Builder("HOST_CLOCK_OFFSET",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_DNS_RESOLUTION =
      new HealthTestDescriptor.Builder("HOST_DNS_RESOLUTION",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_MEMORY_SWAPPING =
      new HealthTestDescriptor.Builder("HOST_MEMORY_SWAPPING",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_NETWORK_FRAME_ERRORS =
      new HealthTestDescriptor.Builder("HOST_NETWORK_FRAME_ERRORS",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_NETWORK_INTERFACES_SLOW_MODE =
      new HealthTestDescriptor.Builder("HOST_NETWORK_INTERFACES_SLOW_MODE",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_SCM_HEALTH =
      new HealthTestDescriptor.Builder("HOST_SCM_HEALTH",
          MonitoringTypes.HOST_SUBJECT_TYPE).build();

  /**
   * Keeps declaration order and must stay below the constants: static initializers run top to
   * bottom and ImmutableList.of rejects null, so naming a constant declared later would fail class
   * initialization. A new host test also needs an entry here, or getAllDescriptors will not report
   * it.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      HOST_AGENT_CERTIFICATE_EXPIRY,
      HOST_AGENT_LOG_DIRECTORY_FREE_SPACE,
      HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE,
      HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE,
      HOST_AVAILABLE_ENTROPY,
      HOST_CLOCK_OFFSET,
      HOST_DNS_RESOLUTION,
      HOST_MEMORY_SWAPPING,
      HOST_NETWORK_FRAME_ERRORS,
      HOST_NETWORK_INTERFACES_SLOW_MODE,
      HOST_SCM_HEALTH);

  private HostTestDescriptors() {
  }

  /**
   * Returns the same shared immutable list on each call, so callers cannot add or remove tests.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
