/*
 * Holds only constants and no logic. For each HDFS health test it may define a parameter key
 * string, warning and critical defaults as doubles, a tolerance or window as a long, and a
 * DualThreshold relation; only a shared name prefix ties a test's constants together. The String
 * and primitive fields are compile-time constants, so Java inlines them into the classes that read
 * them, and changing a value means recompiling those classes. The Relation fields are ordinary
 * enum references and are not inlined.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the Hdfs health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class HdfsThresholdConstants {

  /**
   * Under CRITICAL_MORE the defaults in this class put critical above warning, as in transceivers
   * usage (95 over 75). Under CRITICAL_LESS, as for free space, critical sits below warning (10
   * under 20). Block count has only a key and this relation, with no default values.
   */
  public static final DualThreshold.Relation DATANODE_BLOCK_COUNT_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  /**
   * Each *_NAME value is its constant's name in lower case without the _NAME suffix, for example
   * "datanode_block_count_thresholds".
   */
  public static final String DATANODE_BLOCK_COUNT_THRESHOLDS_NAME =
      "datanode_block_count_thresholds";

  /**
   * None of the _enabled keys, nor this connectivity tolerance key, has a default defined in this
   * class.
   */
  public static final String DATANODE_CONNECTIVITY_HEALTH_ENABLED_NAME =
      "datanode_connectivity_health_enabled";

  public static final String DATANODE_CONNECTIVITY_TOLERANCE_NAME =
      "datanode_connectivity_tolerance";

  public static final String DATANODE_FREE_SPACE_THRESHOLDS_NAME = "datanode_free_space_thresholds";

  public static final double DATANODE_TRANSCEIVERS_USAGE_CRITICAL_DEFAULT = 95.0;

  public static final DualThreshold.Relation DATANODE_TRANSCEIVERS_USAGE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String DATANODE_TRANSCEIVERS_USAGE_THRESHOLDS_NAME =
      "datanode_transceivers_usage_thresholds";

  public static final double DATANODE_TRANSCEIVERS_USAGE_WARNING_DEFAULT = 75.0;

  /**
   * Critical -1 with warning -2 means, by the class's convention, that any volume failure is
   * critical and the warning level never applies. Missing blocks, NameNode directory failures and
   * out-of-sync JournalNodes use the same pair.
   */
  public static final double DATANODE_VOLUME_FAILURES_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation DATANODE_VOLUME_FAILURES_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String DATANODE_VOLUME_FAILURES_THRESHOLDS_NAME =
      "datanode_volume_failures_thresholds";

  public static final double DATANODE_VOLUME_FAILURES_WARNING_DEFAULT = -2.0;

  /**
   * Critical 10 is below warning 20, matching CRITICAL_LESS, so a reading of 15 falls between the
   * two levels. These defaults carry no datanode or hdfs prefix.
   */
  public static final double FREE_SPACE_CRITICAL_DEFAULT = 10.0;

  public static final DualThreshold.Relation FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static final double FREE_SPACE_WARNING_DEFAULT = 20.0;

  public static final double HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_CRITICAL_DEFAULT = 1.0;

  public static final DualThreshold.Relation HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS_NAME =
      "hdfs_blocks_with_corrupt_replicas_thresholds";

  /**
   * The only default here with a fractional part; critical is 1.0.
   */
  public static final double HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_WARNING_DEFAULT = 0.5;

  public static final String HDFS_CANARY_HEALTH_ENABLED_NAME = "hdfs_canary_health_enabled";

  public static final String HDFS_FREE_SPACE_THRESHOLDS_NAME = "hdfs_free_space_thresholds";

  public static final double HDFS_MISSING_BLOCKS_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation HDFS_MISSING_BLOCKS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HDFS_MISSING_BLOCKS_THRESHOLDS_NAME = "hdfs_missing_blocks_thresholds";

  public static final double HDFS_MISSING_BLOCKS_WARNING_DEFAULT = -2.0;

  public static final String HDFS_NAMENODE_HEALTH_ENABLED_NAME = "hdfs_namenode_health_enabled";

  public static final String HDFS_STANDBY_NAMENODES_HEALTH_ENABLED_NAME =
      "hdfs_standby_namenodes_health_enabled";

  /**
   * Warning 10 and critical 40 give a fourfold gap, against the twofold gap (200 and 400) of both
   * checkpoint defaults.
   */
  public static final double HDFS_UNDER_REPLICATED_BLOCKS_CRITICAL_DEFAULT = 40.0;

  public static final DualThreshold.Relation HDFS_UNDER_REPLICATED_BLOCKS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String HDFS_UNDER_REPLICATED_BLOCKS_THRESHOLDS_NAME =
      "hdfs_under_replicated_blocks_thresholds";

  public static final double HDFS_UNDER_REPLICATED_BLOCKS_WARNING_DEFAULT = 10.0;

  public static final String HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED_NAME =
      "hdfs_verify_ec_with_topology_enabled";

  /**
   * Fsync latency has warning and critical defaults (1000 and 3000) but no relation constant, as
   * does NameNode RPC latency (1000 and 5000) below.
   */
  public static final double JOURNALNODE_FSYNC_LATENCY_CRITICAL_DEFAULT = 3000.0;

  public static final String JOURNALNODE_FSYNC_LATENCY_THRESHOLDS_NAME =
      "journalnode_fsync_latency_thresholds";

  public static final double JOURNALNODE_FSYNC_LATENCY_WARNING_DEFAULT = 1000.0;

  public static final String JOURNALNODE_SYNC_STATUS_ENABLED_NAME =
      "journalnode_sync_status_enabled";

  /**
   * A long, like the other tolerance and window defaults: three minutes here, against five for
   * NameNode startup, master startup and the RPC latency window.
   */
  public static final long JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_DEFAULT = 3;

  public static final String JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_NAME =
      "journalnode_sync_status_startup_tolerance";

  /**
   * Checkpoint age and checkpoint transactions share the defaults 200 and 400 and the relation
   * CRITICAL_MORE, yet each is read under its own key.
   */
  public static final double NAMENODE_CHECKPOINT_AGE_CRITICAL_DEFAULT = 400.0;

  public static final DualThreshold.Relation NAMENODE_CHECKPOINT_AGE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME =
      "namenode_checkpoint_age_thresholds";

  public static final double NAMENODE_CHECKPOINT_AGE_WARNING_DEFAULT = 200.0;

  public static final double NAMENODE_CHECKPOINT_TRANSACTIONS_CRITICAL_DEFAULT = 400.0;

  public static final DualThreshold.Relation NAMENODE_CHECKPOINT_TRANSACTIONS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS_NAME =
      "namenode_checkpoint_transactions_thresholds";

  public static final double NAMENODE_CHECKPOINT_TRANSACTIONS_WARNING_DEFAULT = 200.0;

  public static final double NAMENODE_DIRECTORY_FAILURES_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation NAMENODE_DIRECTORY_FAILURES_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String NAMENODE_DIRECTORY_FAILURES_THRESHOLDS_NAME =
      "namenode_directory_failures_thresholds";

  public static final double NAMENODE_DIRECTORY_FAILURES_WARNING_DEFAULT = -2.0;

  public static final double NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_THRESHOLDS_NAME =
      "namenode_out_of_sync_journal_nodes_thresholds";

  public static final double NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_WARNING_DEFAULT = -2.0;

  public static final String NAMENODE_ROLLING_UPGRADE_STATUS_ENABLED_NAME =
      "namenode_rolling_upgrade_status_enabled";

  public static final double NAMENODE_RPC_LATENCY_CRITICAL_DEFAULT = 5000.0;

  public static final String NAMENODE_RPC_LATENCY_THRESHOLDS_NAME =
      "namenode_rpc_latency_thresholds";

  public static final double NAMENODE_RPC_LATENCY_WARNING_DEFAULT = 1000.0;

  /**
   * Five minutes, stored under namenode_rpc_latency_window, a key separate from the latency
   * thresholds.
   */
  public static final long NAMENODE_RPC_LATENCY_WINDOW_DEFAULT = 5;

  public static final String NAMENODE_RPC_LATENCY_WINDOW_NAME = "namenode_rpc_latency_window";

  public static final String NAMENODE_SAFE_MODE_ENABLED_NAME = "namenode_safe_mode_enabled";

  public static final long NAMENODE_STARTUP_TOLERANCE_DEFAULT = 5;

  public static final String NAMENODE_STARTUP_TOLERANCE_NAME = "namenode_startup_tolerance";

  public static final String NAMENODE_UPGRADE_STATUS_ENABLED_NAME =
      "namenode_upgrade_status_enabled";

  /**
   * Private and empty, so the constants are reached only statically.
   */
  private HdfsThresholdConstants() {
  }
}
