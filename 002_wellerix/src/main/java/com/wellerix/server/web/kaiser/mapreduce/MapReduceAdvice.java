/*
 * Builds the immutable map from MapReduce health-test unique names to their advice, assembled once
 * in the static initializer; a repeated key or a null value makes class initialization fail.
 */
package com.wellerix.server.web.kaiser.mapreduce;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

public class MapReduceAdvice {

  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    // MapReduce

    b.put(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH.getUniqueName(),
      new HealthAdvice("advice.mapreduce_jobtracker_health",
        MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH.getDescriptionKey(),
        MonitoringParams.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED,
        MonitoringParams.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED,
        MonitoringParams.MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW,
        MonitoringParams.MAPREDUCE_JOBTRACKER_ACTIVATION_STARTUP_TOLERANCE_SECONDS));

    b.put(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED.getUniqueName(),
      new HealthAdvice("advice.task_tracker_blacklisted",
        MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED.getDescriptionKey(),
        MonitoringParams.TASKTRACKER_BLACKLISTED_HEALTH_ENABLED));

    // Passes the job tracker startup tolerance along with the task tracker's own connectivity
    // tolerance.
    b.put(MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY.getUniqueName(),
      new HealthAdvice("advice.task_tracker_connectivity",
        MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY.getDescriptionKey(),
        MonitoringParams.TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED,
        MonitoringParams.TASKTRACKER_CONNECTIVITY_TOLERANCE,
        MonitoringParams.JOBTRACKER_STARTUP_TOLERANCE));


    all = b.build();
  }

}
