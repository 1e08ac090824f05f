/*
 * Declares the monitoring configuration parameters as ParamSpec objects: most are public static
 * final constants, and the rest come from static factory and builder methods. Each spec is
 * assembled with a fluent builder that sets an i18n key prefix (or explicit display-name and
 * description keys), a template name, a default, an optional min/max, units, supported version
 * ranges, a feature and an authority, then ends with build(). The constants are built once during
 * class initialization, in declaration order. That is why a spec that passes another spec to
 * ParamSpecNameProxy is declared after it. Most create* factories take a SubjectType, sometimes
 * with a per-directory or per-role monitor params object, and check it with Guava Preconditions.
 * They then return a new spec whose template name, feature and authority come from that subject.
 * The *Builder methods return an unfinished builder so callers can add settings before calling
 * build() themselves.
 */
package com.wellerix.cmf.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.config.ActivityDurationRulesParamSpec;
import com.wellerix.cmf.service.config.AlarmConfigParamSpec;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.LogTailingParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.RegexParamSpec;
import com.wellerix.cmf.service.config.RoleDirectoryPolicyParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmf.service.config.WorkAggregatesParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.config.YarnCountersDescriptionParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleDirectoryMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.ThresholdConstants;
import com.wellerix.cmon.kaiser.hbase.HbaseThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.hive.HiveThresholdConstants;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.kaiser.impala.ImpalaThresholdConstants;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.kaiser.oozie.OozieThresholdConstants;
import com.wellerix.cmon.kaiser.solr.SolrThresholdConstants;
import com.wellerix.cmon.kaiser.yarn.YarnThresholdConstants;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperThresholdConstants;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.config.SMONClientConfigOverrides;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Collections;
import java.util.List;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Every field and method here is static, so the class is used as a holder of spec definitions
 * rather than as an object; the nested WorkListSetting enum is its only member type.
 */
public class MonitoringParams {

  /**
   * This is the same string as the "label.filter.monitoring" literal that later specs pass
   * directly, so both forms place specs in one display group; changing only this constant would
   * split the group in two.
   */
  public static final String MONITORING_PARAMS_DISPLAY_GROUP_KEY = "label.filter.monitoring";
  /**
   * Equals the template name hard-coded in enableEventCaptureBuilder, so code that looks the param
   * up by this constant finds the spec built there; the two strings have to change together.
   */
  public static final String CATCH_EVENTS = "catch_events";

    ////////////////////////////////////////////
    // HDFS overrides
    ////////////////////////////////////////////

    public static final DualThresholdParamSpec DATANODE_VOLUME_FAILURES_THRESHOLDS = DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.hdfs.datanode.datanode_volume_failures_thresholds")
        .templateName(HdfsThresholdConstants.DATANODE_VOLUME_FAILURES_THRESHOLDS_NAME)
        .defaultValue(HdfsThresholdConstants.DATANODE_VOLUME_FAILURES_WARNING_DEFAULT,
                      HdfsThresholdConstants.DATANODE_VOLUME_FAILURES_CRITICAL_DEFAULT,
                      HdfsThresholdConstants.DATANODE_VOLUME_FAILURES_RELATION)
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .build();

    /**
     * The three-argument defaultValue takes the warning default, the critical default and the
     * relation, in that order, as the constant names show; all three come from
     * HdfsThresholdConstants, so the defaults are edited there rather than here.
     */
    public static final DualThresholdParamSpec NAMENODE_DIRECTORY_FAILURES_THRESHOLDS = DualThresholdParamSpec.builder()
        .i18nKeyPrefix("config.hdfs.namenode.namenode_directory_failures_thresholds")
        .templateName(HdfsThresholdConstants.NAMENODE_DIRECTORY_FAILURES_THRESHOLDS_NAME)
        .defaultValue(HdfsThresholdConstants.NAMENODE_DIRECTORY_FAILURES_WARNING_DEFAULT,
                      HdfsThresholdConstants.NAMENODE_DIRECTORY_FAILURES_CRITICAL_DEFAULT,
                      HdfsThresholdConstants.NAMENODE_DIRECTORY_FAILURES_RELATION)
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .build();

    /**
     * The default is a range map keyed by release instead of a single value. Each closedOpen range
     * excludes its upper bound, so a release equal to CDH4_5_0 falls into the second entry and
     * gets a warning of 500000.0, not 200000.0. Guava's ImmutableRangeMap builder throws at
     * build() if two ranges overlap, which would fail class initialization. Any new release band
     * must therefore meet the previous one exactly. The relation is also set separately through
     * relation(), and each DualThreshold repeats the same relation constant.
     */
    public static final DualThresholdParamSpec DATANODE_BLOCK_COUNT_THRESHOLDS =
        DualThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.datanode.datanode_block_count_thresholds")
            .templateName(HdfsThresholdConstants.DATANODE_BLOCK_COUNT_THRESHOLDS_NAME)
            .relation(HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION)
            // Note the default values vary by CDH release.
            .defaultValue(
                ImmutableRangeMap.<Release,DualThreshold>builder()
                    .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH4_5_0),
                        new DualThreshold(200000.0, -2.0,
                            HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION))
                    .put(Range.closedOpen(CdhReleases.CDH4_5_0, CdhReleases.CDH6_0_0),
                        new DualThreshold(500000.0, -2.0,
                            HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION))
                    .put(Constants.SERVICE_VERSIONS_SINCE_CDH6,
                        new DualThreshold(1_000_000.0, -2.0,
                            HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION))
                    .build())
              .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
              .build();

    /**
     * The template name comes from the shared HdfsThresholdConstants name rather than a literal,
     * so renaming it there renames this param too; the default true means the connectivity check
     * starts enabled.
     */
    public static final BooleanParamSpec DATANODE_CONNECTIVITY_HEALTH_ENABLED = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.hdfs.datanode.datanode_connectivity_health_enabled")
        .templateName(HdfsThresholdConstants.DATANODE_CONNECTIVITY_HEALTH_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .build();

    /**
     * A DualPercentThresholdParamSpec, unlike the plain DualThresholdParamSpec above, is the
     * percent-based variant; its warning, critical and relation defaults all come from
     * HdfsThresholdConstants.
     */
    public static final DualPercentThresholdParamSpec HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.service.hdfs_blocks_with_corrupt_replicas_thresholds")
            .templateName(HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS_NAME)
            .defaultValue(HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_WARNING_DEFAULT,
                          HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_CRITICAL_DEFAULT,
                          HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    /**
     * Same shape as the corrupt-replicas spec above; only the i18n prefix, the template name and
     * the three default constants differ, so a change to one of these HDFS block specs is usually
     * mirrored in the others.
     */
    public static final DualPercentThresholdParamSpec HDFS_MISSING_BLOCK_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.service.hdfs_missing_blocks_thresholds")
            .templateName(HdfsThresholdConstants.HDFS_MISSING_BLOCKS_THRESHOLDS_NAME)
            .defaultValue(HdfsThresholdConstants.HDFS_MISSING_BLOCKS_WARNING_DEFAULT,
                          HdfsThresholdConstants.HDFS_MISSING_BLOCKS_CRITICAL_DEFAULT,
                          HdfsThresholdConstants.HDFS_MISSING_BLOCKS_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    /**
     * The under-replicated block thresholds follow the same percent pattern, with their defaults
     * centralised in HdfsThresholdConstants.
     */
    public static final DualPercentThresholdParamSpec HDFS_UNDER_REPLICATED_BLOCK_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.service.hdfs_under_replicated_blocks_thresholds")
            .templateName(
                HdfsThresholdConstants.HDFS_UNDER_REPLICATED_BLOCKS_THRESHOLDS_NAME)
            .defaultValue(
                HdfsThresholdConstants.HDFS_UNDER_REPLICATED_BLOCKS_WARNING_DEFAULT,
                HdfsThresholdConstants.HDFS_UNDER_REPLICATED_BLOCKS_CRITICAL_DEFAULT,
                HdfsThresholdConstants.HDFS_UNDER_REPLICATED_BLOCKS_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    @SuppressWarnings("PMD.UnusedPrivateField")
    private static final String HOST_AUTHORITY = "ROLE_ADMIN";
    @SuppressWarnings("PMD.UnusedPrivateField")
    private static final String MGMT_AUTHORITY = "AUTH_MGMT_SERVICE_CONFIG";

    ////////////////////////////////////////////
    // HBase regionserver overrides
    ////////////////////////////////////////////

    public static final NumericParamSpec REGIONSERVER_COMPACTION_QUEUE_WINDOW =
            NumericParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.regionserver.regionserver_compaction_queue_window")
                    .templateName("regionserver_compaction_queue_window")
                    .defaultValue(5L)
                    .min(1L)
                    .max(60L)
                    .units(ParamUnits.MINUTES)
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .build();

    /**
     * Passes the window spec through ParamSpecNameProxy as a description argument, so this
     * threshold's text is filled from the window param. Static fields initialise in textual order,
     * so REGIONSERVER_COMPACTION_QUEUE_WINDOW must stay declared above this line. Otherwise it
     * would still be null when this builder runs.
     */
    public static final DualThresholdParamSpec REGIONSERVER_COMPACTION_QUEUE_THRESHOLDS =
        DualThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hbase.regionserver.regionserver_compaction_queue_thresholds")
            .templateName("regionserver_compaction_queue_thresholds")
            .descriptionArguments(new ParamSpecNameProxy(REGIONSERVER_COMPACTION_QUEUE_WINDOW))
            .defaultValue(10.0, -2.0, HbaseThresholdConstants.REGIONSERVER_COMPACTION_QUEUE_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    /**
     * The window accepts 1 to 60 minutes and defaults to 5, matching the compaction queue window;
     * the flush queue thresholds below refer to it by proxy.
     */
    public static final NumericParamSpec REGIONSERVER_FLUSH_QUEUE_WINDOW =
            NumericParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.regionserver.regionserver_flush_queue_window")
                    .templateName("regionserver_flush_queue_window")
                    .defaultValue(5L)
                    .min(1L)
                    .max(60L)
                    .units(ParamUnits.MINUTES)
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .build();

    /**
     * Like the compaction thresholds, this depends on REGIONSERVER_FLUSH_QUEUE_WINDOW being
     * initialised first; warning 10.0 and critical -2.0 are passed directly instead of through
     * constants.
     */
    public static final DualThresholdParamSpec REGIONSERVER_FLUSH_QUEUE_THRESHOLDS =
        DualThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hbase.regionserver.regionserver_flush_queue_thresholds")
            .templateName("regionserver_flush_queue_thresholds")
            .descriptionArguments(new ParamSpecNameProxy(REGIONSERVER_FLUSH_QUEUE_WINDOW))
            .defaultValue(10.0, -2.0, HbaseThresholdConstants.REGIONSERVER_FLUSH_QUEUE_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    /**
     * hidden(true) keeps this boolean from being shown, although it still carries a default of
     * true.
     */
    public static final BooleanParamSpec REGIONSERVER_STORE_FILES_ENABLED =
      BooleanParamSpec.builder()
        .i18nKeyPrefix("config.hbase.regionserver.regionserver_store_files_enabled")
        .templateName("regionserver_store_files_enabled")
        .defaultValue(true)
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .hidden(true)
        .build();

    /**
     * Warning 10.0 and critical -2.0 are given inline, while the relation comes from
     * HbaseThresholdConstants.
     */
    public static final DualPercentThresholdParamSpec REGIONSERVER_STORE_FILE_IDX_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hbase.regionserver.regionserver_store_file_idx_size_thresholds")
            .templateName("regionserver_store_file_idx_size_thresholds")
            .defaultValue(10.0, -2.0, HbaseThresholdConstants.REGIONSERVER_STORE_FILE_IDX_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    ///////////////////////////////////////
    // Free space, transceivers, checkpoint
    ///////////////////////////////////////

  public static final DualPercentThresholdParamSpec HDFS_FREE_SPACE_THRESHOLDS =
    DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.hdfs.service.hdfs_free_space_thresholds")
      .templateName(HdfsThresholdConstants.HDFS_FREE_SPACE_THRESHOLDS_NAME)
      .defaultValue(
        HdfsThresholdConstants.FREE_SPACE_WARNING_DEFAULT,
        HdfsThresholdConstants.FREE_SPACE_CRITICAL_DEFAULT,
        HdfsThresholdConstants.FREE_SPACE_RELATION)
      .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
      .build();

  /**
   * Uses the same FREE_SPACE warning, critical and relation constants as
   * HDFS_FREE_SPACE_THRESHOLDS above, so changing one of those constants moves both the
   * service-level and the DataNode-level defaults at once.
   */
  public static final DualPercentThresholdParamSpec DATANODE_FREE_SPACE_THRESHOLDS =
    DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.hdfs.datanode.datanode_free_space_thresholds")
      .templateName(HdfsThresholdConstants.DATANODE_FREE_SPACE_THRESHOLDS_NAME)
      .defaultValue(
        HdfsThresholdConstants.FREE_SPACE_WARNING_DEFAULT,
        HdfsThresholdConstants.FREE_SPACE_CRITICAL_DEFAULT,
        HdfsThresholdConstants.FREE_SPACE_RELATION)
      .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
      .build();

  /**
   * The closing parenthesis sits on its own line, but the call is the same three-argument
   * defaultValue used by the other HDFS percent specs.
   */
  public static final DualPercentThresholdParamSpec DATANODE_TRANSCEIVERS_USAGE_THRESHOLDS =
    DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.hdfs.datanode.datanode_transceivers_usage_thresholds")
      .templateName(HdfsThresholdConstants.DATANODE_TRANSCEIVERS_USAGE_THRESHOLDS_NAME)
      .defaultValue(
        HdfsThresholdConstants.DATANODE_TRANSCEIVERS_USAGE_WARNING_DEFAULT,
        HdfsThresholdConstants.DATANODE_TRANSCEIVERS_USAGE_CRITICAL_DEFAULT,
        HdfsThresholdConstants.DATANODE_TRANSCEIVERS_USAGE_RELATION
      )
      .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
      .build();

  /**
   * Uses the four-argument defaultValue form with false as the last argument, as
   * NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS and EVENT_SERVER_CAPACITY_THRESHOLDS do; the
   * three-argument specs leave that argument to the builder.
   */
  public static final DualPercentThresholdParamSpec NAMENODE_CHECKPOINT_AGE_THRESHOLDS =
    DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.hdfs.namenode.namenode_checkpoint_age_thresholds")
      .templateName(HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME)
      .defaultValue(
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_WARNING_DEFAULT,
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_CRITICAL_DEFAULT,
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_RELATION,
        false)
      .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
      .build();

  /**
   * Shares the four-argument defaultValue shape with the checkpoint age spec, with its own
   * warning, critical and relation constants.
   */
  public static final DualPercentThresholdParamSpec NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS =
    DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.hdfs.namenode.namenode_checkpoint_transactions_thresholds")
      .templateName(HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS_NAME)
      .defaultValue(
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_WARNING_DEFAULT,
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_CRITICAL_DEFAULT,
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_RELATION,
        false)
      .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
      .build();

  ///////////////////////////////////////
    // Canary and health checks
    ///////////////////////////////////////

    public static final BooleanParamSpec MASTER_CANARY_HEALTH_ENABLED =
            BooleanParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.master.master_canary_health_enabled")
                    .templateName("master_canary_health_enabled")
                    .defaultValue(true)
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .build();

    /** This config param is only valid in CDH5 onwards. */
    public static final BooleanParamSpec MASTER_REGIONS_IN_TRANSITION_HEALTH_ENABLED =
            BooleanParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.master.master_regions_in_transition_health_enabled")
                    .templateName("master_regions_in_transition_health_enabled")
                    .defaultValue(true)
                    .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .build();

    /**
     * Typed as ParamSpec<List<String>> rather than as the builder's concrete type, so callers see
     * only the generic interface. The template name ends in "exclude_tables" while the i18n key
     * ends in "tables_exclude". These are separate strings, so one can change without touching the
     * other. minLen 0 with an empty default allows the list to stay empty, and maxLen puts no
     * practical cap on its size.
     */
    public static final ParamSpec<List<String>> HBASE_REGION_HEALTH_CANARY_TABLES_EXCLUDE =
      StringListParamSpec.builder()
        .i18nKeyPrefix("config.hbase.service.hbase_region_health_canary_tables_exclude")
        .templateName("hbase_region_health_canary_exclude_tables")
        .defaultValue(Collections.<String>emptyList())
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .minLen(0)
        .maxLen(Integer.MAX_VALUE)
        .build();

    /**
     * The region canary is enabled by default; the exclude list and the two alert thresholds
     * nearby configure it further.
     */
    public static final BooleanParamSpec HBASE_REGION_HEALTH_CANARY_ENABLED =
            BooleanParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.service.hbase_region_health_canary_enabled")
                    .templateName("hbase_region_health_canary_enabled")
                    .defaultValue(true)
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .build();

    /**
     * Although the name says percent, the range is 0.0 to 1.0, so a value such as 0.1 stands for
     * ten percent. The description argument is the template name of the count threshold below, and
     * that spec names this one back. The two descriptions therefore refer to each other by
     * template name.
     */
    public static final ParamSpec<Double> HBASE_CANARY_ALERT_UNHEALTHY_REGION_PERCENT_THRESHOLD =
            DoubleParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.service." +
                        "hbase_canary_alert_unhealthy_region_percent_threshold")
                    .descriptionArguments(
                        "hbase_canary_alert_unhealthy_region_count_threshold")
                    .templateName(
                        "hbase_canary_alert_unhealthy_region_percent_threshold")
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .defaultValue(HbaseThresholdConstants
                        .HBASE_CANARY_ALERT_UNHEALTHY_REGION_PERCENT_THRESHOLD_DEFAULT)
                    .min(0.0d)
                    .max(1.0d)
                    .build();

    /**
     * The count may be any value from 0 up to Long.MAX_VALUE; its description argument names the
     * percent threshold above by template name.
     */
    public static final ParamSpec<Long> HBASE_CANARY_ALERT_UNHEALTHY_REGION_COUNT_THRESHOLD =
            NumericParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.service." +
                        "hbase_canary_alert_unhealthy_region_count_threshold")
                    .descriptionArguments(
                        "hbase_canary_alert_unhealthy_region_percent_threshold")
                    .templateName(
                        "hbase_canary_alert_unhealthy_region_count_threshold")
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .min(0L)
                    .max(Long.MAX_VALUE)
                    .build();

  /**
   * Passes the literal "label.filter.monitoring" instead of MONITORING_PARAMS_DISPLAY_GROUP_KEY;
   * the strings are equal, so the spec lands in the same display group as those above.
   */
  public static final BooleanParamSpec HBASE_REGION_HEALTH_CANARY_SLOW_RUN_ALERT_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hbase.service.hbase_region_health_canary_slow_run_alert_enabled")
         .templateName("hbase_region_health_canary_slow_run_alert_enabled")
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * This connectivity check is enabled by default, with the template name given as a literal
   * instead of through HbaseThresholdConstants.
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
   * Warning 95.0 and critical 100.0 with CRITICAL_MORE, so the critical bound is the larger one;
   * the trailing false uses the four-argument defaultValue form. The field name is spelt THESHOLDS
   * and must be referenced exactly so.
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
   * supportedVersions limits this param to the release range in
   * Constants.SERVICE_VERSIONS_SINCE_CDH6, the same range used for the newest block-count band
   * above.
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
   * Like the connectivity flag above it, this takes its template name from
   * MapReduceThresholdConstants and defaults to enabled.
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
   * The template name is plural ("masters") while the i18n prefix and field name are singular;
   * these are independent strings and must be kept as they are when looked up.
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
   * The template name comes from MapReduceThresholdConstants, so the constant and this spec cannot
   * drift apart.
   */
  public static final BooleanParamSpec MAPREDUCE_JOBTRACKER_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.mapreduce.service.mapreduce_jobtracker_health_enabled")
         .templateName(MapReduceThresholdConstants.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Pairs with the JobTracker health flag above; both default to true and share the MapReduce
   * constants class for their template names.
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
   * Measured in seconds from 0 to 60L * 60L = 3600, which is one hour; the default of 180 seconds
   * is three minutes. The field name carries _SECONDS, unlike the matching HDFS and YARN specs.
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
   * Enabled by default; the template name lives in HdfsThresholdConstants alongside the other HDFS
   * health flags.
   */
  public static final BooleanParamSpec HDFS_CANARY_HEALTH_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.service.hdfs_canary_health_enabled")
         .templateName(HdfsThresholdConstants.HDFS_CANARY_HEALTH_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * Like the other HDFS flags, this takes its template name from HdfsThresholdConstants and starts
   * enabled.
   */
  public static final BooleanParamSpec NAMENODE_UPGRADE_STATUS_ENABLED =
      BooleanParamSpec.builder()
         .i18nKeyPrefix("config.hdfs.namenode.namenode_upgrade_status_enabled")
         .templateName(HdfsThresholdConstants.NAMENODE_UPGRADE_STATUS_ENABLED_NAME)
         .defaultValue(true)
         .displayGroupKey("label.filter.monitoring")
         .build();

  /**
   * The rolling-upgrade flag is kept separate from the plain upgrade-status flag above, so each
   * can be switched off on its own.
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
   * Shares the "config.common.connectivity_tolerance" prefix with the DataNode, region server,
   * Impala daemon, Catalog Server and NodeManager specs. The display and description arguments
   * fill in the role names, so one text template serves every role.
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
   * Writes its upper bound as the literal 3600L, the same value as 60L * 60L in the DataNode and
   * TaskTracker tolerances, so all three cap at one hour.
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
   * The i18n key ends in "dfs_safemode_health_check", unlike the field and template names; the key
   * and the template name are looked up separately.
   */
  public static final BooleanParamSpec NAMENODE_SAFE_MODE_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.namenode.dfs_safemode_health_check")
          .templateName(HdfsThresholdConstants.NAMENODE_SAFE_MODE_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The startup tolerances share the "config.common.startup_tolerance" prefix and a 0 to 60 minute
   * range; only the template name and the default constant differ between roles.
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
   * The same startup-tolerance pattern as the NameNode spec, with name and default taken from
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
   * The same pattern again, with name and default taken from MapReduceThresholdConstants.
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
   * Tagged with the "AUTH_MGMT_SERVICE_CONFIG" authority, like the other management pipeline
   * specs; its window companion is declared next.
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
   * 5l is a long literal (lowercase L), giving five minutes; min(2) means a window shorter than
   * two minutes is outside the allowed range.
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
   * Follows the same threshold-plus-window pairing as the service monitor role pipeline, with
   * defaults from MgmtThresholdConstants.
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
   * Window for the activity tree pipeline thresholds above: 2 to 60 minutes, default 5.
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
   * A third pipeline threshold for the activity monitor, with the same authority and defaults
   * taken from MgmtThresholdConstants.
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
   * Same window range and default as the other pipeline windows, so all management pipeline checks
   * look back five minutes unless changed.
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
   * The host monitor's pipeline thresholds, again tagged with the management authority rather than
   * "ROLE_ADMIN".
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
   * Completes the host pipeline pair with the usual 2 to 60 minute window.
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
   * Host-level specs carry the "ROLE_ADMIN" authority and pass
   * changesIncreaseConfigGeneration(false). The offset is in milliseconds, and the defaults and
   * relation come from HostThresholdConstants.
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
   * The DNS resolution check is on by default; its duration thresholds follow in the next spec.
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
   * The default constants end in _MS, matching the MILLISECONDS units set on this spec.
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
   * No units are set here, unlike the clock offset and DNS specs, so the values carry no unit
   * label.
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
   * A percent spec for frame errors; the floor and window specs after it share the
   * "config.host.network_frame_errors" key family.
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
   * The floor may be anywhere from 0 to Long.MAX_VALUE and defaults to 0l, a long zero.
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
   * Uses the literal template name "host_network_frame_errors_window", while its sibling specs
   * take theirs from HostThresholdConstants; the default is 15 minutes within a 1 to 60 range.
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
   * Measured in PAGES. The shared "config.common.swapping_thresholds" prefix takes "Host" as its
   * display-name argument, and the relation comes from the common ThresholdConstants.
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
   * Same 200.0 warning, -2.0 critical and swapping relation as the host-wide spec above, but keyed
   * under its own i18n prefix and template name.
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
   * The template name "host_memswap_window" does not follow the i18n key's wording; the window
   * defaults to 15 minutes within 1 to 60.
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


  /**
   * Params for host monitors.
   */
  public static final DualThresholdParamSpec HOST_AVAILABLE_ENTROPY_THRESHOLDS =
    DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.host.available_entropy_thresholds")
      .templateName("host_available_entropy_thresholds")
      .defaultValue(100.0,
          50.0,
          HostThresholdConstants.HOST_AVAILABLE_ENTROPY_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .authority("ROLE_ADMIN")
      .changesIncreaseConfigGeneration(false)
      .build();

  /**
   * Reuses the "config.common.scm_health_enabled" prefix that createProcessHealthEnabled uses for
   * roles, passing "Host" and "host" as the display and description arguments.
   */
  public static final BooleanParamSpec HOST_SCM_HEALTH_ENABLED =
    BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.scm_health_enabled")
        .displayNameArguments("Host")
        .descriptionArguments("host")
        .templateName(HostThresholdConstants.HOST_SCM_HEALTH_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * Valid values are the key set of HostThresholdConstants.DUPLEX_MODES, so the accepted strings
   * change whenever that map does; the default "Full" should stay among those keys.
   */
  public static final StringEnumParamSpec HOST_NIC_EXPECTED_DUPLEX_MODE =
    StringEnumParamSpec.builder()
        .i18nKeyPrefix("config.host.nic_expected_duplex_mode")
        .templateName("host_nic_expected_duplex_mode")
        .validValues(HostThresholdConstants.DUPLEX_MODES.keySet())
        .defaultValue("Full")
        .displayGroupKey("label.filter.monitoring")
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * The upper bound is Integer.MAX_VALUE widened to long, 2147483647, even though the spec itself
   * holds long values; the default is 1000.
   */
  public static final NumericParamSpec HOST_NIC_EXPECTED_SPEED =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.host.nic_expected_speed")
        .templateName("host_nic_expected_speed")
        .defaultValue(1000L)
        .min(0L)
        .max((long) Integer.MAX_VALUE)
        .displayGroupKey("label.filter.monitoring")
        .authority("ROLE_ADMIN")
        .changesIncreaseConfigGeneration(false)
        .build();

  /**
   * The default pattern "^lo$" is anchored at both ends, so it matches only the exact name "lo"
   * and not, for example, "lo0" or "eth0".
   */
  public static final RegexParamSpec HOST_NETWORK_INTERFACE_COLLECTION_FILTER =
      RegexParamSpec.builder()
      .i18nKeyPrefix("config.host.network_interface_collection_filter")
      .templateName("host_network_interface_collection_filter")
      .defaultValue("^lo$")
      .displayGroupKey("label.filter.monitoring")
      .authority("ROLE_ADMIN")
      .changesIncreaseConfigGeneration(false)
      .build();

  /**
   * With both anchors and nothing between them, "^$" matches only the empty string, so every
   * non-empty disk name fails to match it.
   */
  public static final RegexParamSpec HOST_DISK_COLLECTION_FILTER =
      RegexParamSpec.builder()
      .i18nKeyPrefix("config.host.disk_collection_filter")
      .templateName("host_disk_collection_filter")
      .defaultValue("^$")
      .displayGroupKey("label.filter.monitoring")
      .authority("ROLE_ADMIN")
      .changesIncreaseConfigGeneration(false)
      .build();

  /**
   * Same "^$" default as the disk filter, so no non-empty filesystem name matches it.
   */
  public static final RegexParamSpec HOST_FS_COLLECTION_FILTER =
      RegexParamSpec.builder()
      .i18nKeyPrefix("config.host.fs_collection_filter")
      .templateName("host_fs_collection_filter")
      .defaultValue("^$")
      .displayGroupKey("label.filter.monitoring")
      .authority("ROLE_ADMIN")
      .changesIncreaseConfigGeneration(false)
      .build();

  /**
   * Typed as ParamSpec<String> and marked required(false), so leaving it unset is accepted.
   */
  public static final ParamSpec<String> ACTIVITYMONITOR_ACTIVITY_DURATION_RULES =
      ActivityDurationRulesParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.activitymonitor.activity_duration_rules")
          .templateName("firehose_activity_duration_rules")
          .defaultValue("")
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  /**
   * The template names of these activity monitor specs start with "firehose_", while their i18n
   * keys sit under "config.mapreduce.activitymonitor".
   */
  public static final ParamSpec<Boolean> ACTIVITYMONITOR_ACTIVITY_SLOW_ALERT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.activitymonitor.activity_slow_alert")
          .templateName("firehose_activity_slow_alert")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  /**
   * Like the slow-activity alert above, this is an optional boolean that defaults to true.
   */
  public static final ParamSpec<Boolean> ACTIVITYMONITOR_ACTIVITY_FAILURE_ALERT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.activitymonitor.activity_failure_alert")
          .templateName("firehose_activity_failure_alert")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  /**
   * Declared before SERVICEMONITOR_HDFS_CANARY_DIRECTORY because that spec wraps this field in a
   * ParamSpecNameProxy during static initialization. The default string is in symbolic permission
   * form.
   */
  public static final StringParamSpec SERVICEMONITOR_HDFS_CANARY_DIRECTORY_PERMISSIONS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.servicemonitor.canary_directory_permissions")
          .templateName("firehose_hdfs_canary_directory_permissions")
          .defaultValue("-rwxrwxrwx")
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  /**
   * fileSystemType HDFS and pathType SERVICE_SPECIFIC describe where the path lives. The
   * permissions spec, passed by proxy as a description argument, must already be initialised,
   * which its earlier declaration ensures.
   */
  public static final PathParamSpec SERVICEMONITOR_HDFS_CANARY_DIRECTORY =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.servicemonitor.canary_directory")
          .templateName("firehose_hdfs_canary_directory")
          .defaultValue("/tmp/.cloudera_health_monitoring_canary_files")
          .descriptionArguments(
              new ParamSpecNameProxy(SERVICEMONITOR_HDFS_CANARY_DIRECTORY_PERMISSIONS))
          .displayGroupKey("label.filter.monitoring")
          .fileSystemType(PathParamSpec.FileSystemType.HDFS)
          .required(false)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .build();

  /**
   * Uses the four-argument defaultValue with false, like the NameNode checkpoint specs, and
   * carries the management authority.
   */
  public static final DualPercentThresholdParamSpec EVENT_SERVER_CAPACITY_THRESHOLDS =
    DualPercentThresholdParamSpec.builder()
      .i18nKeyPrefix("config.mgmt.eventserver.event_store_capacity_thresholds")
      .templateName(MgmtThresholdConstants.EVENTSERVER_EVENT_CAPACITY_THRESHOLDS_NAME)
      .defaultValue(MgmtThresholdConstants.EVENTSERVER_EVENT_CAPACITY_WARNING_DEFAULT,
                    MgmtThresholdConstants.EVENTSERVER_EVENT_CAPACITY_CRITICAL_DEFAULT,
                    MgmtThresholdConstants.EVENTSERVER_EVENT_CAPACITY_RELATION,
                    false)
      .displayGroupKey("label.filter.monitoring")
      .authority("AUTH_MGMT_SERVICE_CONFIG")
      .build();

  /**
   * The event server's write pipeline thresholds, with defaults and relation taken from
   * MgmtThresholdConstants.
   */
  public static final DualThresholdParamSpec EVENT_SERVER_WRITE_PIPELINE_THRESHOLDS =
    DualThresholdParamSpec.builder()
      .i18nKeyPrefix("config.mgmt.eventserver.write_pipeline_thresholds")
      .templateName(MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_THRESHOLDS_NAME)
      .defaultValue(MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_WARNING_DEFAULT,
                    MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_CRITICAL_DEFAULT,
                    MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_RELATION)
      .displayGroupKey("label.filter.monitoring")
      .authority("AUTH_MGMT_SERVICE_CONFIG")
      .build();

  /**
   * The window for the write pipeline above is written with uppercase-L literals but has the same
   * 2 to 60 minute, default-5 shape as the other pipeline windows.
   */
  public static final NumericParamSpec EVENT_SERVER_WRITE_PIPELINE_WINDOW =
    NumericParamSpec.builder()
      .i18nKeyPrefix("config.mgmt.eventserver.write_pipeline_window")
      .templateName(MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_WINDOW_NAME)
      .defaultValue(5L)
      .min(2L)
      .max(60L)
      .units(ParamUnits.MINUTES)
      .displayGroupKey("label.filter.monitoring")
      .authority("AUTH_MGMT_SERVICE_CONFIG")
      .build();

  /**
   * Percent thresholds of 75.0 and 100.0, with the relation from ZooKeeperThresholdConstants.
   */
  public static final DualPercentThresholdParamSpec ZOOKEEPER_MAX_LATENCY_THRESHOLDS =
      DualPercentThresholdParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.maximum_latency_thresholds")
          .templateName("zookeeper_server_max_latency_thresholds")
          .defaultValue(
              75.0,
              100.0,
              ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_MAX_LATENCY_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The quorum membership check is enabled by default, with its template name taken from
   * ZooKeeperThresholdConstants.
   */
  public static final BooleanParamSpec ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.quorum_membership_enabled")
          .templateName(ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The detection window for quorum membership defaults to 3 minutes.
   */
  public static final NumericParamSpec ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_DETECTION_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.quorum_membership_detection_window")
          .templateName("zookeeper_server_quorum_membership_detection_window")
          .defaultValue(3L)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Declared ahead of the connection count thresholds because they reference it through
   * ParamSpecNameProxy when initialised; the range is 1 to 60 minutes.
   */
  public static final NumericParamSpec ZOOKEEPER_SERVER_CONNECTION_COUNT_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.connection_count_window")
          .templateName("zookeeper_server_connection_count_window")
          .defaultValue(3L)
          .min(1L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Both default values are -2.0, and the description argument is the window spec declared just
   * above.
   */
  public static final DualThresholdParamSpec ZOOKEEPER_SERVER_CONNECTION_COUNT_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.connection_count_thresholds")
          .templateName("zookeeper_server_connection_count_thresholds")
          .descriptionArguments(new ParamSpecNameProxy(ZOOKEEPER_SERVER_CONNECTION_COUNT_WINDOW))
          .defaultValue(
              -2.0,
              -2.0,
              ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_CONNECTION_COUNT_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The window for outstanding requests has the same 1 to 60 minute range and 3 minute default as
   * the connection count window; the thresholds below depend on it being initialised first.
   */
  public static final NumericParamSpec ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.outstanding_requests_window")
          .templateName("zookeeper_server_outstanding_requests_window")
          .defaultValue(3L)
          .min(1L)
          .max(60L)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Takes both -2.0 defaults and a proxied description argument naming the outstanding-requests
   * window.
   */
  public static final DualThresholdParamSpec ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.outstanding_requests_thresholds")
          .templateName("zookeeper_server_outstanding_requests_thresholds")
          .descriptionArguments(new ParamSpecNameProxy(ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_WINDOW))
          .defaultValue(
              -2.0,
              -2.0,
              ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_CONNECTION_COUNT_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The ZooKeeper canary is enabled by default; the root path and the three timeouts below
   * configure it.
   */
  public static final BooleanParamSpec ZOOKEEPER_CANARY_HEALTH_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_health_enabled")
          .templateName("zookeeper_canary_health_enabled")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Unlike the HDFS canary directory, no fileSystemType is set. isMonitoredDirectory(false) marks
   * the path as not to be treated as a monitored directory.
   */
  public static final PathParamSpec ZOOKEEPER_CANARY_ROOT_ZNODE_PATH =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_root_path")
          .templateName("zookeeper_canary_root_path")
          .defaultValue("/cloudera_manager_zookeeper_canary")
          .displayGroupKey("label.filter.monitoring")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .required(false)
          .isMonitoredDirectory(false)
          .build();

  /**
   * 10000 milliseconds is ten seconds; no min or max is set, so the builder's own limits apply.
   */
  public static final NumericParamSpec ZOOKEEPER_CANARY_CONNECTION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_connection_timeout")
          .templateName("zookeeper_canary_connection_timeout")
          .defaultValue(10000L)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * 30000 milliseconds is thirty seconds, three times the connection timeout default.
   */
  public static final NumericParamSpec ZOOKEEPER_CANARY_SESSION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_session_timeout")
          .templateName("zookeeper_canary_session_timeout")
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Same thirty-second default as the session timeout.
   */
  public static final NumericParamSpec ZOOKEEPER_CANARY_OPERATION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_operation_timeout")
          .templateName("zookeeper_canary_operation_timeout")
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The limit is at least 1 and at most Integer.MAX_VALUE, widened to long, so zero is not
   * accepted.
   */
  public static final NumericParamSpec FLUME_CONTEXT_GROUPS_REQUEST_LIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.flume.flume_context_groups_request_limit")
          .templateName("flume_context_groups_request_limit")
          .defaultValue(1000L)
          .min(1L)
          .max((long) Integer.MAX_VALUE)
          .displayGroupKey("label.filter.monitoring")
          .build();


    /**
     * Absolute thresholds are in BYTES. The percentage spec next to it shares the
     * HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION constant, so both forms compare in the same
     * direction.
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
     * The percentage counterpart of the absolute log directory thresholds, with no units set.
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
     * The parcel directory follows the same absolute-plus-percentage pattern as the log directory,
     * with its own HostThresholdConstants names and defaults.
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
     * The percentage form for the parcel directory, sharing its relation constant with the
     * absolute spec above.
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
     * The process directory gets the same pairing a third time; each directory's constants are
     * prefixed with its own name.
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
     * The percentage form for the process directory, completing the three directory pairs.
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
     * ConfigGeneratorHelpers.loadFileToString runs once, during class initialization, so the
     * aggregates JSON is read a single time; an exception there would fail initialization of the
     * whole class. feature(OPERATIONAL_REPORTS) ties the spec to that product feature.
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
     * Measured in seconds, 0 to 3600l (one hour), with the default from HdfsThresholdConstants.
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
     * Percent thresholds of 80.0 and 95.0 with CRITICAL_MORE, so critical lies above warning. This
     * is the only Impala daemon spec here that passes changesIncreaseConfigGeneration(false).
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
     * Reuses the shared connectivity-tolerance texts with "Impala Daemon" and "StateStore" as
     * arguments; 180 seconds by default, capped at one hour.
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
     * Its i18n prefix starts with "config.impalad", not "config.impala.impalad" like the
     * connectivity flag above.
     */
    public static final BooleanParamSpec IMPALAD_READY_STATUS_CHECK_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impalad.ready_status_enabled")
        .templateName(ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * The template name is a literal here, while the ready-status flag above takes its name from
     * ImpalaThresholdConstants.
     */
    public static final BooleanParamSpec IMPALAD_QUERY_MONITORING_STATUS_CHECK_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impalad.query_monitoring_status_enabled")
        .templateName("impala_query_monitoring_status_check_enabled")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * A 5-minute default with no min or max; the failure thresholds below name it by its template
     * name string.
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
     * Names the window by the plain string "impala_query_monitoring_failure_window" instead of a
     * ParamSpecNameProxy, so it does not depend on initialization order. That string must still
     * match the window's template name. The defaults -2. and -1. are double literals. The field
     * name is spelt THESHOLDS.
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
     * Measured in seconds from 0 to 3600, with the default from ImpalaThresholdConstants.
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
     * Catalog Server connectivity is enabled by default, using an ImpalaThresholdConstants
     * template name.
     */
    public static final BooleanParamSpec CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED
        = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.impala.catalogserver.catalogserver_connectivity_health_enabled")
        .templateName(ImpalaThresholdConstants.CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();

    /**
     * The shared connectivity-tolerance template filled with "Catalog Server" and "StateStore".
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
     * The shared startup-tolerance template, in minutes from 0 to 60, with the default from
     * ImpalaThresholdConstants.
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
     * Identical in shape to the Catalog Server startup tolerance above; only the name and default
     * constants differ.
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
     * Like the NodeManager connectivity flag above, this has a literal template name and defaults
     * to true.
     */
    public static final BooleanParamSpec NODEMANAGER_HEALTH_CHECKER_HEALTH_ENABLED
      = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.yarn.nodemanager.nodemanager_health_checker_health_enabled")
        .templateName("nodemanager_health_checker_health_enabled")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .build();


  /**
   * The connectivity tolerance uses the template name
   * "nodemanager_connectivity_tolerance_seconds", which spells out its unit; 180 seconds by
   * default, capped at 3600.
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
   * The template name ends in "_minutes", matching the MINUTES units; the default is 5, within 0
   * to 60.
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
   * The default comes from LogEventWhitelistDefaults.LOG_TAILING_DEFAULT, and hidden(true) keeps
   * the spec out of view while it still carries the host "ROLE_ADMIN" authority.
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
   * The warning is at 60 days and the critical at 7 days, with a relation from ThresholdConstants
   * that the host agent certificate spec below also uses.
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

  /**
   * Same 60 and 7 day defaults and relation as the management certificate spec, but with the host
   * "ROLE_ADMIN" authority.
   */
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
   * Measured in milliseconds, with a 500 warning and a 1000 critical, so critical is twice the
   * warning.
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
   * Same 500/1000 millisecond defaults as the KDC spec, with its own relation constant.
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
   * Every default comes from HdfsThresholdConstants, and no units are set.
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
   * Only an id is held here, not a built spec. buildConfigAlertsEnabled reads the template name
   * back from this id, so the id and any spec built from it always share one string.
   */
  public static final ParamSpecId<BooleanParamSpec> CONFIG_ALERTS_ENABLED =
      ParamSpecId.of("enable_config_alerts");

  /**
   * Returns an unbuilt builder, so each caller can add settings and call build() itself; every
   * call starts a fresh builder, and specs built from different calls are separate objects.
   */
  public static BooleanParamSpec.Builder<?> buildConfigAlertsEnabled() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.config_alerts")
        .templateName(CONFIG_ALERTS_ENABLED.getTemplateName())
        .defaultValue(false)
        .hidden(false)
        .changesIncreaseConfigGeneration(false)
        .displayGroupKey("label.filter.monitoring");
  }

  /**
   * The id for the exclude list; its template name feeds buildConfigAlertsExcludeList below.
   */
  public static final ParamSpecId<StringListParamSpec> CONFIG_ALERTS_EXCLUDE_LIST =
      ParamSpecId.of("enable_config_alerts_exclude_list");

  /**
   * Hidden by default, with an empty list default and no practical length limit. The description
   * argument "Configuration Change Alerts" is shared with the include-list builder.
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

  /**
   * The id for the include list; COMMON_SERVICE_PARAMS and COMMON_ROLE_PARAMS list it alongside
   * the other two config-alert ids.
   */
  public static final ParamSpecId<StringListParamSpec> CONFIG_ALERTS_INCLUDE_LIST =
      ParamSpecId.of("enable_config_alerts_include_list");

  /**
   * Mirrors the exclude-list builder exactly apart from its i18n prefix and the id it reads its
   * template name from.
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
   * The class-level annotation supplies the description key prefix, and each literal's annotation
   * gives its own key.
   */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.workListSetting.")
  public enum WorkListSetting {
    /**
     * Every list-setting spec below uses ALL as its default.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "all")
    ALL,
    /**
     * The middle choice between ALL and NONE, described under the "userOnly" key.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "userOnly")
    USER_ONLY,
    /**
     * Described under the "none" key; the semicolon closes the constant list.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "none")
    NONE;
  }

  /**
   * The template name comes from Work.WorkType.IMPALA_QUERY's admin visibility key, so the work
   * model and this spec share the setting name. required(true) means a value must be present, and
   * ALL is the default.
   */
  public static final ParamSpec<WorkListSetting> IMPALA_ADMIN_QUERY_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.impala.admin_query_list_setting")
          .templateName(Work.WorkType.IMPALA_QUERY.getAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The non-admin counterpart of the spec above, also defaulting to ALL.
   */
  public static final ParamSpec<WorkListSetting> IMPALA_NON_ADMIN_QUERY_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.impala.non_admin_query_list_setting")
          .templateName(Work.WorkType.IMPALA_QUERY.getNonAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The same admin and non-admin pattern applied to YARN_APPLICATION work, again taking its
   * template name from the work type.
   */
  public static final ParamSpec<WorkListSetting> YARN_ADMIN_APPLICATION_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.yarn.admin_application_list_setting")
          .templateName(Work.WorkType.YARN_APPLICATION.getAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * The non-admin YARN setting, defaulting to ALL like the other three.
   */
  public static final ParamSpec<WorkListSetting> YARN_NON_ADMIN_APPLICATION_LIST_SETTING =
      EnumParamSpec.builder(WorkListSetting.class)
          .i18nKeyPrefix("config.yarn.non_admin_application_list_setting")
          .templateName(Work.WorkType.YARN_APPLICATION.getNonAdminVisibilitySettingsKey())
          .required(true)
          .defaultValue(WorkListSetting.ALL)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * A DoubleParamSpec, so fractional seconds are accepted; min(1.0) rejects anything under one
   * second, and no maximum is set.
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
   * Defaults to one second; min(0.0) allows zero but no negative period.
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
   * Measured in minutes, with a default of 2.0 and a floor of 0.0.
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
   * Guava's ImmutableSet keeps insertion order when iterated, so these ids come out in the order
   * listed.
   */
  public static final ImmutableSet<ParamSpecId<?>> COMMON_SERVICE_PARAMS = ImmutableSet.of(CONFIG_ALERTS_ENABLED,
      CONFIG_ALERTS_EXCLUDE_LIST, CONFIG_ALERTS_INCLUDE_LIST);

  /**
   * Holds the same three ids, in the same order, as COMMON_SERVICE_PARAMS.
   */
  public static final ImmutableSet<ParamSpecId<?>> COMMON_ROLE_PARAMS = ImmutableSet.of(CONFIG_ALERTS_ENABLED,
      CONFIG_ALERTS_EXCLUDE_LIST, CONFIG_ALERTS_INCLUDE_LIST);

  /**
   * Builds a new percent-threshold spec for a role subject, taking the template name, feature and
   * authority from the subject type. The defaults are warning 50.0 and critical 70.0 with the
   * common file descriptor relation.
   */
  public static DualPercentThresholdParamSpec createFileDescriptorThresholds(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    // checkState raises IllegalStateException, not IllegalArgumentException, when the subject type
    // is not a role type; the factories that follow use the same pair of checks.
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
   * The humanized role name fills both the display name and the description, and the template name
   * comes from the subject type.
   */
  public static BooleanParamSpec createHostHealthEnabled(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // Computed once and reused for both arguments, so the two texts always show the same role
    // name.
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
   * Shares the "config.common.scm_health_enabled" prefix with HOST_SCM_HEALTH_ENABLED but takes
   * its template name from the subject's process-health name.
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
   * Builds the enable flag for one health test from its descriptor: the display name, template
   * name and feature dependency all come from the descriptor, and the default is true.
   */
  public static BooleanParamSpec createHealthTestEnabled(HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    // The enable param name becomes the template name, so a descriptor without one is rejected
    // here with NullPointerException before any builder work.
    Preconditions.checkNotNull(descriptor.getEnableParamName());

    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.health.test.enable")
        .displayNameArguments(descriptor.getDisplayName())
        .templateName(descriptor.getEnableParamName())
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring")
        .feature(descriptor.getFeatureDependency())
        .authority(descriptor.getSubjectScope() == null ? null
            : descriptor.getSubjectScope().getAuthority())
        .changesIncreaseConfigGeneration(false)
        .build();
  }

  /**
   * The template name is the fixed "unexpected_exits_window", not a per-subject name, so every
   * role gets the same name; only the feature and authority vary with the subject type.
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


  // Number of times this role exited unexpectedly in the configured time period
  public static DualThresholdParamSpec createUnexpectedExitsThresholds(
    final SubjectType type) {
    // A null type throws NullPointerException, and a non-role type IllegalStateException. The
    // description argument is the window's template name written as a plain string, and the
    // defaults are -2.0 and -1.0.
    checkNotNull(type);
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
    // 1.073741824E10 is 10 × 2^30 = 10737418240 bytes (10 GiB) for warning, and 5.36870912E09 is 5
    // GiB for critical.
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
    // Both percent defaults are -2.0; the template name is fixed, so it is the same for every role
    // subject.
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
    // Uses the same 10 GiB and 5 GiB defaults as the log directory spec, but with the heap dump
    // directory relation constant.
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
    // The percentage form for heap dumps mirrors the log directory one: both defaults are -2.0,
    // and the template name is fixed.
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
    // The template name is specific to the subject type, unlike the fixed names in the directory
    // specs above.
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
    // The 10000.0 millisecond warning is ten seconds, and the critical value is -2.0.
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
    // The GC window ranges from 2 to 60 minutes with a default of 5, and the name comes from the
    // subject type.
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
    // Same range and default as the GC window, but for pause duration under its own template name.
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
    // The template name "process_resident_set_size_thresholds" is fixed, both defaults are -2.0,
    // and the values are in bytes.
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
    // Unlike the other factories, the warning and critical defaults come from the subject type
    // itself, so each role type can have its own swap limits.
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
    // Defaults are 30.0 for warning and 60.0 for critical with the GC duration relation; no units
    // are set.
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
    // Same 30.0 and 60.0 defaults as GC duration, with the pause-duration relation and template
    // name.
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
    // Percent of maximum heap: 90.0 for warning and 95.0 for critical.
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
    // Unlike the role-only factories, this accepts role, service and host subjects, and picks the
    // i18n prefix accordingly.
    checkNotNull(type);
    String i18nKeyPrefix = null;

    // The checks run in order (role, then service, then host), so a type that answered true to
    // more than one would take the first matching prefix.
    if (type.isRoleSubjectType()) {
      i18nKeyPrefix = "config.common.alerts_granularity.role";
    } else if (type.isServiceSubjectType()) {
      i18nKeyPrefix = "config.common.alerts_granularity.service";
    } else if (type.isHostSubjectType()) {
      i18nKeyPrefix = "config.common.alerts_granularity.host";
    } else {
      // Any other subject type ends here, so i18nKeyPrefix is never null when the builder is
      // reached.
      throw new UnsupportedOperationException();
    }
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
    // There is no checkNotNull here; a null type throws NullPointerException at the first
    // isRoleSubjectType call.
    String i18nKeyPrefix = null;

    // Same role, service and host branching as createAlertOnFailedHealthChecks, but the prefixes
    // are under "config.common.alarms".
    if (type.isRoleSubjectType()) {
      i18nKeyPrefix = "config.common.alarms.role";
    } else if (type.isServiceSubjectType()) {
      i18nKeyPrefix = "config.common.alarms.service";
    } else if (type.isHostSubjectType()) {
      i18nKeyPrefix = "config.common.alarms.host";
    } else {
      // Any unsupported subject type aborts before a builder is created.
      throw new UnsupportedOperationException();
    }
    // The default "[]" is an empty JSON array, and the template name is the subject type's trigger
    // config name.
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
    // Both arguments must be non-null, and the type must be a service subject that already lists
    // these params among its monitored singleton roles.
    checkNotNull(type);
    checkNotNull(params);
    checkState(type.isServiceSubjectType());
    // The membership test uses the collection's contains, so params must equal an entry that the
    // subject type itself supplies.
    checkState(type.getMonitoredSingletonRoles ().contains(params));

    // The role name is shown in both the display name and the description; the service name is
    // humanized through humanizeRoleType as well.
    String roleTypeHuman = Humanize.humanizeRoleType(params.getRoleType());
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
    // Builds a healthy-fraction percent spec per monitored role type; the warning and critical
    // defaults come from the params rather than from fixed numbers.
    checkNotNull(type);
    checkNotNull(params);
    checkState(type.isServiceSubjectType());
    // Rejects params that are not among the subject's monitored role types, with
    // IllegalStateException.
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
    // The type must be a role subject, and params must be one of its registered free-space monitor
    // entries.
    checkNotNull(type);
    checkNotNull(params);
    checkState(type.isRoleSubjectType());
    // The membership check ties this spec to a directory the subject type already declares.
    checkState(type.getRoleDirectoryFreeSpaceMonitorParams().contains(params));

    // I18n.t is called while the spec is built, so the translated directory name is passed as a
    // fixed string; intern() returns the canonical String instance for that text. The defaults are
    // 10 GiB for warning and 5 GiB for critical, with CRITICAL_LESS.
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


  /**
   * The percentage counterpart of the method above: same checks and same translated arguments, but
   * both defaults are -2.0 and the units are PERCENT.
   */
  public static DualPercentThresholdParamSpec createRoleDirectoryFreeSpacePercentageThreshold(
      SubjectType subjectType,
      RoleDirectoryFreeSpaceMonitorParams params) {
    checkNotNull(subjectType);
    checkNotNull(params);
    checkState(subjectType.isRoleSubjectType());
    // The same contains check as the absolute variant, so both specs can only be made for a
    // directory the subject type declares.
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

  /**
   * Only service subjects are accepted; the template name "failover_controllers_healthy_enabled"
   * is fixed, and the default is true.
   */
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
    // Uses checkArgument, so a wrong subject type raises IllegalArgumentException, unlike the
    // checkState calls in the role factories.
    checkNotNull(subjectType);
    checkArgument(subjectType.isServiceSubjectType());
    // Subjects not marked as using client configs are rejected before any spec is built.
    checkArgument(subjectType.isMgmtUsingClientConfigs());

    // Marked as a Hadoop XML snippet and safety valve with schema validation; the default comes
    // from SMONClientConfigOverrides for this subject type.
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
   * Has the same XML safety-valve shape as the overrides spec above but sets no default value and
   * does not require client-config use.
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
   * The display and description names are translated once here. The template name comes from
   * SubjectType.getDirectoryPolicyName, and the default policy is serialized to a JSON string with
   * JsonUtil2.
   */
  public static RoleDirectoryPolicyParamSpec createRoleDirectoryPolicyParamSpec(
      SubjectType subjectType,
      RoleDirectoryMonitorParams params) {
    checkNotNull(subjectType);
    checkNotNull(params);
    // checkArgument means a non-role subject type raises IllegalArgumentException.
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
   * The template name "catch_events" matches CATCH_EVENTS. The builder is returned unbuilt so
   * callers can add settings.
   */
  public static BooleanParamSpec.Builder<?> enableEventCaptureBuilder() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.catch_events")
        .templateName("catch_events")
        .defaultValue(true)
        .displayGroupKey("label.filter.monitoring");
  }

  /**
   * Builds a fresh spec on every call, so repeated calls give separate but equal-looking
   * instances.
   */
  public static BooleanParamSpec enableEventCaptureParamSpec() {
    return MonitoringParams.enableEventCaptureBuilder().build();
  }

  /**
   * A shortcut for when the caller needs no extra builder settings; the default value is passed
   * straight through.
   */
  public static LogEventWhitelistParamSpec logEventWhitelist(String defaultValue) {
    return MonitoringParams.logEventWhitelistBuilder(defaultValue).build();
  }

  /**
   * The caller supplies the default, so each caller can set its own whitelist while the keys and
   * description stay shared.
   */
  public static LogEventWhitelistParamSpec.Builder<?> logEventWhitelistBuilder(
      String defaultValue) {
    // Ten description arguments follow: six rule field names, an example rule JSON, the
    // exception's simple name, the number "10", and a two-rule example.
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
   * The default is 30 with a floor of 1 and a ceiling of Long.MAX_VALUE; no units are set.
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

  /**
   * Builds a new spec from the retry-frequency builder on each call.
   */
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
   * The standby check shares its release range with the ResourceManagers health flag above.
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
   * Limited to the same releases; a window of 2 to 60 minutes with a default of 3.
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
   * 180 seconds by default, capped at 60L * 60L = 3600 seconds.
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
   * The JSON resource is read once during class initialization, as with the Impala aggregates.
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
   * The counters description is loaded from a classpath resource and carries the management
   * authority.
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
   * Measured in milliseconds, with all defaults from SolrThresholdConstants.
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
   * 1 << 30 is the int 1073741824; the leading 2L makes the product long arithmetic, giving
   * 2147483648. Without the L, 2 * (1 << 30) would overflow int to -2147483648.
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
   * The defaults come from MgmtThresholdConstants with CRITICAL_MORE, and the offset is in
   * milliseconds.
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
   * supportedVersions appears before templateName here; the builder order does not matter, since
   * build() comes last.
   */
  public static final BooleanParamSpec OOZIE_SERVER_SHARED_LIB_CHECK_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.oozie.oozie_server.shared_lib_version_check_enabled")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
          .templateName(OozieThresholdConstants.OOZIE_SERVER_SHARED_LIB_VERSION_CHECK_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();


  /**
   * References OOZIE_SERVER_CALLABLE_QUEUE_WINDOW by proxy, so that window must be declared above.
   * The defaults are 80.0 and 95.0 with the trailing false.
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
   * supportedVersions receives a single-entry range map that pairs the since-CDH4 range with a
   * dotted property name, rather than a bare range.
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
   * Warning 75.0 and critical 25.0 with CRITICAL_LESS, so critical lies below warning.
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
   * A boolean flag written on few lines; it defaults to true and has a literal template name.
   */
  public static final BooleanParamSpec HIVEMETASTORE_CANARY_HEALTH_ENABLED = BooleanParamSpec
      .builder().i18nKeyPrefix("config.hive.metastore_canary_health_enabled")
      .templateName("metastore_canary_health_enabled")
      .defaultValue(true).displayGroupKey("label.filter.monitoring").build();

  /**
   * Measured in milliseconds with CRITICAL_MORE, and the defaults come from
   * HdfsThresholdConstants.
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
   * Ages compared with CRITICAL_MORE; no units are set.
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
   * The template name ends in "_name", unlike the other literal template names here.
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
   * Off by default and required, limited to releases since CDH5_7_0 and tied to
   * OPERATIONAL_REPORTS; the container usage specs below share these settings.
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
   * An HDFS path, service-specific, set through the add-service and express configuration wizards.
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
   * The output directory mirrors the input directory spec apart from its default path.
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
   * A user spec with no default set.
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
   * A string spec with no default set and no wizard setting.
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
   * At least 1 hour, with a default of 6.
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
   * At least 1 reduce task, with a default of 1.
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
   * Measured in milliseconds, with defaults from MgmtThresholdConstants.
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
   * Counted in TIMES, with 3.0 for warning and 5.0 for critical; tied to the CME feature.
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
   * A window of 0 to 60 minutes, with a default of 5.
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
   * Mirrors the export-failure thresholds for ingest.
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
   * Mirrors the export-failure window for ingest.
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
   * Off by default, unlike most boolean health flags here.
   */
  public static final BooleanParamSpec HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.hdfs_verify_ec_with_topology_enabled")
          .templateName(HdfsThresholdConstants.HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED_NAME)
          .defaultValue(false)
          .displayGroupKey("label.filter.monitoring")
          .build();
}
