/*
 * Holds only static constants, the parameter names, default warning and critical thresholds and
 * relations for the Mgmt health tests, and computes nothing. Constants are sorted by name, so each
 * test's members sit together: a pipeline test has a critical default, a relation, a thresholds
 * name, a warning default and a window name. Other tests declare only defaults, only a name or
 * only a relation.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the Mgmt health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class MgmtThresholdConstants {

  /**
   * Paired with the -2 warning default below, so by the class comment's reading this pipeline test
   * never warns and is critical at any value; the five pipeline groups here all use this -1 and -2
   * pairing.
   */
  public static final double ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_CRITICAL_DEFAULT = -1.0;

  /**
   * Every relation constant in this class is CRITICAL_MORE.
   */
  public static final DualThreshold.Relation ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  /**
   * The key is the constant's own name in lower case without the _NAME suffix, the rule each name
   * constant here follows.
   */
  public static final String ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_THRESHOLDS_NAME =
      "activitymonitor_activity_monitor_pipeline_thresholds";

  /**
   * Being -2, this lies below the -1 critical default, as the warning default does in every
   * numeric pair of this class.
   */
  public static final double ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WARNING_DEFAULT = -2.0;

  /**
   * The window key of the same test as the thresholds key above; the two differ only in their
   * suffix.
   */
  public static final String ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW_NAME =
      "activitymonitor_activity_monitor_pipeline_window";

  public static final double ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_THRESHOLDS_NAME =
      "activitymonitor_activity_tree_pipeline_thresholds";

  public static final double ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WARNING_DEFAULT = -2.0;

  public static final String ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WINDOW_NAME =
      "activitymonitor_activity_tree_pipeline_window";

  /**
   * Aggregation run duration declares defaults only, with no name or relation here; the warning at
   * 30000 is half the critical 60000.
   */
  public static final double AGGREGATION_RUN_DURATION_NAME_CRITICAL_DEFAULT = 60000.0;

  public static final double AGGREGATION_RUN_DURATION_NAME_WARNING_DEFAULT = 30000.0;

  public static final DualThreshold.Relation AUDIT_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  /**
   * The event capacity test is the only one here with a full set of constants besides the
   * pipelines, and it has no window name.
   */
  public static final double EVENTSERVER_EVENT_CAPACITY_CRITICAL_DEFAULT = 95.0;

  public static final DualThreshold.Relation EVENTSERVER_EVENT_CAPACITY_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String EVENTSERVER_EVENT_CAPACITY_THRESHOLDS_NAME =
      "eventserver_event_capacity_thresholds";

  /**
   * Sits below the critical 95, so a value between 80 and 95 falls between the two levels.
   */
  public static final double EVENTSERVER_EVENT_CAPACITY_WARNING_DEFAULT = 80.0;

  public static final double EVENTSERVER_WRITE_PIPELINE_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation EVENTSERVER_WRITE_PIPELINE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String EVENTSERVER_WRITE_PIPELINE_THRESHOLDS_NAME =
      "eventserver_write_pipeline_thresholds";

  public static final double EVENTSERVER_WRITE_PIPELINE_WARNING_DEFAULT = -2.0;

  public static final String EVENTSERVER_WRITE_PIPELINE_WINDOW_NAME =
      "eventserver_write_pipeline_window";

  public static final double HOSTMONITOR_HOST_PIPELINE_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation HOSTMONITOR_HOST_PIPELINE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HOSTMONITOR_HOST_PIPELINE_THRESHOLDS_NAME =
      "hostmonitor_host_pipeline_thresholds";

  public static final double HOSTMONITOR_HOST_PIPELINE_WARNING_DEFAULT = -2.0;

  public static final String HOSTMONITOR_HOST_PIPELINE_WINDOW_NAME =
      "hostmonitor_host_pipeline_window";

  /**
   * Metric schema age and SCM descriptor age share the same pair, 300000 for warning and 600000
   * for critical.
   */
  public static final double METRIC_SCHEMA_AGE_THRESHOLDS_CRITICAL_DEFAULT = 600000.0;

  public static final double METRIC_SCHEMA_AGE_THRESHOLDS_WARNING_DEFAULT = 300000.0;

  /**
   * Certificate expiry has only a parameter name here, with no default or relation.
   */
  public static final String MGMT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME =
      "mgmt_certificate_expiry_thresholds";

  /**
   * Clock offset is critical at 10000, above its 3000 warning default; its name constant follows
   * the same lower-case rule.
   */
  public static final double MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_CRITICAL_DEFAULT = 10000.0;

  public static final String MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_NAME =
      "mgmt_clock_offset_with_smon_thresholds";

  public static final double MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_WARNING_DEFAULT = 3000.0;

  public static final double SCM_DESCRIPTOR_AGE_THRESHOLDS_CRITICAL_DEFAULT = 600000.0;

  public static final double SCM_DESCRIPTOR_AGE_THRESHOLDS_WARNING_DEFAULT = 300000.0;

  public static final double SERVICEMONITOR_ROLE_PIPELINE_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation SERVICEMONITOR_ROLE_PIPELINE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String SERVICEMONITOR_ROLE_PIPELINE_THRESHOLDS_NAME =
      "servicemonitor_role_pipeline_thresholds";

  public static final double SERVICEMONITOR_ROLE_PIPELINE_WARNING_DEFAULT = -2.0;

  public static final String SERVICEMONITOR_ROLE_PIPELINE_WINDOW_NAME =
      "servicemonitor_role_pipeline_window";

  /**
   * Like audit failure, the two telemetry publisher failure tests declare only a relation here.
   */
  public static final DualThreshold.Relation TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  /**
   * Private, so the class is only a holder of constants and is never instantiated.
   */
  private MgmtThresholdConstants() {
  }
}
