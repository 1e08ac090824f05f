package com.wellerix.server.web.cmon;

import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.display.NumericMetricColumn;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.server.web.common.I18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Holds the contexts for a comparison page and, for each numeric column, how far the first
 * activity lies from the others in standard deviations.
 */
public class JobComparisonTableModel {
  /**
   * Distance reported when every other activity has the same value but the subject differs, since
   * dividing by a zero deviation is not possible.
   */
  public static final double ZERO_STDDEV_DISTANCE = 100;
  static final List<Column> nonCmpColumns = Arrays
      .asList(ActivityMetricColumnSet.ID, ActivityMetricColumnSet.ACTIVITY_TYPE,
          ActivityMetricColumnSet.ACTIVITY_NAME, ActivityMetricColumnSet.STATUS,
          ActivityMetricColumnSet.START_TIME);

  // Columns suitable for the standard deviation analysis
  static final List<NumericMetricColumn> cmpColumns = Arrays
      .asList(ActivityMetricColumnSet.DURATION,
          ActivityMetricColumnSet.TOTAL_LAUNCHED_MAPS,
          ActivityMetricColumnSet.TOTAL_LAUNCHED_REDUCES,
          ActivityMetricColumnSet.MAP_INPUT_RECORDS,
          ActivityMetricColumnSet.MAP_OUTPUT_RECORDS,
          ActivityMetricColumnSet.REDUCE_INPUT_RECORDS,
          ActivityMetricColumnSet.REDUCE_OUTPUT_RECORDS,
          ActivityMetricColumnSet.REDUCE_INPUT_GROUPS,
          ActivityMetricColumnSet.REDUCE_SHUFFLE_BYTES,
          ActivityMetricColumnSet.SPILLED_RECORDS,
          ActivityMetricColumnSet.TOTAL_CPU_USER,
          ActivityMetricColumnSet.TOTAL_CPU_SYSTEM,
          ActivityMetricColumnSet.SLOTS_MILLIS_MAPS,
          ActivityMetricColumnSet.SLOTS_MILLIS_REDUCES,
          ActivityMetricColumnSet.DISK_READ,
          ActivityMetricColumnSet.DISK_WRITE, ActivityMetricColumnSet.HDFS_READ,
          ActivityMetricColumnSet.HDFS_WRITE);

  /**
   * Non-comparison columns come first, so column 0 is the ID that the page title and the skipped
   * graph cell rely on.
   */
  static final List<Column> allColumns =
      new ArrayList<Column>(nonCmpColumns);

  static {
    allColumns.addAll(cmpColumns);
  }

  protected final NozzleIPCWrapper.DisplayContextSummarization contexts;
  protected final Map<String, Double> distanceMap;
  private final long serviceId;

  /**
   * @param ctxts Display contexts; the first one is the activity being
   *              compared against the others
   */
  public JobComparisonTableModel(long serviceId,
                                 NozzleIPCWrapper.DisplayContextSummarization ctxts) {
    this.contexts = ctxts;
    this.serviceId = serviceId;

    distanceMap = new HashMap<String, Double>(cmpColumns.size());

    // Computed once here, so later changes to the contexts are not reflected in the map.
    computeDistanceMap();
  }

  public List<Column> getDisplayColumns() {
    return allColumns;
  }

  public Map<String, Double> getDistanceMap() {
    return distanceMap;
  }

  /**
   * Computes the distance map.
   */
  private void computeDistanceMap() {
    for (NumericMetricColumn col : cmpColumns) {
      double dist = computeColumnStandardDeviation(col);
      distanceMap.put(col.getColumnName(), dist);
    }
  }

  /**
   * Computes how many standard deviations the first context's value for a
   * column lies from the mean of the other contexts.
   */

  private double computeColumnStandardDeviation(NumericMetricColumn col) {
    int size = contexts.getContexts().size();

    // With one or zero contexts there is nothing to compare against, so every column gets distance
    // 0.
    if (size <= 1) {
      // # contexts <= 1 means there is only one or zero contexts, and so the
      // distance
      // computation is not meaningful.
      return 0.0;
    }

    MetricSelector selector = col.getMetricSelector();
    DescriptiveStatistics dstats = new DescriptiveStatistics();
    for (NozzleIPCWrapper.DisplayContext ctx : contexts.getContexts()
        .subList(1, size)) {
      AvroMetric metric = ctx.getMetric(selector.getMetricID());
      // Activities lacking the metric are left out of the statistics instead of being counted as
      // zero.
      if (metric != null) {
        dstats.addValue(selector.getMetricValueAsDouble(metric));
      }
    }

    // The first context is the subject

    NozzleIPCWrapper.DisplayContext subject =
        contexts.getContexts().get(0);
    AvroMetric metric = subject.getMetric(selector.getMetricID());
    // A subject without the metric is reported as distance 0, the same as matching the mean.
    if (metric == null) {
      return 0.0;
    }
    // If no other activity had the metric, the statistics are empty and stddev and mean are NaN,
    // so the result is NaN.
    double stddev = dstats.getStandardDeviation();
    double value = selector.getMetricValueAsDouble(metric);
    double mean = dstats.getMean();

    // If stddev == 0 then all other results are the same, so return a high value unless the subject matches them
    if (stddev == 0) {
      if (value == mean) {
        return 0.0;
      } else {
        return value > mean ? ZERO_STDDEV_DISTANCE : -ZERO_STDDEV_DISTANCE;
      }
    }

    // How many standard deviations from the mean is the subject activity?
    return (value - mean) / stddev;
  }

  public NozzleIPCWrapper.DisplayContextSummarization getDisplayContexts() {
    return contexts;
  }

  public String getPageTitle() {
    List<Column> allDisplayColumns = getDisplayColumns();
    List<NozzleIPCWrapper.DisplayContext> ctxs =
        getDisplayContexts().getContexts();
    String currentActivity = "";
    // Falls back to an empty name when there are no contexts or columns.
    if (!ctxs.isEmpty() && !allDisplayColumns.isEmpty()) {
      currentActivity =
          allDisplayColumns.get(0).getDisplayValue(ctxs.get(0));
    }
    return I18n.t("label.similarActivitiesOf", currentActivity);
  }

  public long getServiceId() { return serviceId; }
}
