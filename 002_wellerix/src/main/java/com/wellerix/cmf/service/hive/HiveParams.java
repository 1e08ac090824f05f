/*
 * Declares each Hive setting as an immutable spec constant, built either with a spec builder or
 * with a shared factory such as CommonParamSpecs or DatabaseParamSpecs. supportedVersions pairs a
 * Hive property key with a release range, roleTypesToEmitFor limits which roles receive the value,
 * and min, max and units bound what input is accepted. The sets at the end group the specs into
 * service-wide, per-role and client parameters, plus the database fields required for each kind of
 * database. Static fields initialize in source order, so any constant that another initializer
 * reads must be declared above its reader.
 */
package com.wellerix.cmf.service.hive;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.FSParamSpec;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.sentry.SentryConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.server.web.common.Humanize;

import java.util.Set;

/**
 * The parameters of the Hive service and its roles (Hive Metastore Server, HiveServer2, WebHCat
 * Server and the gateway). Each field describes one setting: its template name, the Hive property
 * it is written to, its default and the roles that emit it. Hive on Tez, Hive LLAP and the Hive
 * execution service extend this class and reuse its specs.
 */
public class HiveParams {

  /** Humanized display name of the Hive service type. */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("HIVE");

  /** Humanized display name of the HiveServer2 role type. */
  public static final String HUMANIZED_HS2_NAME = Humanize.humanizeRoleType("HIVESERVER2");

  /** Releases whose HiveServer2 has a web UI. */
  public static final Range<Release> WEBUI_SINCE = Range.atLeast(CdhReleases.CDH5_7_0);

  /** Releases whose daemons write a metrics sample file (hive.service.metrics.file.location). */
  public static final Range<Release> METRICS_SAMPLE_FILE_SINCE = Range.atLeast(CdhReleases.CDH5_5_0);

  /** The gateway role types of Hive, Hive on Tez and Hive LLAP. */
  public static final Set<Enum<?>> ALL_GATEWAY = ImmutableSet.<Enum<?>>of(
      HiveServiceHandler.RoleNames.GATEWAY,
      HiveOnTezServiceHandler.RoleNames.GATEWAY,
      HiveLlapServiceHandler.RoleNames.GATEWAY);

  /** The HiveServer2 role types of Hive, Hive on Tez and Hive LLAP. */
  public static final Set<Enum<?>> ALL_HS2 = ImmutableSet.<Enum<?>>of(
      HiveServiceHandler.RoleNames.HIVESERVER2,
      HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
      HiveLlapServiceHandler.RoleNames.HIVESERVER2);

  /** The HiveServer2 and gateway role types of the services that run since CDH 7. */
  public static final Set<Enum<?>> ALL_HS2_AND_GATEWAY_7 = ImmutableSet.<Enum<?>>of(
      HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
      HiveOnTezServiceHandler.RoleNames.GATEWAY,
      HiveLlapServiceHandler.RoleNames.HIVESERVER2,
      HiveLlapServiceHandler.RoleNames.GATEWAY);

  /** The Hive daemons that read hive-site.xml of the service. */
  private static final Set<Enum<?>> HIVE_SERVER_ROLES = ImmutableSet.<Enum<?>>of(
      HiveServiceHandler.RoleNames.HIVEMETASTORE,
      HiveServiceHandler.RoleNames.HIVESERVER2,
      HiveServiceHandler.RoleNames.WEBHCAT);

  /** JVM options of the Hive daemons: the CMS collector and the IPv4 stack. */
  private static final RangeMap<Release, String> JAVA_OPTS_DEFAULT =
      ImmutableRangeMap.<Release, String>builder()
          .put(Range.lessThan(CdhReleases.CDH6_0_0), "-XX:MaxPermSize=512M"
              + " -XX:+UseParNewGC -XX:+UseConcMarkSweepGC"
              + " -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
          .put(Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH6_3_0),
              "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC"
              + " -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
          .build();

  /**
   * Builds the location of the metrics sample file of a role type. It has no default: when unset,
   * the file goes to metrics-&lt;role type&gt;/metrics.log under the role's log directory.
   */
  protected static PathParamSpec generateMetricsSampleFileLocationParamSpec(Enum<?> roleType) {
    // Builds a separate spec for each role type so that each role emits only its own copy. The
    // metastore and HiveServer2 both call this and get the same template name and key, limited to
    // METRICS_SAMPLE_FILE_SINCE. The spec is a local data file but is excluded from monitored
    // directories.
    return PathParamSpec.builder()
        .i18nKeyPrefix("config.hive.metrics_sample_file_location")
        .templateName("hive_metrics_sample_file_location")
        .supportedVersions("hive.service.metrics.file.location", METRICS_SAMPLE_FILE_SINCE)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
        .roleTypesToEmitFor(roleType)
        .isMonitoredDirectory(false)
        .displayGroupKey("config.common.advanced.display_group")
        .build();
  }

  /** Builds the switch of the metrics system (hive.server2.metrics.enabled) of a role type. */
  protected static BooleanParamSpec generateMetricsEnabledParamSpec(Enum<?> roleType) {
    // The emitted key depends on the role type's name: HIVEMETASTORE gets
    // hive.metastore.metrics.enabled, and any other name gets hive.server2.metrics.enabled. For
    // example, HIVESERVER2 maps to hive.server2.metrics.enabled. Both default to true and share
    // the release range of the metrics sample file.
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.hive.metrics_enabled")
        .templateName("hive_metrics_enabled")
        .supportedVersions(roleType.name().equals("HIVEMETASTORE")
            ? "hive.metastore.metrics.enabled" : "hive.server2.metrics.enabled",
            METRICS_SAMPLE_FILE_SINCE)
        .roleTypesToEmitFor(roleType)
        .defaultValue(true)
        .build();
  }

  /**
   * The HDFS (or other file system) service Hive stores its warehouse in, from CDH 6 (before, Hive
   * reaches HDFS through MapReduce or YARN). Required from CDH 7 on (the upgrade to CDH 7 sets it
   * from the YARN dependency).
   */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("HDFS")
      .descriptionArguments("HDFS", "Hive")
      .templateName("hdfs_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0)
      .required(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0, true))
      .addServiceConnectorType(DfsConnector.TYPE)
      .build();

  /** The MapReduce or YARN service that runs Hive queries. */
  public static final ServiceTypeParamSpec MAPREDUCE_YARN = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hive.mapreduce_yarn_service")
      .templateName("mapreduce_yarn_service")
      .required(true)
      .addServiceType("MAPREDUCE")
      .addServiceType("YARN")
      .build();

  /** The ZooKeeper service used for table locks and HiveServer2 discovery. */
  public static final ServiceTypeParamSpec ZOOKEEPER = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hive.zookeeper_service")
      .templateName("zookeeper_service")
      .required(false)
      .addServiceType("ZOOKEEPER")
      .build();

  /** The HBase service whose tables Hive can query. */
  public static final ServiceTypeParamSpec HBASE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hive.hbase_service")
      .templateName("hbase_service")
      .required(false)
      .addServiceType("HBASE")
      .build();

  /** The Spark service that runs Hive on Spark queries, from CDH 5.4. */
  public static final ServiceTypeParamSpec SPARK_ON_YARN = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hive.spark_on_yarn_service")
      .templateName("spark_on_yarn_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .required(false)
      .addServiceType("SPARK_ON_YARN")
      .build();

  /** The Kudu service whose tables Hive can query, from CDH 6.3. */
  public static final ServiceTypeParamSpec KUDU = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hive.kudu_service")
      .templateName("kudu_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0)
      .required(false)
      .addServiceType("KUDU")
      .build();

  /** The Sentry service that authorizes Hive, from CDH 5.1 until CDH 7. */
  public static final ServiceConnectorParamSpec SENTRY = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Sentry")
      .descriptionArguments("Sentry", "Hive")
      .templateName("sentry_service")
      .supportedVersions(Range.closedOpen(CdhReleases.CDH5_1_0, CdhReleases.CDH7_0_0))
      .required(false)
      .addServiceConnectorType(SentryConnector.TYPE)
      .build();

  /** The Ranger service that authorizes Hive. */
  public static final ServiceConnectorParamSpec RANGER = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Ranger")
      .descriptionArguments("Ranger", "Hive")
      .templateName("ranger_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
      .required(false)
      .addServiceConnectorType(RangerConnector.TYPE)
      .build();

  /** The Atlas service that Hive hooks report to. */
  public static final ServiceConnectorParamSpec ATLAS = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Atlas")
      .descriptionArguments("Atlas", "Hive")
      .templateName("atlas_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
      .required(false)
      .addServiceConnectorType(AtlasConnector.TYPE)
      .build();

  /**
   * Kerberos principal spec from the shared factory, given the base name hive; it is listed in
   * SERVICE_PARAMS.
   */
  public static final StringParamSpec HIVE_KERBEROS_PRINC = CommonParamSpecs.serviceKerberosPrincipal("hive");

  /**
   * Process user name spec from the shared factory, given hive, and used service-wide.
   */
  public static final StringParamSpec HIVE_PROCESS_USER_NAME = CommonParamSpecs.processUserName("hive");

  /**
   * Process group name spec, built by the same factory and with the same argument as the user spec
   * above.
   */
  public static final StringParamSpec HIVE_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("hive");

  /** Directory of jars added to the Hive auxiliary classpath (HIVE_AUX_JARS_PATH). */
  public static final PathParamSpec HIVE_AUX_JARS_PATH_DIR = PathParamSpec.builder()
      .templateName("hive_aux_jars_path_dir")
      .i18nKeyPrefix("config.hive.hive_aux_jars_path_dir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .displayGroupKey("config.common.advanced.display_group")
      .build();

  /** Whether clients talk to the metastore database directly instead of the Hive Metastore Server. */
  public static final BooleanParamSpec HIVE_BYPASS_METASTORE_SERVER = BooleanParamSpec.builder()
      .templateName("hive_bypass_metastore_server")
      .i18nKeyPrefix("config.hive.hive_bypass_metastore_server")
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.metastore.execute.setugi with no release range, so it covers every version. It is
   * true by default and shown in the security group.
   */
  public static final BooleanParamSpec HIVE_SET_UGI = BooleanParamSpec.builder()
      .templateName("hive_set_ugi")
      .i18nKeyPrefix("config.hive.hive_set_ugi")
      .supportedVersions("hive.metastore.execute.setugi")
      .defaultValue(true)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to mapred.reduce.tasks. -1 is both the default and the lowest accepted value, so any
   * value from -1 upward passes the range check.
   */
  public static final NumericParamSpec HIVE_REDUCE_TASKS = NumericParamSpec.builder()
      .templateName("hive_reduce_tasks")
      .i18nKeyPrefix("config.hive.hive_reduce_tasks")
      .supportedVersions("mapred.reduce.tasks")
      .defaultValue(-1L)
      .min(-1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.exec.reducers.bytes.per.reducer. The default of 67108864 bytes is 64 MiB, and at
   * least one byte is required.
   */
  public static final NumericParamSpec HIVE_BYTES_PER_REDUCER = NumericParamSpec.builder()
      .templateName("hive_bytes_per_reducer")
      .i18nKeyPrefix("config.hive.hive_bytes_per_reducer")
      .supportedVersions("hive.exec.reducers.bytes.per.reducer")
      .defaultValue(67108864L)
      .min(1L)
      .units(ParamUnits.BYTES)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.exec.reducers.max. Any value from -1 upward is accepted; the minimum matches
   * HIVE_REDUCE_TASKS.
   */
  public static final NumericParamSpec HIVE_MAX_REDUCERS = NumericParamSpec.builder()
      .templateName("hive_max_reducers")
      .i18nKeyPrefix("config.hive.hive_max_reducers")
      .supportedVersions("hive.exec.reducers.max")
      .defaultValue(1099L)
      .min(-1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.exec.copyfile.maxsize in bytes. The default of 33554432 bytes is 32 MiB, and zero
   * is accepted.
   */
  public static final NumericParamSpec HIVE_EXEC_COPYFILE_MAXSIZE = NumericParamSpec.builder()
      .templateName("hive_exec_copyfile_maxsize")
      .i18nKeyPrefix("config.hive.hive_exec_copyfile_maxsize")
      .supportedVersions("hive.exec.copyfile.maxsize")
      .defaultValue(33554432L)
      .min(0L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Metastore connect retry count, emitted only to HiveServer2 and gateway configs. It is 3 by
   * default, and zero is accepted.
   */
  public static final NumericParamSpec HIVE_CLIENT_METASTORE_CONNECTION_RETRIES = NumericParamSpec.builder()
      .templateName("hive_client_metastore_connection_retries")
      .i18nKeyPrefix("config.hive.hive_client_metastore_connection_retries")
      .supportedVersions("hive.metastore.connect.retries")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)
      .defaultValue(3L)
      .min(0L)
      .build();

  /**
   * Metastore client socket timeout, emitted to HiveServer2, the gateway and the metastore itself.
   * The default of 300 s is five minutes, with a minimum of one second.
   */
  public static final NumericParamSpec HIVE_CLIENT_METASTORE_CONNECTION_TIMEOUT = NumericParamSpec.builder()
      .templateName("hive_client_metastore_connection_timeout")
      .i18nKeyPrefix("config.hive.hive_client_metastore_connection_timeout")
      .supportedVersions("hive.metastore.client.socket.timeout")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY, HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(300L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * The only warehouse path marked required. It lives on HDFS, defaults to /user/hive/warehouse,
   * accepts the schemes in Constants.ALLOWED_FS_SCHEMES and is built with relaxedPath set.
   */
  public static final PathParamSpec HIVE_WAREHOUSE_DIRECTORY = PathParamSpec.builder()
      .templateName("hive_warehouse_directory")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hive.hive_warehouse_directory")
      .supportedVersions("hive.metastore.warehouse.dir")
      .defaultValue("/user/hive/warehouse")
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .allowedSchemes(Constants.ALLOWED_FS_SCHEMES)
      .relaxedPath(true)
      .required(true)
      .build();

  /**
   * External-table counterpart of the warehouse directory, limited to SERVICE_VERSIONS_SINCE_CDH7.
   * Unlike the managed warehouse path, it is not marked required.
   */
  public static final PathParamSpec HIVE_WAREHOUSE_EXTERNAL_DIRECTORY = PathParamSpec.builder()
      .templateName("hive_warehouse_external_directory")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hive.hive_warehouse_external_directory")
      .supportedVersions("hive.metastore.warehouse.external.dir", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("/warehouse/tablespace/external/hive")
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .allowedSchemes(Constants.ALLOWED_FS_SCHEMES)
      .relaxedPath(true)
      .build();

  /**
   * Maps to hive.warehouse.subdir.inherit.perms. It is true by default and shown with the security
   * settings.
   */
  public static final BooleanParamSpec HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS = BooleanParamSpec.builder()
      .templateName("hive_warehouse_subdir_inherit_perms")
      .i18nKeyPrefix("config.hive.hive_warehouse_subdir_inherit_perms")
      .supportedVersions("hive.warehouse.subdir.inherit.perms")
      .defaultValue(true)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.repl.cm.enabled within the CDH 7 range and is false by default.
   * HIVE_REPL_CM_ROOTDIR below supplies hive.repl.cmrootdir.
   */
  public static final BooleanParamSpec HIVE_REPL_CM_ENABLED = BooleanParamSpec.builder()
      .templateName("hive_repl_cm_enabled")
      .i18nKeyPrefix("config.hive.hive_repl_cm_enabled")
      .supportedVersions("hive.repl.cm.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(false)
      .build();

  /**
   * HDFS path for hive.repl.cmrootdir within the CDH 7 range. Unlike the warehouse and functions
   * paths, it sets no allowed schemes and no relaxed path.
   */
  public static final PathParamSpec HIVE_REPL_CM_ROOTDIR = PathParamSpec.builder()
      .templateName("hive_repl_cm_rootdir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hive.hive_repl_cm_rootdir")
      .supportedVersions("hive.repl.cmrootdir", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("/user/hive/cmroot")
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .build();

  /**
   * HDFS root for hive.repl.replica.functions.root.dir within the CDH 7 range. It uses the same
   * scheme list and relaxed-path option as the warehouse directory.
   */
  public static final PathParamSpec HIVE_REPL_REPLICA_FUNCTIONS_ROOT_DIR = PathParamSpec.builder()
      .templateName("hive_repl_replica_functions_root_dir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hive.hive_repl_replica_functions_root_dir")
      .supportedVersions("hive.repl.replica.functions.root.dir", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("/user/hive/repl/functions")
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .allowedSchemes(Constants.ALLOWED_FS_SCHEMES)
      .relaxedPath(true)
      .build();

  /** Groups whose members the Hive user may impersonate; unset, those set on HDFS apply. */
  public static final StringListParamSpec HIVE_PROXY_GROUPS = StringListParamSpec.builder()
      .templateName("hive_proxy_groups")
      .i18nKeyPrefix("config.hive.hive_proxy_groups")
      .displayGroupKey("config.common.security.display_group")
      .maxLen(Integer.MAX_VALUE)
      .build();

  /** Whether the metastore records notification events (DbNotificationListener) for its clients. */
  public static final BooleanParamSpec HIVE_ENABLE_DB_NOTIFICATION = BooleanParamSpec.builder()
      .templateName("hive_enable_db_notification")
      .i18nKeyPrefix("config.hive.hive_enable_db_notification")
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.metastore.event.db.listener.timetolive in seconds. The default of 172800 s equals
   * 48 hours, and at least one second is required.
   */
  public static final NumericParamSpec HIVE_DB_NOTIFICATION_TTL = NumericParamSpec.builder()
      .templateName("hive_db_notification_ttl")
      .i18nKeyPrefix("config.hive.hive_db_notification_ttl")
      .supportedVersions("hive.metastore.event.db.listener.timetolive")
      .defaultValue(172800L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Maps to hive.metastore.dml.events and is false by default. No release range and no role
   * restriction are given.
   */
  public static final BooleanParamSpec HIVE_FIRE_EVENTS_FOR_DML = BooleanParamSpec.builder()
      .templateName("hive_fire_events_for_dml")
      .i18nKeyPrefix("config.hive.hive_fire_events_for_dml")
      .supportedVersions("hive.metastore.dml.events")
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.default.fileformat within the CDH 7 range and defaults to TextFile. The
   * managed-table format is set separately by the next spec.
   */
  public static final StringParamSpec HIVE_DEFAULT_FILEFORMAT = StringParamSpec.builder()
      .templateName("hive_default_fileformat")
      .i18nKeyPrefix("config.hive.hive_default_fileformat")
      .supportedVersions("hive.default.fileformat", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("TextFile")
      .build();

  /**
   * Maps to hive.default.fileformat.managed within the CDH 7 range and defaults to ORC, which
   * differs from the TextFile general default.
   */
  public static final StringParamSpec HIVE_DEFAULT_FILEFORMAT_MANAGED = StringParamSpec.builder()
      .templateName("hive_default_fileformat_managed")
      .i18nKeyPrefix("config.hive.hive_default_fileformat_managed")
      .supportedVersions("hive.default.fileformat.managed", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("ORC")
      .build();

  /**
   * Maps to hive.txn.manager within the CDH 7 range and defaults to the DbTxnManager class name.
   * The value is a plain string, so no class check happens here.
   */
  public static final StringParamSpec HIVE_TXN_MANAGER = StringParamSpec.builder()
      .templateName("hive_txn_manager")
      .i18nKeyPrefix("config.hive.hive_txn_manager")
      .supportedVersions("hive.txn.manager", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.hive.ql.lockmgr.DbTxnManager")
      .build();

  /**
   * Maps to hive.txn.timeout within the CDH 7 range. The default is 300 seconds, which is five
   * minutes, and at least one second is required.
   */
  public static final NumericParamSpec HIVE_TXN_TIMEOUT = NumericParamSpec.builder()
      .templateName("hive_txn_timeout")
      .i18nKeyPrefix("config.hive.hive_txn_timeout")
      .supportedVersions("hive.txn.timeout", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(300L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Maps to hive.txn.max.open.batch within the CDH 7 range. It is 1000 by default and must be at
   * least 1.
   */
  public static final NumericParamSpec HIVE_TXN_MAX_OPEN_BATCH = NumericParamSpec.builder()
      .templateName("hive_txn_max_open_batch")
      .i18nKeyPrefix("config.hive.hive_txn_max_open_batch")
      .supportedVersions("hive.txn.max.open.batch", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(1000L)
      .min(1L)
      .build();

  /**
   * Maps to hive.txn.strict.locking.mode within the CDH 7 range and is false by default.
   */
  public static final BooleanParamSpec HIVE_TXN_STRICT_LOCKING_MODE = BooleanParamSpec.builder()
      .templateName("hive_txn_strict_locking_mode")
      .i18nKeyPrefix("config.hive.hive_txn_strict_locking_mode")
      .supportedVersions("hive.txn.strict.locking.mode", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.compactor.worker.threads within the CDH 7 range. Zero is both the default and the
   * minimum.
   */
  public static final NumericParamSpec HIVE_COMPACTOR_WORKER_THREADS = NumericParamSpec.builder()
      .templateName("hive_compactor_worker_threads")
      .i18nKeyPrefix("config.hive.hive_compactor_worker_threads")
      .supportedVersions("hive.compactor.worker.threads", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(0L)
      .min(0L)
      .build();

  /**
   * Maps to hive.compactor.initiator.on within the CDH 7 range and is true by default.
   */
  public static final BooleanParamSpec HIVE_COMPACTOR_INITIATOR_ON = BooleanParamSpec.builder()
      .templateName("hive_compactor_initiator_on")
      .i18nKeyPrefix("config.hive.hive_compactor_initiator_on")
      .supportedVersions("hive.compactor.initiator.on", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.compactor.abortedtxn.threshold within the CDH 7 range. It is 1000 by default and
   * must be at least 1.
   */
  public static final NumericParamSpec HIVE_COMPACTOR_ABORTEDTXN_THRESHOLD = NumericParamSpec.builder()
      .templateName("hive_compactor_abortedtxn_threshold")
      .i18nKeyPrefix("config.hive.hive_compactor_abortedtxn_threshold")
      .supportedVersions("hive.compactor.abortedtxn.threshold", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(1000L)
      .min(1L)
      .build();

  /**
   * Maps to hive.metastore.runworker.in within the CDH 7 range. It is a free-form string
   * defaulting to hs2, with no valid-values list enforced here.
   */
  public static final StringParamSpec HIVE_METASTORE_RUNWORKER_IN = StringParamSpec.builder()
      .templateName("hive_metastore_runworker_in")
      .i18nKeyPrefix("config.hive.hive_metastore_runworker_in")
      .supportedVersions("hive.metastore.runworker.in", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("hs2")
      .build();

  /**
   * Maps to hive.create.as.insert.only within the CDH 7 range and is true by default, like its
   * sibling HIVE_CREATE_AS_ACID below.
   */
  public static final BooleanParamSpec HIVE_CREATE_AS_INSERT_ONLY = BooleanParamSpec.builder()
      .templateName("hive_create_as_insert_only")
      .i18nKeyPrefix("config.hive.hive_create_as_insert_only")
      .supportedVersions("hive.create.as.insert.only", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.create.as.acid within the CDH 7 range and is true by default.
   */
  public static final BooleanParamSpec HIVE_CREATE_AS_ACID = BooleanParamSpec.builder()
      .templateName("hive_create_as_acid")
      .i18nKeyPrefix("config.hive.hive_create_as_acid")
      .supportedVersions("hive.create.as.acid", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.support.concurrency within the CDH 7 range and is true by default.
   */
  public static final BooleanParamSpec HIVE_SUPPORT_CONCURRENCY = BooleanParamSpec.builder()
      .templateName("hive_support_concurrency")
      .i18nKeyPrefix("config.hive.hive_support_concurrency")
      .supportedVersions("hive.support.concurrency", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(true)
      .build();

  /**
   * HDFS base directory for hive.hook.proto.base-directory within the CDH 7 range. Its default
   * lies under the external warehouse default, /warehouse/tablespace/external/hive.
   */
  public static final PathParamSpec HIVE_HOOK_PROTO_BASE_DIRECTORY = PathParamSpec.builder()
      .templateName("hive_hook_proto_base_directory")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hive.hive_hook_proto_base_directory")
      .supportedVersions("hive.hook.proto.base-directory", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("/warehouse/tablespace/external/hive/sys.db/query_data")
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .build();

  /**
   * Maps to hive.metastore.transactional.event.listeners within the CDH 7 range and defaults to
   * the DbNotificationListener class name.
   */
  public static final StringParamSpec HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS = StringParamSpec.builder()
      .templateName("hive_metastore_transactional_event_listeners")
      .i18nKeyPrefix("config.hive.hive_metastore_transactional_event_listeners")
      .supportedVersions("hive.metastore.transactional.event.listeners", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hive.hcatalog.listener.DbNotificationListener")
      .build();

  /**
   * Maps to hive.async.log.enabled within the CDH 7 range and is false by default.
   */
  public static final BooleanParamSpec HIVE_ASYNC_LOG_ENABLED = BooleanParamSpec.builder()
      .templateName("hive_async_log_enabled")
      .i18nKeyPrefix("config.hive.hive_async_log_enabled")
      .supportedVersions("hive.async.log.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(false)
      .build();

  /**
   * TLS switch for Hive's ZooKeeper client within the CDH 7 range, false by default. Its TLS_AUTO
   * and TLS_ENABLED labels pair it with the four ZooKeeper keystore and truststore specs below,
   * which carry the matching TLS labels.
   */
  public static final BooleanParamSpec HIVE_ZOOKEEPER_SSL_ENABLE = BooleanParamSpec.builder()
      .templateName("hive_zookeeper_ssl_enable")
      .i18nKeyPrefix("config.hive.hive_zookeeper_ssl_enable")
      .supportedVersions("hive.zookeeper.ssl.client.enable", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_ENABLED)
      .build();

  /**
   * Local keystore file for the ZooKeeper TLS client within the CDH 7 range. It has no default and
   * is labelled as the TLS keystore.
   */
  public static final PathParamSpec HIVE_ZOOKEEPER_KEYSTORE_LOCATION = PathParamSpec.builder()
      .templateName("hive_zookeeper_keystore_location")
      .i18nKeyPrefix("config.hive.hive_zookeeper_keystore_location")
      .supportedVersions("hive.zookeeper.ssl.keystore.location", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_KEYSTORE)
      .build();

  /**
   * Password of the ZooKeeper keystore, labelled TLS_KS_PASSWORD so that it pairs with the
   * keystore path above.
   */
  public static final PasswordParamSpec HIVE_ZOOKEEPER_KEYSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("hive_zookeeper_keystore_password")
      .i18nKeyPrefix("config.hive.hive_zookeeper_keystore_password")
      .supportedVersions("hive.zookeeper.ssl.keystore.password", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_KS_PASSWORD)
      .build();

  /**
   * Local truststore file for the ZooKeeper TLS client within the CDH 7 range, labelled as the TLS
   * truststore.
   */
  public static final PathParamSpec HIVE_ZOOKEEPER_TRUSTSTORE_LOCATION = PathParamSpec.builder()
      .templateName("hive_zookeeper_truststore_location")
      .i18nKeyPrefix("config.hive.hive_zookeeper_truststore_location")
      .supportedVersions("hive.zookeeper.ssl.truststore.location", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TRUSTSTORE)
      .build();

  /**
   * Password of the ZooKeeper truststore, labelled TLS_TS_PASSWORD.
   */
  public static final PasswordParamSpec HIVE_ZOOKEEPER_TRUSTSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("hive_zookeeper_truststore_password")
      .i18nKeyPrefix("config.hive.hive_zookeeper_truststore_password")
      .supportedVersions("hive.zookeeper.ssl.truststore.password", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TS_PASSWORD)
      .build();

  /** Whether HiveServer2 may run queries on the Spark service. */
  public static final BooleanParamSpec ENABLE_HIVE_ON_SPARK = BooleanParamSpec.builder()
      .templateName("enable_hive_on_spark")
      .i18nKeyPrefix("config.hive.enable_hive_on_spark")
      .defaultValue(false)
      .build();

  /** The kind of database that holds the metastore; the embedded Derby database by default. */
  public static final EnumParamSpec<DatabaseParamSpecs.DBType> HIVE_METASTORE_DATABASE_TYPE =
      DatabaseParamSpecs.databaseType("hive_metastore_database_type", null,
          ImmutableSet.of(DatabaseParamSpecs.DBType.DERBY, DatabaseParamSpecs.DBType.MYSQL,
              DatabaseParamSpecs.DBType.POSTGRESQL, DatabaseParamSpecs.DBType.ORACLE),
          DatabaseParamSpecs.DBType.MYSQL, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Metastore database host from the DatabaseParamSpecs factory. It belongs to
   * PARAMS_REQUIRED_NON_DERBY, so it must be set for MySQL, PostgreSQL and Oracle but not for
   * Derby.
   */
  public static final StringParamSpec HIVE_METASTORE_DATABASE_HOST =
      DatabaseParamSpecs.databaseHost("hive_metastore_database_host", null, false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Database port, defaulting to 3306, the standard MySQL port. Like the host, it is required only
   * for databases other than Derby.
   */
  public static final PortNumberParamSpec HIVE_METASTORE_DATABASE_PORT =
      DatabaseParamSpecs.databasePort("hive_metastore_database_port", null, 3306L, false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Database name, defaulting to metastore. It is required only for databases other than Derby.
   */
  public static final StringParamSpec HIVE_METASTORE_DATABASE_NAME =
      DatabaseParamSpecs.databaseName("hive_metastore_database_name", null, "metastore", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Database user, default hive, written to javax.jdo.option.ConnectionUserName. It is the only
   * field required both with and without a JDBC override.
   */
  public static final StringParamSpec HIVE_METASTORE_DATABASE_USER = DatabaseParamSpecs.databaseUser(
      "hive_metastore_database_user", "hive", "javax.jdo.option.ConnectionUserName", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Database password written to javax.jdo.option.ConnectionPassword. It is built through the
   * factory's builder and belongs to none of the required sets.
   */
  public static final PasswordParamSpec HIVE_METASTORE_DATABASE_PASSWORD = DatabaseParamSpecs.databasePasswordBuilder(
      "hive_metastore_database_password", "javax.jdo.option.ConnectionPassword", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS).build();

  /** A JDBC URL that replaces the one built from type, host, port and name. */
  public static final StringParamSpec HIVE_METASTORE_DATABASE_JDBC_OVERRIDE = StringParamSpec.builder()
      .templateName("hive_metastore_database_jdbc_override")
      .i18nKeyPrefix("config.hive.hive_metastore_database_jdbc_override")
      .supportedVersions("javax.jdo.option.ConnectionURL")
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .build();

  /** The directory of the embedded Derby metastore database. */
  public static final PathParamSpec HIVE_METASTORE_DERBY_PATH = DatabaseParamSpecs.databaseDir(
      "hive_metastore_derby_path", "/var/lib/hive/wellerix/derby/metastore_db", false,
      AutoConfigWizard.NONE, false);

  /**
   * Whether metastore database connections use TLS; false by default. No Hive property key is
   * attached to it here.
   */
  public static final BooleanParamSpec HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL = BooleanParamSpec.builder()
      .templateName("hive_metastore_database_access_enable_ssl")
      .i18nKeyPrefix("config.hive.hive_metastore_database_access_enable_ssl")
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Local JKS truststore file for database TLS, with no default.
   */
  public static final PathParamSpec HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_FILE_JKS = PathParamSpec.builder()
      .templateName("hive_metastore_database_access_truststore_file_jks")
      .i18nKeyPrefix("config.hive.hive_metastore_database_access_truststore_file_jks")
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .build();

  /**
   * Password of the database JKS truststore.
   */
  public static final PasswordParamSpec HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_PASSWORD_JKS = PasswordParamSpec.builder()
      .templateName("hive_metastore_database_access_truststore_password_jks")
      .i18nKeyPrefix("config.hive.hive_metastore_database_access_truststore_password_jks")
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to datanucleus.autoCreateSchema and is false by default.
   */
  public static final BooleanParamSpec HIVE_METASTORE_DATABASE_AUTO_CREATE_SCHEMA = BooleanParamSpec.builder()
      .templateName("hive_metastore_database_auto_create_schema")
      .i18nKeyPrefix("config.hive.hive_metastore_database_auto_create_schema")
      .supportedVersions("datanucleus.autoCreateSchema")
      .defaultValue(false)
      .build();

  /**
   * Maps to datanucleus.metadata.validate and is false by default.
   */
  public static final BooleanParamSpec HIVE_METASTORE_DATABASE_DATANUCLEUS_METADATA_VALIDATION = BooleanParamSpec.builder()
      .templateName("hive_metastore_database_datanucleus_metadata_validation")
      .i18nKeyPrefix("config.hive.hive_metastore_database_datanucleus_metadata_validation")
      .supportedVersions("datanucleus.metadata.validate")
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.metastore.schema.verification and is true by default.
   */
  public static final BooleanParamSpec HIVE_METASTORE_DATABASE_SCHEMA_VERIFICATION = BooleanParamSpec.builder()
      .templateName("hive_metastore_database_schema_verification")
      .i18nKeyPrefix("config.hive.hive_metastore_database_schema_verification")
      .supportedVersions("hive.metastore.schema.verification")
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.metastore.try.direct.sql and is true by default.
   */
  public static final BooleanParamSpec HIVE_METASTORE_DATABASE_TRY_DIRECT_SQL = BooleanParamSpec.builder()
      .templateName("hive_metastore_database_try_direct_sql")
      .i18nKeyPrefix("config.hive.hive_metastore_database_try_direct_sql")
      .supportedVersions("hive.metastore.try.direct.sql")
      .defaultValue(true)
      .build();

  /**
   * Delegation token store class, emitted only to the metastore. It defaults to the
   * MemoryTokenStore class name.
   */
  public static final StringParamSpec HIVE_METASTORE_DELEGATION_TOKEN_STORE = StringParamSpec.builder()
      .templateName("hive_metastore_delegation_token_store")
      .i18nKeyPrefix("config.hive.hive_metastore_delegation_token_store")
      .supportedVersions("hive.cluster.delegation.token.store.class")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue("org.apache.hadoop.hive.thrift.MemoryTokenStore")
      .build();

  /** Whether the Sentry policy file authorizes Hive (without a Sentry service). */
  public static final BooleanParamSpec SENTRY_ENABLED = BooleanParamSpec.builder()
      .templateName("sentry_enabled")
      .i18nKeyPrefix("config.hive.sentry_enabled")
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.sentry.provider and defaults to the HadoopGroupResourceAuthorizationProvider
   * class name.
   */
  public static final StringParamSpec SENTRY_PROVIDER = StringParamSpec.builder()
      .templateName("hive_sentry_provider")
      .i18nKeyPrefix("config.hive.hive_sentry_provider")
      .supportedVersions("hive.sentry.provider")
      .defaultValue("org.apache.sentry.provider.file.HadoopGroupResourceAuthorizationProvider")
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Policy file location for hive.sentry.provider.resource, with HDFS as its file system type. It
   * defaults to /user/hive/sentry/sentry-provider.ini.
   */
  public static final PathParamSpec SENTRY_PROVIDER_RESOURCE = PathParamSpec.builder()
      .templateName("hive_sentry_provider_resource")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .i18nKeyPrefix("config.hive.hive_sentry_provider_resource")
      .supportedVersions("hive.sentry.provider.resource")
      .defaultValue("/user/hive/sentry/sentry-provider.ini")
      .displayGroupKey("config.common.security.display_group")
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .build();

  /**
   * Maps to hive.sentry.server and defaults to server1.
   */
  public static final StringParamSpec SENTRY_SERVER = StringParamSpec.builder()
      .templateName("hive_sentry_server")
      .i18nKeyPrefix("config.hive.hive_sentry_server")
      .supportedVersions("hive.sentry.server")
      .defaultValue("server1")
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to sentry.allow.uri.db.policyfile and is false by default.
   */
  public static final BooleanParamSpec SENTRY_ALLOW_URI_DBPOLICYFILE = BooleanParamSpec.builder()
      .templateName("sentry_allow_uri_dbpolicyfile")
      .i18nKeyPrefix("config.hive.sentry_allow_uri_dbpolicyfile")
      .supportedVersions("sentry.allow.uri.db.policyfile")
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /** Users allowed to bypass Sentry authorization in the metastore. */
  public static final StringListParamSpec SENTRY_HMS_USERS = StringListParamSpec.builder()
      .templateName("sentry_hms_users")
      .i18nKeyPrefix("config.hive.sentry_hms_users")
      .defaultValue(ImmutableList.of("hive", "impala", "hue", "hdfs", "solr", "kafka"))
      .displayGroupKey("config.common.security.display_group")
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Metastore-only setting for sentry.hdfs.sync.metastore.cache.init.threads. It is 10 by default
   * and must be at least 1.
   */
  public static final NumericParamSpec SENTRY_HDFS_SYNC_METASTORE_CACHE_INIT_THREADS = NumericParamSpec.builder()
      .templateName("sentry_hdfs_sync_metastore_cache_init_threads")
      .i18nKeyPrefix("config.hive.sentry_hdfs_sync_metastore_cache_init_threads")
      .supportedVersions("sentry.hdfs.sync.metastore.cache.init.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(10L)
      .min(1L)
      .build();

  /**
   * Metastore-only retry limit for the same cache. It is 1 by default, and zero is accepted.
   */
  public static final NumericParamSpec SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_MAX_NUM = NumericParamSpec.builder()
      .templateName("sentry_hdfs_sync_metastore_cache_retry_max_num")
      .i18nKeyPrefix("config.hive.sentry_hdfs_sync_metastore_cache_retry_max_num")
      .supportedVersions("sentry.hdfs.sync.metastore.cache.retry.max.num")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(1L)
      .min(0L)
      .build();

  /**
   * Metastore-only wait between those retries, in milliseconds. The default of 1000 ms is one
   * second, and zero is accepted.
   */
  public static final NumericParamSpec SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_WAIT_DURATION_MILLIS = NumericParamSpec.builder()
      .templateName("sentry_hdfs_sync_metastore_cache_retry_wait_duration_millis")
      .i18nKeyPrefix("config.hive.sentry_hdfs_sync_metastore_cache_retry_wait_duration_millis")
      .supportedVersions("sentry.hdfs.sync.metastore.cache.retry.wait.duration.millis")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(1000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Metastore-only setting for sentry.hdfs.sync.metastore.cache.fail.on.partial.update, true by
   * default.
   */
  public static final BooleanParamSpec SENTRY_HDFS_SYNC_METASTORE_CACHE_FAIL_ON_PARTIAL_UPDATE = BooleanParamSpec.builder()
      .templateName("sentry_hdfs_sync_metastore_cache_fail_on_partial_update")
      .i18nKeyPrefix("config.hive.sentry_hdfs_sync_metastore_cache_fail_on_partial_update")
      .supportedVersions("sentry.hdfs.sync.metastore.cache.fail.on.partial.update")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(true)
      .build();

  /**
   * Metastore-only partitions-per-RPC count for the cache. It is 100 by default and must be at
   * least 1.
   */
  public static final NumericParamSpec SENTRY_HDFS_SYNC_METASTORE_CACHE_PARTITIONS_PER_RPC = NumericParamSpec.builder()
      .templateName("sentry_hdfs_sync_metastore_cache_partitions_per_rpc")
      .i18nKeyPrefix("config.hive.sentry_hdfs_sync_metastore_cache_partitions_per_rpc")
      .supportedVersions("sentry.hdfs.sync.metastore.cache.partitions.per.rpc")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(100L)
      .min(1L)
      .build();

  /**
   * Metastore-only tables-per-RPC count for the cache. It is 100 by default and must be at least
   * 1, matching the partitions count.
   */
  public static final NumericParamSpec SENTRY_HDFS_SYNC_METASTORE_CACHE_TABLES_PER_RPC = NumericParamSpec.builder()
      .templateName("sentry_hdfs_sync_metastore_cache_tables_per_rpc")
      .i18nKeyPrefix("config.hive.sentry_hdfs_sync_metastore_cache_tables_per_rpc")
      .supportedVersions("sentry.hdfs.sync.metastore.cache.tables.per.rpc")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(100L)
      .min(1L)
      .build();

  /**
   * Free-form sentry-site.xml text for the roles in HIVE_SERVER_ROLES. That set is declared near
   * the top of the class, so it is already initialized when this field is built.
   */
  public static final ParamSpec<String> SENTRY_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Hive", "hive_server2_sentry_safety_valve", "sentry-site.xml", HIVE_SERVER_ROLES);

  /**
   * Maps to hive.server2.use.SSL and is emitted to HiveServer2 and the gateway alike. It is false
   * by default and tagged for automatic TLS.
   */
  public static final BooleanParamSpec HS2_ENABLE_SSL = BooleanParamSpec.builder()
      .templateName("hiveserver2_enable_ssl")
      .i18nKeyPrefix("config.hive.hiveserver2_enable_ssl")
      .supportedVersions("hive.server2.use.SSL")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_ENABLED)
      .build();

  /**
   * HiveServer2 keystore path, emitted to the server only. The truststore specs below are also
   * emitted to the gateway.
   */
  public static final PathParamSpec HS2_KEYSTORE_PATH = PathParamSpec.builder()
      .templateName("hiveserver2_keystore_path")
      .i18nKeyPrefix("config.hive.hiveserver2_keystore_path")
      .supportedVersions("hive.server2.keystore.path")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_KEYSTORE)
      .build();

  /**
   * Password of the HiveServer2 keystore, emitted to the server only.
   */
  public static final PasswordParamSpec HS2_KEYSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("hiveserver2_keystore_password")
      .i18nKeyPrefix("config.hive.hiveserver2_keystore_password")
      .supportedVersions("hive.server2.keystore.password")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_KS_PASSWORD)
      .build();

  /**
   * Truststore file written to javax.net.ssl.trustStore for HiveServer2 and the gateway.
   */
  public static final PathParamSpec HS2_TRUSTSTORE_FILE = PathParamSpec.builder()
      .templateName("hiveserver2_truststore_file")
      .i18nKeyPrefix("config.hive.hiveserver2_truststore_file")
      .supportedVersions("javax.net.ssl.trustStore")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TRUSTSTORE)
      .build();

  /**
   * Truststore password written to javax.net.ssl.trustStorePassword for HiveServer2 and the
   * gateway.
   */
  public static final PasswordParamSpec HS2_TRUSTSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("hiveserver2_truststore_password")
      .i18nKeyPrefix("config.hive.hiveserver2_truststore_password")
      .supportedVersions("javax.net.ssl.trustStorePassword")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TS_PASSWORD)
      .build();

  /** Whether HiveServer2 authenticates users against LDAP (hive.server2.authentication=LDAP). */
  public static final BooleanParamSpec HS2_ENABLE_LDAP_AUTH = BooleanParamSpec.builder()
      .templateName("hiveserver2_enable_ldap_auth")
      .i18nKeyPrefix("config.hive.hiveserver2_enable_ldap_auth")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.server2.authentication.ldap.url for HiveServer2 only, with no default.
   */
  public static final StringParamSpec HS2_LDAP_URI = StringParamSpec.builder()
      .templateName("hiveserver2_ldap_uri")
      .i18nKeyPrefix("config.hive.hiveserver2_ldap_uri")
      .supportedVersions("hive.server2.authentication.ldap.url")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.server2.authentication.ldap.Domain for HiveServer2 only.
   */
  public static final StringParamSpec HS2_LDAP_DOMAIN = StringParamSpec.builder()
      .templateName("hiveserver2_ldap_domain")
      .i18nKeyPrefix("config.hive.hiveserver2_ldap_domain")
      .supportedVersions("hive.server2.authentication.ldap.Domain")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.server2.authentication.ldap.baseDN for HiveServer2 only.
   */
  public static final StringParamSpec HS2_LDAP_BASEDN = StringParamSpec.builder()
      .templateName("hiveserver2_ldap_basedn")
      .i18nKeyPrefix("config.hive.hiveserver2_ldap_basedn")
      .supportedVersions("hive.server2.authentication.ldap.baseDN")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.server2.enable.doAs for HiveServer2 and is true by default.
   */
  public static final BooleanParamSpec HS2_IMPERSONATE_USER = BooleanParamSpec.builder()
      .templateName("hiveserver2_enable_impersonation")
      .i18nKeyPrefix("config.hive.hiveserver2_enable_impersonation")
      .supportedVersions("hive.server2.enable.doAs")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.server2.support.dynamic.service.discovery for HiveServer2 and the gateway, false
   * by default.
   */
  public static final BooleanParamSpec HS2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY = BooleanParamSpec.builder()
      .templateName("hiveserver2_support_dynamic_service_discovery")
      .i18nKeyPrefix("config.hive.hiveserver2_support_dynamic_service_discovery")
      .supportedVersions("hive.server2.support.dynamic.service.discovery")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)
      .defaultValue(false)
      .build();

  /** Whether the metastore authenticates users against LDAP. */
  public static final BooleanParamSpec HIVE_METASTORE_ENABLE_LDAP_AUTH = BooleanParamSpec.builder()
      .templateName("hive_metastore_enable_ldap_auth")
      .i18nKeyPrefix("config.hive.hive_metastore_enable_ldap_auth")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Metastore LDAP URL within the CDH 7 range, emitted only to the metastore.
   */
  public static final StringParamSpec HIVE_METASTORE_LDAP_URI = StringParamSpec.builder()
      .templateName("hive_metastore_ldap_uri")
      .i18nKeyPrefix("config.hive.hive_metastore_ldap_uri")
      .supportedVersions("hive.metastore.authentication.ldap.url", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Metastore LDAP domain within the CDH 7 range, emitted only to the metastore.
   */
  public static final StringParamSpec HIVE_METASTORE_LDAP_DOMAIN = StringParamSpec.builder()
      .templateName("hive_metastore_ldap_domain")
      .i18nKeyPrefix("config.hive.hive_metastore_ldap_domain")
      .supportedVersions("hive.metastore.authentication.ldap.Domain", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Metastore LDAP base DN within the CDH 7 range, emitted only to the metastore.
   */
  public static final StringParamSpec HIVE_METASTORE_LDAP_BASEDN = StringParamSpec.builder()
      .templateName("hive_metastore_ldap_basedn")
      .i18nKeyPrefix("config.hive.hive_metastore_ldap_basedn")
      .supportedVersions("hive.metastore.authentication.ldap.baseDN", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Audit collection switch from the Navigator client factory, built with true passed in.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecVersionless(true).build();

  /**
   * Audit event filter built for the HIVE type with the AvroHiveAuditEvent class.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
      NavigatorClientParams.auditEventFilterParamSpecVersionless("HIVE", AvroHiveAuditEvent.class, true);

  /**
   * Event tracker spec built from the same service type and event class as the filter above.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpecVersionless("HIVE", AvroHiveAuditEvent.class, true);

  /**
   * Event queue policy spec from the Navigator factory, with no Hive-specific argument.
   */
  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpecVersionless();

  /**
   * Navigator client config safety valve for HIVE.
   */
  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpecVersionless("HIVE");

  /**
   * Lineage collection switch, limited to HiveServer2 and true by default.
   */
  public static final BooleanParamSpec NAVIGATOR_LINEAGE_COLLECTION_ENABLED =
      NavigatorClientParams.enableLineageCollectionParamSpecBuilder()
          .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
          .defaultValue(true)
          .build();

  /**
   * Lineage client safety valve for HIVE across the full service version range.
   */
  public static final ParamSpec<String> NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.lineageSafetyValveParamSpec("HIVE", Constants.SERVICE_ALL_VERSIONS_RANGE);

  /**
   * Audit log directory, defaulting to /var/log/hive/audit. The Ranger spool defaults below lie
   * under this path.
   */
  public static final PathParamSpec HIVE_AUDIT_LOG_DIR =
      NavigatorClientParams.auditDirParamSpecVersionless("/var/log/hive/audit");

  /**
   * Maximum audit log file size from the Navigator factory.
   */
  public static final NumericParamSpec HIVE_MAX_AUDIT_LOG_FILE_SIZE =
      NavigatorClientParams.auditLogMaxFileSizeParamSpecVersionless();

  /**
   * Audit log file backup count from the Navigator factory.
   */
  public static final NumericParamSpec HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP =
      NavigatorClientParams.auditLogFileMaxBackupParamSpec();

  /**
   * Lineage log directory for HiveServer2, written to lineage_event_log_dir and defaulting to
   * /var/log/hive/lineage.
   */
  public static final PathParamSpec HIVE_LINEAGE_LOG_DIR = PathParamSpec.builder()
      .templateName("hive_lineage_log_dir")
      .i18nKeyPrefix("config.hive.hive_lineage_log_dir")
      .supportedVersions("lineage_event_log_dir")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("/var/log/hive/lineage")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Lineage log file size limit in megabytes, written to max_lineage_log_file_size. It is 100 MB
   * by default and must be at least 1.
   */
  public static final NumericParamSpec HIVE_MAX_LINEAGE_LOG_SIZE = NumericParamSpec.builder()
      .templateName("hive_max_lineage_log_size")
      .i18nKeyPrefix("config.hive.hive_max_lineage_log_size")
      .supportedVersions("max_lineage_log_file_size")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(100L)
      .min(1L)
      .units(ParamUnits.MEGABYTES)
      .build();

  /**
   * Ranger policy cache directory for the HIVE plugin type.
   */
  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.HIVE);

  /**
   * Ranger audit HDFS destination for the HIVE plugin, held as a URI spec.
   */
  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.HIVE);

  /**
   * Local spool directory for Ranger HDFS audits, nested under the default Hive audit log
   * directory.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/hive/audit/hdfs/spool");

  /**
   * Local spool directory for Ranger Solr audits, a sibling of the HDFS spool directory.
   */
  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/hive/audit/solr/spool");

  /**
   * Ranger plugin switch for using the X-Forwarded-For address, built for the HIVE plugin type.
   */
  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RangerPluginParams.PluginType.HIVE);

  /**
   * Ranger trusted proxy address list for the HIVE plugin type.
   */
  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RangerPluginParams.PluginType.HIVE);

  /**
   * Ranger audit safety valve labelled with HUMANIZED_SERVICE_NAME, which is declared at the top
   * of the class and so is already set here.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE =
      RangerPluginParams.makeAuditSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HIVE);

  /**
   * Ranger security safety valve, labelled the same way as the audit safety valve.
   */
  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE =
      RangerPluginParams.makeSecuritySafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HIVE);

  /**
   * Ranger policy manager SSL safety valve, labelled the same way.
   */
  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE =
      RangerPluginParams.makePolicyMgrSSLSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HIVE);

  /**
   * Maps to hadoop.proxyuser.rangerrms.hosts for the metastore within the CDH 7 range, with * as
   * the default.
   */
  public static final StringParamSpec RANGER_RMS_PROXY_HOSTS = StringParamSpec.builder()
      .templateName("ranger_rms_proxy_hosts")
      .i18nKeyPrefix("config.hive.ranger_rms_proxy_hosts")
      .supportedVersions("hadoop.proxyuser.rangerrms.hosts", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue("*")
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Atlas application properties safety valve for the HIVE hook type.
   */
  public static final ParamSpec<String> ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE =
      AtlasHookParams.makeAtlasApplicationPropertiesSafetyValve(
          HUMANIZED_SERVICE_NAME, AtlasHookParams.HookType.HIVE);

  /**
   * Service-level hive-site.xml safety valve, applied to the roles in HIVE_SERVER_ROLES.
   */
  public static final ParamSpec<String> HIVE_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Hive", "hive_service_config_safety_valve", "hive-site.xml", HIVE_SERVER_ROLES);

  /**
   * Service-level core-site.xml safety valve for the same server roles.
   */
  public static final ParamSpec<String> HIVE_CORE_SITE_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Hive", "hive_core_site_safety_valve", "core-site.xml", HIVE_SERVER_ROLES);

  /**
   * hive-site.xml safety valve for replication. It passes null where the other safety valves pass
   * a role set.
   */
  public static final ParamSpec<String> HIVE_REPLICATION_SAFETY_VALVE = CommonParamSpecs.replicationSafetyValve(
      "Hive", "hive_service_replication_config_safety_valve", "hive-site.xml", null);

  /**
   * hive-env.sh safety valve for replication, also built with a null role set.
   */
  public static final EnvironmentParamSpec HIVE_REPLICATION_ENV_SAFETY_VALVE = CommonParamSpecs.replicationEnvSafetyValve(
      "Hive", "hive-env.sh", "hive_replication_env_safety_valve", null);

  /**
   * Metastore port, required and 9083 by default.
   */
  public static final PortNumberParamSpec HIVE_METASTORE_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("hive_metastore_port")
      .i18nKeyPrefix("config.hive.hive_metastore_port")
      .supportedVersions("hive.metastore.port")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(9083L)
      .required(true)
      .build();

  /**
   * The default heap is 8L * 1024 * 1024 * 1024 = 8589934592 bytes (8 GiB). The long literal keeps
   * the product from overflowing an int, whose maximum is 2147483647.
   */
  public static final MemoryParamSpec HIVE_METASTORE_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("Hive Metastore Server", "hive_metastore_java_heapsize", 8L * 1024 * 1024 * 1024);

  /**
   * Extra metastore JVM options, with defaults taken per release from JAVA_OPTS_DEFAULT. Before
   * CDH 6 the default adds MaxPermSize to the CMS flags, from 6.0 up to 6.3 it is the CMS flags
   * alone, and from 6.3 on it is the {{JAVA_GC_ARGS}} placeholder.
   */
  public static final StringParamSpec HIVE_METASTORE_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "Hive Metastore Server", "hive_metastore_java_opts", JAVA_OPTS_DEFAULT);

  /**
   * Metastore log directory under the template hive_log_dir, /var/log/hive with mode 0775.
   * HS2_LOG_DIR uses the same template name and default.
   */
  public static final PathParamSpec HIVE_METASTORE_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("Hive Metastore Server", "hive_log_dir", "/var/log/hive", 0775);

  /**
   * Maps to hive.metastore.server.min.threads. It is 200 by default and must be at least 1.
   */
  public static final NumericParamSpec HIVE_METASTORE_MIN_THREADS = NumericParamSpec.builder()
      .templateName("hive_metastore_min_threads")
      .i18nKeyPrefix("config.hive.hive_metastore_min_threads")
      .supportedVersions("hive.metastore.server.min.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(200L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.metastore.server.max.threads. It is 100000 by default, with a hard minimum of 1
   * and a soft minimum of 100.
   */
  public static final NumericParamSpec HIVE_METASTORE_MAX_THREADS = NumericParamSpec.builder()
      .templateName("hive_metastore_max_threads")
      .i18nKeyPrefix("config.hive.hive_metastore_max_threads")
      .supportedVersions("hive.metastore.server.max.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(100000L)
      .min(1L)
      .softMin(100L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.metastore.server.max.message.size in bytes. The default of 858993459 bytes is
   * about 819 MiB.
   */
  public static final NumericParamSpec HIVE_METASTORE_MAX_MESSAGE_SIZE = NumericParamSpec.builder()
      .templateName("hive_metastore_server_max_message_size")
      .i18nKeyPrefix("config.hive.hive_metastore_max_message_size")
      .supportedVersions("hive.metastore.server.max.message.size")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(858993459L)
      .min(1L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Maps to hive.metastore.fshandler.threads for the metastore. It is 15 by default and must be at
   * least 1.
   */
  public static final NumericParamSpec HIVE_METASTORE_FS_HANDLER_THREADS_COUNT = NumericParamSpec.builder()
      .templateName("hive_metastore_fs_handler_threads_count")
      .i18nKeyPrefix("config.hive.hive_metastore_fs_handler_threads_count")
      .supportedVersions("hive.metastore.fshandler.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(15L)
      .min(1L)
      .build();

  /**
   * Maps to hive.metastore.housekeeping.threads.on for the metastore within the CDH 7 range, false
   * by default.
   */
  public static final BooleanParamSpec HIVE_METASTORE_HOUSEKEEPING_THREADS_ON = BooleanParamSpec.builder()
      .templateName("hive_metastore_housekeeping_threads_on")
      .i18nKeyPrefix("config.hive.hive_metastore_housekeeping_threads_on")
      .supportedVersions("hive.metastore.housekeeping.threads.on", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.metastore.server.filter.enabled within the CDH 7 range and is false by default.
   * The next spec names the hook class.
   */
  public static final BooleanParamSpec HIVE_METASTORE_SERVER_FILTER_HOOK_ENABLED = BooleanParamSpec.builder()
      .templateName("hive_metastore_server_filter_hook_enabled")
      .i18nKeyPrefix("config.hive.hive_metastore_server_filter_hook_enabled")
      .supportedVersions("hive.metastore.server.filter.enabled", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.metastore.filter.hook within the CDH 7 range and defaults to the
   * DefaultMetaStoreFilterHookImpl class name.
   */
  public static final StringParamSpec HIVE_METASTORE_SERVER_FILTER_HOOK_CLASS = StringParamSpec.builder()
      .templateName("hive_metastore_server_filter_hook_class")
      .i18nKeyPrefix("config.hive.hive_metastore_server_filter_hook_class")
      .supportedVersions("hive.metastore.filter.hook", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE)
      .defaultValue("org.apache.hadoop.hive.metastore.DefaultMetaStoreFilterHookImpl")
      .build();

  /**
   * Role-level hive-site.xml safety valve for the metastore role type only.
   */
  public static final ParamSpec<String> HIVE_METASTORE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.HIVEMETASTORE, "hive_metastore_config_safety_valve", "hive-site.xml");

  /**
   * Role-level core-site.xml safety valve for the metastore role type.
   */
  public static final ParamSpec<String> HIVE_METASTORE_CORE_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.HIVEMETASTORE, "hive_metastore_core_site_safety_valve", "core-site.xml");

  /**
   * The metastore's own copy of the metrics sample file location, built by the generator above.
   */
  public static final PathParamSpec METASTORE_METRICS_SAMPLE_FILE_LOCATION =
      generateMetricsSampleFileLocationParamSpec(HiveServiceHandler.RoleNames.HIVEMETASTORE);

  /**
   * The metastore's metrics switch. For this role type the generator chooses
   * hive.metastore.metrics.enabled.
   */
  public static final BooleanParamSpec METASTORE_METRICS_ENABLED =
      generateMetricsEnabledParamSpec(HiveServiceHandler.RoleNames.HIVEMETASTORE);

  /** The metrics sample file spec whose template name the other Hive services share. */
  public static final PathParamSpec HIVE_METRICS_SAMPLE_FILE = METASTORE_METRICS_SAMPLE_FILE_LOCATION;

  /**
   * Maps to hive.service.metrics.file.frequency for the metastore and HiveServer2. The default of
   * 30000 ms is 30 seconds, and the minimum of 1000 ms is one second.
   */
  public static final NumericParamSpec HIVE_METRICS_SAMPLE_LOGGING_FREQUENCY = NumericParamSpec.builder()
      .templateName("hive_metrics_sample_logging_frequency")
      .i18nKeyPrefix("config.hive.hive_metrics_sample_logging_frequency")
      .supportedVersions("hive.service.metrics.file.frequency", METRICS_SAMPLE_FILE_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVEMETASTORE, HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(30000L)
      .min(1000L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * HiveServer2 Thrift port, required and 10000 by default.
   */
  public static final PortNumberParamSpec HS2_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("hiveserver2_port")
      .i18nKeyPrefix("config.hive.hiveserver2_port")
      .supportedVersions("hive.server2.thrift.port")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(10000L)
      .required(true)
      .build();

  /**
   * Web UI port, 10002 by default, limited to releases in WEBUI_SINCE.
   */
  public static final PortNumberParamSpec HS2_WEBUI_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("hiveserver2_webui_port")
      .i18nKeyPrefix("config.hive.hiveserver2_webui_port")
      .supportedVersions("hive.server2.webui.port", WEBUI_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(10002L)
      .build();

  /** Whether the web UI binds to the wildcard address instead of the host name. */
  public static final BooleanParamSpec HS2_WEBUI_BIND_WILDCARD = BooleanParamSpec.builder()
      .templateName("hiveserver2_webui_bind_wildcard")
      .i18nKeyPrefix("config.hive.hiveserver2_webui_bind_wildcard")
      .supportedVersions(WEBUI_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.server2.webui.max.threads within WEBUI_SINCE. It is 50 by default and must be at
   * least 1.
   */
  public static final NumericParamSpec HS2_WEBUI_MAX_THREADS = NumericParamSpec.builder()
      .templateName("hiveserver2_webui_max_threads")
      .i18nKeyPrefix("config.hive.hiveserver2_webui_max_threads")
      .supportedVersions("hive.server2.webui.max.threads", WEBUI_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(50L)
      .min(1L)
      .build();

  /**
   * TLS switch for the HiveServer2 web UI within WEBUI_SINCE, false by default and tagged for
   * automatic TLS.
   */
  public static final BooleanParamSpec HS2_WEBUI_ENABLE_SSL = BooleanParamSpec.builder()
      .templateName("hiveserver2_webui_enable_ssl")
      .i18nKeyPrefix("config.hive.hiveserver2_webui_enable_ssl")
      .supportedVersions("hive.server2.webui.use.ssl", WEBUI_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_ENABLED)
      .build();

  /**
   * Web UI keystore path, a local file that is excluded from monitored directories.
   */
  public static final PathParamSpec HS2_WEBUI_KEYSTORE_PATH = PathParamSpec.builder()
      .templateName("hiveserver2_webui_keystore_path")
      .i18nKeyPrefix("config.hive.hiveserver2_webui_keystore_path")
      .supportedVersions("hive.server2.webui.keystore.path", WEBUI_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_KEYSTORE)
      .build();

  /**
   * Web UI keystore password, labelled so that it pairs with the web UI keystore path.
   */
  public static final PasswordParamSpec HS2_WEBUI_KEYSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("hiveserver2_webui_keystore_password")
      .i18nKeyPrefix("config.hive.hiveserver2_webui_keystore_password")
      .supportedVersions("hive.server2.webui.keystore.password", WEBUI_SINCE)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_KS_PASSWORD)
      .build();

  /**
   * Maps to hive.server2.thrift.min.worker.threads. It is 5 by default and must be at least 1.
   */
  public static final NumericParamSpec HS2_MIN_THREADS = NumericParamSpec.builder()
      .templateName("hiveserver2_min_threads")
      .i18nKeyPrefix("config.hive.hiveserver2_min_threads")
      .supportedVersions("hive.server2.thrift.min.worker.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(5L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.server2.thrift.max.worker.threads and is 100 by default.
   */
  public static final NumericParamSpec HS2_MAX_THREADS = NumericParamSpec.builder()
      .templateName("hiveserver2_max_threads")
      .i18nKeyPrefix("config.hive.hiveserver2_max_threads")
      .supportedVersions("hive.server2.thrift.max.worker.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(100L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /** Host and port of a load balancer in front of the HiveServer2 instances. */
  public static final HostPortParamSpec HS2_LOAD_BALANCER = HostPortParamSpec.builder()
      .templateName("hiveserver2_load_balancer")
      .i18nKeyPrefix("config.hive.hiveserver2_load_balancer")
      .required(false)
      .build();

  /**
   * HiveServer2 log directory. It shares the template hive_log_dir, /var/log/hive and mode 0775
   * with the metastore spec.
   */
  public static final PathParamSpec HS2_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(HUMANIZED_HS2_NAME, "hive_log_dir", "/var/log/hive", 0775);

  /**
   * The default heap is 4L * 1024 * 1024 * 1024 = 4294967296 bytes (4 GiB). Without the long
   * literal, the int product would overflow.
   */
  public static final MemoryParamSpec HS2_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec(HUMANIZED_HS2_NAME, "hiveserver2_java_heapsize", 4L * 1024 * 1024 * 1024);

  /**
   * Extra HiveServer2 JVM options, with the same per-release defaults from JAVA_OPTS_DEFAULT as
   * the metastore.
   */
  public static final StringParamSpec HS2_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      HUMANIZED_HS2_NAME, "hiveserver2_java_opts", JAVA_OPTS_DEFAULT);

  /**
   * Maps to hive.server2.logging.operation.enabled and is true by default. HS2_OPERATIONS_LOG_DIR
   * gives the location.
   */
  public static final BooleanParamSpec HS2_OPERATIONS_LOG_ENABLE = BooleanParamSpec.builder()
      .templateName("hiveserver2_operations_log_enable")
      .i18nKeyPrefix("config.hive.hiveserver2_operations_log_enable")
      .supportedVersions("hive.server2.logging.operation.enabled")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Local operation log directory, defaulting to /var/log/hive/operation_logs.
   */
  public static final PathParamSpec HS2_OPERATIONS_LOG_DIR = PathParamSpec.builder()
      .templateName("hiveserver2_operations_log_dir")
      .i18nKeyPrefix("config.hive.hiveserver2_operations_log_dir")
      .supportedVersions("hive.server2.logging.operation.log.location")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("/var/log/hive/operation_logs")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * HDFS scratch directory for hive.exec.scratchdir, with no default set here.
   */
  public static final PathParamSpec HS2_EXEC_SCRATCH_DIR = PathParamSpec.builder()
      .templateName("hiveserver2_exec_scratch_dir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hive.hiveserver2_exec_scratch_dir")
      .supportedVersions("hive.exec.scratchdir")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .build();

  /**
   * Local scratch directory for hive.exec.local.scratchdir, with no default set here.
   */
  public static final PathParamSpec HS2_EXEC_LOCAL_SCRATCH_DIR = PathParamSpec.builder()
      .templateName("hiveserver2_exec_local_scratch_dir")
      .i18nKeyPrefix("config.hive.hiveserver2_exec_local_scratch_dir")
      .supportedVersions("hive.exec.local.scratchdir")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * The default /tmp/${hive.session.id}_resources contains a placeholder, and that placeholder is
   * the one string declared as a substitution string.
   */
  public static final PathParamSpec HS2_DOWNLOADED_RESOURCES_DIR = PathParamSpec.builder()
      .templateName("hiveserver2_downloaded_resources_dir")
      .i18nKeyPrefix("config.hive.hiveserver2_downloaded_resources_dir")
      .supportedVersions("hive.downloaded.resources.dir")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("/tmp/${hive.session.id}_resources")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .substitutionStrings(ImmutableSet.of("${hive.session.id}"))
      .build();

  /**
   * Maps to hive.server2.session.check.interval in milliseconds. The default of 900000 ms is 15
   * minutes, and zero is accepted.
   */
  public static final NumericParamSpec HS2_SESSION_CHECK_INTERVAL = NumericParamSpec.builder()
      .templateName("hiveserver2_session_check_interval")
      .i18nKeyPrefix("config.hive.hiveserver2_session_check_interval")
      .supportedVersions("hive.server2.session.check.interval")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(900000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Maps to hive.server2.idle.operation.timeout in milliseconds. The default of 21600000 ms is 6
   * hours.
   */
  public static final NumericParamSpec HS2_IDLE_OPERATION_TIMEOUT = NumericParamSpec.builder()
      .templateName("hiveserver2_idle_operation_timeout")
      .i18nKeyPrefix("config.hive.hiveserver2_idle_operation_timeout")
      .supportedVersions("hive.server2.idle.operation.timeout")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(21600000L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Maps to hive.server2.idle.session.timeout in milliseconds. The default of 43200000 ms is 12
   * hours, twice the idle operation timeout.
   */
  public static final NumericParamSpec HS2_IDLE_SESSION_TIMEOUT = NumericParamSpec.builder()
      .templateName("hiveserver2_idle_session_timeout")
      .i18nKeyPrefix("config.hive.hiveserver2_idle_session_timeout")
      .supportedVersions("hive.server2.idle.session.timeout")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(43200000L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Maps to hive.server2.idle.session.check.operation and is true by default.
   */
  public static final BooleanParamSpec HS2_IDLE_SESSION_TIMEOUT_CHECK_OPERATION = BooleanParamSpec.builder()
      .templateName("hiveserver2_idle_session_timeout_check_operation")
      .i18nKeyPrefix("config.hive.hiveserver2_idle_session_timeout_check_operation")
      .supportedVersions("hive.server2.idle.session.check.operation")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.log.explain.output and is true by default.
   */
  public static final BooleanParamSpec HS2_ENABLE_EXPLAIN_OUPUT = BooleanParamSpec.builder()
      .templateName("hiveserver2_enable_explain_ouput")
      .i18nKeyPrefix("config.hive.hiveserver2_enable_explain_ouput")
      .supportedVersions("hive.log.explain.output")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.auto.convert.join and is true by default.
   */
  public static final BooleanParamSpec HS2_ENABLE_MAP_JOIN = BooleanParamSpec.builder()
      .templateName("hiveserver2_enable_map_join")
      .i18nKeyPrefix("config.hive.hiveserver2_enable_map_join")
      .supportedVersions("hive.auto.convert.join")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.auto.convert.join.noconditionaltask.size. The default of 20971520 bytes is 20
   * MiB, and zero is accepted.
   */
  public static final NumericParamSpec HS2_AUTO_CONVERT_JOIN_NOCONDITIONALTASK_SIZE = NumericParamSpec.builder()
      .templateName("hiveserver2_auto_convert_join_noconditionaltask_size")
      .i18nKeyPrefix("config.hive.hiveserver2_auto_convert_join_noconditionaltask_size")
      .supportedVersions("hive.auto.convert.join.noconditionaltask.size")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(20971520L)
      .min(0L)
      .units(ParamUnits.BYTES)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.optimize.index.filter and is true by default.
   */
  public static final BooleanParamSpec HS2_OPTIMIZE_INDEX_FILTER = BooleanParamSpec.builder()
      .templateName("hiveserver2_optimize_index_filter")
      .i18nKeyPrefix("config.hive.hiveserver2_optimize_index_filter")
      .supportedVersions("hive.optimize.index.filter")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.optimize.bucketmapjoin.sortedmerge and is false by default.
   */
  public static final BooleanParamSpec HS2_OPTIMIZE_BUCKETMAPJOIN_SORTEDMERGE = BooleanParamSpec.builder()
      .templateName("hiveserver2_optimize_bucketmapjoin_sortedmerge")
      .i18nKeyPrefix("config.hive.hiveserver2_optimize_bucketmapjoin_sortedmerge")
      .supportedVersions("hive.optimize.bucketmapjoin.sortedmerge")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.smbjoin.cache.rows. It is 10000 by default and must be at least 1.
   */
  public static final NumericParamSpec HS2_SMBJOIN_CACHE_ROWS = NumericParamSpec.builder()
      .templateName("hiveserver2_smbjoin_cache_rows")
      .i18nKeyPrefix("config.hive.hiveserver2_smbjoin_cache_rows")
      .supportedVersions("hive.smbjoin.cache.rows")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(10000L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.compute.query.using.stats and is false by default.
   */
  public static final BooleanParamSpec HS2_COMPUTE_QUERY_USING_STATS = BooleanParamSpec.builder()
      .templateName("hiveserver2_compute_query_using_stats")
      .i18nKeyPrefix("config.hive.hiveserver2_compute_query_using_stats")
      .supportedVersions("hive.compute.query.using.stats")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.execution.enabled and is true by default.
   */
  public static final BooleanParamSpec HS2_VECTORIZED_ENABLED = BooleanParamSpec.builder()
      .templateName("hiveserver2_vectorized_enabled")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_enabled")
      .supportedVersions("hive.vectorized.execution.enabled")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.execution.reduce.enabled and is false by default.
   */
  public static final BooleanParamSpec HS2_VECTORIZED_REDUCE_ENABLED = BooleanParamSpec.builder()
      .templateName("hiveserver2_vectorized_reduce_enabled")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_reduce_enabled")
      .supportedVersions("hive.vectorized.execution.reduce.enabled")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.groupby.checkinterval. It is 4096 by default and must be at least 1.
   */
  public static final NumericParamSpec HS2_VECTORIZED_GROUPBY_CHECKINTERVAL = NumericParamSpec.builder()
      .templateName("hiveserver2_vectorized_groupby_checkinterval")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_groupby_checkinterval")
      .supportedVersions("hive.vectorized.groupby.checkinterval")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(4096L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.groupby.flush.percent but holds a fraction bounded to 0..1 inclusive.
   * The default 0.1 is one tenth.
   */
  public static final DoubleParamSpec HS2_VECTORIZED_GROUPBY_FLUSH_RATIO = DoubleParamSpec.builder()
      .templateName("hiveserver2_vectorized_groupby_flush_ratio")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_groupby_flush_ratio")
      .supportedVersions("hive.vectorized.groupby.flush.percent")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(0.1d)
      .min(0d)
      .max(1d)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.use.vectorized.input.format and is true by default.
   */
  public static final BooleanParamSpec HS2_VECTORIZED_INPUT_FORMAT_ENABLED = BooleanParamSpec.builder()
      .templateName("hiveserver2_vectorized_input_format_enabled")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_input_format_enabled")
      .supportedVersions("hive.vectorized.use.vectorized.input.format")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.input.format.excludes and defaults to the MapredParquetInputFormat
   * class name.
   */
  public static final StringParamSpec HS2_VECTORIZED_INPUT_FORMAT_EXCLUDES = StringParamSpec.builder()
      .templateName("hiveserver2_vectorized_input_format_excludes")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_input_format_excludes")
      .supportedVersions("hive.vectorized.input.format.excludes")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat")
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.use.checked.expressions and is true by default.
   */
  public static final BooleanParamSpec HS2_VECTORIZED_USE_CHECKED_EXPRESSIONS = BooleanParamSpec.builder()
      .templateName("hiveserver2_vectorized_use_checked_expressions")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_use_checked_expressions")
      .supportedVersions("hive.vectorized.use.checked.expressions")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.adaptor.usage.mode. The value must be none, chosen or all, with chosen
   * as the default.
   */
  public static final StringEnumParamSpec HS2_VECTORIZED_ADAPTER_USAGE_MODE = StringEnumParamSpec.builder()
      .templateName("hiveserver2_vectorized_adapter_usage_mode")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_adapter_usage_mode")
      .supportedVersions("hive.vectorized.adaptor.usage.mode")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("chosen")
      .validValues(ImmutableSet.of("none", "chosen", "all"))
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.vectorized.use.vector.serde.deserialize and is false by default.
   */
  public static final BooleanParamSpec HS2_VECTORIZED_USE_VECTOR_SERDE_DESERIALZE = BooleanParamSpec.builder()
      .templateName("hiveserver2_vectorized_use_vector_serde_deserialze")
      .i18nKeyPrefix("config.hive.hiveserver2_vectorized_use_vector_serde_deserialze")
      .supportedVersions("hive.vectorized.use.vector.serde.deserialize")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.server2.tez.sessions.per.default.queue within the CDH 7 range. It is 1 by default
   * and must be at least 1.
   */
  public static final NumericParamSpec HS2_TEZ_SESSIONS_PER_DEFAULT_QUEUE = NumericParamSpec.builder()
      .templateName("hiveserver2_tez_sessions_per_default_queue")
      .i18nKeyPrefix("config.hive.hiveserver2_tez_sessions_per_default_queue")
      .supportedVersions("hive.server2.tez.sessions.per.default.queue", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(1L)
      .min(1L)
      .build();

  /**
   * Maps to hive.merge.mapfiles and is true by default.
   */
  public static final BooleanParamSpec HS2_MERGE_MAPFILES = BooleanParamSpec.builder()
      .templateName("hiveserver2_merge_mapfiles")
      .i18nKeyPrefix("config.hive.hiveserver2_merge_mapfiles")
      .supportedVersions("hive.merge.mapfiles")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.merge.mapredfiles and is false by default, unlike the map-file and Spark-file
   * merges.
   */
  public static final BooleanParamSpec HS2_MERGE_MAPREDFILES = BooleanParamSpec.builder()
      .templateName("hiveserver2_merge_mapredfiles")
      .i18nKeyPrefix("config.hive.hiveserver2_merge_mapredfiles")
      .supportedVersions("hive.merge.mapredfiles")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.merge.sparkfiles and is true by default.
   */
  public static final BooleanParamSpec HS2_MERGE_SPARKFILES = BooleanParamSpec.builder()
      .templateName("hiveserver2_merge_sparkfiles")
      .i18nKeyPrefix("config.hive.hiveserver2_merge_sparkfiles")
      .supportedVersions("hive.merge.sparkfiles")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.merge.smallfiles.avgsize. The default of 16777216 bytes is 16 MiB, and zero is
   * accepted.
   */
  public static final NumericParamSpec HS2_MERGE_SMALLFILES_AVGSIZE = NumericParamSpec.builder()
      .templateName("hiveserver2_merge_smallfiles_avgsize")
      .i18nKeyPrefix("config.hive.hiveserver2_merge_smallfiles_avgsize")
      .supportedVersions("hive.merge.smallfiles.avgsize")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(16777216L)
      .min(0L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Maps to hive.merge.size.per.task. The default of 268435456 bytes is 256 MiB, sixteen times the
   * small-file average.
   */
  public static final NumericParamSpec HS2_MERGE_SIZE_PER_TASK = NumericParamSpec.builder()
      .templateName("hiveserver2_merge_size_per_task")
      .i18nKeyPrefix("config.hive.hiveserver2_merge_size_per_task")
      .supportedVersions("hive.merge.size.per.task")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(268435456L)
      .min(0L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Maps to hive.cbo.enable and is true by default.
   */
  public static final BooleanParamSpec HS2_ENABLE_CBO = BooleanParamSpec.builder()
      .templateName("hiveserver2_enable_cbo")
      .i18nKeyPrefix("config.hive.hiveserver2_enable_cbo")
      .supportedVersions("hive.cbo.enable")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.fetch.task.conversion. The value must be none, minimal or more, with minimal as
   * the default; the template name starts with hs_.
   */
  public static final StringEnumParamSpec HS_FETCH_TASK_CONVERSION = StringEnumParamSpec.builder()
      .templateName("hs_fetch_task_conversion")
      .i18nKeyPrefix("config.hive.hs_fetch_task_conversion")
      .supportedVersions("hive.fetch.task.conversion")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("minimal")
      .validValues(ImmutableSet.of("none", "minimal", "more"))
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.fetch.task.conversion.threshold in bytes. The default of 268435456 bytes is 256
   * MiB.
   */
  public static final NumericParamSpec HS_FETCH_TASK_CONVERSION_THRESHOLD = NumericParamSpec.builder()
      .templateName("hs_fetch_task_conversion_threshold")
      .i18nKeyPrefix("config.hive.hs_fetch_task_conversion_threshold")
      .supportedVersions("hive.fetch.task.conversion.threshold")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(268435456L)
      .units(ParamUnits.BYTES)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.limit.pushdown.memory.usage, a fraction in 0..1 with 0.1 as the default.
   */
  public static final DoubleParamSpec HS2_LIMIT_PUSHDOWN_MEMORY_USAGE = DoubleParamSpec.builder()
      .templateName("hiveserver2_limit_pushdown_memory_usage")
      .i18nKeyPrefix("config.hive.hiveserver2_limit_pushdown_memory_usage")
      .supportedVersions("hive.limit.pushdown.memory.usage")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(0.1d)
      .min(0d)
      .max(1d)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.optimize.reducededuplication and is true by default.
   */
  public static final BooleanParamSpec HS2_OPTIMIZE_REDUCEDEDUPLICATION = BooleanParamSpec.builder()
      .templateName("hiveserver2_optimize_reducededuplication")
      .i18nKeyPrefix("config.hive.hiveserver2_optimize_reducededuplication")
      .supportedVersions("hive.optimize.reducededuplication")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.optimize.reducededuplication.min.reducer. It is 4 by default and must be at least
   * 1.
   */
  public static final NumericParamSpec HS2_OPTIMIZE_REDUCEDEDUPLICATION_MIN_REDUCER = NumericParamSpec.builder()
      .templateName("hiveserver2_optimize_reducededuplication_min_reducer")
      .i18nKeyPrefix("config.hive.hiveserver2_optimize_reducededuplication_min_reducer")
      .supportedVersions("hive.optimize.reducededuplication.min.reducer")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(4L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.map.aggr and is true by default.
   */
  public static final BooleanParamSpec HS2_MAP_AGGR = BooleanParamSpec.builder()
      .templateName("hiveserver2_map_aggr")
      .i18nKeyPrefix("config.hive.hiveserver2_map_aggr")
      .supportedVersions("hive.map.aggr")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.map.aggr.hash.percentmemory as a fraction in 0..1. The default 0.5 is one half.
   */
  public static final DoubleParamSpec HS2_MAP_AGGR_HASH_MEMORY_RATIO = DoubleParamSpec.builder()
      .templateName("hiveserver2_map_aggr_hash_memory_ratio")
      .i18nKeyPrefix("config.hive.hiveserver2_map_aggr_hash_memory_ratio")
      .supportedVersions("hive.map.aggr.hash.percentmemory")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(0.5d)
      .min(0d)
      .max(1d)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.exec.dynamic.partition and is emitted only to HiveServer2; it is listed in
   * HS2_PARAMS despite its HIVE_ prefix.
   */
  public static final BooleanParamSpec HIVE_EXEC_DYNAMIC_PARTITION = BooleanParamSpec.builder()
      .templateName("hive_exec_dynamic_partition")
      .i18nKeyPrefix("config.hive.hive_exec_dynamic_partition")
      .supportedVersions("hive.exec.dynamic.partition")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.optimize.sort.dynamic.partition and is false by default.
   */
  public static final BooleanParamSpec HS2_OPTIMIZE_SORT_DYNAMIC_PARTITION = BooleanParamSpec.builder()
      .templateName("hiveserver2_optimize_sort_dynamic_partition")
      .i18nKeyPrefix("config.hive.hiveserver2_optimize_sort_dynamic_partition")
      .supportedVersions("hive.optimize.sort.dynamic.partition")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.stats.fetch.column.stats and is true by default.
   */
  public static final BooleanParamSpec HS2_STATS_FETCH_COLUMN_STATS = BooleanParamSpec.builder()
      .templateName("hiveserver2_stats_fetch_column_stats")
      .i18nKeyPrefix("config.hive.hiveserver2_stats_fetch_column_stats")
      .supportedVersions("hive.stats.fetch.column.stats")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.driver.parallel.compilation and is false by default. The CDH 7 global limit below
   * pairs with it.
   */
  public static final BooleanParamSpec HS2_PARALLEL_COMPILATION_ENABLED = BooleanParamSpec.builder()
      .templateName("hiveserver2_parallel_compilation_enabled")
      .i18nKeyPrefix("config.hive.hiveserver2_parallel_compilation_enabled")
      .supportedVersions("hive.driver.parallel.compilation")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.driver.parallel.compilation.global.limit within the CDH 7 range. It is 3 by
   * default, and -1 is the lowest accepted value.
   */
  public static final NumericParamSpec HS2_PARALLEL_COMPILATION_GLOBAL_LIMIT = NumericParamSpec.builder()
      .templateName("hiveserver2_parallel_compilation_global_limit")
      .i18nKeyPrefix("config.hive.hiveserver2_parallel_compilation_global_limit")
      .supportedVersions("hive.driver.parallel.compilation.global.limit", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(3L)
      .min(-1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.server2.job.credential.provider.path. It is a plain string with no default, and
   * HS2_JOB_CREDSTORE_PASSWORD holds its password.
   */
  public static final StringParamSpec HS2_JOB_CREDSTORE_LOCATION = StringParamSpec.builder()
      .templateName("hiveserver2_job_credstore_location")
      .i18nKeyPrefix("config.hive.hiveserver2_job_credstore_location")
      .supportedVersions("hive.server2.job.credential.provider.path")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /** Password of the credential store that HiveServer2 hands to the jobs it launches. */
  public static final PasswordParamSpec HS2_JOB_CREDSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("hiveserver2_job_credstore_password")
      .i18nKeyPrefix("config.hive.hiveserver2_job_credstore_password")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.mv.files.thread. It is 15 by default, and zero is accepted.
   */
  public static final NumericParamSpec HS2_MOVE_FILES_THREAD_COUNT = NumericParamSpec.builder()
      .templateName("hiveserver2_move_files_thread_count")
      .i18nKeyPrefix("config.hive.hiveserver2_move_files_thread_count")
      .supportedVersions("hive.mv.files.thread")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(15L)
      .min(0L)
      .build();

  /**
   * Maps to hive.blobstore.use.blobstore.as.scratchdir and is false by default.
   */
  public static final BooleanParamSpec HS2_BLOBSTORE_USE_BLOBSTORE_AS_SCRATCHDIR = BooleanParamSpec.builder()
      .templateName("hiveserver2_blobstore_use_blobstore_as_scratchdir")
      .i18nKeyPrefix("config.hive.hiveserver2_blobstore_use_blobstore_as_scratchdir")
      .supportedVersions("hive.blobstore.use.blobstore.as.scratchdir")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.load.dynamic.partitions.thread. It is 15 by default and must be at least 1.
   */
  public static final NumericParamSpec HS2_LOAD_DYNAMIC_PARTITIONS_THREAD_COUNT = NumericParamSpec.builder()
      .templateName("hiveserver2_load_dynamic_partitions_thread_count")
      .i18nKeyPrefix("config.hive.hiveserver2_load_dynamic_partitions_thread_count")
      .supportedVersions("hive.load.dynamic.partitions.thread")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(15L)
      .min(1L)
      .build();

  /**
   * Maps to hive.exec.input.listing.max.threads. It is 15 by default, and zero is accepted.
   */
  public static final NumericParamSpec HS2_INPUT_LISTING_MAX_THREADS = NumericParamSpec.builder()
      .templateName("hiveserver2_input_listing_max_threads")
      .i18nKeyPrefix("config.hive.hiveserver2_input_listing_max_threads")
      .supportedVersions("hive.exec.input.listing.max.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(15L)
      .min(0L)
      .build();

  /**
   * Maps to hive.msck.repair.batch.size. Zero is both the default and the minimum.
   */
  public static final NumericParamSpec HS2_MSCK_REPAIR_BATCH_SIZE = NumericParamSpec.builder()
      .templateName("hiveserver2_msck_repair_batch_size")
      .i18nKeyPrefix("config.hive.hiveserver2_msck_repair_batch_size")
      .supportedVersions("hive.msck.repair.batch.size")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(0L)
      .min(0L)
      .build();

  /**
   * Maps to hive.spark.dynamic.partition.pruning.map.join.only and is false by default.
   */
  public static final BooleanParamSpec HS2_DYNAMIC_PARTITION_PRUNING_MAP_JOIN_ONLY = BooleanParamSpec.builder()
      .templateName("hiveserver2_dynamic_partition_pruning_map_join_only")
      .i18nKeyPrefix("config.hive.hiveserver2_dynamic_partition_pruning_map_join_only")
      .supportedVersions("hive.spark.dynamic.partition.pruning.map.join.only")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * Maps to hive.lock.query.string.max.length. It is 10000 by default, and zero is accepted.
   */
  public static final NumericParamSpec HS2_LOCK_QUERY_STRING_MAX_LENGTH = NumericParamSpec.builder()
      .templateName("hiveserver2_lock_query_string_max_length")
      .i18nKeyPrefix("config.hive.hiveserver2_lock_query_string_max_length")
      .supportedVersions("hive.lock.query.string.max.length")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(10000L)
      .min(0L)
      .build();

  /**
   * Maps to hive.strict.checks.orderby.no.limit and is false by default.
   */
  public static final BooleanParamSpec HS2_RESTRICT_ORDERBY_WITH_NO_LIMIT = BooleanParamSpec.builder()
      .templateName("hiveserver2_restrict_orderby_with_no_limit")
      .i18nKeyPrefix("config.hive.hiveserver2_restrict_orderby_with_no_limit")
      .supportedVersions("hive.strict.checks.orderby.no.limit")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.strict.checks.no.partition.filter and is false by default.
   */
  public static final BooleanParamSpec HS2_RESTRICT_PARTITIONED_SCANS_NO_FILTER = BooleanParamSpec.builder()
      .templateName("hiveserver2_restrict_partitioned_scans_no_filter")
      .i18nKeyPrefix("config.hive.hiveserver2_restrict_partitioned_scans_no_filter")
      .supportedVersions("hive.strict.checks.no.partition.filter")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.strict.checks.type.safety and is true by default.
   */
  public static final BooleanParamSpec HS2_RESTRICT_UNSAFE_COMPARISON = BooleanParamSpec.builder()
      .templateName("hiveserver2_restrict_unsafe_comparison")
      .i18nKeyPrefix("config.hive.hiveserver2_restrict_unsafe_comparison")
      .supportedVersions("hive.strict.checks.type.safety")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.strict.checks.cartesian.product and is false by default.
   */
  public static final BooleanParamSpec HS2_RESTRICT_CROSS_JOINS = BooleanParamSpec.builder()
      .templateName("hiveserver2_restrict_cross_joins")
      .i18nKeyPrefix("config.hive.hiveserver2_restrict_cross_joins")
      .supportedVersions("hive.strict.checks.cartesian.product")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(false)
      .build();

  /**
   * Maps to hive.strict.checks.bucketing and is true by default. Of the five strict checks, only
   * type safety and bucketing default to true.
   */
  public static final BooleanParamSpec HS2_RESTRICT_LOAD_BUCKETED_TABLE = BooleanParamSpec.builder()
      .templateName("hiveserver2_restrict_load_bucketed_table")
      .i18nKeyPrefix("config.hive.hiveserver2_restrict_load_bucketed_table")
      .supportedVersions("hive.strict.checks.bucketing")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to hive.server2.transport.mode for HiveServer2 and the gateway. The value must be binary,
   * http or all, with binary as the default.
   */
  public static final StringEnumParamSpec HS2_TRANSPORT_MODE = StringEnumParamSpec.builder()
      .templateName("hiveserver2_transport_mode")
      .i18nKeyPrefix("config.hive.hiveserver2_transport_mode")
      .supportedVersions("hive.server2.transport.mode")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)
      .defaultValue("binary")
      .validValues(ImmutableSet.of("binary", "http", "all"))
      .build();

  /**
   * Maps to hive.server2.allow.user.substitution and is true by default; it is shown in the
   * security group.
   */
  public static final BooleanParamSpec HS2_ALLOW_USER_SUBSTITUTION = BooleanParamSpec.builder()
      .templateName("hiveserver2_allow_user_substitution")
      .i18nKeyPrefix("config.hive.hiveserver2_allow_user_substitution")
      .supportedVersions("hive.server2.allow.user.substitution")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Maps to hive.orc.compute.splits.num.threads. It is 10 by default and must be at least 1.
   */
  public static final NumericParamSpec HS2_ORC_COMPUTE_SPLITS_NUM_THREADS = NumericParamSpec.builder()
      .templateName("hiveserver2_orc_compute_splits_num_threads")
      .i18nKeyPrefix("config.hive.hiveserver2_orc_compute_splits_num_threads")
      .supportedVersions("hive.orc.compute.splits.num.threads")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(10L)
      .min(1L)
      .build();

  /**
   * Maps to spark.executor.memory in bytes. The default of 268435456 bytes is 256 MiB, and the
   * minimum of 33554432 bytes is 32 MiB.
   */
  public static final NumericParamSpec HS2_SPARK_EXECUTOR_MEMORY = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_executor_memory")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_executor_memory")
      .supportedVersions("spark.executor.memory")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(268435456L)
      .min(33554432L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Maps to spark.yarn.executor.memoryOverhead in megabytes, not bytes as executor memory is. It
   * is 26 MB by default.
   */
  public static final NumericParamSpec HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_yarn_executor_memory_overhead")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_yarn_executor_memory_overhead")
      .supportedVersions("spark.yarn.executor.memoryOverhead")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(26L)
      .min(0L)
      .units(ParamUnits.MEGABYTES)
      .build();

  /**
   * Maps to spark.driver.memory, with the same 256 MiB default and 32 MiB minimum as executor
   * memory.
   */
  public static final NumericParamSpec HS2_SPARK_DRIVER_MEMORY = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_driver_memory")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_driver_memory")
      .supportedVersions("spark.driver.memory")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(268435456L)
      .min(33554432L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Maps to spark.yarn.driver.memoryOverhead in megabytes, 26 by default, matching the executor
   * overhead.
   */
  public static final NumericParamSpec HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_yarn_driver_memory_overhead")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_yarn_driver_memory_overhead")
      .supportedVersions("spark.yarn.driver.memoryOverhead")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(26L)
      .min(0L)
      .units(ParamUnits.MEGABYTES)
      .build();

  /**
   * Maps to spark.executor.cores. It is 1 by default and must be at least 1.
   */
  public static final NumericParamSpec HS2_SPARK_EXECUTOR_CORES = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_executor_cores")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_executor_cores")
      .supportedVersions("spark.executor.cores")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(1L)
      .min(1L)
      .build();

  /**
   * Maps to spark.executor.instances. It must be at least 1 but has no default, unlike the other
   * Spark counts here.
   */
  public static final NumericParamSpec HS2_SPARK_EXECUTOR_INSTANCES = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_executor_instances")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_executor_instances")
      .supportedVersions("spark.executor.instances")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .min(1L)
      .build();

  /**
   * Maps to spark.dynamicAllocation.enabled and is true by default.
   */
  public static final BooleanParamSpec HS2_SPARK_DYNAMIC_ALLOCATION_ENABLED = BooleanParamSpec.builder()
      .templateName("hiveserver2_spark_dynamic_allocation_enabled")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_dynamic_allocation_enabled")
      .supportedVersions("spark.dynamicAllocation.enabled")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(true)
      .build();

  /**
   * Maps to spark.dynamicAllocation.initialExecutors. It is 1 by default, and zero is accepted.
   */
  public static final NumericParamSpec HS2_SPARK_DYNAMIC_ALLOCATION_INITIAL_EXECUTORS = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_dynamic_allocation_initial_executors")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_dynamic_allocation_initial_executors")
      .supportedVersions("spark.dynamicAllocation.initialExecutors")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(1L)
      .min(0L)
      .build();

  /**
   * Maps to spark.dynamicAllocation.minExecutors. It is 1 by default, and zero is accepted.
   */
  public static final NumericParamSpec HS2_SPARK_DYNAMIC_ALLOCATION_MIN_EXECUTORS = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_dynamic_allocation_min_executors")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_dynamic_allocation_min_executors")
      .supportedVersions("spark.dynamicAllocation.minExecutors")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(1L)
      .min(0L)
      .build();

  /**
   * Maps to spark.dynamicAllocation.maxExecutors. The default 2147483647 equals Integer.MAX_VALUE.
   */
  public static final NumericParamSpec HS2_SPARK_DYNAMIC_ALLOCATION_MAX_EXECUTORS = NumericParamSpec.builder()
      .templateName("hiveserver2_spark_dynamic_allocation_max_executors")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_dynamic_allocation_max_executors")
      .supportedVersions("spark.dynamicAllocation.maxExecutors")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue(2147483647L)
      .min(1L)
      .build();

  /**
   * Maps to hive.spark.client.rpc.server.address, with no default set here.
   */
  public static final StringParamSpec HS2_SPARK_RPC_SERVER_ADDRESS = StringParamSpec.builder()
      .templateName("hiveserver2_spark_rpc_server_address")
      .i18nKeyPrefix("config.hive.hiveserver2_spark_rpc_server_address")
      .supportedVersions("hive.spark.client.rpc.server.address")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .build();

  /**
   * Maps to hive.execution.engine. The value must be mr or spark, with mr as the default.
   */
  public static final StringEnumParamSpec HS2_EXECUTION_ENGINE = StringEnumParamSpec.builder()
      .templateName("hiveserver2_execution_engine")
      .i18nKeyPrefix("config.hive.hiveserver2_execution_engine")
      .supportedVersions("hive.execution.engine")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .defaultValue("mr")
      .validValues(ImmutableSet.of("mr", "spark"))
      .build();

  /**
   * HiveServer2's own copy of the metrics sample file location, sharing its template name with the
   * metastore copy.
   */
  public static final PathParamSpec HS2_METRICS_SAMPLE_FILE_LOCATION =
      generateMetricsSampleFileLocationParamSpec(HiveServiceHandler.RoleNames.HIVESERVER2);

  /**
   * HiveServer2's metrics switch. The generator maps this role type to
   * hive.server2.metrics.enabled.
   */
  public static final BooleanParamSpec HS2_METRICS_ENABLED =
      generateMetricsEnabledParamSpec(HiveServiceHandler.RoleNames.HIVESERVER2);

  /**
   * Role-level hive-site.xml safety valve for HiveServer2 only.
   */
  public static final ParamSpec<String> HS2_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.HIVESERVER2, "hive_hs2_config_safety_valve", "hive-site.xml");

  /**
   * Role-level core-site.xml safety valve for HiveServer2 only.
   */
  public static final ParamSpec<String> HS2_CORE_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.HIVESERVER2, "hiveserver2_core_site_safety_valve", "core-site.xml");

  /**
   * Optional fair scheduler safety valve for HiveServer2, built as an FSParamSpec marked as a
   * safety valve.
   */
  public static final FSParamSpec HS2_FAIR_SCHEDULER_SAFETY_VALVE = FSParamSpec.builder()
      .templateName("hiveserver2_fair_scheduler_safety_valve")
      .i18nKeyPrefix("config.hive.hiveserver2_fair_scheduler_safety_valve")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
      .required(false)
      .safetyValve(true)
      .build();

  /**
   * WebHCat port written to templeton.port, required and 50111 by default.
   */
  public static final PortNumberParamSpec WEBHCAT_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("webhcat_port")
      .i18nKeyPrefix("config.hive.webhcat_port")
      .supportedVersions("templeton.port")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.WEBHCAT)
      .defaultValue(50111L)
      .required(true)
      .build();

  /**
   * WebHCat log directory, /var/log/hcatalog with mode 0775, under its own template
   * hcatalog_log_dir.
   */
  public static final PathParamSpec WEBHCAT_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("WebHCat Server", "hcatalog_log_dir", "/var/log/hcatalog", 0775);

  /**
   * The default heap is 256L * 1024 * 1024 = 268435456 bytes (256 MiB).
   */
  public static final MemoryParamSpec WEBHCAT_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
      "WebHCat Server", "hive_webhcat_java_heapsize", 256L * 1024 * 1024);

  /**
   * Extra WebHCat JVM options, with the same per-release defaults from JAVA_OPTS_DEFAULT.
   */
  public static final StringParamSpec WEBHCAT_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "WebHCat Server", "hive_webhcat_java_opts", JAVA_OPTS_DEFAULT);

  /** Secret that WebHCat signs its tokens with; generated when the role is created. */
  public static final PasswordParamSpec WEBHCAT_SECRET_KEY = PasswordParamSpec.builder()
      .templateName("webhcat_secret_key")
      .i18nKeyPrefix("config.hive.webhcat_secret_key")
      .supportedVersions("templeton.hadoop.secret")
      .roleTypesToEmitFor(HiveServiceHandler.RoleNames.WEBHCAT)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Role-level webhcat-site.xml safety valve for WebHCat only.
   */
  public static final ParamSpec<String> WEBHCAT_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.WEBHCAT, "hive_webhcat_config_safety_valve", "webhcat-site.xml");

  /**
   * Role-level hive-site.xml safety valve for WebHCat only.
   */
  public static final ParamSpec<String> WEBHCAT_HIVE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.WEBHCAT, "hive_webhcat_hive_config_safety_valve", "hive-site.xml");

  /**
   * Role-level core-site.xml safety valve for WebHCat only.
   */
  public static final ParamSpec<String> WEBHCAT_CORE_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      HiveServiceHandler.RoleNames.WEBHCAT, "hive_webhcat_core_site_safety_valve", "core-site.xml");

  /**
   * Client configuration priority from the shared factory, set to 90.
   */
  public static final NumericParamSpec HIVE_CLIENT_CONFIG_PRIORITY = CommonParamSpecs.clientConfigPriority(90L);

  /**
   * Client configuration root, /etc/hive.
   */
  public static final PathParamSpec HIVE_CLIENT_CONFIG_ROOT = CommonParamSpecs.clientConfigRoot("/etc/hive");

  /**
   * Client hive-site.xml safety valve, applied to the gateway role types of Hive, Hive on Tez and
   * Hive LLAP through ALL_GATEWAY.
   */
  public static final ParamSpec<String> HIVE_CLIENT_CONFIG_SAFETY_VALVE = CommonParamSpecs.clientSafetyValve(
      "Hive", "hive_client_config_safety_valve", "hive-site.xml", ALL_GATEWAY);

  /**
   * Client hive-env.sh safety valve for the same three gateway role types.
   */
  public static final EnvironmentParamSpec HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE = CommonParamSpecs.clientEnvSafetyValve(
      HUMANIZED_SERVICE_NAME, "hive-env.sh", "hive_client_env_safety_valve", ALL_GATEWAY);

  /**
   * The default client heap is 2L * 1024 * 1024 * 1024 = 2147483648 bytes (2 GiB). That is one
   * more than Integer.MAX_VALUE, so the long literal is needed.
   */
  public static final MemoryParamSpec HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE = CommonParamSpecs.clientJavaHeapSizeParamSpec(
      "hive_client_java_heapsize", 2L * 1024 * 1024 * 1024, ALL_GATEWAY);

  /**
   * Client JVM options. -Xms2147483648 equals the 2 GiB client heap default above, followed by the
   * CMS flags and the IPv4 stack preference.
   */
  public static final StringParamSpec HIVE_CLIENT_CONFIG_JAVA_OPTS = CommonParamSpecs.clientJavaAdditionalOptions(
      "hive_client_java_opts", "-Xms2147483648 -XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70"
          + " -XX:+CMSParallelRemarkEnabled -Djava.net.preferIPv4Stack=true", ALL_GATEWAY);

  /** The service-wide parameters of Hive. */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(DFS_CONNECTOR)
      .add(MAPREDUCE_YARN)
      .add(ZOOKEEPER)
      .add(HBASE)
      .add(SPARK_ON_YARN)
      .add(KUDU)
      .add(SENTRY)
      .add(RANGER)
      .add(ATLAS)
      .add(HIVE_KERBEROS_PRINC)
      .add(HIVE_PROCESS_USER_NAME)
      .add(HIVE_PROCESS_GROUP_NAME)
      .add(HIVE_AUX_JARS_PATH_DIR)
      .add(HIVE_BYPASS_METASTORE_SERVER)
      .add(HIVE_SET_UGI)
      .add(HIVE_REDUCE_TASKS)
      .add(HIVE_BYTES_PER_REDUCER)
      .add(HIVE_MAX_REDUCERS)
      .add(HIVE_EXEC_COPYFILE_MAXSIZE)
      .add(HIVE_CLIENT_METASTORE_CONNECTION_RETRIES)
      .add(HIVE_CLIENT_METASTORE_CONNECTION_TIMEOUT)
      .add(HIVE_WAREHOUSE_DIRECTORY)
      .add(HIVE_WAREHOUSE_EXTERNAL_DIRECTORY)
      .add(HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS)
      .add(HIVE_REPL_CM_ENABLED)
      .add(HIVE_REPL_CM_ROOTDIR)
      .add(HIVE_REPL_REPLICA_FUNCTIONS_ROOT_DIR)
      .add(HIVE_PROXY_GROUPS)
      .add(HIVE_FIRE_EVENTS_FOR_DML)
      .add(HIVE_DEFAULT_FILEFORMAT)
      .add(HIVE_DEFAULT_FILEFORMAT_MANAGED)
      .add(HIVE_TXN_MANAGER)
      .add(HIVE_TXN_TIMEOUT)
      .add(HIVE_TXN_MAX_OPEN_BATCH)
      .add(HIVE_TXN_STRICT_LOCKING_MODE)
      .add(HIVE_COMPACTOR_WORKER_THREADS)
      .add(HIVE_COMPACTOR_INITIATOR_ON)
      .add(HIVE_COMPACTOR_ABORTEDTXN_THRESHOLD)
      .add(HIVE_METASTORE_RUNWORKER_IN)
      .add(HIVE_CREATE_AS_INSERT_ONLY)
      .add(HIVE_CREATE_AS_ACID)
      .add(HIVE_SUPPORT_CONCURRENCY)
      .add(HIVE_HOOK_PROTO_BASE_DIRECTORY)
      .add(HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS)
      .add(HIVE_ASYNC_LOG_ENABLED)
      .add(HIVE_ZOOKEEPER_SSL_ENABLE)
      .add(HIVE_ZOOKEEPER_KEYSTORE_LOCATION)
      .add(HIVE_ZOOKEEPER_KEYSTORE_PASSWORD)
      .add(HIVE_ZOOKEEPER_TRUSTSTORE_LOCATION)
      .add(HIVE_ZOOKEEPER_TRUSTSTORE_PASSWORD)
      .add(ENABLE_HIVE_ON_SPARK)
      .add(HIVE_METASTORE_DATABASE_TYPE)
      .add(HIVE_METASTORE_DATABASE_HOST)
      .add(HIVE_METASTORE_DATABASE_PORT)
      .add(HIVE_METASTORE_DATABASE_NAME)
      .add(HIVE_METASTORE_DATABASE_USER)
      .add(HIVE_METASTORE_DATABASE_PASSWORD)
      .add(HIVE_METASTORE_DATABASE_JDBC_OVERRIDE)
      .add(HIVE_METASTORE_DERBY_PATH)
      .add(HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL)
      .add(HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_FILE_JKS)
      .add(HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_PASSWORD_JKS)
      .add(HIVE_METASTORE_DATABASE_AUTO_CREATE_SCHEMA)
      .add(HIVE_METASTORE_DATABASE_DATANUCLEUS_METADATA_VALIDATION)
      .add(HIVE_METASTORE_DATABASE_SCHEMA_VERIFICATION)
      .add(HIVE_METASTORE_DATABASE_TRY_DIRECT_SQL)
      .add(HIVE_METASTORE_DELEGATION_TOKEN_STORE)
      .add(SENTRY_ENABLED)
      .add(SENTRY_PROVIDER)
      .add(SENTRY_PROVIDER_RESOURCE)
      .add(SENTRY_SERVER)
      .add(SENTRY_ALLOW_URI_DBPOLICYFILE)
      .add(SENTRY_HMS_USERS)
      .add(SENTRY_HDFS_SYNC_METASTORE_CACHE_INIT_THREADS)
      .add(SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_MAX_NUM)
      .add(SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_WAIT_DURATION_MILLIS)
      .add(SENTRY_HDFS_SYNC_METASTORE_CACHE_FAIL_ON_PARTIAL_UPDATE)
      .add(SENTRY_HDFS_SYNC_METASTORE_CACHE_PARTITIONS_PER_RPC)
      .add(SENTRY_HDFS_SYNC_METASTORE_CACHE_TABLES_PER_RPC)
      .add(SENTRY_SAFETY_VALVE)
      .add(HS2_ENABLE_SSL)
      .add(HS2_KEYSTORE_PATH)
      .add(HS2_KEYSTORE_PASSWORD)
      .add(HS2_TRUSTSTORE_FILE)
      .add(HS2_TRUSTSTORE_PASSWORD)
      .add(HS2_ENABLE_LDAP_AUTH)
      .add(HS2_LDAP_URI)
      .add(HS2_LDAP_DOMAIN)
      .add(HS2_LDAP_BASEDN)
      .add(HS2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY)
      .add(HIVE_METASTORE_ENABLE_LDAP_AUTH)
      .add(HIVE_METASTORE_LDAP_URI)
      .add(HIVE_METASTORE_LDAP_DOMAIN)
      .add(HIVE_METASTORE_LDAP_BASEDN)
      .add(NAVIGATOR_COLLECTION_ENABLED)
      .add(NAVIGATOR_EVENT_FILTER)
      .add(NAVIGATOR_EVENT_TRACKER)
      .add(NAVIGATOR_QUEUE_POLICY)
      .add(NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE)
      .add(NAVIGATOR_LINEAGE_COLLECTION_ENABLED)
      .add(NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE)
      .add(HIVE_AUDIT_LOG_DIR)
      .add(HIVE_MAX_AUDIT_LOG_FILE_SIZE)
      .add(HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP)
      .add(HIVE_LINEAGE_LOG_DIR)
      .add(HIVE_MAX_LINEAGE_LOG_SIZE)
      .add(RANGER_POLICY_CACHE_DIR)
      .add(RANGER_AUDIT_HDFS_PATH)
      .add(RANGER_AUDIT_HDFS_SPOOL)
      .add(RANGER_AUDIT_SOLR_SPOOL)
      .add(RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
      .add(RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
      .add(RANGER_AUDIT_SAFETY_VALVE)
      .add(RANGER_SECURITY_SAFETY_VALVE)
      .add(RANGER_POLICY_MGR_SSL_SAFETY_VALVE)
      .add(RANGER_RMS_PROXY_HOSTS)
      .add(ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE)
      .add(HIVE_SAFETY_VALVE)
      .add(HIVE_CORE_SITE_SAFETY_VALVE)
      .add(HIVE_REPLICATION_SAFETY_VALVE)
      .add(HIVE_REPLICATION_ENV_SAFETY_VALVE)
      .build();

  /** The parameters of the Hive Metastore Server role. */
  public static final Set<ParamSpec<?>> HIVE_METASTORE_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(HIVE_METASTORE_PORT)
      .add(HIVE_METASTORE_JAVA_HEAPSIZE)
      .add(HIVE_METASTORE_JAVA_OPTS)
      .add(HIVE_METASTORE_LOG_DIR)
      .add(HIVE_METASTORE_MIN_THREADS)
      .add(HIVE_METASTORE_MAX_THREADS)
      .add(HIVE_METASTORE_MAX_MESSAGE_SIZE)
      .add(HIVE_ENABLE_DB_NOTIFICATION)
      .add(HIVE_DB_NOTIFICATION_TTL)
      .add(HIVE_METASTORE_FS_HANDLER_THREADS_COUNT)
      .add(HIVE_METASTORE_HOUSEKEEPING_THREADS_ON)
      .add(HIVE_METASTORE_SERVER_FILTER_HOOK_ENABLED)
      .add(HIVE_METASTORE_SERVER_FILTER_HOOK_CLASS)
      .add(HIVE_METASTORE_SAFETY_VALVE)
      .add(HIVE_METASTORE_CORE_SITE_SAFETY_VALVE)
      .add(METASTORE_METRICS_SAMPLE_FILE_LOCATION)
      .add(METASTORE_METRICS_ENABLED)
      .add(HIVE_METRICS_SAMPLE_LOGGING_FREQUENCY)
      .build();

  /** The parameters of the HiveServer2 role. */
  public static final Set<ParamSpec<?>> HS2_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(HS2_PORT)
      .add(HS2_IMPERSONATE_USER)
      .add(HS2_WEBUI_PORT)
      .add(HS2_WEBUI_BIND_WILDCARD)
      .add(HS2_WEBUI_MAX_THREADS)
      .add(HS2_WEBUI_ENABLE_SSL)
      .add(HS2_WEBUI_KEYSTORE_PATH)
      .add(HS2_WEBUI_KEYSTORE_PASSWORD)
      .add(HS2_MIN_THREADS)
      .add(HS2_MAX_THREADS)
      .add(HS2_LOAD_BALANCER)
      .add(HS2_LOG_DIR)
      .add(HS2_JAVA_HEAPSIZE)
      .add(HS2_JAVA_OPTS)
      .add(HS2_OPERATIONS_LOG_ENABLE)
      .add(HS2_OPERATIONS_LOG_DIR)
      .add(HS2_EXEC_SCRATCH_DIR)
      .add(HS2_EXEC_LOCAL_SCRATCH_DIR)
      .add(HS2_DOWNLOADED_RESOURCES_DIR)
      .add(HS2_SESSION_CHECK_INTERVAL)
      .add(HS2_IDLE_OPERATION_TIMEOUT)
      .add(HS2_IDLE_SESSION_TIMEOUT)
      .add(HS2_IDLE_SESSION_TIMEOUT_CHECK_OPERATION)
      .add(HS2_ENABLE_EXPLAIN_OUPUT)
      .add(HS2_ENABLE_MAP_JOIN)
      .add(HS2_AUTO_CONVERT_JOIN_NOCONDITIONALTASK_SIZE)
      .add(HS2_OPTIMIZE_INDEX_FILTER)
      .add(HS2_OPTIMIZE_BUCKETMAPJOIN_SORTEDMERGE)
      .add(HS2_SMBJOIN_CACHE_ROWS)
      .add(HS2_COMPUTE_QUERY_USING_STATS)
      .add(HS2_VECTORIZED_ENABLED)
      .add(HS2_VECTORIZED_REDUCE_ENABLED)
      .add(HS2_VECTORIZED_GROUPBY_CHECKINTERVAL)
      .add(HS2_VECTORIZED_GROUPBY_FLUSH_RATIO)
      .add(HS2_VECTORIZED_INPUT_FORMAT_ENABLED)
      .add(HS2_VECTORIZED_INPUT_FORMAT_EXCLUDES)
      .add(HS2_VECTORIZED_USE_CHECKED_EXPRESSIONS)
      .add(HS2_VECTORIZED_ADAPTER_USAGE_MODE)
      .add(HS2_VECTORIZED_USE_VECTOR_SERDE_DESERIALZE)
      .add(HS2_TEZ_SESSIONS_PER_DEFAULT_QUEUE)
      .add(HS2_MERGE_MAPFILES)
      .add(HS2_MERGE_MAPREDFILES)
      .add(HS2_MERGE_SPARKFILES)
      .add(HS2_MERGE_SMALLFILES_AVGSIZE)
      .add(HS2_MERGE_SIZE_PER_TASK)
      .add(HS2_ENABLE_CBO)
      .add(HS_FETCH_TASK_CONVERSION)
      .add(HS_FETCH_TASK_CONVERSION_THRESHOLD)
      .add(HS2_LIMIT_PUSHDOWN_MEMORY_USAGE)
      .add(HS2_OPTIMIZE_REDUCEDEDUPLICATION)
      .add(HS2_OPTIMIZE_REDUCEDEDUPLICATION_MIN_REDUCER)
      .add(HS2_MAP_AGGR)
      .add(HS2_MAP_AGGR_HASH_MEMORY_RATIO)
      .add(HIVE_EXEC_DYNAMIC_PARTITION)
      .add(HS2_OPTIMIZE_SORT_DYNAMIC_PARTITION)
      .add(HS2_STATS_FETCH_COLUMN_STATS)
      .add(HS2_PARALLEL_COMPILATION_ENABLED)
      .add(HS2_PARALLEL_COMPILATION_GLOBAL_LIMIT)
      .add(HS2_JOB_CREDSTORE_LOCATION)
      .add(HS2_JOB_CREDSTORE_PASSWORD)
      .add(HS2_MOVE_FILES_THREAD_COUNT)
      .add(HS2_BLOBSTORE_USE_BLOBSTORE_AS_SCRATCHDIR)
      .add(HS2_LOAD_DYNAMIC_PARTITIONS_THREAD_COUNT)
      .add(HS2_INPUT_LISTING_MAX_THREADS)
      .add(HS2_MSCK_REPAIR_BATCH_SIZE)
      .add(HS2_DYNAMIC_PARTITION_PRUNING_MAP_JOIN_ONLY)
      .add(HS2_LOCK_QUERY_STRING_MAX_LENGTH)
      .add(HS2_RESTRICT_ORDERBY_WITH_NO_LIMIT)
      .add(HS2_RESTRICT_PARTITIONED_SCANS_NO_FILTER)
      .add(HS2_RESTRICT_UNSAFE_COMPARISON)
      .add(HS2_RESTRICT_CROSS_JOINS)
      .add(HS2_RESTRICT_LOAD_BUCKETED_TABLE)
      .add(HS2_TRANSPORT_MODE)
      .add(HS2_ALLOW_USER_SUBSTITUTION)
      .add(HS2_ORC_COMPUTE_SPLITS_NUM_THREADS)
      .add(HS2_SPARK_EXECUTOR_MEMORY)
      .add(HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD)
      .add(HS2_SPARK_DRIVER_MEMORY)
      .add(HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD)
      .add(HS2_SPARK_EXECUTOR_CORES)
      .add(HS2_SPARK_EXECUTOR_INSTANCES)
      .add(HS2_SPARK_DYNAMIC_ALLOCATION_ENABLED)
      .add(HS2_SPARK_DYNAMIC_ALLOCATION_INITIAL_EXECUTORS)
      .add(HS2_SPARK_DYNAMIC_ALLOCATION_MIN_EXECUTORS)
      .add(HS2_SPARK_DYNAMIC_ALLOCATION_MAX_EXECUTORS)
      .add(HS2_SPARK_RPC_SERVER_ADDRESS)
      .add(HS2_EXECUTION_ENGINE)
      .add(HS2_METRICS_SAMPLE_FILE_LOCATION)
      .add(HS2_METRICS_ENABLED)
      .add(HS2_SAFETY_VALVE)
      .add(HS2_CORE_SITE_SAFETY_VALVE)
      .add(HS2_FAIR_SCHEDULER_SAFETY_VALVE)
      .build();

  /** The parameters of the WebHCat Server role. */
  public static final Set<ParamSpec<?>> WEBHCAT_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(WEBHCAT_PORT)
      .add(WEBHCAT_LOG_DIR)
      .add(WEBHCAT_JAVA_HEAPSIZE)
      .add(WEBHCAT_JAVA_OPTS)
      .add(WEBHCAT_SECRET_KEY)
      .add(WEBHCAT_SAFETY_VALVE)
      .add(WEBHCAT_HIVE_SAFETY_VALVE)
      .add(WEBHCAT_CORE_SITE_SAFETY_VALVE)
      .build();

  /** The parameters of the Hive client configuration (gateway role). */
  public static final Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(HIVE_CLIENT_CONFIG_PRIORITY)
      .add(HIVE_CLIENT_CONFIG_ROOT)
      .add(HIVE_CLIENT_CONFIG_SAFETY_VALVE)
      .add(HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE)
      .add(HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE)
      .add(HIVE_CLIENT_CONFIG_JAVA_OPTS)
      .build();

  /** The database parameters that must be set when the metastore database is Derby. */
  public static final Set<ParamSpec<?>> PARAMS_REQUIRED_DERBY =
      ImmutableSet.<ParamSpec<?>>of(HIVE_METASTORE_DERBY_PATH);

  /** The database parameters that must be set for any other metastore database. */
  public static final Set<ParamSpec<?>> PARAMS_REQUIRED_NON_DERBY = ImmutableSet.<ParamSpec<?>>of(
      HIVE_METASTORE_DATABASE_HOST, HIVE_METASTORE_DATABASE_PORT, HIVE_METASTORE_DATABASE_NAME,
      HIVE_METASTORE_DATABASE_USER);

  /** The database parameters that must be set when a JDBC URL overrides host, port and name. */
  public static final Set<ParamSpec<?>> PARAMS_REQUIRED_NON_DERBY_JDBC =
      ImmutableSet.<ParamSpec<?>>of(HIVE_METASTORE_DATABASE_USER);
}
