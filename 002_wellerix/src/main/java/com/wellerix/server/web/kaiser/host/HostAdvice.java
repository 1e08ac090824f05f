/*
 * Maps each host health test's unique name to its advice, built once when the class is initialized
 * and then frozen as an immutable map. Each entry pairs an advice key and the descriptor's
 * description key with the monitoring parameters tied to that test. One entry also carries an
 * action item made by the private helper. The map is assigned in a static block, so any failure
 * while building it, such as a repeated key, stops the class from loading.
 */
package com.wellerix.server.web.kaiser.host;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class HostAdvice {

  /**
   * Keyed by test unique name; Guava's immutable map keeps insertion order, so iteration follows
   * the order of the puts below.
   */
  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    // Guava's builder rejects null keys or values, and build() throws on a duplicate key, so each
    // descriptor may appear only once here.
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    // Host Tests

    b.put(HostTestDescriptors.HOST_DNS_RESOLUTION.getUniqueName(),
      new HealthAdvice("advice.host_dns_resolution",
        HostTestDescriptors.HOST_DNS_RESOLUTION.getDescriptionKey(),
        MonitoringParams.HOST_DNS_RESOLUTION_ENABLED));

    b.put(HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName(),
      new HealthAdvice("advice.host_clock_offset",
        HostTestDescriptors.HOST_CLOCK_OFFSET.getDescriptionKey(),
        MonitoringParams.HOST_CLOCK_OFFSET_THRESHOLDS));

    b.put(HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS.getUniqueName(),
      new HealthAdvice("advice.host_network_frame_errors",
        HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS.getDescriptionKey(),
        MonitoringParams.HOST_NETWORK_FRAME_ERRORS_THRESHOLDS,
        MonitoringParams.HOST_NETWORK_FRAME_ERRORS_WINDOW,
        MonitoringParams.HOST_NETWORK_FRAME_ERRORS_FLOOR));

    b.put(HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE.getUniqueName(),
      new HealthAdvice("advice.host_network_interfaces_slow_mode",
        HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE.getDescriptionKey(),
        MonitoringParams.HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS,
        MonitoringParams.HOST_NIC_EXPECTED_SPEED,
        MonitoringParams.HOST_NIC_EXPECTED_DUPLEX_MODE));


    // Uses the form with related commands and action items: no command, and only the software
    // upgrade link.
    b.put(HostTestDescriptors.HOST_SCM_HEALTH.getUniqueName(),
      new HealthAdvice("advice.host_scm_health",
        HostTestDescriptors.HOST_SCM_HEALTH.getDescriptionKey(),
        ImmutableList.<HealthAdvice.CommandInfo>of(),
        ImmutableList.<ActionItem>of(createHostSoftwareUpgradeAction()),
        MonitoringParams.HOST_SCM_HEALTH_ENABLED));

    b.put(HostTestDescriptors.HOST_MEMORY_SWAPPING.getUniqueName(),
      new HealthAdvice("advice.host_memory_swapping",
        HostTestDescriptors.HOST_MEMORY_SWAPPING.getDescriptionKey(),
        MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS,
        MonitoringParams.HOST_MEMORY_SWAPPING_WINDOW));

    b.put(HostTestDescriptors.HOST_AVAILABLE_ENTROPY.getUniqueName(),
      new HealthAdvice("advice.host_available_entropy",
        HostTestDescriptors.HOST_AVAILABLE_ENTROPY.getDescriptionKey(),
        MonitoringParams.HOST_AVAILABLE_ENTROPY_THRESHOLDS));

    // The three free-space entries from here on share one shape: an absolute threshold parameter
    // followed by a percentage threshold parameter, each keyed by its own agent directory test.
    b.put(HostTestDescriptors.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE.getUniqueName(),
      new HealthAdvice("advice.host_agent_log_directory_free_space",
        HostTestDescriptors.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE.getDescriptionKey(),
        MonitoringParams.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
        MonitoringParams.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS));

    b.put(HostTestDescriptors.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE.getUniqueName(),
      new HealthAdvice("advice.host_agent_process_directory_free_space",
        HostTestDescriptors.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE.getDescriptionKey(),
        MonitoringParams.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
        MonitoringParams.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS));

    b.put(HostTestDescriptors.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE.getUniqueName(),
      new HealthAdvice("advice.host_agent_parcel_directory_free_space",
        HostTestDescriptors.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE.getDescriptionKey(),
        MonitoringParams.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
        MonitoringParams.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS));

    // This advice key does not start with the host_ prefix that the other entries' keys use, so
    // search for it exactly as written.
    b.put(HostTestDescriptors.HOST_AGENT_CERTIFICATE_EXPIRY.getUniqueName(),
      new HealthAdvice("advice.agent_cert_expiry",
        HostTestDescriptors.HOST_AGENT_CERTIFICATE_EXPIRY.getDescriptionKey(),
        MonitoringParams.HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS));

    all = b.build();
  }

  /**
   * Builds the single action item for the SCM health entry from a pre-translated label key and the
   * upgrade link from CmfPath. It is called during static initialization, so any exception here
   * aborts loading of the class.
   */
  private static ActionItem createHostSoftwareUpgradeAction() {
    return ActionItem.of(
        new HumanizeBase.PreTranslatedResult("actionItem.hosts.software.upgrade"),
        CmfPath.getUpgradeCMLink());
  }

}
