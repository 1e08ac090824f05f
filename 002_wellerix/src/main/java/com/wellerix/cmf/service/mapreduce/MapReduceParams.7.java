package com.wellerix.cmf.service.mapreduce;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanClientOverrideParamSpec;
import com.wellerix.cmf.service.config.BooleanClientOverrideValues;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MapReduceParams {

  public static final StringParamSpec MAPREDUCE_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("mapred");

  public static final StringParamSpec MAPREDUCE_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("mapred");

  public static final StringParamSpec MAPREDUCE_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("hadoop");

  public static final PathParamSpec MAPREDUCE_PROCESS_USER_HOME_DIR =
      CommonParamSpecs.processUserHomeDir("/var/lib/hadoop-mapreduce");

  public static final ParamSpec<String> MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve(
      "MapReduce",
      "mapreduce_core_site_safety_valve",
      "core-site.xml",
      null);

  /**
   * TaskTracker short-circuit reads are off by default.
   */
  public static final BooleanParamSpec TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT =
      CommonParamSpecs.hdfsShortCircuit(MapReduceServiceHandler.RoleNames.TASKTRACKER, false);

  public static final BooleanParamSpec MAPRED_CATCH_EVENTS =
      MonitoringParams.enableEventCaptureParamSpec();

  public static final NumericParamSpec MAPRED_EVENT_RETRY_FREQUENCY =
      MonitoringParams.logEventRetryFrequency();

  /**
   * Emitted as a final value for TaskTrackers only, so jobs cannot raise it; accepted values run
   * from 1 to 1024 copies.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_PARALLEL_COPIES =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_parallel_copies.override")
        .templateName("override_mapred_reduce_parallel_copies")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.reduce.parallel.copies")
        .min(1L)
        .max(1024L)
        .displayGroupKey("config.common.performance.display_group")
        .build();

  /**
   * The codec list is emitted as a final value for TaskTrackers; its serialised form is capped at
   * 8192 characters.
   */
  public static final StringListParamSpec CLIENT_OVERRIDE_IO_COMPRESSION_CODECS =
    StringListParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.io_compression_codecs.override")
        .templateName("override_io_compression_codecs")
        .finalConfig(true)
        .supportedVersions("io.compression.codecs")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .maxLen(8192)
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  public static final ParamSpec<Boolean> CLIENT_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION =
      BooleanParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.client.mapred_map_tasks_speculative_execution")
        .templateName("mapred_map_tasks_speculative_execution")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.map.tasks.speculative.execution")
        .defaultValue(false)
        .clientConfig(true)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .build();

  /**
   * Defaults to NO_OVERRIDE so that, unless set, the per-job client choice from the gateway
   * setting stands. When set, it is emitted as a final value for TaskTrackers, which keeps job
   * submissions from changing it.
   */
  public static final BooleanClientOverrideParamSpec
    CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION =
    BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix(
        "config.mapreduce.client.mapred_map_tasks_speculative_execution.override")
        .templateName("override_mapred_map_tasks_speculative_execution")
        .finalConfig(true)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.map.tasks.speculative.execution")
        .build();
  public static final ParamSpec<Boolean> CLIENT_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION =
      BooleanParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.client.mapred_reduce_tasks_speculative_execution")
        .templateName("mapred_reduce_tasks_speculative_execution")
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.reduce.tasks.speculative.execution")
        .defaultValue(false)
        .clientConfig(true)
        .build();

  public static final BooleanClientOverrideParamSpec
    CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION =
    BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix(
        "config.mapreduce.client.mapred_reduce_tasks_speculative_execution.override")
        .templateName("override_mapred_reduce_tasks_speculative_execution")
        .finalConfig(true)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.reduce.tasks.speculative.execution")
        .build();

  public static final ParamSpec<Double> CLIENT_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS =
      DoubleParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.client.mapred_reduce_slowstart_completed_maps")
        .templateName("mapred_reduce_slowstart_completed_maps")
        .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .supportedVersions("mapred.reduce.slowstart.completed.maps")
        .defaultValue(0.8).min(0.0).max(1.0).clientConfig(true)
        .build();

  /**
   * Has no default, unlike the gateway setting it overrides, so an override is emitted only when a
   * value is given. Its range stays 0.0 to 1.0 to match that setting; for example 0.8 holds
   * reducers back until 80% of maps finish.
   */
  public static final ParamSpec<Double>
          CLIENT_OVERRIDE_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS =
          DoubleParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.client.mapred_reduce_slowstart_completed_maps.override")
            .templateName("override_mapred_reduce_slowstart_completed_maps")
            .finalConfig(true)
            .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .supportedVersions("mapred.reduce.slowstart.completed.maps")
            .min(0.0)
            .max(1.0)
            .build();
  /**
   * The default is TimeUnit.MINUTES.toMillis(10), which gives 600000 ms. A minimum of 0 lets the
   * value 0 through.
   */
  public static final NumericParamSpec CLIENT_MAPRED_TASK_TIMEOUT =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.client.mapred_task_timeout")
        .templateName("mapred_task_timeout")
        .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
        .supportedVersions("mapred.task.timeout")
        .defaultValue(TimeUnit.MINUTES.toMillis(10)).min(0L).units(ParamUnits.MILLISECONDS)
        .clientConfig(true)
        .build();

  /**
   * Sets the replication for job submission files; the default is 10, within the range 1 to 512.
   */
  public static final NumericParamSpec CLIENT_MAPRED_SUBMIT_REPLICATION =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.client.mapred_submit_replication")
        .templateName("mapred_submit_replication")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.submit.replication")
        .defaultValue(10L).min(1L).max(512L).units(ParamUnits.NONE).clientConfig(true)
        .build();

  /**
   * The minimum is 0 here but 1 on the client setting, so a value that is valid as an override can
   * still be rejected as a client value; keep the two ranges in step deliberately.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_SUBMIT_REPLICATION =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.client.mapred_submit_replication.override")
        .templateName("override_mapred_submit_replication")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.submit.replication")
        .min(0L)
        .max(512L)
        .units(ParamUnits.NONE)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .build();


  /**
   * The i18n key sits under tasktracker, yet the value is emitted only for the gateway role.
   */
  public static final ParamSpec<Long> CLIENT_MAPRED_USERLOG_RETAIN_HOURS =
      NumericParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.tasktracker.mapred_userlog_retain_hours")
        .templateName("mapred_userlog_retain_hours")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.userlog.retain.hours")
        .defaultValue(24L).min(0L).units(ParamUnits.HOURS)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .build();

  /**
   * Has no default and allows 0 or more hours, emitted as final for TaskTrackers.
   */
  public static final ParamSpec<Long> CLIENT_OVERRIDE_MAPRED_USERLOG_RETAIN_HOURS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_userlog_retain_hours.override")
          .templateName("override_mapred_userlog_retain_hours")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.userlog.retain.hours")
          .min(0L)
          .units(ParamUnits.HOURS)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();

  /**
   * Inbound port for the failover controller, 8018 by default.
   */
  public static final PortNumberParamSpec FAILOVER_CONTROLLER_PORT = PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_ha_zkfc_port")
          .templateName("mapred_ha_zkfc_port")
          .supportedVersions("mapred.ha.zkfc.port")
          .defaultValue(8018L)
          .displayGroupKey("config.common.ports.display_group").build();

  // 256 MiB
  public static final NumericParamSpec FAILOVER_CONTROLLER_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
      "Failover Controller",
      "failover_controller_java_heapsize",
      268435456L);

  public static final StringParamSpec FAILOVER_CONTROLLER_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "Failover Controller",
      "failover_controller_java_opts");

  /**
   * Log directory created with mode 0775, which gives group members write access.
   */
  public static final PathParamSpec FAILOVER_CONTROLLER_LOG_DIR = CommonParamSpecs.logDirBuilder(
      "Failover Controller",
      "failover_controller_log_dir")
      .defaultValue("/var/log/hadoop-0.20-mapreduce")
      .mode(0775)
      .build();

  /**
   * Safety valve keyed to the HDFS failover-controller role name and written into mapred-site.xml.
   */
  public static final ParamSpec<String> FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
      HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER,
      "fc_config_safety_valve",
      "mapred-site.xml");

  public static final LogEventWhitelistParamSpec FAILOVER_CONTROLLER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.FAILOVER_CONTROLLER_DEFAULT);

  /**
   * The set is fixed when the class is initialised; several members it lists are declared
   * elsewhere in this class, and if any of them is still null at that moment ImmutableSet.of
   * throws a NullPointerException, so keep those fields initialised before this one. Adding a spec
   * here is what makes it a service-level parameter; a spec missing from the set is not registered
   * at service scope.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS =
    ImmutableSet.of(MapReduceParams.DFS_CONNECTOR
        , MapReduceParams.ZOOKEEPER
        , MapReduceParams.FC_AUTHORIZATION_SECRET_KEY
        , MapReduceParams.MAPRED_SYSTEM_DIR
        , MapReduceParams.IO_FILE_BUFFER_SIZE
        , MapReduceParams.MAPREDUCE_KERBEROS_PRINC
        , MapReduceParams.MAPREDUCE_PROCESS_USER_NAME
        , MapReduceParams.MAPREDUCE_PROCESS_GROUP_NAME
        , MapReduceParams.MAPREDUCE_PROCESS_USER_HOME_DIR
        , MapReduceParams.TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT
        , MapReduceParams.MAPREDUCE_SERVICE_CONFIG_SAFETY_VALVE
        , MapReduceParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE
        , MapReduceParams.MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE
        , MapReduceParams.MAPREDUCE_HADOOP_POLICY_SAFETY_VALVE
        , MapReduceParams.MAPRED_CATCH_EVENTS
        , MapReduceParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME
        , MapReduceParams.MAPREDUCE_USER_TO_IMPERSONATE
        , SecurityParams.SECURE_WEB_UI
        , HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION
        , HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD
        , HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD
        , HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION
        , HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD
        , HadoopSSLParams.MR1_SSL_SERVER_SAFETY_VALVE
        , HadoopSSLParams.MR1_SSL_CLIENT_SAFETY_VALVE
        , MapReduceParams.MAPRED_EVENT_RETRY_FREQUENCY
        , MapReduceParams.MAPREDUCE_JOB_COUNTERS_LIMIT
        , MapReduceParams.MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT
        , MonitoringParams.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED
        , MonitoringParams.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED
        , MonitoringParams.MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW
        , MonitoringParams.MAPREDUCE_JOBTRACKER_ACTIVATION_STARTUP_TOLERANCE_SECONDS
        , MonitoringParams.ACTIVITYMONITOR_ACTIVITY_DURATION_RULES
        , MonitoringParams.ACTIVITYMONITOR_ACTIVITY_FAILURE_ALERT
        , MonitoringParams.ACTIVITYMONITOR_ACTIVITY_SLOW_ALERT
    );

}
