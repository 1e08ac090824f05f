package com.wellerix.cmon;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The request parameters of an activity chart: the time range (epoch milliseconds) and the
 * context-metric combinations to chart, bound from the request.
 */
public class GenerateChartParameters {
  private long startTime;
  private long endTime;
  private List<ContextMetricParameters> contextMetricParameters = Lists.newArrayList();

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public List<ContextMetricParameters> getContextMetricParameters() {
    return contextMetricParameters;
  }

  public void setContextMetricParameters(List<ContextMetricParameters> parameters) {
    this.contextMetricParameters = parameters;
  }

  /**
   * The context metrics of the bound parameters; an empty list when none were given.
   *
   * @throws IncompatibleMetricException if a metric has no values in its context
   */
  public List<ContextMetric> getContextMetrics() {
    List<ContextMetric> ret = Lists.newArrayList();
    if (contextMetricParameters != null) {
      for (ContextMetricParameters p : contextMetricParameters) {
        if (p != null) {
          ret.add(p.toContextMetric());
        }
      }
    }
    return ret;
  }
}
