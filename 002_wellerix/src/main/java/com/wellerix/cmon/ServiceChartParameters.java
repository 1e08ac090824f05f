package com.wellerix.cmon;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The request parameters of a service or host chart: the time range (epoch milliseconds) and
 * the metrics to chart, each in its context.
 */
public class ServiceChartParameters {
  private long startTime;
  private long endTime;
  private List<ChartMetricDescriptorWithContext> metrics = Lists.newArrayList();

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

  public List<ChartMetricDescriptorWithContext> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<ChartMetricDescriptorWithContext> metrics) {
    this.metrics = metrics;
  }
}
