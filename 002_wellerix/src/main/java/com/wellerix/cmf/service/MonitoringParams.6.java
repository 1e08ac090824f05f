package com.wellerix.cmf.service;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogTailingParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.ThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;

/**
 * Parameter definitions for monitoring.
 */
public class MonitoringParams {

  /**
   * Allowed range is 0 to 3600 seconds, with a default of 180 seconds (3 minutes).
   */
  public static final NumericParamSpec NODEMANAGER_CONNECTIVITY_TOLERANCE = NumericParamSpec.builder()
      .i18nKeyPrefix("config.common.connectivity_tolerance")
      .displayNameArguments("NodeManager")
      .descriptionArguments("NodeManager", "ResourceManager")
      .templateName("nodemanager_connectivity_tolerance_seconds")
      .defaultValue(180L)
      .min(0L)
      .max(3600L)
      .units(ParamUnits.SECONDS)
      .displayGroupKey("label.filter.monitoring")
      .build();

  /**
   * Allowed range is 0 to 60 minutes, with a default of 5 minutes.
   */
  public static final NumericParamSpec RESOURCEMANAGER_STARTUP_TOLERANCE = NumericParamSpec.builder()
      .i18nKeyPrefix("config.common.startup_tolerance")
      .templateName("resourcemanager_startup_tolerance_minutes")
      .defaultValue(5L)
      .min(0L)
      .max(60L)
      .units(ParamUnits.MINUTES)
      .displayGroupKey("label.filter.monitoring")
      .build();

  /**
   * Hidden from the UI, and only ROLE_ADMIN may change it. Edits do not bump the config
   * generation.
   */
  public static final LogTailingParamSpec HOST_LOG_TAILING_CONFIG =
      LogTailingParamSpec.builder()
          .i18nKeyPrefix("config.host.log_tailing_config")
          .templateName("host_log_tailing_config")
          .defaultValue(LogEventWhitelistDefaults.LOG_TAILING_DEFAULT)
          .hidden(true)
          .displayGroupKey("label.filter.monitoring")
          .authority("ROLE_ADMIN")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * Defaults are 60 days for warning and 7 days for critical, compared through
   * CERTIFICATE_EXPIRY_RELATION. Unlike the availability thresholds below, a smaller value is
   * worse here.
   */
  public static final DualThresholdParamSpec MGMT_CERTIFICATES_EXPIRY_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.mgmt_certificates_expiry_thresholds")
          .templateName(MgmtThresholdConstants.MGMT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME)
          .defaultValue(60.0,
                        7.0,
                        ThresholdConstants.CERTIFICATE_EXPIRY_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.DAYS)
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .changesIncreaseConfigGeneration(false)
          .build();

  public static final DualThresholdParamSpec HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.host.agent_certificates_expiry_thresholds")
          .templateName(HostThresholdConstants.HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME)
          .defaultValue(60.0,
              7.0,
              ThresholdConstants.CERTIFICATE_EXPIRY_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.DAYS)
          .authority("ROLE_ADMIN")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * Defaults are 500 ms for warning and 1000 ms for critical, so the warning value stays below the
   * critical one.
   */
  public static final DualThresholdParamSpec KDC_AVAILABILITY_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.kdc_availability_thresholds")
          .templateName("kdc_availability_thresholds")
          .defaultValue(500.0,
                        1000.0,
                        ThresholdConstants.KDC_AVAILABILITY_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.MILLISECONDS)
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * Same defaults and ordering as KDC_AVAILABILITY_THRESHOLDS: 500 ms warning, 1000 ms critical.
   */
  public static final DualThresholdParamSpec LDAP_AVAILABILITY_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.ldap_availability_thresholds")
          .templateName("ldap_availability_thresholds")
          .defaultValue(500.0,
                        1000.0,
                        ThresholdConstants.LDAP_AVAILABILITY_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.MILLISECONDS)
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .changesIncreaseConfigGeneration(false)
          .build();

  /**
   * Defaults and relation come from HdfsThresholdConstants, so the health check and this spec read
   * the same values. No units are set, unlike the other threshold specs.
   */
  public static final DualThresholdParamSpec NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.namenode.journal_nodes_out_of_sync_thresholds")
          .templateName(HdfsThresholdConstants.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_THRESHOLDS_NAME)
          .defaultValue(HdfsThresholdConstants.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_WARNING_DEFAULT,
                        HdfsThresholdConstants.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_CRITICAL_DEFAULT,
                        HdfsThresholdConstants.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Only the id is held here; the spec itself is made by buildConfigAlertsEnabled(). That method
   * returns an unbuilt builder, so callers can add settings such as feature or authority before
   * calling build(). The template name always comes from this id, so the two cannot drift apart.
   */
  public static final ParamSpecId<BooleanParamSpec> CONFIG_ALERTS_ENABLED =
      ParamSpecId.of("enable_config_alerts");

  public static BooleanParamSpec.Builder<?> buildConfigAlertsEnabled() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.config_alerts")
        .templateName(CONFIG_ALERTS_ENABLED.getTemplateName())
        .defaultValue(false)
        .hidden(false)
        .changesIncreaseConfigGeneration(false)
        .displayGroupKey("label.filter.monitoring");
  }

  public static final ParamSpecId<StringListParamSpec> CONFIG_ALERTS_EXCLUDE_LIST =
      ParamSpecId.of("enable_config_alerts_exclude_list");

  /**
   * Returns an unbuilt builder, like buildConfigAlertsEnabled(). An empty list is the default and
   * is allowed (minLen 0); the length is effectively unbounded.
   */
  public static StringListParamSpec.Builder<?> buildConfigAlertsExcludeList() {
    return StringListParamSpec.builder()
        .i18nKeyPrefix("config.common.config_alerts_exclude_list")
        .templateName(CONFIG_ALERTS_EXCLUDE_LIST.getTemplateName())
        .descriptionArguments("Configuration Change Alerts")
        .defaultValue(Collections.<String>emptyList())
        .hidden(true)
        .changesIncreaseConfigGeneration(false)
        .displayGroupKey("label.filter.monitoring")
        .minLen(0)
        .maxLen(Integer.MAX_VALUE);
  }

  public static final ParamSpecId<StringListParamSpec> CONFIG_ALERTS_INCLUDE_LIST =
      ParamSpecId.of("enable_config_alerts_include_list");

  /**
   * Mirrors buildConfigAlertsExcludeList(), differing only in the i18n prefix and the template id.
   */
  public static StringListParamSpec.Builder<?> buildConfigAlertsIncludeList() {
    return StringListParamSpec.builder()
        .i18nKeyPrefix("config.common.config_alerts_include_list")
        .templateName(CONFIG_ALERTS_INCLUDE_LIST.getTemplateName())
        .descriptionArguments("Configuration Change Alerts")
        .defaultValue(Collections.<String>emptyList())
        .hidden(true)
        .changesIncreaseConfigGeneration(false)
        .displayGroupKey("label.filter.monitoring")
        .minLen(0)
        .maxLen(Integer.MAX_VALUE);
  }

  /**
   * Each literal's description key is joined to the "message.workListSetting." prefix; for
   * example, USER_ONLY gives "message.workListSetting.userOnly".
   */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.workListSetting.")
  public enum WorkListSetting {
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "all")
    ALL,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "userOnly")
    USER_ONLY,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "none")
    NONE;
  }

  /**
   * Template names come from Work.WorkType, so the key stored here matches the one the work-list
   * code reads. All four visibility settings are required and default to ALL.
   */
  public static final ParamSpec<WorkListSetting> IMPALA_ADMIN_QUERY_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.impala.admin_query_list_setting")
          .templateName(Work.WorkType.IMPALA_QUERY.getAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  public static final ParamSpec<WorkListSetting> IMPALA_NON_ADMIN_QUERY_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.impala.non_admin_query_list_setting")
          .templateName(Work.WorkType.IMPALA_QUERY.getNonAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  public static final ParamSpec<WorkListSetting> YARN_ADMIN_APPLICATION_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.yarn.admin_application_list_setting")
          .templateName(Work.WorkType.YARN_APPLICATION.getAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  public static final ParamSpec<WorkListSetting> YARN_NON_ADMIN_APPLICATION_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.yarn.non_admin_application_list_setting")
          .templateName(Work.WorkType.YARN_APPLICATION.getNonAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * At least 1 second, with a default of 5 seconds.
   */
  public static final DoubleParamSpec IMPALAD_EXECUTING_QUERIES_TIMEOUT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.impalad.executing_queries_timeout")
          .templateName("executing_queries_timeout_seconds")
          .units(ParamUnits.SECONDS)
          .defaultValue(5.0)
          .min(1.0)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Min 0.0, so a zero period is accepted by this spec.
   */
  public static final DoubleParamSpec IMPALAD_QUERY_MONITORING_PERIOD =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.impalad.query_monitoring_period")
          .templateName("query_monitoring_period_seconds")
          .units(ParamUnits.SECONDS)
          .defaultValue(1.0)
          .min(0.0)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * In minutes, unlike the per-second monitoring period above; the default is 2 minutes.
   */
  public static final DoubleParamSpec IMPALAD_QUERY_MONITORING_FULL_SYNC_PERIOD =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.impalad.query_monitoring_full_sync_period")
          .templateName("query_monitoring_full_sync_period_minutes")
          .units(ParamUnits.MINUTES)
          .defaultValue(2.0)
          .min(0.0)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Service and role sets hold the same three config-alert ids. Keep them in step when adding a
   * common alert parameter, unless it belongs to only one level.
   */
  public static final ImmutableSet<ParamSpecId<?>> COMMON_SERVICE_PARAMS = ImmutableSet.of(CONFIG_ALERTS_ENABLED,
      CONFIG_ALERTS_EXCLUDE_LIST, CONFIG_ALERTS_INCLUDE_LIST);

  public static final ImmutableSet<ParamSpecId<?>> COMMON_ROLE_PARAMS = ImmutableSet.of(CONFIG_ALERTS_ENABLED,
      CONFIG_ALERTS_EXCLUDE_LIST, CONFIG_ALERTS_INCLUDE_LIST);

  /**
   * Precondition order matters: the null check runs first so that a null subject fails with a
   * NullPointerException, not inside isRoleSubjectType(). Non-role subjects are rejected with
   * IllegalStateException, because the template name, feature and authority are all taken from the
   * role's own subject type.
   */
  public static DualPercentThresholdParamSpec createFileDescriptorThresholds(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    return DualPercentThresholdParamSpec.builder()
        .i18nKeyPrefix("config.common.file_descriptor")
        .templateName(subjectType.getFileDescriptorThresholdsName())
        .defaultValue(
            50.0,
            70.0,
            ThresholdConstants.FILE_DESCRIPTOR_RELATION)
        .displayGroupKey("label.filter.monitoring")
        .feature(subjectType.getFeature())
        .authority(subjectType.getAuthority())
        .build();
  }

  /**
   * Same preconditions as createFileDescriptorThresholds. The humanized role type fills both the
   * display-name and the description arguments of the "host_health_enabled" i18n template.
   */
  public static BooleanParamSpec createHostHealthEnabled(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    String humanizedRoleType = Humanize.humanizeRoleType(subjectType.getAssociatedRoleType());

    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.host_health_enabled")
        .displayNameArguments(humanizedRoleType)
        .descriptionArguments(humanizedRoleType)
        .templateName(subjectType.getHostHealthEnabledName())
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .feature(subjectType.getFeature())
        .authority(subjectType.getAuthority())
        .build();
  }

  /**
   * Same shape as createHostHealthEnabled, but it uses the "scm_health_enabled" i18n prefix and
   * the subject's process-health template name. It also defaults to true.
   */
  public static BooleanParamSpec createProcessHealthEnabled(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    String humanizedRoleType = Humanize.humanizeRoleType(subjectType.getAssociatedRoleType());

    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.scm_health_enabled")
        .displayNameArguments(humanizedRoleType)
        .descriptionArguments(humanizedRoleType)
        .templateName(subjectType.getProcessHealthEnabledName())
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .feature(subjectType.getFeature())
        .authority(subjectType.getAuthority())
        .build();
  }

  /**
   * Only the descriptor and its enable-param name are checked for null. Display name and feature
   * dependency go to the builder unchecked. The spec is built with
   * changesIncreaseConfigGeneration(false), so toggling a health test does not bump the config
   * generation.
   */
  public static BooleanParamSpec createHealthTestEnabled(HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(descriptor.getEnableParamName());

    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.health.test.enable")
        .displayNameArguments(descriptor.getDisplayName())
        .templateName(descriptor.getEnableParamName())
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .feature(descriptor.getFeatureDependency())
        .changesIncreaseConfigGeneration(false)
        .build();
  }

  /**
   * The template name is the fixed "unexpected_exits_window" for every role subject type, so specs
   * built for different roles share one name. Only feature and authority vary with the subject.
   * Unlike the tolerance specs above, no min or max is set.
   */
  public static NumericParamSpec createUnexpectedExitsWindow(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.unexpected_exits_window")
        .templateName("unexpected_exits_window")
        .defaultValue(5L)
        .units(ParamUnits.MINUTES)
        .displayGroupKey("label.filter.monitoring")
        .feature(subjectType.getFeature())
        .authority(subjectType.getAuthority())
        .build();
  }
}
