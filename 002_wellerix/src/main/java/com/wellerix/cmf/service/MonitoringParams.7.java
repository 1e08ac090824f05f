package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.service.config.AlarmConfigParamSpec;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.ThresholdConstants;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

/**
 * Factory methods that build parameter specifications for monitoring
 * thresholds, toggles and alarms, chosen by the kind of subject being
 * configured.
 */
public class MonitoringParams {

  // Number of times this role exited unexpectedly in the configured time period
  public static DualThresholdParamSpec createUnexpectedExitsThresholds(
    final SubjectType type) {
    checkNotNull(type);
    // Every role-only factory in this class starts with the same two checks. A null type throws
    // NullPointerException, and a non-role type throws IllegalStateException.
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.unexpected_exits_thresholds")
      .templateName("unexpected_exits_thresholds")
      .defaultValue(-2.0, -1.0, ThresholdConstants.UNEXPECTED_EXITS_RELATION)
      .descriptionArguments("unexpected_exits_window")
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Log directory free space absolute thresholds
  public static DualThresholdParamSpec createLogDirectoryFreeSpaceAbsoluteThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.log_directory_free_space_absolute_thresholds")
      .templateName("log_directory_free_space_absolute_thresholds")
      .defaultValue(1.073741824E10, 5.36870912E09,
          ThresholdConstants.LOG_DIRECTORY_FREE_SPACE_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .units(ParamUnits.BYTES)
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Log directory free space percentage thresholds
  public static DualPercentThresholdParamSpec createLogDirectoryFreeSpacePercentageThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.log_directory_free_space_percentage_thresholds")
      .templateName("log_directory_free_space_percentage_thresholds")
      .defaultValue(-2.0, -2.0, ThresholdConstants.LOG_DIRECTORY_FREE_SPACE_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Heap dump directory free space absolute thresholds
  public static DualThresholdParamSpec createHeapDumpDirectoryFreeSpaceAbsoluteThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.heap_dump_directory_free_space_absolute_thresholds")
      .templateName("heap_dump_directory_free_space_absolute_thresholds")
      .defaultValue(1.073741824E10, 5.36870912E09,
          ThresholdConstants.HEAP_DUMP_DIRECTORY_FREE_SPACE_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .units(ParamUnits.BYTES)
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Heap dump directory free space percentage thresholds
  public static DualPercentThresholdParamSpec createHeapDumpDirectoryFreeSpacePercentageThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.heap_dump_directory_free_space_percentage_thresholds")
      .templateName("heap_dump_directory_free_space_percentage_thresholds")
      .defaultValue(-2.0, -2.0, ThresholdConstants.HEAP_DUMP_DIRECTORY_FREE_SPACE_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Enable or disable web metric collection
  public static BooleanParamSpec createWebMetricCollectionEnabled(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return BooleanParamSpec.builder()
      .i18nKeyPrefix("config.common.web_metric_collection_enabled")
      .templateName(type.getWebMetricCollectionEnabledName())
      .defaultValue(true)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Duration thresholds for collecting metrics from the web server
  public static DualThresholdParamSpec createWebMetricCollectionThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.web_metric_collection_duration")
      .templateName(type.getWebMetricCollectionDurationThresholdsName())
      .defaultValue(10000.0, -2.0,
          ThresholdConstants.WEB_METRIC_COLLECTION_DURATION_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .units(ParamUnits.MILLISECONDS)
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // JVM GC duration window
  public static NumericParamSpec createJavaGCDurationWindow(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return NumericParamSpec.builder()
      .i18nKeyPrefix("config.common.gc_window")
      .templateName(type.getJavaGCDurationWindowName())
      .defaultValue(5L)
      .min(2L).max(60L)
      .units(ParamUnits.MINUTES)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // JVM pause duration window
  public static NumericParamSpec createJavaPauseDurationWindow(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return NumericParamSpec.builder()
      .i18nKeyPrefix("config.common.pause_window")
      .templateName(type.getJavaPauseDurationWindowName())
      .defaultValue(5L)
      .min(2L).max(60L)
      .units(ParamUnits.MINUTES)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Resident Set Size
  public static DualThresholdParamSpec createRssThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.process.resident_set_size_thresholds")
      .templateName("process_resident_set_size_thresholds")
      .defaultValue(-2.0, -2.0, ThresholdConstants.MEM_RSS_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .units(ParamUnits.BYTES)
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Swap Memory threshold
  public static DualThresholdParamSpec createSwapMemoryThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.process.swap_memory_thresholds")
      .templateName("process_swap_memory_thresholds")
      .defaultValue(type.getProcessSwapMemoryWarningThreshold(),
          type.getProcessSwapMemoryCriticalThreshold(), ThresholdConstants.MEMORY_SWAPPING_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .units(ParamUnits.BYTES)
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // JVM GC Duration
  public static DualThresholdParamSpec createJavaGCDurationThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.gc_duration_thresholds")
      .templateName(type.getJavaGCDurationThresholdsName())
      .defaultValue(30.0, 60.0,
          ThresholdConstants.GC_DURATION_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // JVM pause duration
  // Range for the pause duration thresholds
  public static DualThresholdParamSpec createJavaPauseDurationThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.pause_duration_thresholds")
      .templateName(type.getJavaPauseDurationThresholdsName())
      .defaultValue(30.0, 60.0,
          ThresholdConstants.PAUSE_DURATION_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Java Heap size used as a percentage of max heap
  public static DualPercentThresholdParamSpec createJavaHeapSizeThresholds(
    final SubjectType type) {
    checkNotNull(type);
    checkState(type.isRoleSubjectType());
    return DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.heap_size_thresholds")
      .templateName(type.getJavaHeapSizeThresholdsName())
      .defaultValue(90.0, 95.0, ThresholdConstants.HEAP_SIZE_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Whether alerting is enabled or disabled for failed health checks
  public static BooleanParamSpec createAlertOnFailedHealthChecks(
    final SubjectType type) {
    checkNotNull(type);
    String i18nKeyPrefix = null;

    // The checks run in a fixed order: role, then service, then host. The first match picks the
    // key prefix. Any subject type that is none of these throws UnsupportedOperationException, so
    // no spec is built with a null prefix.
    if (type.isRoleSubjectType()) {
      i18nKeyPrefix = "config.common.alerts_granularity.role";
    } else if (type.isServiceSubjectType()) {
      i18nKeyPrefix = "config.common.alerts_granularity.service";
    } else if (type.isHostSubjectType()) {
      i18nKeyPrefix = "config.common.alerts_granularity.host";
    } else {
      throw new UnsupportedOperationException();
    }
    // Toggling alerts does not increase the configuration generation.
    return BooleanParamSpec.builder()
      .i18nKeyPrefix(i18nKeyPrefix)
      .templateName("enable_alerts")
      .defaultValue(type.getAlertOnHealthChangesByDefault())
      .descriptionArguments("eventserver_health_events_alert_threshold")
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .changesIncreaseConfigGeneration(false)
      .build();
  }

  // alarms configuration
  public static AlarmConfigParamSpec createAlarmsParamSpec(final SubjectType type) {
    String i18nKeyPrefix = null;

    // The same role, service and host order as for the alert toggle picks the prefix here. Any
    // other subject type throws UnsupportedOperationException.
    if (type.isRoleSubjectType()) {
      i18nKeyPrefix = "config.common.alarms.role";
    } else if (type.isServiceSubjectType()) {
      i18nKeyPrefix = "config.common.alarms.service";
    } else if (type.isHostSubjectType()) {
      i18nKeyPrefix = "config.common.alarms.host";
    } else {
      throw new UnsupportedOperationException();
    }
    // The default of "[]" starts the subject with no alarm triggers. The value is required, and
    // changing it does not increase the configuration generation.
    return AlarmConfigParamSpec.builder()
      .i18nKeyPrefix(i18nKeyPrefix)
      .templateName(type.getTriggerConfigName())
      .defaultValue("[]")
      .displayGroupKey("label.filter.monitoring")
      .required(true)
      .changesIncreaseConfigGeneration(false)
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  /**
   * Should a health check for the role be performed?
   * This applies to singleton roles only and their parent service.
   */
  public static BooleanParamSpec createSingletonRoleEnabled (
      final SubjectType type, final SingletonRoleMonitorParams params) {
    checkNotNull(type);
    checkNotNull(params);
    checkState(type.isServiceSubjectType());
    // The params must belong to this service type's list of monitored singleton roles. Otherwise
    // the enabled parameter name would not match any role the service monitors.
    checkState(type.getMonitoredSingletonRoles ().contains(params));

    String roleTypeHuman = Humanize.humanizeRoleType(params.getRoleType());
    // The service type is passed through humanizeRoleType as well, so both placeholders in the
    // description are rendered in the same style.
    String serviceTypeHuman =
        Humanize.humanizeRoleType(type.getAssociatedServiceType());

    return BooleanParamSpec.builder()
      .displayNameKey("config.common.service.singleton_role_health_enabled" +
          ".display_name")
      .displayNameArguments(roleTypeHuman)
      .descriptionKey("config.common.service.singleton_role_health_enabled" +
          ".description")
      .descriptionArguments(serviceTypeHuman, roleTypeHuman)
      .templateName(params.getEnabledParameterName())
      .defaultValue(true)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  /**
   * Generates the params that specify thresholds for a role type's healthy
   * fraction.
   */
  public static DualPercentThresholdParamSpec createRoleTypeHealthyEnabled(
      final SubjectType type, final RoleTypeMonitorParams params) {
    checkNotNull(type);
    checkNotNull(params);
    checkState(type.isServiceSubjectType());
    // Only role types that this service type lists as monitored are accepted. Any other params
    // fail the state check before a spec is built.
    checkState(type.getMonitoredRoleTypes().contains(params));

    String roleTypeHuman = Humanize.humanizeRoleType(params.getRoleType());

    return DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.healthy_slave_thresholds")
      .displayNameArguments(roleTypeHuman)
      .descriptionArguments(roleTypeHuman)
      .templateName(params.getThresholdsName())
      .defaultValue(
          params.getWarningDefault(),
          params.getCriticalDefault(),
          ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .build();
  }

  // Absolute free space thresholds for one of the role's monitored directories
  public static DualThresholdParamSpec createRoleDirectoryFreeSpaceAbsoluteThreshold(
      final SubjectType type,
      final RoleDirectoryFreeSpaceMonitorParams params) {
    checkNotNull(type);
    checkNotNull(params);
    checkState(type.isRoleSubjectType());
    // The params must be one of the directories this subject type itself declares. Passing params
    // built for another role type fails here with IllegalStateException instead of producing a
    // spec whose template name that role never reads.
    checkState(type.getRoleDirectoryFreeSpaceMonitorParams().contains(params));

    // The default warning of 1.073741824E10 bytes is 10 × 2^30, or 10 GiB, and the critical
    // default of 5.36870912E09 is 5 × 2^30, or 5 GiB. The relation is fixed to CRITICAL_LESS here
    // rather than taken from ThresholdConstants, so the critical value must stay below the warning
    // value.
    return DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.common.role_directory_free_space_absolute_thresholds")
      .displayNameArguments(I18n.t(params.getDirectoryI18nKeyPrefix() + ".display_name").intern())
      .descriptionArguments(I18n.t(params.getDirectoryI18nKeyPrefix() + ".display_name").intern())
      .templateName(params.getFreeSpaceAbsoluteThresholdsName())
      .defaultValue(
          1.073741824E10,
          5.36870912E09,
          DualThreshold.Relation.CRITICAL_LESS)
      .displayGroupKey("label.filter.monitoring")
      .feature(type.getFeature())
      .authority(type.getAuthority())
      .units(ParamUnits.BYTES)
      .build();
  }

}
