package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.RoleDirectoryPolicyParamSpec;
import com.wellerix.cmf.service.config.WorkAggregatesParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.config.YarnCountersDescriptionParamSpec;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleDirectoryMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.kaiser.oozie.OozieThresholdConstants;
import com.wellerix.cmon.kaiser.solr.SolrThresholdConstants;
import com.wellerix.cmon.kaiser.yarn.YarnThresholdConstants;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.config.SMONClientConfigOverrides;
import com.wellerix.server.web.common.I18n;

public class MonitoringParams {

  /**
   * Builds the percentage-based free-space threshold spec for one monitored directory of a role;
   * the subject must be a role type, and both arguments must be non-null.
   */
  public static DualPercentThresholdParamSpec createRoleDirectoryFreeSpacePercentageThreshold(
      SubjectType subjectType,
      RoleDirectoryFreeSpaceMonitorParams params) {
    checkNotNull(subjectType);
    checkNotNull(params);
    checkState(subjectType.isRoleSubjectType());
    // Fails with IllegalStateException unless params belongs to this subject type's own list of
    // monitored directories, so a spec cannot be made for a directory the role does not declare.
    checkState(subjectType.getRoleDirectoryFreeSpaceMonitorParams().contains(params));
    return DualPercentThresholdParamSpec.builder()
        .i18nKeyPrefix("config.common.role_directory_free_space_percentage_thresholds")
        .displayNameArguments(I18n.t(params.getDirectoryI18nKeyPrefix() + ".display_name").intern())
        .descriptionArguments(I18n.t(params.getDirectoryI18nKeyPrefix() + ".display_name").intern())
        .templateName(params.getFreeSpacePercentageThresholdsName())
        .defaultValue(-2.0, -2.0, DualThreshold.Relation.CRITICAL_LESS)
        .displayGroupKey("label.filter.monitoring")
        .feature(subjectType.getFeature())
        .authority(subjectType.getAuthority())
        .units(ParamUnits.PERCENT)
        .build();
  }

  public static BooleanParamSpec createFailoverControllersHealthCheckParamSpec(
      SubjectType subjectType) {
    checkNotNull(subjectType);
    checkState(subjectType.isServiceSubjectType());
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.service.failover_controllers_healthy_enabled")
        .templateName("failover_controllers_healthy_enabled")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .feature(subjectType.getFeature())
        .authority(subjectType.getAuthority())
        .build();
  }

  /**
   * Configuration overrides for SMON clients, given as a Hadoop XML snippet.
   * The default value depends on the subject type.
   */
  public static ParamSpec<String> createSMONClientConfigOverridesParamSpec(
      SubjectType subjectType) {
    checkNotNull(subjectType);
    checkArgument(subjectType.isServiceSubjectType());
    checkArgument(subjectType.isMgmtUsingClientConfigs());

    return XmlParagraphParamSpec.builder()
        .displayNameKey("config.smon.client_config_overrides.display_name")
        .templateName("smon_client_config_overrides")
        .descriptionKey("config.smon.client_config_overrides.description")
        .required(false)
        .setSnippet(true)
        .safetyValve(true)
        .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
        .setHadoopConfigSchemaValidation(true)
        .defaultValue(SMONClientConfigOverrides.getDefaultOverridesForSubject(
            subjectType))
        .displayGroupKey("label.filter.monitoring")
        .authority(subjectType.getAuthority())
        .build();
  }

  /**
   * Unlike the client-overrides spec, this one has no default value and no feature, and it accepts
   * any service subject type, whether or not it uses client configs.
   */
  public static ParamSpec<?> createSMONConnectionSettingsSafetyValve(SubjectType subjectType) {
    checkNotNull(subjectType);
    checkArgument(subjectType.isServiceSubjectType());
    return XmlParagraphParamSpec.builder()
        .displayNameKey("config.smon.connection_settings_safety_valve.display_name")
        .templateName("smon_derived_configs_safety_valve")
        .descriptionKey("config.smon.connection_settings_safety_valve.description")
        .required(false)
        .setSnippet(true)
        .safetyValve(true)
        .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
        .setHadoopConfigSchemaValidation(true)
        .displayGroupKey("label.filter.monitoring")
        .authority(subjectType.getAuthority())
        .build();
  }

  /**
   * Builds the directory policy spec for one role directory; the template name is derived from the
   * directory's template name, and the default policy is serialized to a JSON string.
   */
  public static RoleDirectoryPolicyParamSpec createRoleDirectoryPolicyParamSpec(
      SubjectType subjectType,
      RoleDirectoryMonitorParams params) {
    checkNotNull(subjectType);
    checkNotNull(params);
    checkArgument(subjectType.isRoleSubjectType());
    return RoleDirectoryPolicyParamSpec.builder()
        .i18nKeyPrefix("config.common.role_directory_policy")
        .displayNameArguments(I18n.t(params.getDirectoryI18nKeyPrefix() + ".display_name"))
        .descriptionArguments(I18n.t(params.getDirectoryI18nKeyPrefix() + ".display_name"))
        .templateName(SubjectType.getDirectoryPolicyName(params.getDirectoryTemplateName()))
        .defaultValue(JsonUtil2.valueAsString(params.getDefaultRoleDirectoryPolicy()))
        .displayGroupKey("label.filter.monitoring")
        .authority(subjectType.getAuthority())
        .feature(subjectType.getFeature())
        .build();
  }

  /**
   * Returns an unbuilt builder so callers can add a feature, authority or versions before build();
   * enableEventCaptureParamSpec builds it with no additions.
   */
  public static BooleanParamSpec.Builder<?> enableEventCaptureBuilder() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.catch_events")
        .templateName("catch_events")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring");
  }

  public static BooleanParamSpec enableEventCaptureParamSpec() {
    return MonitoringParams.enableEventCaptureBuilder().build();
  }

  public static LogEventWhitelistParamSpec logEventWhitelist(String defaultValue) {
    return MonitoringParams.logEventWhitelistBuilder(defaultValue).build();
  }

  /**
   * The description arguments fill placeholders in the translated description: the six rule field
   * names, then a sample rule, the exception it matches and its rate, then a list of default-style
   * rules. Changing their order changes which text each placeholder gets.
   */
  public static LogEventWhitelistParamSpec.Builder<?> logEventWhitelistBuilder(
      String defaultValue) {
    return LogEventWhitelistParamSpec.builder()
        .i18nKeyPrefix("config.common.log_event_whitelist")
        .templateName("log_event_whitelist")
        .defaultValue(defaultValue)
        .descriptionArguments(
            "alert",
            "rate",
            "periodminutes",
            "threshold",
            "content",
            "exceptiontype",
            "{\"alert\": false, \"rate\": 10, \"exceptiontype\": \"java.lang.StringIndexOutOfBoundsException\"}",
            "StringIndexOutOfBoundsException",
            "10",
            "{\"alert\": false, \"rate\": 1, \"periodminutes\": 1, \"exceptiontype\": \".*\"}, {\"alert\": true, \"rate\": 1, \"periodminutes\": 1, \"threshold\":\"ERROR\"}"
        )
        .displayGroupKey("label.filter.monitoring");
  }

  /**
   * Retry frequency defaults to 30 and must be at least 1; the upper limit is Long.MAX_VALUE, so
   * in practice only zero and negative values are rejected.
   */
  public static NumericParamSpec.Builder<?> logEventRetryFrequencyBuilder() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.log_event_retry_frequency")
        .templateName("log_event_retry_frequency")
        .defaultValue(30L)
        .min(1L)
        .max(Long.MAX_VALUE)
        .displayGroupKey("label.filter.monitoring");
  }

  public static NumericParamSpec logEventRetryFrequency() {
    return MonitoringParams.logEventRetryFrequencyBuilder().build();
  }

  /* --------------------------------------------------------------------------
   * YARN Monitoring Specific Parameters
   * -------------------------------------------------------------------------- */

  public static final BooleanParamSpec YARN_RESOURCEMANAGERS_HEALTH_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.yarn_resourcemanagers_health_enabled")
          .templateName(YarnThresholdConstants.YARN_RESOURCEMANAGERS_HEALTH_ENABLED_NAME)
          .defaultValue(true)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Same version range and default as the resource-managers health flag above; each flag can be
   * turned off on its own.
   */
  public static final BooleanParamSpec YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.yarn_standby_resourcemanager_health_enabled")
          .templateName(YarnThresholdConstants.YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED_NAME)
          .defaultValue(true)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Detection window in minutes, from 2 to 60, default 3; a window of one minute is refused.
   */
  public static final NumericParamSpec YARN_ACTIVE_RESOURCEMANAGER_DETECTION_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.yarn_active_resourcemanager_detection_window")
          .templateName("yarn_active_resourcemanager_detection_window")
          .defaultValue(3L)
          .min(2L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Startup tolerance in seconds, from 0 to 3600 (60 * 60), default 180, i.e. three minutes.
   */
  public static final NumericParamSpec YARN_RESOURCEMANAGER_ACTIVATION_STARTUP_TOLERANCE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.yarn_resourcemanager_activation_startup_tolerance")
          .templateName("yarn_resourcemanager_activation_startup_tolerance")
          .defaultValue(180L)
          .min(0L)
          .max(60L * 60L)
          .units(ParamUnits.SECONDS)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The default value is read from a classpath resource when the class is initialized, so a
   * missing or unreadable resource surfaces when MonitoringParams is first loaded.
   */
  public static final WorkAggregatesParamSpec YARN_AGGREGATES_CONFIG =
      WorkAggregatesParamSpec.builder()
          .i18nKeyPrefix("config.yarn.aggregates")
          .templateName("yarn_application_aggregates")
          .defaultValue(
              ConfigGeneratorHelpers.loadFileToString("/work-aggregates/yarn-aggregates.json"))
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Loaded from a resource at class initialization like the aggregates default; editing requires
   * the management service config authority.
   */
  public static final YarnCountersDescriptionParamSpec YARN_MAPREDUCE_COUNTERS_DESCRIPTION =
      YarnCountersDescriptionParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.smon.yarn.mapreduce.counters")
          .templateName("yarn_application_mapreduce_counters")
          .defaultValue(ConfigGeneratorHelpers.loadFileToString("/yarn-counters.json"))
          .displayGroupKey("label.filter.monitoring")
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /* --------------------------------------------------------------------------
   * SOLR Parameter Specification
   * -------------------------------------------------------------------------- */

  public static final BooleanParamSpec SOLR_CORE_STATUS_COLLECTION_HEALTH_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.solr.solr_server.solr_core_status_collection_health_enabled")
          .templateName("solr_core_status_collection_health_enabled")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Warning, critical and relation defaults all come from SolrThresholdConstants so the spec
   * matches what the Solr monitor expects; values are in milliseconds.
   */
  public static final DualThresholdParamSpec SOLR_CORE_STATUS_COLLECTION_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.solr.solr_server.solr_core_status_collection_thresholds")
          .templateName(SolrThresholdConstants.SOLR_CORE_STATUS_COLLECTION_THRESHOLDS_NAME)
          .defaultValue(
              SolrThresholdConstants.SOLR_CORE_STATUS_COLLECTION_WARNING_DEFAULT,
              SolrThresholdConstants.SOLR_CORE_STATUS_COLLECTION_CRITICAL_DEFAULT,
              SolrThresholdConstants.SOLR_CORE_STATUS_COLLECTION_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.MILLISECONDS)
          .build();

  /* --------------------------------------------------------------------------
   * MGMT Parameter Specification
   * -------------------------------------------------------------------------- */

  public static final ParamSpec<?> MGMT_EMBEDDED_DB_FREE_SPACE_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.mgmt_embedded_database_free_space_absolute_thresholds")
          .templateName("mgmt_embedded_database_free_space_absolute_thresholds")
          .defaultValue(2L * (1 << 30), // 2 GiB
              1L * (1 << 30), // 1 GiB
              DualThreshold.Relation.CRITICAL_LESS)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.BYTES)
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * 1 << 30 is an int (1073741824), so the 1L multiplier widens it before any scaling; 2L * (1 <<
   * 30) gives 2147483648, which would overflow if computed in int arithmetic.
   */
  public static final ParamSpec<?> MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.mgmt_command_storage_directory_free_space_absolute_thresholds")
          .templateName("mgmt_command_storage_directory_free_space_absolute_thresholds")
          .defaultValue(2L * (1 << 30), // 2 GiB
              1L * (1 << 30), // 1 GiB
              DualThreshold.Relation.CRITICAL_LESS)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.BYTES)
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /**
   * Defaults come from MgmtThresholdConstants so the generated config and the monitor agree; the
   * relation is CRITICAL_MORE, so a larger clock offset is worse, unlike the free-space thresholds
   * here, which alert when space falls below the values.
   */
  public static final ParamSpec<?> MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.mgmt.mgmt_clock_offset_with_smon_thresholds")
          .templateName(MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_NAME)
          .defaultValue(MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_WARNING_DEFAULT,
              MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_CRITICAL_DEFAULT,
              DualThreshold.Relation.CRITICAL_MORE)
          .displayGroupKey("label.filter.monitoring")
          .units(ParamUnits.MILLISECONDS)
          .authority("AUTH_MGMT_SERVICE_CONFIG")
          .build();

  /* --------------------------------------------------------------------------
   * OOZIE Parameter Specification
   * -------------------------------------------------------------------------- */

  public static final NumericParamSpec OOZIE_SERVER_CALLABLE_QUEUE_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.oozie.oozie_server.oozie_server_callable_queue_window")
          .templateName("oozie_server_callable_queue_window")
          .defaultValue(5L)
          .min(1L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Limited to service versions since CDH5; the template name is shared with
   * OozieThresholdConstants so the monitor reads the same key.
   */
  public static final BooleanParamSpec OOZIE_SERVER_SHARED_LIB_CHECK_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.oozie.oozie_server.shared_lib_version_check_enabled")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
          .templateName(OozieThresholdConstants.OOZIE_SERVER_SHARED_LIB_VERSION_CHECK_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();
}
