package com.wellerix.cmf.service;
import com.wellerix.cmf.service.config.ActivityDurationRulesParamSpec;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.RegexParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperThresholdConstants;

/**
 * Holds the monitoring configuration specs for hosts, the management event server, ZooKeeper, the
 * activity and service monitors, and Flume. Every spec is a static final built once at class load,
 * and some specs refer to others, so declaration order matters.
 */
public class MonitoringParams {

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
   * Valid values are the keys of HostThresholdConstants.DUPLEX_MODES, so the "Full" default is
   * only valid while that map contains the key "Full".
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
   * The upper bound is Integer.MAX_VALUE widened to long, so a stored value always fits in an int
   * even though the spec itself works in longs; the lower bound 0 admits a zero expected speed.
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
   * The default "^lo$" matches exactly the interface name lo, so the loopback interface is
   * filtered out of network interface collection.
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
   * The default "^$" matches only an empty name, so by default the filter excludes no real disk;
   * the filesystem filter below uses the same default.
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
   * The empty default is allowed because required is false, so the activity monitor may run with
   * no duration rules.
   */
  public static final ParamSpec<String> ACTIVITYMONITOR_ACTIVITY_DURATION_RULES =
      ActivityDurationRulesParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.activitymonitor.activity_duration_rules")
          .templateName("firehose_activity_duration_rules")
          .defaultValue("")
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  public static final ParamSpec<Boolean> ACTIVITYMONITOR_ACTIVITY_SLOW_ALERT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.activitymonitor.activity_slow_alert")
          .templateName("firehose_activity_slow_alert")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  public static final ParamSpec<Boolean> ACTIVITYMONITOR_ACTIVITY_FAILURE_ALERT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.activitymonitor.activity_failure_alert")
          .templateName("firehose_activity_failure_alert")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .required(false)
          .build();

  /**
   * The permissions string is in ls-style symbolic form; the default grants read, write and
   * execute to everyone.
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
   * Built after SERVICEMONITOR_HDFS_CANARY_DIRECTORY_PERMISSIONS because the proxy passed to
   * descriptionArguments reads that field during class initialization; if the declarations were
   * swapped, the static field would still be null when the proxy is created.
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
   * Percentage thresholds whose defaults and relation come from MgmtThresholdConstants, so
   * changing them there changes this spec; the fourth argument false is passed explicitly to
   * defaultValue.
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
   * The window is limited to 2 through 60 minutes; the default of 5 sits inside that range and
   * must stay inside it if either bound changes.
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
   * Defaults 75.0 then 100.0 are passed as warning then critical, so with this relation warning
   * triggers below critical. The builder call here omits the trailing boolean that the event
   * server capacity spec passes.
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

  public static final BooleanParamSpec ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.quorum_membership_enabled")
          .templateName(ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED_NAME)
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Unlike the other ZooKeeper windows this spec sets no min or max, so any numeric value in
   * minutes passes the bounds check here.
   */
  public static final NumericParamSpec ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_DETECTION_WINDOW =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.server.quorum_membership_detection_window")
          .templateName("zookeeper_server_quorum_membership_detection_window")
          .defaultValue(3L)
          .units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .build();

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
   * Declared after ZOOKEEPER_SERVER_CONNECTION_COUNT_WINDOW so the name proxy in
   * descriptionArguments sees an initialized spec; static finals initialize in textual order, so
   * moving this above the window would hand the proxy null. Both defaults are -2.0, the same value
   * on each side, so warning and critical share one level rather than being ordered apart.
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
   * Same ordering rule as the connection-count thresholds: the window spec must be declared first
   * because the proxy captures it at class initialization. The relation is the connection-count
   * one, so both checks compare values in the same direction; changing one constant affects both
   * specs.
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

  public static final BooleanParamSpec ZOOKEEPER_CANARY_HEALTH_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_health_enabled")
          .templateName("zookeeper_canary_health_enabled")
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Marked as not a monitored directory, so the canary znode path is excluded from directory
   * monitoring even though it is a path spec.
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
   * The three canary timeouts are in milliseconds: 10000 is 10 seconds to connect, and the session
   * and operation defaults of 30000 are 30 seconds each. None of them is bounded.
   */
  public static final NumericParamSpec ZOOKEEPER_CANARY_CONNECTION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_connection_timeout")
          .templateName("zookeeper_canary_connection_timeout")
          .defaultValue(10000L)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  public static final NumericParamSpec ZOOKEEPER_CANARY_SESSION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_session_timeout")
          .templateName("zookeeper_canary_session_timeout")
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  public static final NumericParamSpec ZOOKEEPER_CANARY_OPERATION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.zookeeper.service.canary_operation_timeout")
          .templateName("zookeeper_canary_operation_timeout")
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .displayGroupKey("label.filter.monitoring")
          .build();

  /**
   * Bounded 1 to Integer.MAX_VALUE so the limit is always positive and fits in an int; a zero or
   * negative request limit is rejected.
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

}
