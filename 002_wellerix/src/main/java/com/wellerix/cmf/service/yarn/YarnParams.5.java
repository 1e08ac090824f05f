package com.wellerix.cmf.service.yarn;

import static com.wellerix.cmf.Constants.SERVICE_CDH_UNRELEASED_VERSION;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0;
import static com.wellerix.cmf.service.yarn.YarnServiceHandler.UPLOAD_SERVICES_JARS_SINCE;
import static com.wellerix.cmf.version.CdhReleases.CDH5_9_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_3_0;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec.PathType;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.yarn.YarnServiceHandler.RoleNames;
import com.wellerix.cmf.version.Version;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class YarnParams {
  /**
   * The range is half-open, so it starts at the release from which service jars are uploaded and
   * runs up to the unreleased-version marker. That marker itself is excluded. The same range
   * bounds YARN_SERVICES_FRAMEWORK_PATH, so change both together to keep the flag and the path in
   * step.
   */
  public static final BooleanParamSpec YARN_SERVICES_ENABLED = BooleanParamSpec
      .builder().i18nKeyPrefix("config.yarn.services.yarn_services_enabled")
      .templateName("yarn_services_enabled")
      .supportedVersions(Range.closedOpen(UPLOAD_SERVICES_JARS_SINCE,
          SERVICE_CDH_UNRELEASED_VERSION))
      .displayGroupKey("config.yarn.services.display_group")
      .defaultValue(true).required(false).build();

  /**
   * ${cdhVersion} is left unexpanded here and is filled in later, so each version gets its own
   * tarball location. Because this is marked as client config, it is also emitted to client
   * configuration and not only to role configuration.
   */
  public static final StringParamSpec YARN_SERVICES_FRAMEWORK_PATH =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.services.yarn_services_framework_path")
          .templateName("yarn_services_framework_path")
          .supportedVersions("yarn.service.framework.path",
              Range.closedOpen(UPLOAD_SERVICES_JARS_SINCE,
                  SERVICE_CDH_UNRELEASED_VERSION))
          .displayGroupKey("config.yarn.services.display_group")
          .defaultValue(
              "/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz")
          .clientConfig(true)
          .required(false).build();

  public static final BooleanParamSpec RM_FAIR_USER_AS_DEFAULT_QUEUE =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_user_as_default_queue")
          .templateName(
              "resourcemanager_fair_scheduler_user_as_default_queue")
          .supportedVersions(
              "yarn.scheduler.fair.user-as-default-queue")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .required(true)
          .build();

  public static final BooleanParamSpec YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS =
      BooleanParamSpec.builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.scheduler.fair.allow-undeclared-pools")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(true)
      .build();

  public static final BooleanParamSpec RM_FAIR_PREEMPTION =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_preemption")
          .templateName("resourcemanager_fair_scheduler_preemption")
          .supportedVersions("yarn.scheduler.fair.preemption")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(false)
          .required(true)
          .build();

  /**
   * The value is a fraction of cluster utilization, limited to 0.0 through 1.0. The default of
   * 0.80 stands for 80%.
   */
  public static final ParamSpec<Double>
  RM_FAIR_PREEMPTION_UTILIZATION_THRESHOLD = DoubleParamSpec.builder()
  .i18nKeyPrefix("config.yarn.scheduler.fair.preemption.cluster_utilization_threshold")
  .templateName("yarn_scheduler_fair_preemption_cluster_utilization_threshold")
  .supportedVersions("yarn.scheduler.fair.preemption.cluster-utilization-threshold", Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0)
  .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
  .defaultValue(0.80)
  .min(0.0)
  .max(1.0)
  .build();

  public static final BooleanParamSpec RM_FAIR_SIZED_BASED_WEIGHT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_size_based_weight")
          .templateName("resourcemanager_fair_scheduler_size_based_weight")
          .supportedVersions("yarn.scheduler.fair.sizebasedweight")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(false)
          .required(true)
          .build();

  public static final BooleanParamSpec RM_FAIR_ASSIGN_MULTIPLE =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_assign_multiple")
          .templateName("resourcemanager_fair_scheduler_assign_multiple")
          .supportedVersions("yarn.scheduler.fair.assignmultiple")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .required(true)
          .build();

  public static final BooleanParamSpec RM_FAIR_DYNAMIC_MAX_ASSIGN =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_dynamic_max_assign")
          .templateName("resourcemanager_fair_scheduler_dynamic_max_assign")
          .supportedVersions("yarn.scheduler.fair.dynamicmaxassign",
              Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .build();

  /**
   * A value of -1 is the lowest allowed value and also the default. It sits outside the usual
   * positive range, so it acts as a sentinel and not as a count. This parameter and
   * RM_FAIR_DYNAMIC_MAX_ASSIGN share the same version range starting at 6.1.0.
   */
  public static final NumericParamSpec RM_FAIR_MAX_ASSIGN =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_max_assign")
          .templateName("resourcemanager_fair_scheduler_max_assign")
          .supportedVersions("yarn.scheduler.fair.maxassign",
              Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .min(-1).max(Long.MAX_VALUE).defaultValue(-1L)
          .build();

  /**
   * This has no default, so the key is emitted only when a value is set. Values are limited to the
   * range 0.0 through 1.0, as with the rack threshold below.
   */
  public static final DoubleParamSpec RM_FAIR_LOCALITY_THRESHOLD_NODE =
      DoubleParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_locality_threshold_node")
          .templateName(
              "resourcemanager_fair_scheduler_locality_threshold_node")
          .supportedVersions(
              "yarn.scheduler.fair.locality.threshold.node")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .min(0.0)
          .max(1.0)
          .build();

  public static final DoubleParamSpec RM_FAIR_LOCALITY_THRESHOLD_RACK =
      DoubleParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_locality_threshold_rack")
          .templateName(
              "resourcemanager_fair_scheduler_locality_threshold_rack")
          .supportedVersions(
              "yarn.scheduler.fair.locality.threshold.rack")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .displayGroupKey("config.common.rm.display_group")
          .min(0.0)
          .max(1.0)
          .build();

  /**
   * The minimum of 1 means the setting can't be used to keep no completed applications at all.
   */
  public static final NumericParamSpec RM_MAX_COMPLETED_APPS =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.max-completed-applications")
          .min(1)
          .max(Long.MAX_VALUE)
          .defaultValue(10000L)
          .build();

  /**
   * The default depends on the version. It is false for versions before 7.0.0 and true from 7.0.0
   * on, so the two ranges must stay adjacent and must not overlap. A version outside both ranges
   * gets no default from this map.
   */
  public static final ParamSpec<Boolean> RM_RECOVER_ENABLED = BooleanParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.recovery.enabled")
      .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
      .defaultValue(
          ImmutableRangeMap.<Version, Boolean>builder()
              .put(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0, false)
              .put(SERVICE_VERSIONS_SINCE_CDH7_0_0, true)
              .build()).build();

  public static final BooleanParamSpec RM_PROXY_USER_PRIVILEGES_ENABLED =
      BooleanParamSpec
          .builder()
          .supportVersionsAndGenerateTemplateNames(
              "yarn.resourcemanager.proxy-user-privileges.enabled",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0)
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .defaultValue(true)
          .build();

  /**
   * The value is given in milliseconds. For example, TimeUnit.SECONDS.toMillis(60) gives 60000,
   * which is the default. The minimum of 1 rules out zero and negative timeouts.
   */
  public static final NumericParamSpec RM_ZK_TIMEOUT_MS =
      NumericParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.zk-timeout-ms")
          .templateName("yarn_resourcemanager_zk_timeout_ms")
          .supportedVersions("yarn.resourcemanager.zk-timeout-ms")
          .roleTypesToEmitFor(RoleNames.RESOURCEMANAGER)
          .min(1)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(TimeUnit.SECONDS.toMillis(60))
          .build();

  /**
   * The template name given here must stay unique among the ResourceManager parameters.
   */
  public static final BooleanParamSpec RM_BIND_WILDCARD = CommonParamSpecs.enableWildcard(
      RoleNames.RESOURCEMANAGER.name(), "yarn_rm_bind_wildcard");

  public static final ParamSpec<String> RM_CONFIG_SAFETY_VALVE = CommonParamSpecs
      .roleTypeSafetyValve(RoleNames.RESOURCEMANAGER,
          "resourcemanager_config_safety_valve", "yarn-site.xml");

  public static final ParamSpec<String> RM_MAPRED_SAFETY_VALVE = CommonParamSpecs
      .roleTypeSafetyValve(RoleNames.RESOURCEMANAGER,
          "resourcemanager_mapred_safety_valve", "mapred-site.xml");

  /**
   * These safety valves write whole files, the allow list and the exclude list, and do not add
   * keys to yarn-site.xml.
   */
  public static final ParamSpec<String> RM_HOSTS_ALLOW_SAFETY_VALVE = CommonParamSpecs
      .roleTypeSafetyValve(RoleNames.RESOURCEMANAGER,
          "rm_hosts_allow_safety_valve", "nodes_allow.txt");

  public static final ParamSpec<String> RM_HOSTS_EXCLUDE_SAFETY_VALVE = CommonParamSpecs
      .roleTypeSafetyValve(RoleNames.RESOURCEMANAGER,
          "rm_hosts_exclude_safety_valve", "nodes_exclude.txt");

  // NodeManager params
  public static final BooleanParamSpec NM_MR_AUX_SERVICE = BooleanParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.nodemanager.mapreduce_aux_service")
      .templateName("mapreduce_aux_service")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NODEMANAGER))
      .descriptionArguments(
          "org.apache.hadoop.mapred.ShuffleHandler")
      .defaultValue(true).build();

  /**
   * Between 1 and 128 directories are allowed, and the list is required. No default is given here,
   * so the auto-config wizard for add-service and express setup is expected to fill in the list.
   */
  public static final PathListParamSpec NM_LOCAL_DIRS =
      PathListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.nodemanager.local-dirs")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .required(true)
          .minLen(1)
          .maxLen(128)
          .pathType(PathType.LOCAL_DATA_DIR)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * The default is a single directory, "/var/log/hadoop-yarn/container", built with java.io.File
   * so it uses the platform's path separator. Like local-dirs, it allows 1 to 128 entries.
   */
  public static final PathListParamSpec NM_LOG_DIRS =
      PathListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("yarn.nodemanager.log-dirs")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .required(true)
          .minLen(1)
          .maxLen(128)
          .defaultValue(
              ImmutableList.of(new File("/var/log/hadoop-yarn", "container")
                  .getPath())).pathType(PathType.LOCAL_DATA_DIR).build();

  public static final BooleanParamSpec NM_RECOVERY_ENABLED =
      BooleanParamSpec.builder().supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.recovery.enabled", SERVICE_VERSIONS_SINCE_CDH5_2_0)
          .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(true).build();

  /**
   * This applies only from 6.0.0, which is later than NM_RECOVERY_ENABLED at 5.2.0. Because of
   * that, some versions support recovery without the supervised setting.
   */
  public static final BooleanParamSpec NM_RECOVERY_SUPERVISED = BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.nodemanager.recovery.supervised", SERVICE_VERSIONS_SINCE_CDH6_0_0)
      .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(true).build();

  /**
   * The default directory lies under /var/lib and not under a log path. The recovery store and the
   * recovery flag share the same version range starting at 5.2.0.
   */
  public static final PathParamSpec NM_RECOVERY_DIR =
      PathParamSpec.builder()
          .templateName("yarn_nodemanager_recovery_dir")
          .i18nKeyPrefix("config.yarn.nodemanager.recovery_dir")
          .supportedVersions("yarn.nodemanager.recovery.dir",
              SERVICE_VERSIONS_SINCE_CDH5_2_0)
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .pathType(PathType.LOCAL_DATA_DIR)
          .defaultValue("/var/lib/hadoop-yarn/yarn-nm-recovery").build();

  /**
   * The port comes from a generated template name, which the explicit templateName call then
   * overrides. The builder's last call decides the name.
   */
  public static final PortNumberParamSpec NM_WEBAPP_HTTP_PORT =
      PortNumberParamSpec
          .builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.webapp.address")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .templateName("nodemanager_webserver_port").defaultValue(8042L)
          .build();

  public static final PortNumberParamSpec NM_WEBAPP_HTTPS_PORT =
      PortNumberParamSpec
          .builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.webapp.https.address")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER)
          .templateName("nodemanager_webserver_https_port")
          .defaultValue(8044L).build();

  public static final PortNumberParamSpec NM_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nodemanager.address")
          .roleTypesToEmitFor(RoleNames.NODEMANAGER).defaultValue(8041L)
          .build();

  /**
   * The default heap size is in bytes: 1024 * 1024 * 1024 = 1073741824, which is 1 GiB. The
   * product still fits in an int.
   */
  public static final NumericParamSpec NM_JAVA_HEAPSIZE = CommonParamSpecs
      .javaHeapSizeParamSpec("NodeManager",
          "node_manager_java_heapsize", 1024 * 1024 * 1024);

  /**
   * Default JVM options depend on the service version, and the three ranges meet without a gap:
   * before 5.9.0, then from 5.9.0 up to but not including 6.3.0, then from 6.3.0 on. The
   * leveldbjni library path is added only from 5.9.0. From 6.3.0 the explicit collector flags are
   * replaced by the {{JAVA_GC_ARGS}} placeholder, and the placeholders are left for later
   * substitution. If a new range is added, it must not overlap these, because an ImmutableRangeMap
   * builder rejects overlapping ranges when it is built.
   */
  public static final StringParamSpec NM_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "NodeManager", "node_manager_java_opts", ImmutableRangeMap
          .<Version, String>builder()
          .put(SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0,
              "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
          .put(Range.closedOpen(CDH5_9_0, CDH6_3_0), "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC "
              + "-XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled "
                  + "-Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
          .put(SERVICE_VERSIONS_SINCE_CDH6_3_0,
              "{{JAVA_GC_ARGS}} -Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
          .build());

  /**
   * 00775 is an octal literal because of the leading zero, so its value is 509 in decimal. It must
   * not be rewritten as 775, which would be a different number.
   */
  public static final PathParamSpec NM_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(
          "NodeManager",
          "node_manager_log_dir", "/var/log/hadoop-yarn", 00775);

  /**
   * The $MALLOC_ARENA_MAX reference is passed through as written, so it is expanded from the
   * NodeManager's environment and not here.
   */
  public static final StringParamSpec NM_ADMIN_ENV = StringParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.nodemanager.admin-env")
      .roleTypesToEmitFor(RoleNames.NODEMANAGER)
      .defaultValue("MALLOC_ARENA_MAX=$MALLOC_ARENA_MAX")
      .build();

}
