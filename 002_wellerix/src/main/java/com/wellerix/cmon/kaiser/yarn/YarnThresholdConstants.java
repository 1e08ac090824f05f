package com.wellerix.cmon.kaiser.yarn;

/**
 * Names of the parameters of the Yarn health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class YarnThresholdConstants {

  public static final String YARN_RESOURCEMANAGERS_HEALTH_ENABLED_NAME =
      "yarn_resourcemanagers_health_enabled";

  public static final String YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED_NAME =
      "yarn_standby_resourcemanager_health_enabled";

  private YarnThresholdConstants() {
  }
}
