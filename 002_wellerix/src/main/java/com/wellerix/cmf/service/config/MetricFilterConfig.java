package com.wellerix.cmf.service.config;

import java.util.List;

/**
 * Metric filter configuration for this service
 */
class MetricFilterConfig {

  /**
   * Metric filtering strategy.
   */
  private MetricFilterType filterType;

  /**
   * List of metrics that should be used for filter.
   */
  private List<String> metrics;

  /**
   * Include the metric set used to compute health tests.
   */
  private boolean includeHealthTestMetricSet;

  /**
   * Include the metric set used in dashboards.
   */
  private boolean includeDashboardMetricsSet;

  public MetricFilterType getFilterType() {
    return filterType;
  }

  public void setFilterType(MetricFilterType filterType) {
    this.filterType = filterType;
  }

  /**
   * Returns the stored list itself and may be null if it was never set.
   */
  public List<String> getMetrics() {
    return metrics;
  }

  /**
   * The setter is named setMetric though the field and getter are plural, so a bean-style binder
   * that expects setMetrics will not find it.
   */
  public void setMetric(List<String> metrics) {
    this.metrics = metrics;
  }

  public boolean isIncludeHealthTestMetricSet() {
    return includeHealthTestMetricSet;
  }

  public boolean isIncludeDashboardMetricsSet() {
    return includeDashboardMetricsSet;
  }

  public void setIncludeDashboardMetricsSet(boolean includeDashboardMetricsSet) {
    this.includeDashboardMetricsSet = includeDashboardMetricsSet;
  }

  public void setIncludeHealthTestMetricSet(boolean includeHealthTestMetricSet) {
    this.includeHealthTestMetricSet = includeHealthTestMetricSet;
  }

}
