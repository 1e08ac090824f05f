package com.wellerix.cmon;

import com.wellerix.cmf.model.Work;
import com.google.common.base.Preconditions;

/**
 * Names the metrics that aggregate an attribute of work items (YARN applications, Impala queries):
 * the lower-cased work type and the attribute, e.g. "yarn_application_maps_total". They are
 * counters, so they are read as rates.
 */
public class WorkAggregatesMetricHelper {

  private WorkAggregatesMetricHelper() {
  }

  public static String generateMetricName(Work.WorkType workType, String attributeName) {
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(attributeName);
    return workType.toString().toLowerCase() + "_" + attributeName;
  }

  public static String generateMetricNameForRead(Work.WorkType workType, String attributeName) {
    return generateMetricName(workType, attributeName) + MetricInfo.RATE_SUFFIX;
  }
}
