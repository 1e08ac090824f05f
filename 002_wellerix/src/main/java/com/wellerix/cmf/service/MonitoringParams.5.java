package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.WorkAggregatesParamSpec;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.kaiser.impala.ImpalaThresholdConstants;

/**
 * This class holds static, build-once monitoring parameter specs, all shown under the
 * label.filter.monitoring display group. Each spec's template name is the key that config values
 * are stored and looked up under.
 */
public class MonitoringParams {

    /**
     * The absolute free-space thresholds are measured in bytes. The percentage spec below uses the
     * same relation constant, so both compare in the same direction. Only ROLE_ADMIN can change
     * it, and changes do not increase the config generation.
     */
    public static final DualThresholdParamSpec HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS =
        DualThresholdParamSpec.builder()
            .i18nKeyPrefix("config.host.agent_log_directory_free_space_absolute_thresholds")
            .templateName(HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME)
            .defaultValue(
                HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT,
                HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT,
                HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION)
            .displayGroupKey("label.filter.monitoring")
            .authority("ROLE_ADMIN")
            .changesIncreaseConfigGeneration(false)
            .units(ParamUnits.BYTES)
            .build();

    /**
     * This is the percentage counterpart of the absolute log directory spec. It sets no units, and
     * it shares the relation constant and the admin-only, no-generation-bump settings.
     */
    public static final DualPercentThresholdParamSpec HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.host.agent_log_directory_free_space_percentage_thresholds")
            .templateName(HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME)
            .defaultValue(
                HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT,
                HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT,
                HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION)
            .displayGroupKey("label.filter.monitoring")
            .authority("ROLE_ADMIN")
            .changesIncreaseConfigGeneration(false)
            .build();

    /**
     * The parcel directory absolute thresholds are in bytes. The relation is shared with the
     * percentage spec that follows, and edits do not increase the config generation.
     */
    public static final DualThresholdParamSpec HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS =
        DualThresholdParamSpec.builder()
            .i18nKeyPrefix("config.host.agent_parcel_directory_free_space_absolute_thresholds")
            .templateName(HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME)
            .defaultValue(
                HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_RELATION)
            .displayGroupKey("label.filter.monitoring")
            .authority("ROLE_ADMIN")
            .changesIncreaseConfigGeneration(false)
            .units(ParamUnits.BYTES)
            .build();


    /**
     * This is the percentage form of the parcel directory free-space check. It has the same
     * authority and generation settings as its absolute pair.
     */
    public static final DualPercentThresholdParamSpec HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.host.agent_parcel_directory_free_space_percentage_thresholds")
            .templateName(HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME)
            .defaultValue(
                HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_RELATION)
            .displayGroupKey("label.filter.monitoring")
            .authority("ROLE_ADMIN")
            .changesIncreaseConfigGeneration(false)
            .build();

    /**
     * The process directory absolute thresholds are in bytes. This is admin-only and does not
     * change the config generation.
     */
    public static final DualThresholdParamSpec HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS =
        DualThresholdParamSpec.builder()
            .i18nKeyPrefix("config.host.agent_process_directory_free_space_absolute_thresholds")
            .templateName(HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME)
            .defaultValue(
                HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION)
            .displayGroupKey("label.filter.monitoring")
            .authority("ROLE_ADMIN")
            .changesIncreaseConfigGeneration(false)
            .units(ParamUnits.BYTES)
            .build();


    /**
     * This is the percentage form of the process directory check. It shares
     * HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION with the absolute spec.
     */
    public static final DualPercentThresholdParamSpec HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.host.agent_process_directory_free_space_percentage_thresholds")
            .templateName(HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME)
            .defaultValue(
                HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT,
                HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION)
            .displayGroupKey("label.filter.monitoring")
            .authority("ROLE_ADMIN")
            .changesIncreaseConfigGeneration(false)
            .build();

    /**
     * The default is read from a classpath resource when this class is initialized. This setting
     * is tied to the OPERATIONAL_REPORTS feature.
     */
    public static final WorkAggregatesParamSpec IMPALA_AGGREGATES_CONFIG =
      WorkAggregatesParamSpec.builder()
          .i18nKeyPrefix("config.impala.aggregates")
          .templateName("impala_query_aggregates")
          .defaultValue(
              ConfigGeneratorHelpers.loadFileToString("/work-aggregates/impala-aggregates.json"))
          .feature(ProductState.Feature.OPERATIONAL_REPORTS)
          .displayGroupKey("label.filter.monitoring")
          .build();

    /*
     * HDFS JournalNode configurations.
     */
    public static final BooleanParamSpec JOURNALNODE_SYNC_STATUS_ENABLED
            = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.journalnode.sync_status_enabled")
            .templateName(HdfsThresholdConstants.JOURNALNODE_SYNC_STATUS_ENABLED_NAME)
            .defaultValue(true)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /**
     * The bounds use long literals, written with a lowercase l. The range is 0 to 3600 seconds,
     * which is up to one hour of tolerance after startup.
     */
    public static final NumericParamSpec JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE
            = NumericParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.journalnode.sync_status_startup_tolerance")
            .templateName(HdfsThresholdConstants.JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_NAME)
            .defaultValue(HdfsThresholdConstants.JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_DEFAULT)
            .min(0l)
            .max(3600l)
            .units(ParamUnits.SECONDS)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /*
     * Impala related configurations
     */
    public static final BooleanParamSpec IMPALAD_CONNECTIVITY_HEALTH_ENABLED
        = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impala.impalad.impalad_connectivity_health_enabled")
        .templateName(ImpalaThresholdConstants.IMPALAD_CONNECTIVITY_HEALTH_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * These are percentages, warning at 80 and critical at 95. With CRITICAL_MORE the critical
     * value is the larger one, so the warning must stay below it. Changing this does not bump the
     * config generation.
     */
    public static final DualPercentThresholdParamSpec IMPALAD_FRONTEND_CONNECTIONS_HEALTH_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.impala.impalad.impalad_frontend_connections_thresholds")
            .templateName(ImpalaThresholdConstants.IMPALAD_FRONTEND_CONNECTIONS_THRESHOLDS_NAME)
            .defaultValue(80.0,
                          95.0,
                          DualThreshold.Relation.CRITICAL_MORE)
            .displayGroupKey("label.filter.monitoring")
            .changesIncreaseConfigGeneration(false)
            .build();

    /**
     * This shares the i18n prefix config.common.connectivity_tolerance with
     * CATALOGSERVER_CONNECTIVITY_TOLERANCE. Only the display and description arguments tell the
     * two apart, so the shared message must stay generic. The default of 180 seconds is 3 minutes,
     * within the allowed range of 0 to 3600 seconds.
     */
    public static final NumericParamSpec IMPALAD_CONNECTIVITY_TOLERANCE =
        NumericParamSpec.builder()
            .i18nKeyPrefix("config.common.connectivity_tolerance")
            .displayNameArguments("Impala Daemon")
            .descriptionArguments("Impala Daemon", "StateStore")
            .templateName(ImpalaThresholdConstants.IMPALAD_CONNECTIVITY_TOLERANCE_NAME)
            .defaultValue(180L)
            .min(0L)
            .max(3600L)
            .units(ParamUnits.SECONDS)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /**
     * The readiness check is on by default. Its startup tolerance is
     * IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE.
     */
    public static final BooleanParamSpec IMPALAD_READY_STATUS_CHECK_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impalad.ready_status_enabled")
        .templateName(ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * The template name is a literal string here rather than a constant, so any code that reads it
     * by name must use the exact same text.
     */
    public static final BooleanParamSpec IMPALAD_QUERY_MONITORING_STATUS_CHECK_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impalad.query_monitoring_status_enabled")
        .templateName("impala_query_monitoring_status_check_enabled")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * Unlike the other numeric specs here, this one sets no min or max, so no range is declared
     * for the window length. The default of 5 is in minutes, not seconds.
     */
    public static final NumericParamSpec IMPALAD_QUERY_MONITORING_FAILURE_WINDOW
      = NumericParamSpec.builder()
        .i18nKeyPrefix("config.impalad.query_monitoring_failure_window")
        .templateName("impala_query_monitoring_failure_window")
        .defaultValue(5L)
        .units(ParamUnits.MINUTES)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * The warning and critical defaults, -2 and -1, are both below zero, and their ordering
     * follows ImpalaThresholdConstants.QUERY_MONITORING_FAILURE_RELATION. The description argument
     * is the literal template name of IMPALAD_QUERY_MONITORING_FAILURE_WINDOW, so renaming that
     * template name means updating this string too.
     */
    public static final DualThresholdParamSpec IMPALAD_QUERY_MONITORING_FAILURE_THESHOLDS
      = DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.impalad.query_monitoring_failure_thresholds")
        .templateName("impala_query_monitoring_failure_thresholds")
        .defaultValue(-2., -1., ImpalaThresholdConstants.QUERY_MONITORING_FAILURE_RELATION)
        .descriptionArguments("impala_query_monitoring_failure_window")
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * This tolerance is in seconds, bounded 0 to 3600, while the Catalog Server and StateStore
     * startup tolerances are in minutes.
     */
    public static final NumericParamSpec IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE
        = NumericParamSpec.builder()
            .i18nKeyPrefix("config.impalad.ready_status_startup_tolerance")
            .templateName(ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_NAME)
            .defaultValue(ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_DEFAULT)
            .min(0L)
            .max(3600L)
            .units(ParamUnits.SECONDS)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /**
     * The Catalog Server connectivity check is on by default. Its tolerance is
     * CATALOGSERVER_CONNECTIVITY_TOLERANCE.
     */
    public static final BooleanParamSpec CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED
        = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impala.catalogserver.catalogserver_connectivity_health_enabled")
        .templateName(ImpalaThresholdConstants.CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * This reuses the common connectivity tolerance text with Catalog Server arguments. Its
     * default and range match the Impala Daemon spec: 180 seconds, bounded to 0 to 3600.
     */
    public static final NumericParamSpec CATALOGSERVER_CONNECTIVITY_TOLERANCE =
        NumericParamSpec.builder()
            .i18nKeyPrefix("config.common.connectivity_tolerance")
            .displayNameArguments("Catalog Server")
            .descriptionArguments("Catalog Server", "StateStore")
            .templateName(ImpalaThresholdConstants.CATALOGSERVER_CONNECTIVITY_TOLERANCE_NAME)
            .defaultValue(180L)
            .min(0L)
            .max(3600L)
            .units(ParamUnits.SECONDS)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /**
     * This shares the i18n prefix config.common.startup_tolerance with
     * STATESTORE_STARTUP_TOLERANCE and passes no arguments, so both show the same text. Units are
     * minutes, with a maximum of 60, which is one hour.
     */
    public static final NumericParamSpec CATALOGSERVER_STARTUP_TOLERANCE
        = NumericParamSpec.builder()
            .i18nKeyPrefix("config.common.startup_tolerance")
            .templateName(ImpalaThresholdConstants.CATALOGSERVER_STARTUP_TOLERANCE_NAME)
            .defaultValue(ImpalaThresholdConstants.CATALOGSERVER_STARTUP_TOLERANCE_DEFAULT)
            .min(0L)
            .max(60L)
            .units(ParamUnits.MINUTES)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /**
     * This has the same prefix, units and 0 to 60 minute range as CATALOGSERVER_STARTUP_TOLERANCE.
     * Only the template name and default constant differ.
     */
    public static final NumericParamSpec STATESTORE_STARTUP_TOLERANCE
        = NumericParamSpec.builder()
            .i18nKeyPrefix("config.common.startup_tolerance")
            .templateName(ImpalaThresholdConstants.STATESTORE_STARTUP_TOLERANCE_NAME)
            .defaultValue(ImpalaThresholdConstants.STATESTORE_STARTUP_TOLERANCE_DEFAULT)
            .min(0L)
            .max(60L)
            .units(ParamUnits.MINUTES)
            .displayGroupKey("label.filter.monitoring")
            .build();

    /*
     * YARN NodeManager configurations.
     */
    public static final BooleanParamSpec NODEMANAGER_CONNECTIVITY_HEALTH_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.yarn.nodemanager.nodemanager_connectivity_health_enabled")
        .templateName("nodemanager_connectivity_health_enabled")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * The template name is a literal string, and the check is on by default.
     */
    public static final BooleanParamSpec NODEMANAGER_HEALTH_CHECKER_HEALTH_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.yarn.nodemanager.nodemanager_health_checker_health_enabled")
        .templateName("nodemanager_health_checker_health_enabled")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

}
