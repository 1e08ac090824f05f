/*
 * Holds the settings for collecting host and service metrics in a diagnostics bundle: a basic time
 * range, a longer extended range with its own rollup, the metric names read over the extended
 * range, and the accepted monitoring type categories. The no-argument constructor fills in fixed
 * defaults, while the second one takes every value from the caller. No setters exist and the sets
 * are Guava ImmutableSets, so values are fixed once built.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MonitoringTypes;
import com.google.common.collect.ImmutableSet;

/**
 * Value object encapsulating parameters used to collect host and service metrics as part of the DiagnosticsBundle command.
 */
public class DiagnosticsBundleMetricCollectionParameters {
  /**
   * Length in days of the basic collection window; 1 by default.
   */
  private final long basicCollectionTimeRangeInDays;
  /**
   * Length in days of the extended window; 7 by default.
   */
  private final long extendedCollectionTimeRangeInDays;
  /**
   * Rollup requested for metrics read over the extended range; ten-minute rollup by default.
   */
  private final LDBTimeSeriesRollup desiredExtendedTimeRangeMetricRollup;
  /**
   * Metric names read over the extended range; the default holds 28 names: 20 totals (CPU user
   * rate, resident memory, read and write byte rates, each across five server kinds) plus 8 others
   * such as cores, fd_open and uptime.
   */
  private final ImmutableSet<String> extendedTimeRangeMetricNames;
  private final ImmutableSet<String> acceptedMonitoringTypeCategories;

  public DiagnosticsBundleMetricCollectionParameters() {
    basicCollectionTimeRangeInDays = 1L; // 1 day
    extendedCollectionTimeRangeInDays = 7L; // 7 days
    desiredExtendedTimeRangeMetricRollup = LDBTimeSeriesRollup.TEN_MINUTELY;

    // Metrics collected over the extended time range.
    extendedTimeRangeMetricNames = ImmutableSet.of(
      "total_cpu_user_rate_across_impalads",
      "total_cpu_user_with_descendants_rate_across_nodemanagers",
      "total_cpu_user_rate_across_regionservers",
      "total_cpu_user_rate_across_solr_servers",
      "total_cpu_user_rate_across_kafka_brokers",
      "total_mem_rss_across_impalads",
      "total_mem_rss_with_descendants_across_nodemanagers",
      "total_mem_rss_across_regionservers",
      "total_mem_rss_across_solr_servers",
      "total_mem_rss_across_kafka_brokers",
      "total_read_bytes_rate_across_impalads",
      "total_read_bytes_rate_across_nodemanagers",
      "total_read_bytes_rate_across_regionservers",
      "total_read_bytes_rate_across_solr_servers",
      "total_read_bytes_rate_across_kafka_brokers",
      "total_write_bytes_rate_across_impalads",
      "total_write_bytes_rate_across_nodemanagers",
      "total_write_bytes_rate_across_regionservers",
      "total_write_bytes_rate_across_solr_servers",
      "total_write_bytes_rate_across_kafka_brokers",
      "cores",
      "physical_memory_total",
      "physical_memory_used",
      "total_cpu_idle",
      "cpu_percent",
      "fd_max",
      "fd_open",
      "uptime");

    // Only these two categories, from the host and network interface entity types, are accepted by
    // default.
    acceptedMonitoringTypeCategories = ImmutableSet.of(
      MonitoringTypes.HOST_ENTITY_TYPE.getCategory(),
      MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory());
  }

  /**
   * Stores every value exactly as given, with no checks; null sets make the matching getters
   * return null.
   */
  public DiagnosticsBundleMetricCollectionParameters(
    long basicCollectionTimeRangeInDays,
    long extendedCollectionTimeRangeInDays,
    LDBTimeSeriesRollup desiredExtendedTimeRangeMetricRollup,
    ImmutableSet<String> extendedTimeRangeMetricNames,
    ImmutableSet<String> acceptedMonitoringTypeCategories) {
    this.basicCollectionTimeRangeInDays = basicCollectionTimeRangeInDays;
    this.extendedCollectionTimeRangeInDays = extendedCollectionTimeRangeInDays;
    this.desiredExtendedTimeRangeMetricRollup = desiredExtendedTimeRangeMetricRollup;
    this.extendedTimeRangeMetricNames = extendedTimeRangeMetricNames;
    this.acceptedMonitoringTypeCategories = acceptedMonitoringTypeCategories;
  }

  public long getBasicCollectionTimeRangeInDays() {
    return basicCollectionTimeRangeInDays;
  }

  public long getExtendedCollectionTimeRangeInDays() {
    return extendedCollectionTimeRangeInDays;
  }

  public LDBTimeSeriesRollup getDesiredExtendedTimeRangeMetricRollup() {
    return desiredExtendedTimeRangeMetricRollup;
  }

  public ImmutableSet<String> getExtendedTimeRangeMetricNames() {
    return extendedTimeRangeMetricNames;
  }

  public ImmutableSet<String> getAcceptedMonitoringTypeCategories() {
    return acceptedMonitoringTypeCategories;
  }
}
