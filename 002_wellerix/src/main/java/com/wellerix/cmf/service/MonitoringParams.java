package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.hbase.HbaseThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;

public class MonitoringParams {

  /**
   * Every spec in this class uses this key as its display group, so all of these parameters are
   * grouped together under one monitoring label.
   */
  public static final String MONITORING_PARAMS_DISPLAY_GROUP_KEY = "label.filter.monitoring";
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
     * Warning, critical and relation defaults all come from HdfsThresholdConstants, so the
     * monitoring side and this configuration side share a single source of values.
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
     * Default thresholds depend on the service release: 200,000 blocks for releases from CDH4_0_0
     * up to but not including CDH4_5_0, 500,000 from CDH4_5_0 up to but not including CDH6_0_0,
     * and 1,000,000 for the SERVICE_VERSIONS_SINCE_CDH6 range. The closedOpen bounds make adjacent
     * ranges meet without overlapping, and ImmutableRangeMap.build() throws if two ranges overlap.
     * Any new entry must therefore fit into a gap or its range must end where another begins. A
     * release outside every range has no default in this map. The critical value of -2.0 is the
     * same for all ranges, so only the warning level scales with the release.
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

    public static final BooleanParamSpec DATANODE_CONNECTIVITY_HEALTH_ENABLED = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.hdfs.datanode.datanode_connectivity_health_enabled")
        .templateName(HdfsThresholdConstants.DATANODE_CONNECTIVITY_HEALTH_ENABLED_NAME)
        .defaultValue(true)
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .build();

    public static final DualPercentThresholdParamSpec HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.service.hdfs_blocks_with_corrupt_replicas_thresholds")
            .templateName(HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS_NAME)
            .defaultValue(HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_WARNING_DEFAULT,
                          HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_CRITICAL_DEFAULT,
                          HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

    public static final DualPercentThresholdParamSpec HDFS_MISSING_BLOCK_THRESHOLDS =
        DualPercentThresholdParamSpec.builder()
            .i18nKeyPrefix("config.hdfs.service.hdfs_missing_blocks_thresholds")
            .templateName(HdfsThresholdConstants.HDFS_MISSING_BLOCKS_THRESHOLDS_NAME)
            .defaultValue(HdfsThresholdConstants.HDFS_MISSING_BLOCKS_WARNING_DEFAULT,
                          HdfsThresholdConstants.HDFS_MISSING_BLOCKS_CRITICAL_DEFAULT,
                          HdfsThresholdConstants.HDFS_MISSING_BLOCKS_RELATION)
            .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
            .build();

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

    /**
     * This field and MGMT_AUTHORITY are not read anywhere in this class, and the PMD suppression
     * keeps the unused-field check quiet for both of them.
     */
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
     * The window spec is passed through ParamSpecNameProxy as a description argument, so the
     * description of these thresholds can refer to the window parameter by name.
     * REGIONSERVER_COMPACTION_QUEUE_WINDOW must be declared above this field. Static finals are
     * initialized in textual order, so if the order were swapped the argument would still be null
     * when this line runs.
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
     * The window is measured in minutes and is bounded to 1 through 60, with a default of 5.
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
     * This follows the same pattern as the compaction queue thresholds:
     * REGIONSERVER_FLUSH_QUEUE_WINDOW must be initialized before this field, because it is passed
     * into the description through ParamSpecNameProxy.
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
     * This spec is hidden, so it carries a default of true without appearing alongside the other
     * monitoring settings.
     */
    public static final BooleanParamSpec REGIONSERVER_STORE_FILES_ENABLED =
      BooleanParamSpec.builder()
        .i18nKeyPrefix("config.hbase.regionserver.regionserver_store_files_enabled")
        .templateName("regionserver_store_files_enabled")
        .defaultValue(true)
        .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
        .hidden(true)
        .build();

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
   * The DataNode free-space thresholds share the same warning, critical and relation defaults as
   * the service-wide HDFS_FREE_SPACE_THRESHOLDS, so changing those constants moves both thresholds
   * together.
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
   * The extra false argument is passed only for the two checkpoint threshold specs. The other
   * percent threshold specs in this class use the three-argument form of defaultValue.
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
     * The template name here ("..._exclude_tables") differs in word order from the i18n key
     * ("..._tables_exclude"). The two strings must not be made to match each other, because each
     * one is looked up under its own name. The empty default together with minLen(0) means that an
     * empty list is valid and is the starting state.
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

    public static final BooleanParamSpec HBASE_REGION_HEALTH_CANARY_ENABLED =
            BooleanParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.service.hbase_region_health_canary_enabled")
                    .templateName("hbase_region_health_canary_enabled")
                    .defaultValue(true)
                    .displayGroupKey(MONITORING_PARAMS_DISPLAY_GROUP_KEY)
                    .build();

    /**
     * The percent and count canary thresholds each pass the other's template name as a description
     * argument, so each description can refer to its counterpart. If either template name is
     * renamed, the string in the other spec must be changed to match. The value is a fraction
     * bounded to 0.0 through 1.0, not a 0 to 100 percent.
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
     * No defaultValue is set on this builder, unlike the percent counterpart above. The allowed
     * range is 0 through Long.MAX_VALUE, so negative counts are rejected and there is no practical
     * upper bound.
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

}
