package com.wellerix.cmf.service;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmon.kaiser.ThresholdConstants;
import com.wellerix.cmon.kaiser.hbase.HbaseThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;

/**
 * This class holds static, shared parameter specs for health monitoring. Every spec is placed in
 * the label.filter.monitoring display group, and most template names and defaults come from the
 * kaiser threshold constants, so those constants and these specs must agree.
 */
public class MonitoringParams {
  /**
   * The three startup-tolerance specs share one i18n prefix, so they show the same label and help
   * text and differ only in template name and default. Each is bounded from 0 to 60 minutes.
   */
  public static final NumericParamSpec NAMENODE_STARTUP_TOLERANCE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.common.startup_tolerance")
          .templateName(HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_NAME)
          .defaultValue(HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_DEFAULT)
          .min(0).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * This is the same shape as NAMENODE_STARTUP_TOLERANCE, with its name and default taken from
   * HbaseThresholdConstants.
   */
  public static final NumericParamSpec MASTER_STARTUP_TOLERANCE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.common.startup_tolerance")
          .templateName(HbaseThresholdConstants.MASTER_STARTUP_TOLERANCE_NAME)
          .defaultValue(HbaseThresholdConstants.MASTER_STARTUP_TOLERANCE_DEFAULT)
          .min(0).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * This is the same shape as NAMENODE_STARTUP_TOLERANCE, with its name and default taken from
   * MapReduceThresholdConstants.
   */
  public static final NumericParamSpec JOBTRACKER_STARTUP_TOLERANCE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.common.startup_tolerance")
          .templateName(MapReduceThresholdConstants.JOBTRACKER_STARTUP_TOLERANCE_NAME)
          .defaultValue(
              MapReduceThresholdConstants.JOBTRACKER_STARTUP_TOLERANCE_DEFAULT)
          .min(0).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The Cloudera Management Service pipeline thresholds and windows come in pairs, and each pair
   * shares one MgmtThresholdConstants prefix. All of them require AUTH_MGMT_SERVICE_CONFIG rather
   * than ROLE_ADMIN.
   */
  public static final DualThresholdParamSpec SERVICE_MONITOR_ROLE_PIPELINE_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.mgmt.servicemonitor.role_pipeline_thresholds")
        .templateName(MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_THRESHOLDS_NAME)
        .defaultValue(MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_WARNING_DEFAULT,
            MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_CRITICAL_DEFAULT,
            MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .authority("AUTH_MGMT_SERVICE_CONFIG")
        .build();

  /**
   * Pipeline windows run from 2 to 60 minutes, with a default of 5, written as a long literal so
   * it matches the numeric default type. Host frame-error and swapping windows allow a minimum of
   * 1 instead.
   */
  public static final NumericParamSpec SERVICE_MONITOR_ROLE_PIPELINE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.servicemonitor.role_pipeline_window")
          .templateName(MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_WINDOW_NAME)
          .defaultValue(5l)
          .min(2).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * This is the same threshold-and-window pattern as the service monitor role pipeline, keyed on
   * the activity tree pipeline.
   */
  public static final DualThresholdParamSpec ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.mgmt.activitymonitor.activity_tree_pipeline_thresholds")
        .templateName(MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_THRESHOLDS_NAME)
        .defaultValue(MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WARNING_DEFAULT,
            MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_CRITICAL_DEFAULT,
            MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .authority("AUTH_MGMT_SERVICE_CONFIG")
        .build();

  /**
   * The range is 2 to 60 minutes with a default of 5, the same as the other pipeline windows.
   */
  public static final NumericParamSpec ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.activitymonitor.activity_tree_pipeline_window")
          .templateName(MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WINDOW_NAME)
          .defaultValue(5l)
          .min(2).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * This pairs with ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW below.
   */
  public static final DualThresholdParamSpec ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.mgmt.activitymonitor.activity_monitor_pipeline_thresholds")
        .templateName(MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_THRESHOLDS_NAME)
        .defaultValue(MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WARNING_DEFAULT,
            MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_CRITICAL_DEFAULT,
            MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .authority("AUTH_MGMT_SERVICE_CONFIG")
        .build();

  /**
   * The range is 2 to 60 minutes with a default of 5, the same as the other pipeline windows.
   */
  public static final NumericParamSpec ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.activitymonitor.activity_monitor_pipeline_window")
          .templateName(MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW_NAME)
          .defaultValue(5l)
          .min(2).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * This pairs with HOST_MONITOR_HOST_PIPELINE_WINDOW, using the same pattern as the other monitor
   * pipelines.
   */
  public static final DualThresholdParamSpec HOST_MONITOR_HOST_PIPELINE_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.mgmt.hostmonitor.host_pipeline_thresholds")
        .templateName(MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_THRESHOLDS_NAME)
        .defaultValue(MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_WARNING_DEFAULT,
            MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_CRITICAL_DEFAULT,
            MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .authority("AUTH_MGMT_SERVICE_CONFIG")
        .build();

  /**
   * The range is 2 to 60 minutes with a default of 5, the same as the other pipeline windows.
   */
  public static final NumericParamSpec HOST_MONITOR_HOST_PIPELINE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.hostmonitor.host_pipeline_window")
          .templateName(MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_WINDOW_NAME)
          .defaultValue(5l)
          .min(2).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Host-level specs need ROLE_ADMIN and set changesIncreaseConfigGeneration(false). Editing them
   * does not bump the config generation, unlike the role and pipeline specs, which leave the
   * builder default.
   */
  public static final DualThresholdParamSpec HOST_CLOCK_OFFSET_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.host.clock_offset_thresholds")
        .templateName(HostThresholdConstants.HOST_CLOCK_OFFSET_THRESHOLDS_NAME)
        .defaultValue(HostThresholdConstants.HOST_CLOCK_OFFSET_WARNING_DEFAULT,
            HostThresholdConstants.HOST_CLOCK_OFFSET_CRITICAL_DEFAULT,
            HostThresholdConstants.HOST_CLOCK_OFFSET_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .units(ParamUnits.MILLISECONDS)
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * Defaults to true. HOST_DNS_RESOLUTION_DURATION_THRESHOLDS sits beside this flag, with its
   * defaults in milliseconds.
   */
  public static final BooleanParamSpec HOST_DNS_RESOLUTION_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.host.dns_resolution_enabled")
          .templateName(HostThresholdConstants.HOST_DNS_RESOLUTION_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .authority("ROLE_ADMIN")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * The default constants carry a _MS suffix, matching the MILLISECONDS units. A default in any
   * other unit would be shown and compared wrongly.
   */
  public static final DualThresholdParamSpec HOST_DNS_RESOLUTION_DURATION_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.host.dns_resolution_duration_thresholds")
        .templateName(HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_THRESHOLDS_NAME)
        .defaultValue(HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_WARNING_DEFAULT_MS,
            HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_CRITICAL_DEFAULT_MS,
            HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .units(ParamUnits.MILLISECONDS)
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * No units are set, so the threshold values are plain numbers.
   */
  public static final DualThresholdParamSpec HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.host.network_interfaces_slow_mode_thresholds")
        .templateName(HostThresholdConstants.HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS_NAME)
        .defaultValue(HostThresholdConstants.HOST_NETWORK_INTERFACES_SLOW_MODE_WARNING_DEFAULT,
            HostThresholdConstants.HOST_NETWORK_INTERFACES_SLOW_MODE_CRITICAL_DEFAULT,
            HostThresholdConstants.HOST_NETWORK_INTERFACES_SLOW_MODE_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * This is the only percent-based dual threshold here. Its warning and critical values are
   * percentages rather than absolute counts, and they work together with
   * HOST_NETWORK_FRAME_ERRORS_FLOOR and HOST_NETWORK_FRAME_ERRORS_WINDOW.
   */
  public static final DualPercentThresholdParamSpec HOST_NETWORK_FRAME_ERRORS_THRESHOLDS =
      DualPercentThresholdParamSpec.builder()
        .i18nKeyPrefix("config.host.network_frame_errors_thresholds")
        .templateName(HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_THRESHOLDS_NAME)
        .defaultValue(HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_WARNING_DEFAULT,
            HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_CRITICAL_DEFAULT,
            HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * The floor may be any non-negative long, up to Long.MAX_VALUE. It defaults to 0, so the
   * frame-error thresholds apply from the first error unless an admin raises it.
   */
  public static final NumericParamSpec HOST_NETWORK_FRAME_ERRORS_FLOOR =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.host.network_frame_errors_floor")
          .templateName(HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_FLOOR_NAME)
          .defaultValue(0l)
          .min(0).max(Long.MAX_VALUE)
          .displayGroupKey("label.filter.monitoring")
          .authority("ROLE_ADMIN")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * The template name is a literal string, like host_memswap_window. A window of at least one
   * minute keeps the range over which frame errors are counted from being empty.
   */
  public static final NumericParamSpec HOST_NETWORK_FRAME_ERRORS_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.host.network_frame_errors_window")
          .templateName("host_network_frame_errors_window")
          .defaultValue(15l)
          .min(1).max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .authority("ROLE_ADMIN")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * Both swapping specs take their warning and critical defaults as inline literals, 200.0 and
   * -2.0, rather than from a constants class. Each is read through
   * ThresholdConstants.MEMORY_SWAPPING_RELATION, so a change to that relation changes how these
   * literals are judged for hosts and for processes.
   */
  public static final DualThresholdParamSpec HOST_MEMORY_SWAPPING_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.common.swapping_thresholds")
        .displayNameArguments("Host")
        .templateName(HostThresholdConstants.HOST_MEMORY_SWAPPING_THRESHOLDS_NAME)
        .defaultValue(200.0, -2.0, ThresholdConstants.MEMORY_SWAPPING_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .units(ParamUnits.PAGES)
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * This uses the same defaults and relation as HOST_MEMORY_SWAPPING_THRESHOLDS. Keep the two in
   * step unless the per-process default is meant to differ from the host-wide one.
   */
  public static final DualThresholdParamSpec HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS =
      DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.common.host_default_process_swapping_thresholds")
        .templateName(HostThresholdConstants.HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS_NAME)
        .defaultValue(200.0, -2.0, ThresholdConstants.MEMORY_SWAPPING_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .units(ParamUnits.PAGES)
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * The template name is a literal string rather than a HostThresholdConstants entry. Renaming it
   * changes the key under which stored values are found, so any reader of the window must use the
   * same spelling.
   */
  public static final NumericParamSpec HOST_MEMORY_SWAPPING_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.host.swapping_window")
          .templateName("host_memswap_window")
          .defaultValue(15l)
          .min(1)
          .max(60)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .authority("ROLE_ADMIN")
          .changesIncreaseConfigGeneration(false)
          .build();
}
