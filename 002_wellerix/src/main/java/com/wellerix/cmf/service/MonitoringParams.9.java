package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.hive.HiveThresholdConstants;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.kaiser.oozie.OozieThresholdConstants;
import com.google.common.collect.ImmutableRangeMap;

/**
 * Monitoring parameter specifications for Oozie, Hive, HDFS, management and
 * YARN services.
 */
public class MonitoringParams {

  /**
   * The window spec is referenced with its class name so this compiles even if the window field is
   * declared further down. If it is, it is still null when this initializer runs, so the proxy
   * would get null; keep the window initialized before this field.
   */
  public static final DualPercentThresholdParamSpec OOZIE_SERVER_CALLABLE_QUEUE_THRESHOLDS =
      DualPercentThresholdParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.oozie.oozie_server.oozie_server_callable_queue_thresholds")
          .templateName("oozie_server_callable_queue_threshold")
          .descriptionArguments(
              new ParamSpecNameProxy(MonitoringParams.OOZIE_SERVER_CALLABLE_QUEUE_WINDOW))
          .defaultValue(
              80.0,
              95.0,
              OozieThresholdConstants.OOZIE_SERVER_CALLABLE_QUEUE_RELATION,
              false)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The supported-version map ties CDH4 and later services to the emitted Oozie property. The
   * minimum of one minute rules out a zero or negative collection interval.
   */
  public static final NumericParamSpec OOZIE_JOB_METRICS_COLLECTION_INTERVAL =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.oozie.service.oozie_job_metric_collection_interval")
          .templateName("oozie_job_metric_collection_interval")
          .supportedVersions(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
              "oozie.service.DBLiteWorkflowStoreService.status.metrics.collection.interval"))
          .defaultValue(1L)
          .displayGroupKey("label.filter.monitoring")
          .min(1L)
          .units(ParamUnits.MINUTES)
          .build();

  /**
   * CRITICAL_LESS means lower values are worse, so the warning value (75.0) sits above the
   * critical one (25.0). For example, 50 raises a warning and 20 is critical; a pair where warning
   * is below critical would invert the check.
   */
  public static final DualThresholdParamSpec LLAPD_READY_THRESHOLDS =
      DualThresholdParamSpec
          .builder()
          .i18nKeyPrefix("config.hive.llapd_ready_status_thresholds")
          .templateName(HiveThresholdConstants.LLAPD_READY_STATUS_THRESHOLDS_NAME)
          .defaultValue(75.0, 25.0, DualThreshold.Relation.CRITICAL_LESS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The number of seconds that the READY_STATUS check treats a LLAPd role as
   * "starting up".
   */
  public static final NumericParamSpec LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hive.llapd.ready_status_role_startup_tolerance")
          .templateName(HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_NAME)
          .defaultValue(HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_DEFAULT)
          .min(0L)
          .max(3600L)
          .units(ParamUnits.SECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The number of seconds that the READY_STATUS check treats a LLAPd daemon as
   * "starting up".
   */
  public static final NumericParamSpec LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.hive.llapd.ready_status_daemon_startup_tolerance")
      .templateName(HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_NAME)
      .defaultValue(HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_DEFAULT)
      .min(0L).max(3600L).units(ParamUnits.SECONDS)
      .displayGroupKey("label.filter.monitoring").build();

  /**
   * The metastore canary is on by default; turning it off only affects this health input.
   */
  public static final BooleanParamSpec HIVEMETASTORE_CANARY_HEALTH_ENABLED = BooleanParamSpec
      .builder().i18nKeyPrefix("config.hive.metastore_canary_health_enabled")
      .templateName("metastore_canary_health_enabled")
      .defaultValue(true).displayGroupKey("label.filter.monitoring").build();

  /**
   * CRITICAL_MORE means higher fsync latency is worse, so the critical default should not be below
   * the warning default. Both values are in milliseconds.
   */
  public static final DualThresholdParamSpec JOURNALNODE_FSYNC_LATENCY_THRESHOLDS =
      DualThresholdParamSpec
          .builder()
          .i18nKeyPrefix(
            "config.hdfs.journalnode.journalnode_fsync_latency_thresholds")
          .templateName(HdfsThresholdConstants.JOURNALNODE_FSYNC_LATENCY_THRESHOLDS_NAME)
          .defaultValue(
            HdfsThresholdConstants.JOURNALNODE_FSYNC_LATENCY_WARNING_DEFAULT,
            HdfsThresholdConstants.JOURNALNODE_FSYNC_LATENCY_CRITICAL_DEFAULT,
            DualThreshold.Relation.CRITICAL_MORE)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.MILLISECONDS)
          .build();

  /**
   * Only holders of AUTH_MGMT_SERVICE_CONFIG may edit this. Older descriptors are worse
   * (CRITICAL_MORE).
   */
  public static final DualThresholdParamSpec SCM_DESCRIPTOR_AGE_THRESHOLDS =
      DualThresholdParamSpec
          .builder()
          .i18nKeyPrefix(
                  "config.mgmt.scm_descriptor_age_thresholds")
          .templateName("scm_descriptor_age_thresholds")
          .defaultValue(MgmtThresholdConstants.SCM_DESCRIPTOR_AGE_THRESHOLDS_WARNING_DEFAULT,
                  MgmtThresholdConstants.SCM_DESCRIPTOR_AGE_THRESHOLDS_CRITICAL_DEFAULT,
                  DualThreshold.Relation.CRITICAL_MORE)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Gated by the same management authority as the descriptor age thresholds. Here too, greater age
   * is worse.
   */
  public static final DualThresholdParamSpec METRIC_SCHEMA_AGE_THRESHOLDS =
      DualThresholdParamSpec
          .builder()
          .i18nKeyPrefix(
                  "config.mgmt.metric_schema_age_thresholds")
          .templateName("metric_schema_age_thresholds_name")
          .defaultValue(MgmtThresholdConstants.METRIC_SCHEMA_AGE_THRESHOLDS_WARNING_DEFAULT,
                  MgmtThresholdConstants.METRIC_SCHEMA_AGE_THRESHOLDS_CRITICAL_DEFAULT,
                  DualThreshold.Relation.CRITICAL_MORE)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * This switch gates the container usage settings below, which share its CDH 5.7.0+ version range
   * and its OPERATIONAL_REPORTS feature. It is required but defaults to false, so aggregation
   * stays off until someone enables it.
   */
  public static final BooleanParamSpec CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_enable_container_usage_metrics_collection")
          .templateName("cm_yarn_enable_container_usage_aggregation")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .defaultValue(false)
          .required(true).displayGroupKey("label.filter.monitoring")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS).build();

  /**
   * The HDFS directory the aggregation job reads from. Its default must stay distinct from the
   * output directory below so the job never reads its own results.
   */
  public static final PathParamSpec CM_CONTAINER_USAGE_INPUT_DIR =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_container_usage_input_dir")
          .templateName("cm_yarn_container_usage_input_dir")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .defaultValue("/tmp/cmYarnContainerMetrics")
          .fileSystemType(PathParamSpec.FileSystemType.HDFS)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .required(true).displayGroupKey("label.filter.monitoring")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * The HDFS directory that receives the aggregated output. It is required, so it always resolves
   * to a path, and it defaults under /tmp next to the input directory.
   */
  public static final PathParamSpec CM_CONTAINER_USAGE_OUTPUT_DIR =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_container_usage_output_dir")
          .templateName("cm_yarn_container_usage_output_dir")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .defaultValue("/tmp/cmYarnContainerMetricsAggregate")
          .fileSystemType(PathParamSpec.FileSystemType.HDFS)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .required(true).displayGroupKey("label.filter.monitoring")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * This has no default and is not marked required, so it can be unset.
   */
  public static final UserParamSpec CM_CONTAINER_USAGE_JOB_USER =
      UserParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_container_usage_job_user")
          .templateName("cm_yarn_container_usage_job_user")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .displayGroupKey("label.filter.monitoring")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Optional and without a default. Unlike the other container usage settings, it is not offered
   * by the auto-config wizard.
   */
  public static final StringParamSpec CM_CONTAINER_USAGE_JOB_POOL =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_container_usage_job_pool")
          .templateName("cm_yarn_container_usage_job_pool")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * How many hours back the job looks, 6 by default. The minimum of 1 keeps the window from being
   * empty.
   */
  public static final NumericParamSpec CM_CONTAINER_USAGE_JOB_GO_BACK_WINDOW_HOURS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_container_usage_job_go_back_window_hours")
          .templateName("cm_yarn_container_usage_job_go_back_window_hours")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .defaultValue(6L)
          .min(1L).required(true).displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The minimum of 1 guarantees the job always has at least one reduce task.
   */
  public static final NumericParamSpec CM_CONTAINER_USAGE_JOB_NUM_REDUCE_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.yarn.cm_container_usage_job_num_reduce_tasks")
          .templateName("cm_yarn_container_usage_job_num_reduce_tasks")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .defaultValue(1L)
          .min(1L).required(true).displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Run duration in milliseconds; longer runs are worse (CRITICAL_MORE). Editing requires the
   * management service authority.
   */
  public static final DualThresholdParamSpec AGGREGATION_RUN_DURATION_THRESHOLDS =
      DualThresholdParamSpec
          .builder()
          .i18nKeyPrefix("config.mgmt.aggregation_run_duration_thresholds")
          .templateName("aggregation_run_duration_thresholds")
          .defaultValue(
                  MgmtThresholdConstants.AGGREGATION_RUN_DURATION_NAME_WARNING_DEFAULT,
                  MgmtThresholdConstants.AGGREGATION_RUN_DURATION_NAME_CRITICAL_DEFAULT,
                  DualThreshold.Relation.CRITICAL_MORE)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Defaults are counts of failures within the export failure window below: 3 failures warn and 5
   * are critical. The direction comes from the relation constant.
   */
  public static final DualThresholdParamSpec TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.telemetrypublisher.data_export_failure_thresholds")
          .templateName("telemetrypublisher_data_export_failure_thresholds")
          .defaultValue(
                  3.0,
                  5.0,
                  MgmtThresholdConstants.TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_RELATION)
          .units(ParamUnits.TIMES)
          .feature(ProductState.Feature.CME)
          .required(true)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Counting window for the export failure thresholds, from 0 to 60 minutes with a default of 5.
   * With 0 allowed, a maintainer must account for a zero-length window.
   */
  public static final NumericParamSpec TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.telemetrypublisher.data_export_failure_window")
          .templateName("telemetrypublisher_data_export_failure_window")
          .defaultValue(5L)
          .min(0L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .feature(ProductState.Feature.CME)
          .required(true)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Mirrors the export thresholds for ingest failures: 3 failures warn and 5 are critical within
   * the ingest window.
   */
  public static final DualThresholdParamSpec TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.telemetrypublisher.data_ingest_failure_thresholds")
          .templateName("telemetrypublisher_data_ingest_failure_thresholds")
          .defaultValue(
                  3.0,
                  5.0,
                  MgmtThresholdConstants.TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_RELATION)
          .units(ParamUnits.TIMES)
          .feature(ProductState.Feature.CME)
          .required(true)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Counting window for the ingest failure thresholds, with the same 0 to 60 minute range and 5
   * minute default as the export window.
   */
  public static final NumericParamSpec TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.telemetrypublisher.data_ingest_failure_window")
          .templateName("telemetrypublisher_data_ingest_failure_window")
          .defaultValue(5L)
          .min(0L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .feature(ProductState.Feature.CME)
          .required(true)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Off by default, so the topology-aware erasure coding check runs only when someone enables it.
   */
  public static final BooleanParamSpec HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.hdfs_verify_ec_with_topology_enabled")
          .templateName(HdfsThresholdConstants.HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED_NAME)
          .defaultValue(false)
          .displayGroupKey("label.filter.monitoring")
          .build();
}
