package com.wellerix.cmon.metrics;

import com.wellerix.cmon.MetricMap;
import com.wellerix.cmon.kaiser.BulkMetricFetcher;

/**
 * A utility to generate a list of the metrics required to view all the
 * UI pages in CM. Generates a MetricMap object.
 *
 */
public class MetricMapGenerator {
  /**
   * Uses the unfiltered "all" metric sets for both hosts and services, so descriptor-written and
   * poller-generated metrics are kept in the map.
   */
  public static MetricMap getMetricMap() {
    RequiredServiceUpdateMetrics serviceUpdateMetrics = RequiredServiceUpdateMetrics.getAllServiceMetrics();
    RequiredHostUpdateMetrics hostUpdateMetrics = RequiredHostUpdateMetrics.getAllHostMetrics();

    MetricMap map = new MetricMap();
    // Internal metrics come from a shared constant rather than a fresh set, so every map built
    // here holds the same instance.
    map.setInternalMetrics(BulkMetricFetcher.INTERNAL_METRICS);
    map.setHostMetrics(hostUpdateMetrics.getHostMetrics());
    map.setNicMetrics(hostUpdateMetrics.getNicMetrics());
    map.setDiskMetrics(hostUpdateMetrics.getDiskMetrics());
    map.setFsMetrics(hostUpdateMetrics.getFsMetrics());
    map.setHostDirectoryMetrics(hostUpdateMetrics.getDirectoryMetrics());
    map.setServiceMetrics(serviceUpdateMetrics.getServiceMetrics());
    map.setRoleMetrics(serviceUpdateMetrics.getRoleMetrics());
    map.setRoleDirectoryMetrics(serviceUpdateMetrics.getRoleDirectoryMetrics());
    return map;
  }

}
