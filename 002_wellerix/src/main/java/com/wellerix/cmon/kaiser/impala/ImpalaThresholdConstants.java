/*
 * Collects the parameter names, startup tolerance defaults and one relation used by the Impala
 * health tests, in a class that cannot be instantiated. Connectivity tests pair a
 * *_HEALTH_ENABLED_NAME switch with a *_TOLERANCE_NAME that has no default here. Each startup
 * tolerance name has a default of 5.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the Impala health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class ImpalaThresholdConstants {

  public static final String CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED_NAME =
      "catalogserver_connectivity_health_enabled";

  public static final String CATALOGSERVER_CONNECTIVITY_TOLERANCE_NAME =
      "catalogserver_connectivity_tolerance";

  /**
   * All three startup tolerance defaults here are 5, minutes by the class rule, and each is its
   * own constant.
   */
  public static final long CATALOGSERVER_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String CATALOGSERVER_STARTUP_TOLERANCE_NAME =
      "catalogserver_startup_tolerance";

  public static final String IMPALAD_CONNECTIVITY_HEALTH_ENABLED_NAME =
      "impalad_connectivity_health_enabled";

  public static final String IMPALAD_CONNECTIVITY_TOLERANCE_NAME = "impalad_connectivity_tolerance";

  public static final String IMPALAD_FRONTEND_CONNECTIONS_THRESHOLDS_NAME =
      "impalad_frontend_connections_thresholds";

  public static final String IMPALAD_READY_STATUS_CHECK_ENABLED_NAME =
      "impalad_ready_status_check_enabled";

  public static final long IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_NAME =
      "impalad_ready_status_check_startup_tolerance";

  /**
   * The only relation in this class; it has no threshold name or defaults here.
   */
  public static final DualThreshold.Relation QUERY_MONITORING_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final long STATESTORE_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String STATESTORE_STARTUP_TOLERANCE_NAME = "statestore_startup_tolerance";

  private ImpalaThresholdConstants() {
  }
}
