/*
 * Declares the HDFS configuration settings as static ParamSpec constants built with fluent
 * builders, plus three enums whose literals pair a choice with the value written to the
 * configuration. Each spec carries a template name, an i18n key prefix and the Hadoop property it
 * supports. Where set, it also carries a default, bounds, units and the role types that emit it.
 * Defaults that change between releases are RangeMaps over Release, built by sinceCdh6 or inline.
 * The specs are then grouped into a service set, one set per daemon role type and a client set;
 * Java initializes static fields in text order, so these sets must stay below every spec they
 * list.
 */
package com.wellerix.cmf.service.hdfs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.RangeMap;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.HdfsMaintenanceStateHostsParamSpec;
import com.wellerix.cmf.service.config.HostListParamSpec;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.server.web.common.Humanize;

import java.util.Set;

/**
 * Declarative HDFS configuration specs: each field describes one setting of the HDFS service or
 * of one of its roles (template name, property name, default, bounds, the roles that emit it and
 * the releases that support it). Each role type's specs are collected in a *_PARAMS set, which
 * the role handlers serve.
 */
public class HdfsParams {

  /**
   * Target file of the client, service and replication safety valves below. The per-role-type
   * valves spell out the same name as a literal.
   */
  public static final String HDFS_SITE_XML = "hdfs-site.xml";

  /** Default parent directory of the logs of the HDFS daemons. */
  private static final String HDFS_LOG_DIR = "/var/log/hadoop-hdfs";

  /**
   * Default of HADOOP_SECURITY_GROUP_MAPPING, which resolves groups through the Unix shell. It is
   * one of the only two values that spec accepts.
   */
  private static final String SHELL_GROUP_MAPPING =
      "org.apache.hadoop.security.ShellBasedUnixGroupsMapping";
  /**
   * The LDAP alternative. When it is chosen, the GROUP_MAPPING_LDAP_* specs supply the server,
   * bind user, search filters and TLS files.
   */
  private static final String LDAP_GROUP_MAPPING =
      "org.apache.hadoop.security.LdapGroupsMapping";

  /**
   * A default that changed with Hadoop 3: releases before CDH 6 get cdh5Default, later ones
   * cdh6Default.
   */
  private static <T> RangeMap<Release, T> sinceCdh6(T cdh5Default, T cdh6Default) {
    // Example: NAMENODE_WEB_UI_PORT passes (50070, 9870), so a version in the pre-6.0.0 range
    // defaults to 50070 and one in the since-6 range to 9870. ImmutableRangeMap.Builder.build
    // throws IllegalArgumentException if the two ranges overlap.
    return ImmutableRangeMap.<Release, T>builder()
        .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, cdh5Default)
        .put(Constants.SERVICE_VERSIONS_SINCE_CDH6, cdh6Default)
        .build();
  }

  /** Humanized display name of the HDFS service type. */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("HDFS");

  /** Every HDFS role type but the gateway: the service-wide safety valves go to these. */
  private static final Set<RoleNames> HDFS_DAEMON_ROLES = ImmutableSet.of(
      RoleNames.NAMENODE, RoleNames.DATANODE, RoleNames.SECONDARYNAMENODE, RoleNames.BALANCER,
      RoleNames.HTTPFS, RoleNames.FAILOVERCONTROLLER, RoleNames.JOURNALNODE,
      RoleNames.NFSGATEWAY);

  /** The roles whose hdfs-site.xml carries the short-circuit read settings. */
  public static final Set<? extends Enum<?>> SHORT_CIRCUIT_READ_ROLES =
      ImmutableSet.of(RoleNames.DATANODE, RoleNames.GATEWAY);

  /**
   * The service RPC port that is set when a NameNode without one joins a highly available or
   * federated nameservice.
   */
  public static final Long NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE = 8022L;

  /** The block placement policies of the NameNode (dfs.block.replicator.classname). */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hdfs.blockPlacementPolicy.")
  public enum BlockPlacementPolicy {
    /**
     * configValue is the class name written for this choice. descriptionKey is appended to the
     * prefix above, giving message.hdfs.blockPlacementPolicy.default.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "default", configValue =
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyDefault")
    DEFAULT,
    /**
     * Chosen through BLOCK_PLACEMENT_POLICY, which is offered only from
     * SERVICE_VERSIONS_SINCE_CDH5_9_0 and defaults to DEFAULT.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "upgradeDomains", configValue =
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithUpgradeDomain")
    UPGRADE_DOMAINS
  }

  /** The SASL protection of the data transfer protocol (dfs.data.transfer.protection). */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hdfs.dataTransferProtection.")
  public enum DfsDataTransferProtection {
    /**
     * For this enum the written value is the same word as the description key, so the three values
     * are authentication, integrity and privacy.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "authentication", configValue = "authentication")
    AUTHENTICATION,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "integrity", configValue = "integrity")
    INTEGRITY,
    /**
     * DFS_DATA_TRANSFER_PROTECTION is not required and has no default, so none of these three
     * values is in effect until one is chosen.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "privacy", configValue = "privacy")
    PRIVACY
  }

  /** How a DataNode picks the volume of a new block replica. */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hdfs.volumeChoosingPolicy.")
  public enum VolumeChoosingPolicy {
    /**
     * Default of DFS_DATANODE_VOLUME_CHOOSING_POLICY: volumes are taken in turn.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "roundRobin", configValue =
        "org.apache.hadoop.hdfs.server.datanode.fsdataset.RoundRobinVolumeChoosingPolicy")
    ROUND_ROBIN,
    /**
     * Its tuning specs are DFS_DATANODE_AVAILABLE_SPACE_BALANCED_THRESHOLD and
     * DFS_DATANODE_AVAILABLE_SPACE_PREFERENCE, whose property names carry this policy's prefix.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "availableSpace", configValue =
        "org.apache.hadoop.hdfs.server.datanode.fsdataset.AvailableSpaceVolumeChoosingPolicy")
    AVAILABLE_SPACE
  }

  /** ZooKeeper service used for automatic failover; optional. */
  public static final ServiceTypeParamSpec ZOOKEEPER =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.service.zookeeper_service")
          .templateName("zookeeper_service")
          .required(false)
          .addServiceType("ZOOKEEPER")
          .build();

  /** Object store (S3, ADLS) whose credentials clients of this service get. */
  public static final ServiceConnectorParamSpec OBJECT_STORE_CONNECTOR =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Object Store")
          .descriptionArguments("Object Store", "HDFS")
          .templateName("object_store_service")
          .supportedVersions(ObjectStoreMetadata.OBJECT_STORE_SUPPORTED)
          .required(false)
          .addServiceConnectorType(ObjectStoreConnector.CONNECTOR_TYPE)
          .build();

  /** Whether the failover controllers fail over the NameNodes automatically. */
  public static final BooleanParamSpec AUTOFAILOVER_ENABLED =
      BooleanParamSpec.builder()
          .templateName("autofailover_enabled")
          .i18nKeyPrefix("config.hdfs.autofailover_enabled")
          .supportedVersions("dfs.ha.automatic-failover.enabled")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.FAILOVERCONTROLLER))
          .defaultValue(false)
          .build();

  /**
   * Permission checking is on by default and emitted only for NameNodes.
   */
  public static final BooleanParamSpec DFS_PERMISSIONS =
      BooleanParamSpec.builder()
          .templateName("dfs_permissions")
          .i18nKeyPrefix("config.hdfs.dfs_permissions")
          .supportedVersions("dfs.permissions.enabled")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(true)
          .build();

  /**
   * Group whose members are HDFS superusers, supergroup by default. Emitted only for NameNodes.
   */
  public static final StringParamSpec HDFS_SUPERUSER_GROUP =
      StringParamSpec.builder()
          .templateName("dfs_permissions_supergroup")
          .i18nKeyPrefix("config.hdfs.dfs_permissions_supergroup")
          .supportedVersions("dfs.permissions.supergroup")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue("supergroup")
          .build();

  /**
   * WebHDFS is on by default. Unlike most specs here, it names no role types to emit for.
   */
  public static final BooleanParamSpec DFS_WEBHDFS_ENABLED =
      BooleanParamSpec.builder()
          .templateName("dfs_webhdfs_enabled")
          .i18nKeyPrefix("config.hdfs.dfs_webhdfs_enabled")
          .supportedVersions("dfs.webhdfs.enabled")
          .defaultValue(true)
          .build();

  /**
   * 128 * 1024 * 1024L = 134217728 bytes (128 MiB) by default, with a minimum of 1 MiB (1048576
   * bytes). It is flagged as client configuration.
   */
  public static final MemoryParamSpec HDFS_BLOCK_SIZE =
      MemoryParamSpec.builder()
          .templateName("dfs_block_size")
          .i18nKeyPrefix("config.hdfs.dfs_block_size")
          .supportedVersions("dfs.blocksize")
          .defaultValue(128 * 1024 * 1024L)
          .min(1024 * 1024L)
          .clientConfig(true)
          .build();

  /**
   * Three replicas by default, at least 1. softMax(3) is set instead of a hard max, so 3 is not a
   * hard upper bound.
   */
  public static final NumericParamSpec HDFS_REPLICATION_FACTOR =
      NumericParamSpec.builder()
          .templateName("dfs_replication")
          .i18nKeyPrefix("config.hdfs.dfs_replication")
          .supportedVersions("dfs.replication")
          .defaultValue(3L)
          .min(1L)
          .softMax(3L)
          .clientConfig(true)
          .build();

  /**
   * Fewest replicas a block needs before a write counts as complete: 1 by default and at least 1.
   * NameNode only.
   */
  public static final NumericParamSpec DFS_REPLICATION_MIN =
      NumericParamSpec.builder()
          .templateName("dfs_replication_min")
          .i18nKeyPrefix("config.hdfs.dfs_replication_min")
          .supportedVersions("dfs.namenode.replication.min")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(1L)
          .min(1L)
          .build();

  /**
   * Highest replication factor the NameNode accepts: 512 by default, at least 1.
   */
  public static final NumericParamSpec DFS_REPLICATION_MAX =
      NumericParamSpec.builder()
          .templateName("dfs_replication_max")
          .i18nKeyPrefix("config.hdfs.dfs_replication_max")
          .supportedVersions("dfs.replication.max")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(512L)
          .min(1L)
          .build();

  /**
   * Replicas to keep for blocks on hosts in maintenance. The minimum is 0, unlike the minimum of 1
   * for DFS_REPLICATION_MIN.
   */
  public static final NumericParamSpec DFS_MAINTENANCE_REPLICATION_MIN =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_maintenance_replication_min")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_maintenance_replication_min")
          .supportedVersions("dfs.namenode.maintenance.replication.min")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(1L)
          .min(0L)
          .build();

  /**
   * Octal umask for new files and directories. The default 022 removes write permission for group
   * and others.
   */
  public static final StringParamSpec HDFS_UMASKMODE =
      StringParamSpec.builder()
          .templateName("dfs_umaskmode")
          .i18nKeyPrefix("config.hdfs.dfs_umaskmode")
          .supportedVersions("fs.permissions.umask-mode")
          .defaultValue("022")
          .clientConfig(true)
          .build();

  /**
   * Six codec classes by default. maxLen(Integer.MAX_VALUE) leaves the value length unbounded, so
   * the list can grow without hitting a cap.
   */
  public static final StringListParamSpec CLIENT_IO_COMPRESSION_CODECS =
      StringListParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("io.compression.codecs")
          .defaultValue(ImmutableList.of(
              "org.apache.hadoop.io.compress.DefaultCodec",
              "org.apache.hadoop.io.compress.GzipCodec",
              "org.apache.hadoop.io.compress.BZip2Codec",
              "org.apache.hadoop.io.compress.DeflateCodec",
              "org.apache.hadoop.io.compress.SnappyCodec",
              "org.apache.hadoop.io.compress.Lz4Codec"))
          .clientConfig(true)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /** Minutes a deleted file stays in the trash; 0 disables the trash. */
  public static final NumericParamSpec FS_TRASH_INTERVAL =
      NumericParamSpec.builder()
          .templateName("fs_trash_interval")
          .i18nKeyPrefix("config.hdfs.fs_trash_interval")
          .supportedVersions("fs.trash.interval")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(24 * 60L)
          .units(ParamUnits.MINUTES)
          .min(0L)
          .build();

  /**
   * How often, in minutes, trash checkpoints are taken: 60 = one hour. It pairs with
   * FS_TRASH_INTERVAL, whose 24 * 60 = 1440 minutes is one day.
   */
  public static final NumericParamSpec FS_TRASH_CHECKPOINT_INTERVAL =
      NumericParamSpec.builder()
          .templateName("fs_trash_checkpoint_interval")
          .i18nKeyPrefix("config.hdfs.fs_trash_checkpoint_interval")
          .supportedVersions("fs.trash.checkpoint.interval")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(60L)
          .units(ParamUnits.MINUTES)
          .min(0L)
          .build();

  /** Whether the command-line client moves deleted files to the trash. */
  public static final BooleanParamSpec HDFS_CLIENT_USE_TRASH =
      BooleanParamSpec.builder()
          .templateName("dfs_client_use_trash")
          .i18nKeyPrefix("config.hdfs.dfs_client_use_trash")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.GATEWAY))
          .defaultValue(false)
          .clientConfig(true)
          .build();

  /**
   * Client-side choice of reaching DataNodes by hostname instead of IP address, off by default.
   * DATANODE_USE_DATANODE_HOSTNAME is the DataNode-side counterpart.
   */
  public static final BooleanParamSpec DFS_CLIENT_USE_DATANODE_HOSTNAME =
      BooleanParamSpec.builder()
          .templateName("dfs_client_use_datanode_hostname")
          .i18nKeyPrefix("config.hdfs.dfs_client_use_datanode_hostname")
          .supportedVersions("dfs.client.use.datanode.hostname")
          .defaultValue(false)
          .build();

  /**
   * DataNode counterpart of DFS_CLIENT_USE_DATANODE_HOSTNAME. It sits in DATANODE_PARAMS, while
   * the client spec is a service setting.
   */
  public static final BooleanParamSpec DATANODE_USE_DATANODE_HOSTNAME =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_use_datanode_hostname")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_use_datanode_hostname")
          .supportedVersions("dfs.datanode.use.datanode.hostname")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(false)
          .build();

  /** Kerberos realms, besides the default one, whose principals are mapped to local users. */
  public static final StringListParamSpec TRUSTED_REALMS =
      StringListParamSpec.builder()
          .templateName("trusted_realms")
          .i18nKeyPrefix("config.hdfs.trusted_realms")
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Free-text extra mapping rules for Kerberos principals, set beside TRUSTED_REALMS and
   * HDFS_KERBEROS_PRINC.
   */
  public static final ParagraphParamSpec EXTRA_AUTH_TO_LOCAL_RULES =
      ParagraphParamSpec.builder()
          .templateName("extra_auth_to_local_rules")
          .i18nKeyPrefix("config.hdfs.extra_auth_to_local_rules")
          .defaultValue("")
          .build();

  /** Short name of the Kerberos principal of the HDFS daemons. */
  public static final StringParamSpec HDFS_KERBEROS_PRINC =
      StringParamSpec.builder()
          .templateName("kerberos_princ_name")
          .i18nKeyPrefix("config.hdfs.kerberos_princ_name")
          .defaultValue("hdfs")
          .required(true)
          .build();

  /**
   * Principal short name of HttpFS roles, httpfs by default and required. It is listed in
   * HTTPFS_PARAMS, not in the service set.
   */
  public static final StringParamSpec HTTPFS_KERBEROS_PRINC =
      StringParamSpec.builder()
          .templateName("kerberos_role_princ_name")
          .i18nKeyPrefix("config.hdfs.httpfs_kerberos_princ_name")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .defaultValue("httpfs")
          .required(true)
          .build();

  /**
   * Unix user the HDFS daemons run as: required, hdfs by default.
   */
  public static final UserParamSpec HDFS_PROCESS_USER_NAME =
      UserParamSpec.builder()
          .templateName("process_username")
          .i18nKeyPrefix("config.hdfs.process_username")
          .defaultValue("hdfs")
          .required(true)
          .build();

  /**
   * Unix group of the daemons: required, hdfs by default. It is separate from the hadoop group in
   * HDFS_HADOOP_GROUP_NAME.
   */
  public static final StringParamSpec HDFS_PROCESS_GROUP_NAME =
      StringParamSpec.builder()
          .templateName("process_groupname")
          .i18nKeyPrefix("config.hdfs.process_groupname")
          .defaultValue("hdfs")
          .required(true)
          .build();

  /** Group of the hadoop users; owns the shared socket and log directories. */
  public static final StringParamSpec HDFS_HADOOP_GROUP_NAME =
      StringParamSpec.builder()
          .templateName("hdfs_hadoop_group_name")
          .i18nKeyPrefix("config.hdfs.hdfs_hadoop_group_name")
          .defaultValue("hadoop")
          .required(true)
          .build();

  /**
   * Optional principal short name with no default, tied to the property
   * hue.kerberos.principal.shortname.
   */
  public static final StringParamSpec HUE_KERBEROS_PRINCIPAL_SHORT_NAME =
      StringParamSpec.builder()
          .templateName("hue_kerberos_principal_shortname")
          .i18nKeyPrefix("config.hdfs.hue_kerberos_principal_shortname")
          .supportedVersions("hue.kerberos.principal.shortname")
          .build();

  /** User that the server impersonates for HDFS operations; unset means the process user. */
  public static final StringParamSpec HDFS_USER_TO_IMPERSONATE =
      StringParamSpec.builder()
          .templateName("hdfs_user_to_impersonate")
          .i18nKeyPrefix("config.hdfs.hdfs_user_to_impersonate")
          .build();

  /**
   * Parent of the user home directories, /user by default, with mode 0755: owner rwx, group and
   * others r-x.
   */
  public static final PathParamSpec HDFS_PROCESS_USER_HOME_DIR =
      PathParamSpec.builder()
          .templateName("hdfs_user_home_dir")
          .i18nKeyPrefix("config.hdfs.hdfs_user_home_dir")
          .defaultValue("/user")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .mode(0755)
          .build();

  /**
   * NameNode setting with default hive, for the sentry authorization-provider group property.
   * Unlike HDFS_SENTRY_SYNC_ENABLE, it sets no version range.
   */
  public static final StringParamSpec SENTRY_AUTHORIZATION_PROVIDER_HDFS_GROUP =
      StringParamSpec.builder()
          .templateName("sentry_authorization_provider_hdfs_group")
          .i18nKeyPrefix("config.hdfs.sentry_authorization_provider_hdfs_group")
          .supportedVersions("sentry.authorization-provider.hdfs-group")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue("hive")
          .build();

  /**
   * Off by default and offered only before 7.0.0 (SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0).
   * RANGER_AUTHORIZATION_ENABLE covers 7.0.0 and later.
   */
  public static final BooleanParamSpec HDFS_SENTRY_SYNC_ENABLE =
      BooleanParamSpec.builder()
          .templateName("hdfs_sentry_sync_enable")
          .i18nKeyPrefix("config.hdfs.hdfs_sentry_sync_enable")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .supportedVersions(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0)
          .build();

  /**
   * Path prefixes the sync covers. The default has one entry, /user/hive/warehouse, and the list
   * length is unbounded.
   */
  public static final StringListParamSpec HDFS_SENTRY_SYNC_PATH_PREFIXES =
      StringListParamSpec.builder()
          .templateName("hdfs_sentry_sync_path_prefixes")
          .i18nKeyPrefix("config.hdfs.hdfs_sentry_sync_path_prefixes")
          .supportedVersions("sentry.hdfs.integration.path.prefixes")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(ImmutableList.of("/user/hive/warehouse"))
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * On by default and offered only from SERVICE_VERSIONS_SINCE_CDH7_0_0, the release where
   * HDFS_SENTRY_SYNC_ENABLE stops.
   */
  public static final BooleanParamSpec RANGER_AUTHORIZATION_ENABLE =
      BooleanParamSpec.builder()
          .templateName("ranger_authorization_enable")
          .i18nKeyPrefix("config.hdfs.ranger_authorization_enable")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(true)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
          .build();

  /**
   * Hadoop caller context is on by default. No role types are named.
   */
  public static final BooleanParamSpec CALLER_CONTEXT_ENABLED =
      BooleanParamSpec.builder()
          .templateName("hadoop_caller_context_enabled")
          .i18nKeyPrefix("config.hdfs.hadoop_caller_context_enabled")
          .supportedVersions("hadoop.caller.context.enabled")
          .defaultValue(true)
          .build();

  /** Whether the daemons serve their logs over HTTP (/logs). */
  public static final BooleanParamSpec HTTP_LOGS_ENABLED =
      BooleanParamSpec.builder()
          .templateName("http_logs_enabled")
          .i18nKeyPrefix("config.hdfs.http_logs_enabled")
          .defaultValue(true)
          .build();

  /** Days the server keeps the replication logs in HDFS. */
  public static final NumericParamSpec LOG_EXPIRATION_DAYS =
      NumericParamSpec.builder()
          .templateName("hdfs_log_expiration_days")
          .i18nKeyPrefix("config.hdfs.hdfs_log_expiration_days")
          .defaultValue(30L)
          .units(ParamUnits.DAYS)
          .min(1L)
          .build();

  /** Set while an HDFS rolling upgrade is in progress. */
  public static final BooleanParamSpec ROLLING_UPGRADE_STARTED =
      BooleanParamSpec.builder()
          .templateName("rolling_upgrade_started")
          .i18nKeyPrefix("config.hdfs.rolling_upgrade_started")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .hidden(true)
          .build();

  /**
   * No default and not required, so no protection level is written until one is chosen.
   */
  public static final EnumParamSpec<DfsDataTransferProtection> DFS_DATA_TRANSFER_PROTECTION =
      EnumParamSpec.builder(DfsDataTransferProtection.class)
          .supportVersionAndGenerateTemplateNames("dfs.data.transfer.protection")
          .required(false)
          .build();

  /**
   * Offered from SERVICE_VERSIONS_SINCE_CDH5_9_0. The configValue of the chosen
   * BlockPlacementPolicy literal is what gets written.
   */
  public static final EnumParamSpec<BlockPlacementPolicy> BLOCK_PLACEMENT_POLICY =
      EnumParamSpec.builder(BlockPlacementPolicy.class)
          .supportVersionsAndGenerateTemplateNames("dfs.block.replicator.classname",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .defaultValue(BlockPlacementPolicy.DEFAULT)
          .build();

  /**
   * The configValue of the chosen VolumeChoosingPolicy literal is written. Round robin is the
   * default.
   */
  public static final EnumParamSpec<VolumeChoosingPolicy> DFS_DATANODE_VOLUME_CHOOSING_POLICY =
      EnumParamSpec.builder(VolumeChoosingPolicy.class)
          .supportVersionAndGenerateTemplateNames("dfs.datanode.fsdataset.volume.choosing.policy")
          .roleTypesToEmitFor(RoleNames.DATANODE)
          .defaultValue(VolumeChoosingPolicy.ROUND_ROBIN)
          .build();

  /**
   * Only the two mapping classes above are valid values. The spec is required, and shell-based
   * mapping is the default.
   */
  public static final StringEnumParamSpec HADOOP_SECURITY_GROUP_MAPPING =
      StringEnumParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping")
          .validValues(ImmutableSet.of(SHELL_GROUP_MAPPING, LDAP_GROUP_MAPPING))
          .defaultValue(SHELL_GROUP_MAPPING)
          .required(true)
          .build();

  /**
   * LDAP server URL for LdapGroupsMapping. It has no default.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_URL =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.url")
          .build();

  /**
   * User to bind to LDAP as. It has no default, and its password is
   * GROUP_MAPPING_LDAP_BIND_PASSWORD.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_BIND_USER =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.bind.user")
          .build();

  /**
   * Search base for the user and group filters below. It has no default.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_BASE =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.base")
          .build();

  /**
   * {0} in the filter is replaced by the user name being resolved. The default matches objects of
   * class user by their sAMAccountName attribute.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_USER_FILTER =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.search.filter.user")
          .defaultValue("(&(objectClass=user)(sAMAccountName={0}))")
          .build();

  /**
   * The default filter matches every object of class group.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_GROUP_FILTER =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.search.filter.group")
          .defaultValue("(objectClass=group)")
          .build();

  /**
   * Attribute that lists a group's members: member by default.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_MEMBER_ATTR =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.search.attr.member")
          .defaultValue("member")
          .build();

  /**
   * Attribute that holds the group name: cn by default.
   */
  public static final StringParamSpec GROUP_MAPPING_LDAP_GROUP_NAME_ATTR =
      StringParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.search.attr.group.name")
          .defaultValue("cn")
          .build();

  /**
   * TLS to the LDAP server, off by default. GROUP_MAPPING_LDAP_TRUSTSTORE and its password hold
   * the store file.
   */
  public static final BooleanParamSpec GROUP_MAPPING_LDAP_USE_SSL =
      BooleanParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.ssl")
          .defaultValue(false)
          .build();

  /**
   * Password for GROUP_MAPPING_LDAP_BIND_USER, built as a PasswordParamSpec.
   */
  public static final PasswordParamSpec GROUP_MAPPING_LDAP_BIND_PASSWORD =
      PasswordParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.bind.password")
          .build();

  /**
   * Local data file path used with GROUP_MAPPING_LDAP_USE_SSL. Its password is the next spec.
   */
  public static final PathParamSpec GROUP_MAPPING_LDAP_TRUSTSTORE =
      PathParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.ssl.keystore")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .build();

  /**
   * Password of the file in GROUP_MAPPING_LDAP_TRUSTSTORE.
   */
  public static final PasswordParamSpec GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("hadoop.security.group.mapping.ldap.ssl.keystore.password")
          .build();

  /** Fencing methods, one a line, tried in order until one succeeds. */
  public static final StringListParamSpec DFS_HA_FENCING_METHODS =
      StringListParamSpec.builder()
          .templateName("dfs_ha_fencing_methods")
          .i18nKeyPrefix("config.hdfs.dfs_ha_fencing_methods")
          .supportedVersions("dfs.ha.fencing.methods")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.FAILOVERCONTROLLER))
          .defaultValue(ImmutableList.of(
              "shell(./" + FailoverControllerRoleHandler.FENCING_SCRIPT + ")"))
          .separator("\n")
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Private key files for SSH fencing. There is no default, and it is emitted for NameNodes and
   * failover controllers, like the other fencing specs.
   */
  public static final StringParamSpec DFS_HA_FENCING_SSH_PRIVATE_KEY_FILES =
      StringParamSpec.builder()
          .templateName("dfs_ha_fencing_ssh_private_key_files")
          .i18nKeyPrefix("config.hdfs.dfs_ha_fencing_ssh_private_key_files")
          .supportedVersions("dfs.ha.fencing.ssh.private-key-files")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.FAILOVERCONTROLLER))
          .build();

  /**
   * SSH connect timeout for fencing: 30000 ms = 30 s, at least 0.
   */
  public static final NumericParamSpec DFS_HA_FENCING_SSH_CONNECT_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("dfs_ha_fencing_ssh_connect_timeout")
          .i18nKeyPrefix("config.hdfs.dfs_ha_fencing_ssh_connect_timeout")
          .supportedVersions("dfs.ha.fencing.ssh.connect-timeout")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.FAILOVERCONTROLLER))
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /** Secret with which the fencing script authenticates to the server; generated. */
  public static final PasswordParamSpec DFS_HA_FENCING_CLOUDERA_MANAGER_SECRET_KEY =
      PasswordParamSpec.builder()
          .templateName("dfs_ha_fencing_cloudera_manager_secret_key")
          .i18nKeyPrefix("config.hdfs.dfs_ha_fencing_secret_key")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.FAILOVERCONTROLLER))
          .hidden(true)
          .build();

  /**
   * Fencing timeout of 10000 ms = 10 s, emitted for the same two role types as the hidden secret
   * key above.
   */
  public static final NumericParamSpec DFS_HA_FENCING_CLOUDERA_MANAGER_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("dfs_ha_fencing_timeout_millis")
          .i18nKeyPrefix("config.hdfs.dfs_ha_fencing_timeout_millis")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.FAILOVERCONTROLLER))
          .defaultValue(10000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Proxy provider class that clients of an HA nameservice use. The default is
   * ConfiguredFailoverProxyProvider.
   */
  public static final StringParamSpec DFS_HA_PROXY_PROVIDER =
      StringParamSpec.builder()
          .templateName("dfs_ha_proxy_provider")
          .i18nKeyPrefix("config.hdfs.dfs_ha_proxy_provider")
          .supportedVersions("dfs.client.failover.proxy.provider")
          .defaultValue("org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider")
          .build();

  /** Digest secret that protects the znodes of the failover controllers; generated. */
  public static final PasswordParamSpec FC_AUTHORIZATION_SECRET_KEY =
      PasswordParamSpec.builder()
          .templateName("fc_authorization_secret_key")
          .i18nKeyPrefix("config.hdfs.fc_authorization_secret_key")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.FAILOVERCONTROLLER))
          .hidden(true)
          .build();

  /**
   * RPC timeout of the failover controller's health monitor: 45000 ms = 45 s. Failover controllers
   * only.
   */
  public static final NumericParamSpec FAILOVER_CONTROLLER_HEALTH_MONITOR_RPC_TIMEOUT_MS =
      NumericParamSpec.builder()
          .templateName("ha_health_monitor_rpc_timeout_ms")
          .i18nKeyPrefix("config.hdfs.ha_health_monitor_rpc_timeout_ms")
          .supportedVersions("ha.health-monitor.rpc-timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.FAILOVERCONTROLLER))
          .defaultValue(45000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * First of eight quorum journal timeouts, all emitted for NameNodes but listed in
   * SERVICE_PARAMS. This one, like the next four, defaults to 120000 ms = 2 min.
   */
  public static final NumericParamSpec DFS_QJOURNAL_ACCEPT_RECOVERY_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.accept-recovery.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(120000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 120000 ms = 2 min, as for accept-recovery.
   */
  public static final NumericParamSpec DFS_QJOURNAL_FINALIZE_SEGMENT_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.finalize-segment.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(120000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 120000 ms = 2 min.
   */
  public static final NumericParamSpec DFS_QJOURNAL_GET_JOURNAL_STATE_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.get-journal-state.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(120000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 120000 ms = 2 min.
   */
  public static final NumericParamSpec DFS_QJOURNAL_NEW_EPOCH_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.new-epoch.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(120000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 120000 ms = 2 min, the last of the five long timeouts.
   */
  public static final NumericParamSpec DFS_QJOURNAL_PREPARE_RECOVERY_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.prepare-recovery.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(120000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * One of the three shorter timeouts, 20000 ms = 20 s, together with start-segment and
   * write-txns.
   */
  public static final NumericParamSpec DFS_QJOURNAL_SELECT_INPUT_STREAMS_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.select-input-streams.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(20000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 20000 ms = 20 s.
   */
  public static final NumericParamSpec DFS_QJOURNAL_START_SEGMENT_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.start-segment.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(20000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 20000 ms = 20 s, the last of the eight quorum journal timeouts.
   */
  public static final NumericParamSpec DFS_QJOURNAL_WRITE_TXNS_TIMEOUT_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("dfs.qjournal.write-txns.timeout.ms")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(20000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Client safety valve for hdfs-site.xml, limited to GATEWAY roles.
   */
  public static final ParamSpec<String> HDFS_CLIENT_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.clientSafetyValve("HDFS",
          "hdfs_client_config_safety_valve", HDFS_SITE_XML, ImmutableSet.of(RoleNames.GATEWAY));

  /**
   * Client environment safety valve for hadoop-env.sh, also gateways only.
   */
  public static final EnvironmentParamSpec HDFS_CLIENT_CONFIG_ENV_SAFETY_VALVE =
      CommonParamSpecs.clientEnvSafetyValve("HDFS",
          "hadoop-env.sh", "hdfs_client_env_safety_valve", ImmutableSet.of(RoleNames.GATEWAY));

  /**
   * Client JVM heap of 256 * 1024 * 1024L = 268435456 bytes (256 MiB).
   */
  public static final MemoryParamSpec HDFS_CLIENT_CONFIG_JAVA_HEAPSIZE =
      CommonParamSpecs.clientJavaHeapSizeParamSpec("hdfs_client_java_heapsize",
          256 * 1024 * 1024L, ImmutableSet.of(RoleNames.GATEWAY));

  /**
   * The default client JVM option -Djava.net.preferIPv4Stack=true makes the JVM prefer IPv4.
   */
  public static final StringParamSpec HDFS_CLIENT_CONFIG_JAVA_OPTS =
      CommonParamSpecs.clientJavaAdditionalOptions("hdfs_client_java_opts",
          "-Djava.net.preferIPv4Stack=true", ImmutableSet.of(RoleNames.GATEWAY));

  /**
   * Priority 90 by default, at least 0, gateways only.
   */
  public static final NumericParamSpec HDFS_CLIENT_CONFIG_PRIORITY =
      NumericParamSpec.builder()
          .templateName("client_config_priority")
          .i18nKeyPrefix("config.hdfs.client_config_priority")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.GATEWAY))
          .defaultValue(90L)
          .i18nKeyPrefix("config.common.client_config_priority")
          .min(0L)
          .build();

  /**
   * Root directory of deployed client configurations, /etc/hadoop by default.
   */
  public static final PathParamSpec HDFS_CLIENT_CONFIG_ROOT =
      PathParamSpec.builder()
          .templateName("client_config_root_dir")
          .i18nKeyPrefix("config.hdfs.client_config_root_dir")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.GATEWAY))
          .defaultValue("/etc/hadoop")
          .i18nKeyPrefix("config.common.client_config_root_dir")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .build();

  /**
   * Client short-circuit reads, off by default. DFS_DATANODE_READ_SHORTCIRCUIT writes the same
   * property, dfs.client.read.shortcircuit, for DataNodes with default true.
   */
  public static final BooleanParamSpec HDFS_CLIENT_DFS_CLIENT_READ_SHORTCIRCUIT =
      BooleanParamSpec.builder()
          .templateName("dfs_client_read_shortcircuit")
          .i18nKeyPrefix("config.hdfs.dfs_client_read_shortcircuit")
          .supportedVersions("dfs.client.read.shortcircuit")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.GATEWAY))
          .defaultValue(false)
          .clientConfig(true)
          .build();

  /**
   * Number of cached short-circuit streams: 256 by default, at least 0. No role types are named.
   */
  public static final NumericParamSpec HDFS_CLIENT_READ_SHORTCIRCUIT_STREAMS_CACHE_SIZE =
      NumericParamSpec.builder()
          .templateName("dfs_client_read_shortcircuit_streams_cache_size")
          .i18nKeyPrefix("config.hdfs.dfs_client_read_shortcircuit_streams_cache_size")
          .supportedVersions("dfs.client.read.shortcircuit.streams.cache.size")
          .defaultValue(256L)
          .min(0L)
          .build();

  /**
   * Legacy block reader, off by default.
   */
  public static final BooleanParamSpec HDFS_CLIENT_USE_LEGACY_BLOCKREADER =
      BooleanParamSpec.builder()
          .templateName("dfs_client_use_legacy_blockreader")
          .i18nKeyPrefix("config.hdfs.dfs_client_use_legacy_blockreader")
          .supportedVersions("dfs.client.use.legacy.blockreader")
          .defaultValue(false)
          .build();

  /**
   * Timeout of block storage location lookups: 10000 ms = 10 s. It is a service setting.
   */
  public static final NumericParamSpec DFS_CLIENT_FILE_BLOCK_STORAGE_LOCATIONS_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("dfs_client_file_block_storage_locations_timeout")
          .i18nKeyPrefix("config.hdfs.dfs_client_file_block_storage_locations_timeout")
          .supportedVersions("dfs.client.file-block-storage-locations.timeout.millis")
          .defaultValue(10000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Service-wide hdfs-site.xml safety valve, emitted for every role in HDFS_DAEMON_ROLES and
   * therefore not for gateways.
   */
  public static final ParamSpec<String> HDFS_SERVICE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HDFS",
          "hdfs_service_config_safety_valve", HDFS_SITE_XML, HDFS_DAEMON_ROLES);

  /**
   * Same role set as the valve above, but the target file is hadoop-policy.xml.
   */
  public static final ParamSpec<String> HADOOP_POLICY_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HDFS",
          "hadoop_policy_config_safety_valve", "hadoop-policy.xml", HDFS_DAEMON_ROLES);

  /**
   * hdfs-site.xml safety valve for replication, built with null in place of a role set.
   */
  public static final ParamSpec<String> HDFS_REPLICATION_HDFS_SITE_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve("HDFS",
          "hdfs_replication_hdfs_site_safety_valve", HDFS_SITE_XML, null);

  /**
   * core-site.xml counterpart of the replication valve above, also built with a null role set.
   */
  public static final ParamSpec<String> HDFS_REPLICATION_CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve("HDFS",
          "hdfs_replication_core_site_safety_valve", "core-site.xml", null);

  /**
   * hadoop-env.sh environment valve for replication, with a null role set.
   */
  public static final EnvironmentParamSpec HDFS_REPLICATION_HADOOP_ENV_SAFETY_VALVE =
      CommonParamSpecs.replicationEnvSafetyValve("HDFS",
          "hadoop-env.sh", "hdfs_replication_haoop_env_sh_safety_valve", null);

  /**
   * Replication environment valve targeting the name environment instead of a file.
   */
  public static final EnvironmentParamSpec HDFS_REPLICATION_ENV_SAFETY_VALVE =
      CommonParamSpecs.replicationEnvSafetyValve("HDFS",
          "environment", "hdfs_replication_env_safety_valve", null);

  /**
   * Environment safety valve labelled HDFS Shell Commands, built with AUTH_SERVICE_CONFIG as its
   * third argument.
   */
  public static final EnvironmentParamSpec HDFS_SHELL_CMD_ENV_SAFETY_VALVE =
      CommonParamSpecs.envSafetyValve("HDFS Shell Commands",
          "hdfs_shell_cmd_env_safety_valve", "AUTH_SERVICE_CONFIG");

  /**
   * First of the per-role-type hdfs-site.xml safety valves. Each one is listed only in its own
   * role type's set, for example this one in NAMENODE_PARAMS.
   */
  public static final ParamSpec<String> NAMENODE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.NAMENODE,
          "namenode_config_safety_valve", "hdfs-site.xml");

  public static final ParamSpec<String> DATANODE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.DATANODE,
          "datanode_config_safety_valve", "hdfs-site.xml");

  /**
   * SecondaryNameNode valve, listed in SECONDARYNAMENODE_PARAMS.
   */
  public static final ParamSpec<String> SECONDARY_NAMENODE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.SECONDARYNAMENODE,
          "secondarynamenode_config_safety_valve", "hdfs-site.xml");

  public static final ParamSpec<String> BALANCER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.BALANCER,
          "balancer_config_safety_valve", "hdfs-site.xml");

  /**
   * Failover controller valve, listed in FAILOVER_CONTROLLER_PARAMS.
   */
  public static final ParamSpec<String> FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.FAILOVERCONTROLLER,
          "fc_config_safety_valve", "hdfs-site.xml");

  public static final ParamSpec<String> JOURNALNODE_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.JOURNALNODE,
          "jn_config_safety_valve", "hdfs-site.xml");

  public static final ParamSpec<String> NFSGATEWAY_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.NFSGATEWAY,
          "nfsgateway_config_safety_valve", "hdfs-site.xml");

  /**
   * HttpFS has two valves: this one for httpfs-site.xml, and the next one for its hdfs-site.xml.
   * Both are in HTTPFS_PARAMS.
   */
  public static final ParamSpec<String> HTTPFS_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.HTTPFS,
          "httpfs_config_safety_valve", "httpfs-site.xml");

  public static final ParamSpec<String> HTTPFS_HDFS_SITE_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.HTTPFS,
          "httpfs_hdfs_site_safety_valve", "hdfs-site.xml");

  /** Extra lines of the dfs.hosts file. */
  public static final ParagraphParamSpec NAMENODE_HOSTS_ALLOW_SAFETY_VALVE =
      ParagraphParamSpec.builder()
          .templateName("namenode_hosts_allow_safety_valve")
          .i18nKeyPrefix("config.hdfs.namenode_hosts_allow_safety_valve")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .safetyValve(true)
          .build();

  /** Extra lines of the dfs.hosts.exclude file. */
  public static final ParagraphParamSpec NAMENODE_HOSTS_EXCLUDE_SAFETY_VALVE =
      ParagraphParamSpec.builder()
          .templateName("namenode_hosts_exclude_safety_valve")
          .i18nKeyPrefix("config.hdfs.namenode_hosts_exclude_safety_valve")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .safetyValve(true)
          .build();

  /** Extra entries of the combined (JSON) hosts file. */
  public static final ParagraphParamSpec NAMENODE_ALL_HOSTS_SAFETY_VALVE =
      ParagraphParamSpec.builder()
          .templateName("namenode_all_hosts_safety_valve")
          .i18nKeyPrefix("config.hdfs.namenode_all_hosts_safety_valve")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .safetyValve(true)
          .build();

  /**
   * Plugin specs built by RangerPluginParams for the HDFS plugin type. The cache directory and
   * both spool paths are NameNode settings; the audit path, proxy settings and three safety valves
   * are service settings.
   */
  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RangerPluginParams.PluginType.HDFS);

  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RangerPluginParams.PluginType.HDFS);

  /**
   * Both spool defaults lie under /var/log/hadoop-hdfs, the same root as HDFS_LOG_DIR, but are
   * written out as literals.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/hadoop-hdfs/audit/hdfs/spool");

  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/hadoop-hdfs/audit/solr/spool");

  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RangerPluginParams.PluginType.HDFS);

  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RangerPluginParams.PluginType.HDFS);

  /**
   * Labelled with HUMANIZED_SERVICE_NAME, which is declared above this spec so it is already
   * initialized here.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE =
      RangerPluginParams.makeAuditSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HDFS);

  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE =
      RangerPluginParams.makePolicyMgrSSLSafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HDFS);

  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE =
      RangerPluginParams.makeSecuritySafetyValve(HUMANIZED_SERVICE_NAME, RangerPluginParams.PluginType.HDFS);

  /**
   * Asynchronous NameNode audit logging, off by default.
   */
  public static final BooleanParamSpec DFS_NAMENODE_AUDIT_LOG_ASYNC =
      BooleanParamSpec.builder()
          .templateName("dfs_namenode_audit_log_async")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_audit_log_async")
          .supportedVersions("dfs.namenode.audit.log.async")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /**
   * Client RPC port 8020, tied to the fs.defaultFS property. No role types are named.
   */
  public static final PortNumberParamSpec NAMENODE_HDFS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("namenode_port")
          .i18nKeyPrefix("config.hdfs.namenode_port")
          .supportedVersions("fs.defaultFS")
          .defaultValue(8020L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Service RPC port with no default. NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE (8022) is the
   * value set when a NameNode without one joins HA or federation.
   */
  public static final PortNumberParamSpec NAMENODE_HDFS_SERVICE_RPC_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_namenode_servicerpc_address")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_servicerpc_address")
          .supportedVersions("dfs.namenode.servicerpc-address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Web UI port: 50070 before 6.0.0 and 9870 from 6 on, chosen through sinceCdh6.
   */
  public static final PortNumberParamSpec NAMENODE_WEB_UI_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_http_port")
          .i18nKeyPrefix("config.hdfs.dfs_http_port")
          .supportedVersions("dfs.namenode.http-address")
          .defaultValue(sinceCdh6(50070L, 9870L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * HTTPS port: 50470 before 6.0.0 and 9871 after.
   */
  public static final PortNumberParamSpec DFS_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_https_port")
          .i18nKeyPrefix("config.hdfs.dfs_https_port")
          .supportedVersions("dfs.https.port")
          .defaultValue(sinceCdh6(50470L, 9871L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Binds the NameNode to the wildcard address, off by default.
   */
  public static final BooleanParamSpec NAMENODE_BIND_WILDCARD =
      BooleanParamSpec.builder()
          .templateName("namenode_bind_wildcard")
          .i18nKeyPrefix("config.hdfs.namenode_bind_wildcard")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /**
   * 4L * 1024 * 1024 * 1024 = 4294967296 bytes (4 GiB). The leading 4L keeps the product in long;
   * as an int it would overflow past 2147483647.
   */
  public static final MemoryParamSpec NAMENODE_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("NameNode",
          "namenode_java_heapsize", 4L * 1024 * 1024 * 1024)
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .build();

  public static final StringParamSpec NAMENODE_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("NameNode", "namenode_java_opts");

  /**
   * NameNode logs go under HDFS_LOG_DIR, /var/log/hadoop-hdfs, with mode 0775, which gives group
   * write permission.
   */
  public static final PathParamSpec NAMENODE_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("NameNode", "namenode_log_dir",
          HDFS_LOG_DIR, 0775);

  /**
   * Log event whitelist with the NameNode defaults, which SECONDARY_NAMENODE_LOG_WHITELIST reuses.
   */
  public static final LogEventWhitelistParamSpec NAMENODE_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.NAMENODE_DEFAULT);

  /**
   * Required local metadata directories with mode 0700 (owner only) and unbounded list length.
   */
  public static final PathListParamSpec DFS_NAME_DIR_LIST =
      PathListParamSpec.builder()
          .templateName("dfs_name_dir_list")
          .i18nKeyPrefix("config.hdfs.namenode.dfs_name_dir_list")
          .supportedVersions("dfs.namenode.name.dir")
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0700)
          .required(true)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Optional separate edits directories, also with mode 0700.
   */
  public static final PathListParamSpec DFS_NAMENODE_EDITS_DIR =
      PathListParamSpec.builder()
          .templateName("dfs_namenode_edits_dir")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_edits_dir")
          .supportedVersions("dfs.namenode.edits.dir")
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0700)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * Shared edits directory of an HA pair. DisableHACommand clears it from the active NameNode and
   * from that NameNode's group.
   */
  public static final PathParamSpec DFS_NAMENODE_SHARED_EDITS_DIR =
      PathParamSpec.builder()
          .templateName("dfs_namenode_shared_edits_dir")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_shared_edits_dir")
          .supportedVersions("dfs.namenode.shared.edits.dir")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0700)
          .build();

  /** Name of the journal on the JournalNodes; the nameservice of this NameNode when unset. */
  public static final StringParamSpec DFS_NAMENODE_QUORUM_JOURNAL_NAME =
      StringParamSpec.builder()
          .templateName("dfs_namenode_quorum_journal_name")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_quorum_journal_name")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .build();

  /**
   * Restoring failed name directories, off by default.
   */
  public static final BooleanParamSpec DFS_NAME_DIR_RESTORE =
      BooleanParamSpec.builder()
          .templateName("dfs_name_dir_restore")
          .i18nKeyPrefix("config.hdfs.dfs_name_dir_restore")
          .supportedVersions("dfs.namenode.name.dir.restore")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /**
   * Nameservice a NameNode belongs to. It has no default, and DisableHACommand clears it when the
   * service is not federated.
   */
  public static final StringParamSpec DFS_FEDERATION_NAMENODE_NAMESERVICE =
      StringParamSpec.builder()
          .templateName("dfs_federation_namenode_nameservice")
          .i18nKeyPrefix("config.hdfs.dfs_federation_namenode_nameservice")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .build();

  /** HDFS paths that clients see on this nameservice (view file system mount points). */
  public static final StringListParamSpec NAMESERVICE_MOUNTPOINTS =
      StringListParamSpec.builder()
          .templateName("nameservice_mountpoints")
          .i18nKeyPrefix("config.hdfs.nameservice_mountpoints")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(ImmutableList.of("/"))
          .maxLen(Integer.MAX_VALUE)
          .build();

  /** Unique id of a NameNode within its nameservice; the role id by default. */
  public static final StringParamSpec NAMENODE_ID =
      StringParamSpec.builder()
          .templateName("namenode_id")
          .i18nKeyPrefix("config.hdfs.namenode_id")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .hidden(true)
          .build();

  /**
   * RPC handler threads: 30 by default, at least 1. The service handler count below has the same
   * bounds.
   */
  public static final NumericParamSpec DFS_NAMENODE_HANDLER_COUNT =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_handler_count")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_handler_count")
          .supportedVersions("dfs.namenode.handler.count")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(30L)
          .min(1L)
          .build();

  /**
   * Handler threads of the service RPC port: 30 by default, at least 1.
   */
  public static final NumericParamSpec DFS_NAMENODE_SERVICE_HANDLER_COUNT =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_service_handler_count")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_service_handler_count")
          .supportedVersions("dfs.namenode.service.handler.count")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(30L)
          .min(1L)
          .build();

  /**
   * Offered only in SERVICE_CDH5_VERSION_RANGE. DFS_NAMENODE_ACCESSTIME_PRECISION carries the same
   * default, 3600000 ms = one hour, under the newer property name.
   */
  public static final NumericParamSpec DFS_ACCESS_TIME_PRECISION =
      NumericParamSpec.builder()
          .templateName("dfs_access_time_precision")
          .i18nKeyPrefix("config.hdfs.dfs_access_time_precision")
          .supportedVersions("dfs.access.time.precision", Constants.SERVICE_CDH5_VERSION_RANGE)
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(3600000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 3600000 ms = 1 h, and 0 is allowed.
   */
  public static final NumericParamSpec DFS_NAMENODE_ACCESSTIME_PRECISION =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_accesstime_precision")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_accesstime_precision")
          .supportedVersions("dfs.namenode.accesstime.precision")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(3600000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Avoid reading from stale DataNodes, off by default. Staleness comes from
   * DFS_NAMENODE_STALE_DATANODE_INTERVAL.
   */
  public static final BooleanParamSpec DFS_NAMENODE_AVOID_READ_STALE_DATANODE =
      BooleanParamSpec.builder()
          .templateName("dfs_namenode_avoid_read_stale_datanode")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_avoid_read_stale_datanode")
          .supportedVersions("dfs.namenode.avoid.read.stale.datanode")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /**
   * Write-side counterpart of the read setting above, also off by default.
   */
  public static final BooleanParamSpec DFS_NAMENODE_AVOID_WRITE_STALE_DATANODE =
      BooleanParamSpec.builder()
          .templateName("dfs_namenode_avoid_write_stale_datanode")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_avoid_write_stale_datanode")
          .supportedVersions("dfs.namenode.avoid.write.stale.datanode")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /**
   * A DataNode counts as stale after 30000 ms = 30 s without a heartbeat.
   */
  public static final NumericParamSpec DFS_NAMENODE_STALE_DATANODE_INTERVAL =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_stale_datanode_interval")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_stale_datanode_interval")
          .supportedVersions("dfs.namenode.stale.datanode.interval")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Fraction between 0.0 and 1.0, 0.5 by default.
   */
  public static final DoubleParamSpec DFS_NAMENODE_WRITE_STALE_DATANODE_RATIO =
      DoubleParamSpec.builder()
          .templateName("dfs_namenode_write_stale_datanode_ratio")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_write_stale_datanode_ratio")
          .supportedVersions("dfs.namenode.write.stale.datanode.ratio")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(0.5)
          .min(0.0)
          .max(1.0)
          .build();

  /**
   * Longest path component: 255 by default, at least 0.
   */
  public static final NumericParamSpec DFS_NAMENODE_FS_LIMITS_MAX_LENGTH =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_fs_limits_max_component_length")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_fs_limits_max_component_length")
          .supportedVersions("dfs.namenode.fs-limits.max-component-length")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(255L)
          .min(0L)
          .build();

  /**
   * Fraction between 0.0 and 1.0, 0.32 by default.
   */
  public static final DoubleParamSpec DFS_NAMENODE_INVALIDATE_WORK_PCT =
      DoubleParamSpec.builder()
          .templateName("dfs_namenode_invalidate_work_pct_per_iteration")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_invalidate_work_pct_per_iteration")
          .supportedVersions("dfs.namenode.invalidate.work.pct.per.iteration")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(0.32)
          .min(0.0)
          .max(1.0)
          .build();

  /**
   * Soft limit of 20 replication streams. The next spec sets the hard limit to 40.
   */
  public static final NumericParamSpec DFS_NAMENODE_REPLICATION_MAX_STREAMS =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_replication_max_streams")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_replication_max_streams")
          .supportedVersions("dfs.namenode.replication.max-streams")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(20L)
          .min(1L)
          .build();

  /**
   * Hard limit of 40, twice the soft limit in DFS_NAMENODE_REPLICATION_MAX_STREAMS.
   */
  public static final NumericParamSpec DFS_NAMENODE_REPLICATION_MAX_STREAMS_HARD_LIMIT =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_replication_max_streams_hard_limit")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_replication_max_streams_hard_limit")
          .supportedVersions("dfs.namenode.replication.max-streams-hard-limit")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(40L)
          .min(1L)
          .build();

  /**
   * Replication work multiplier: 10 by default, at least 1.
   */
  public static final NumericParamSpec DFS_NAMENODE_REPLICATION_WORK_MULTIPLIER =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_replication_work_multiplier_per_iteration")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_replication_work_multiplier_per_iteration")
          .supportedVersions("dfs.namenode.replication.work.multiplier.per.iteration")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(10L)
          .min(1L)
          .build();

  /**
   * Capturing open files in snapshots is on by default.
   */
  public static final BooleanParamSpec DFS_NAMENODE_SNAPSHOT_CAPTURE_OPENFILES =
      BooleanParamSpec.builder()
          .templateName("dfs_namenode_snapshot_capture_openfiles")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_snapshot_capture_openfiles")
          .supportedVersions("dfs.namenode.snapshot.capture.openfiles")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(true)
          .build();

  /**
   * Delay of block deletion after startup, in seconds: 0 by default.
   */
  public static final NumericParamSpec DFS_NAMENODE_STARTUP_DELAY_BLOCK_DELETION_SEC =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_startup_delay_block_deletion_sec")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_startup_delay_block_deletion_sec")
          .supportedVersions("dfs.namenode.startup.delay.block.deletion.sec")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(0L)
          .units(ParamUnits.SECONDS)
          .min(0L)
          .build();

  /**
   * Safe mode extension: 30000 ms = 30 s.
   */
  public static final NumericParamSpec DFS_SAFEMODE_EXTENSION =
      NumericParamSpec.builder()
          .templateName("dfs_safemode_extension")
          .i18nKeyPrefix("config.hdfs.dfs_safemode_extension")
          .supportedVersions("dfs.namenode.safemode.extension")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(30000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Release-dependent default built inline: 0 before 5.9.0 and 1 from
   * SERVICE_VERSIONS_SINCE_CDH5_9_0 on.
   */
  public static final NumericParamSpec DFS_SAFEMODE_MIN_DATANODES =
      NumericParamSpec.builder()
          .templateName("dfs_safemode_min_datanodes")
          .i18nKeyPrefix("config.hdfs.dfs_safemode_min_datanodes")
          .supportedVersions("dfs.namenode.safemode.min.datanodes")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(ImmutableRangeMap.<Release, Long>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0, 0L)
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0, 1L).build())
          .min(0L)
          .build();

  /**
   * 0.999 by default and at most 1.0. No minimum is set.
   */
  public static final DoubleParamSpec DFS_SAFEMODE_THRESHOLD_PCT =
      DoubleParamSpec.builder()
          .templateName("dfs_safemode_threshold_pct")
          .i18nKeyPrefix("config.hdfs.dfs_safemode_threshold_pct")
          .supportedVersions("dfs.namenode.safemode.threshold-pct")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(0.999)
          .max(1.0)
          .build();

  /**
   * 500000 blocks per interval, at least 1.
   */
  public static final NumericParamSpec DFS_DECOMMISSION_BLOCKS_PER_INTERVAL =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_decommission_blocks_per_interval")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_decommission_blocks_per_interval")
          .supportedVersions("dfs.namenode.decommission.blocks.per.interval")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(500000L)
          .min(1L)
          .build();

  /**
   * 100 tracked nodes by default, and 0 is allowed.
   */
  public static final NumericParamSpec DFS_DECOMMISSION_MAX_CONCURRENT_TRACKED_NODES =
      NumericParamSpec.builder()
          .templateName("dfs_namenode_decommission_max_concurrent_tracked_nodes")
          .i18nKeyPrefix("config.hdfs.dfs_namenode_decommission_max_concurrent_tracked_nodes")
          .supportedVersions("dfs.namenode.decommission.max.concurrent.tracked.nodes")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(100L)
          .min(0L)
          .build();

  /** Hosts being decommissioned or decommissioned; written to the dfs.hosts.exclude file. */
  public static final HostListParamSpec DFS_HOSTS_DECOMMISSION =
      HostListParamSpec.builder()
          .templateName("dfs_hosts_decommission")
          .i18nKeyPrefix("config.hdfs.dfs_hosts_decommission")
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .defaultValue(ImmutableList.<String>of())
          .separator("\n")
          .hidden(true)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /** Hosts entering or in maintenance state, with their expiry times. */
  public static final HdfsMaintenanceStateHostsParamSpec DFS_HOSTS_MAINTENANCE =
      HdfsMaintenanceStateHostsParamSpec.builder()
          .templateName("dfs_hosts_maintenance")
          .i18nKeyPrefix("config.hdfs.dfs_hosts_maintenance")
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .defaultValue(ImmutableList.<HdfsMaintenanceStateHost>of())
          .hidden(true)
          .build();

  /**
   * NameNode checkpoint period: 3600 s = 1 h. SECONDARY_NAMENODE_CHECKPOINT_PERIOD uses the same
   * template name, fs_checkpoint_period, but is emitted for the SecondaryNameNode.
   */
  public static final NumericParamSpec NAMENODE_CHECKPOINT_PERIOD =
      NumericParamSpec.builder()
          .templateName("fs_checkpoint_period")
          .i18nKeyPrefix("config.hdfs.fs_checkpoint_period")
          .supportedVersions("dfs.namenode.checkpoint.period")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(3600L)
          .units(ParamUnits.SECONDS)
          .min(1L)
          .build();

  /**
   * 1000000 transactions per checkpoint. The template name fs_checkpoint_txns is shared with
   * SECONDARY_NAMENODE_CHECKPOINT_TXNS.
   */
  public static final NumericParamSpec NAMENODE_CHECKPOINT_TXNS =
      NumericParamSpec.builder()
          .templateName("fs_checkpoint_txns")
          .i18nKeyPrefix("config.hdfs.fs_checkpoint_txns")
          .supportedVersions("dfs.namenode.checkpoint.txns")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(1000000L)
          .min(1L)
          .build();

  /**
   * Image transfer bandwidth in bytes per second, 0 by default. It is emitted for NameNodes and
   * SecondaryNameNodes but listed only in NAMENODE_PARAMS.
   */
  public static final NumericParamSpec DFS_IMAGE_TRANSFER_BANDWIDTHPERSEC =
      NumericParamSpec.builder()
          .templateName("dfs_image_transfer_bandwidthPerSec")
          .i18nKeyPrefix("config.hdfs.dfs_image_transfer_bandwidthPerSec")
          .supportedVersions("dfs.image.transfer.bandwidthPerSec")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.SECONDARYNAMENODE))
          .defaultValue(0L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Image transfer timeout: 60000 ms = 60 s. It is emitted for the same two role types but listed
   * in SERVICE_PARAMS.
   */
  public static final NumericParamSpec DFS_IMAGE_TRANSFER_TIMEOUT_MS =
      NumericParamSpec.builder()
          .templateName("dfs_image_transfer_timeout")
          .i18nKeyPrefix("config.hdfs.dfs_image_transfer_timeout")
          .supportedVersions("dfs.image.transfer.timeout")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE, RoleNames.SECONDARYNAMENODE))
          .defaultValue(60000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * Log level of the StateChange logger, taken from CommonParamSpecs.LOG_LEVEL_SET, INFO by
   * default.
   */
  public static final StringEnumParamSpec NAMENODE_STATECHANGE_LOG_THRESHOLD =
      StringEnumParamSpec.builder()
          .templateName("namenode_statechange_log_threshold")
          .i18nKeyPrefix("config.hdfs.namenode_statechange_log_threshold")
          .supportedVersions("log4j.logger.org.apache.hadoop.hdfs.StateChange")
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .supportedVersions("log4j.logger.org.apache.hadoop.hdfs.StateChange")
          .validValues(CommonParamSpecs.LOG_LEVEL_SET)
          .defaultValue("INFO")
          .build();

  /**
   * Same as above for the BlockStateChange logger.
   */
  public static final StringEnumParamSpec NAMENODE_BLOCKSTATECHANGE_LOG_THRESHOLD =
      StringEnumParamSpec.builder()
          .templateName("namenode_blockstatechange_log_threshold")
          .i18nKeyPrefix("config.hdfs.namenode_blockstatechange_log_threshold")
          .supportedVersions("log4j.logger.BlockStateChange")
          .roleTypesToEmitFor(RoleNames.NAMENODE)
          .supportedVersions("log4j.logger.BlockStateChange")
          .validValues(CommonParamSpecs.LOG_LEVEL_SET)
          .defaultValue("INFO")
          .build();

  /**
   * NameNode Thrift thread bounds: max 20 and min 10 (next). The DataNode has its own pair with
   * the same property names.
   */
  public static final NumericParamSpec NAMENODE_DFS_THRIFT_THREADS_MAX =
      NumericParamSpec.builder()
          .templateName("namenode_dfs_thrift_threads_max")
          .i18nKeyPrefix("config.hdfs.namenode_dfs_thrift_threads_max")
          .supportedVersions("dfs.thrift.threads.max")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(20L)
          .min(1L)
          .build();

  /**
   * 10 threads by default, at least 1.
   */
  public static final NumericParamSpec NAMENODE_DFS_THRIFT_THREADS_MIN =
      NumericParamSpec.builder()
          .templateName("namenode_dfs_thrift_threads_min")
          .i18nKeyPrefix("config.hdfs.namenode_dfs_thrift_threads_min")
          .supportedVersions("dfs.thrift.threads.min")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(10L)
          .min(1L)
          .build();

  /**
   * 60 s by default, at least 0.
   */
  public static final NumericParamSpec NAMENODE_DFS_THRIFT_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("namenode_dfs_thrift_timeout")
          .i18nKeyPrefix("config.hdfs.namenode_dfs_thrift_timeout")
          .supportedVersions("dfs.thrift.timeout")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(60L)
          .units(ParamUnits.SECONDS)
          .min(0L)
          .build();

  /** Whether the NameNode loads the Thrift plugin that the Hue file browser used. */
  public static final BooleanParamSpec HUE_NAMENODE_PLUGIN =
      BooleanParamSpec.builder()
          .templateName("hue_namenode_plugin")
          .i18nKeyPrefix("config.hdfs.hue_namenode_plugin")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /** Whether the NameNode loads the authorization plugin. */
  public static final BooleanParamSpec CLOUDERA_NAMENODE_AUTH_PLUGIN =
      BooleanParamSpec.builder()
          .templateName("namenode_authorization_plugin")
          .i18nKeyPrefix("config.hdfs.namenode_authorization_plugin")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .build();

  /**
   * Erasure coding, off by default, offered from SERVICE_VERSIONS_SINCE_CDH6_0_0.
   */
  public static final BooleanParamSpec ERASURE_CODING_ENABLED =
      BooleanParamSpec.builder()
          .templateName("erasure_coding_enabled")
          .i18nKeyPrefix("config.hdfs.erasure_coding_enabled")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue(false)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0)
          .build();

  /**
   * Default policy name RS-6-3-1024k, offered from 6.0.0 on.
   */
  public static final StringParamSpec ERASURE_CODING_DEFAULT_POLICY =
      StringParamSpec.builder()
          .templateName("erasure_coding_default_policy")
          .i18nKeyPrefix("config.hdfs.erasure_coding_default_policy")
          .supportedVersions("dfs.namenode.ec.system.default.policy", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0)
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NAMENODE))
          .defaultValue("RS-6-3-1024k")
          .build();

  /**
   * Reconstruction threads per DataNode: 8 by default, at least 1.
   */
  public static final NumericParamSpec ERASURE_CODING_RECONSTRUCTION_THREADS =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_ec_reconstruction_threads")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_ec_reconstruction_threads")
          .supportedVersions("dfs.datanode.ec.reconstruction.threads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(8L)
          .min(1L)
          .build();

  /**
   * Striped-read timeout: 5000 ms = 5 s.
   */
  public static final NumericParamSpec ERASURE_CODING_RECONSTRUCTION_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_ec_reconstruction_stripedread_timeout_millis")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_ec_reconstruction_stripedread_timeout_millis")
          .supportedVersions("dfs.datanode.ec.reconstruction.stripedread.timeout.millis")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(5000L)
          .units(ParamUnits.MILLISECONDS)
          .min(0L)
          .build();

  /**
   * 0.5 by default, with a minimum of 0.0 and no maximum.
   */
  public static final DoubleParamSpec ERASURE_CODING_RECONSTRUCTION_XMITS_WEIGHT =
      DoubleParamSpec.builder()
          .templateName("dfs_datanode_ec_reconstruction_xmits_weight")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_ec_reconstruction_xmits_weight")
          .supportedVersions("dfs.datanode.ec.reconstruction.xmits.weight")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(0.5)
          .min(0.0)
          .build();

  /** Truststore with which the server checks the TLS certificate of the NameNode. */
  public static final PathParamSpec HDFS_NAMENODE_TRUSTSTORE_FILE =
      PathParamSpec.builder()
          .templateName("hdfs_namenode_truststore_file")
          .i18nKeyPrefix("config.hdfs.hdfs_namenode_truststore_file")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .build();

  /**
   * Password of HDFS_NAMENODE_TRUSTSTORE_FILE.
   */
  public static final PasswordParamSpec HDFS_NAMENODE_TRUSTSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("hdfs_namenode_truststore_password")
          .i18nKeyPrefix("config.hdfs.hdfs_namenode_truststore_password")
          .build();

  /**
   * DataNode IPC port: 50020 before 6.0.0 and 9867 after.
   */
  public static final PortNumberParamSpec DATANODE_PROTOCOL_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_datanode_ipc_port")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_ipc_port")
          .supportedVersions("dfs.datanode.ipc.address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(sinceCdh6(50020L, 9867L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Data transfer port: 50010 before 6.0.0 and 9866 after.
   */
  public static final PortNumberParamSpec DATANODE_TRANSCEIVER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_datanode_port")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_port")
          .supportedVersions("dfs.datanode.address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(sinceCdh6(50010L, 9866L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * HTTP port: 50075 before 6.0.0 and 9864 after.
   */
  public static final PortNumberParamSpec DATANODE_WEB_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_datanode_http_port")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_http_port")
          .supportedVersions("dfs.datanode.http.address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(sinceCdh6(50075L, 9864L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * HTTPS port: 50475 before 6.0.0 and 9865 after.
   */
  public static final PortNumberParamSpec DATANODE_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_datanode_https_port")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_https_port")
          .supportedVersions("dfs.datanode.https.address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(sinceCdh6(50475L, 9865L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Binds the DataNode to the wildcard address, off by default.
   */
  public static final BooleanParamSpec DATANODE_BIND_WILDCARD =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_bind_wildcard")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_bind_wildcard")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(false)
          .build();

  /**
   * 4 GiB (4294967296 bytes) by default, with autoConfigShare 10.
   */
  public static final MemoryParamSpec DATANODE_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("DataNode",
          "datanode_java_heapsize", 4L * 1024 * 1024 * 1024L)
          .roleTypesToEmitFor(RoleNames.DATANODE)
          .autoConfigShare(10)
          .build();

  public static final StringParamSpec DATANODE_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("DataNode", "datanode_java_opts");

  /**
   * DataNode logs go under /var/log/hadoop-hdfs with mode 0775.
   */
  public static final PathParamSpec DATANODE_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("DataNode", "datanode_log_dir",
          HDFS_LOG_DIR, 0775);

  public static final LogEventWhitelistParamSpec DATANODE_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.DATANODE_DEFAULT);

  /** Data directories of a DataNode; each may carry a storage type prefix such as [SSD]. */
  public static final PrefixedPathListParamSpec DFS_DATA_DIR_LIST =
      PrefixedPathListParamSpec.builder()
          .templateName("dfs_data_dir_list")
          .i18nKeyPrefix("config.hdfs.dfs_data_dir_list")
          .supportedVersions("dfs.datanode.data.dir")
          .roleTypesToEmitFor(RoleNames.DATANODE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0700)
          .separator(",")
          .prefixRegex("\\[(DISK|SSD|ARCHIVE|RAM_DISK|PROVIDED)\\]",
              Constants.SERVICE_ALL_VERSIONS_RANGE)
          .required(true)
          .build();

  /**
   * Permission string 700, matching the 0700 mode given to DFS_DATA_DIR_LIST.
   */
  public static final StringParamSpec DFS_DATANODE_DATA_DIR_PERM =
      StringParamSpec.builder()
          .templateName("dfs_datanode_data_dir_perm")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_data_dir_perm")
          .supportedVersions("dfs.datanode.data.dir.perm")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue("700")
          .build();

  /**
   * 3 handler threads by default, at least 1.
   */
  public static final NumericParamSpec DATANODE_HANDLER_COUNT =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_handler_count")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_handler_count")
          .supportedVersions("dfs.datanode.handler.count")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(3L)
          .min(1L)
          .build();

  /**
   * 10L * 1024 * 1024 * 1024L = 10737418240 bytes (10 GiB) reserved by default.
   */
  public static final NumericParamSpec DATANODE_RESERVED_SPACE =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_du_reserved")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_du_reserved")
          .supportedVersions("dfs.datanode.du.reserved")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(10L * 1024*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Transfer threads: 4096 by default. The template name keeps the older spelling, while the
   * property is dfs.datanode.max.transfer.threads.
   */
  public static final NumericParamSpec DATANODE_TRANSFER_THREADS_MAX =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_max_xcievers")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_max_xcievers")
          .supportedVersions("dfs.datanode.max.transfer.threads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(4096L)
          .min(1L)
          .build();

  /**
   * By default no failed volume is tolerated.
   */
  public static final NumericParamSpec DFS_DATANODE_FAILED_VOLUMES_TOLERATED =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_failed_volumes_tolerated")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_failed_volumes_tolerated")
          .supportedVersions("dfs.datanode.failed.volumes.tolerated")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(0L)
          .min(0L)
          .build();

  /**
   * Offered only in SERVICE_CDH5_VERSION_RANGE, on by default.
   */
  public static final BooleanParamSpec DFS_DATANODE_HDFS_BLOCK_METADATA_ENABLED =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_hdfs_blocks_metadata_enabled")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_hdfs_blocks_metadata_enabled")
          .supportedVersions("dfs.datanode.hdfs-blocks-metadata.enabled", Constants.SERVICE_CDH5_VERSION_RANGE)
          .defaultValue(true)
          .build();

  /**
   * 4 GiB by default. It is shown in the resource management display group and set up by the RM
   * wizard with share 90.
   */
  public static final MemoryParamSpec DFS_DATANODE_MAX_LOCKED_MEMORY =
      MemoryParamSpec.builder()
          .templateName("dfs_datanode_max_locked_memory")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_max_locked_memory")
          .supportedVersions("dfs.datanode.max.locked.memory")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(4L * 1024*1024*1024L)
          .min(0L)
          .displayGroupKey(ResourceManagementParams.RM_DISPLAY_GROUP)
          .autoConfigWizard(AutoConfigWizard.RM)
          .autoConfigShare(90)
          .build();

  /**
   * Readahead of 4 * 1024 * 1024L = 4194304 bytes (4 MiB).
   */
  public static final NumericParamSpec DFS_DATANODE_READAHEAD_BYTES =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_readahead_bytes")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_readahead_bytes")
          .supportedVersions("dfs.datanode.readahead.bytes")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(4*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * DataNode copy of dfs.client.read.shortcircuit, on by default. It is listed in SERVICE_PARAMS
   * though emitted for DataNodes, and the gateway spec for the same property defaults to off.
   */
  public static final BooleanParamSpec DFS_DATANODE_READ_SHORTCIRCUIT =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_read_shortcircuit")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_read_shortcircuit")
          .supportedVersions("dfs.client.read.shortcircuit")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(true)
          .build();

  /**
   * First of three cache flags, all off by default: drop behind reads, drop behind writes, sync
   * behind writes.
   */
  public static final BooleanParamSpec DFS_DATANODE_DROP_CACHE_BEHIND_READS =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_drop_cache_behind_reads")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_drop_cache_behind_reads")
          .supportedVersions("dfs.datanode.drop.cache.behind.reads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(false)
          .build();

  public static final BooleanParamSpec DFS_DATANODE_DROP_CACHE_BEHIND_WRITES =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_drop_cache_behind_writes")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_drop_cache_behind_writes")
          .supportedVersions("dfs.datanode.drop.cache.behind.writes")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(false)
          .build();

  public static final BooleanParamSpec DFS_DATANODE_SYNC_BEHIND_WRITES =
      BooleanParamSpec.builder()
          .templateName("dfs_datanode_sync_behind_writes")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_sync_behind_writes")
          .supportedVersions("dfs.datanode.sync.behind.writes")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(false)
          .build();

  /**
   * 10 GiB (10737418240 bytes) threshold for the available-space policy.
   */
  public static final NumericParamSpec DFS_DATANODE_AVAILABLE_SPACE_BALANCED_THRESHOLD =
      NumericParamSpec.builder()
          .templateName("dfs_datanode_available_space_balanced_threshold")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_available_space_balanced_threshold")
          .supportedVersions("dfs.datanode.available-space-volume-choosing-policy.balanced-space-threshold")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(10L * 1024*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * Preference fraction between 0.0 and 1.0, 0.75 by default.
   */
  public static final DoubleParamSpec DFS_DATANODE_AVAILABLE_SPACE_PREFERENCE =
      DoubleParamSpec.builder()
          .templateName("dfs_datanode_available_space_balanced_preference")
          .i18nKeyPrefix("config.hdfs.dfs_datanode_available_space_balanced_preference")
          .supportedVersions("dfs.datanode.available-space-volume-choosing-policy.balanced-space-preference-fraction")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(0.75)
          .min(0.0)
          .max(1.0)
          .build();

  /**
   * 10 * 1024 * 1024L = 10485760 bytes per second (10 MiB/s).
   */
  public static final NumericParamSpec DFS_BALANCE_BANDWIDTHPERSEC =
      NumericParamSpec.builder()
          .templateName("dfs_balance_bandwidthPerSec")
          .i18nKeyPrefix("config.hdfs.dfs_balance_bandwidthPerSec")
          .supportedVersions("dfs.datanode.balance.bandwidthPerSec")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(10*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * DataNode domain socket, /var/run/hdfs-sockets/dn, a local file path. It is listed in
   * SERVICE_PARAMS.
   */
  public static final PathParamSpec DFS_DOMAIN_SOCKET_PATH =
      PathParamSpec.builder()
          .templateName("dfs_domain_socket_path")
          .i18nKeyPrefix("config.hdfs.dfs_domain_socket_path")
          .supportedVersions("dfs.domain.socket.path")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue("/var/run/hdfs-sockets/dn")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .build();

  /**
   * Users allowed local path access. There is no default, and the list length is unbounded.
   */
  public static final StringListParamSpec DFS_LOCAL_PATH_ACCESS_USER =
      StringListParamSpec.builder()
          .templateName("dfs_block_local_path_access_user")
          .i18nKeyPrefix("config.hdfs.dfs_block_local_path_access_user")
          .supportedVersions("dfs.block.local-path-access.user")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * DataNode Thrift maximum of 20 threads, at least 1.
   */
  public static final NumericParamSpec DATANODE_DFS_THRIFT_THREADS_MAX =
      NumericParamSpec.builder()
          .templateName("datanode_dfs_thrift_threads_max")
          .i18nKeyPrefix("config.hdfs.datanode_dfs_thrift_threads_max")
          .supportedVersions("dfs.thrift.threads.max")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(20L)
          .min(1L)
          .build();

  public static final NumericParamSpec DATANODE_DFS_THRIFT_THREADS_MIN =
      NumericParamSpec.builder()
          .templateName("datanode_dfs_thrift_threads_min")
          .i18nKeyPrefix("config.hdfs.datanode_dfs_thrift_threads_min")
          .supportedVersions("dfs.thrift.threads.min")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(10L)
          .min(1L)
          .build();

  /**
   * 60 s by default, at least 0.
   */
  public static final NumericParamSpec DATANODE_DFS_THRIFT_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("datanode_dfs_thrift_timeout")
          .i18nKeyPrefix("config.hdfs.datanode_dfs_thrift_timeout")
          .supportedVersions("dfs.thrift.timeout")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE))
          .defaultValue(60L)
          .units(ParamUnits.SECONDS)
          .min(0L)
          .build();

  /**
   * SecondaryNameNode HTTP port: 50090 before 6.0.0 and 9868 after.
   */
  public static final PortNumberParamSpec SECONDARY_NAMENODE_WEB_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_secondary_http_port")
          .i18nKeyPrefix("config.hdfs.dfs_secondary_http_port")
          .supportedVersions("dfs.namenode.secondary.http-address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.SECONDARYNAMENODE))
          .defaultValue(sinceCdh6(50090L, 9868L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * HTTPS port: 50495 before 6.0.0 and 9869 after.
   */
  public static final PortNumberParamSpec SECONDARY_NAMENODE_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_secondary_https_port")
          .i18nKeyPrefix("config.hdfs.dfs_secondary_https_port")
          .supportedVersions("dfs.namenode.secondary.https-address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.SECONDARYNAMENODE))
          .defaultValue(sinceCdh6(50495L, 9869L))
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  public static final BooleanParamSpec SECONDARY_NAMENODE_BIND_WILDCARD =
      BooleanParamSpec.builder()
          .templateName("secondary_namenode_bind_wildcard")
          .i18nKeyPrefix("config.hdfs.secondary_namenode_bind_wildcard")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.SECONDARYNAMENODE))
          .defaultValue(false)
          .build();

  /**
   * 4 GiB heap, the same default as the NameNode.
   */
  public static final MemoryParamSpec SECONDARY_NAMENODE_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("SecondaryNameNode",
          "secondary_namenode_java_heapsize", 4L * 1024 * 1024 * 1024)
          .roleTypesToEmitFor(RoleNames.SECONDARYNAMENODE)
          .build();

  public static final StringParamSpec SECONDARY_NAMENODE_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("SecondaryNameNode", "secondarynamenode_java_opts");

  /**
   * SecondaryNameNode logs go under /var/log/hadoop-hdfs with mode 0775.
   */
  public static final PathParamSpec SECONDARY_NAMENODE_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("SecondaryNameNode", "secondarynamenode_log_dir",
          HDFS_LOG_DIR, 0775);

  /**
   * Reuses the NameNode whitelist defaults.
   */
  public static final LogEventWhitelistParamSpec SECONDARY_NAMENODE_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.NAMENODE_DEFAULT);

  /**
   * Required checkpoint directories with mode 0700. DisableHACommand copies the new
   * SecondaryNameNode's value to the base group when that group has none.
   */
  public static final PathListParamSpec FS_CHECKPOINT_DIR_LIST =
      PathListParamSpec.builder()
          .templateName("fs_checkpoint_dir_list")
          .i18nKeyPrefix("config.hdfs.fs_checkpoint_dir_list")
          .supportedVersions("dfs.namenode.checkpoint.dir")
          .roleTypesToEmitFor(RoleNames.SECONDARYNAMENODE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0700)
          .required(true)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * 3600 s. This spec shares the template name of NAMENODE_CHECKPOINT_PERIOD.
   */
  public static final NumericParamSpec SECONDARY_NAMENODE_CHECKPOINT_PERIOD =
      NumericParamSpec.builder()
          .templateName("fs_checkpoint_period")
          .i18nKeyPrefix("config.hdfs.fs_checkpoint_period")
          .supportedVersions("dfs.namenode.checkpoint.period")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.SECONDARYNAMENODE))
          .defaultValue(3600L)
          .units(ParamUnits.SECONDS)
          .min(1L)
          .build();

  /**
   * 1000000 transactions, at least 1.
   */
  public static final NumericParamSpec SECONDARY_NAMENODE_CHECKPOINT_TXNS =
      NumericParamSpec.builder()
          .templateName("fs_checkpoint_txns")
          .i18nKeyPrefix("config.hdfs.fs_checkpoint_txns")
          .supportedVersions("dfs.namenode.checkpoint.txns")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.SECONDARYNAMENODE))
          .defaultValue(1000000L)
          .min(1L)
          .build();

  /**
   * Nameservice of a SecondaryNameNode. DisableHACommand clears it when the service is not
   * federated.
   */
  public static final StringParamSpec DFS_SECONDARYNAMENODE_NAMESERVICE =
      StringParamSpec.builder()
          .templateName("dfs_secondarynamenode_nameservice")
          .i18nKeyPrefix("config.hdfs.dfs_secondarynamenode_nameservice")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.SECONDARYNAMENODE))
          .build();

  /**
   * JournalNode RPC port 8485.
   */
  public static final PortNumberParamSpec DFS_JOURNALNODE_RPC_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_journalnode_rpc_port")
          .i18nKeyPrefix("config.hdfs.dfs_journalnode_rpc_port")
          .supportedVersions("dfs.journalnode.rpc-address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOURNALNODE))
          .defaultValue(8485L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * HTTP port 8480. HTTPS follows with 8481.
   */
  public static final PortNumberParamSpec DFS_JOURNALNODE_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_journalnode_http_port")
          .i18nKeyPrefix("config.hdfs.dfs_journalnode_http_port")
          .supportedVersions("dfs.journalnode.http-address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOURNALNODE))
          .defaultValue(8480L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  public static final PortNumberParamSpec DFS_JOURNALNODE_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("dfs_journalnode_https_port")
          .i18nKeyPrefix("config.hdfs.dfs_journalnode_https_port")
          .supportedVersions("dfs.journalnode.https-address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOURNALNODE))
          .defaultValue(8481L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  public static final BooleanParamSpec JOURNALNODE_BIND_WILDCARD =
      BooleanParamSpec.builder()
          .templateName("journalnode_bind_wildcard")
          .i18nKeyPrefix("config.hdfs.journalnode_bind_wildcard")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOURNALNODE))
          .defaultValue(false)
          .build();

  /**
   * Required edits directory with mode 0700.
   */
  public static final PathParamSpec DFS_JOURNALNODE_EDITS_DIR =
      PathParamSpec.builder()
          .templateName("dfs_journalnode_edits_dir")
          .i18nKeyPrefix("config.hdfs.dfs_journalnode_edits_dir")
          .supportedVersions("dfs.journalnode.edits.dir")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOURNALNODE))
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0700)
          .required(true)
          .build();

  /**
   * Sync between JournalNodes, on by default, from SERVICE_VERSIONS_SINCE_CDH5_11_0.
   */
  public static final BooleanParamSpec DFS_JOURNALNODE_ENABLE_SYNC =
      BooleanParamSpec.builder()
          .templateName("dfs_journalnode_enable_sync")
          .i18nKeyPrefix("config.hdfs.dfs_journalnode_enable_sync")
          .supportedVersions("dfs.journalnode.enable.sync", Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0)
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOURNALNODE))
          .defaultValue(true)
          .build();

  /**
   * 512 * 1024 * 1024L = 536870912 bytes (512 MiB).
   */
  public static final MemoryParamSpec JOURNALNODE_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("JournalNode",
          "journalnode_java_heapsize", 512 * 1024 * 1024L)
          .roleTypesToEmitFor(RoleNames.JOURNALNODE)
          .build();

  public static final StringParamSpec JOURNALNODE_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("JournalNode", "journalnode_java_opts");

  /**
   * JournalNode logs go under /var/log/hadoop-hdfs.
   */
  public static final PathParamSpec JOURNALNODE_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("JournalNode", "journalnode_log_dir",
          HDFS_LOG_DIR, 0775);

  public static final LogEventWhitelistParamSpec JOURNALNODE_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.JOURNALNODE_DEFAULT);

  /**
   * 1024 * 1024 * 1024L = 1073741824 bytes (1 GiB). 1024 * 1024 is computed as an int, and the
   * final L widens the product.
   */
  public static final MemoryParamSpec BALANCER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("Balancer",
          "balancer_java_heapsize", 1024 * 1024 * 1024L)
          .roleTypesToEmitFor(RoleNames.BALANCER)
          .build();

  public static final StringParamSpec BALANCER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("Balancer", "balancer_java_opts");

  public static final PathParamSpec BALANCER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("Balancer", "balancer_log_dir",
          HDFS_LOG_DIR, 0775);

  public static final LogEventWhitelistParamSpec BALANCER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.BALANCER_DEFAULT);

  /** Percentage by which a the usage of a DataNode may differ from the cluster average before the Balancer moves blocks. */
  public static final DoubleParamSpec REBALANCING_THRESHOLD =
      DoubleParamSpec.builder()
          .templateName("rebalancer_threshold")
          .i18nKeyPrefix("config.hdfs.rebalancer_threshold")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.BALANCER))
          .defaultValue(10.0)
          .min(0.0)
          .max(100.0)
          .build();

  /** What the Balancer balances: DataNodes as a whole, or each block pool. */
  public static final StringEnumParamSpec REBALANCING_POLICY =
      StringEnumParamSpec.builder()
          .templateName("rebalancing_policy")
          .i18nKeyPrefix("config.hdfs.rebalancing_policy")
          .roleTypesToEmitFor(RoleNames.BALANCER)
          .validValues(ImmutableSet.of("DataNode", "BlockPool"))
          .defaultValue("DataNode")
          .required(true)
          .build();

  /**
   * First of three host lists for the Balancer: exclude, include and source. None has a default.
   */
  public static final HostListParamSpec BALANCER_EXCLUDE_HOSTS =
      HostListParamSpec.builder()
          .templateName("balancer_exclude_hosts")
          .i18nKeyPrefix("config.hdfs.balancer_exclude_hosts")
          .roleTypesToEmitFor(RoleNames.BALANCER)
          .maxLen(Integer.MAX_VALUE)
          .build();

  public static final HostListParamSpec BALANCER_INCLUDE_HOSTS =
      HostListParamSpec.builder()
          .templateName("balancer_include_hosts")
          .i18nKeyPrefix("config.hdfs.balancer_include_hosts")
          .roleTypesToEmitFor(RoleNames.BALANCER)
          .maxLen(Integer.MAX_VALUE)
          .build();

  public static final HostListParamSpec BALANCER_SOURCE_HOSTS =
      HostListParamSpec.builder()
          .templateName("balancer_source_hosts")
          .i18nKeyPrefix("config.hdfs.balancer_source_hosts")
          .roleTypesToEmitFor(RoleNames.BALANCER)
          .maxLen(Integer.MAX_VALUE)
          .build();

  /**
   * 50 concurrent moves, emitted for DataNodes and the Balancer and listed in both of their sets.
   */
  public static final NumericParamSpec BALANCER_MAX_CONCURRENT_MOVES =
      NumericParamSpec.builder()
          .templateName("dfs_balancer_max_concurrent_moves")
          .i18nKeyPrefix("config.hdfs.dfs_balancer_max_concurrent_moves")
          .supportedVersions("dfs.datanode.balance.max.concurrent.moves")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.DATANODE, RoleNames.BALANCER))
          .defaultValue(50L)
          .min(1L)
          .build();

  /**
   * 200 dispatcher threads, at least 1.
   */
  public static final NumericParamSpec BALANCER_DISPATCHER_THREADS =
      NumericParamSpec.builder()
          .templateName("dfs_balancer_dispatcherThreads")
          .i18nKeyPrefix("config.hdfs.dfs_balancer_dispatcherThreads")
          .supportedVersions("dfs.balancer.dispatcherThreads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.BALANCER))
          .defaultValue(200L)
          .min(1L)
          .build();

  /**
   * 1000 mover threads, at least 1.
   */
  public static final NumericParamSpec BALANCER_MOVER_THREADS =
      NumericParamSpec.builder()
          .templateName("dfs_balancer_moverThreads")
          .i18nKeyPrefix("config.hdfs.dfs_balancer_moverThreads")
          .supportedVersions("dfs.balancer.moverThreads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.BALANCER))
          .defaultValue(1000L)
          .min(1L)
          .build();

  /**
   * 10 GiB (10737418240 bytes).
   */
  public static final NumericParamSpec BALANCER_MAX_SIZE_TO_MOVE =
      NumericParamSpec.builder()
          .templateName("dfs_balancer_max_size_to_move")
          .i18nKeyPrefix("config.hdfs.dfs_balancer_max_size_to_move")
          .supportedVersions("dfs.balancer.max-size-to-move")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.BALANCER))
          .defaultValue(10L * 1024*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * 2L * 1024 * 1024 * 1024L = 2147483648 bytes (2 GiB). That is one more than Integer.MAX_VALUE,
   * so the leading 2L is needed.
   */
  public static final NumericParamSpec BALANCER_GET_BLOCKS_SIZE =
      NumericParamSpec.builder()
          .templateName("dfs_balancer_getBlocks_size")
          .i18nKeyPrefix("config.hdfs.dfs_balancer_getBlocks_size")
          .supportedVersions("dfs.balancer.getBlocks.size")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.BALANCER))
          .defaultValue(2L * 1024*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * 10 MiB (10485760 bytes).
   */
  public static final NumericParamSpec BALANCER_GET_BLOCKS_MIN_BLOCK_SIZE =
      NumericParamSpec.builder()
          .templateName("dfs_balancer_getBlocks_min_block_size")
          .i18nKeyPrefix("config.hdfs.dfs_balancer_getBlocks_min_block_size")
          .supportedVersions("dfs.balancer.getBlocks.min-block-size")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.BALANCER))
          .defaultValue(10*1024*1024L)
          .min(0L)
          .units(ParamUnits.BYTES)
          .build();

  /**
   * 256 MiB heap.
   */
  public static final MemoryParamSpec FAILOVER_CONTROLLER_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("Failover Controller",
          "failover_controller_java_heapsize", 256 * 1024 * 1024L)
          .roleTypesToEmitFor(RoleNames.FAILOVERCONTROLLER)
          .build();

  public static final StringParamSpec FAILOVER_CONTROLLER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("Failover Controller", "failover_controller_java_opts");

  /**
   * Failover controller logs go under /var/log/hadoop-hdfs.
   */
  public static final PathParamSpec FAILOVER_CONTROLLER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("Failover Controller", "failover_controller_log_dir",
          HDFS_LOG_DIR, 0775);

  public static final LogEventWhitelistParamSpec FAILOVER_CONTROLLER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.FAILOVER_CONTROLLER_DEFAULT);

  /**
   * HttpFS HTTP port 14000. The admin port follows with 14001.
   */
  public static final PortNumberParamSpec HTTPFS_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("hdfs_httpfs_http_port")
          .i18nKeyPrefix("config.hdfs.hdfs_httpfs_http_port")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .defaultValue(14000L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  public static final PortNumberParamSpec HTTPFS_ADMIN_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("hdfs_httpfs_admin_port")
          .i18nKeyPrefix("config.hdfs.hdfs_httpfs_admin_port")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .defaultValue(14001L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * TLS for HttpFS, off by default.
   */
  public static final BooleanParamSpec HTTPFS_USE_SSL =
      BooleanParamSpec.builder()
          .templateName("httpfs_use_ssl")
          .i18nKeyPrefix("config.hdfs.httpfs_use_ssl")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .defaultValue(false)
          .build();

  /**
   * Local keystore file, not marked as a monitored directory.
   */
  public static final PathParamSpec HTTPFS_HTTPS_KEYSTORE_FILE =
      PathParamSpec.builder()
          .templateName("httpfs_https_keystore_file")
          .i18nKeyPrefix("config.hdfs.httpfs_https_keystore_file")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .isMonitoredDirectory(false)
          .build();

  public static final PasswordParamSpec HTTPFS_HTTPS_KEYSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("httpfs_https_keystore_password")
          .i18nKeyPrefix("config.hdfs.httpfs_https_keystore_password")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .build();

  public static final PathParamSpec HTTPFS_HTTPS_TRUSTSTORE_FILE =
      PathParamSpec.builder()
          .templateName("httpfs_https_truststore_file")
          .i18nKeyPrefix("config.hdfs.httpfs_https_truststore_file")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .isMonitoredDirectory(false)
          .build();

  public static final PasswordParamSpec HTTPFS_HTTPS_TRUSTSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("httpfs_https_truststore_password")
          .i18nKeyPrefix("config.hdfs.httpfs_https_truststore_password")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .build();

  /**
   * Signature secret, hidden and tied to httpfs.authentication.signature.secret.
   */
  public static final PasswordParamSpec HTTPFS_SIG_SECRET =
      PasswordParamSpec.builder()
          .templateName("hdfs_httpfs_signature_secret")
          .i18nKeyPrefix("config.hdfs.hdfs_httpfs_signature_secret")
          .supportedVersions("httpfs.authentication.signature.secret")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .hidden(true)
          .build();

  /** Address (host:port) of a load balancer in front of the HttpFS roles. */
  public static final HostPortParamSpec HTTPFS_LOAD_BALANCER =
      HostPortParamSpec.builder()
          .templateName("httpfs_load_balancer")
          .i18nKeyPrefix("config.hdfs.httpfs_load_balancer")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .build();

  /**
   * HttpFS runs as user httpfs and group httpfs by default; both are required.
   */
  public static final UserParamSpec HTTPFS_PROCESS_USER_NAME =
      UserParamSpec.builder()
          .templateName("httpfs_process_username")
          .i18nKeyPrefix("config.hdfs.httpfs_process_username")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .defaultValue("httpfs")
          .required(true)
          .build();

  public static final StringParamSpec HTTPFS_PROCESS_GROUP_NAME =
      StringParamSpec.builder()
          .templateName("httpfs_process_groupname")
          .i18nKeyPrefix("config.hdfs.httpfs_process_groupname")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.HTTPFS))
          .defaultValue("httpfs")
          .required(true)
          .build();

  /**
   * 256 MiB heap.
   */
  public static final MemoryParamSpec HTTPFS_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("HttpFS",
          "httpfs_java_heapsize", 256 * 1024 * 1024L)
          .roleTypesToEmitFor(RoleNames.HTTPFS)
          .build();

  public static final StringParamSpec HTTPFS_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("HttpFS", "httpfs_java_opts");

  /**
   * HttpFS logs go under /var/log/hadoop-httpfs, not under HDFS_LOG_DIR.
   */
  public static final PathParamSpec HTTPFS_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("HttpFS", "httpfs_log_dir",
          "/var/log/hadoop-httpfs", 0775);

  /**
   * NFS server port 2049.
   */
  public static final PortNumberParamSpec NFSGATEWAY_SERVER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("nfs3_server_port")
          .i18nKeyPrefix("config.hdfs.nfs3_server_port")
          .supportedVersions("nfs3.server.port")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue(2049L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Mountd port 4242.
   */
  public static final PortNumberParamSpec NFSGATEWAY_PORTMAP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("nfs3_mountd_port")
          .i18nKeyPrefix("config.hdfs.nfs3_mountd_port")
          .supportedVersions("nfs3.mountd.port")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue(4242L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * HTTP port 50079, and HTTPS 50579 next. Neither has a release-dependent default.
   */
  public static final PortNumberParamSpec NFSGATEWAY_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("nfs_http_port")
          .i18nKeyPrefix("config.hdfs.nfs_http_port")
          .supportedVersions("nfs.http.address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue(50079L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  public static final PortNumberParamSpec NFSGATEWAY_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("nfs_https_port")
          .i18nKeyPrefix("config.hdfs.nfs_https_port")
          .supportedVersions("nfs.https.address")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue(50579L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Allowed hosts: * rw by default.
   */
  public static final StringParamSpec NFSGATEWAY_ALLOWED_HOSTS =
      StringParamSpec.builder()
          .templateName("dfs_nfs_exports_allowed_hosts")
          .i18nKeyPrefix("config.hdfs.dfs_nfs_exports_allowed_hosts")
          .supportedVersions("nfs.exports.allowed.hosts")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue("* rw")
          .build();

  /**
   * Export point: / by default.
   */
  public static final StringParamSpec NFSGATEWAY_EXPORT_POINT =
      StringParamSpec.builder()
          .templateName("nfs_export_point")
          .i18nKeyPrefix("config.hdfs.nfs_export_point")
          .supportedVersions("nfs.export.point")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue("/")
          .build();

  /**
   * Dump directory /tmp/.hdfs-nfs with mode 0755.
   */
  public static final PathParamSpec NFSGATEWAY_DUMP_DIR =
      PathParamSpec.builder()
          .templateName("dfs_nfs3_dump_dir")
          .i18nKeyPrefix("config.hdfs.dfs_nfs3_dump_dir")
          .supportedVersions("nfs.dump.dir")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.NFSGATEWAY))
          .defaultValue("/tmp/.hdfs-nfs")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0755)
          .build();

  /**
   * 256 MiB heap.
   */
  public static final MemoryParamSpec NFSGATEWAY_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("NFS Gateway",
          "nfsgateway_java_heapsize", 256 * 1024 * 1024L)
          .roleTypesToEmitFor(RoleNames.NFSGATEWAY)
          .build();

  public static final StringParamSpec NFSGATEWAY_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("NFS Gateway", "nfsgateway_java_opts");

  /**
   * NFS gateway logs go under /var/log/hadoop-hdfs.
   */
  public static final PathParamSpec NFSGATEWAY_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("NFS Gateway", "nfsgateway_log_dir",
          HDFS_LOG_DIR, 0775);

  public static final LogEventWhitelistParamSpec NFSGATEWAY_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.NFSGATEWAY_DEFAULT);

  /**
   * Audit specs built by NavigatorClientParams with HDFS arguments. All of them are service
   * settings.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecVersionless(true).build();

  /**
   * The filter and the tracker both take AvroHdfsAuditEvent as their event class.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
      NavigatorClientParams.auditEventFilterParamSpecVersionless("HDFS",
          AvroHdfsAuditEvent.class, true);

  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpecVersionless("HDFS",
          AvroHdfsAuditEvent.class, true);

  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpecVersionless();

  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpecVersionless("HDFS");

  /**
   * HDFS_LOG_DIR + "/audit" gives /var/log/hadoop-hdfs/audit.
   */
  public static final PathParamSpec HDFS_AUDIT_LOG_DIR =
      NavigatorClientParams.auditDirParamSpecVersionless(HDFS_LOG_DIR + "/audit");

  public static final NumericParamSpec HDFS_MAX_AUDIT_LOG_FILE_SIZE =
      NavigatorClientParams.auditLogMaxFileSizeParamSpecVersionless();

  public static final NumericParamSpec HDFS_MAX_AUDIT_LOG_FILE_MAX_BACKUP =
      NavigatorClientParams.auditLogFileMaxBackupParamSpec();

  /** The service-wide specs. */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      ZOOKEEPER,
      OBJECT_STORE_CONNECTOR,
      DFS_PERMISSIONS,
      HDFS_SUPERUSER_GROUP,
      DFS_WEBHDFS_ENABLED,
      HDFS_BLOCK_SIZE,
      DFS_IMAGE_TRANSFER_TIMEOUT_MS,
      HDFS_UMASKMODE,
      CLIENT_IO_COMPRESSION_CODECS,
      HDFS_REPLICATION_FACTOR,
      DFS_REPLICATION_MIN,
      DFS_REPLICATION_MAX,
      DFS_MAINTENANCE_REPLICATION_MIN,
      DFS_CLIENT_USE_DATANODE_HOSTNAME,
      TRUSTED_REALMS,
      EXTRA_AUTH_TO_LOCAL_RULES,
      HDFS_KERBEROS_PRINC,
      HDFS_PROCESS_USER_NAME,
      HDFS_PROCESS_GROUP_NAME,
      HDFS_HADOOP_GROUP_NAME,
      HUE_KERBEROS_PRINCIPAL_SHORT_NAME,
      HDFS_USER_TO_IMPERSONATE,
      HDFS_PROCESS_USER_HOME_DIR,
      SENTRY_AUTHORIZATION_PROVIDER_HDFS_GROUP,
      HDFS_SENTRY_SYNC_ENABLE,
      HDFS_SENTRY_SYNC_PATH_PREFIXES,
      RANGER_AUTHORIZATION_ENABLE,
      CALLER_CONTEXT_ENABLED,
      HTTP_LOGS_ENABLED,
      LOG_EXPIRATION_DAYS,
      DFS_DATA_TRANSFER_PROTECTION,
      BLOCK_PLACEMENT_POLICY,
      HADOOP_SECURITY_GROUP_MAPPING,
      GROUP_MAPPING_LDAP_URL,
      GROUP_MAPPING_LDAP_BIND_USER,
      GROUP_MAPPING_LDAP_BASE,
      GROUP_MAPPING_LDAP_USER_FILTER,
      GROUP_MAPPING_LDAP_GROUP_FILTER,
      GROUP_MAPPING_LDAP_MEMBER_ATTR,
      GROUP_MAPPING_LDAP_GROUP_NAME_ATTR,
      GROUP_MAPPING_LDAP_USE_SSL,
      GROUP_MAPPING_LDAP_BIND_PASSWORD,
      GROUP_MAPPING_LDAP_TRUSTSTORE,
      GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD,
      DFS_HA_FENCING_METHODS,
      DFS_HA_FENCING_SSH_PRIVATE_KEY_FILES,
      DFS_HA_FENCING_SSH_CONNECT_TIMEOUT,
      DFS_HA_FENCING_CLOUDERA_MANAGER_SECRET_KEY,
      DFS_HA_FENCING_CLOUDERA_MANAGER_TIMEOUT,
      DFS_HA_PROXY_PROVIDER,
      FC_AUTHORIZATION_SECRET_KEY,
      DFS_QJOURNAL_ACCEPT_RECOVERY_TIMEOUT_MS,
      DFS_QJOURNAL_FINALIZE_SEGMENT_TIMEOUT_MS,
      DFS_QJOURNAL_GET_JOURNAL_STATE_TIMEOUT_MS,
      DFS_QJOURNAL_NEW_EPOCH_TIMEOUT_MS,
      DFS_QJOURNAL_PREPARE_RECOVERY_TIMEOUT_MS,
      DFS_QJOURNAL_SELECT_INPUT_STREAMS_TIMEOUT_MS,
      DFS_QJOURNAL_START_SEGMENT_TIMEOUT_MS,
      DFS_QJOURNAL_WRITE_TXNS_TIMEOUT_MS,
      DFS_CLIENT_FILE_BLOCK_STORAGE_LOCATIONS_TIMEOUT,
      HDFS_SERVICE_CONFIG_SAFETY_VALVE,
      HADOOP_POLICY_SAFETY_VALVE,
      HDFS_REPLICATION_HDFS_SITE_SAFETY_VALVE,
      HDFS_REPLICATION_CORE_SITE_SAFETY_VALVE,
      HDFS_REPLICATION_HADOOP_ENV_SAFETY_VALVE,
      HDFS_REPLICATION_ENV_SAFETY_VALVE,
      HDFS_SHELL_CMD_ENV_SAFETY_VALVE,
      RANGER_AUDIT_HDFS_PATH,
      RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
      RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS,
      RANGER_AUDIT_SAFETY_VALVE,
      RANGER_POLICY_MGR_SSL_SAFETY_VALVE,
      RANGER_SECURITY_SAFETY_VALVE,
      ERASURE_CODING_ENABLED,
      ERASURE_CODING_DEFAULT_POLICY,
      HDFS_NAMENODE_TRUSTSTORE_FILE,
      HDFS_NAMENODE_TRUSTSTORE_PASSWORD,
      DFS_DATANODE_HDFS_BLOCK_METADATA_ENABLED,
      DFS_DATANODE_READ_SHORTCIRCUIT,
      DFS_DOMAIN_SOCKET_PATH,
      DFS_LOCAL_PATH_ACCESS_USER,
      NAVIGATOR_COLLECTION_ENABLED,
      NAVIGATOR_EVENT_FILTER,
      NAVIGATOR_EVENT_TRACKER,
      NAVIGATOR_QUEUE_POLICY,
      NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
      HDFS_AUDIT_LOG_DIR,
      HDFS_MAX_AUDIT_LOG_FILE_SIZE,
      HDFS_MAX_AUDIT_LOG_FILE_MAX_BACKUP,
      CoreSettingsParams.KMS_CONNECTOR,
      // The proxy users of core-site.xml are HDFS service settings too (config.hdfs.service.*).
      CoreSettingsParams.HDFS_PROXY_HOSTS, CoreSettingsParams.HDFS_PROXY_GROUPS,
      CoreSettingsParams.HTTPFS_PROXY_HOSTS, CoreSettingsParams.HTTPFS_PROXY_GROUPS,
      CoreSettingsParams.MAPRED_PROXY_HOSTS, CoreSettingsParams.MAPRED_PROXY_GROUPS,
      CoreSettingsParams.HIVE_PROXY_GROUPS, CoreSettingsParams.HIVE_PROXY_HOSTS,
      CoreSettingsParams.HTTP_PROXY_GROUPS, CoreSettingsParams.HTTP_PROXY_HOSTS,
      CoreSettingsParams.OOZIE_PROXY_HOSTS, CoreSettingsParams.OOZIE_PROXY_GROUPS,
      CoreSettingsParams.HUE_PROXY_HOSTS, CoreSettingsParams.HUE_PROXY_GROUPS,
      CoreSettingsParams.KNOX_PROXY_HOSTS, CoreSettingsParams.KNOX_PROXY_GROUPS,
      CoreSettingsParams.LIVY_PROXY_HOSTS, CoreSettingsParams.LIVY_PROXY_GROUPS,
      CoreSettingsParams.PHOENIX_PROXY_HOSTS, CoreSettingsParams.PHOENIX_PROXY_GROUPS,
      CoreSettingsParams.SMON_PROXY_HOSTS, CoreSettingsParams.SMON_PROXY_GROUPS,
      CoreSettingsParams.TP_PROXY_HOSTS, CoreSettingsParams.TP_PROXY_GROUPS,
      // The Hadoop security and TLS settings are HDFS service settings; other Hadoop services
      // find them through their HDFS dependency.
      SecurityParams.SECURE_AUTHENTICATION,
      SecurityParams.SECURE_AUTHORIZATION,
      SecurityParams.RPC_PROTECTION,
      SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE,
      SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM,
      SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_CIPHER_KEYBITS,
      SecurityParams.DFS_NAMENODE_ACLS_ENABLE,
      SecurityParams.SECURE_WEB_UI,
      SecurityParams.HTTP_AUTH_SIGNATURE_SECRET,
      SecurityParams.HADOOP_HTTP_AUTH_COOKIE_DOMAIN,
      SecurityParams.HADOOP_AUTHORIZED_USERS,
      SecurityParams.HADOOP_AUTHORIZED_GROUPS,
      SecurityParams.HADOOP_AUTHORIZED_ADMIN_USERS,
      SecurityParams.HADOOP_AUTHORIZED_ADMIN_GROUPS,
      SecurityParams.REDACTION_POLICY_ENABLED,
      SecurityParams.REDACTION_POLICY,
      SecurityParams.SECURITY_LOGGER_ENABLED,
      HadoopSSLParams.CORE_HADOOP_SSL_ENABLED,
      HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION,
      HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD,
      HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD,
      HadoopSSLParams.CORE_SSL_SERVER_CIPHERS,
      HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION,
      HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_PASSWORD,
      HadoopSSLParams.HDFS_SSL_SERVER_SAFETY_VALVE,
      HadoopSSLParams.HDFS_SSL_CLIENT_SAFETY_VALVE);

  /**
   * NameNode specs. AUTOFAILOVER_ENABLED is also in FAILOVER_CONTROLLER_PARAMS.
   */
  public static final Set<ParamSpec<?>> NAMENODE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      AUTOFAILOVER_ENABLED,
      FS_TRASH_INTERVAL,
      FS_TRASH_CHECKPOINT_INTERVAL,
      ROLLING_UPGRADE_STARTED,
      NAMENODE_CONFIG_SAFETY_VALVE,
      NAMENODE_HOSTS_ALLOW_SAFETY_VALVE,
      NAMENODE_HOSTS_EXCLUDE_SAFETY_VALVE,
      NAMENODE_ALL_HOSTS_SAFETY_VALVE,
      RANGER_POLICY_CACHE_DIR,
      RANGER_AUDIT_HDFS_SPOOL,
      RANGER_AUDIT_SOLR_SPOOL,
      DFS_NAMENODE_AUDIT_LOG_ASYNC,
      NAMENODE_HDFS_PORT,
      NAMENODE_HDFS_SERVICE_RPC_PORT,
      NAMENODE_WEB_UI_PORT,
      DFS_HTTPS_PORT,
      NAMENODE_BIND_WILDCARD,
      NAMENODE_HEAPSIZE,
      NAMENODE_JAVA_OPTS,
      NAMENODE_LOG_DIR,
      NAMENODE_LOG_WHITELIST,
      DFS_NAME_DIR_LIST,
      DFS_NAMENODE_EDITS_DIR,
      DFS_NAMENODE_SHARED_EDITS_DIR,
      DFS_NAMENODE_QUORUM_JOURNAL_NAME,
      DFS_NAME_DIR_RESTORE,
      DFS_FEDERATION_NAMENODE_NAMESERVICE,
      NAMESERVICE_MOUNTPOINTS,
      NAMENODE_ID,
      DFS_NAMENODE_HANDLER_COUNT,
      DFS_NAMENODE_SERVICE_HANDLER_COUNT,
      DFS_ACCESS_TIME_PRECISION,
      DFS_NAMENODE_ACCESSTIME_PRECISION,
      DFS_NAMENODE_AVOID_READ_STALE_DATANODE,
      DFS_NAMENODE_AVOID_WRITE_STALE_DATANODE,
      DFS_NAMENODE_STALE_DATANODE_INTERVAL,
      DFS_NAMENODE_WRITE_STALE_DATANODE_RATIO,
      DFS_NAMENODE_FS_LIMITS_MAX_LENGTH,
      DFS_NAMENODE_INVALIDATE_WORK_PCT,
      DFS_NAMENODE_REPLICATION_MAX_STREAMS,
      DFS_NAMENODE_REPLICATION_MAX_STREAMS_HARD_LIMIT,
      DFS_NAMENODE_REPLICATION_WORK_MULTIPLIER,
      DFS_NAMENODE_SNAPSHOT_CAPTURE_OPENFILES,
      DFS_NAMENODE_STARTUP_DELAY_BLOCK_DELETION_SEC,
      DFS_SAFEMODE_EXTENSION,
      DFS_SAFEMODE_MIN_DATANODES,
      DFS_SAFEMODE_THRESHOLD_PCT,
      DFS_DECOMMISSION_BLOCKS_PER_INTERVAL,
      DFS_DECOMMISSION_MAX_CONCURRENT_TRACKED_NODES,
      DFS_HOSTS_DECOMMISSION,
      DFS_HOSTS_MAINTENANCE,
      NAMENODE_CHECKPOINT_PERIOD,
      NAMENODE_CHECKPOINT_TXNS,
      DFS_IMAGE_TRANSFER_BANDWIDTHPERSEC,
      NAMENODE_STATECHANGE_LOG_THRESHOLD,
      NAMENODE_BLOCKSTATECHANGE_LOG_THRESHOLD,
      NAMENODE_DFS_THRIFT_THREADS_MAX,
      NAMENODE_DFS_THRIFT_THREADS_MIN,
      NAMENODE_DFS_THRIFT_TIMEOUT,
      HUE_NAMENODE_PLUGIN,
      CLOUDERA_NAMENODE_AUTH_PLUGIN,
      CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null));

  /**
   * DataNode specs. BALANCER_MAX_CONCURRENT_MOVES is also in BALANCER_PARAMS.
   */
  public static final Set<ParamSpec<?>> DATANODE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      DATANODE_USE_DATANODE_HOSTNAME,
      DFS_DATANODE_VOLUME_CHOOSING_POLICY,
      DATANODE_CONFIG_SAFETY_VALVE,
      ERASURE_CODING_RECONSTRUCTION_THREADS,
      ERASURE_CODING_RECONSTRUCTION_TIMEOUT,
      ERASURE_CODING_RECONSTRUCTION_XMITS_WEIGHT,
      DATANODE_PROTOCOL_PORT,
      DATANODE_TRANSCEIVER_PORT,
      DATANODE_WEB_PORT,
      DATANODE_HTTPS_PORT,
      DATANODE_BIND_WILDCARD,
      DATANODE_JAVA_HEAPSIZE,
      DATANODE_JAVA_OPTS,
      DATANODE_LOG_DIR,
      DATANODE_LOG_WHITELIST,
      DFS_DATA_DIR_LIST,
      DFS_DATANODE_DATA_DIR_PERM,
      DATANODE_HANDLER_COUNT,
      DATANODE_RESERVED_SPACE,
      DATANODE_TRANSFER_THREADS_MAX,
      DFS_DATANODE_FAILED_VOLUMES_TOLERATED,
      DFS_DATANODE_MAX_LOCKED_MEMORY,
      DFS_DATANODE_READAHEAD_BYTES,
      DFS_DATANODE_DROP_CACHE_BEHIND_READS,
      DFS_DATANODE_DROP_CACHE_BEHIND_WRITES,
      DFS_DATANODE_SYNC_BEHIND_WRITES,
      DFS_DATANODE_AVAILABLE_SPACE_BALANCED_THRESHOLD,
      DFS_DATANODE_AVAILABLE_SPACE_PREFERENCE,
      DFS_BALANCE_BANDWIDTHPERSEC,
      DATANODE_DFS_THRIFT_THREADS_MAX,
      DATANODE_DFS_THRIFT_THREADS_MIN,
      DATANODE_DFS_THRIFT_TIMEOUT,
      BALANCER_MAX_CONCURRENT_MOVES,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null));

  /**
   * SecondaryNameNode specs, including the checkpoint directories that DisableHACommand fills in.
   */
  public static final Set<ParamSpec<?>> SECONDARYNAMENODE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      SECONDARY_NAMENODE_CONFIG_SAFETY_VALVE,
      SECONDARY_NAMENODE_WEB_PORT,
      SECONDARY_NAMENODE_HTTPS_PORT,
      SECONDARY_NAMENODE_BIND_WILDCARD,
      SECONDARY_NAMENODE_HEAPSIZE,
      SECONDARY_NAMENODE_JAVA_OPTS,
      SECONDARY_NAMENODE_LOG_DIR,
      SECONDARY_NAMENODE_LOG_WHITELIST,
      FS_CHECKPOINT_DIR_LIST,
      SECONDARY_NAMENODE_CHECKPOINT_PERIOD,
      SECONDARY_NAMENODE_CHECKPOINT_TXNS,
      DFS_SECONDARYNAMENODE_NAMESERVICE,
      CommonParamSpecs.hadoopMetrics2SafetyValve(null));

  /**
   * Balancer specs.
   */
  public static final Set<ParamSpec<?>> BALANCER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      BALANCER_CONFIG_SAFETY_VALVE,
      BALANCER_JAVA_HEAPSIZE,
      BALANCER_JAVA_OPTS,
      BALANCER_LOG_DIR,
      BALANCER_LOG_WHITELIST,
      REBALANCING_THRESHOLD,
      REBALANCING_POLICY,
      BALANCER_EXCLUDE_HOSTS,
      BALANCER_INCLUDE_HOSTS,
      BALANCER_SOURCE_HOSTS,
      BALANCER_MAX_CONCURRENT_MOVES,
      BALANCER_DISPATCHER_THREADS,
      BALANCER_MOVER_THREADS,
      BALANCER_MAX_SIZE_TO_MOVE,
      BALANCER_GET_BLOCKS_SIZE,
      BALANCER_GET_BLOCKS_MIN_BLOCK_SIZE);

  /**
   * Failover controller specs, which share AUTOFAILOVER_ENABLED with the NameNode set.
   */
  public static final Set<ParamSpec<?>> FAILOVER_CONTROLLER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      AUTOFAILOVER_ENABLED,
      FAILOVER_CONTROLLER_HEALTH_MONITOR_RPC_TIMEOUT_MS,
      FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE,
      FAILOVER_CONTROLLER_HEAPSIZE,
      FAILOVER_CONTROLLER_JAVA_OPTS,
      FAILOVER_CONTROLLER_LOG_DIR,
      FAILOVER_CONTROLLER_LOG_WHITELIST);

  /**
   * JournalNode specs.
   */
  public static final Set<ParamSpec<?>> JOURNALNODE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      JOURNALNODE_CONFIG_SAFETY_VALVE,
      DFS_JOURNALNODE_RPC_PORT,
      DFS_JOURNALNODE_HTTP_PORT,
      DFS_JOURNALNODE_HTTPS_PORT,
      JOURNALNODE_BIND_WILDCARD,
      DFS_JOURNALNODE_EDITS_DIR,
      DFS_JOURNALNODE_ENABLE_SYNC,
      JOURNALNODE_HEAPSIZE,
      JOURNALNODE_JAVA_OPTS,
      JOURNALNODE_LOG_DIR,
      JOURNALNODE_LOG_WHITELIST);

  /**
   * HttpFS specs. HTTPFS_KERBEROS_PRINC is here rather than in the service set.
   */
  public static final Set<ParamSpec<?>> HTTPFS_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      HTTPFS_KERBEROS_PRINC,
      HTTPFS_CONFIG_SAFETY_VALVE,
      HTTPFS_HDFS_SITE_SAFETY_VALVE,
      HTTPFS_HTTP_PORT,
      HTTPFS_ADMIN_PORT,
      HTTPFS_USE_SSL,
      HTTPFS_HTTPS_KEYSTORE_FILE,
      HTTPFS_HTTPS_KEYSTORE_PASSWORD,
      HTTPFS_HTTPS_TRUSTSTORE_FILE,
      HTTPFS_HTTPS_TRUSTSTORE_PASSWORD,
      HTTPFS_SIG_SECRET,
      HTTPFS_LOAD_BALANCER,
      HTTPFS_PROCESS_USER_NAME,
      HTTPFS_PROCESS_GROUP_NAME,
      HTTPFS_HEAPSIZE,
      HTTPFS_JAVA_OPTS,
      HTTPFS_LOG_DIR);

  /**
   * NFS gateway specs.
   */
  public static final Set<ParamSpec<?>> NFSGATEWAY_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      NFSGATEWAY_CONFIG_SAFETY_VALVE,
      NFSGATEWAY_SERVER_PORT,
      NFSGATEWAY_PORTMAP_PORT,
      NFSGATEWAY_HTTP_PORT,
      NFSGATEWAY_HTTPS_PORT,
      NFSGATEWAY_ALLOWED_HOSTS,
      NFSGATEWAY_EXPORT_POINT,
      NFSGATEWAY_DUMP_DIR,
      NFSGATEWAY_HEAPSIZE,
      NFSGATEWAY_JAVA_OPTS,
      NFSGATEWAY_LOG_DIR,
      NFSGATEWAY_LOG_WHITELIST);

  /** The specs of the gateway (client configuration). */
  public static final Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      HDFS_CLIENT_USE_TRASH,
      HDFS_CLIENT_CONFIG_SAFETY_VALVE,
      HDFS_CLIENT_CONFIG_ENV_SAFETY_VALVE,
      HDFS_CLIENT_CONFIG_JAVA_HEAPSIZE,
      HDFS_CLIENT_CONFIG_JAVA_OPTS,
      HDFS_CLIENT_CONFIG_PRIORITY,
      HDFS_CLIENT_CONFIG_ROOT,
      HDFS_CLIENT_DFS_CLIENT_READ_SHORTCIRCUIT,
      HDFS_CLIENT_READ_SHORTCIRCUIT_STREAMS_CACHE_SIZE,
      HDFS_CLIENT_USE_LEGACY_BLOCKREADER);

}
