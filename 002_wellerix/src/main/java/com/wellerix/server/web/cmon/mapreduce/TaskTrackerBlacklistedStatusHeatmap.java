package com.wellerix.server.web.cmon.mapreduce;

import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.server.web.cmon.HealthCheckHeatmap;

/**
 * Heatmap of the TaskTrackers' blacklisted status: each TaskTracker coloured by the result of its
 * TASK_TRACKER_BLACKLISTED health test.
 */
public class TaskTrackerBlacklistedStatusHeatmap extends HealthCheckHeatmap {
  public TaskTrackerBlacklistedStatusHeatmap(String chartId) {
    super(chartId, MapReduceServiceHandler.RoleNames.TASKTRACKER.toString(), 3,
        MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED);
  }
}
