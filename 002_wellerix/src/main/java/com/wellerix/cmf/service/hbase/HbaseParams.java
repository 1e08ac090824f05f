package com.wellerix.cmf.service.hbase;

import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler.RoleNames;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.server.web.common.Humanize;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the class works as a namespace of spec constants that are built once,
 * during class initialisation, in the order they appear. A builder or factory call that throws
 * here fails initialisation of the whole class, and every spec becomes unreachable along with it.
 */
public class HbaseParams {

  /**
   * A bare template-name string. No ParamSpec in this class is built from it; it is public so that
   * it can be shared with other code.
   */
  public static final String HBASE_SERVICE_ENV_SAFETY_VALVE_TEMPLATE_NAME = "hbase_service_env_safety_valve";

  /**
   * File name string for the service keytab. No spec in this class reads it.
   */
  public static final String HBASE_KEYTAB_FILE_NAME = "hbase.keytab";

  /**
   * Builds a two-entry release map in which releases in Constants.SERVICE_CDH5_VERSION_RANGE get
   * priorDefault and releases in Constants.SERVICE_VERSIONS_SINCE_CDH6 get cdh6Default. The newer
   * value comes first in the argument list, so swapping the arguments silently inverts the
   * defaults. For example, defaultSinceCDH6(10L, 35L) for HBASE_CLIENT_RETRIES_NUMBER yields 35
   * for a 5.x release and 10 for a 6.x release. A release outside both ranges has no entry, so the
   * map gives no default for it.
   */
  private static <T> RangeMap<Release, T> defaultSinceCDH6(T cdh6Default, T priorDefault) {
    // Guava's ImmutableRangeMap builder accepts the ranges in any order and sorts them in build().
    // It rejects overlapping or empty ranges with IllegalArgumentException, so the two Constants
    // ranges must stay disjoint or class initialisation fails.
    ImmutableRangeMap.Builder<Release, T> mapBuilder = ImmutableRangeMap.builder();
    // Older releases get the second argument; the map is shared by every caller, including the
    // Thrift compact and framed flags and the snapshot timeouts.
    mapBuilder.put(Constants.SERVICE_CDH5_VERSION_RANGE, priorDefault);
    mapBuilder.put(Constants.SERVICE_VERSIONS_SINCE_CDH6, cdh6Default);
    // The returned map is immutable, so the same instance can safely back several specs' defaults
    // without one spec altering another.
    return mapBuilder.build();
  }

  /**
   * Role set passed to the hbase-site.xml service safety valve, HBASE_SERVICE_CONFIG_SAFETY_VALVE.
   * ParamSpecUtils.collectRoleTypes computes it from a one-element set holding GATEWAY and from
   * every HbaseServiceHandler.RoleNames value, and that helper decides how the two arguments
   * combine. The field must stay above the safety valve because the valve reads it through the
   * qualified name HbaseParams.HBASE_DAEMON_ROLES. That form compiles even from a forward position
   * and would then see null.
   */
  private static final Set<? extends Enum<?>> HBASE_DAEMON_ROLES =
      ParamSpecUtils.collectRoleTypes(
          ImmutableSet.<Enum<?>>of(HbaseServiceHandler.RoleNames.GATEWAY),
          HbaseServiceHandler.RoleNames.values());

  // ----------------------------------------------------------------------
  // END REGION: Thrift Server
  // ----------------------------------------------------------------------

  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.thriftServerType.")
  public static enum ThriftServerType {
    /**
     * Allowed values for HBASE_THRIFTSERVER_SERVER_TYPE, whose default is THREADPOOL. Each literal
     * pairs a descriptionKey, read together with the class-level descriptionKeyPrefix, with the
     * lower-case configValue string used for the setting. The descriptions of HSHA and NONBLOCKING
     * are also passed as description arguments to the Thrift bind-address and framed-transport
     * specs, so renaming these keys changes those texts as well.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "threadpool", configValue = "threadpool")
    THREADPOOL,

    /**
     * Its description feeds the HBASE_THRIFTSERVER_BINDADDRESS and HBASE_THRIFTSERVER_FRAMED
     * descriptions through EnumParamSpec.getEnumDescription.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "hsha", configValue = "hsha")
    HSHA,

    /**
     * The last literal has no trailing comma or semicolon; a new literal needs a comma added here.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "nonblocking", configValue = "nonblocking")
    NONBLOCKING
  }


  /**
   * Computed once at class load from the type string "HBASE". It is passed as the display name to
   * the client env safety valve, the three Ranger safety valves and the Atlas
   * application-properties safety valve, so it must stay above all of them.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("HBASE");

  /**
   * Client-side role set. Besides the HBase GATEWAY it lists Impala's IMPALAD and CATALOGSERVER
   * roles, so every spec built with this set (client env, heap, Java options and hbase-site.xml
   * safety valve) also lists those Impala roles among the roles it is emitted for. The snapshot
   * specs union it with server roles, so a change here changes their role lists too.
   */
  public static final Set<? extends Enum<?>> HBASE_CLIENT_ROLES = ImmutableSet.of(
      HbaseServiceHandler.RoleNames.GATEWAY,
      ImpalaServiceHandler.RoleNames.IMPALAD,
      ImpalaServiceHandler.RoleNames.CATALOGSERVER);


    /**
     * The MASTER and REGIONSERVER pair that many server-side specs list as the roles to emit for,
     * directly or through Sets.union. The name breaks the constant naming style, but it is
     * referenced under this exact name throughout the class, so renaming means updating every
     * reference.
     */
    public static final Set<? extends Enum<?>> hbasePrimaryRoles = ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER, HbaseServiceHandler.RoleNames.REGIONSERVER);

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
   * Shares HBASE_WAL_DIR_SUPPORTED as the lower bound of Range.atLeast, so the release floor is
   * defined once. Releases from CdhReleases.CDH6_3_0 upward get the hbase.wal.dir property, and
   * older ones get none. Unlike HDFS_ROOTDIR it is optional and has no default, while both are
   * flagged as client configuration.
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
   * Restricts hbase.rpc.protection to the strings in SecurityParams.RPC_PROTECTION_TYPE_SET,
   * defaulting to "authentication". It is tied to the KERBEROS product feature and flagged as
   * client configuration, so the same value is meant for servers and clients alike.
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
     * Service-level hbase-site.xml safety valve. Its role set is read through the qualified name
     * HbaseParams.HBASE_DAEMON_ROLES, which compiles from any position in the class, so that field
     * must remain declared above this one or the factory would receive null.
     */
    public static final ParamSpec<String> HBASE_SERVICE_CONFIG_SAFETY_VALVE =
            CommonParamSpecs.serviceSafetyValve("HBase",
                    "hbase_service_config_safety_valve", "hbase-site.xml", HbaseParams.HBASE_DAEMON_ROLES);

    /**
     * Core-site.xml counterpart of the valve above. It passes null where that valve passes a role
     * set, and what null means is up to CommonParamSpecs.serviceSafetyValve.
     */
    public static final ParamSpec<String> HBASE_CORE_SITE_SAFETY_VALVE =
            CommonParamSpecs.serviceSafetyValve("HBase",
                    "hbase_core_site_safety_valve", "core-site.xml", null);


  /**
   * Priority value 90 for the client configuration. The cast turns the int literal into the long
   * the factory takes.
   */
  public static final NumericParamSpec HBASE_CLIENT_CONFIG_PRIORITY =
      CommonParamSpecs.clientConfigPriority((long) 90);

  /**
   * Root directory for deployed client configuration, defaulting to "/etc/hbase".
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
   * Default client JVM flags: dump the heap on OutOfMemoryError and prefer the IPv4 stack. Unlike
   * the server Java option specs below, this default is a single string with no release map.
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
   * Audit collection switch, default true. The Versionless factory variants used here and on the
   * next lines take no release range. They are listed in SERVICE_PARAMS, not in a role set.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecVersionless(true).build();
    /**
     * Audit event filter keyed to the "HBASE" service type and to the AvroHBaseAuditEvent schema
     * class. The event tracker below receives the same pair, so a schema class change has to be
     * applied to both.
     */
    public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
            NavigatorClientParams.auditEventFilterParamSpecVersionless("HBASE",
                    AvroHBaseAuditEvent.class, true);

  /**
   * Event tracker spec built from the same "HBASE" type and AvroHBaseAuditEvent class as the
   * filter above, with the same trailing true flag.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpecVersionless("HBASE",
          AvroHBaseAuditEvent.class, true);

  /**
   * Queue policy spec taken as-is from NavigatorClientParams with no HBase-specific arguments.
   */
  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpecVersionless();

  /**
   * Safety valve for the audit client configuration, keyed by the "HBASE" service type.
   */
  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpecVersionless("HBASE");

  /**
   * Default Master heap is 1L << 30 bytes, which is 1073741824 bytes or 1 GiB, passed as a single
   * value with no release map.
   */
  public static final NumericParamSpec HBASE_MASTER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("HBase Master", "hbase_master_java_heapsize", 1L << 30);

  /**
   * The leading space is required because this string is appended directly to other option
   * strings. Without the space, "-XX:+CMSParallelRemarkEnabled" and
   * "-XX:ReservedCodeCacheSize=256m" would fuse into one malformed flag.
   */
  private static final String JVM_GC_RESERVED_CODE_CACHE_SIZE = " -XX:ReservedCodeCacheSize=256m";

  /**
   * Concatenates to "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC
   * -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled
   * -XX:ReservedCodeCacheSize=256m". HBASE_MASTER_JAVA_OPTS uses it for the range [CDH5_13_0,
   * CDH6_3_0). Releases before CDH5_13_0 get the same flags without the code cache size. From
   * CDH6_3_0 the default becomes the literal "{{JAVA_GC_ARGS}}" placeholder followed by the code
   * cache flag. Must be declared above HBASE_MASTER_JAVA_OPTS, which reads it during
   * initialisation.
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
   * Master-only thread count for the close-region executor, mirroring the open-region spec above
   * it: at least 1, default 5, shown in the performance display group.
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
   * Third Master executor pool, for server operations, with the same bounds and default as the
   * open and close region pools. The three are independent specs, so changing one default does not
   * change the others.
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
   * A Boolean, default true and required, placed against the property name
   * hbase.master.ipc.address. Compare HBASE_MASTER_INFO_BINDADDRESS, which is a free-form String.
   * This call passes the role directly, while most specs wrap roles in an ImmutableSet; the
   * builder accepts both forms.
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

  /**
   * Master web UI port. Releases in SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0 default to 60010 and
   * releases from 6.0.0 onward to 16010, matching the 60000 to 16000 shift of the RPC port. Only
   * the info ports, here and on the RegionServer, call allowNegativeOne(true); the RPC ports do
   * not.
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

  /**
   * Optional free-form bind address for the Master web UI. It has no default and no format check,
   * so any string is accepted as-is.
   */
  public static final ParamSpec<String> HBASE_MASTER_INFO_BINDADDRESS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_info_bindAddress")
      .templateName("hbase_master_info_bindAddress")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.info.bindAddress")
      .required(false)
      .build();

  /**
   * Read-only Master UI flag with default true. It is limited to SERVICE_VERSIONS_SINCE_CDH7, so
   * earlier releases get no hbase.master.ui.readonly entry at all.
   */
  public static final BooleanParamSpec HBASE_MASTER_UI_READONLY = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_ui_readonly")
      .templateName("hbase_master_ui_readonly")
      .roleTypesToEmitFor(RoleNames.MASTER)
      .supportedVersions("hbase.master.ui.readonly", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .required(false)
      .defaultValue(true)
      .build();

  /**
   * Optional network interface name used for the Master's DNS lookups. It carries no default or
   * format rule, and the nameserver spec below follows the same pattern.
   */
  public static final ParamSpec<String> HBASE_MASTER_DNS_INTERFACE = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_dns_interface")
      .templateName("hbase_master_dns_interface")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.dns.interface")
      .required(false)
      .build();

  /**
   * Optional nameserver for the Master, paired with the interface spec above. Both sit in the
   * ports display group.
   */
  public static final ParamSpec<String> HBASE_MASTER_DNS_NAMESERVER = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_dns_nameserver")
      .templateName("hbase_master_dns_nameserver")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.dns.nameserver")
      .required(false)
      .build();

  /**
   * Master RPC handler count, default 25. The minimum is 0, so zero passes validation.
   */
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
   * TimeUnit.SECONDS.toMillis(60) gives a default of 60000 ms for the Master log cleaner TTL. The
   * units are milliseconds, so a value typed as 60 means 60 ms, not 60 s.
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

  /**
   * Optional plugin class list for the log cleaner, stored as a single String with no default,
   * unlike the coprocessor class lists, which are string lists.
   */
  public static final ParamSpec<String> HBASE_MASTER_LOGCLEANER_PLUGINS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.master.hbase_master_logcleaner_plugins")
      .templateName("hbase_master_logcleaner_plugins")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.MASTER))
      .supportedVersions("hbase.master.logcleaner.plugins")
      .required(false)
      .build();

  /**
   * Master coprocessor classes. The spec is emitted for GATEWAY as well as MASTER, so clients see
   * the same list. An empty list is the default, and maxLen(Integer.MAX_VALUE) leaves the length
   * effectively unbounded.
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

  /**
   * Log directory base "/var/log/hbase" with mode 0755. As an octal literal that is 493 decimal,
   * or rwxr-xr-x. The REST and Thrift log directories use the same base and mode.
   */
  public static final ParamSpec<String> HBASE_MASTER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.MASTER.name()),
          "hbase_master_log_dir", "/var/log/hbase", 0755);

  /**
   * Derives the audit directory default from HBASE_MASTER_LOG_DIR's version-independent default by
   * appending "audit". If that default is "/var/log/hbase", the result is "/var/log/hbase/audit".
   * getAbsolutePath would resolve a relative default against the JVM working directory. The field
   * must follow HBASE_MASTER_LOG_DIR, or its initialiser would dereference null.
   */
  public static final PathParamSpec HBASE_AUDIT_LOG_DIR = NavigatorClientParams.auditDirParamSpecVersionless(
      new File(HBASE_MASTER_LOG_DIR.getDefaultValueNoVersion(), "audit").getAbsolutePath());

  /**
   * Maximum audit log file size, taken unchanged from NavigatorClientParams.
   */
  public static final NumericParamSpec HBASE_MAX_AUDIT_LOG_FILE_SIZE = NavigatorClientParams.auditLogMaxFileSizeParamSpecVersionless();

  /**
   * Maximum number of rolled audit log backups. Unlike its neighbours, the factory called here has
   * no Versionless suffix.
   */
  public static final NumericParamSpec HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP = NavigatorClientParams.auditLogFileMaxBackupParamSpec();

  /**
   * Limited to the range [CDH5_13_0, CDH6_0_0), so both earlier and later releases get no
   * hbase.fs.tmp.dir entry. The default keeps the "${user.name}" token, and
   * COMMON_JAVA_STRING_SUBSTITUTIONS is attached as the allowed substitution strings. The path is
   * not monitored.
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

    /**
     * Safety valve for mapred-site.xml under the "HBase Snapshot" display name, emitted for the
     * primary MASTER and REGIONSERVER roles.
     */
    public static final ParamSpec<String> HBASE_SNAPSHOT_MAPREDUCE_CONFIG_SAFETY_VALVE =
            CommonParamSpecs.serviceSafetyValve("HBase Snapshot",
                    "hbase_snapshot_mapreduce_config_safety_valve", "mapred-site.xml", hbasePrimaryRoles);

  /**
   * Master-only hbase-site.xml safety valve, separate from the service-wide
   * HBASE_SERVICE_CONFIG_SAFETY_VALVE.
   */
  public static final ParamSpec<String> HBASE_MASTER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.MASTER,
          "hbase_master_config_safety_valve", "hbase-site.xml");

  /**
   * Open-file limit for the RegionServer, default 32768 (2^15). Everything apart from the default
   * comes from the shared rlimitFdsBuilder.
   */
  public static final NumericParamSpec HBASE_REGIONSERVER_RLIMIT_FDS =
      CommonParamSpecs.rlimitFdsBuilder().defaultValue(32768L).build();

  /**
   * RegionServer heap default 4294967296 bytes (4 GiB), with a soft maximum of 34359738368 bytes
   * (32 GiB). It is the only spec here tied to AutoConfigWizard.RM with an autoConfigShare of 100.
   */
  public static final MemoryParamSpec HBASE_REGIONSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder(
          "HBase RegionServer", "hbase_regionserver_java_heapsize", 4294967296L)
          .softMax(34359738368L)
          .autoConfigShare(100)
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * Three-range Java options default. [CDH4_0_0, CDH5_13_0) gets the four CMS flags, [CDH5_13_0,
   * CDH6_3_0) adds "-XX:ReservedCodeCacheSize=256m", and releases from CDH6_3_0 get the
   * "{{JAVA_GC_ARGS}}" placeholder plus the code cache flag. Releases before CDH4_0_0 have no
   * entry. The middle string spells out the same text as BASIC_GC_AND_JDK7_JIT_CACHE_FIX instead
   * of reusing it, so edits have to be made in both places.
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

  /**
   * RegionServer log directory with the same base and mode as the Master's, under the humanised
   * REGIONSERVER role name.
   */
  public static final ParamSpec<String> HBASE_REGIONSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.REGIONSERVER.name()),
          "hbase_regionserver_log_dir", "/var/log/hbase", 0755);

  /**
   * Region coprocessor class list, emitted for GATEWAY as well as REGIONSERVER, mirroring the
   * Master list above.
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
   * RegionServer RPC port: 60020 before 6.0.0 and 16020 from then on. It does not call
   * allowNegativeOne, so a value of -1 gets no special treatment here.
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
   * Boolean bind-to-wildcard flag placed against hbase.regionserver.ipc.address, default true and
   * required, mirroring the Master flag.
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
   * RegionServer web UI port, 60030 before 6.0.0 and 16030 afterwards. The spec lists MASTER as
   * well as REGIONSERVER as roles to emit for, so the Master's configuration also carries
   * hbase.regionserver.info.port.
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

  /**
   * Optional free-form bind address for the RegionServer web UI, with no default.
   */
  public static final ParamSpec<String> HBASE_REGIONSERVER_INFO_BINDADDRESS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_info_bindAddress")
      .templateName("hbase_regionserver_info_bindAddress")
      .displayGroupKey("config.common.ports.display_group")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER))
      .supportedVersions("hbase.regionserver.info.bindAddress")
      .required(false)
      .build();

  /**
   * Optional RegionServer implementation class name, with no default and no format check.
   */
  public static final ParamSpec<String> HBASE_REGIONSERVER_CLASS = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_class")
      .templateName("hbase_regionserver_class")
      .roleTypesToEmitFor(ImmutableSet.of(RoleNames.REGIONSERVER))
      .supportedVersions("hbase.regionserver.class")
      .required(false)
      .build();

  /**
   * Emits the property hbase.client.scanner.timeout.period for REGIONSERVER, with a default of 60
   * s, which is 60000 ms. HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS writes the same property name for
   * GATEWAY, so the two defaults are set independently.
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
   * RegionServer handler count, default 30. It is emitted for MASTER too through
   * hbasePrimaryRoles, so the Master's configuration also receives
   * hbase.regionserver.handler.count.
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


    /**
     * Compute a map of values for parameter "hbase.regionserver.global.memstore.lowerLimit"
     * (legacy name until 5.7) / "hbase.regionserver.global.memstore.size.lower.limit" (5.8+)
     * for separate releases
     * @param cdh58PlusDefault for CDH 5.8 and above
     * @param cdh5Default for versions 5.0 ~ 5.7
     * @param cdh4Default not put in the map; versions before 5.0 get no default
     * @return a range map
     */
    private static <T> RangeMap<Release, T> makeRegionServerMemstoreLowerLimitDefaultsMap(final T cdh58PlusDefault, final T cdh5Default, final T cdh4Default) {
        // The map gets two disjoint ranges, and a release below
        // SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_8_0 falls outside both, so it gets no default.
        final ImmutableRangeMap.Builder<Release, T> mapBuilder = ImmutableRangeMap.builder();
        // For the only call, which passes (0.95, 0.38, 0.35), releases from 5.0 up to 5.8 get 0.38
        // as a default for the property hbase.regionserver.global.memstore.lowerLimit.
        mapBuilder.put(com.wellerix.cmf.Constants.SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_8_0, cdh5Default);
        // Releases from 5.8 on get 0.95. This happens at the same 5.8.0 boundary where
        // HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT switches to the property name
        // hbase.regionserver.global.memstore.size.lower.limit, so the value and the name change
        // together.
        mapBuilder.put(com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, cdh58PlusDefault);
        return mapBuilder.build();
    }

    /**
     * Meta handler count, minimum 1 and default 10, emitted for both primary roles.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_METAHANDLER_COUNT = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_metahandler_count").templateName("hbase_regionserver_metahandler_count").roleTypesToEmitFor(hbasePrimaryRoles).supportedVersions("hbase.regionserver.metahandler.count").required(false).min(1L).defaultValue(10L).max(Long.MAX_VALUE).build();

    /**
     * Required RegionMover thread count, minimum 1 and default 1. It has neither supportedVersions
     * nor roleTypesToEmitFor, so no HBase property name is attached to it.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_regionmover_thread_count").templateName("hbase_regionserver_regionmover_thread_count").required(true).min(1L).defaultValue(1L).max(Long.MAX_VALUE).displayGroupKey("config.common.performance.display_group").build();

    /**
     * Heartbeat interval: the default is TimeUnit.SECONDS.toMillis(3), or 3000 ms, and the maximum
     * is TimeUnit.MINUTES.toMillis(10), or 600000 ms. It is one of the few numeric specs here with
     * an upper bound other than Long.MAX_VALUE.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_MSGINTERVAL = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_msginterval").templateName("hbase_regionserver_msginterval").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.msginterval").required(false).min(1L).defaultValue(TimeUnit.SECONDS.toMillis(3)).max(TimeUnit.MINUTES.toMillis(10)).units(ParamUnits.MILLISECONDS).build();

    /**
     * Optional log flush interval, default 1000 ms. The minimum is 0, so zero is accepted.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_OPTIONALLOGFLUSHINTERVAL = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_optionallogflushinterval").templateName("hbase_regionserver_optionallogflushinterval").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.optionallogflushinterval").required(false).min(0L).defaultValue(TimeUnit.SECONDS.toMillis(1L)).max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).build();

    /**
     * Region split limit default (long) Integer.MAX_VALUE, which is 2147483647, widened because
     * the spec holds Long values.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_REGIONSPLITLIMIT = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_regionSplitLimit").templateName("hbase_regionserver_regionSplitLimit").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.regionSplitLimit").required(false).min(0L).defaultValue((long) Integer.MAX_VALUE).max(Long.MAX_VALUE).build();

    /**
     * Log roll period, default TimeUnit.HOURS.toMillis(1), or 3600000 ms.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_LOGROLL_PERIOD = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_logroll_period").templateName("hbase_regionserver_logroll_period").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.logroll.period").required(false).min(0L).defaultValue(TimeUnit.HOURS.toMillis(1L)).max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).build();

    /**
     * Optional WAL reader class name. The writer spec on the next line follows the same pattern.
     */
    public static final ParamSpec<String> HBASE_REGIONSERVER_HLOG_READER_IMPL = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_hlog_reader_impl").templateName("hbase_regionserver_hlog_reader_impl").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.hlog.reader.impl").required(false).build();

    /**
     * Optional WAL writer class name with no default.
     */
    public static final ParamSpec<String> HBASE_REGIONSERVER_HLOG_WRITER_IMPL = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_hlog_writer_impl").templateName("hbase_regionserver_hlog_writer_impl").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.hlog.writer.impl").required(false).build();

    /**
     * Reservation block count, default 4 with a minimum of 0.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_NBRESERVATIONBLOCKS = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_nbreservationblocks").templateName("hbase_regionserver_nbreservationblocks").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.nbreservationblocks").required(false).min(0L).defaultValue(4L).max(Long.MAX_VALUE).build();

    /**
     * Optional DNS interface for the RegionServer; its nameserver counterpart is on the next line.
     */
    public static final ParamSpec<String> HBASE_REGIONSERVER_DNS_INTERFACE = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_dns_interface").templateName("hbase_regionserver_dns_interface").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.dns.interface").required(false).build();
    /**
     * Optional DNS nameserver for the RegionServer.
     */
    public static final ParamSpec<String> HBASE_REGIONSERVER_DNS_NAMESERVER = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_dns_nameserver").templateName("hbase_regionserver_dns_nameserver").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.dns.nameserver").required(false).build();

    /**
     * The property name switches at 5.8.0, from hbase.regionserver.global.memstore.upperLimit to
     * hbase.regionserver.global.memstore.size, while the default 0.4 and the bounds [0.1, 0.9]
     * apply on both sides of the switch.
     */
    public static final ParamSpec<Double> HBASE_REGIONSERVER_GLOBAL_MEMSTORE_UPPERLIMIT = DoubleParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_global_memstore_upperLimit").templateName("hbase_regionserver_global_memstore_upperLimit").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions(ImmutableRangeMap.<Release, String>builder().put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_8_0, "hbase.regionserver.global.memstore.upperLimit").put(Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, "hbase.regionserver.global.memstore.size").build()).defaultValue(0.4).min(0.1).max(0.9).build();

    /**
     * Optional. It takes its name from a two-range map split at 5.8.0 and its default from
     * makeRegionServerMemstoreLowerLimitDefaultsMap(0.95, 0.38, 0.35). Any default must fall
     * within [0.01, 1.0], and both 0.38 and 0.95 do.
     */
    public static final ParamSpec<Double> HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT = DoubleParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_global_memstore_lowerLimit").templateName("hbase_regionserver_global_memstore_lowerLimit").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions(ImmutableRangeMap.<Release, String>builder().put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_8_0, "hbase.regionserver.global.memstore.lowerLimit").put(Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, "hbase.regionserver.global.memstore.size.lower.limit").build()).required(false).defaultValue(makeRegionServerMemstoreLowerLimitDefaultsMap(0.95, 0.38, 0.35)).min(0.01).max(1.0).build();

    /**
     * Codec list with maxLen(100), which is tighter than the Integer.MAX_VALUE used by the
     * coprocessor and superuser lists.
     */
    public static final ParamSpec<List<String>> HBASE_REGIONSERVER_CODECS = StringListParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_codecs").templateName("hbase_regionserver_codecs").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.codecs").defaultValue(Collections.<String>emptyList()).maxLen(100).build();

    /**
     * Its description arguments read HdfsParams.HDFS_BLOCK_SIZE's display name and its property
     * name at CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE. Initialising this field therefore
     * initialises HdfsParams, and that spec must resolve a name for that release. The default is
     * 32; no min or max is set.
     */
    public static final NumericParamSpec HBASE_REGIONSERVER_MAXLOGS = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_maxlogs").descriptionArguments(HdfsParams.HDFS_BLOCK_SIZE.getDisplayName(), HdfsParams.HDFS_BLOCK_SIZE.getPropertyName(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE)).templateName("hbase_regionserver_maxlogs").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(32L).supportedVersions("hbase.regionserver.maxlogs").build();

    /**
     * A plain property-name string, not a spec, so nothing validates or emits it through this
     * class.
     */
    public static final String HBASE_REGIONSERVER_HLOG_BLOCKSIZE = "hbase.regionserver.hlog.blocksize";

    /**
     * Allowed values for HBASE_REGIONSERVER_WAL_PROVIDER. Each configValue is the string used for
     * the setting, and DEFAULT maps to "defaultProvider" while its description key is just
     * "default".
     */
    @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hbase_wal_provider.")
    public static enum WALProviders {

        /**
         * MULTIWAL is the provider default, and its description is also passed into the
         * HBASE_REGIONSERVER_WAL_PIPELINES description.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "multiwal", descriptionKey = "multiwal")
        MULTIWAL,
        /**
         * Also present in WALDelegateProviders with the same configValue and description key.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "filesystem", descriptionKey = "filesystem")
        FILESYSTEM,
        /**
         * Declared last and closed with a semicolon, so a new literal must be inserted before it.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "defaultProvider", descriptionKey = "default")
        DEFAULT;
    }

    /**
     * The delegate subset of WAL providers, without MULTIWAL. It reuses the
     * "message.hbase_wal_provider." prefix and the same description keys, so shared literals get
     * the same descriptions in both enums.
     */
    @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hbase_wal_provider.")
    public static enum WALDelegateProviders {
        /**
         * FILESYSTEM is the default of HBASE_WAL_REGIONGROUP_DELEGATE_PROVIDER.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "filesystem", descriptionKey = "filesystem")
        FILESYSTEM,
        /**
         * Writes "defaultProvider", the same configValue as WALProviders.DEFAULT.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "defaultProvider", descriptionKey = "default")
        DEFAULT;
    }

    /**
     * WAL group count, bounded to [1, 30] with default 1, and present only from
     * SERVICE_VERSIONS_SINCE_CDH5_4_0. Its description is filled with the MULTIWAL literal's
     * description text.
     */
    public static final NumericParamSpec HBASE_REGIONSERVER_WAL_PIPELINES = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_pipelines").templateName("hbase_regionserver_wal_pipelines").descriptionArguments(EnumParamSpec.getEnumDescription(WALProviders.MULTIWAL)).roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(1L).min(1L).max(30L).supportedVersions("hbase.wal.regiongrouping.numgroups", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0).build();

    /**
     * WAL provider choice, defaulting to MULTIWAL, from 5.4.0 on.
     */
    public static final EnumParamSpec<WALProviders> HBASE_REGIONSERVER_WAL_PROVIDER = EnumParamSpec.builder(WALProviders.class).i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_provider").templateName("hbase_regionserver_wal_provider").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(WALProviders.MULTIWAL).supportedVersions("hbase.wal.provider", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0).build();

    /**
     * Delegate provider with default FILESYSTEM. Its floor is 6.0.0, later than the 5.4.0 floor of
     * the provider and pipeline specs, so releases from 5.4 to 6.0 get those two settings but not
     * this one.
     */
    public static final EnumParamSpec<WALDelegateProviders> HBASE_WAL_REGIONGROUP_DELEGATE_PROVIDER = EnumParamSpec.builder(WALDelegateProviders.class).i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_regiongrouping_delegate_provider").templateName("hbase_regionserver_regiongrouping_delegate_provider").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(WALDelegateProviders.FILESYSTEM).supportedVersions("hbase.wal.regiongrouping.delegate.provider", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0).build();

    /**
     * Storage policy values whose configValue strings are upper-case ("ALL_SSD", "ONE_SSD",
     * "NONE"), unlike the lower-case provider values.
     */
    @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hbase_wal_storage_policy.")
    public static enum WALStoragePolicies {

        /**
         * The description key "allssd" drops the underscore that the configValue keeps.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "ALL_SSD", descriptionKey = "allssd")
        ALL_SSD,
        /**
         * Same pattern as ALL_SSD: the description key is "onessd" and the configValue keeps
         * "ONE_SSD".
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "ONE_SSD", descriptionKey = "onessd")
        ONE_SSD,
        /**
         * NONE is the default policy and uses the shared "default" description key.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "NONE", descriptionKey = "default")
        NONE;
    }

    /**
     * WAL storage policy, present from SERVICE_VERSIONS_SINCE_CDH5_7_0, default NONE.
     */
    public static final EnumParamSpec<WALStoragePolicies> HBASE_REGIONSERVER_WAL_STORAGE_POLICY = EnumParamSpec.builder(WALStoragePolicies.class).i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_storage_policy").templateName("hbase_regionserver_wal_storage_policy").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(WALStoragePolicies.NONE).supportedVersions("hbase.wal.storage.policy", Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0).build();


  /**
   * Small-compaction thread count: at least 1, default 1.
   */
  public static final ParamSpec<Long> HBASE_REGIONSERVER_THREAD_SMALL_COMPACTION =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_thread_compaction_small")
          .templateName("hbase_regionserver_thread_compaction_small")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.regionserver.thread.compaction.small")
          .min(1L)
          .defaultValue(1L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Its i18n key sits under the service prefix, but the spec is emitted only for REGIONSERVER. At
   * least 1, default 10.
   */
  public static final NumericParamSpec HBASE_REGIONSERVER_IPC_SERVER_READ_THREADPOOL_SIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_ipc_server_read_threadpool_size")
          .templateName("hbase_ipc_server_read_threadpool_size")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.ipc.server.read.threadpool.size")
          .min(1L)
          .defaultValue(10L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Major compaction jitter as a fraction in [0.0, 1.0], default 0.5.
   */
  public static final DoubleParamSpec HBASE_HREGION_MAJORCOMPACTION_JITTER =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_hregion_majorcompaction_jitter")
          .templateName("hbase_hregion_majorcompaction_jitter")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.majorcompaction.jitter")
          .min(0.0)
          .defaultValue(0.5)
          .max(1.0)
          .build();

  /**
   * Region replica replication flag, default false, from 5.4.0 on.
   */
  public static final ParamSpec<Boolean> HBASE_HREGION_REPLICA_REPLICATION_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.hbase.regionserver.hbase_region_replica_replication_enabled")
          .templateName("hbase_region_replica_replication_enabled")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.region.replica.replication.enabled",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .defaultValue(false)
          .build();

  /**
   * Default 134217728 bytes, which is 128 MiB (128 × 1048576).
   */
  public static final ParamSpec<Long> HBASE_HREGION_MEMSTORE_FLUSH_SIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_memstore_flush_size")
          .templateName("hbase_hregion_memstore_flush_size")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.memstore.flush.size")
          .required(false)
          .min(0L)
          .defaultValue(134217728L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * MSLAB on by default. Its chunk size and maximum allocation follow as separate specs.
   */
  public static final ParamSpec<Boolean> HBASE_HREGION_MEMSTORE_MSLAB_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_memstore_mslab_enabled")
          .templateName("hbase_hregion_memstore_mslab_enabled")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.memstore.mslab.enabled")
          .defaultValue(true)
          .build();

  /**
   * Default chunk of 2097152 bytes, which is 2 MiB.
   */
  public static final ParamSpec<Long> HBASE_HREGION_MEMSTORE_MSLAB_CHUNKSIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_memstore_mslab_chunksize")
          .templateName("hbase_hregion_memstore_mslab_chunksize")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.memstore.mslab.chunksize")
          .required(false)
          .min(0L)
          .defaultValue(2097152L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Default 262144 bytes, which is 256 KiB, an eighth of the 2 MiB chunk default above.
   */
  public static final ParamSpec<Long> HBASE_HREGION_MEMSTORE_MSLAB_MAX_ALLOCATION =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.hbase.regionserver.hbase_hregion_memstore_mslab_max_allocation")
          .templateName("hbase_hregion_memstore_mslab_max_allocation")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.memstore.mslab.max.allocation")
          .required(false)
          .min(0L)
          .defaultValue(262144L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Pre-close flush size default 5242880 bytes, which is 5 MiB.
   */
  public static final ParamSpec<Long> HBASE_HREGION_PRECLOSE_FLUSH_SIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_preclose_flush_size")
          .templateName("hbase_hregion_preclose_flush_size")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.preclose.flush.size")
          .required(false)
          .min(0L)
          .defaultValue(5242880L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Unitless multiplier, default 2. The minimum is 0, so zero passes validation.
   */
  public static final ParamSpec<Long> HBASE_HREGION_MEMSTORE_BLOCK_MULTIPLIER =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_memstore_block_multiplier")
          .templateName("hbase_hregion_memstore_block_multiplier")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.memstore.block.multiplier")
          .required(false)
          .min(0L)
          .defaultValue(2L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * Default 10737418240 bytes, which is 10 GiB (10 × 1073741824).
   */
  public static final ParamSpec<Long> HBASE_HREGION_MAX_FILESIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_max_filesize")
          .templateName("hbase_hregion_max_filesize")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.max.filesize")
          .required(false)
          .min(0L)
          .defaultValue(10737418240L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.BYTES)
          .build();

    /**
     * HDFS short-circuit read switch, built by the shared factory for REGIONSERVER with true as
     * its flag argument, and listed in SERVICE_PARAMS, not in REGIONSERVER_PARAMS.
     */
    public static final BooleanParamSpec HBASE_DFS_CLIENT_READ_SHORTCIRCUIT =
            CommonParamSpecs.hdfsShortCircuit(HbaseServiceHandler.RoleNames.REGIONSERVER, true);

  /**
   * Compaction threshold store file count, default 3.
   */
  public static final ParamSpec<Long> HBASE_HSTORE_COMPACTIONTHRESHOLD =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hstore_compactionThreshold")
          .templateName("hbase_hstore_compactionThreshold")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hstore.compactionThreshold")
          .required(false)
          .min(0L)
          .defaultValue(3L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * defaultSinceCDH6(16L, 10L) gives 10 for releases in SERVICE_CDH5_VERSION_RANGE and 16 from
   * SERVICE_VERSIONS_SINCE_CDH6, so the same setting changes default across a version upgrade.
   * Releases in neither range have no default.
   */
  public static final ParamSpec<Long> HBASE_HSTORE_BLOCKINGSTOREFILES =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hstore_blockingStoreFiles")
          .templateName("hbase_hstore_blockingStoreFiles")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hstore.blockingStoreFiles")
          .required(false)
          .min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(
              defaultSinceCDH6(
                  16L,
                  10L
              ))
          .build();

  /**
   * Blocking wait time default TimeUnit.SECONDS.toMillis(90), which is 90000 ms.
   */
  public static final ParamSpec<Long> HBASE_HSTORE_BLOCKINGWAITTIME =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hstore_blockingWaitTime")
          .templateName("hbase_hstore_blockingWaitTime")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hstore.blockingWaitTime")
          .required(false)
          .min(0L)
          .defaultValue(TimeUnit.SECONDS.toMillis(90))
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS)
          .build();

  /**
   * Optional, with a minimum of 2 and no default, so nothing is preset unless a value is given.
   */
  public static final ParamSpec<Long> HBASE_HSTORE_COMPACTION_MAX =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hstore_compaction_max")
          .templateName("hbase_hstore_compaction_max")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hstore.compaction.max")
          .required(false)
          .min(2L)
          .max(Long.MAX_VALUE)
          .build();

  /**
   * Major compaction period default TimeUnit.DAYS.toMillis(7), which is 604800000 ms. The hard
   * minimum is 0, while softMin marks values under 3600000 ms (one hour) separately. Zero
   * therefore passes validation but falls below the soft minimum.
   */
  public static final ParamSpec<Long> HBASE_HREGION_MAJORCOMPACTION =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_majorcompaction")
          .templateName("hbase_hregion_majorcompaction")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.majorcompaction")
          .required(false)
          .min(0L)
          .defaultValue(TimeUnit.DAYS.toMillis(7))
          .max(Long.MAX_VALUE)
          .softMin(TimeUnit.HOURS.toMillis(1))
          .units(ParamUnits.MILLISECONDS)
          .build();

  /**
   * Block cache fraction in [0.0, 1.0], default 0.4. It shares the 0.4 default with the global
   * memstore upper limit.
   */
  public static final ParamSpec<Double> HFILE_BLOCK_CACHE_SIZE =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hfile_block_cache_size")
          .templateName("hfile_block_cache_size")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hfile.block.cache.size")
          .required(false)
          .min(0.0)
          .defaultValue(0.4)
          .max(1.0)
          .build();

  /**
   * Combined bucket cache flag limited to [CDH5_10_0, CDH6_0_0), default true. From 6.0.0 on it
   * has no property entry.
   */
  public static final ParamSpec<Boolean> HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED =
      BooleanParamSpec
          .builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_bucketcache_combinedcache_enabled")
          .templateName("hbase_bucketcache_combinedcache_enabled")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .displayGroupKey("config.common.advanced.display_group")
          .supportedVersions("hbase.bucketcache.combinedcache.enabled",
              Range.closedOpen(CdhReleases.CDH5_10_0, CdhReleases.CDH6_0_0))
          .required(false)
          .defaultValue(true)
          .build();

  /**
   * The ioengine must match "^offheap$|^file:.*". For example, "offheap" and "file:/data/cache"
   * pass, while "heap" and "offheap2" fail. The value is optional and exists from 5.10.0 on.
   */
  public static final ParamSpec<String> HBASE_BUCKETCACHE_IOENGINE =
      StringParamSpec
          .builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_bucketcache_ioengine")
          .templateName("hbase_bucketcache_ioengine")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .displayGroupKey("config.common.advanced.display_group")
          .supportedVersions("hbase.bucketcache.ioengine", Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
          .conformRegex("^offheap$|^file:.*")
          .required(false)
          .build();

  /**
   * Bucket cache size in megabytes, default 1024 (1 GiB), at least 1, from 5.10.0 on. Its memory
   * consumption is supplied by the anonymous ConsumptionFunction below, not derived from this
   * spec's value alone.
   */
  public static final MemoryParamSpec HBASE_BUCKETCACHE_SIZE =
      MemoryParamSpec
          .builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_bucketcache_size")
          .templateName("hbase_bucketcache_size")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.bucketcache.size", Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
          .required(false)
          .min(1L)
          .defaultValue(1024L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .displayGroupKey("config.common.advanced.display_group")
          .consumptionFunction(new MemoryParamSpec.ConsumptionFunction() {
            // The only override of MemoryParamSpec.ConsumptionFunction in this class.
            @Override
            public Long getConsumption(MemoryParamSpec ps, DbRole role)
                throws ParamParseException {
              // Ignores ps and returns
              // RegionServerRoleHandler.getComputedMaxDirectMemorySize(role), so the consumption
              // reported for this spec is the role's computed maximum direct memory size. Any
              // ParamParseException from that call propagates to the caller.
              return RegionServerRoleHandler.getComputedMaxDirectMemorySize(role);
            }
          })
          .build();

  /**
   * Log event whitelist for the Master, seeded from
   * LogEventWhitelistDefaults.HBASE_MASTER_DEFAULT.
   */
  public static final LogEventWhitelistParamSpec HBASE_MASTER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.HBASE_MASTER_DEFAULT);
  /**
   * RegionServer counterpart, seeded from REGIONSERVER_DEFAULT.
   */
  public static final LogEventWhitelistParamSpec HBASE_REGIONSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.REGIONSERVER_DEFAULT);

  /**
   * RegionServer-only hbase-site.xml safety valve.
   */
  public static final ParamSpec<String> HBASE_REGIONSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.REGIONSERVER, "hbase_regionserver_config_safety_valve", "hbase-site.xml");
  /**
   * Parameters for client configuration.
   */
  public static final ParamSpec<String> HBASE_HASH_TYPE =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hash_type")
          .templateName("hbase_hash_type")
          .roleTypesToEmitFor(ImmutableSet.of(
              HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hash.type")
          .defaultValue("murmur")
          .validValues(ImmutableSet.of("murmur", "jenkins"))
          .build();

  /**
   * Client write buffer default 2097152 bytes (2 MiB), flagged as client configuration.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_WRITE_BUFFER =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_write_buffer")
          .templateName("hbase_client_write_buffer")
          .supportedVersions("hbase.client.write.buffer")
          .required(false)
          .min(0L)
          .defaultValue(2097152L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Client pause default 100 ms. The minimum is 1, so zero is rejected, unlike most neighbouring
   * specs.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_PAUSE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_pause")
          .templateName("hbase_client_pause")
          .supportedVersions("hbase.client.pause")
          .required(false)
          .min(1L)
          .defaultValue(100L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .units(ParamUnits.MILLISECONDS)
          .build();

  /**
   * defaultSinceCDH6(10L, 35L) gives 35 retries on 5.x releases and 10 from 6.x on, so the newer
   * default is lower.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_RETRIES_NUMBER =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_retries_number")
          .templateName("hbase_client_retries_number")
          .supportedVersions("hbase.client.retries.number")
          .required(false)
          .min(0L)
          .defaultValue(defaultSinceCDH6(10L, 35L))
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .build();

  /**
   * Scanner caching default 100 rows, flagged as client configuration.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_SCANNER_CACHING =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_scanner_caching")
          .templateName("hbase_client_scanner_caching")
          .supportedVersions("hbase.client.scanner.caching")
          .required(false)
          .min(0L)
          .defaultValue(100L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .build();

  /**
   * GATEWAY copy of hbase.client.scanner.timeout.period, 60000 ms by default, and flagged as
   * client configuration. It is listed in CLIENT_PARAMS, while the REGIONSERVER copy is in
   * REGIONSERVER_PARAMS.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.client.hbase_client_scanner_timeout_period")
          .templateName("hbase_client_scanner_timeout_period")
          .roleTypesToEmitFor(ImmutableSet.of(
              HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("hbase.client.scanner.timeout.period")
          .required(false)
          .min(0L)
          .defaultValue(TimeUnit.SECONDS.toMillis(60))
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS)
          .clientConfig(true)
          .build();

  /**
   * Default 10485760 bytes, which is 10 MiB.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_KEYVALUE_MAXSIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_keyvalue_maxsize")
          .templateName("hbase_client_keyvalue_maxsize")
          .supportedVersions("hbase.client.keyvalue.maxsize")
          .required(false)
          .min(0L)
          .defaultValue(10485760L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Client interrupt flag, default true, from 5.4.0 on.
   */
  public static final ParamSpec<Boolean> HBASE_IPC_CLIENT_ALLOWSINTERRUPT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_ipc_client_allowsInterrupt")
          .templateName("hbase_ipc_client_allowsInterrupt")
          .supportedVersions("hbase.ipc.client.allowsInterrupt", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .defaultValue(true)
          .clientConfig(true)
          .build();

  /**
   * Units are SECONDS, so the default 10 means 10 seconds.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_PRIMARYCALLTIMEOUT_GET =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_primaryCallTimeout_get")
          .templateName("hbase_client_primaryCallTimeout_get")
          .supportedVersions("hbase.client.primaryCallTimeout.get", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .min(0L)
          .defaultValue(10L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .units(ParamUnits.SECONDS)
          .build();

  /**
   * Multiget twin of the get timeout, with the same default of 10 seconds and the same 5.4.0
   * floor.
   */
  public static final ParamSpec<Long> HBASE_CLIENT_PRIMARYCALLTIMEOUT_MULTIGET =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_client_primaryCallTimeout_multiget")
          .templateName("hbase_client_primaryCallTimeout_multiget")
          .supportedVersions("hbase.client.primaryCallTimeout.multiget", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .min(0L)
          .defaultValue(10L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .units(ParamUnits.SECONDS)
          .build();

  /*
   * For the server versions, non-shared configs
   */

  public static final ParamSpec<Long> HBASE_SERVER_THREAD_WAKEFREQUENCY =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_server_thread_wakefrequency")
          .templateName("hbase_server_thread_wakefrequency")
          .roleTypesToEmitFor(hbasePrimaryRoles)
          .supportedVersions("hbase.server.thread.wakefrequency")
          .required(false)
          .min(0L)
          .defaultValue(TimeUnit.SECONDS.toMillis(10))
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MILLISECONDS)
          .build();


  /**
   * Required flag with default false and no supportedVersions, so it carries no property name of
   * its own.
   */
  public static final BooleanParamSpec HBASE_SKIP_RELOAD_DURING_RR = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.skip_reload_during_rr")
      .templateName("hbase_skip_reload_during_rr")
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(false)
      .required(true)
      .build();

  // parameters to enable canary on regionserver and to indicate whether to
  // kill regionserver on canary error
  public static final BooleanParamSpec HBASE_REGIONSERVER_ENABLE_CANARY = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.regionserver_enable_canary")
      .templateName("hbase_regionserver_enable_canary")
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(false)
      .build();

  /**
   * Hidden from display, default false. It is listed in REGIONSERVER_PARAMS, while the canary
   * enable flag above is a service parameter.
   */
  public static final BooleanParamSpec HBASE_REGIONSERVER_KILL_ON_CANARY_ERROR = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.kill_on_canary_error")
      .templateName("hbase_regionserver_kill_on_canary_error")
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(false)
      .hidden(true)
      .build();

  /**
   * Canary timeout in seconds: default 15, at least 1. No property name is attached.
   */
  public static final NumericParamSpec HBASE_REGIONSERVER_CANARY_TIMEOUT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.canary_timeout")
      .templateName("hbase_regionserver_canary_timeout")
      .min(1L)
      .defaultValue(15L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.SECONDS)
      .displayGroupKey("config.common.advanced.display_group")
      .build();

  /**
   * Canary interval in seconds: default 6, at least 1. No check ties it to the 15-second timeout
   * above.
   */
  public static final NumericParamSpec HBASE_REGIONSERVER_CANARY_INTERVAL =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.canary_interval")
          .templateName("hbase_regionserver_canary_interval")
          .min(1L)
          .defaultValue(6L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.SECONDS)
          .displayGroupKey("config.common.advanced.display_group")
          .build();

  /**
   * Coprocessor abort-on-error flag for both primary roles, default false.
   */
  public static final ParamSpec<Boolean> HBASE_COPROCESSOR_ABORT_ON_ERROR =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.coprocessor.hbase_coprocessor_abort_on_error")
          .templateName("hbase_coprocessor_abort_on_error")
          .roleTypesToEmitFor(hbasePrimaryRoles)
          .supportedVersions("hbase.coprocessor.abortonerror")
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(false)
          .build();

  // HBase servers and clients:
  public static final NumericParamSpec HBASE_RPC_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_rpc_timeout")
          .templateName("hbase_rpc_timeout")
          .supportedVersions("hbase.rpc.timeout")
          .min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(60L * 1000L)
          .units(ParamUnits.MILLISECONDS)
          .clientConfig(true)
          .build();

  /**
   * Graceful stop timeout of 180 seconds, required, with no supportedVersions.
   */
  public static final NumericParamSpec HBASE_GRACEFUL_STOP_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_graceful_stop_timeout")
          .templateName("hbase_graceful_stop_timeout")
          .min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(180L)
          .units(ParamUnits.SECONDS)
          .required(true)
          .build();

  /*
   * Other params that are just exported to clients
   */

  public static final ParamSpec<Long> ZOOKEEPER_SESSION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.zookeeper_session_timeout")
          .templateName("zookeeper_session_timeout")
          .supportedVersions("zookeeper.session.timeout")
          .required(false)
          .min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(1000L * 60)
          .clientConfig(true)
          .build();

  /**
   * Optional retry count with no default, flagged as client configuration.
   */
  public static final ParamSpec<Long> ZOOKEEPER_RETRIES =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.zookeeper_retries")
          .templateName("zookeeper_retries")
          .supportedVersions("zookeeper.retries")
          .required(false)
          .min(0L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .build();

  /**
   * Optional pause with no default and no units set, unlike most time values here.
   */
  public static final ParamSpec<Long> ZOOKEEPER_PAUSE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.zookeeper_pause")
          .templateName("zookeeper_pause")
          .supportedVersions("zookeeper.pause")
          .required(false)
          .min(0L)
          .max(Long.MAX_VALUE)
          .clientConfig(true)
          .build();

  /**
   * Required znode parent, default "/hbase", treated as a service-specific path and not monitored.
   */
  public static final PathParamSpec ZOOKEEPER_ZNODE_PARENT =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.zookeeper_znode_parent")
          .templateName("zookeeper_znode_parent")
          .supportedVersions("zookeeper.znode.parent")
          .defaultValue("/hbase")
          .clientConfig(true)
          .required(true)
          .isMonitoredDirectory(false)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .build();

  /**
   * Required root-region-server znode name, default "root-region-server".
   */
  public static final ParamSpec<String> ZOOKEEPER_ZNODE_ROOTSERVER =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.zookeeper_znode_rootserver")
          .templateName("zookeeper_znode_rootserver")
          .supportedVersions("zookeeper.znode.rootserver")
          .defaultValue("root-region-server")
          .clientConfig(true)
          .required(true)
          .build();

  /**
   * Hedged-read pool size for the primary roles, default 0. Its single-entry range map binds the
   * property name across Constants.SERVICE_ALL_VERSIONS_RANGE.
   */
  public static final ParamSpec<Long> DFS_CLIENT_HEDGED_READ_THREADPOOL_SIZE =
      CommonParamSpecs.dfsClientHedgedReadThreadpoolSize(hbasePrimaryRoles, 0L,
          "hbase_server_dfs_client_hedged_read_threadpool_size",
          ImmutableRangeMap.of(
              Constants.SERVICE_ALL_VERSIONS_RANGE,
              "dfs.client.hedged.read.threadpool.size"
      ));

  /**
   * Hedged-read threshold, default 500, with the property name bound for all versions as above.
   */
  public static final ParamSpec<Long> DFS_CLIENT_HEDGED_READ_THRESHOLD_MILLIS =
      CommonParamSpecs.dfsClientHedgedReadThresholdMillis(hbasePrimaryRoles, 500L,
          "hbase_server_dfs_client_hedged_read_threshold_millis",
          ImmutableRangeMap.of(
              Constants.SERVICE_ALL_VERSIONS_RANGE,
              "dfs.client.hedged.read.threshold.millis"
      ));

    /**
     * Extended metrics period, default 3600 seconds (one hour). It is listed in both MASTER_PARAMS
     * and REGIONSERVER_PARAMS.
     */
    public static final NumericParamSpec HBASE_METRICS_EXTENDED_PERIOD = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.metrics.hbase_extendedperiod").displayGroupKey("config.common.metrics.display_group").templateName("hbase_metrics_extended_period").defaultValue(3600L).units(ParamUnits.SECONDS).min(0L).max(Long.MAX_VALUE).supportedVersions("hbase.extendedperiod").roleTypesToEmitFor(hbasePrimaryRoles).build();

    /**
     * Package-private event capture switch from MonitoringParams, listed in SERVICE_PARAMS.
     */
    static final BooleanParamSpec HBASE_CATCH_EVENTS = MonitoringParams.enableEventCaptureParamSpec();

    /**
     * Package-private retry frequency for log events, also listed in SERVICE_PARAMS.
     */
    static final NumericParamSpec HBASE_EVENT_RETRY_FREQUENCY = MonitoringParams.logEventRetryFrequency();

    // hbase.security.authentication sets the authentication type for Hbase
    // (e.g. Kerberos or simple).
    public static final StringEnumParamSpec HBASE_SECURE_AUTHENTICATION = StringEnumParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_security_authentication").displayGroupKey("config.common.security.display_group").templateName("hbase_security_authentication").supportedVersions("hbase.security.authentication").defaultValue("simple").feature(ProductState.Feature.KERBEROS).validValues(SecurityParams.AUTHENTICATION_TYPE_SET).clientConfig(true).build();

    // hbase.security.authorization indicates whether authorization is enabled or not.
    public static final BooleanParamSpec HBASE_SECURE_AUTHORIZATION = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_security_authorization").displayGroupKey("config.common.security.display_group").templateName("hbase_security_authorization").supportedVersions("hbase.security.authorization").roleTypesToEmitFor(hbasePrimaryRoles).defaultValue(false).feature(ProductState.Feature.KERBEROS).build();

    // hbase.security.authentication.spnego.admin.groups allows specifying a set of
    // groups who have admin permissions over Hbase
    public static final ParamSpec<String> HBASE_SPNEGO_ADMIN_GROUPS = StringParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_security_authentication_spnego_admin_groups").displayGroupKey("config.common.security.display_group").templateName("hbase_security_authentication_spnego_admin_groups").roleTypesToEmitFor(hbasePrimaryRoles).supportedVersions("hbase.security.authentication.spnego.admin.groups", Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1).feature(ProductState.Feature.KERBEROS).conformRegex("^(([\\-\\_\\.A-Za-z0-9]+(,[\\-\\_\\.A-Za-z0-9]*)*)|\\*)$").required(false).build();

    // hbase.row.level.authorization indicates whether row level authorization
    // is enabled or not.
    public static final BooleanParamSpec HBASE_ROW_LEVEL_AUTHORIZATION = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_row_level_authorization").displayGroupKey("config.common.security.display_group").templateName("hbase_row_level_authorization").supportedVersions("hbase.row.level.authorization", Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0).roleTypesToEmitFor(hbasePrimaryRoles).defaultValue(false).feature(ProductState.Feature.KERBEROS).build();

    // hbase.security.access.early_out indicates whether cell acl authorization
    // is enabled or not.
    public static final BooleanParamSpec HBASE_CELL_ACL_AUTHORIZATION = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_cell_acl_authorization").displayGroupKey("config.common.security.display_group").templateName("hbase_cell_acl_authorization").supportedVersions("hbase.security.access.early_out", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0).roleTypesToEmitFor(hbasePrimaryRoles).defaultValue(false).feature(ProductState.Feature.KERBEROS).build();

    /**
     * Staging directory for bulk loads limited to [CDH4_3_0, CDH6_0_0), default
     * "/tmp/hbase-staging", not monitored.
     */
    public static final PathParamSpec HBASE_BULKLOAD_STAGING_DIR = PathParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_bulkload_staging_dir").templateName("hbase_bulkload_staging_dir").supportedVersions("hbase.bulkload.staging.dir", Range.closedOpen(CdhReleases.CDH4_3_0, CdhReleases.CDH6_0_0)).roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue("/tmp/hbase-staging").displayGroupKey("config.common.security.display_group").pathType(PathParamSpec.PathType.SERVICE_SPECIFIC).isMonitoredDirectory(false).build();

    // The following QOP constants are used
    // - for HBASE_THRIFTSERVER_SECURE_AUTHENTICATION
    public static final String HBASE_QOP_NONE = "none";

    /**
     * QOP value for authentication only.
     */
    public static final String HBASE_QOP_AUTH = "auth";

    /**
     * QOP value for authentication plus integrity.
     */
    public static final String HBASE_QOP_AUTH_INT = "auth-int";

    /**
     * QOP value for authentication, integrity and confidentiality.
     */
    public static final String HBASE_QOP_AUTH_CONF = "auth-conf";

    /**
     * Validation set for HBASE_THRIFTSERVER_SECURE_AUTHENTICATION. ImmutableSet keeps the
     * insertion order none, auth, auth-int, auth-conf.
     */
    public static final ImmutableSet<String> THRIFT_PROTECTION_TYPE_SET = ImmutableSet.of(HBASE_QOP_NONE, HBASE_QOP_AUTH, HBASE_QOP_AUTH_INT, HBASE_QOP_AUTH_CONF);

    /**
     * Maps to hbase.thrift.security.qop from 5.2.0 on. It is required, defaults to "none" and must
     * be one of the four QOP strings.
     */
    public static final StringEnumParamSpec HBASE_THRIFTSERVER_SECURE_AUTHENTICATION = StringEnumParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_thriftserver_security_authentication").displayGroupKey("config.common.security.display_group").templateName("hbase_thriftserver_security_authentication").supportedVersions("hbase.thrift.security.qop", Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0).feature(ProductState.Feature.KERBEROS).defaultValue(HBASE_QOP_NONE).validValues(THRIFT_PROTECTION_TYPE_SET).required(true).build();


    /**
     * REST authentication type drawn from SecurityParams.AUTHENTICATION_TYPE_SET, default
     * "simple", like the service-wide authentication spec.
     */
    public static final StringEnumParamSpec HBASE_RESTSERVER_SECURE_AUTHENTICATION = StringEnumParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_restserver_security_authentication").displayGroupKey("config.common.security.display_group").templateName("hbase_restserver_security_authentication").supportedVersions("hbase.rest.authentication.type").defaultValue("simple").feature(ProductState.Feature.KERBEROS).validValues(SecurityParams.AUTHENTICATION_TYPE_SET).build();

    /**
     * Proxy-user groups spec built by ProxyUserParamSpecs for the HBASE proxy user type and
     * emitted for the primary roles.
     */
    public static final StringListParamSpec HBASE_PROXY_GROUPS =
            ProxyUserParamSpecs.proxyUserParamSpec("HBASE", ProxyUserParamSpecs.ProxyUserType.HBASE, ProxyUserParamSpecs.ProxyParamType.GROUPS, hbasePrimaryRoles);

    /**
     * Hosts counterpart of the groups spec, with the same type and role arguments.
     */
    public static final StringListParamSpec HBASE_PROXY_HOSTS = ProxyUserParamSpecs.proxyUserParamSpec("HBASE", ProxyUserParamSpecs.ProxyUserType.HBASE, ProxyUserParamSpecs.ProxyParamType.HOSTS, hbasePrimaryRoles);

    /**
     * Optional user to impersonate, with no property name or default.
     */
    public static final UserParamSpec HBASE_USER_TO_IMPERSONATE = UserParamSpec.builder().i18nKeyPrefix("config.hbase.service.security.hbase_user_to_impersonate").templateName("hbase_user_to_impersonate").displayGroupKey("config.common.advanced.display_group").required(false).build();

    // hbase.secure.rpc.engine indicates whether authorization of RPC operations is enabled or not.
    public static final BooleanParamSpec HBASE_SECURE_RPC_ENGINE = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.security.hbase_secure_rpc_engine").templateName("hbase_secure_rpc_engine").defaultValue(false).supportedVersions("hbase.secure.rpc.engine").required(false).displayGroupKey("config.common.security.display_group").feature(ProductState.Feature.NAVIGATOR).clientConfig(true).build();

    /**
     * Humanised REST role name. It must precede the heap and Java option specs that read it.
     */
    public static final String HBASE_RESTSERVER_HUMANIZED_NAME = Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASERESTSERVER.name());

    /**
     * REST heap default 1073741824 bytes, which is 1 GiB.
     */
    public static final NumericParamSpec HBASE_RESTSERVER_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(HBASE_RESTSERVER_HUMANIZED_NAME, "hbase_restserver_java_heapsize", 1073741824L);

    /**
     * Two ranges: [CDH4_0_0, CDH6_3_0) gets the four CMS flags and later releases get
     * "{{JAVA_GC_ARGS}}". Unlike the Master and RegionServer defaults, no code cache size flag is
     * appended. Releases before CDH4_0_0 get no default.
     */
    public static final StringParamSpec HBASE_RESTSERVER_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(HBASE_RESTSERVER_HUMANIZED_NAME, "hbase_restserver_java_opts", ImmutableRangeMap.<Release, String> builder().put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0), "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC " + "-XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled").put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}").build());

  /**
   * REST log directory with the shared base and mode.
   */
  public static final StringParamSpec HBASE_RESTSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASERESTSERVER.name()),
          "hbase_restserver_log_dir", "/var/log/hbase", 0755);

  /**
   * REST-only hbase-site.xml safety valve.
   */
  public static final ParamSpec<String> HBASE_RESTSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.HBASERESTSERVER,
          "hbase_restserver_config_safety_valve", "hbase-site.xml");

    /**
     * REST port, default 20550, required.
     */
    public static final PortNumberParamSpec HBASE_RESTSERVER_PORT = PortNumberParamSpec.builderForInboundPort().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_port").templateName("hbase_restserver_port").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.port").defaultValue(20550L).required(true).build();

    public static final ParamSpec<String> HBASE_RESTSERVER_HOST = StringParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_host").templateName("hbase_restserver_host").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.host").defaultValue("0.0.0.0").build();

    /**
     * REST info port, default 8085, required.
     */
    public static final PortNumberParamSpec HBASE_RESTSERVER_INFO_PORT = PortNumberParamSpec.builderForInboundPort().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_info_port").templateName("hbase_restserver_info_port").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.info.port").defaultValue(8085L).required(true).build();

    /**
     * Boolean wildcard flag for the REST info bind address, default true.
     */
    public static final BooleanParamSpec HBASE_RESTSERVER_INFO_BIND_TO_WILDCARD = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_info_bind_to_wildcard").templateName("hbase_restserver_info_bind_to_wildcard").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.info.bindAddress").defaultValue(true).build();

    /**
     * REST read-only flag, default false.
     */
    public static final BooleanParamSpec HBASE_RESTSERVER_READONLY = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_readonly").templateName("hbase_restserver_readonly").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.readonly").defaultValue(false).build();

    /**
     * REST log whitelist seeded from RESTSERVER_DEFAULT.
     */
    public static final LogEventWhitelistParamSpec HBASE_RESTSERVER_LOG_WHITELIST = MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.RESTSERVER_DEFAULT);

    /**
     * Optional DNS interface for the REST server.
     */
    public static final ParamSpec<String> HBASE_RESTSERVER_DNS_INTERFACE = StringParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_dns_interface").templateName("hbase_restserver_dns_interface").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.dns.interface").required(false).build();

    /**
     * Optional DNS nameserver for the REST server.
     */
    public static final ParamSpec<String> HBASE_RESTSERVER_DNS_NAMESERVER = StringParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_dns_nameserver").templateName("hbase_restserver_dns_nameserver").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.dns.nameserver").required(false).build();

    /**
     * REST minimum threads, default 2, at least 1.
     */
    public static final NumericParamSpec HBASE_RESTSERVER_THREADS_MIN = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_threads_min").templateName("hbase_restserver_threads_min").displayGroupKey("config.common.performance.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.threads.min").min(1L).defaultValue(2L).max(Long.MAX_VALUE).required(true).build();


  /**
   * REST maximum threads, default 100, at least 1. Each bound is checked only against its own
   * range, so no cross-check against HBASE_RESTSERVER_THREADS_MIN is made here.
   */
  public static final NumericParamSpec HBASE_RESTSERVER_THREADS_MAX =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.restserver.hbase_restserver_threads_max")
          .templateName("hbase_restserver_threads_max")
          .displayGroupKey("config.common.performance.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.threads.max")
          .min(1L)
          .defaultValue(100L)
          .max(Long.MAX_VALUE)
          .required(true)
          .build();


  /**
   * REST SSL flag, emitted for GATEWAY as well as HBASERESTSERVER, so clients know whether to use
   * TLS.
   */
  public static final BooleanParamSpec HBASE_RESTSERVER_SSL_ENABLE =
      SSLParams.sslEnabledBuilder("HBase REST Server")
          .templateName("hbase_restserver_ssl_enable")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER, HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("hbase.rest.ssl.enabled")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * REST keystore path, for the REST server only.
   */
  public static final PathParamSpec HBASE_RESTSERVER_KEYSTORE_FILE =
      SSLParams.serverJksKeystorePathBuilder("HBase REST Server")
          .templateName("hbase_restserver_keystore_file")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.ssl.keystore.store")
           .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * Keystore password, which may be stored through a credential provider from
   * SERVICE_VERSIONS_SINCE_CDH5_5_0.
   */
  public static final PasswordParamSpec HBASE_RESTSERVER_KEYSTORE_PASSWORD =
      SSLParams.serverJksKeystorePasswordBuilder("HBase REST Server")
          .templateName("hbase_restserver_keystore_password")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.ssl.keystore.password")
          .canUseCredentialProvider(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * Key password, with the same credential-provider floor as the keystore password.
   */
  public static final PasswordParamSpec HBASE_RESTSERVER_KEYSTORE_KEYPASSWORD =
      SSLParams.serverJksKeystoreKeyPasswordBuilder("HBase REST Server")
          .templateName("hbase_restserver_keystore_keypassword")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.ssl.keystore.keypassword")
          .canUseCredentialProvider(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // Master shared truststores
  public static final PathParamSpec HBASE_MASTER_TRUSTSTORE_FILE =
      SSLParams.clientJksTruststorePathBuilder("HBase Master")
          .templateName("master_truststore_file")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.MASTER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * Password for the Master truststore, emitted for MASTER only.
   */
  public static final PasswordParamSpec HBASE_MASTER_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("HBase Master")
          .templateName("master_truststore_password")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.MASTER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // Region Server shared truststores
  public static final PathParamSpec HBASE_REGIONSERVER_TRUSTSTORE_FILE =
      SSLParams.clientJksTruststorePathBuilder("HBase Region Server")
          .templateName("regionserver_truststore_file")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.REGIONSERVER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * Password for the RegionServer truststore, emitted for REGIONSERVER only.
   */
  public static final PasswordParamSpec HBASE_REGIONSERVER_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("HBase Region Server")
          .templateName("regionserver_truststore_password")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.REGIONSERVER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // ----------------------------------------------------------------------
  // START REGION: Thrift Server
  // ----------------------------------------------------------------------

  public static final String HBASE_THRIFTSERVER_HUMANIZED_NAME =
      Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name());
  /**
   * Thrift heap default 1L << 30, which is 1073741824 bytes or 1 GiB.
   */
  public static final NumericParamSpec HBASE_THRIFTSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec(
          HBASE_THRIFTSERVER_HUMANIZED_NAME,
          "hbase_thriftserver_java_heapsize",
          1L << 30);
  /**
   * Same two-range shape as the REST options: four CMS flags before CDH6_3_0 and the
   * "{{JAVA_GC_ARGS}}" placeholder from then on.
   */
  public static final StringParamSpec HBASE_THRIFTSERVER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions(
          HBASE_THRIFTSERVER_HUMANIZED_NAME,
          "hbase_thriftserver_java_opts",
          ImmutableRangeMap.<Release, String>builder()
          .put(
              Range.closedOpen(
                  CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
              "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
          .put(
              Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0,
              "{{JAVA_GC_ARGS}}")
          .build());

  /**
   * Thrift log directory with the shared base and mode. The inline comments label the last two
   * arguments.
   */
  public static final StringParamSpec HBASE_THRIFTSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(
          Humanize.humanizeRoleType(
              HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()),
          "hbase_thriftserver_log_dir",
          "/var/log/hbase", /* base */
          0755 /* mode */);
  /**
   * Thrift-only hbase-site.xml safety valve.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
          "hbase_thriftserver_config_safety_valve",
          "hbase-site.xml");

  /**
   * Command-line flag text kept beside the port spec. The bind, compact and framed flags follow
   * the same pattern.
   */
  public static final String HBASE_THRIFTSERVER_PORT_ARG_KEY = "--port";
  /**
   * Thrift port, default 9090, required.
   */
  public static final PortNumberParamSpec HBASE_THRIFTSERVER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_port")
          .templateName("hbase_thriftserver_port")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.port")
          .defaultValue(9090L)
          .required(true)
          .build();

  public static final String HBASE_THRIFTSERVER_BIND_ARG_KEY = "--bind";
  public static final ParamSpec<String> HBASE_THRIFTSERVER_BINDADDRESS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_bindaddress")
          .descriptionArguments(EnumParamSpec.getEnumDescription(ThriftServerType.HSHA),
                                EnumParamSpec.getEnumDescription(ThriftServerType.NONBLOCKING),
                                "0.0.0.0")
          .templateName("hbase_thriftserver_bindaddress")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.ipaddress")
          .defaultValue("0.0.0.0")
          .build();

  /**
   * Flag text for compact protocol mode.
   */
  public static final String HBASE_THRIFTSERVER_COMPACT_ARG_KEY = "--compact";
  /**
   * defaultSinceCDH6(true, false) leaves compact mode off on 5.x and turns it on from 6.x.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_COMPACT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_compact")
          .templateName("hbase_thriftserver_compact")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.compact")
          // Enabled by default since CDH6, disabled before
          .defaultValue(defaultSinceCDH6(true, false))
          .build();

  /**
   * Flag text for framed transport.
   */
  public static final String HBASE_THRIFTSERVER_FRAMED_ARG_KEY = "--framed";
  /**
   * Framed transport uses the same version split as compact mode, and its description also cites
   * the HSHA and NONBLOCKING descriptions.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_FRAMED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_framed")
          .descriptionArguments(EnumParamSpec.getEnumDescription(ThriftServerType.HSHA),
                                EnumParamSpec.getEnumDescription(ThriftServerType.NONBLOCKING))
          .templateName("hbase_thriftserver_framed")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.framed")
          // Enabled by default since CDH6, disabled before
          .defaultValue(defaultSinceCDH6(true, false))
          .build();

  /**
   * Server type enum spec, default THREADPOOL.
   */
  public static final EnumParamSpec<ThriftServerType> HBASE_THRIFTSERVER_SERVER_TYPE =
      EnumParamSpec.builder(ThriftServerType.class)
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_type")
          .templateName("hbase_thriftserver_type")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.server.type")
          .defaultValue(ThriftServerType.THREADPOOL)
          .build();

  /**
   * Thrift info port, default 9095, required.
   */
  public static final PortNumberParamSpec HBASE_THRIFTSERVER_INFO_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_info_port")
          .templateName("hbase_thriftserver_info_port")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.info.port")
          .defaultValue(9095L)
          .required(true)
          .build();

  /**
   * Boolean wildcard flag for the Thrift info bind address, default true.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_INFO_BIND_TO_WILDCARD =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_info_bind_to_wildcard")
          .templateName("hbase_thriftserver_info_bind_to_wildcard")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.info.bindAddress")
          .defaultValue(true)
          .build();

  /**
   * Thrift log whitelist seeded from THRIFTSERVER_DEFAULT.
   */
  public static final LogEventWhitelistParamSpec HBASE_THRIFTSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.THRIFTSERVER_DEFAULT);

  /**
   * Optional DNS interface for the Thrift server.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_DNS_INTERFACE =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_dns_interface")
          .templateName("hbase_thriftserver_dns_interface")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.dns.interface")
          .required(false)
          .build();

  /**
   * Optional DNS nameserver for the Thrift server.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_DNS_NAMESERVER =
       StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_dns_nameserver")
          .templateName("hbase_thriftserver_dns_nameserver")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.dns.nameserver")
          .required(false)
          .build();

  /**
   * Minimum worker threads, default 200, at least 1.
   */
  public static final NumericParamSpec HBASE_THRIFTSERVER_MIN_WORKER_THREADS =
      NumericParamSpec.builder()
        .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_min_worker_threads")
        .templateName("hbase_thriftserver_min_worker_threads")
        .roleTypesToEmitFor(
            ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
        .supportedVersions("hbase.thrift.minWorkerThreads")
        .required(false)
        .min(1L)
        .defaultValue(200L)
        .max(Long.MAX_VALUE)
        .displayGroupKey("config.common.performance.display_group")
        .build();

  /**
   * HTTP transport flag for Thrift from 5.4.0 on, emitted for GATEWAY as well, default false.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_HTTP =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_http")
          .templateName("hbase_thriftserver_http")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                              HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions(
                              "hbase.regionserver.thrift.http",
                               Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .defaultValue(false)
          .build();

  /**
   * SSL flag for Thrift over HTTP, also emitted for GATEWAY, from 5.4.0 on.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_HTTP_SSL_ENABLE =
      SSLParams.sslEnabledBuilder("HBase Thrift Server over HTTP")
          .templateName("hbase_thriftserver_http_use_ssl")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                              HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions(
                             "hbase.thrift.ssl.enabled",
                              Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /**
   * Keystore path for Thrift over HTTP, for the Thrift server only, from 5.4.0 on.
   */
  public static final PathParamSpec HBASE_THRIFTSERVER_HTTP_KEYSTORE_FILE = SSLParams.serverJksKeystorePathBuilder(
      "HBase Thrift Server over HTTP")
      .templateName("hbase_thriftserver_http_keystore_file")
      .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
      .supportedVersions("hbase.thrift.ssl.keystore.store", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * Password valid from 5.4.0, with credential-provider storage from 5.5.0, so releases in 5.4 get
   * the value without that option.
   */
  public static final PasswordParamSpec HBASE_THRIFTSERVER_HTTP_KEYSTORE_PASSWORD =
      SSLParams.serverJksKeystorePasswordBuilder(
          "HBase Thrift Server over HTTP")
          .templateName("hbase_thriftserver_http_keystore_password")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.ssl.keystore.password", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .canUseCredentialProvider(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /**
   * Key password with the same two floors as the keystore password above.
   */
  public static final PasswordParamSpec HBASE_THRIFTSERVER_HTTP_KEYSTORE_KEYPASSWORD =
      SSLParams.serverJksKeystoreKeyPasswordBuilder(
          "HBase Thrift Server over HTTP")
          .templateName("hbase_thriftserver_http_keystore_keypassword")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.ssl.keystore.keypassword", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .canUseCredentialProvider(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /**
   * Thrift proxy-user support from 5.4.0, default false, also emitted for GATEWAY.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_SUPPORT_PROXYUSER =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_support_proxyuser")
          .templateName("hbase_thriftserver_support_proxyuser")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER, HbaseServiceHandler.RoleNames.GATEWAY)
          )
          .supportedVersions("hbase.thrift.support.proxyuser", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .defaultValue(false)
          .build();

  /**
   * Supported only from SERVICE_VERSIONS_SINCE_CDH7_1_0, with a default map split at 7.1.1.
   * Together these give false only for [7.1.0, 7.1.1) and true from 7.1.1 on. The false entry
   * spans all earlier releases, but no property is written for them.
   */
  public static final BooleanParamSpec HBASE_RESTSERVER_SUPPORT_PROXYUSER =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.restserver.hbase_restserver_support_proxyuser")
          .templateName("hbase_restserver_support_proxyuser")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER, HbaseServiceHandler.RoleNames.GATEWAY)
          )
          .supportedVersions("hbase.rest.support.proxyuser", Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
          .defaultValue(ImmutableRangeMap.<Release, Boolean>builder()
              // Default = false for CDH version [7.1.0,7.1.1)
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_1_1, false)
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1, true)
              .build())
          .build();

  /**
   * Sets.union returns an unmodifiable live view of MASTER plus HBASE_CLIENT_ROLES, so this spec
   * also lists the Impala roles among its emit targets.
   */
  public static final BooleanParamSpec HBASE_SNAPSHOT_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_snapshot_enabled")
          .templateName("hbase_snapshot_enabled")
          .roleTypesToEmitFor(Sets.union(ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER), HBASE_CLIENT_ROLES))
          .supportedVersions("hbase.snapshot.enabled")
          .defaultValue(true)
          .context(ParamSpec.ParamContext.BACKUP)
          .build();

  /**
   * Limited to Constants.SERVICE_CDH5_VERSION_RANGE, with a fixed 60000 ms default.
   * HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS below covers the dotted property name with a
   * version-split default.
   */
  public static final NumericParamSpec HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_snapshot_master_timeoutMillis")
          .supportedVersions("hbase.snapshot.master.timeoutMillis", Constants.SERVICE_CDH5_VERSION_RANGE)
          .templateName("hbase_snapshot_master_timeoutMillis")
          .roleTypesToEmitFor(Sets.union(hbasePrimaryRoles, HBASE_CLIENT_ROLES))
          .defaultValue(60000L)
          .units(ParamUnits.MILLISECONDS)
          .context(ParamSpec.ParamContext.BACKUP)
          .build();

  /**
   * defaultSinceCDH6(300000L, 60000L) gives 60000 ms (1 minute) on 5.x and 300000 ms (5 minutes)
   * from 6.x.
   */
  public static final NumericParamSpec HBASE_SNAPSHOT_REGION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_snapshot_region_timeout")
          .supportedVersions("hbase.snapshot.region.timeout")
          .templateName("hbase_snapshot_region_timeout")
          .roleTypesToEmitFor(Sets.union(hbasePrimaryRoles, HBASE_CLIENT_ROLES))
          .defaultValue(defaultSinceCDH6(300000L, 60000L))
          .units(ParamUnits.MILLISECONDS)
          .context(ParamSpec.ParamContext.BACKUP)
          .build();
  /**
   * Same version split and role union as the region timeout: 1 minute before 6.x and 5 minutes
   * after.
   */
  public static final NumericParamSpec HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_snapshot_master_timeout_millis")
          .supportedVersions("hbase.snapshot.master.timeout.millis")
          .templateName("hbase_snapshot_master_timeout_millis")
          .roleTypesToEmitFor(Sets.union(hbasePrimaryRoles, HBASE_CLIENT_ROLES))
          .defaultValue(defaultSinceCDH6(300000L, 60000L))
          .units(ParamUnits.MILLISECONDS)
          .context(ParamSpec.ParamContext.BACKUP)
          .build();

  /**
   * Replication flag for GATEWAY and both primary roles, default false. It appears in the
   * add-service and express wizards.
   */
  public static final BooleanParamSpec HBASE_ENABLE_REPLICATION =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_enable_replication")
          .templateName("hbase_enable_replication")
          .supportedVersions("hbase.replication")
          .roleTypesToEmitFor(Sets.union(ImmutableSet.of(HbaseServiceHandler.RoleNames.GATEWAY), hbasePrimaryRoles))
          .defaultValue(false)
          .context(ParamSpec.ParamContext.BACKUP)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Indexing flag with no supportedVersions or roles, default false, in the same wizards.
   */
  public static final BooleanParamSpec HBASE_ENABLE_INDEXING =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_enable_indexing")
          .templateName("hbase_enable_indexing")
          .context(ParamSpec.ParamContext.BACKUP)
          .defaultValue(false)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Replication source ratio in [0.01, 1.0], default 1.0.
   */
  public static final DoubleParamSpec HBASE_REPLICATION_SOURCE_RATIO =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_replication_source_ratio")
          .templateName("hbase_replication_source_ratio")
          .roleTypesToEmitFor(hbasePrimaryRoles)
          .supportedVersions("replication.source.ratio")
          .defaultValue(1.0)
          .min(0.01)
          .max(1.0)
          .context(ParamSpec.ParamContext.BACKUP)
          .build();

  /**
   * Replication batch capacity, default 1000, at least 1.
   */
  public static final NumericParamSpec HBASE_REPLICATION_SOURCE_NB_CAPACITY =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.hbase_replication_source_nb_capacity")
          .templateName("hbase_replication_source_nb_capacity")
          .roleTypesToEmitFor(hbasePrimaryRoles)
          .supportedVersions("replication.source.nb.capacity")
          .min(1L)
          .defaultValue(1000L)
          .max(Long.MAX_VALUE)
          .context(ParamSpec.ParamContext.BACKUP)
          .build();

  /**
   * Refreshable S3 key ID, restricted to the ROLE_ADMIN authority.
   */
  public static final StringParamSpec SNAPSHOT_S3_ACCESS_KEY_ID =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_access_key_id")
          .templateName("hbase_snapshot_s3_access_key_id")
          .context(ParamSpec.ParamContext.BACKUP)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .build();

  /**
   * Stored as a PasswordParamSpec, unlike the key ID, with the same ROLE_ADMIN authority.
   */
  public static final PasswordParamSpec SNAPSHOT_S3_SECRET_ACCESS_KEY =
      PasswordParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_secret_access_key")
          .templateName("hbase_snapshot_s3_secret_access_key")
          .context(ParamSpec.ParamContext.BACKUP)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .build();

  /**
   * S3 snapshot path, service-specific and not monitored.
   */
  public static final PathParamSpec SNAPSHOT_S3_PATH =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_path")
          .templateName("hbase_snapshot_s3_path")
          .context(ParamSpec.ParamContext.BACKUP)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .isMonitoredDirectory(false)
          .build();

  /**
   * Refreshable scheduler pool name for snapshots to S3.
   */
  public static final StringParamSpec SNAPSHOT_S3_SCHEDULER_POOL =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_scheduler_pool")
          .templateName("hbase_snapshot_s3_scheduler_pool")
          .context(ParamSpec.ParamContext.BACKUP)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .build();

  /**
   * Ranger repository name spec for the HBASE plugin type.
   */
  public static final StringParamSpec RANGER_REPO_NAME =
      RangerPluginParams.makeRepoName(RangerPluginParams.PluginType.HBASE);

  /**
   * Local policy cache directory for the HBASE plugin.
   */
  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.HBASE);

  /**
   * HDFS audit destination URI for the HBASE plugin.
   */
  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.HBASE);
    /**
     * HDFS audit spool path, "/var/log/hbase/audit/hdfs/spool". It is passed as a literal with no
     * plugin type.
     */
    public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
            RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/hbase/audit/hdfs/spool");

  /**
   * Solr audit spool path, "/var/log/hbase/audit/solr/spool".
   */
  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/hbase/audit/solr/spool");

  /**
   * Flag controlling whether the HBASE plugin uses the forwarded IP address.
   */
  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RangerPluginParams.PluginType.HBASE);

  /**
   * Trusted proxy address list for the HBASE plugin, built by the helper named
   * addTrustedPoxyIpaddress.
   */
  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RangerPluginParams.PluginType.HBASE);

  /**
   * Ranger audit safety valve, labelled with HUMANIZED_SERVICE_NAME.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE = RangerPluginParams.makeAuditSafetyValve(
      HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HBASE);

  /**
   * Policy manager SSL safety valve for the HBASE plugin.
   */
  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE = RangerPluginParams.makePolicyMgrSSLSafetyValve(
      HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HBASE);

  /**
   * Ranger security safety valve for the HBASE plugin.
   */
  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE = RangerPluginParams.makeSecuritySafetyValve(
      HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HBASE);

  /**
   * Atlas application-properties safety valve for the HBASE hook type.
   */
  public static final ParamSpec<String> ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE = AtlasHookParams.makeAtlasApplicationPropertiesSafetyValve(
      HUMANIZED_SERVICE_NAME, AtlasHookParams.HookType.HBASE);

  /**
   * Writes S3AFileSystem under fs.hboss.fs.s3a.impl, while its template name contains "wrapped".
   * The field names and template names of this spec and the next one do not line up, so go by the
   * template name when mapping stored values.
   */
  public static final StringParamSpec HBOSS_FS_S3A_IMPL = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hboss_fs_s3a_impl")
      .templateName("hbase_hboss_wrapped_fs_s3a_impl")
      .supportedVersions("fs.hboss.fs.s3a.impl", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.fs.s3a.S3AFileSystem")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .build();

  /**
   * Writes HBaseObjectStoreSemantics under fs.s3a.impl for the primary roles from
   * SERVICE_VERSIONS_SINCE_CDH7. Its template name is "hbase_hboss_fs_s3a_impl", so the name
   * without "wrapped" belongs to this spec.
   */
  public static final StringParamSpec HBOSS_S3A_IMPL = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hboss_s3a_impl")
      .templateName("hbase_hboss_fs_s3a_impl")
      .supportedVersions("fs.s3a.impl", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.hbase.oss.HBaseObjectStoreSemantics")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .build();

  /**
   * Lock manager class for HBOSS, default ZKTreeLockManager, from SERVICE_VERSIONS_SINCE_CDH7.
   */
  public static final StringParamSpec HBOSS_SYNC_IMPL = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hboss_sync_impl")
      .templateName("hbase_hboss_fs_sync_impl")
      .supportedVersions("fs.hboss.sync.impl", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.hbase.oss.sync.ZKTreeLockManager")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .build();


    /**
     * S3A connection limit, default 300, from 7.1.0, later than the 7.0 floor of the three
     * class-name specs above.
     */
    public static final NumericParamSpec HBOSS_S3A_CONNECTION_MAXIMUM =
            NumericParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.service.hboss_fs_s3a_connection_maximum")
                    .templateName("hbase_hboss_fs_s3a_connection_maximum")
                    .supportedVersions("fs.s3a.connection.maximum",
                            Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
                    .min(1L)
                    .defaultValue(300L)
                    .max(Long.MAX_VALUE)
                    .roleTypesToEmitFor(hbasePrimaryRoles)
                    .build();
    /**
     * S3A thread limit, default 200, with the same 7.1.0 floor.
     */
    public static final NumericParamSpec HBOSS_S3A_THREADS_MAX =
            NumericParamSpec.builder()
                    .i18nKeyPrefix("config.hbase.service.hboss_fs_s3a_threads_max")
                    .templateName("hbase_hboss_fs_s3a_threads_max")
                    .supportedVersions("fs.s3a.threads.max",
                            Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
                    .min(1L)
                    .defaultValue(200L)
                    .max(Long.MAX_VALUE)
                    .roleTypesToEmitFor(hbasePrimaryRoles)
                    .build();

    /**
     * Optional WAL codec class from 7.0.2 on.
     */
    public static final ParamSpec<String> HBASE_REGIONSERVER_WAL_CODEC = StringParamSpec.builder()
            .i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_codec")
            .templateName("hbase_regionserver_wal_codec")
            .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
            .supportedVersions("hbase.regionserver.wal.codec",
                    Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2)
            .displayGroupKey("config.common.advanced.display_group")
            .required(false)
            .build();

    /**
     * Execution permission check flag for both primary roles from 7.0.2, default false. It is
     * listed in both MASTER_PARAMS and REGIONSERVER_PARAMS.
     */
    public static final BooleanParamSpec HBASE_SECURITY_EXEC_PERMISSION_CHECKS = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.hbase.service.hbase_security_exec_permission_checks")
            .templateName("hbase_security_exec_permission_checks")
            .roleTypesToEmitFor(hbasePrimaryRoles)
            .supportedVersions("hbase.security.exec.permission.checks",
                    Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2)
            .displayGroupKey("config.common.security.display_group")
            .required(false)
            .defaultValue(false)
            .build();

    /**
     * Required dynamic-jars flag from 7.1.0, default false, flagged as client configuration.
     */
    public static final BooleanParamSpec HBASE_USE_DYNAMIC_JARS = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.hbase.service.hbase_use_dynamic_jars")
            .templateName("hbase_use_dynamic_jars")
            .supportedVersions("hbase.use.dynamic.jars",
                    Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
            .displayGroupKey("config.common.advanced.display_group")
            .clientConfig(true)
            .required(true)
            .defaultValue(false)
            .build();

    /**
     * Built as a URIParamSpec but declared as ParamSpec<String>, so callers see only the generic
     * type. Optional, with no default.
     */
    public static final ParamSpec<String> HDFS_DYNAMIC_JARS_DIR = URIParamSpec.builder()
            .i18nKeyPrefix("config.hbase.service.hbase_dynamic_jars_dir")
            .templateName("hbase_dynamic_jars_dir")
            .supportedVersions("hbase.dynamic.jars.dir",
                    Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
            .displayGroupKey("config.common.advanced.display_group")
            .clientConfig(true)
            .required(false)
            .build();

    /**
     * Secure web UI flag, built by SecurityParams.secureWebUiParamBuilder for the REST, Thrift,
     * Master and RegionServer roles from 7.1.1 on.
     */
    public static final BooleanParamSpec HBASE_SECURE_WEB_UI = SecurityParams.secureWebUiParamBuilder()
            .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER,
            HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
            HbaseServiceHandler.RoleNames.MASTER,
            HbaseServiceHandler.RoleNames.REGIONSERVER))
            .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1)
            .build();

    /**
     * Optional replication auxiliary info with no supportedVersions, emitted for both primary
     * roles.
     */
    public static final StringParamSpec HBASE_REPLICATION_AUXILIARY_INFO = StringParamSpec.builder()
            .i18nKeyPrefix("config.hbase.service.hbase_replication_auxiliary_info")
            .displayGroupKey("config.common.advanced.display_group")
            .templateName("hbase_replication_auxiliary_info")
            .roleTypesToEmitFor(hbasePrimaryRoles)
            .required(false)
            .build();

    // all service param specs
    public static final Set<ParamSpec<?>> SERVICE_PARAMS =
            ImmutableSet.of(
                    DFS_CONNECTOR,
                    ZOOKEEPER,
                    RANGER,
                    ATLAS,
                    HBASE_ATLAS_HOOK_ENABLE,
                    HDFS_ROOTDIR,
                    HDFS_WAL_DIR,
                    HBASE_DFS_CLIENT_READ_SHORTCIRCUIT,
                    DFS_CLIENT_HEDGED_READ_THREADPOOL_SIZE,
                    DFS_CLIENT_HEDGED_READ_THRESHOLD_MILLIS,
                    HBASE_CLIENT_WRITE_BUFFER,
                    HBASE_CLIENT_PAUSE,
                    HBASE_CLIENT_RETRIES_NUMBER,
                    HBASE_CLIENT_SCANNER_CACHING,
                    HBASE_CLIENT_KEYVALUE_MAXSIZE,
                    HBASE_SERVER_THREAD_WAKEFREQUENCY,
                    HBASE_COPROCESSOR_ABORT_ON_ERROR,
                    HBASE_KERBEROS_PRINC,
                    HBASE_PROCESS_USER_NAME,
                    HBASE_PROCESS_GROUP_NAME,
                    HBASE_SKIP_RELOAD_DURING_RR,
                    HBASE_REGIONSERVER_ENABLE_CANARY,
                    HBASE_SERVICE_CONFIG_SAFETY_VALVE,
                    HBASE_CORE_SITE_SAFETY_VALVE,
                    HBASE_SECURE_AUTHENTICATION,
                    HBASE_SECURE_AUTHORIZATION,
                    HBASE_SPNEGO_ADMIN_GROUPS,
                    HBASE_ROW_LEVEL_AUTHORIZATION,
                    HBASE_CELL_ACL_AUTHORIZATION,
                    HBASE_THRIFTSERVER_SECURE_AUTHENTICATION,
                    HBASE_THRIFTSERVER_HTTP,
                    HBASE_THRIFTSERVER_SUPPORT_PROXYUSER,
                    HBASE_RESTSERVER_SECURE_AUTHENTICATION,
                    HBASE_RESTSERVER_SUPPORT_PROXYUSER,
                    HBASE_SUPERUSER,
                    HBASE_GRACEFUL_STOP_TIMEOUT,
                    HBASE_RPC_TIMEOUT,
                    HBASE_SNAPSHOT_ENABLED,
                    HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS,
                    HBASE_SNAPSHOT_REGION_TIMEOUT,
                    HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS,
                    HBASE_RPC_PROTECTION,
                    SNAPSHOT_S3_ACCESS_KEY_ID,
                    SNAPSHOT_S3_PATH,
                    SNAPSHOT_S3_SCHEDULER_POOL,
                    SNAPSHOT_S3_SECRET_ACCESS_KEY,
                    ZOOKEEPER_SESSION_TIMEOUT,
                    ZOOKEEPER_RETRIES,
                    ZOOKEEPER_PAUSE,
                    ZOOKEEPER_ZNODE_PARENT,
                    ZOOKEEPER_ZNODE_ROOTSERVER,
                    HBASE_CATCH_EVENTS,
                    HBASE_SPLITLOG_MANAGER_TIMEOUT,
                    MonitoringParams.HBASE_REGION_HEALTH_CANARY_ENABLED,
                    MonitoringParams.HBASE_REGION_HEALTH_CANARY_TABLES_EXCLUDE,
                    HBASE_EVENT_RETRY_FREQUENCY,
                    MonitoringParams.HBASE_MASTER_HEALTH_ENABLED,
                    MonitoringParams.HBASE_BACKUP_MASTER_HEALTH_ENABLED,
                    MonitoringParams.HBASE_ACTIVE_MASTER_DETECTION_WINDOW,
                    MonitoringParams.HBASE_CANARY_ALERT_UNHEALTHY_REGION_PERCENT_THRESHOLD,
                    MonitoringParams.HBASE_CANARY_ALERT_UNHEALTHY_REGION_COUNT_THRESHOLD,
                    MonitoringParams.HBASE_REGION_HEALTH_CANARY_SLOW_RUN_ALERT_ENABLED,
                    MonitoringParams.HBASE_ERASURE_CODE_CANARY_ENABLED,
                    HBASE_SECURE_WEB_UI,
                    HBASE_PROXY_GROUPS,
                    HBASE_PROXY_HOSTS,
                    HBASE_USER_TO_IMPERSONATE,
                    HBASE_SECURE_RPC_ENGINE,
                    HBASE_ENABLE_REPLICATION,
                    HBASE_REPLICATION_AUXILIARY_INFO,
                    HBASE_REPLICATION_SOURCE_RATIO,
                    HBASE_REPLICATION_SOURCE_NB_CAPACITY,
                    HBASE_ENABLE_INDEXING,
                    NAVIGATOR_COLLECTION_ENABLED,
                    NAVIGATOR_EVENT_FILTER,
                    NAVIGATOR_EVENT_TRACKER,
                    NAVIGATOR_QUEUE_POLICY,
                    NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
                    HBASE_AUDIT_LOG_DIR,
                    HBASE_MAX_AUDIT_LOG_FILE_SIZE,
                    HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP,
                    HBASE_FS_TMP_DIR,
                    HBASE_SNAPSHOT_MAPREDUCE_CONFIG_SAFETY_VALVE,
                    HadoopSSLParams.HBASE_HADOOP_SSL_ENABLED,
                    HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_LOCATION,
                    HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_PASSWORD,
                    HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_KEYPASSWORD,
                    HadoopSSLParams.HBASE_SSL_SERVER_SAFETY_VALVE,
                    RANGER_REPO_NAME,
                    RANGER_POLICY_CACHE_DIR,
                    RANGER_AUDIT_HDFS_PATH,
                    RANGER_AUDIT_HDFS_SPOOL,
                    RANGER_AUDIT_SOLR_SPOOL,
                    RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
                    RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS,
                    RANGER_AUDIT_SAFETY_VALVE,
                    RANGER_SECURITY_SAFETY_VALVE,
                    ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                    HBOSS_FS_S3A_IMPL,
                    HBOSS_S3A_IMPL,
                    HBOSS_SYNC_IMPL,
                    HBOSS_S3A_CONNECTION_MAXIMUM,
                    HBOSS_S3A_THREADS_MAX,
                    HBASE_USE_DYNAMIC_JARS,
                    HDFS_DYNAMIC_JARS_DIR,
                    RANGER_POLICY_MGR_SSL_SAFETY_VALVE
            );

  // sets of parameter specs for each Hbase role

  public static final Set<ParamSpec<?>> MASTER_PARAMS = ImmutableSet.of(
      HBASE_MASTER_JAVA_HEAPSIZE,
      HBASE_MASTER_LOG_DIR,
      HBASE_MASTER_PORT,
      HBASE_MASTER_BIND_TO_WILDCARD_ADDRESS,
      HBASE_MASTER_INFO_PORT,
      HBASE_MASTER_INFO_BINDADDRESS,
      HBASE_MASTER_DNS_INTERFACE,
      HBASE_MASTER_DNS_NAMESERVER,
      HBASE_MASTER_HANDLER_COUNT,
      HBASE_MASTER_LOGCLEANER_TTL,
      HBASE_MASTER_LOGCLEANER_PLUGINS,
      HBASE_COPROCESSOR_MASTER_CLASSES,
      HBASE_MASTER_JAVA_OPTS,
      HBASE_MASTER_CONFIG_SAFETY_VALVE,
      HBASE_MASTER_LOG_WHITELIST,
      HBASE_MASTER_EXECUTOR_OPENREGION_THREADS,
      HBASE_MASTER_EXECUTOR_CLOSEREGION_THREADS,
      HBASE_MASTER_EXECUTOR_SERVEROPS_THREADS,
      HBASE_MASTER_TRUSTSTORE_FILE,
      HBASE_MASTER_TRUSTSTORE_PASSWORD,
      HBASE_METRICS_EXTENDED_PERIOD,
      HBASE_MASTER_UI_READONLY,
      HBASE_SECURITY_EXEC_PERMISSION_CHECKS,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null),
      MonitoringParams.MASTER_CANARY_HEALTH_ENABLED,
      MonitoringParams.MASTER_REGIONS_IN_TRANSITION_HEALTH_ENABLED,
      MonitoringParams.MASTER_STARTUP_TOLERANCE
  );

  /**
   * ImmutableSet.of rejects null elements with NullPointerException, so a referenced spec still
   * null at this point in initialisation would abort class loading. Duplicate elements are
   * collapsed. hadoopMetrics2SafetyValve(null) is called here and again in MASTER_PARAMS, and
   * whether the two calls return the same instance depends on CommonParamSpecs.
   */
  public static final Set<ParamSpec<?>> REGIONSERVER_PARAMS = ImmutableSet.of(
      HBASE_REGIONSERVER_RLIMIT_FDS,
      HBASE_REGIONSERVER_JAVA_HEAPSIZE,
      HBASE_REGIONSERVER_LOG_DIR,
      HBASE_REGIONSERVER_PORT,
      HBASE_REGIONSERVER_BIND_TO_WILDCARD_ADDRESS,
      HBASE_REGIONSERVER_INFO_PORT,
      HBASE_REGIONSERVER_INFO_BINDADDRESS,
      HBASE_REGIONSERVER_CLASS,
      HBASE_REGIONSERVER_LEASE_PERIOD_MS,
      HBASE_REGIONSERVER_HANDLER_COUNT,
      HBASE_REGIONSERVER_METAHANDLER_COUNT,
      HBASE_REGIONSERVER_MSGINTERVAL,
      HBASE_REGIONSERVER_OPTIONALLOGFLUSHINTERVAL,
      HBASE_REGIONSERVER_REGIONSPLITLIMIT,
      HBASE_REGIONSERVER_LOGROLL_PERIOD,
      HBASE_REGIONSERVER_HLOG_READER_IMPL,
      HBASE_REGIONSERVER_HLOG_WRITER_IMPL,
      HBASE_REGIONSERVER_NBRESERVATIONBLOCKS,
      HBASE_REGIONSERVER_DNS_INTERFACE,
      HBASE_REGIONSERVER_DNS_NAMESERVER,
      HBASE_REGIONSERVER_GLOBAL_MEMSTORE_UPPERLIMIT,
      HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT,
      HBASE_REGIONSERVER_CODECS,
      HBASE_REGIONSERVER_MAXLOGS,
      HBASE_REGIONSERVER_WAL_PIPELINES,
      HBASE_REGIONSERVER_WAL_PROVIDER,
      HBASE_REGIONSERVER_WAL_STORAGE_POLICY,
      HBASE_REGIONSERVER_THREAD_SMALL_COMPACTION,
      HBASE_REGIONSERVER_IPC_SERVER_READ_THREADPOOL_SIZE,
      HBASE_REGIONSERVER_TRUSTSTORE_FILE,
      HBASE_REGIONSERVER_TRUSTSTORE_PASSWORD,
      HBASE_WAL_REGIONGROUP_DELEGATE_PROVIDER,
      HBASE_HREGION_MEMSTORE_FLUSH_SIZE,
      HBASE_HREGION_PRECLOSE_FLUSH_SIZE,
      HBASE_HREGION_MEMSTORE_BLOCK_MULTIPLIER,
      HBASE_HREGION_MAX_FILESIZE,
      HBASE_HSTORE_COMPACTIONTHRESHOLD,
      HBASE_HSTORE_BLOCKINGSTOREFILES,
      HBASE_HSTORE_BLOCKINGWAITTIME,
      HBASE_HSTORE_COMPACTION_MAX,
      HBASE_HREGION_MAJORCOMPACTION,
      HFILE_BLOCK_CACHE_SIZE,
      HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED,
      HBASE_BUCKETCACHE_IOENGINE,
      HBASE_BUCKETCACHE_SIZE,
      HBASE_HASH_TYPE,
      HBASE_HREGION_MEMSTORE_MSLAB_ENABLED,
      HBASE_HREGION_MEMSTORE_MSLAB_CHUNKSIZE,
      HBASE_HREGION_MEMSTORE_MSLAB_MAX_ALLOCATION,
      HBASE_HREGION_MAJORCOMPACTION_JITTER,
      HBASE_HREGION_REPLICA_REPLICATION_ENABLED,
      HBASE_COPROCESSOR_REGION_CLASSES,
      HBASE_BULKLOAD_STAGING_DIR,
      HBASE_REGIONSERVER_JAVA_OPTS,
      HBASE_REGIONSERVER_CONFIG_SAFETY_VALVE,
      HBASE_REGIONSERVER_LOG_WHITELIST,
      HBASE_REGIONSERVER_KILL_ON_CANARY_ERROR,
      HBASE_REGIONSERVER_CANARY_TIMEOUT,
      HBASE_REGIONSERVER_CANARY_INTERVAL,
      HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT,
      HBASE_METRICS_EXTENDED_PERIOD,
      HBASE_REGIONSERVER_WAL_CODEC,
      HBASE_SECURITY_EXEC_PERMISSION_CHECKS,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null),
      MonitoringParams.REGIONSERVER_READ_LATENCY_THRESHOLDS,
      MonitoringParams.REGIONSERVER_READ_LATENCY_WINDOW,
      MonitoringParams.REGIONSERVER_SYNC_LATENCY_THRESHOLDS,
      MonitoringParams.REGIONSERVER_SYNC_LATENCY_WINDOW,
      MonitoringParams.REGIONSERVER_COMPACTION_QUEUE_THRESHOLDS,
      MonitoringParams.REGIONSERVER_COMPACTION_QUEUE_WINDOW,
      MonitoringParams.REGIONSERVER_FLUSH_QUEUE_THRESHOLDS,
      MonitoringParams.REGIONSERVER_FLUSH_QUEUE_WINDOW,
      MonitoringParams.REGIONSERVER_STORE_FILES_ENABLED,
      MonitoringParams.REGIONSERVER_STORE_FILE_IDX_THRESHOLDS,
      MonitoringParams.REGIONSERVER_MASTER_CONNECTIVITY_ENABLED,
      MonitoringParams.REGIONSERVER_CONNECTIVITY_TOLERANCE,
      MonitoringParams.REGIONSERVER_MEMSTORE_SIZE_THESHOLDS
  );

  /**
   * REST server specs. The REST SSL flag is here even though it also lists GATEWAY among its
   * roles, while the REST proxy-user flag is a service parameter.
   */
  public static final Set<ParamSpec<?>> RESTSERVER_PARAMS = ImmutableSet.of(
      HBASE_RESTSERVER_JAVA_HEAPSIZE,
      HBASE_RESTSERVER_JAVA_OPTS,
      HBASE_RESTSERVER_LOG_DIR,
      HBASE_RESTSERVER_PORT,
      HBASE_RESTSERVER_HOST,
      HBASE_RESTSERVER_INFO_PORT,
      HBASE_RESTSERVER_INFO_BIND_TO_WILDCARD,
      HBASE_RESTSERVER_READONLY,
      HBASE_RESTSERVER_CONFIG_SAFETY_VALVE,
      HBASE_RESTSERVER_LOG_WHITELIST,
      HBASE_RESTSERVER_DNS_INTERFACE,
      HBASE_RESTSERVER_DNS_NAMESERVER,
      HBASE_RESTSERVER_THREADS_MIN,
      HBASE_RESTSERVER_THREADS_MAX,
      HBASE_RESTSERVER_SSL_ENABLE,
      HBASE_RESTSERVER_KEYSTORE_FILE,
      HBASE_RESTSERVER_KEYSTORE_PASSWORD,
      HBASE_RESTSERVER_KEYSTORE_KEYPASSWORD
  );

  /**
   * Thrift server specs. The Thrift HTTP flag and proxy-user flag are service parameters, not
   * members of this set.
   */
  public static final Set<ParamSpec<?>> THRIFTSERVER_PARAMS = ImmutableSet.of(
      HBASE_THRIFTSERVER_JAVA_HEAPSIZE,
      HBASE_THRIFTSERVER_JAVA_OPTS,
      HBASE_THRIFTSERVER_LOG_DIR,
      HBASE_THRIFTSERVER_PORT,
      HBASE_THRIFTSERVER_BINDADDRESS,
      HBASE_THRIFTSERVER_COMPACT,
      HBASE_THRIFTSERVER_FRAMED,
      HBASE_THRIFTSERVER_SERVER_TYPE,
      HBASE_THRIFTSERVER_INFO_PORT,
      HBASE_THRIFTSERVER_INFO_BIND_TO_WILDCARD,
      HBASE_THRIFTSERVER_CONFIG_SAFETY_VALVE,
      HBASE_THRIFTSERVER_LOG_WHITELIST,
      HBASE_THRIFTSERVER_HTTP_SSL_ENABLE,
      HBASE_THRIFTSERVER_HTTP_KEYSTORE_FILE,
      HBASE_THRIFTSERVER_HTTP_KEYSTORE_PASSWORD,
      HBASE_THRIFTSERVER_HTTP_KEYSTORE_KEYPASSWORD,
      HBASE_THRIFTSERVER_DNS_INTERFACE,
      HBASE_THRIFTSERVER_DNS_NAMESERVER,
      HBASE_THRIFTSERVER_MIN_WORKER_THREADS
  );

  /**
   * Client-configuration specs for the gateway. Unlike the other sets it is package-private and
   * not final, so package code can reassign it after class initialisation.
   */
  static Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.of(
      HBASE_CLIENT_CONFIG_PRIORITY,
      HBASE_CLIENT_CONFIG_ROOT,
      HBASE_CLIENT_CONFIG_JAVA_HEAPSIZE,
      HBASE_CLIENT_CONFIG_JAVA_OPTS,
      HBASE_IPC_CLIENT_ALLOWSINTERRUPT,
      HBASE_CLIENT_PRIMARYCALLTIMEOUT_GET,
      HBASE_CLIENT_PRIMARYCALLTIMEOUT_MULTIGET,
      HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS,
      HBASE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
      HBASE_CLIENT_CONFIG_SAFETY_VALVE
  );
}
