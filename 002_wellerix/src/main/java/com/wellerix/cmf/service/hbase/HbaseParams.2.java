package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HbaseParams {

  /**
   * Role types shared by the snapshot safety valve and the RegionServer handler count; adding a
   * role here widens both.
   */
  public static final Set<? extends Enum<?>> hbasePrimaryRoles =
      ImmutableSet.of(RoleNames.MASTER, RoleNames.REGIONSERVER);

  /**
   * The default port depends on the release: 60010 before CDH 6.0.0 and 16010 from 6.0.0 on. The
   * two ranges must not overlap, since ImmutableRangeMap rejects overlapping keys when built.
   * Setting -1 is accepted here as a value distinct from a real port.
   */
  public static final PortNumberParamSpec HBASE_MASTER_INFO_PORT = PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.hbase.master.hbase_master_info_port")
      .templateName("hbase_master_info_port")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.info.port")
      .defaultValue(ImmutableRangeMap.<Release, Long>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, 60010L)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0, 16010L)
          .build())
      .allowNegativeOne(true)
      .build();

  public static final ParamSpec<String> HBASE_MASTER_INFO_BINDADDRESS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_info_bindAddress")
      .templateName("hbase_master_info_bindAddress")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.info.bindAddress")
      .required(false)
      .build();

  /**
   * Only emitted from CDH 7 onward; defaults to a read-only UI.
   */
  public static final BooleanParamSpec HBASE_MASTER_UI_READONLY = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_ui_readonly")
      .templateName("hbase_master_ui_readonly")
      .roleTypesToEmitFor(RoleNames.MASTER)
      .supportedVersions("hbase.master.ui.readonly", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .required(false)
      .defaultValue(true)
      .build();

  public static final ParamSpec<String> HBASE_MASTER_DNS_INTERFACE = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_dns_interface")
      .templateName("hbase_master_dns_interface")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.dns.interface")
      .required(false)
      .build();

  public static final ParamSpec<String> HBASE_MASTER_DNS_NAMESERVER = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_dns_nameserver")
      .templateName("hbase_master_dns_nameserver")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.dns.nameserver")
      .required(false)
      .build();

  public static final ParamSpec<Long> HBASE_MASTER_HANDLER_COUNT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_handler_count")
      .templateName("hbase_master_handler_count")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.handler.count")
      .required(false)
      .min(0L)
      .defaultValue(25L)
      .max(Long.MAX_VALUE)
      .build();

  /**
   * The value is in milliseconds; the default of 60 seconds becomes 60000 through TimeUnit.
   */
  public static final ParamSpec<Long> HBASE_MASTER_LOGCLEANER_TTL = NumericParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_logcleaner_ttl")
      .templateName("hbase_master_logcleaner_ttl")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.logcleaner.ttl")
      .required(false)
      .min(0L)
      .defaultValue(TimeUnit.SECONDS.toMillis(60))
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .build();

  public static final ParamSpec<String> HBASE_MASTER_LOGCLEANER_PLUGINS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_logcleaner_plugins")
      .templateName("hbase_master_logcleaner_plugins")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.logcleaner.plugins")
      .required(false)
      .build();

  /**
   * Also emitted for gateways, so clients see the same coprocessor list as the Master. An empty
   * list means no coprocessors are configured.
   */
  public static final ParamSpec<List<String>> HBASE_COPROCESSOR_MASTER_CLASSES = StringListParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_coprocessor_master_classes")
      .templateName("hbase_coprocessor_master_classes")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER, RoleNames.GATEWAY))
      .defaultValue(Collections.<String>emptyList())
      .supportedVersions("hbase.coprocessor.master.classes")
      .displayGroupKey("config.common.advanced.display_group")
      .required(false)
      .maxLen(Integer.MAX_VALUE)
      .build();

  public static final ParamSpec<String> HBASE_MASTER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      Humanize.humanizeRoleType(RoleNames.MASTER.name()), "hbase_master_log_dir",
      "/var/log/hbase", 0755);

  /**
   * The audit directory default is derived from the Master log directory default, so it must stay
   * after HBASE_MASTER_LOG_DIR; static fields initialize in textual order, and moving it above
   * would read a null field. With "/var/log/hbase" it resolves to "/var/log/hbase/audit", and it
   * follows that default only at class load, not later user changes to the log directory.
   */
  public static final PathParamSpec HBASE_AUDIT_LOG_DIR = NavigatorClientParams.auditDirParamSpecVersionless(
      new File(HBASE_MASTER_LOG_DIR.getDefaultValueNoVersion(), "audit").getAbsolutePath());

  public static final NumericParamSpec HBASE_MAX_AUDIT_LOG_FILE_SIZE = NavigatorClientParams.auditLogMaxFileSizeParamSpecVersionless();

  public static final NumericParamSpec HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP = NavigatorClientParams.auditLogFileMaxBackupParamSpec();

  /**
   * Only emitted for releases from 5.13.0 up to but not including 6.0.0. The ${user.name} token in
   * the default is expanded through the common Java substitution strings, so removing them would
   * leave the literal token in the path.
   */
  public static final PathParamSpec HBASE_FS_TMP_DIR = PathParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hbase_fs_tmp_dir")
      .templateName("hbase_fs_tmp_dir")
      .supportedVersions("hbase.fs.tmp.dir", Range.closedOpen(CdhReleases.CDH5_13_0, CdhReleases.CDH6_0_0))
      .isMonitoredDirectory(false)
      .defaultValue("/user/${user.name}/hbase-staging")
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .substitutionStrings(CommonParamSpecs.COMMON_JAVA_STRING_SUBSTITUTIONS)
      .build();

  public static final ParamSpec<String> HBASE_SNAPSHOT_MAPREDUCE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HBase Snapshot",
          "hbase_snapshot_mapreduce_config_safety_valve", "mapred-site.xml", hbasePrimaryRoles);

  public static final ParamSpec<String> HBASE_MASTER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.MASTER,
          "hbase_master_config_safety_valve", "hbase-site.xml");

  /**
   * Default file-descriptor limit is 32768 (32 * 1024).
   */
  public static final NumericParamSpec HBASE_REGIONSERVER_RLIMIT_FDS = CommonParamSpecs.rlimitFdsBuilder()
      .defaultValue(32L * 1024)
      .build();

  /**
   * Default heap is 4 GiB (4294967296 bytes); the soft maximum is 32 GiB (34359738368 bytes). An
   * autoConfigShare of 100 gives this role the whole share of the wizard's allotment.
   */
  public static final MemoryParamSpec HBASE_REGIONSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder(
          "HBase RegionServer", "hbase_regionserver_java_heapsize", 4294967296L)
          .softMax(34359738368L)
          .autoConfigShare(100)
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * The default option string depends on the release: CMS flags only up to 5.13.0, CMS plus a 256m
   * code cache up to 6.3.0, and from 6.3.0 a {{JAVA_GC_ARGS}} placeholder plus the code cache. The
   * ranges are half-open so that adjoining releases never overlap.
   */
  public static final StringParamSpec HBASE_REGIONSERVER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("HBase RegionServer", "hbase_regionserver_java_opts",
          ImmutableRangeMap.<Release, String>builder()
              .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH5_13_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
              .put(Range.closedOpen(CdhReleases.CDH5_13_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 "
                      + "-XX:+CMSParallelRemarkEnabled -XX:ReservedCodeCacheSize=256m")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0,
                  "{{JAVA_GC_ARGS}} -XX:ReservedCodeCacheSize=256m")
              .build());

  public static final ParamSpec<String> HBASE_REGIONSERVER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      Humanize.humanizeRoleType(RoleNames.REGIONSERVER.name()),
      "hbase_regionserver_log_dir", "/var/log/hbase", 0755);

  /**
   * Also emitted for gateways; empty by default.
   */
  public static final ParamSpec<List<String>> HBASE_COPROCESSOR_REGION_CLASSES = StringListParamSpec.builder()
      .i18nKeyPrefix("config.hbase.region.hbase_coprocessor_region_classes")
      .templateName("hbase_coprocessor_region_classes")
      .defaultValue(Collections.<String>emptyList())
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER, RoleNames.GATEWAY))
      .supportedVersions("hbase.coprocessor.region.classes")
      .displayGroupKey("config.common.advanced.display_group")
      .required(false)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Same release split as the info ports: 60020 before CDH 6.0.0, 16020 after. Unlike the info
   * ports, -1 is not allowed here.
   */
  public static final PortNumberParamSpec HBASE_REGIONSERVER_PORT = PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_port")
      .templateName("hbase_regionserver_port")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER))
      .supportedVersions("hbase.regionserver.port")
      .defaultValue(ImmutableRangeMap.<Release, Long>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, 60020L)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0, 16020L)
          .build())
      .build();

  /**
   * Mapped onto hbase.regionserver.ipc.address as a boolean; this is the only required option
   * among the RegionServer bind settings, and it defaults to binding on all interfaces.
   */
  public static final BooleanParamSpec HBASE_REGIONSERVER_BIND_TO_WILDCARD_ADDRESS = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_bind_to_wildcard_address")
      .templateName("hbase_regionserver_bind_to_wildcard_address")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(RoleNames.REGIONSERVER)
      .supportedVersions("hbase.regionserver.ipc.address")
      .defaultValue(true)
      .required(true)
      .build();

  /**
   * Emitted for the Master as well as RegionServers, so changing this value affects both role
   * types. Defaults are 60030 before CDH 6.0.0 and 16030 after, and -1 is allowed as for the
   * Master info port.
   */
  public static final PortNumberParamSpec HBASE_REGIONSERVER_INFO_PORT = PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_info_port")
      .templateName("hbase_regionserver_info_port")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER, RoleNames.MASTER))
      .supportedVersions("hbase.regionserver.info.port")
      .defaultValue(ImmutableRangeMap.<Release, Long>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, 60030L)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0, 16030L)
          .build())
      .allowNegativeOne(true)
      .build();

  public static final ParamSpec<String> HBASE_REGIONSERVER_INFO_BINDADDRESS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_info_bindAddress")
      .templateName("hbase_regionserver_info_bindAddress")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER))
      .supportedVersions("hbase.regionserver.info.bindAddress")
      .required(false)
      .build();

  public static final ParamSpec<String> HBASE_REGIONSERVER_CLASS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_class")
      .templateName("hbase_regionserver_class")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER))
      .supportedVersions("hbase.regionserver.class")
      .required(false)
      .build();

  /**
   * Despite the name, this maps to the client scanner timeout property. Units are milliseconds,
   * and the default is 60 seconds, which is 60000 ms.
   */
  public static final ParamSpec<Long> HBASE_REGIONSERVER_LEASE_PERIOD_MS = NumericParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_lease_period")
      .templateName("hbase_regionserver_lease_period")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER))
      .supportedVersions("hbase.client.scanner.timeout.period")
      .required(false)
      .min(0L)
      .defaultValue(TimeUnit.SECONDS.toMillis(60))
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Emitted for both Master and RegionServer, via the shared primary-role set.
   */
  public static final ParamSpec<Long> HBASE_REGIONSERVER_HANDLER_COUNT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_handler_count")
      .templateName("hbase_regionserver_handler_count")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .supportedVersions("hbase.regionserver.handler.count")
      .required(false)
      .min(0L)
      .defaultValue(30L)
      .max(Long.MAX_VALUE)
      .build();

}
