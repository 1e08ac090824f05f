package com.wellerix.cmf.service.yarn;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.collect.ImmutableSet;
import java.util.Set;

/**
 * YARN parameter factory.
 */
public final class YarnParams {

  /**
   * The whitelist starts from the ResourceManager defaults; NM_LOG_WHITELIST takes the NodeManager
   * defaults instead. Each must stay in its role's parameter set below, or that role loses the
   * setting.
   */
  public static final LogEventWhitelistParamSpec RM_LOG_WHITELIST =
      MonitoringParams
          .logEventWhitelist(LogEventWhitelistDefaults.RESOURCEMANAGER_DEFAULT);
  /**
   * NodeManager counterpart of RM_LOG_WHITELIST, listed in NODE_MANAGER_PARAMS.
   */
  public static final LogEventWhitelistParamSpec NM_LOG_WHITELIST =
      MonitoringParams
          .logEventWhitelist(LogEventWhitelistDefaults.NODEMANAGER_DEFAULT);

  /**
   * Required and hidden, so the value has to be filled in without the user entering it; a role
   * left without it does not pass as configured.
   */
  public static final StringParamSpec RM_ID = StringParamSpec.builder()
      .templateName("rm_id").i18nKeyPrefix("config.yarn.rm_id").required(true)
      .hidden(true).build();

  /**
   * ResourceManager address (at the Clients).
   */
  public static final PortNumberParamSpec RM_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("yarn.resourcemanager.address")
      .defaultValue(8032L).build();

  /**
   * ResourceManager scheduler port.
   */
  public static final PortNumberParamSpec RM_SCHEDULER_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.scheduler.address").defaultValue(8030L)
      .build();

  /**
   * RM admin port.
   */
  public static final PortNumberParamSpec RM_ADMIN_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.admin.address").defaultValue(8033L).build();

  /**
   * Java heap size, in bytes.
   */
  public static final NumericParamSpec RM_JAVA_HEAPSIZE = CommonParamSpecs
      .javaHeapSizeParamSpec("ResourceManager",
          "resource_manager_java_heapsize", 1024L * 1024 * 1024);

  /**
   * ResourceManager log directory.
   */
  public static final PathParamSpec RM_LOG_DIR = CommonParamSpecs
      .hadoopLogDirectory("ResourceManager", "resource_manager_log_dir",
          "/var/log/hadoop-yarn", 0775);

  /**
   * Whether the ResourceManager should bind to the wildcard address.
   */
  public static final BooleanParamSpec RM_BIND_WILDCARD = CommonParamSpecs
      .enableWildcard(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(),
          "yarn_rm_bind_wildcard");

  /**
   * Text in this field goes into the ResourceManager's yarn-site.xml; the file name passed here
   * has to match the generated file's name, or the snippet lands elsewhere.
   */
  public static final ParamSpec<String> RM_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "resourcemanager_config_safety_valve",
          "yarn-site.xml");

  /**
   * Same mechanism as the yarn-site valve, but aimed at the ResourceManager's copy of
   * mapred-site.xml.
   */
  public static final ParamSpec<String> RM_MAPRED_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "resourcemanager_mapred_safety_valve",
          "mapred-site.xml");

  /**
   * Contents are placed in nodes_allow.txt, the include list of NodeManager hosts.
   * RM_HOSTS_EXCLUDE_SAFETY_VALVE is handled the same way for the exclude file.
   */
  public static final ParamSpec<String> RM_HOSTS_ALLOW_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "rm_hosts_allow_safety_valve", "nodes_allow.txt");

  /**
   * Contents are placed in nodes_exclude.txt. A host listed here is refused even if the allow file
   * names it.
   */
  public static final ParamSpec<String> RM_HOSTS_EXCLUDE_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
          "rm_hosts_exclude_safety_valve", "nodes_exclude.txt");

  /**
   * The set of resource manager parameters.
   */
  public static final Set<ParamSpec<?>> RESOURCE_MANAGER_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(RM_ID, RM_PORT, RM_SCHEDULER_PORT,
          RM_RESOURCE_TRACKER_PORT, RM_ADMIN_PORT, RM_WEBAPP_HTTP_PORT,
          RM_WEBAPP_HTTPS_PORT, RM_JAVA_HEAPSIZE, RM_JAVA_OPTS, RM_LOG_DIR,
          RM_HOSTS_EXCLUDE, RM_CLIENT_THREAD_COUNT, RM_SCHEDULER_THREAD_COUNT,
          RM_ADMIN_CLIENT_THREAD_COUNT, RM_SCHEDULER_MEMORY_MIN,
          RM_SCHEDULER_MEMORY_INC, RM_SCHEDULER_MEMORY_MAX,
          RM_SCHEDULER_VCORES_MIN, RM_SCHEDULER_VCORES_INC,
          RM_SCHEDULER_VCORES_MAX, RM_AM_LIVENESS_INTERVAL,
          RM_AM_LIVENESS_EXPIRY_INTERVAL, RM_AM_MAX_RETRIES,
          RM_CONTAINER_LIVENESS_INTERVAL, RM_NM_LIVENESS_INTERVAL,
          RM_NM_LIVENESS_EXPIRY_INTERVAL,
          RM_RESOURCE_TRACKER_CLIENT_THREAD_COUNT, RM_SCHEDULER_CLASS,
          RM_RESOURCE_CALCULATOR, RM_CAPACITY_SCHEDULER_CONFIG,
          // FairScheduler params
          RM_FAIR_SCHEDULER_SAFETY_VALVE,
          RM_FAIR_USER_AS_DEFAULT_QUEUE,
          RM_FAIR_PREEMPTION, RM_FAIR_PREEMPTION_UTILIZATION_THRESHOLD,
          RM_FAIR_SIZED_BASED_WEIGHT,
          RM_FAIR_ASSIGN_MULTIPLE, RM_FAIR_DYNAMIC_MAX_ASSIGN,
          RM_FAIR_MAX_ASSIGN, RM_FAIR_ENABLE_CONTINUOUS_SCHEDULING,
          RM_FAIR_LOCALITY_DELAY_NODE,
          RM_FAIR_LOCALITY_DELAY_RACK, RM_FAIR_LOCALITY_THRESHOLD_NODE,
          RM_FAIR_LOCALITY_THRESHOLD_RACK,
          // End of FairScheduler params
          RM_MAX_COMPLETED_APPS, RM_RECOVER_ENABLED, RM_ZK_TIMEOUT_MS,
          RM_BIND_WILDCARD, RM_PROXY_USER_PRIVILEGES_ENABLED,
          RM_CONFIG_SAFETY_VALVE, RM_MAPRED_SAFETY_VALVE,
          RM_HOSTS_ALLOW_SAFETY_VALVE, RM_HOSTS_EXCLUDE_SAFETY_VALVE,
          MonitoringParams.RESOURCEMANAGER_STARTUP_TOLERANCE,
          RM_LOG_WHITELIST,
          CommonParamSpecs.hadoopMetrics2SafetyValve(null));

  /**
   * Java heap size, in bytes.
   */
  public static final NumericParamSpec NM_JAVA_HEAPSIZE = CommonParamSpecs
      .javaHeapSizeParamSpec("NodeManager", "node_manager_java_heapsize",
          1024L * 1024 * 1024);

  /**
   * NodeManager log directory.
   */
  public static final PathParamSpec NM_LOG_DIR = CommonParamSpecs
      .hadoopLogDirectory("NodeManager", "node_manager_log_dir",
          "/var/log/hadoop-yarn", 0775);

  /**
   * NodeManager copy of the yarn-site.xml valve. It is a separate spec from the ResourceManager
   * one, so each role type is set on its own.
   */
  public static final ParamSpec<String> NM_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.NODEMANAGER,
          "nodemanager_config_safety_valve",
          "yarn-site.xml");

  /**
   * NodeManager copy of the mapred-site.xml valve, for example for shuffle settings the
   * NodeManager reads.
   */
  public static final ParamSpec<String> NM_MAPRED_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          YarnServiceHandler.RoleNames.NODEMANAGER,
          "nodemanager_mapred_safety_valve",
          "mapred-site.xml");

  /**
   * The set of node manager parameters.
   */
  public static final Set<ParamSpec<?>> NODE_MANAGER_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(NM_WEBAPP_HTTP_PORT, NM_WEBAPP_HTTPS_PORT,
          NM_MR_AUX_SERVICE, NM_LOCAL_DIRS, NM_LOG_DIRS,
          NM_RECOVERY_ENABLED, NM_RECOVERY_SUPERVISED, NM_RECOVERY_DIR,
          NM_PORT, NM_JAVA_HEAPSIZE, NM_JAVA_OPTS, NM_LOG_DIR, NM_ADMIN_ENV,
          NM_ENV_WHITELIST,
          NM_CONTAINER_MANAGER_THREAD_COUNT, NM_DELETE_THREAD_COUNT,
          NM_HEARTBEAT_INTERVAL,
          NM_LOCALIZER_PORT, NM_LOCALIZER_CACHE_CLEANUP_INTERVAL,
          NM_LOCALIZER_CACHE_TARGET_SIZE,
          NM_LOCALIZER_CLIENT_THREAD_COUNT, NM_LOCALIZER_FETCH_THREAD_COUNT,
          NM_LOCALIZER_LOG_RETAIN, NM_REMOTE_APP_LOG_DIR,
          NM_REMOTE_APP_LOG_DIR_SUFFIX,
          NM_LOG_AGGREGATION_ROLL_MONITOR_SECS,
          NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN, NM_LOG_AGGREGATION_POLICY,
          NM_CONTAINER_MEMORY, NM_VMEM_CHECK, NM_VMEM_PMEM_RATIO,
          NM_ENABLE_STRICT_CPU_USAGE, NM_PHYSICAL_CPU_LIMIT, NM_CONTAINER_VCORES,
          NM_DELETE_DEBUG_DELAY_SEC, NM_CONTAINER_EXECUTOR_GROUP, NM_MIN_USER_ID,
          NM_ALLOWED_SYSTEM_USERS, NM_BANNED_USERS,
          NM_MAPRED_SHUFFLE_MAX_THREADS, NM_MAPRED_SHUFFLE_MAX_CONNECTIONS,
          NM_MAPRED_SHUFFLE_CONNECTION_KEEP_ALIVE, NM_HEALTHCHECKER_SCRIPT_PATH,
          NM_HEALTHCHECKER_SCRIPT_ARGS,
          NM_CGROUPS_HIERARCHY, NM_CONFIG_SAFETY_VALVE, NM_MAPRED_SAFETY_VALVE,
          NM_LOG_WHITELIST,
          NM_DISK_HEALTHCHECKER_INTERVAL,
          NM_DISK_HEALTHCHECKER_MAX_DISK_UTILIZATION_PER_DISK_PERCENTAGE,
          NM_DISK_HEALTHCHECKER_MIN_FREE_SPACE_PER_DISK,
          NM_DISK_HEALTHCHECKER_MIN_HEALTHY_DISKS,
          NM_DISK_UTILIZATION_WATERMARK_LOW_PER_DISK_PERCENTAGE,
          NM_RESOURCE_ALLOCATIONS, NM_GPU_ENABLED,
          NM_GPU_PLUGIN_ALLOWED_DEVICES, NM_GPU_PLUGIN_DETECTOR_PATH,
          NM_FPGA_ENABLED, NM_FPGA_PLUGIN_TOOL_PATH,
          NM_FPGA_PLUGIN_ALLOWED_DEVICES, NM_FPGA_PLUGIN_DEVICE_LIST,
          NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER, NM_FPGA_PLUGIN_INITIALIZER_SCRIPT,
          DOCKER_ON_YARN_ENABLED, LINUX_ALLOWED_RUNTIMES,
          DOCKER_ALLOWED_CONTAINER_NETWORKS, DOCKER_DEFAULT_CONTAINER_NETWORK,
          DOCKER_HOST_PID_NAMESPACE_ALLOWED,
          DOCKER_PRIVILEGED_CONTAINERS_ALLOWED,
          DOCKER_DELAYED_REMOVAL_ALLOWED, SLEEP_DELAY_BEFORE_SIGKILL,
          DOCKER_PRIVILEGED_CONTAINERS_ACL, DOCKER_CAPABILITIES,
          DOCKER_USERREMAPPING_ALLOWED, DOCKER_USERREMAPPING_UID_THRESHOLD,
          DOCKER_USERREMAPPING_GID_THRESHOLD, DOCKER_DEFAULT_RO_MOUNTS,
          DOCKER_DEFAULT_RW_MOUNTS, DOCKER_DEFAULT_TMPFS_MOUNTS,
          DOCKER_BINARY_PATH, DOCKER_ALLOWED_DEVICES,
          DOCKER_ALLOWED_VOLUME_DRIVERS, DOCKER_NO_NEW_PRIVILEGES_ENABLED,
          DOCKER_ALLOWED_RO_MOUNTS, DOCKER_ALLOWED_RW_MOUNTS,
          DOCKER_TRUSTED_REGISTRIES, CommonParamSpecs.hadoopMetrics2SafetyValve(null),
          MonitoringParams.NODEMANAGER_CONNECTIVITY_HEALTH_ENABLED,
          MonitoringParams.NODEMANAGER_CONNECTIVITY_TOLERANCE,
          MonitoringParams.NODEMANAGER_HEALTH_CHECKER_HEALTH_ENABLED,
          LOG_CONTAINER_DEBUG_INFO);

  /**
   * Role type params for node manager.
   */
  public static final Set<ParamSpec<?>> NODEMANAGER_ROLETYPE_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
          NM_REMOTE_APP_LOG_DIR, NM_REMOTE_APP_LOG_DIR_SUFFIX,
          YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR,
          YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX,
          YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR,
          YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX,
          NM_BANNED_USERS);

  /**
   * Each constant's configValue is the fully qualified NodeManager policy class written into the
   * config, and descriptionKey is appended to "message.yarn.logaggregation.policy." to find its
   * label. Renaming a constant leaves the written class name alone, but a typo in configValue
   * yields a class the NodeManager cannot load.
   */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix =
      "message.yarn.logaggregation.policy.")
  public enum LogAggregationPolicy {
    /**
     * Only the ApplicationMaster container's logs are aggregated; logs of every other container
     * are not collected.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "am_only",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.AMOnlyLogAggregationPolicy")
    AM_ONLY,
    /**
     * Aggregates the ApplicationMaster's logs plus those of any container that failed, so failed
     * tasks stay debuggable without collecting every successful container.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "am_or_failed",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.AMOrFailedContainerLogAggregationPolicy")
    AM_OR_FAILED,
    /**
     * Every container's logs are aggregated; this collects the most data of all the policies.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "all",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.AllContainerLogAggregationPolicy")
    ALL,
    /**
     * Only failed containers are aggregated; unlike AM_OR_FAILED, a healthy ApplicationMaster's
     * logs are not kept.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "failed",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.FailedContainerLogAggregationPolicy")
    FAILED,
    /**
     * Widens FAILED to also cover killed containers, such as ones that were preempted or stopped
     * by the user.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "failed_or_killed",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.FailedOrKilledContainerLogAggregationPolicy")
    FAILED_OR_KILLED,
    /**
     * No container logs are aggregated, so once the local copies are removed, the logs are gone.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "none",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.NoneContainerLogAggregationPolicy")
    NONE,
    /**
     * A sampled subset of containers is aggregated; which ones is decided by the policy class at
     * runtime, not by anything set here.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "sample",
        configValue = "org.apache.hadoop.yarn.server.nodemanager" +
            ".containermanager.logaggregation.SampleContainerLogAggregationPolicy")
    SAMPLE
  }

}
