package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.Set;

public final class YarnParams {

  /**
   * The Ranger safety valves below read this value while they are being initialized. It therefore
   * has to be declared above them, or they would receive null.
   */
  public static final String HUMANIZED_SERVICE_NAME =
      Humanize.humanizeServiceType("YARN");

  public static final BooleanParamSpec YARN_ACL_ENABLED = BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.acl.enable")
      .defaultValue(true)
      .build();

  public static final BooleanParamSpec YARN_NODE_LABELS_ENABLED = BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.node-labels.enabled")
      .defaultValue(true)
      .build();

  public static final BooleanParamSpec YARN_CS_PREEMPTION_ENABLED = BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.resourcemanager.scheduler.monitor.enable")
      .defaultValue(true)
      .build();

  public static final StringParamSpec YARN_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("yarn");

  public static final StringParamSpec YARN_PROCESS_USER_NAME = CommonParamSpecs.processUserName(
      "yarn", "config.yarn.process.username");

  public static final StringParamSpec YARN_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName(
      "hadoop", "config.yarn.process.groupname");

  public static final PathParamSpec YARN_PROCESS_USER_HOME_DIR =
      CommonParamSpecs.processUserHomeDir("/var/lib/hadoop-yarn");

  public static final BooleanParamSpec YARN_CATCH_EVENTS =
      MonitoringParams.enableEventCaptureParamSpec();

  public static final NumericParamSpec YARN_EVENT_RETRY_FREQUENCY =
      MonitoringParams.logEventRetryFrequency();

  /**
   * "core-site.xml" safety valve for YARN.
   */
  public static final ParamSpec<String> SERVICE_CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN",
          "yarn_core_site_safety_valve", "core-site.xml", null);

  /**
   * The i18n key prefix and template name are set separately from the property passed to
   * supportedVersions. Renaming the property therefore does not change either of them. Values are
   * limited to 8192 characters, and the default is an empty list.
   */
  public static final StringListParamSpec NM_HEALTHCHECKER_SCRIPT_ARGS = StringListParamSpec
      .builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_args")
      .templateName("mapred_healthchecker_script_args")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .supportedVersions("yarn.nodemanager.health-checker.script.opts")
      .displayGroupKey("config.common.advanced.display_group").defaultValue(ImmutableList.<String>of())
      .maxLen(8192).build();

  /**
   * The default of 120000 ms is 2 minutes. The minimum is 0 and the maximum is Long.MAX_VALUE, so
   * any non-negative long is accepted.
   */
  public static final NumericParamSpec NM_DISK_HEALTHCHECKER_INTERVAL =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.disk-health-checker.interval-ms")
          .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
          .defaultValue(120000L).min(0L).max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).
          displayGroupKey("config.common.advanced.display_group").build();

  /**
   * This value is a fraction from 0.0 to 1.0, not a percentage, unlike the utilization settings
   * below. With the default 0.25 and 8 local disks, 0.25 * 8 = 2 disks must stay healthy.
   */
  public static final DoubleParamSpec NM_DISK_HEALTHCHECKER_MIN_HEALTHY_DISKS =
      DoubleParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.disk-health-checker.min-healthy-disks")
          .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
          .defaultValue(.25).min(0.0).max(1.0).units(ParamUnits.NONE)
          .displayGroupKey("config.common.advanced.display_group").build();

  /**
   * Zero is both the default and the minimum, so negative sizes are rejected. Values are in
   * megabytes. It applies only to versions in SERVICE_VERSIONS_SINCE_CDH5_2_0.
   */
  public static final NumericParamSpec NM_DISK_HEALTHCHECKER_MIN_FREE_SPACE_PER_DISK =
          NumericParamSpec.builder()
            .supportVersionsAndGenerateTemplateNames(
                "yarn.nodemanager.disk-health-checker.min-free-space-per-disk-mb",
                Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0)
            .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER).defaultValue(0L).min(0L)
            .max(Long.MAX_VALUE).units(ParamUnits.MEGABYTES).displayGroupKey("config.common.advanced.display_group")
            .build();

  /**
   * This is a percentage from 0 to 100. The default of 90.0 is far from the 0.0 to 1.0 scale of
   * the healthy-disk fraction above, so keep the two units apart when editing.
   */
  public static final DoubleParamSpec NM_DISK_HEALTHCHECKER_MAX_DISK_UTILIZATION_PER_DISK_PERCENTAGE =
          DoubleParamSpec.builder()
            .supportVersionsAndGenerateTemplateNames(
                "yarn.nodemanager.disk-health-checker.max-disk-utilization-per-disk-percentage",
                Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0)
            .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER).defaultValue(90.0).min(0.0)
            .max(100.0).units(ParamUnits.PERCENT).displayGroupKey("config.common.advanced.display_group")
            .build();

  /**
   * Unlike its neighbours, this spec sets no default value. It is also declared as
   * ParamSpec<Double> rather than DoubleParamSpec, so callers see only the generic type. It is
   * emitted only for versions in SERVICE_VERSIONS_SINCE_CDPDC7_0.
   */
  public static final ParamSpec<Double> NM_DISK_UTILIZATION_WATERMARK_LOW_PER_DISK_PERCENTAGE =
          DoubleParamSpec.builder()
            .supportVersionsAndGenerateTemplateNames(
                "yarn.nodemanager.disk-health-checker.disk-utilization-watermark-low-per-disk-percentage",
                Constants.SERVICE_VERSIONS_SINCE_CDPDC7_0)
            .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
            .min(0.0).max(100.0).units(ParamUnits.PERCENT).displayGroupKey("config.common.advanced.display_group")
            .build();

  /**
   * The regex calls for a single leading slash followed by one or more of the listed characters,
   * with no further slash. If the whole value must match, "/hadoop-yarn" passes, while "/a/b",
   * "hadoop-yarn" and "/" do not.
   */
  public static final ParamSpec<String> NM_CGROUPS_HIERARCHY =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.linux_container_executor.cgroups.hierarchy")
          .templateName("linux_container_executor_cgroups_hierarchy")
          .supportedVersions("yarn.nodemanager.linux-container-executor.cgroups.hierarchy")
          .defaultValue("/hadoop-yarn").conformRegex("/[-+=_.a-zA-Z0-9]+")
          .displayGroupKey("config.common.advanced.display_group").build();

  /**
   * This valve and the next are scoped to the NodeManager role type, while
   * SERVICE_CORE_SITE_SAFETY_VALVE is scoped to the whole service.
   */
  public static final ParamSpec<String> NM_CONFIG_SAFETY_VALVE =
      CommonParamSpecs
          .roleTypeSafetyValve(YarnServiceHandler.RoleNames.NODEMANAGER, "nodemanager_config_safety_valve", "yarn-site.xml");

  public static final ParamSpec<String> NM_MAPRED_SAFETY_VALVE =
      CommonParamSpecs
          .roleTypeSafetyValve(YarnServiceHandler.RoleNames.NODEMANAGER, "nodemanager_mapred_safety_valve", "mapred-site.xml");

  /**
   * This is emitted only for the ResourceManager and JobHistory roles, not for the NodeManager.
   */
  public static final StringListParamSpec IMPALA_LLAMA_PROXY_GROUPS =
      ProxyUserParamSpecs.proxyUserParamSpec("YARN",
          ProxyUserParamSpecs.ProxyUserType.IMPALA_LLAMA, ProxyUserParamSpecs.ProxyParamType.GROUPS,
          ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER, YarnServiceHandler.RoleNames.JOBHISTORY));

  /**
   * This is emitted for the same two roles as the groups spec above, so the hosts and groups
   * settings stay in the same files.
   */
  public static final StringListParamSpec IMPALA_LLAMA_PROXY_HOSTS =
      ProxyUserParamSpecs.proxyUserParamSpec("YARN",
          ProxyUserParamSpecs.ProxyUserType.IMPALA_LLAMA, ProxyUserParamSpecs.ProxyParamType.HOSTS,
          ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER, YarnServiceHandler.RoleNames.JOBHISTORY));

  /**
   * This applies only to versions in SERVICE_VERSIONS_SINCE_CDH5_5_2. It is emitted for all three
   * listed role types, so turning it off affects the ResourceManager, NodeManager and JobHistory
   * together.
   */
  public static final BooleanParamSpec HTTP_LOGS_ENABLED =
      BooleanParamSpec.builder()
          .supportedVersions("hadoop.http.logs.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH5_5_2)
          .roleTypesToEmitFor(
              YarnServiceHandler.RoleNames.RESOURCEMANAGER,
              YarnServiceHandler.RoleNames.NODEMANAGER,
              YarnServiceHandler.RoleNames.JOBHISTORY)
          .defaultValue(true)
          .templateName("http_logs_enabled")
          .i18nKeyPrefix("config.yarn.hadoop.http.logs.enabled")
          .build();

  /**
   * This is off by default. It applies only to the NodeManager on versions in
   * SERVICE_VERSIONS_SINCE_CDH6_3_0.
   */
  public static final BooleanParamSpec LOG_CONTAINER_DEBUG_INFO = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.log-container-debug-info.enabled")
      .templateName("nodemanager_log_container_debug_info_enabled")
      .supportedVersions("yarn.nodemanager.log-container-debug-info.enabled",
          Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(false)
      .build();

  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.YARN);
  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.YARN);
  /**
   * The default spool directory lives under /var/log/yarn, next to the Solr spool below. Keep the
   * two paths distinct so their spooled files do not mix.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/yarn/audit/hdfs/spool");
  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/yarn/audit/solr/spool");
  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RangerPluginParams.PluginType.YARN);
  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RangerPluginParams.PluginType.YARN);
  /**
   * This relies on HUMANIZED_SERVICE_NAME already being initialized, which holds only because that
   * field is declared earlier in the class.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE =
      RangerPluginParams.makeAuditSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.YARN);
  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE =
      RangerPluginParams.makePolicyMgrSSLSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.YARN);

  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE =
      RangerPluginParams.makeSecuritySafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.YARN);

  /**
   * The Java literal 0755 is octal, giving the owner read, write and execute and everyone else
   * read and execute. This directory is emitted for the NodeManager and also for two Hive LLAP
   * role types, so a change here affects all three roles. It applies only to versions in
   * SERVICE_VERSIONS_SINCE_CDH7.
   */
  public static final PathParamSpec LLAP_KERBEROS_STAGING_PATH =
          PathParamSpec.builder()
                  .i18nKeyPrefix("config.yarn.nodemanager.llap_kerberos_staging_path")
                  .supportedVersions("hive_llap_kerberos_staging_path",
                          Constants.SERVICE_VERSIONS_SINCE_CDH7)
                  .roleTypesToEmitFor(ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER, HiveLlapServiceHandler.RoleNames.HIVESERVER2, HiveLlapServiceHandler.RoleNames.LLAPPROXY))
                  .displayGroupKey("config.common.security.display_group")
                  .pathType(PathParamSpec.PathType.LOCAL_MANAGED_DIR)
                  .templateName("llap_kerberos_staging_path")
                  .defaultValue("/var/lib/hadoop-yarn")
                  .mode(0755).build();

  /**
   * Java initializes static fields in textual order, so this set must stay the last field in the
   * class. Any field listed here that is declared below it would still be null when the set is
   * built. Guava's ImmutableSet.Builder rejects null elements, so class initialization would fail
   * with a NullPointerException. A spec listed twice is kept only once, with no error. Iteration
   * follows the order of first insertion.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS =
      new ImmutableSet.Builder<ParamSpec<?>>()
          .add(
              YarnParams.DFS_CONNECTOR,
              YarnParams.ZOOKEEPER,
              YarnParams.QUEUEMANAGER,
              YarnParams.RANGER,
              YarnParams.YARN_ACL_ENABLED,
              YarnParams.YARN_ADMIN_ACL,
              YarnParams.YARN_LOG_AGGREGATION_ENABLE,
              YarnParams.YARN_LOG_AGGREGATION_RETAIN_SECONDS,
              YarnParams.YARN_LOG_AGGREGATION_STATUS_TIMEOUT,
              YarnParams.YARN_LOG_AGGREGATION_FILE_FORMATS,
              YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR,
              YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX,
              YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR,
              YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX,
              YarnParams.YARN_LOG_AGGREGATION_COMPRESSION_TYPE,
              YarnParams.YARN_ENABLE_CGROUPS,
              YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS,
              YarnParams.YARN_LCE_NONSECURE_LOCAL_USER,
              YarnParams.YARN_LCE_NONSECURE_LIMIT_USERS,
              YarnParams.YARN_NM_LCE_NONSECURE_LIMIT_USERS,
              YarnParams.YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS,
              YarnParams.YARN_KERBEROS_PRINC,
              YarnParams.YARN_PROCESS_USER_NAME,
              YarnParams.YARN_PROCESS_GROUP_NAME,
              YarnParams.ZK_AUTHORIZATION_SECRET_KEY,
              YarnParams.CONTAINER_SECONDS_PER_SAMPLE,
              YarnParams.YARN_HADOOP_MAPREDUCE_VERSION,
              YarnParams.YARN_PROCESS_USER_HOME_DIR,
              YarnParams.YARN_RM_HA_CLUSTER_ID,
              YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS,
              YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS_DRAFT,
              YarnParams.YARN_FS_SCHEDULE_RULES,
              YarnParams.YARN_FS_SCHEDULE_RULES_DRAFT,
              YarnParams.YARN_CATCH_EVENTS,
              YarnParams.YARN_EVENT_RETRY_FREQUENCY,
              YarnParams.SERVICE_CONFIG_SAFETY_VALVE,
              YarnParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE,
              YarnParams.YARN_REPLICATION_CONFIG_SAFETY_VALVE,
              YarnParams.YARN_HADOOP_POLICY_SAFETY_VALVE,
              YarnParams.SERVICE_MAPRED_SAFETY_VALVE,
              YarnParams.SERVICE_CORE_SITE_SAFETY_VALVE,
              YarnParams.IMPALA_LLAMA_PROXY_GROUPS,
              YarnParams.IMPALA_LLAMA_PROXY_HOSTS,
              YarnParams.YARN_APPLICATION_CLASSPATH,
              YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT,
              YarnParams.DISABLE_YARN_REMOTE_APP_DIR_CREATION,
              YarnParams.RESOURCE_TYPES,
              YarnParams.YARN_SERVICES_FRAMEWORK_PATH,
              YarnParams.YARN_SERVICES_ENABLED,
              YarnParams.YARN_CS_PREEMPTION_ENABLED,
              YarnParams.YARN_NODE_LABELS_ENABLED,
              YarnParams.YARN_NODE_LABELS_ROOT_DIR,
              MonitoringParams.YARN_ADMIN_APPLICATION_LIST_SETTING,
              MonitoringParams.YARN_NON_ADMIN_APPLICATION_LIST_SETTING,
              MonitoringParams.YARN_RESOURCEMANAGERS_HEALTH_ENABLED,
              MonitoringParams.YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED,
              MonitoringParams.YARN_ACTIVE_RESOURCEMANAGER_DETECTION_WINDOW,
              MonitoringParams.YARN_RESOURCEMANAGER_ACTIVATION_STARTUP_TOLERANCE,
              MonitoringParams.YARN_AGGREGATES_CONFIG,
              MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_USER,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_POOL,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_GO_BACK_WINDOW_HOURS,
              MonitoringParams.CM_CONTAINER_USAGE_JOB_NUM_REDUCE_TASKS,
              MonitoringParams.CM_CONTAINER_USAGE_INPUT_DIR,
              MonitoringParams.CM_CONTAINER_USAGE_OUTPUT_DIR,
              SecurityParams.SECURE_WEB_UI,
              HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION,
              HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD,
              HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD,
              HadoopSSLParams.CORE_SSL_SERVER_CIPHERS,
              HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION,
              HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD,
              HadoopSSLParams.YARN_SSL_SERVER_SAFETY_VALVE,
              HadoopSSLParams.YARN_SSL_CLIENT_SAFETY_VALVE,
              YarnParams.HTTP_LOGS_ENABLED,
              YarnParams.RANGER_POLICY_CACHE_DIR,
              YarnParams.RANGER_AUDIT_HDFS_PATH,
              YarnParams.RANGER_AUDIT_HDFS_SPOOL,
              YarnParams.RANGER_AUDIT_SOLR_SPOOL,
              YarnParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
              YarnParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS,
              YarnParams.RANGER_AUDIT_SAFETY_VALVE,
              YarnParams.RANGER_SECURITY_SAFETY_VALVE,
              YarnParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE,
              YarnParams.LLAP_KERBEROS_STAGING_PATH,
              YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED
          )
          .build();
}
