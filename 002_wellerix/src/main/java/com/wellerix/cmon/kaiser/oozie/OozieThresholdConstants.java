package com.wellerix.cmon.kaiser.oozie;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the Oozie health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class OozieThresholdConstants {

  public static final DualThreshold.Relation OOZIE_SERVER_CALLABLE_QUEUE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String OOZIE_SERVER_SHARED_LIB_VERSION_CHECK_ENABLED_NAME =
      "oozie_server_shared_lib_version_check_enabled";

  private OozieThresholdConstants() {
  }
}
