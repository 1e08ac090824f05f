/*
 * Declares the seven MapReduce health test descriptors, on the MapReduce service and TaskTracker
 * subject types, and collects them into one immutable list for getAllDescriptors. Three are built
 * by name: one for the service and two for TaskTrackers. The other four come from
 * CommonTestDescriptors helpers.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The MapReduce health tests that the code names.
 */
public class MapReduceTestDescriptors {

  public static final HealthTestDescriptor MAPREDUCE_HA_JOB_TRACKER_HEALTH =
      new HealthTestDescriptor.Builder("MAPREDUCE_HA_JOB_TRACKER_HEALTH",
          MonitoringTypes.MAPREDUCE_SUBJECT_TYPE).build();

  /**
   * The service-level check over roles of type "TASKTRACKER", built by the shared helper.
   */
  public static final HealthTestDescriptor MAPREDUCE_TASK_TRACKERS_HEALTHY =
      CommonTestDescriptors.getRoleTypeHealthyCheck(
          MonitoringTypes.MAPREDUCE_SUBJECT_TYPE, "TASKTRACKER");

  public static final HealthTestDescriptor TASK_TRACKER_BLACKLISTED =
      new HealthTestDescriptor.Builder("TASK_TRACKER_BLACKLISTED",
          MonitoringTypes.TASKTRACKER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor TASK_TRACKER_CONNECTIVITY =
      new HealthTestDescriptor.Builder("TASK_TRACKER_CONNECTIVITY",
          MonitoringTypes.TASKTRACKER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor TASK_TRACKER_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.TASKTRACKER_SUBJECT_TYPE);

  /**
   * Built with getHostHealthCheck on the TaskTracker subject type; none of the other descriptor
   * classes calls this helper.
   */
  public static final HealthTestDescriptor TASK_TRACKER_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(MonitoringTypes.TASKTRACKER_SUBJECT_TYPE);

  public static final HealthTestDescriptor TASK_TRACKER_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(
          MonitoringTypes.TASKTRACKER_SUBJECT_TYPE);

  /**
   * Must follow the seven constants, since fields initialize in order and ImmutableList.of rejects
   * null.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      MAPREDUCE_HA_JOB_TRACKER_HEALTH,
      MAPREDUCE_TASK_TRACKERS_HEALTHY,
      TASK_TRACKER_BLACKLISTED,
      TASK_TRACKER_CONNECTIVITY,
      TASK_TRACKER_FILE_DESCRIPTOR,
      TASK_TRACKER_HOST_HEALTH,
      TASK_TRACKER_WEB_METRIC_COLLECTION);

  private MapReduceTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
