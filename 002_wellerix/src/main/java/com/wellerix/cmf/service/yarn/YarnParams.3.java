package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.FSConfigParamSpec;
import com.wellerix.cmf.service.config.FSParamSpec;
import com.wellerix.cmf.service.config.FSRulesParamSpec;
import com.wellerix.cmf.service.config.NMResourceAllocationListParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ResourceTypeListParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

public final class YarnParams {

  /**
   * Version gate for every resource-type parameter below (types, NodeManager allocations and GPU
   * settings): CDH 6.2.0 and later.
   */
  public static final Range<Release> RESOURCE_TYPES_SUPPORTED =
      Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0;

  /**
   * FPGA parameters use a narrower gate than GPU ones, CDP DC 7.1 and later, although both also
   * require the YARN_RESOURCE_TYPES feature.
   */
  public static final Range<Release> FPGA_SUPPORTED_VERSIONS =
      Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1;

  // Scheduler


  public static final NumericParamSpec RM_SCHEDULER_VCORES_MIN =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.minimum-allocation-vcores")
          .displayGroupKey("config.common.rm.display_group").min(0L)
          .max(Long.MAX_VALUE).defaultValue(1L).required(true)
          .autoConfigWizard(AutoConfigWizard.RM).build();

  /**
   * The default is taken from RM_SCHEDULER_VCORES_MIN, so the increment starts equal to the
   * minimum (1). It is read at class initialization, so this field must stay declared after
   * RM_SCHEDULER_VCORES_MIN, or it would read a null field.
   */
  public static final NumericParamSpec RM_SCHEDULER_VCORES_INC =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.increment-allocation-vcores")
          .displayGroupKey("config.common.rm.display_group").min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(RM_SCHEDULER_VCORES_MIN.getDefaultValueNoVersion())
          .required(true).build();

  public static final NumericParamSpec RM_SCHEDULER_VCORES_MAX =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.scheduler.maximum-allocation-vcores")
          .displayGroupKey("config.common.rm.display_group").min(0L)
          .max(Long.MAX_VALUE).defaultValue(32L).required(true)
          .autoConfigWizard(AutoConfigWizard.RM).build();

  /**
   * The bounds span the full long range, so no range validation applies to this interval.
   */
  public static final NumericParamSpec RM_AM_LIVENESS_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.amliveliness-monitor.interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(1000L).build();

  /**
   * The default expiry of 600000 ms is 10 minutes, checked every RM_AM_LIVENESS_INTERVAL (1000 ms
   * by default).
   */
  public static final NumericParamSpec RM_AM_LIVENESS_EXPIRY_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.am.liveness-monitor.expiry-interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(600000L).build();

  /**
   * The internal names use "max-retries" while the Hadoop property is
   * "yarn.resourcemanager.am.max-attempts". Values down to 1 are valid, but anything below the
   * soft minimum of 2 shows the maxAttemptsAsOne warning instead of being rejected.
   */
  public static final NumericParamSpec RM_AM_MAX_RETRIES =
      NumericParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.am.max-retries")
          .templateName("yarn_resourcemanager_am_max_retries")
          .supportedVersions("yarn.resourcemanager.am.max-attempts").min(1L)
          .max(Long.MAX_VALUE).softMin(2L).defaultValue(2L)
          .lessThanSoftMinMessage("message.configBound.maxAttemptsAsOne")
          .build();

  public static final NumericParamSpec RM_CONTAINER_LIVENESS_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.container.liveness-monitor.interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(600000L).build();

  public static final NumericParamSpec RM_NM_LIVENESS_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.nm.liveness-monitor.interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(1000L).build();

  /**
   * The default of 600000 ms means a NodeManager silent for 10 minutes is treated as expired. It
   * is checked every RM_NM_LIVENESS_INTERVAL.
   */
  public static final NumericParamSpec RM_NM_LIVENESS_EXPIRY_INTERVAL =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.nm.liveness-monitor.expiry-interval-ms")
          .min(Long.MIN_VALUE).max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS).defaultValue(600000L).build();

  /**
   * Bounded to the range 1 to 1024 threads, unlike the unbounded liveness intervals above.
   */
  public static final NumericParamSpec RM_RESOURCE_TRACKER_CLIENT_THREAD_COUNT =
      NumericParamSpec
          .builder()
          .supportVersionAndGenerateTemplateNames(
              "yarn.resourcemanager.resource-tracker.client.thread-count")
          .min(1L).max(1024L).defaultValue(50L).build();

  /**
   * The default scheduler depends on the release: Fair Scheduler before CDH 7.0.2, Capacity
   * Scheduler from then on. Only the three listed class names are accepted. The default ranges
   * must stay aligned with RM_RESOURCE_CALCULATOR and RM_CAPACITY_SCHEDULER_CONFIG, which switch
   * at the same release.
   */
  public static final StringEnumParamSpec RM_SCHEDULER_CLASS = StringEnumParamSpec
      .builder()
      .supportVersionAndGenerateTemplateNames(
          "yarn.resourcemanager.scheduler.class")
          .validValues(ImmutableSet.of("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler",
                  "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler",
                  "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"))
          .defaultValue(ImmutableRangeMap.<Release,String>builder()
                  .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler")
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2, "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler")
                  .build())
      .build();

  /**
   * This parameter exists only from CDH 6.2.0 on, the same range as RESOURCE_TYPES_SUPPORTED. Even
   * so, its default map also covers the releases before 7.0.2, so 6.2.x through 7.0.1 get
   * DefaultResourceCalculator and later releases get DominantResourceCalculator.
   */
  public static final StringEnumParamSpec RM_RESOURCE_CALCULATOR = StringEnumParamSpec
      .builder()
      .supportVersionsAndGenerateTemplateNames(
          "yarn.scheduler.capacity.resource-calculator",
          Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0)
      .validValues(
          ImmutableSet.of("org.apache.hadoop.yarn.util.resource.DefaultResourceCalculator",
              "org.apache.hadoop.yarn.util.resource.DominantResourceCalculator"))
      .defaultValue(ImmutableRangeMap.<Release,String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, "org.apache.hadoop.yarn.util.resource.DefaultResourceCalculator")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2, "org.apache.hadoop.yarn.util.resource.DominantResourceCalculator")
              .build())
      .build();

  // Schedule configs (FS and CS)

  private static final String DEFAULT_CAPACITY_SCHEDULER_CONFIG = ""
      + "<?xml version=\"1.0\"?>\n"
      + "<configuration>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.queues</name>\n"
      + "    <value>default</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.default.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n" + "</configuration>\n";

  /**
   * Same single "default" queue at 100% as DEFAULT_CAPACITY_SCHEDULER_CONFIG, plus a 0.2 cap on
   * the default queue's AM resource share and asynchronous scheduling turned on. It is the default
   * only from CDH 7.0.2 on, so any change to the shared queue properties must be made in both
   * strings to keep them consistent.
   */
  private static final String CAPACITY_SCHEDULER_CONFIG_ASYNC= ""
      + "<?xml version=\"1.0\"?>\n"
      + "<configuration>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.queues</name>\n"
      + "    <value>default</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.default.capacity</name>\n"
      + "    <value>100</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.root.default.maximum-am-resource-percent</name>\n"
      + "    <value>0.2</value>\n" + "  </property>\n"
      + "  <property>\n"
      + "    <name>yarn.scheduler.capacity.schedule-asynchronously.enable</name>\n"
      + "    <value>true</value>\n" + "  </property>\n"
      + "</configuration>\n";

  /**
   * Capacity Scheduler XML that defaults by release: releases before CDH 7.0.2 get the
   * single-queue config, and later ones get the async variant. The value is stored in Hadoop XML
   * format and can be refreshed without a restart.
   */
  public static final XmlParagraphParamSpec RM_CAPACITY_SCHEDULER_CONFIG = XmlParagraphParamSpec
      .builder()
      .i18nKeyPrefix(
          "config.yarn.resourcemanager.capacity_scheduler_configuration")
      .templateName(
          "resourcemanager_capacity_scheduler_configuration")
      .defaultValue(ImmutableRangeMap.<Release,String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2, DEFAULT_CAPACITY_SCHEDULER_CONFIG)
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2, CAPACITY_SCHEDULER_CONFIG_ASYNC)
              .build())
      .required(true).refreshableConfig()
      .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC).safetyValve(true)
      .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
      .build();

  /**
   * The Fair Scheduler safety valve is optional and has no default. It is refreshable like the
   * capacity scheduler config.
   */
  public static final FSParamSpec RM_FAIR_SCHEDULER_SAFETY_VALVE =
      FSParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fair_scheduler_configuration")
          .templateName(
              "resourcemanager_fair_scheduler_configuration")
          .required(false).refreshableConfig()
          .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC)
          .safetyValve(true).build();

  /**
   * The live rule list defaults to empty. The matching _DRAFT parameter has no default, so an
   * unset draft can be told apart from an empty one.
   */
  public static final FSRulesParamSpec YARN_FS_SCHEDULE_RULES =
      FSRulesParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.fs_schedule_rules")
          .templateName("yarn_fs_schedule_rules")
          .required(false)
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(Lists.newArrayList()).build();

  /**
   * This is a draft copy of YARN_FS_SCHEDULE_RULES and has no default value.
   */
  public static final FSRulesParamSpec YARN_FS_SCHEDULE_RULES_DRAFT =
      FSRulesParamSpec
          .builder()
          .i18nKeyPrefix("config.yarn.resourcemanager.fs_schedule_rules_draft")
          .templateName("yarn_fs_schedule_rules_draft")
          .required(false)
          .displayGroupKey("config.common.advanced.display_group").build();

  /**
   * The default allocations vary over three contiguous release ranges: before CDH 5.1.0, then CDH
   * 5.1.0 inclusive up to CDH 7.1.0 exclusive (closedOpen), then CDH 7.1.0 and later. The
   * nested-user-queue flag is true only in the middle range. The ranges must not overlap, because
   * ImmutableRangeMap rejects overlapping keys when it is built.
   */
  public static final FSConfigParamSpec YARN_FS_SCHEDULED_ALLOCATIONS = FSConfigParamSpec
      .builder()
      .i18nKeyPrefix("config.yarn.resourcemanager.fs_scheduled_allocations")
      .templateName("yarn_fs_scheduled_allocations")
      .required(false)
      .defaultValue(ImmutableRangeMap.<Release,SchedulableAllocations>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_1_0,
                      SchedulableAllocations.newDefaultValueForYARN())
              .put(Range.closedOpen(CdhReleases.CDH5_1_0, CdhReleases.CDH7_1_0),
                      SchedulableAllocations.newDefaultValueForYARNWithNestedUserQueue(true))
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0,
                      SchedulableAllocations.newDefaultValueForYARNWithNestedUserQueue(false))
              .build())
      .refreshableConfig()
      .displayGroupKey("config.common.advanced.display_group")
      .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC).build();

  /**
   * This is a draft copy of YARN_FS_SCHEDULED_ALLOCATIONS. It has no default and is not marked
   * refreshable.
   */
  public static final FSConfigParamSpec YARN_FS_SCHEDULED_ALLOCATIONS_DRAFT =
      FSConfigParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.yarn.resourcemanager.fs_scheduled_allocations_draft")
          .templateName(
              "yarn_fs_scheduled_allocations_draft").required(false)
          .displayGroupKey("config.common.advanced.display_group").build();

  // Resource types

  public static final ResourceTypeListParamSpec RESOURCE_TYPES =
      ResourceTypeListParamSpec.builder()
          .i18nKeyPrefix("config.yarn.resource_types")
          .templateName("resource_types")
          .required(false)
          .supportedVersions(RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.resource_types.display_group")
          .build();

  /**
   * This list is gated on the same version range and feature as RESOURCE_TYPES, so per-NodeManager
   * allocations are only offered where the resource types themselves are.
   */
  public static final NMResourceAllocationListParamSpec NM_RESOURCE_ALLOCATIONS =
      NMResourceAllocationListParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.resource_allocations")
          .templateName("resource_allocations")
          .required(false)
          .supportedVersions(RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.resource_types.display_group")
          .build();

  public static final BooleanParamSpec NM_GPU_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.gpu_enabled")
          .templateName("gpu_enabled")
          .supportedVersions(RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.gpu.display_group")
          .defaultValue(false)
          .required(false)
          .build();

  /**
   * The default value "auto" is passed through as-is to the Hadoop allowed-gpu-devices property.
   */
  public static final StringParamSpec NM_GPU_PLUGIN_ALLOWED_DEVICES =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.gpu_plugin_allowed_devices")
          .templateName("gpu_plugin_allowed_devices")
          .supportedVersions("yarn.nodemanager.resource-plugins.gpu.allowed-gpu-devices",
              RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.gpu.display_group")
          .defaultValue("auto")
          .required(false)
          .build();

  /**
   * This path is local to the NodeManager host and is not monitored as a directory. It has no
   * default value.
   */
  public static final PathParamSpec NM_GPU_PLUGIN_DETECTOR_PATH =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.yarn.nodemanager.gpu_plugin_detector_path")
          .templateName("gpu_plugin_detector_path")
          .supportedVersions("yarn.nodemanager.resource-plugins.gpu.path-to-discovery-executables", RESOURCE_TYPES_SUPPORTED)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.gpu.display_group")
          .isMonitoredDirectory(false)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
          .build();

  public static final BooleanParamSpec NM_FPGA_ENABLED =
      BooleanParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames("yarn.nodemanager.fpga_enabled", FPGA_SUPPORTED_VERSIONS)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.fpga.display_group")
          .defaultValue(false)
          .build();

  /**
   * Same local, unmonitored path settings as NM_GPU_PLUGIN_DETECTOR_PATH, but under the FPGA
   * version gate.
   */
  public static final PathParamSpec NM_FPGA_PLUGIN_TOOL_PATH =
      PathParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames("yarn.nodemanager.resource-plugins.fpga.path-to-discovery-executables", FPGA_SUPPORTED_VERSIONS)
          .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
          .displayGroupKey("config.yarn.fpga.display_group")
          .isMonitoredDirectory(false)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
          .build();

}
