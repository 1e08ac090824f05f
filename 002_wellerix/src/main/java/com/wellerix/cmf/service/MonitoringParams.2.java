package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.hbase.HbaseThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;

/**
 * Static parameter specs for health-check monitoring settings of HBase, HDFS and MapReduce roles
 * and services. Each spec is built once at class load and is immutable through its builder; every
 * one is placed in the "label.filter.monitoring" display group, so adding a spec here without that
 * key moves it out of the monitoring filter.
 */
public class MonitoringParams {
  /**
   * All boolean switches in this class default to true, so each health check is on unless turned
   * off.
   */
  public static final BooleanParamSpec HBASE_REGION_HEALTH_CANARY_SLOW_RUN_ALERT_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hbase.service.hbase_region_health_canary_slow_run_alert_enabled")
         .templateName("hbase_region_health_canary_slow_run_alert_enabled")
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * The regionserver-level connectivity switch is separate from the Region Server connectivity
   * tolerance below, which sets how long the lost connection is tolerated.
   */
  public static final BooleanParamSpec REGIONSERVER_MASTER_CONNECTIVITY_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hbase.regionserver.regionserver_master_connectivity_enabled")
         .templateName("regionserver_master_connectivity_enabled")
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Dual threshold. */
  public static final DualThresholdParamSpec REGIONSERVER_READ_LATENCY_THRESHOLDS =
      DualThresholdParamSpec.builder()
         .i18nKeyPrefix("config.hbase.regionserver.regionserver_read_latency_thresholds")
         .templateName("regionserver_read_latency_thresholds")
         .defaultValue(50.0, 100.0,
             DualThreshold.Relation.CRITICAL_MORE)
         .displayGroupKey("label.filter.monitoring")
         .units(ParamUnits.MILLISECONDS)
         .build();

  /** Minutes. */
  public static final NumericParamSpec REGIONSERVER_READ_LATENCY_WINDOW =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.hbase.regionserver.regionserver_read_latency_window")
         .templateName("regionserver_read_latency_window")
         .defaultValue(5L)
         .min(1L)
         .max(60L)
         .units(ParamUnits.MINUTES)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Dual threshold. */
  public static final DualThresholdParamSpec REGIONSERVER_SYNC_LATENCY_THRESHOLDS =
      DualThresholdParamSpec.builder()
         .i18nKeyPrefix("config.hbase.regionserver.regionserver_sync_latency_thresholds")
         .templateName("regionserver_sync_latency_thresholds")
         .defaultValue(500.0, 5000.0, DualThreshold.Relation.CRITICAL_MORE)
         .displayGroupKey("label.filter.monitoring")
         .units(ParamUnits.MILLISECONDS)
         .build();

  /** Minutes. */
  public static final NumericParamSpec REGIONSERVER_SYNC_LATENCY_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.regionserver_sync_latency_window")
          .templateName("regionserver_sync_latency_window")
          .defaultValue(5L)
          .min(1L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Percent thresholds: warning at 95.0 and critical at 100.0, with CRITICAL_MORE meaning higher
   * values are worse. Unlike the latency thresholds, this spec carries no units call, and its
   * default takes an extra boolean argument.
   */
  public static final DualPercentThresholdParamSpec REGIONSERVER_MEMSTORE_SIZE_THESHOLDS =
      DualPercentThresholdParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.regionserver_memstore_size_thresholds")
          .templateName("regionserver_memstore_size_thresholds")
          .defaultValue(95.0, 100.0,
              DualThreshold.Relation.CRITICAL_MORE, false)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Only offered for service versions in Constants.SERVICE_VERSIONS_SINCE_CDH6; every other spec
   * in this class has no version restriction.
   */
  public static final BooleanParamSpec HBASE_ERASURE_CODE_CANARY_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_erasure_code_canary_enabled")
          .templateName("hbase_erasure_code_canary_enabled")
          .defaultValue(true)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH6)
          .displayGroupKey("label.filter.monitoring")
          .build();

  // MapReduce
  public static final BooleanParamSpec TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.tasktracker.tasktracker_connectivity_health_enabled")
         .templateName(MapReduceThresholdConstants.TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Template name is shared with MapReduceThresholdConstants; default is enabled.
   */
  public static final BooleanParamSpec TASKTRACKER_BLACKLISTED_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.tasktracker.tasktracker_blacklisted_health_enabled")
         .templateName(MapReduceThresholdConstants.TASKTRACKER_BLACKLISTED_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  // HBase
  public static final BooleanParamSpec HBASE_MASTER_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hbase.service.hbase_master_health_enabled")
         .templateName("hbase_master_health_enabled")
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * The i18n key says "master" while the template name says "masters"; the template name is kept
   * as written, since it must match whatever consumes it.
   */
  public static final BooleanParamSpec HBASE_BACKUP_MASTER_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hbase.service.hbase_backup_master_health_enabled")
         .templateName("hbase_backup_masters_health_enabled")
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  // HDFS
  public static final BooleanParamSpec HDFS_STANDBY_NAMENODE_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.service.hdfs_standby_namenode_health_enabled")
         .templateName(HdfsThresholdConstants.HDFS_STANDBY_NAMENODES_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Minutes. */
  public static final NumericParamSpec HBASE_ACTIVE_MASTER_DETECTION_WINDOW =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.hbase.service.hbase_active_master_detection_window")
         .templateName("hbase_active_master_detection_window")
         .defaultValue(3L)
         .min(2L)
         .max(60L)
         .units(ParamUnits.MINUTES)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Template name comes from MapReduceThresholdConstants so the config key and the threshold code
   * share one string; changing it here alone is not possible.
   */
  public static final BooleanParamSpec MAPREDUCE_JOBTRACKER_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.service.mapreduce_jobtracker_health_enabled")
         .templateName(MapReduceThresholdConstants.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Template name is shared with MapReduceThresholdConstants, as with the JobTracker health switch
   * above.
   */
  public static final BooleanParamSpec MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.service.mapreduce_standby_jobtrackers_health_enabled")
         .templateName(MapReduceThresholdConstants.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Minutes. */
  public static final NumericParamSpec MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.service.mapreduce_active_jobtracker_detecton_window")
         .templateName("mapreduce_active_jobtracker_detection_window")
         .defaultValue(3L)
         .min(2L)
         .max(60L)
         .units(ParamUnits.MINUTES)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Seconds, as the name says; range 0 to 3600 (60L * 60L, one hour), default 180, i.e. three
   * minutes. Zero is allowed, so no startup grace period is a valid setting.
   */
  public static final NumericParamSpec MAPREDUCE_JOBTRACKER_ACTIVATION_STARTUP_TOLERANCE_SECONDS =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.service.mapreduce_jobtracker_activation_startup_tolerance")
         .templateName("mapreduce_jobtracker_activation_startup_tolerance")
         .defaultValue(180L)
         .min(0L)
         .max(60L * 60L)
         .units(ParamUnits.SECONDS)
         .displayGroupKey("label.filter.monitoring")
         .build();

  // HDFS
  public static final BooleanParamSpec HDFS_NAMENODE_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.service.hdfs_namenode_health_enabled")
         .templateName(HdfsThresholdConstants.HDFS_NAMENODE_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Minutes. */
  public static final NumericParamSpec HDFS_ACTIVE_NAMENODE_DETECTION_WINDOW =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.service.hdfs_active_namenode_detection_window")
         .templateName("hdfs_active_namenode_detection_window")
         .defaultValue(3L)
         .min(2L)
         .max(60L)
         .units(ParamUnits.MINUTES)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Seconds. */
  public static final NumericParamSpec HDFS_NAMENODE_ACTIVATION_STARTUP_TOLERANCE =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.service.hdfs_namenode_activation_startup_tolerance")
         .templateName("hdfs_namenode_activation_startup_tolerance")
         .defaultValue(180L)
         .min(0L)
         .max(60L * 60L)
         .units(ParamUnits.SECONDS)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Template name is taken from HdfsThresholdConstants, keeping the config key in step with the
   * HDFS threshold code.
   */
  public static final BooleanParamSpec HDFS_CANARY_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.service.hdfs_canary_health_enabled")
         .templateName(HdfsThresholdConstants.HDFS_CANARY_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Template name is shared with HdfsThresholdConstants; default is enabled.
   */
  public static final BooleanParamSpec NAMENODE_UPGRADE_STATUS_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.namenode.namenode_upgrade_status_enabled")
         .templateName(HdfsThresholdConstants.NAMENODE_UPGRADE_STATUS_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Template name is shared with HdfsThresholdConstants; default is enabled, like the non-rolling
   * upgrade status check.
   */
  public static final BooleanParamSpec NAMENODE_ROLLING_UPGRADE_STATUS_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.namenode.namenode_rolling_upgrade_status_enabled")
         .templateName(HdfsThresholdConstants.NAMENODE_ROLLING_UPGRADE_STATUS_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /** Dual threshold. */
  public static final DualThresholdParamSpec NAMENODE_RPC_LATENCY_THRESHOLDS =
      DualThresholdParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.namenode.namenode_rpc_latency_thresholds")
         .templateName(HdfsThresholdConstants.NAMENODE_RPC_LATENCY_THRESHOLDS_NAME)
         .defaultValue(HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WARNING_DEFAULT,
             HdfsThresholdConstants.NAMENODE_RPC_LATENCY_CRITICAL_DEFAULT, DualThreshold.Relation.CRITICAL_MORE)
         .displayGroupKey("label.filter.monitoring")
         .units(ParamUnits.MILLISECONDS)
         .build();

  /** Minutes. */
  public static final NumericParamSpec NAMENODE_RPC_LATENCY_WINDOW =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.namenode.namenode_rpc_latency_window")
         .templateName(HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WINDOW_NAME)
         .defaultValue(Long.valueOf(HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WINDOW_DEFAULT))
         .min(0L)
         .max(60L)
         .units(ParamUnits.MINUTES)
         .displayGroupKey("label.filter.monitoring")
         .build();

  // Connectivity tolerance
  // HDFS, MR, HBase
  /** Seconds. */
  public static final NumericParamSpec DATANODE_CONNECTIVITY_TOLERANCE =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.common.connectivity_tolerance")
         .displayNameArguments("DataNode")
         .descriptionArguments("DataNode", "NameNode")
         .templateName(HdfsThresholdConstants.DATANODE_CONNECTIVITY_TOLERANCE_NAME)
         .defaultValue(180L)
         .min(0L)
         .max(60L * 60L)
         .units(ParamUnits.SECONDS)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Reuses the "config.common.connectivity_tolerance" i18n key; only the display and description
   * arguments distinguish this spec from the DataNode and Region Server ones. The argument order
   * is the monitored role first, then the role it connects to. Range is 0 to 3600 seconds, default
   * 180 seconds (three minutes).
   */
  public static final NumericParamSpec TASKTRACKER_CONNECTIVITY_TOLERANCE =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.common.connectivity_tolerance")
         .displayNameArguments("TaskTracker")
         .descriptionArguments("TaskTracker", "JobTracker")
         .templateName(MapReduceThresholdConstants.TASKTRACKER_CONNECTIVITY_TOLERANCE_NAME)
         .defaultValue(180L)
         .min(0L)
         .max(60L * 60L)
         .units(ParamUnits.SECONDS)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Same shared i18n key as the DataNode and TaskTracker tolerances, with the role names passed as
   * display and description arguments. The maximum is written as 3600L rather than 60L * 60L, but
   * the value is the same one hour.
   */
  public static final NumericParamSpec REGIONSERVER_CONNECTIVITY_TOLERANCE =
      NumericParamSpec.builder()
         .i18nKeyPrefix("config.common.connectivity_tolerance")
         .displayNameArguments("HBase Region Server")
         .descriptionArguments("HBase Region Server", "HBase Master")
         .templateName(HbaseThresholdConstants.REGIONSERVER_CONNECTIVITY_TOLERANCE_NAME)
         .defaultValue(180L)
         .min(0L)
         .max(3600L)
         .units(ParamUnits.SECONDS)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * The i18n key ends in "dfs_safemode_health_check" and does not follow the "<name>_enabled"
   * pattern of the other switches; the template name comes from HdfsThresholdConstants.
   */
  public static final BooleanParamSpec NAMENODE_SAFE_MODE_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.namenode.dfs_safemode_health_check")
          .templateName(HdfsThresholdConstants.NAMENODE_SAFE_MODE_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();
}
