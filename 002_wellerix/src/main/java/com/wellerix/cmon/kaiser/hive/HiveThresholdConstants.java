package com.wellerix.cmon.kaiser.hive;

/**
 * Names of the parameters of the Hive health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class HiveThresholdConstants {

  public static final long LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_NAME =
      "llapd_ready_status_check_daemon_startup_tolerance";

  public static final long LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_NAME =
      "llapd_ready_status_check_role_startup_tolerance";

  public static final String LLAPD_READY_STATUS_THRESHOLDS_NAME = "llapd_ready_status_thresholds";

  private HiveThresholdConstants() {
  }
}
