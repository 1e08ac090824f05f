package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the Hbase health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class HbaseThresholdConstants {

  /**
   * The share of the regions (a fraction, 0 to 1) that the HBase canary may find unhealthy before
   * it alerts: a tenth.
   */
  public static final double HBASE_CANARY_ALERT_UNHEALTHY_REGION_PERCENT_THRESHOLD_DEFAULT = 0.1;

  public static final long MASTER_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String MASTER_STARTUP_TOLERANCE_NAME = "master_startup_tolerance";

  public static final DualThreshold.Relation REGIONSERVER_COMPACTION_QUEUE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String REGIONSERVER_CONNECTIVITY_TOLERANCE_NAME =
      "regionserver_connectivity_tolerance";

  public static final DualThreshold.Relation REGIONSERVER_FLUSH_QUEUE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation REGIONSERVER_STORE_FILE_IDX_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  private HbaseThresholdConstants() {
  }
}
