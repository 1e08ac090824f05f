package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.yarn.YarnServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class YarnParams {

  /***************************************************************************
   * YARN PARAMETERS
   **************************************************************************/

  public static final StringListParamSpec YARN_APPLICATION_CLASSPATH =
      StringListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.application.classpath")
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(
              ImmutableRangeMap.<CdhReleases, List<String>>builder()
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH6, ImmutableList.of(
                      "$HADOOP_CLIENT_CONF_DIR",
                      "$HADOOP_COMMON_HOME/*", "$HADOOP_COMMON_HOME/lib/*",
                      "$HADOOP_HDFS_HOME/*", "$HADOOP_HDFS_HOME/lib/*",
                      "$HADOOP_YARN_HOME/*", "$HADOOP_YARN_HOME/lib/*"))
                  .put(Constants.SERVICE_CDH5_VERSION_RANGE, ImmutableList.of(
                      "$HADOOP_CLIENT_CONF_DIR", "$HADOOP_CONF_DIR",
                      "$HADOOP_COMMON_HOME/*", "$HADOOP_COMMON_HOME/lib/*",
                      "$HADOOP_HDFS_HOME/*", "$HADOOP_HDFS_HOME/lib/*",
                      "$HADOOP_YARN_HOME/*", "$HADOOP_YARN_HOME/lib/*"))
                  .build())
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Timeout in seconds for gracefully decommissioning a NodeManager. The minimum of -1 lets a
   * negative value be stored, unlike the zero-floored specs below. TimeUnit.SECONDS.toSeconds(0L)
   * is simply 0.
   */
  public static final NumericParamSpec YARN_NM_GRACEFUL_DECOM_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.nodemanager-graceful-decommission-timeout-secs")
          .templateName(
              "yarn_resourcemanager_nodemanager_graceful_decommission_timeout_secs")
          .supportedVersions(
              "yarn.resourcemanager.nodemanager-graceful-decommission-timeout-secs",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .min(-1L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.SECONDS)
          .defaultValue(TimeUnit.SECONDS.toSeconds(0L))
          .build();

  public static final BooleanParamSpec YARN_CATCH_EVENTS =
      MonitoringParams.enableEventCaptureParamSpec();

  /**
   * Whitelist of messages to capture from the YARN logs.
   */
  public static final LogEventWhitelistParamSpec RM_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.RESOURCEMANAGER_DEFAULT);

  /**
   * Whitelist of messages to capture from the YARN logs.
   */
  public static final LogEventWhitelistParamSpec NM_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.NODEMANAGER_DEFAULT);

  /**
   * The interval between times we attempt to capture job events.
   */
  public static final NumericParamSpec YARN_EVENT_RETRY_FREQUENCY =
      MonitoringParams.logEventRetryFrequency();

  public static final BooleanParamSpec RM_FAIR_ENABLE_CONTINUOUS_SCHEDULING =
      BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.scheduler.fair.continuous-scheduling-enabled")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(false)
      .displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Node locality delay in milliseconds. The default of 2000 ms is half of the 4000 ms rack delay.
   */
  public static final NumericParamSpec RM_FAIR_LOCALITY_DELAY_NODE =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.scheduler.fair.locality-delay-node-ms")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(2000L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .displayGroupKey("config.common.rm.display_group")
      .build();

  public static final NumericParamSpec RM_FAIR_LOCALITY_DELAY_RACK =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.scheduler.fair.locality-delay-rack-ms")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(4000L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .displayGroupKey("config.common.rm.display_group")
      .build();

  /**
   * Gateway is added to every YARN role type, so the yarn-site.xml safety valve also reaches
   * client configurations.
   */
  public static final ParamSpec<String> SERVICE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN",
          "yarn_service_config_safety_valve", "yarn-site.xml", ParamSpecUtils.collectRoleTypes(
              ImmutableSet.of(RoleNames.GATEWAY), RoleNames.values()));

  /**
   * Labeled for HDFS but stored under a MapReduce template name and written to mapred-site.xml. It
   * reaches every YARN role type and Gateway.
   */
  public static final ParamSpec<String>
      MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve("HDFS",
          "mapreduce_service_replication_config_safety_valve",
          "mapred-site.xml",
          ParamSpecUtils.collectRoleTypes(ImmutableSet.of(RoleNames.GATEWAY),
              RoleNames.values()));

  public static final ParamSpec<String> YARN_REPLICATION_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve("HDFS",
          "yarn_service_replication_config_safety_valve", "yarn-site.xml",
          ParamSpecUtils.collectRoleTypes(ImmutableSet.of(RoleNames.GATEWAY),
              RoleNames.values()));

  /**
   * Passes null instead of a role-type set, unlike the other safety valves in this class.
   */
  public static final ParamSpec<String> SERVICE_CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN", "yarn_core_site_safety_valve",
          "core-site.xml", null);

  /**
   * Adds no extra types (the empty set) to every YARN role type, so hadoop-policy.xml does not
   * gain Gateway.
   */
  public static final ParamSpec<String> YARN_HADOOP_POLICY_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN",
          "yarn_hadoop_policy_config_safety_valve",
          "hadoop-policy.xml", ParamSpecUtils.collectRoleTypes(ImmutableSet.<Enum<?>>of(),
              RoleNames.values()));

  /**
   * Built directly, not through CommonParamSpecs. It is a Hadoop XML snippet whose content is
   * checked against the Hadoop configuration schema.
   */
  public static final ParamSpec<String> SERVICE_MAPRED_SAFETY_VALVE =
      XmlParagraphParamSpec.builder()
          .templateName("yarn_service_mapred_safety_valve")
          .i18nKeyPrefix("config.yarn.service.mapred_safety_valve")
          .displayGroupKey("config.common.advanced.display_group")
          .setSnippet(true)
          .safetyValve(true)
          .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
          .setHadoopConfigSchemaValidation(true)
          .build();

  public static final ParamSpec<Boolean>
      DISABLE_YARN_REMOTE_APP_DIR_CREATION =
      BooleanParamSpec.builder()
          .templateName("disable_yarn_remote_app_dir_creation")
          .i18nKeyPrefix(
              "config.yarn.service.disable_yarn_remote_app_dir_creation")
          .defaultValue(false)
          .hidden(true)
          .build();

  public static final ParamSpec<Boolean> YARN_ENABLE_CGROUPS =
      BooleanParamSpec.builder()
          .templateName("yarn_service_cgroups")
          .i18nKeyPrefix("config.yarn.service.cgroups")
          .defaultValue(false)
          .supportedVersions("yarn.nodemanager.linux-container-executor.resources-handler.class")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  public static final ParamSpec<Boolean> YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS =
      BooleanParamSpec.builder()
          .templateName("yarn_service_lce_always")
          .i18nKeyPrefix("config.yarn.service.lce_always")
          .defaultValue(false)
          .supportedVersions("yarn.nodemanager.container-executor.class")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  public static final ParamSpec<String> YARN_LCE_NONSECURE_LOCAL_USER =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.linux-container-executor.nonsecure-mode.local-user")
          .defaultValue("nobody")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Limits the non-secure local user only for releases from 5.10.0 up to but not including 7.2.2.
   * From 7.2.2 on, YARN_NM_LCE_NONSECURE_LIMIT_USERS takes over the same property. The two version
   * ranges meet at 7.2.2 without overlapping, so only one of them applies to any release.
   */
  @Deprecated
  public static final ParamSpec<Boolean> YARN_LCE_NONSECURE_LIMIT_USERS =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.nodemanager.linux-container-executor.nonsecure-mode"
                  + ".limit-users")
          .templateName(
              "yarn_nodemanager_linux_container_executor_nonsecure_mode_limit_users")
          .defaultValue(true)
          .supportedVersions(Range.closedOpen(CdhReleases.CDH5_10_0,
              CdhReleases.CDH7_2_2))
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Takes over from the deprecated YARN_LCE_NONSECURE_LIMIT_USERS from 7.2.2 on, with the same
   * default of true. Its template names come from the property name, not the explicit name the
   * older spec used.
   */
  public static final ParamSpec<Boolean> YARN_NM_LCE_NONSECURE_LIMIT_USERS =
      BooleanParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.nodemanager.linux-container-executor.nonsecure-mode"
                  + ".limit-users",
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2)
          .defaultValue(true)
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  public static final StringParamSpec YARN_RM_HA_CLUSTER_ID =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.service.rm_ha_cluster_id")
          .templateName("yarn_rm_ha_cluster_id")
          .defaultValue("yarnRM")
          .supportedVersions("yarn.resourcemanager.cluster-id")
          .build();

  /**
   * Required but hidden, so it must be supplied without being shown to users.
   */
  public static final StringParamSpec RM_ID =
      StringParamSpec.builder()
          .templateName("rm_id")
          .i18nKeyPrefix("config.yarn.rm_id")
          .required(true)
          .hidden(true)
          .build();

  public static final PortNumberParamSpec RM_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.address")
          .defaultValue(8032L)
          .build();

  public static final PortNumberParamSpec RM_SCHEDULER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.scheduler.address")
          .defaultValue(8030L)
          .build();

  public static final PortNumberParamSpec RM_RESOURCE_TRACKER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.resource-tracker.address")
          .defaultValue(8031L)
          .build();

  public static final PortNumberParamSpec RM_ADMIN_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.admin.address")
          .defaultValue(8033L)
          .build();

  /**
   * The explicit templateName follows the generated names, replacing the name derived from the
   * property.
   */
  public static final PortNumberParamSpec RM_WEBAPP_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
            "yarn.resourcemanager.webapp.address")
          .defaultValue(8088L)
          .templateName("resourcemanager_webserver_port")
          .build();

  /**
   * Same override as the HTTP port: the explicit template name replaces the generated one.
   */
  public static final PortNumberParamSpec RM_WEBAPP_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
            "yarn.resourcemanager.webapp.https.address")
          .defaultValue(8090L)
          .templateName("resourcemanager_webserver_https_port")
          .build();

  /**
   * 1073741824 bytes is 1 GiB (1024^3).
   */
  public static final NumericParamSpec RM_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("ResourceManager",
          "resource_manager_java_heapsize", 1073741824L);

  /**
   * Java options differ by release range. Before 5.9.0 only explicit CMS flags are set. From 5.9.0
   * up to but not including 6.3.0 the leveldbjni library path under {{CMF_CONF_DIR}} is added.
   * From 6.3.0 on, the explicit GC flags give way to the {{JAVA_GC_ARGS}} placeholder. The ranges
   * must not overlap, since an ImmutableRangeMap builder rejects overlapping keys when built.
   */
  public static final StringParamSpec RM_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("ResourceManager",
          "resource_manager_java_opts",
          ImmutableRangeMap.<CdhReleases, String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0,
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
              .put(Range.closedOpen(CdhReleases.CDH5_9_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled" +
                      " -Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}} " +
                  "-Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
              .build());

  /**
   * 509 in decimal equals octal 0775 (7*64 + 7*8 + 5), the directory permission.
   */
  public static final PathParamSpec RM_LOG_DIR =
      CommonParamSpecs
          .hadoopLogDirectory("ResourceManager", "resource_manager_log_dir",
              "/var/log/hadoop-yarn", 509 /* 0775 */);

  /**
   * One host per line, up to 8192 characters. Changes do not raise the config generation, so
   * editing the list does not by itself mark roles as having stale configuration.
   */
  public static final StringListParamSpec RM_HOSTS_EXCLUDE =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.hosts_exclude")
          .templateName("resourcemanager_hosts_exclude")
          .defaultValue(Lists.<String>newArrayList())
          .separator("\n")
          .maxLen(8192)
          .changesIncreaseConfigGeneration(false)
          .hidden(true)
          .build();

  /**
   * Handler threads are limited to 1..1024. The admin interface defaults to a single thread.
   */
  public static final NumericParamSpec RM_CLIENT_THREAD_COUNT =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.client.thread-count")
          .min(1L)
          .max(1024L)
          .defaultValue(50L)
          .build();

  public static final NumericParamSpec RM_SCHEDULER_THREAD_COUNT =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.scheduler.client.thread-count")
          .min(1L)
          .max(1024L)
          .defaultValue(50L)
          .build();

  public static final NumericParamSpec RM_ADMIN_CLIENT_THREAD_COUNT =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.admin.client.thread-count")
          .min(1L)
          .max(1024L)
          .defaultValue(1L)
          .build();

  /**
   * Sizes are in megabytes and limited only to non-negative values. Nothing here enforces min <=
   * max or that the increment fits between them.
   */
  public static final NumericParamSpec RM_SCHEDULER_MEMORY_MIN =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
                  "yarn.scheduler.minimum-allocation-mb")
          .displayGroupKey("config.common.rm.display_group")
          .min(0L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(1024L)
          .required(true)
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  public static final NumericParamSpec RM_SCHEDULER_MEMORY_INC =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
                  "yarn.scheduler.increment-allocation-mb")
          .displayGroupKey("config.common.rm.display_group")
          .min(0L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(512L)
          .required(true)
          .build();

  /**
   * 64 * 1024 MB is 64 GiB.
   */
  public static final NumericParamSpec RM_SCHEDULER_MEMORY_MAX =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.maximum-allocation-mb")
          .displayGroupKey("config.common.rm.display_group")
          .min(0L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .defaultValue(64 * 1024L)
          .required(true)
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();
  /***************************************************************************
   * END YARN PARAMETERS
   **************************************************************************/
}
