package com.wellerix.server.web.cmf;

/**
 * Bundles together the metricIds and chartIds that belong to a service
 * health check.
 */
public class ServiceHealthCheckDescriptor {

  /**
   * The arrays are stored and returned as they are, so changes made by the caller show through.
   */
  public ServiceHealthCheckDescriptor(int id, int[] metricIds, int[] chartIds) {
    this.id = id;
    this.metricIds = metricIds;
    this.chartIds = chartIds;
  }

  public int getId() {
    return id;
  }

  public int[] getMetricIds() {
    return metricIds;
  }

  public int[] getChartIds() {
    return chartIds;
  }

  private final int id;
  private final int[] metricIds;
  private final int[] chartIds;
}
