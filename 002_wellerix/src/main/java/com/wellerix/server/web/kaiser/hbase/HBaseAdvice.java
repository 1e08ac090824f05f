/*
 * Builds, once at class load, an immutable table from the unique names of eight HBase health tests
 * to their HealthAdvice entries. Each entry pairs an advice key with the test descriptor's
 * description key and names the monitoring parameters tied to that test. The static block fills a
 * builder and publishes the result through the public field.
 */
package com.wellerix.server.web.kaiser.hbase;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

public class HBaseAdvice {
  /**
   * Assigned once by the static block; the built ImmutableMap rejects any later put or remove.
   */
  public static final ImmutableMap<String, HealthAdvice> all;
  static {
    // The builder keeps insertion order, so the built map iterates in the order of the puts below.
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();
    // Entries pass between one and three parameters after the two keys; this one passes three.
    b.put(
      HbaseTestDescriptors.HBASE_MASTER_HEALTH.getUniqueName(),
      new HealthAdvice(
          "advice.hbase_master_health",
          HbaseTestDescriptors.HBASE_MASTER_HEALTH.getDescriptionKey(),
          MonitoringParams.HBASE_MASTER_HEALTH_ENABLED,
          MonitoringParams.HBASE_BACKUP_MASTER_HEALTH_ENABLED,
          MonitoringParams.HBASE_ACTIVE_MASTER_DETECTION_WINDOW));
    b.put(
      HbaseTestDescriptors.MASTER_CANARY_HEALTH.getUniqueName(),
      new HealthAdvice(
          "advice.master_canary_health",
          HbaseTestDescriptors.MASTER_CANARY_HEALTH.getDescriptionKey(),
          MonitoringParams.MASTER_CANARY_HEALTH_ENABLED));
    b.put(
      HbaseTestDescriptors.MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD.getUniqueName(),
      new HealthAdvice(
          "advice.master_regions_in_transition_over_threshold",
          HbaseTestDescriptors.MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD.getDescriptionKey(),
          MonitoringParams.MASTER_REGIONS_IN_TRANSITION_HEALTH_ENABLED));
    b.put(
      HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE.getUniqueName(),
      new HealthAdvice(
          "advice.region_server_compaction_queue",
          HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE.getDescriptionKey(),
          MonitoringParams.REGIONSERVER_COMPACTION_QUEUE_THRESHOLDS,
          MonitoringParams.REGIONSERVER_COMPACTION_QUEUE_WINDOW));
    b.put(
        HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE.getUniqueName(),
        new HealthAdvice(
            "advice.region_server_flush_queue",
            HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE.getDescriptionKey(),
            MonitoringParams.REGIONSERVER_FLUSH_QUEUE_THRESHOLDS,
            MonitoringParams.REGIONSERVER_FLUSH_QUEUE_WINDOW));
    b.put(
        HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE.getUniqueName(),
        new HealthAdvice(
            "advice.region_server_store_file_idx_size",
            HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE.getDescriptionKey(),
            MonitoringParams.REGIONSERVER_STORE_FILE_IDX_THRESHOLDS));
    // Lists MASTER_STARTUP_TOLERANCE alongside the region server's own enable flag and tolerance.
    b.put(
        HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY.getUniqueName(),
        new HealthAdvice(
            "advice.region_server_master_connectivity",
            HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY.getDescriptionKey(),
            MonitoringParams.REGIONSERVER_MASTER_CONNECTIVITY_ENABLED,
            MonitoringParams.REGIONSERVER_CONNECTIVITY_TOLERANCE,
            MonitoringParams.MASTER_STARTUP_TOLERANCE));
    b.put(
        HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE.getUniqueName(),
        new HealthAdvice(
            "advice.region_server_memstore_size",
            HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE.getDescriptionKey(),
            MonitoringParams.REGIONSERVER_MEMSTORE_SIZE_THESHOLDS));
    // build() throws IllegalArgumentException if two puts used the same unique name, which would
    // fail class initialization; each new entry needs a distinct descriptor.
    all = b.build();
  }
}
