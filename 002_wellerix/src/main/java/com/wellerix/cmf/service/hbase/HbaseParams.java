package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Constants and parameter specifications for the HBase service: role sets,
 * connectors, HDFS and ZooKeeper settings, security, client configuration,
 * Navigator integration and master daemon settings.
 */
public class HbaseParams {

  /**
   * Template name of the service-level hbase-env.sh safety valve.
   */
  public static final String HBASE_SERVICE_ENV_SAFETY_VALVE_TEMPLATE_NAME = "hbase_service_env_safety_valve";

  /**
   * File name of the keytab used by HBase roles.
   */
  public static final String HBASE_KEYTAB_FILE_NAME = "hbase.keytab";

  /**
   * Builds a version-keyed default in which CDH 5 releases get priorDefault and releases since CDH
   * 6 get cdh6Default. ImmutableRangeMap.build() throws if the two ranges overlap, and a release
   * outside both ranges maps to no value.
   */
  private static <T> RangeMap<Release, T> defaultSinceCDH6(T cdh6Default, T priorDefault) {
    ImmutableRangeMap.Builder<Release, T> mapBuilder = ImmutableRangeMap.builder();
    mapBuilder.put(Constants.SERVICE_CDH5_VERSION_RANGE, priorDefault);
    mapBuilder.put(Constants.SERVICE_VERSIONS_SINCE_CDH6, cdh6Default);
    return mapBuilder.build();
  }

  /**
   * Covers every HBase role type except GATEWAY, so the service-wide hbase-site.xml safety valve
   * below is emitted for daemons and not for the client gateway.
   */
  private static final Set<? extends Enum<?>> HBASE_DAEMON_ROLES =
      ParamSpecUtils.collectRoleTypes(
          ImmutableSet.<Enum<?>>of(HbaseServiceHandler.RoleNames.GATEWAY),
          HbaseServiceHandler.RoleNames.values());

  /**
   * Each literal's configValue is the exact string written to the configuration, and
   * descriptionKey is appended to descriptionKeyPrefix to form the message key.
   */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.thriftServerType.")
  public enum ThriftServerType {
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "threadpool", configValue = "threadpool")
    THREADPOOL,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "hsha", configValue = "hsha")
    HSHA,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "nonblocking", configValue = "nonblocking")
    NONBLOCKING
  }


  /**
   * Humanized display name of the HBase service type. It is used as the label of the client
   * environment safety valve.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("HBASE");

  /**
   * Contains Impala roles as well as the HBase gateway, because the client environment, heap, JVM
   * options and hbase-site.xml specs below are all emitted for this set.
   */
  public static final Set<? extends Enum<?>> HBASE_CLIENT_ROLES = ImmutableSet.of(
      HbaseServiceHandler.RoleNames.GATEWAY,
      ImpalaServiceHandler.RoleNames.IMPALAD,
      ImpalaServiceHandler.RoleNames.CATALOGSERVER);

  /**
   * Only MASTER and REGIONSERVER. It scopes hbase.superuser and the split-log manager timeout so
   * that they reach the server daemons only.
   */
  public static final Set<? extends Enum<?>> hbasePrimaryRoles = ImmutableSet.of(
      HbaseServiceHandler.RoleNames.MASTER,
      HbaseServiceHandler.RoleNames.REGIONSERVER);

  /**
   * DFS service connector.
   */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("HDFS")
          .templateName("hdfs_service")
          .descriptionArguments("HDFS", "HBase")
          .required(true)
          .addServiceConnectorType(DfsConnector.TYPE)
          .build();

  /**
   * ZK cluster to use.
   */
  public static final ServiceTypeParamSpec ZOOKEEPER =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.zookeeper_service")
          .templateName("zookeeper_service")
          .required(true)
          .addServiceType("ZOOKEEPER")
          .build();

  /**
   * RANGER service in CDH7
   */
  public static final ServiceConnectorParamSpec RANGER =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Ranger")
          .descriptionArguments("Ranger", "Hbase")
          .templateName("ranger_service")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
          .addServiceConnectorType(RangerConnector.TYPE)
          .required(false)
          .build();

  /**
   * ATLAS service
   */
  public static final ServiceConnectorParamSpec ATLAS =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Atlas")
          .descriptionArguments("Atlas", "Hbase")
          .templateName("atlas_service")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
          .addServiceConnectorType(AtlasConnector.TYPE)
          .required(false)
          .build();

  /**
   * The URI of the HBase root directory, passed to hbase.rootdir.
   */
  public static final URIParamSpec HDFS_ROOTDIR =
      URIParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hdfs_rootdir")
          .templateName("hdfs_rootdir")
          .supportedVersions("hbase.rootdir")
          .defaultValue("/hbase")
          .required(true)
          .clientConfig(true)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Enable HBase Atlas Hook.
   */
  public static final BooleanParamSpec HBASE_ATLAS_HOOK_ENABLE =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.master.hbase_atlas_hook_enable")
          .templateName("hbase_atlas_hook_enable")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(false)
          .build();

  /**
   * Since CDH 6.3.0, the WAL dir may be overridden to a dedicated location.
   */

  public static final Release HBASE_WAL_DIR_SUPPORTED = CdhReleases.CDH6_3_0;

  /**
   * Valid only from HBASE_WAL_DIR_SUPPORTED onward and has no default, so hbase.wal.dir is emitted
   * only when a value is set on a supported release. It is also part of the client configuration.
   */
  public static final URIParamSpec HDFS_WAL_DIR =
      URIParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hdfs_wal_dir")
          .templateName("hbase_wal_dir")
          .supportedVersions("hbase.wal.dir", Range.atLeast(HBASE_WAL_DIR_SUPPORTED))
          .clientConfig(true)
          .required(false)
          .build();

  /**
   * The list of users passed to hbase.superuser.
   */
  public static final ParamSpec<List<String>> HBASE_SUPERUSER =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_superuser")
          .templateName("hbase_superuser")
          .defaultValue(Collections.<String>emptyList())
          .supportedVersions("hbase.superuser")
          .roleTypesToEmitFor(hbasePrimaryRoles)
          .required(false)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Kerberos principal used by the service.
   */
  public static final StringParamSpec HBASE_KERBEROS_PRINC = CommonParamSpecs.serviceKerberosPrincipal("hbase");
  /**
   * Process user name parameter.
   */
  static final StringParamSpec HBASE_PROCESS_USER_NAME = CommonParamSpecs.processUserName("hbase");

  /**
   * Process group name parameter.
   */
  static final StringParamSpec HBASE_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("hbase");

  /**
   * How long to wait on master for task completion.
   */
  public static final NumericParamSpec HBASE_SPLITLOG_MANAGER_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.splitlog_manager_timeout")
          .templateName("hbase_service_splitlog_manager_timeout")
          .roleTypesToEmitFor(hbasePrimaryRoles)
          .supportedVersions("hbase.splitlog.manager.timeout")
          .min(1L)
          .defaultValue(120000L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .units(ParamUnits.MILLISECONDS)
          .build();

  /**
   * Limited to the Kerberos feature and to the values in SecurityParams.RPC_PROTECTION_TYPE_SET.
   * It is included in the client configuration, so clients get the same hbase.rpc.protection value
   * as the daemons.
   */
  public static final StringEnumParamSpec HBASE_RPC_PROTECTION =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_rpc_protection")
          .templateName("hbase_rpc_protection")
          .supportedVersions("hbase.rpc.protection")
          .feature(ProductState.Feature.KERBEROS)
          .validValues(SecurityParams.RPC_PROTECTION_TYPE_SET)
          .displayGroupKey("config.common.security.display_group")
          .defaultValue("authentication")
          .clientConfig(true)
          .build();

  /**
   * Service-wide safety valve emitted for the HBase daemon roles of this
   * service.
   */
  public static final ParamSpec<String> HBASE_SERVICE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HBase",
          "hbase_service_config_safety_valve", "hbase-site.xml",
          HBASE_DAEMON_ROLES);

  /**
   * Service-wide core-site.xml safety valve. It receives null instead of a role set, unlike the
   * hbase-site.xml valve above.
   */
  public static final ParamSpec<String> HBASE_CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HBase",
          "hbase_core_site_safety_valve", "core-site.xml", null);

  /**
   * Controls the priority of client configurations shipped with HBase.
   */
  public static final NumericParamSpec HBASE_CLIENT_CONFIG_PRIORITY =
      CommonParamSpecs.clientConfigPriority(90L);

  /**
   * Controls the root for client configurations shipped with HBase.
   */
  public static final PathParamSpec HBASE_CLIENT_CONFIG_ROOT =
      CommonParamSpecs.clientConfigRoot("/etc/hbase");

  /**
   * Client safety valve for hbase-env.sh.
   */
  public static final EnvironmentParamSpec HBASE_CLIENT_CONFIG_ENV_SAFETY_VALVE =
      CommonParamSpecs.clientEnvSafetyValve(HUMANIZED_SERVICE_NAME,
          "hbase-env.sh", "hbase_client_env_safety_valve",
          HBASE_CLIENT_ROLES);

  /**
   * Java heap size of HBase clients, specified in bytes.
   */
  public static final NumericParamSpec HBASE_CLIENT_CONFIG_JAVA_HEAPSIZE =
      CommonParamSpecs.clientJavaHeapSizeParamSpec("hbase_client_java_heapsize",
          268435456L, HBASE_CLIENT_ROLES);

  /**
   * Default client JVM options write a heap dump on OutOfMemoryError and prefer the IPv4 stack.
   * These options apply to every role in HBASE_CLIENT_ROLES.
   */
  public static final StringParamSpec HBASE_CLIENT_CONFIG_JAVA_OPTS =
      CommonParamSpecs.clientJavaAdditionalOptions("hbase_client_java_opts",
          "-XX:+HeapDumpOnOutOfMemoryError -Djava.net.preferIPv4Stack=true",
          HBASE_CLIENT_ROLES);


  /**
   * Client config safety valve for hbase-site.xml.
   */
  public static final ParamSpec<String> HBASE_CLIENT_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.clientSafetyValve("HBase",
          "hbase_client_config_safety_valve", "hbase-site.xml",
          HBASE_CLIENT_ROLES);

  /**
   * Navigator audit settings for HBase. These versionless variants are built without a
   * supported-version range.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecVersionless(true).build();

  /**
   * The event filter for Navigator audit collection, built for the HBase audit event type.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
      NavigatorClientParams.auditEventFilterParamSpecVersionless("HBASE",
          AvroHBaseAuditEvent.class, true);

  /**
   * The event tracker for Navigator audit collection, built for the same HBase audit event type as
   * the filter.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpecVersionless("HBASE",
          AvroHBaseAuditEvent.class, true);

  /**
   * The queue policy applied to Navigator audit events.
   */
  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpecVersionless();

  /**
   * Safety valve for the Navigator client configuration of the HBase service.
   */
  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpecVersionless("HBASE");


  /**
   * Java heap size for the HMaster.
   */
  public static final NumericParamSpec HBASE_MASTER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("HBase Master",
          "hbase_master_java_heapsize", 1073741824L);

  /**
   * Shared by both later JVM option defaults, so it begins with a space that lets it be appended
   * directly to another option string.
   */
  private static final String JVM_GC_RESERVED_CODE_CACHE_SIZE = " -XX:ReservedCodeCacheSize=256m";

  /**
   * Default HMaster options for releases from CDH 5.13.0 up to, but not including, CDH 6.3.0: the
   * CMS collector flags plus the reserved code cache size.
   */
  private static final String BASIC_GC_AND_JDK7_JIT_CACHE_FIX =
      "-XX:+UseParNewGC" +
          " -XX:+UseConcMarkSweepGC" +
          " -XX:CMSInitiatingOccupancyFraction=70" +
          " -XX:+CMSParallelRemarkEnabled" +
          JVM_GC_RESERVED_CODE_CACHE_SIZE;

  /**
   * Additional Java options for the HMaster.
   */
  public static final StringParamSpec HBASE_MASTER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("HBase Master",
          "hbase_master_java_opts",
          ImmutableRangeMap.<Release, String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_13_0,
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC" +
                      " -XX:CMSInitiatingOccupancyFraction=70" +
                      " -XX:+CMSParallelRemarkEnabled")
              .put(Range.closedOpen(CdhReleases.CDH5_13_0, CdhReleases.CDH6_3_0),
                  BASIC_GC_AND_JDK7_JIT_CACHE_FIX)
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}" + JVM_GC_RESERVED_CODE_CACHE_SIZE)
              .build());

  /**
   * Options for master threads.
   */
  public static final NumericParamSpec HBASE_MASTER_EXECUTOR_OPENREGION_THREADS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.master.executor_openregion_threads")
          .templateName("hbase_master_executor_openregion_threads")
          .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(HbaseServiceHandler.RoleNames.MASTER))
          .supportedVersions("hbase.master.executor.openregion.threads")
          .min(1L)
          .defaultValue(5L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Has the same bounds and default as the open-region pool: at least 1 thread and 5 by default.
   * It is emitted only for MASTER.
   */
  public static final NumericParamSpec HBASE_MASTER_EXECUTOR_CLOSEREGION_THREADS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.master.executor_closeregion_threads")
          .templateName("hbase_master_executor_closeregion_threads")
          .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(HbaseServiceHandler.RoleNames.MASTER))
          .supportedVersions("hbase.master.executor.closeregion.threads")
          .min(1L)
          .defaultValue(5L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Has the same bounds and default as the open-region pool: at least 1 thread and 5 by default.
   * It is emitted only for MASTER.
   */
  public static final NumericParamSpec HBASE_MASTER_EXECUTOR_SERVEROPS_THREADS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.master.executor_serverops_threads")
          .templateName("hbase_master_executor_serverops_threads")
          .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(HbaseServiceHandler.RoleNames.MASTER))
          .supportedVersions("hbase.master.executor.serverops.threads")
          .min(1L)
          .defaultValue(5L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Port number for the HMaster.
   */
  public static final PortNumberParamSpec HBASE_MASTER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hbase.master.hbase_master_port")
          .templateName("hbase_master_port")
          .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(HbaseServiceHandler.RoleNames.MASTER))
          .supportedVersions("hbase.master.port")
          .defaultValue(ImmutableRangeMap.<Release, Long>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, 60000L)
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0, 16000L).build())
          .build();

  /**
   * Mapped to hbase.master.ipc.address and enabled by default. It is required, so it always holds
   * a value for MASTER.
   */
  public static final BooleanParamSpec HBASE_MASTER_BIND_TO_WILDCARD_ADDRESS =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.master.hbase_master_bind_to_wildcard_address")
          .templateName("hbase_master_bind_to_wildcard_address")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.MASTER)
          .supportedVersions("hbase.master.ipc.address")
          .defaultValue(true)
          .required(true)
          .build();
}
