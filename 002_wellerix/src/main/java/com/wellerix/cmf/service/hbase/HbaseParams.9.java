package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

/**
 * Holds the HBase service-level parameter specs. Static fields are initialized in textual order. A
 * field that reads another through the HbaseParams prefix compiles even when the other field is
 * declared later, but it then sees that field's value at that moment. SERVICE_PARAMS is built by
 * Guava's ImmutableSet.of, which rejects null elements, so every spec it lists must already be
 * assigned when it runs. Listing the same spec twice keeps one copy.
 */
public class HbaseParams {

    // roles
    public static final Set<? extends Enum<?>> hbasePrimaryRoles =
            ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER,
                    HbaseServiceHandler.RoleNames.REGIONSERVER);

    public static final StringParamSpec HBASE_KERBEROS_PRINC =
            CommonParamSpecs.serviceKerberosPrincipal("hbase");


    // user and group for hbase processes
    static final StringParamSpec HBASE_PROCESS_USER_NAME =
            CommonParamSpecs.processUserName("hbase");
    static final StringParamSpec HBASE_PROCESS_GROUP_NAME =
            CommonParamSpecs.processGroupName("hbase");

    /**
     * HBASE_DAEMON_ROLES is read through the class name, so it is whatever that field holds at
     * this point in static initialization. Moving either declaration changes the role set passed
     * here.
     */
    public static final ParamSpec<String> HBASE_SERVICE_CONFIG_SAFETY_VALVE =
            CommonParamSpecs.serviceSafetyValve("HBase",
                    "hbase_service_config_safety_valve", "hbase-site.xml", HbaseParams.HBASE_DAEMON_ROLES);

    /**
     * The role set passed here is null, whereas the hbase-site.xml valve above passes
     * HBASE_DAEMON_ROLES. Any emission difference between the two comes from how
     * serviceSafetyValve treats null.
     */
    public static final ParamSpec<String> HBASE_CORE_SITE_SAFETY_VALVE =
            CommonParamSpecs.serviceSafetyValve("HBase",
                    "hbase_core_site_safety_valve", "core-site.xml", null);

    // Navigator
    public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
            NavigatorClientParams.enableAuditCollectionParamSpecVersionless(true)
                    .build();
    /**
     * The filter and tracker below both take the same "HBASE" name and AvroHBaseAuditEvent class,
     * so they stay consistent. Change them together.
     */
    public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
            NavigatorClientParams.auditEventFilterParamSpecVersionless("HBASE",
                    AvroHBaseAuditEvent.class, true);
    public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
            NavigatorClientParams.eventTrackerParamSpecVersionless("HBASE",
                    AvroHBaseAuditEvent.class, true);
    public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
            NavigatorClientParams.eventQueuePolicyParamSpecVersionless();

    public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
            NavigatorClientParams.safetyValveParamSpecVersionless("HBASE");
    /**
     * This calls getDefaultValueNoVersion() on HBASE_MASTER_LOG_DIR while HbaseParams is still
     * initializing, so that spec must be assigned before this line runs. The default is the master
     * log directory's default with "audit" appended, made absolute. For example, "/var/log/hbase"
     * becomes "/var/log/hbase/audit".
     */
    public static final PathParamSpec HBASE_AUDIT_LOG_DIR =
            NavigatorClientParams.auditDirParamSpecVersionless(new File(HbaseParams.HBASE_MASTER_LOG_DIR.getDefaultValueNoVersion(), "audit").getAbsolutePath());
    public static final NumericParamSpec HBASE_MAX_AUDIT_LOG_FILE_SIZE =
            NavigatorClientParams.auditLogMaxFileSizeParamSpecVersionless();
    public static final NumericParamSpec HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP =
            NavigatorClientParams.auditLogFileMaxBackupParamSpec();

    /**
     * This snapshot valve targets mapred-site.xml and is scoped to the master and region server
     * roles only.
     */
    public static final ParamSpec<String> HBASE_SNAPSHOT_MAPREDUCE_CONFIG_SAFETY_VALVE =
            CommonParamSpecs.serviceSafetyValve("HBase Snapshot",
                    "hbase_snapshot_mapreduce_config_safety_valve", "mapred-site.xml", hbasePrimaryRoles);

    /**
     * The role and the flag are passed straight to hdfsShortCircuit. This spec applies to the
     * region server only.
     */
    public static final BooleanParamSpec HBASE_DFS_CLIENT_READ_SHORTCIRCUIT =
            CommonParamSpecs.hdfsShortCircuit(HbaseServiceHandler.RoleNames.REGIONSERVER, true);
    // event capture
    static final BooleanParamSpec HBASE_CATCH_EVENTS =
            MonitoringParams.enableEventCaptureParamSpec();
    static final NumericParamSpec HBASE_EVENT_RETRY_FREQUENCY =
            MonitoringParams.logEventRetryFrequency();

    /**
     * Groups and hosts are built from the same service name, proxy user type and role set,
     * differing only in ProxyParamType. Keep both calls aligned.
     */
    public static final StringListParamSpec HBASE_PROXY_GROUPS =
            ProxyUserParamSpecs.proxyUserParamSpec("HBASE", ProxyUserParamSpecs.ProxyUserType.HBASE, ProxyUserParamSpecs.ProxyParamType.GROUPS, hbasePrimaryRoles);

    public static final StringListParamSpec HBASE_PROXY_HOSTS =
            ProxyUserParamSpecs.proxyUserParamSpec("HBASE", ProxyUserParamSpecs.ProxyUserType.HBASE, ProxyUserParamSpecs.ProxyParamType.HOSTS, hbasePrimaryRoles);

    public static final StringParamSpec RANGER_REPO_NAME =
            RangerPluginParams.makeRepoName(RangerPluginParams.PluginType.HBASE);
    public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
            RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.HBASE);
    public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
            RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.HBASE);
    /**
     * Unlike the other Ranger specs, the spool path is given as a literal here rather than derived
     * from the plugin type.
     */
    public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
            RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/hbase/audit/hdfs/spool");


    /**
     * The value must be at least 1, with no practical upper bound. The default is 300 connections.
     * It is emitted as fs.s3a.connection.maximum only for the primary roles and only on versions
     * since CDH 7.1.0.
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
     * The value must be at least 1, and the default is 200 threads. It is emitted as
     * fs.s3a.threads.max to the master and region server, for versions since CDH 7.1.0.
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
     * This is optional and has no default, so nothing is set unless a value is entered. It goes
     * only to the region server, as hbase.regionserver.wal.codec, since CDH 7.0.2.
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
     * This is optional and defaults to false. It is emitted as
     * hbase.security.exec.permission.checks to the master and region server, since CDH 7.0.2.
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
     * This is required and defaults to false, so it always resolves to a value. Because
     * clientConfig is true, it also lands in client configuration, not just daemon configuration.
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
     * This is optional with no default. It is also marked clientConfig, so clients receive the
     * same directory that is paired with HBASE_USE_DYNAMIC_JARS.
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
     * Unlike most specs here, this one is emitted to the REST and Thrift servers as well as the
     * master and region server. It applies only from CDH 7.1.1 on.
     */
    public static final BooleanParamSpec HBASE_SECURE_WEB_UI = SecurityParams.secureWebUiParamBuilder()
            .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER,
            HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
            HbaseServiceHandler.RoleNames.MASTER,
            HbaseServiceHandler.RoleNames.REGIONSERVER))
            .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1)
            .build();

    /**
     * This is optional with no default and no supportedVersions call. It is emitted to the primary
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
}
