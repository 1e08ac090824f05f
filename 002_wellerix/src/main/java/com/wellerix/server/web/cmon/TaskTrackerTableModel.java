/*
 * Builds the table of TaskTrackers that ran attempts of one activity. The constructor takes the X
 * and Y metrics and ranges from the request's canned query. It asks the nozzle for attempt counts
 * per TaskTracker host within those ranges, then matches the host names against TaskTracker roles
 * from the database, giving one row per role. All state is set in the constructor, and the getters
 * only expose it.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.server.web.cmon.TaskTrackerTableController.CannedQuery;
import com.wellerix.server.web.cmon.TaskTrackerTableController.Parameters;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TaskTrackerTableModel {
  /**
   * These selectors record which metrics the table was filtered by; with no query given, both are
   * duration.
   */
  final MetricSelector xBucketMetric;
  final MetricSelector yBucketMetric;
  final AvroTaskTrackerRange taskTrackerRange;
  final String activityName;
  private AvroMetricRange xRange;
  private AvroMetricRange yRange;
  private CannedQuery query;
  final List<TaskTrackerTableRowModel> tableRows;

  public TaskTrackerTableModel(NozzleIPCWrapper nozzleIPCWrapper, CmfEntityManager cmfEM, Parameters parameters) throws IOException {
    this.activityName = parameters.getActivityName();
    CMONSchema.TaskType taskType;
    // Without a query, the task type stays null and both axes use duration over the unlimited
    // range. yRange then refers to the same object as xRange.
    if (parameters.getQuery() == null) {
      taskType = null;
      query = null;
      this.xBucketMetric = new MetricSelector(MetricEnum.DURATION.getUniqueMetricId());
      this.yBucketMetric = new MetricSelector(MetricEnum.DURATION.getUniqueMetricId());
      this.xRange = createEverythingAvroMetricRange(MetricEnum.DURATION);
      this.yRange = this.xRange;
    } else {
      this.query = parameters.getQuery();
      taskType = this.query.getTaskType();
      this.xBucketMetric = new MetricSelector(parameters.getQuery()
          .getXMetric().getUniqueMetricId());
      this.yBucketMetric = new MetricSelector(parameters.getQuery()
          .getYMetric().getUniqueMetricId());
      this.xRange = parameters.getxRange().toAvroMetricRange(
          parameters.getQuery().getXMetric());
      this.yRange = parameters.getyRange().toAvroMetricRange(
          parameters.getQuery().getYMetric());
    }
    // The keys of this result's count map are used as host names when roles are matched in
    // populateTaskTrackerTable.
    this.taskTrackerRange = nozzleIPCWrapper.getTaskTrackerCount(taskType, activityName, xRange, yRange);
    this.tableRows = populateTaskTrackerTable(cmfEM);
  }

  /**
   * Makes one row for each TASKTRACKER role found on the counted hosts, in the order
   * findRolesOnHosts returns them. A counted host with no such role gets no row, and two such
   * roles on one host would each get a row with the same count. An empty count map still runs the
   * lookup, with an empty host list.
   */
  private List<TaskTrackerTableRowModel> populateTaskTrackerTable(CmfEntityManager cmfEM) {
    List<String> hostnames = Lists.newArrayList();

    Map<String, Integer> taskTrackerCountMap = getTaskTrackerRange().getTaskTrackerCountMap();
    for (Map.Entry<String, Integer> entry : taskTrackerCountMap.entrySet()) {
      hostnames.add(entry.getKey().toString());
    }
    String taskTrackerType = MapReduceServiceHandler.RoleNames.TASKTRACKER.toString();
    List<DbRole> roles = cmfEM.findRolesOnHosts(taskTrackerType, hostnames);
    List<TaskTrackerTableRowModel> rows = Lists.newArrayList();

    for (DbRole role : roles) {
      DbHost host = role.getHost();
      String hostName = host.getName();

      // Only roles whose host appears in the count map become rows.
      if (taskTrackerCountMap.containsKey(hostName)) {
        int attemptCount = taskTrackerCountMap.get(hostName);
        TaskTrackerTableRowModel row = new TaskTrackerTableRowModel(role, attemptCount);
        rows.add(row);
      }
    }
    return rows;
  }

  private static AvroMetricRange createEverythingAvroMetricRange(
      MetricEnum metric) {
    AvroMetricRange r = new AvroMetricRange();
    r.setMetric(metric.getUniqueMetricId());
    r.setStart(Double.MIN_VALUE);
    r.setEnd(Double.MAX_VALUE);
    return r;
  }

  public String getActivityName() {
    return activityName;
  }

  public MetricSelector getxBucketMetricSelector() {
    return xBucketMetric;
  }

  public MetricSelector getyBucketMetricSelector() {
    return yBucketMetric;
  }

  public AvroTaskTrackerRange getTaskTrackerRange() {
    return taskTrackerRange;
  }

  public CannedQuery getQuery() {
    return query;
  }

  /**
   * True only when both bounds equal the defaults exactly. For example, a start of 0 with an end
   * of Double.MAX_VALUE gives false, because the default start is Double.MIN_VALUE.
   */
  public boolean isXRangeEverything() {
    return xRange.getStart().doubleValue() == Double.MIN_VALUE &&
           xRange.getEnd().doubleValue() == Double.MAX_VALUE;
  }

  public boolean isYRangeEverything() {
    return yRange.getStart().doubleValue() == Double.MIN_VALUE &&
           yRange.getEnd().doubleValue() == Double.MAX_VALUE;
  }

  public AvroMetricRange getxRange() {
    return xRange;
  }

  public AvroMetricRange getyRange() {
    return yRange;
  }

  public List<TaskTrackerTableRowModel> getRows() {
    return tableRows;
  }
}
