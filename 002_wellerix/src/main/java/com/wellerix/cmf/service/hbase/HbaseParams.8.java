package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import java.util.Set;

public class HbaseParams {
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType(
      "HBASE");

  // HBase client roles, including roles of other services (Impala) that use the HBase client.
  public static final Set<? extends Enum<?>> HBASE_CLIENT_ROLES =
      ImmutableSet.of(
          HbaseServiceHandler.RoleNames.GATEWAY,
          ImpalaServiceHandler.RoleNames.IMPALAD,
          ImpalaServiceHandler.RoleNames.CATALOGSERVER

      );
  /**
   * Master and RegionServer are the two server roles that most server-side HBase params are
   * emitted to.
   */
  public static final Set<? extends Enum<?>> hbasePrimaryRoles =
      ImmutableSet.of(
          HbaseServiceHandler.RoleNames.MASTER,
          HbaseServiceHandler.RoleNames.REGIONSERVER);

  public static final PathParamSpec HBASE_THRIFTSERVER_HTTP_KEYSTORE_FILE = SSLParams.serverJksKeystorePathBuilder(
      "HBase Thrift Server over HTTP")
      .templateName("hbase_thriftserver_http_keystore_file")
      .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
      .supportedVersions("hbase.thrift.ssl.keystore.store", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * Both keystore passwords can come from a credential provider only from CDH 5.5.0. The keystore
   * keys themselves apply from 5.4.0.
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
   * Emitted to the gateway as well, so clients see whether the Thrift server accepts proxy users.
   * It is off by default.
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
   * The default is a range map over release versions. For [7.1.0, 7.1.1) the default is false, and
   * from 7.1.1 on it is true. No key is supported before 7.1.0, so no range is needed there. The
   * two ranges must meet with no gap, or some release would have no default.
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
   * Snapshot enablement is emitted to the Master and to every client role, including Impala
   * daemons and the catalog server. Dropping HBASE_CLIENT_ROLES here would leave clients with
   * their own default, independent of the Master.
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
   * This is the CDH5-only spelling of the master snapshot timeout, with a flat 60000 ms (one
   * minute) default. It is emitted to Master, RegionServer and the client roles, so clients see
   * the same value as the servers.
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
   * The defaultSinceCDH6 call returns a version-keyed default. Per its name, the second value
   * (60000 ms) applies from CDH6 on, and 300000 ms applies before that. Keep this default in step
   * with HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS, since both are emitted to the same roles.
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
   * Two region-snapshot timeout keys, "hbase.snapshot.master.timeoutMillis" and
   * "hbase.snapshot.master.timeout.millis", exist side by side. The first is limited to the CDH5
   * range. This one has no version bound and a defaultSinceCDH6 default. Both must stay, or
   * clusters reading the other key lose their setting.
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
   * The replication switch is emitted to the gateway and to both server roles, so clients and
   * servers share one value.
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
   * This param has no supportedVersions key and no roleTypesToEmitFor. It is only stored in the
   * service config and never written as a client or server property.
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
   * The fraction ranges from 0.01 to 1.0 and defaults to 1.0, the top of the range. It is emitted
   * only to the server roles, not to clients.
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
   * Must be at least 1, with no practical upper limit beyond Long.MAX_VALUE, and defaults to 1000.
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
   * Like the other snapshot S3 settings below, this has no template property key. It is
   * refreshable without a restart and changeable only by ROLE_ADMIN.
   */
  public static final StringParamSpec SNAPSHOT_S3_ACCESS_KEY_ID =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_access_key_id")
          .templateName("hbase_snapshot_s3_access_key_id")
          .context(ParamSpec.ParamContext.BACKUP)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .build();

  public static final PasswordParamSpec SNAPSHOT_S3_SECRET_ACCESS_KEY =
      PasswordParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_secret_access_key")
          .templateName("hbase_snapshot_s3_secret_access_key")
          .context(ParamSpec.ParamContext.BACKUP)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .build();

  /**
   * The path is service specific and is not registered as a monitored directory.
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

  public static final StringParamSpec SNAPSHOT_S3_SCHEDULER_POOL =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.service.snapshot_s3_scheduler_pool")
          .templateName("hbase_snapshot_s3_scheduler_pool")
          .context(ParamSpec.ParamContext.BACKUP)
          .refreshableConfig()
          .authority("ROLE_ADMIN")
          .build();

  public static final StringParamSpec RANGER_REPO_NAME =
      RangerPluginParams.makeRepoName(RangerPluginParams.PluginType.HBASE);

  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.HBASE);

  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.HBASE);

  /**
   * The spool paths are fixed per service, unlike the other Ranger helpers that take the plugin
   * type.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/hbase/audit/hdfs/spool");

  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/hbase/audit/solr/spool");

  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RangerPluginParams.PluginType.HBASE);

  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RangerPluginParams.PluginType.HBASE);

  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE = RangerPluginParams.makeAuditSafetyValve(
      HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HBASE);

  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE = RangerPluginParams.makePolicyMgrSSLSafetyValve(
      HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HBASE);

  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE = RangerPluginParams.makeSecuritySafetyValve(
      HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HBASE);

  public static final ParamSpec<String> ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE = AtlasHookParams.makeAtlasApplicationPropertiesSafetyValve(
      HUMANIZED_SERVICE_NAME, AtlasHookParams.HookType.HBASE);

  /**
   * The three HBOSS params work together, and all apply from CDH7 on to the server roles.
   * fs.s3a.impl is pointed at the HBOSS wrapper, and the wrapper's own fs.hboss.fs.s3a.impl is set
   * to the real S3A file system. The two defaults must not be swapped, or the wrapper would wrap
   * itself.
   */
  public static final StringParamSpec HBOSS_FS_S3A_IMPL = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hboss_fs_s3a_impl")
      .templateName("hbase_hboss_wrapped_fs_s3a_impl")
      .supportedVersions("fs.hboss.fs.s3a.impl", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.fs.s3a.S3AFileSystem")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .build();

  public static final StringParamSpec HBOSS_S3A_IMPL = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hboss_s3a_impl")
      .templateName("hbase_hboss_fs_s3a_impl")
      .supportedVersions("fs.s3a.impl", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.hbase.oss.HBaseObjectStoreSemantics")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .build();

  /**
   * This sets the lock manager used by the HBOSS wrapper, with ZooKeeper-based tree locking as the
   * default.
   */
  public static final StringParamSpec HBOSS_SYNC_IMPL = StringParamSpec.builder()
      .i18nKeyPrefix("config.hbase.service.hboss_sync_impl")
      .templateName("hbase_hboss_fs_sync_impl")
      .supportedVersions("fs.hboss.sync.impl", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .defaultValue("org.apache.hadoop.hbase.oss.sync.ZKTreeLockManager")
      .roleTypesToEmitFor(hbasePrimaryRoles)
      .build();

}
