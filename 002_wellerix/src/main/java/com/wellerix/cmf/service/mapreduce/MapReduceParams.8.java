package com.wellerix.cmf.service.mapreduce;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;
import java.util.Set;

public class MapReduceParams {
  /**
   * 1 * 1024 * 1024 is int arithmetic and fits. The trailing L widens the last multiply to long,
   * giving 1 GiB (1073741824) as the default heap.
   */
  public static final NumericParamSpec TASK_TRACKER_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec("TaskTracker", "task_tracker_java_heapsize", 1 * 1024 * 1024 * 1024L);
  /**
   * 509 is 0775 in octal, which allows group write and world read/execute on the log directory.
   * The cast is needed because defaultValue returns the generic builder type, which has no mode().
   */
  public static final PathParamSpec TASK_TRACKER_LOG_DIR = ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("TaskTracker", "tasktracker_log_dir")
      .defaultValue("/var/log/hadoop-0.20-mapreduce")).mode(509)
      .build();

  public static final ParamSpec<String> TASKTRACKER_CONFIG_SAFETY_VALVE =
    CommonParamSpecs.roleTypeSafetyValve(MapReduceServiceHandler.RoleNames.TASKTRACKER,
        "tasktracker_config_safety_valve", "mapred-site.xml");

  /**
   * The literal "MAPREDUCE" and the JobTracker role set are shared by the three thrift specs
   * below. Changing one without the others splits their scope.
   */
  public static final
  NumericParamSpec JOBTRACKER_DFS_THRIFT_THREADS_MAX =
      CommonParamSpecs.dfsThriftThreadsMax("the Jobtracker",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER), "MAPREDUCE");
  
  public static
  final NumericParamSpec JOBTRACKER_DFS_THRIFT_THREADS_MIN =
    CommonParamSpecs.dfsThriftThreadsMin("the Jobtracker",
        ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER), "MAPREDUCE");

  public static
  final NumericParamSpec JOBTRACKER_DFS_THRIFT_TIMEOUT =
    CommonParamSpecs.dfsThriftTimeout("the Jobtracker",
        ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER), "MAPREDUCE");

  public static final NumericParamSpec JOBTRACKER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("Jobtracker", "jobtracker_java_heapsize", 1 * 1024 * 1024 * 1024L);

  /**
   * Shares the TaskTracker's default log directory and mode, so both roles on one host write to
   * the same path unless overridden.
   */
  public static final PathParamSpec JOBTRACKER_LOG_DIR =
      ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("JobTracker", "jobtracker_log_dir")
          .defaultValue("/var/log/hadoop-0.20-mapreduce")).mode(509)
          .build();

  /**
   * The role is given by name() here, while the safety valves take the enum itself.
   */
  public static final BooleanParamSpec JOB_TRACKER_BIND_WILDCARD =
      CommonParamSpecs.enableWildcard(MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), "job_tracker_bind_wildcard");

  public static final
  ParamSpec<String> JOBTRACKER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          "jobtracker_config_safety_valve",
          "mapred-site.xml");

  /**
   * This text goes into the hosts-allow file, not into mapred-site.xml.
   */
  public static final
  ParamSpec<String> JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          "jobtracker_hosts_allow_safety_valve",
          "mapred_hosts_allow.txt");

  /**
   * This text goes into the hosts-exclude file, not into mapred-site.xml.
   */
  public static final
  ParamSpec<String> JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          "jobtracker_hosts_exclude_safety_valve",
          "mapred_hosts_exclude.txt");

  /**
   * The defaults differ per role; keep JobTracker and TaskTracker whitelists paired with their own
   * defaults.
   */
  public static final LogEventWhitelistParamSpec JOBTRACKER_LOG_WHITELIST =
    MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.JOBTRACKER_DEFAULT);

  public static final LogEventWhitelistParamSpec TASKTRACKER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.TASKTRACKER_DEFAULT);

  /**
   * 256 * 1024 * 1024L is 268435456 bytes, or 256 MiB.
   */
  public static final NumericParamSpec FAILOVER_CONTROLLER_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec("Failover Controller", "failover_controller_java_heapsize", 256 * 1024 * 1024L);

  public static final StringParamSpec FAILOVER_CONTROLLER_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions("Failover Controller", "failover_controller_java_opts");

  /**
   * Same default directory and 0775 mode (509) as the other roles in this service.
   */
  public static final PathParamSpec FAILOVER_CONTROLLER_LOG_DIR =
      ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("Failover Controller", "failover_controller_log_dir")
          .defaultValue("/var/log/hadoop-0.20-mapreduce")).mode(509)
          .build();

  /**
   * The role type comes from the HDFS handler's role names, while the target file is
   * mapred-site.xml.
   */
  public static final ParamSpec<String> FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE =
    CommonParamSpecs.roleTypeSafetyValve(HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER,
        "fc_config_safety_valve", "mapred-site.xml");

  /**
   * Guava's ImmutableSet throws on null elements. Static fields initialize in textual order, so
   * every spec listed here must already be initialized, or class loading fails. Duplicates
   * collapse to one entry, and iteration keeps insertion order.
   */
  public static final Set<ParamSpec<?>> JOBTRACKER_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(JOB_TRACKER_BIND_WILDCARD,
          JOB_TRACKER_ID,
          JOB_TRACKER_NAME,
          JOB_TRACKER_PORT,
          HA_JOB_TRACKER_PORT,
          JOBTRACKER_MAPRED_LOCAL_DIR_LIST,
          HADOOP_JOB_HISTORY_DIR,
          MAPRED_JOB_TRACKER_HISTORY_COMPLETED_DIR,
          MAPRED_JOBTRACKER_MAXTASKS_PER_JOB,
          MAPRED_JOBTRACKER_RESTART_RECOVER,
          MAPRED_JOBTRACKER_TASKSCHEDULER,
          MAPRED_FAIRSCHEDULER_ALLOCATION,
          MAPRED_FAIRSCHEDULER_POOLNAMEPROPERTY,
          MAPRED_FAIRSCHEDULER_WEIGHTADJUSTER,
          MAPRED_FAIRSCHEDULER_ASSIGNMULTIPLE,
          MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS,
          MAPRED_FAIRSCHEDULER_PREEMPTION,
          MAPRED_CAPACITY_SCHEDULER_CONFIG,
          MAPRED_JOB_TRACKER_HANDLER_COUNT,
          MAPRED_ACLS_ENABLED,
          MAPRED_QUEUE_ACLS,
          MAPRED_QUEUE_NAMES_LIST,
          MAPRED_JOBTRACKER_PLUGINS_LIST,
          MAPRED_JOBHISTORY_MAXAGE_MS,
          MAPRED_JOBHISTORY_CLEANER_INTERVAL,
          MAPRED_CLIENT_FAILOVER_MAX_ATTEMPTS,
          MAPRED_CLIENT_FAILOVER_SLEEP_BASE,
          MAPRED_CLIENT_FAILOVER_SLEEP_MAX,
          MAPRED_CLIENT_FAILOVER_CONNECTION_RETRIES,
          MAPRED_CLIENT_FAILOVER_CONNECTION_RETIRES_ON_TIMEOUT,
          HUE_JOBTRACKER_PLUGIN,
          JOBTRACKER_DFS_THRIFT_THREADS_MAX,
          JOBTRACKER_DFS_THRIFT_THREADS_MIN,
          JOBTRACKER_DFS_THRIFT_TIMEOUT,
          MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT,
          MAPRED_JOBTRACKER_RETIREJOB_INTERVAL,
          MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR,
          MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE,
          MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS,
          MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR,
          MAPRED_JOBTRACKER_COMPLETEUSERJOBS_MAXIMUM,
          MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE,
          MAPRED_USER_JOBCONF_LIMIT,
          MAPRED_JOB_TRACKER_HTTP_HOST,
          MAPRED_JOB_TRACKER_HTTP_PORT,
          JOBTRACKER_JAVA_HEAPSIZE,
          JOBTRACKER_JAVA_OPTS,
          JOBTRACKER_LOG_DIR,
          JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE,
          JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE,
          HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL,
          CommonParamSpecs.hadoopMetricsClass(),
          CommonParamSpecs.hadoopMetricsDir(),
          CommonParamSpecs.hadoopMetricsGangliaServers(),
          CommonParamSpecs.hadoopMetricsPeriod(),
          CommonParamSpecs.hadoopMetricsSafetyValve(),
          MAPRED_HOSTS_DECOMMISSION,
          JOBTRACKER_CONFIG_SAFETY_VALVE,
          JOBTRACKER_LOG_WHITELIST,
          WEBINTERFACE_PRIVATE_ACTIONS,
          MonitoringParams.JOBTRACKER_STARTUP_TOLERANCE
      )
      .build();

  /**
   * The same static-order and non-null rule applies. The hadoopMetrics* specs also appear in the
   * JobTracker set; each call's result is added here independently.
   */
  public static final Set<ParamSpec<?>> TASK_TRACKER_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(TASKTRACKER_MAPRED_LOCAL_DIR_LIST,
          TASKTRACKER_INSTRUMENTATION,
          TASK_TRACKER_JETTY_HOST,
          TASK_TRACKER_JETTY_PORT,
          TASK_TRACKER_HTTP_ADDRESS,
          TASK_TRACKER_HTTP_PORT,
          CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_BASE,
          CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP,
          CLIENT_OVERRIDE_MAPRED_CHILD_ULIMIT,
          CLIENT_OVERRIDE_MAPRED_MAP_TASK_JAVA_OPTS,
          CLIENT_OVERRIDE_MAPRED_MAP_TASK_MAX_HEAP,
          CLIENT_OVERRIDE_MAPRED_MAP_TASK_ULIMIT,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_JAVA_OPTS,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_MAX_HEAP,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_ULIMIT,
          CLIENT_OVERRIDE_MAPRED_JOB_REUSE_JVM_NUM_TASKS,
          CLIENT_OVERRIDE_IO_SORT_FACTOR,
          CLIENT_OVERRIDE_IO_SORT_MB,
          CLIENT_OVERRIDE_IO_SORT_RECORD_PERCENT,
          CLIENT_OVERRIDE_IO_SORT_SPILL_PERCENT,
          CLIENT_OVERRIDE_MAPRED_REDUCE_PARALLEL_COPIES,
          CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS,
          CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_CODEC,
          CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_TYPE,
          CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT,
          CLIENT_OVERRIDE_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC,
          CLIENT_OVERRIDE_IO_COMPRESSION_CODECS,
          CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_OVERRIDE_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS,
          CLIENT_OVERRIDE_MAPRED_SUBMIT_REPLICATION,
          CLIENT_OVERRIDE_MAPRED_USERLOG_RETAIN_HOURS,
          MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM,
          MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM,
          TASKTRACKER_HTTP_THREADS,
          TASK_TRACKER_JAVA_HEAPSIZE,
          TASKTRACKER_JAVA_OPTS,
          TASK_TRACKER_LOG_DIR,
          TASKTRACKER_TASKCONTROLLER_GROUP,
          TASKTRACKER_BANNED_USERS,
          TASKTRACKER_MIN_USER_ID,
          MAPRED_HEALTHCHECKER_SCRIPT_PATH,
          MAPRED_HEALTHCHECKER_SCRIPT_ARGS,
          TASKCONTROLLER_CONFIG_SAFETY_VALVE,
          CommonParamSpecs.hadoopMetricsClass(),
          CommonParamSpecs.hadoopMetricsDir(),
          CommonParamSpecs.hadoopMetricsGangliaServers(),
          CommonParamSpecs.hadoopMetricsPeriod(),
          CommonParamSpecs.hadoopMetricsSafetyValve(),
          TASKTRACKER_CONFIG_SAFETY_VALVE,
          TASKTRACKER_LOG_WHITELIST,
          MonitoringParams.TASKTRACKER_BLACKLISTED_HEALTH_ENABLED,
          MonitoringParams.TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED,
          MonitoringParams.TASKTRACKER_CONNECTIVITY_TOLERANCE
      )
      .build();

  /**
   * Same static-order and non-null rule as the other role sets.
   */
  public static final Set<ParamSpec<?>> FAILOVER_CONTROLLER_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(FAILOVER_CONTROLLER_PORT,
          FAILOVER_CONTROLLER_HEAPSIZE,
          FAILOVER_CONTROLLER_JAVA_OPTS,
          FAILOVER_CONTROLLER_LOG_DIR,
          FAILOVER_CONTROLLER_LOG_WHITELIST,
          FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE
      )
      .build();

  /**
   * Client settings; the same static-order and non-null rule applies.
   */
  public static final Set<ParamSpec<?>> CLIENT_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(CLIENT_MAPRED_TASK_TIMEOUT,
          CLIENT_MAPRED_SUBMIT_REPLICATION,
          CLIENT_MAPRED_REDUCE_TASKS,
          CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE,
          CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP,
          CLIENT_MAPRED_CHILD_ULIMIT,
          CLIENT_MAPRED_MAP_TASK_JAVA_OPTS,
          CLIENT_MAPRED_MAP_TASK_MAX_HEAP,
          CLIENT_MAPRED_MAP_TASK_ULIMIT,
          CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS,
          CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP,
          CLIENT_MAPRED_REDUCE_TASK_ULIMIT,
          CLIENT_MAPRED_JOB_REUSE_JVM_NUM_TASKS,
          CLIENT_IO_SORT_FACTOR,
          CLIENT_IO_SORT_MB,
          CLIENT_IO_SORT_RECORD_PERCENT,
          CLIENT_IO_SORT_SPILL_PERCENT,
          CLIENT_MAPRED_REDUCE_PARALLEL_COPIES,
          CLIENT_MAPRED_OUTPUT_COMPRESS,
          CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC,
          CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE,
          CLIENT_MAPRED_COMPRESS_MAP_OUTPUT,
          CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC,
          CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL,
          CLIENT_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS,
          CLIENT_MAPRED_USERLOG_RETAIN_HOURS,
          MAPREDUCE_CLIENT_CONFIG_PRIORITY,
          MAPREDUCE_CLIENT_CONFIG_ROOT,
          MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE,
          MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS,
          MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
          MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE
      )
      .build();

  /**
   * Estimates memory used by task slots for a MemoryParamSpec. The estimate is derived from a slot
   * count and a heap size, not from a stored memory value.
   */
  private static class TasksConsumption implements MemoryParamSpec.ConsumptionFunction {
    @Override
    public Long getConsumption(MemoryParamSpec ps, DbRole role)
        throws ParamParseException {
      // Memory of the task slots: number of slots times the gateway's
      // child task heap, converted from Java heap to RAM.

      DbService mr = role.getService();
      // The service version is passed to both extractions, so each value is parsed by the rules of
      // the version the service runs.
      Release version = mr.getServiceVersion();
      // Only the base config group of the gateway role type is consulted. Other gateway groups are
      // ignored.
      DbRoleConfigGroup gwGroup =
          mr.getBaseRoleConfigGroup(MapReduceServiceHandler.RoleNames.GATEWAY.name());
      // The spec passed in holds a slot count, not a memory size. The count is read from this
      // role's own configs.
      long numSlots =
          ps.extractFromStringMap(role.getConfigsMap(), version);
      // The child heap comes from the gateway's base group, not from this role. A per-role
      // override of the client heap therefore has no effect here.
      long mrChildHeap =
          CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.extractFromStringMap(
              mr.getServiceConfigsMap(gwGroup), version);

      // Slots times per-task heap gives the Java heap all tasks on this role may hold at once. For
      // example, 8 slots with a 1 GiB child heap is 8 GiB of heap, which is then converted to RAM.
      return HostResources.convertJavaHeapToRam(numSlots * mrChildHeap);
    }
  }

}
