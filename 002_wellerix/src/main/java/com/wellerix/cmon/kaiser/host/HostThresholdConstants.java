/*
 * Holds the parameter names, default thresholds and comparison relations used by the host health
 * tests, as constants in a class that cannot be instantiated. Names are grouped by test prefix. A
 * threshold test with defaults pairs a *_THRESHOLDS_NAME key with warning and critical defaults
 * and a DualThreshold.Relation. DNS resolution and SCM health also have an *_ENABLED_NAME switch.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.kaiser.DualThreshold;
import com.google.common.collect.ImmutableMap;

/**
 * Names of the parameters of the Host health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class HostThresholdConstants {

  /** The duplex modes of network interfaces, by name, with the values that report them. */
  public static final ImmutableMap<String, Integer> DUPLEX_MODES =
      ImmutableMap.of("Half", 0, "Full", 1);

  /**
   * Certificate expiry has only a parameter name here, with no default values or relation.
   */
  public static final String HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME =
      "host_agent_certificate_expiry_thresholds";

  /**
   * The critical default is half the warning default. The percentage defaults for this directory
   * are -2 ("never"), so with the defaults only the absolute pair is in play.
   */
  public static final double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT =
      5368709120.0;

  public static final String HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME =
      "host_agent_log_directory_free_space_absolute_thresholds";

  public static final double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT =
      10737418240.0;

  public static final double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2.0;

  public static final String HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "host_agent_log_directory_free_space_percentage_thresholds";

  public static final double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2.0;

  /**
   * CRITICAL_LESS goes with a critical default below the warning default, the reverse of the
   * CRITICAL_MORE tests further down.
   */
  public static final DualThreshold.Relation HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  /**
   * Same defaults as the log directory: critical 5368709120.0 is half of warning 10737418240.0,
   * and both percentage defaults are -2.
   */
  public static final double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT =
      5368709120.0;

  public static final String HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME =
      "host_agent_parcel_directory_free_space_absolute_thresholds";

  public static final double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT =
      10737418240.0;

  public static final double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT =
      -2.0;

  public static final String HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "host_agent_parcel_directory_free_space_percentage_thresholds";

  public static final double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT =
      -2.0;

  public static final DualThreshold.Relation HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  /**
   * The process directory repeats the log and parcel directory defaults and relation as separate
   * constants, so changing one of the three leaves the others as they are.
   */
  public static final double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT =
      5368709120.0;

  public static final String HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME =
      "host_agent_process_directory_free_space_absolute_thresholds";

  public static final double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT =
      10737418240.0;

  public static final double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT =
      -2.0;

  public static final String HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "host_agent_process_directory_free_space_percentage_thresholds";

  public static final double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT =
      -2.0;

  public static final DualThreshold.Relation HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  /**
   * Entropy has a relation but no threshold name or defaults in this class.
   */
  public static final DualThreshold.Relation HOST_AVAILABLE_ENTROPY_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  /**
   * Clock offset: warning 3000.0, critical 10000.0, with CRITICAL_MORE, so the critical bound is
   * the larger value.
   */
  public static final double HOST_CLOCK_OFFSET_CRITICAL_DEFAULT = 10000.0;

  public static final DualThreshold.Relation HOST_CLOCK_OFFSET_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HOST_CLOCK_OFFSET_THRESHOLDS_NAME = "host_clock_offset_thresholds";

  public static final double HOST_CLOCK_OFFSET_WARNING_DEFAULT = 3000.0;

  /**
   * A separate key from HOST_MEMORY_SWAPPING_THRESHOLDS_NAME; neither has defaults here.
   */
  public static final String HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS_NAME =
      "host_default_process_memory_swapping_thresholds";

  /**
   * Critical 5000.0 is five times the 1000.0 warning default; with CRITICAL_MORE the larger value
   * is the critical one.
   */
  public static final double HOST_DNS_RESOLUTION_DURATION_CRITICAL_DEFAULT_MS = 5000.0;

  public static final DualThreshold.Relation HOST_DNS_RESOLUTION_DURATION_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HOST_DNS_RESOLUTION_DURATION_THRESHOLDS_NAME =
      "host_dns_resolution_duration_thresholds";

  public static final double HOST_DNS_RESOLUTION_DURATION_WARNING_DEFAULT_MS = 1000.0;

  public static final String HOST_DNS_RESOLUTION_ENABLED_NAME = "host_dns_resolution_enabled";

  public static final String HOST_MEMORY_SWAPPING_THRESHOLDS_NAME =
      "host_memory_swapping_thresholds";

  /**
   * Frame errors: warning -2 ("never") and critical 0.5, so with the defaults only the critical
   * level is reached. The floor parameter has a name but no default here.
   */
  public static final double HOST_NETWORK_FRAME_ERRORS_CRITICAL_DEFAULT = 0.5;

  public static final String HOST_NETWORK_FRAME_ERRORS_FLOOR_NAME =
      "host_network_frame_errors_floor";

  public static final DualThreshold.Relation HOST_NETWORK_FRAME_ERRORS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HOST_NETWORK_FRAME_ERRORS_THRESHOLDS_NAME =
      "host_network_frame_errors_thresholds";

  public static final double HOST_NETWORK_FRAME_ERRORS_WARNING_DEFAULT = -2.0;

  /**
   * Slow mode reverses the usual pattern: critical is -1 ("any") and warning is -2 ("never").
   */
  public static final double HOST_NETWORK_INTERFACES_SLOW_MODE_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation HOST_NETWORK_INTERFACES_SLOW_MODE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS_NAME =
      "host_network_interfaces_slow_mode_thresholds";

  public static final double HOST_NETWORK_INTERFACES_SLOW_MODE_WARNING_DEFAULT = -2.0;

  public static final String HOST_SCM_HEALTH_ENABLED_NAME = "host_scm_health_enabled";

  private HostThresholdConstants() {
  }
}
