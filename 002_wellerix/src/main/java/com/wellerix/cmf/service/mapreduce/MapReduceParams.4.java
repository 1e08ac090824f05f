package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ParamSpecNameProxy;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

public class MapReduceParams {

  // ========== JOBTRACKER CONFIGS ==========

  public static final ParamSpec<String> HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.hadoop_rpc_socket_factory_class_job_submission_protocol")
          .templateName("hadoop_rpc_socket_factory_class_job_submission_protocol")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOBTRACKER))
          .supportedVersions("hadoop.rpc.socket.factory.class.JobSubmissionProtocol")
          .defaultValue("")
          .displayGroupKey("config.mapreduce.classes.display_group")
          .build();

  /**
   * This and TASKTRACKER_CONFIG_SAFETY_VALVE both target mapred-site.xml but are scoped to
   * different role types, so each role gets only its own additions.
   */
  public static final ParamSpec<String> JOBTRACKER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.JOBTRACKER, "jobtracker_config_safety_valve", "mapred-site.xml");

  public static final ParamSpec<String> JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.JOBTRACKER, "jobtracker_hosts_allow_safety_valve",
          "mapred_hosts_allow.txt");

  public static final ParamSpec<String> JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.JOBTRACKER, "jobtracker_hosts_exclude_safety_valve",
          "mapred_hosts_exclude.txt");

  // ========== TASK TRACKER CONFIGS ==========

  public static final NumericParamSpec TASK_TRACKER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("TaskTracker", "task_tracker_java_heapsize", 1024L * 1024L * 1024L);

  /**
   * The range map picks GC flags by release. CDH4.0.0 up to but not including CDH6.3.0 gets
   * explicit CMS flags; from CDH6.3.0 on the value is a template placeholder, so the ranges must
   * not overlap or leave a gap.
   */
  public static final StringParamSpec TASKTRACKER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("TaskTracker", "tasktracker_java_opts", ImmutableRangeMap.
              <Release, String>builder()
              .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70" +
                      " -XX:+CMSParallelRemarkEnabled")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
              .build());

  public static final PathParamSpec TASK_TRACKER_LOG_DIR =
      CommonParamSpecs.logDirBuilder("TaskTracker", "tasktracker_log_dir")
          .defaultValue("/var/log/hadoop-0.20-mapreduce")
          .mode(0775)
          .build();

  /**
   * At least one and at most 128 local directories are required; a TaskTracker cannot be emitted
   * with an empty list.
   */
  public static final PathListParamSpec TASKTRACKER_MAPRED_LOCAL_DIR_LIST =
      PathListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.tasktracker_mapred_local_dir_list")
          .templateName("tasktracker_mapred_local_dir_list")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.local.dir")
          .required(true)
          .minLen(1)
          .maxLen(128)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  public static final StringParamSpec TASKTRACKER_TASKCONTROLLER_GROUP =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.taskcontroller_group")
          .templateName("taskcontroller_group")
          .supportedVersions("mapreduce.tasktracker.group")
          .defaultValue("mapred")
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();

  public static final StringListParamSpec TASKTRACKER_BANNED_USERS =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.taskcontroller_banned_users")
          .templateName("taskcontroller_banned_users")
          .supportedVersions("banned.users")
          .defaultValue(ImmutableList.of("mapred", "hdfs", "bin"))
          .maxLen(8 * 1024)
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();

  /**
   * Kept within 0 to 65535; the default of 1000 applies only when Kerberos is in use, like the
   * other task controller settings.
   */
  public static final NumericParamSpec TASKTRACKER_MIN_USER_ID =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.taskcontroller_min_user_id")
          .templateName("taskcontroller_min_user_id")
          .supportedVersions("min.user.id")
          .defaultValue(1000L)
          .min(0L)
          .max(65535L)
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();


  /**
   * Unlike the other safety valves this one is tied to the Kerberos feature and an extra config
   * group name, so it only takes effect in secure setups.
   */
  public static final ParamSpec<String> TASKCONTROLLER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.TASKTRACKER, "taskcontroller_config_safety_valve", "taskcontroller.cfg",
      ProductState.Feature.KERBEROS, "AUTH_SERVICE_CONFIG");

  /**
   * Only these two classes are accepted. The Cmon class is also passed as a description argument
   * so the jetty host and port texts can refer to it.
   */
  public static final ParamSpec<String> TASKTRACKER_INSTRUMENTATION =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation")
          .templateName("mapred_tasktracker_instrumentation")
          .supportedVersions("mapred.tasktracker.instrumentation")
          .descriptionKey("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation.description")
          .descriptionArguments("org.apache.hadoop.mapred.TaskTrackerCmonInst")
          .defaultValue("org.apache.hadoop.mapred.TaskTrackerMetricsInst")
          .validValues(ImmutableSet.of(
              "org.apache.hadoop.mapred.TaskTrackerCmonInst",
              "org.apache.hadoop.mapred.TaskTrackerMetricsInst"))
          .displayGroupKey("config.mapreduce.classes.display_group")
          .build();

  /**
   * The description references the instrumentation param by name through a proxy, so this spec
   * must be declared after TASKTRACKER_INSTRUMENTATION or the static field would still be null.
   */
  public static final ParamSpec<String> TASK_TRACKER_JETTY_HOST =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation_cmon_jettyhost")
          .templateName("mapred_tasktracker_instrumentation_cmon_jettyhost")
          .supportedVersions("mapred.tasktracker.instrumentation.cmon.jettyhost")
          .descriptionArguments(new ParamSpecNameProxy(TASKTRACKER_INSTRUMENTATION), "org.apache.hadoop" +
              ".mapred" +
              ".TaskTrackerCmonInst")
          .defaultValue("127.0.0.1")
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * Like the jetty host, it depends on TASKTRACKER_INSTRUMENTATION being initialized first.
   */
  public static final PortNumberParamSpec TASK_TRACKER_JETTY_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation_cmon_jettyport")
          .templateName("mapred_tasktracker_instrumentation_cmon_jettyport")
          .supportedVersions("mapred.tasktracker.instrumentation.cmon.jettyport")
          .descriptionArguments(new ParamSpecNameProxy(TASKTRACKER_INSTRUMENTATION),
              "org.apache.hadoop.mapred.TaskTrackerCmonInst")
          .defaultValue(4867L)
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * Has no supportedVersions entry of its own; it pairs with TASK_TRACKER_HTTP_PORT, which carries
   * the mapred.task.tracker.http.address key.
   */
  public static final StringParamSpec TASK_TRACKER_HTTP_ADDRESS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.task_tracker_http_address")
          .templateName("task_tracker_http_address")
          .defaultValue("0.0.0.0")
          .displayGroupKey("config.common.ports.display_group")
          .build();

  public static final PortNumberParamSpec TASK_TRACKER_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.mapreduce.tasktracker.task_tracker_http_port")
          .templateName("task_tracker_http_port")
          .supportedVersions("mapred.task.tracker.http.address")
          .defaultValue(50060L)
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * A MemoryParamSpec, not a plain number, so the resource wizard can size slots from host memory.
   * Units are NONE because the value is a count of slots; the memory cost comes from
   * TasksConsumption.
   */
  public static final MemoryParamSpec MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM =
      MemoryParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_map_tasks_maximum")
          .templateName("mapred_tasktracker_map_tasks_maximum")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.tasktracker.map.tasks.maximum")
          .defaultValue(2L)
          .min(0L)
          .max(64L)
          .displayGroupKey("config.common.rm.display_group")
          .scaleFactor(1.3)
          .consumptionFunction(new TasksConsumption())
          .autoConfigWizard(AutoConfigWizard.RM)
          .units(ParamUnits.NONE)
          .build();

  /**
   * Same sizing rules as the map slot maximum. Map and reduce slots are costed separately, so a
   * host's total task memory is the sum of both consumptions.
   */
  public static final MemoryParamSpec MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM =
      MemoryParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_reduce_tasks_maximum")
          .templateName("mapred_tasktracker_reduce_tasks_maximum")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.tasktracker.reduce.tasks.maximum")
          .defaultValue(2L)
          .min(0L)
          .max(64L)
          .displayGroupKey("config.common.rm.display_group")
          .scaleFactor(1.3)
          .consumptionFunction(new TasksConsumption())
          .autoConfigWizard(AutoConfigWizard.RM)
          .units(ParamUnits.NONE)
          .build();

  // Memory use of a role: its task slots times the gateway's child task heap, converted to RAM.
  private static class TasksConsumption implements MemoryParamSpec.ConsumptionFunction {
    /**
     * Shared by both map and reduce slot maximums; the MemoryParamSpec passed in decides which
     * slot count is read.
     */
    @Override
    public Long getConsumption(MemoryParamSpec ps, DbRole role) throws ParamParseException {
      DbService mr = role.getService();
      Release version = mr.getServiceVersion();
      // The gateway base group is looked up by role type name; the child heap setting lives on the
      // client side, not on the TaskTracker.
      DbRoleConfigGroup gwGroup = mr.getBaseRoleConfigGroup(RoleNames.GATEWAY.name());
      long numSlots = ps.extractFromStringMap(role.getConfigsMap(), version);
      // Slot count comes from this role's own config, so a role-level override of the maximum
      // changes its consumption.
      long mrChildHeap = CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.extractFromStringMap(mr.getServiceConfigsMap
          (gwGroup), version);
      // Total heap is slots times per-task heap before conversion. For example, 2 slots at 1 GiB
      // each give 2 GiB of heap, which is then turned into a RAM figure.
      return HostResources.convertJavaHeapToRam(numSlots * mrChildHeap);
    }
  }

  public static final BooleanParamSpec TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT =
      CommonParamSpecs.hdfsShortCircuit(RoleNames.TASKTRACKER, false);

  /**
   * An empty default means no health check script is configured. The path is not treated as a
   * monitored directory.
   */
  public static final PathParamSpec MAPRED_HEALTHCHECKER_SCRIPT_PATH =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_path")
          .templateName("mapred_healthchecker_script_path")
          .defaultValue("")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.healthChecker.script.path")
          .displayGroupKey("config.common.advanced.display_group")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .isMonitoredDirectory(false)
          .build();

  public static final StringListParamSpec MAPRED_HEALTHCHECKER_SCRIPT_ARGS =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_args")
          .templateName("mapred_healthchecker_script_args")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.healthChecker.script.args")
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(ImmutableList.<String>of())
          .maxLen(8 * 1024)
          .build();

  // Configuration parameters for http service of mapreduce
  public static final ParamSpec<Long> TASKTRACKER_HTTP_THREADS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.tasktracker_http_threads")
          .templateName("tasktracker_http_threads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("tasktracker.http.threads")
          .defaultValue(80L)
          .min(1L)
          .max(1024L)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  // ========================= ---------------- ===========================
  // ---------------- MapReduce service-level configuration params  -----------------------------
  // ========================= ---------------- ===========================

  // ========== KERBEROS CONFIGS ==========

  public static final StringParamSpec HUE_KERBEROS_PRINCIPAL_SHORT_NAME =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.hue_kerberos_principal_shortname")
          .templateName("hue_kerberos_principal_shortname")
          .supportedVersions("hue.kerberos.principal.shortname")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOBTRACKER))
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();

  // The user that MapReduce impersonates
  public static final UserParamSpec MAPREDUCE_USER_TO_IMPERSONATE =
      UserParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.security.mr_user_to_impersonate")
          .templateName("mr_user_to_impersonate")
          .hidden(true)
          .displayGroupKey("config.common.security.display_group")
          .build();

  public static final ParamSpec<String> TASKTRACKER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.TASKTRACKER, "tasktracker_config_safety_valve", "mapred-site.xml");

  /**
   * The three Thrift settings share the same role scope and service label and should be changed
   * together.
   */
  public static final NumericParamSpec JOBTRACKER_DFS_THRIFT_THREADS_MAX =
      CommonParamSpecs.dfsThriftThreadsMax("the Jobtracker", ImmutableSet.of(RoleNames.JOBTRACKER), "MAPREDUCE");
  public static final NumericParamSpec JOBTRACKER_DFS_THRIFT_THREADS_MIN =
      CommonParamSpecs.dfsThriftThreadsMin("the Jobtracker", ImmutableSet.of(RoleNames.JOBTRACKER), "MAPREDUCE");
  public static final NumericParamSpec JOBTRACKER_DFS_THRIFT_TIMEOUT =
      CommonParamSpecs.dfsThriftTimeout("the Jobtracker", ImmutableSet.of(RoleNames.JOBTRACKER), "MAPREDUCE");

  public static final BooleanParamSpec MAPRED_CATCH_EVENTS = MonitoringParams.enableEventCaptureParamSpec();

}
