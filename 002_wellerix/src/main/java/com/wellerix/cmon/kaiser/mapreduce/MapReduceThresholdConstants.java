package com.wellerix.cmon.kaiser.mapreduce;

/**
 * Names of the parameters of the MapReduce health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class MapReduceThresholdConstants {

  public static final long JOBTRACKER_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String JOBTRACKER_STARTUP_TOLERANCE_NAME = "jobtracker_startup_tolerance";

  public static final String MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME =
      "mapreduce_jobtracker_health_enabled";

  public static final String MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED_NAME =
      "mapreduce_standby_jobtrackers_health_enabled";

  public static final String TASKTRACKER_BLACKLISTED_HEALTH_ENABLED_NAME =
      "tasktracker_blacklisted_health_enabled";

  public static final String TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED_NAME =
      "tasktracker_connectivity_health_enabled";

  public static final String TASKTRACKER_CONNECTIVITY_TOLERANCE_NAME =
      "tasktracker_connectivity_tolerance";

  private MapReduceThresholdConstants() {
  }
}
