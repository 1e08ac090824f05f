package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.sentry.SentryConfigFileDefinitions;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;

/**
 * Contains the definitions of the various configuration files that we produce
 * for HDFS: the service-wide configuration file 'hdfs-site.xml' that is
 * provided to clients as well to all the HDFS Roles and the role specific
 * 'fencer.py' script.
 */
public class HDFSConfigFileDefinitions {

  /**
   * This keytab file name is shared by both HTTPFS keytab properties in HTTPFS_SITE, so both
   * properties always point to the same file.
   */
  public static final String HTTPFS_KEYTAB_FILENAME = "httpfs.keytab";

  /**
   * This is the Navigator audit logger class used in HDFS_SITE for the CDH4 version range.
   */
  private static final String NAVIGATOR_HDFS_ACCESS_LOGGER_CDH4 = "com.wellerix.navigator.audit.hdfs.HdfsAuditLoggerCdh4";

  /**
   * This is the Navigator audit logger class used for service versions since CDH5.
   */
  private static final String NAVIGATOR_HDFS_ACCESS_LOGGER_CDH5 = "com.wellerix.navigator.audit.hdfs.HdfsAuditLoggerCdh5";

  /**
   * Resolves the NameNode host, taking NAMENODE_BIND_WILDCARD into account. It is shared by the
   * service RPC and HTTPS address evaluators, so both use the same host form.
   */
  static final HostNameEvaluator NAMENODE_HOST_EVALUATOR =
      new HostNameEvaluator("HDFS", HdfsServiceHandler.RoleNames.NAMENODE, HdfsParams.NAMENODE_BIND_WILDCARD);

  // DataNode directory list.
  private static final ConfigEvaluator DATA_DIRS_EVALUATOR =
    new PathListEvaluators.PrefixedPathListFileURIEvaluator(HdfsParams.DFS_DATA_DIR_LIST);

  /**
   * The range of service versions over which adding or removing DataNode data
   * directories is supported.
   */
  public static final Range<Release> DATA_DIRS_REFRESHABLE_RANGE =
      Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0;

  /**
   * True for service versions within DATA_DIRS_REFRESHABLE_RANGE. HDFS_SITE emits the DataNode
   * data directories only when this is false, and HDFS_SITE_REFRESHABLE only when it is true.
   */
  private static final ConfigEvaluationPredicate DATA_DIRS_REFRESHABLE =
      ConditionalEvaluator.serviceVersionInRange(DATA_DIRS_REFRESHABLE_RANGE);

  // Balancer maximum number of concurrent moves.
  private static final ConfigEvaluator CONCURRENT_MOVES_EVALUATOR =
      new ParamSpecEvaluator(HdfsParams.BALANCER_MAX_CONCURRENT_MOVES);

  /**
   * The range of service versions over which refreshing the maximum number of
   * concurrent moves is supported.
   */
  public static final Range<Release> CONCURRENT_MOVES_REFRESHABLE_RANGE =
      Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0;

  /**
   * Splits the balancer concurrent moves setting between HDFS_SITE, which uses the negation, and
   * HDFS_SITE_REFRESHABLE, which uses it directly. Exactly one list carries the value for a given
   * version.
   */
  private static final ConfigEvaluationPredicate CONCURRENT_MOVES_REFRESHABLE =
      ConditionalEvaluator.serviceVersionInRange(CONCURRENT_MOVES_REFRESHABLE_RANGE);

  /**
   * All three must hold: the Ranger authorization parameter exists for this service version, it
   * evaluates to true, and the service has a RANGER dependent. The first check keeps the value
   * check from being made on versions where the parameter is not defined.
   */
  private static final ConfigEvaluationPredicate RANGER_SERVICE_CONDITION =
      ConditionalEvaluator.and(ConditionalEvaluator.paramSupportsServiceVersion(HdfsParams.RANGER_AUTHORIZATION_ENABLE),
          ConditionalEvaluator.paramEvaluatesToValue(HdfsParams.RANGER_AUTHORIZATION_ENABLE, true),
          ConditionalEvaluator.serviceHasDependent("RANGER", true));

  /**
   * Sentry sync needs both the enabling parameter set to true and a dependent SENTRY service that
   * has a Sentry server role. If there is no such role, none of the Sentry sync properties are
   * emitted.
   */
  private static final ConfigEvaluationPredicate HDFS_SENTRY_SYNC_CONDITION =
      ConditionalEvaluator.and(ConditionalEvaluator.paramEvaluatesToValue(HdfsParams.HDFS_SENTRY_SYNC_ENABLE, true),
          ConditionalEvaluator.dependentHasRole("SENTRY",
              SentryServiceHandler.RoleNames.SENTRY_SERVER.name(), true));

  /**
   * From 5.3.0 on, the path prefixes are emitted under both the parameter's own name and the
   * sentry.authorization-provider.hdfs-path-prefixes name. Older versions get only the parameter's
   * own name.
   */
  public static final ConfigEvaluator HDFS_SENTRY_SYNC_PATH_PREFIXES_VERSIONED_NAME_EVALUATOR =
      ConditionalEvaluator.builder()
          .checkCondition(
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0))
          .evaluators(
              new ParamSpecEvaluator(HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES,
                  "sentry.authorization-provider.hdfs-path-prefixes"))
          .alternateEvaluators(
              new ParamSpecEvaluator(HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES))
          .build();

  /**
   * Pulls connection settings from the dependent Sentry server into the NameNode config. The
   * Sentry server principal is added only when Kerberos is on and the Sentry HA condition holds.
   */
  public static final DependencyInvertedContextEvaluator HDFS_SENTRY_CONTEXT_EVALUATOR =
      new DependencyInvertedContextEvaluator(
          "SENTRY",
          SentryServiceHandler.RoleNames.SENTRY_SERVER.name(),
          SentryConfigFileDefinitions.connectionEvaluator(null, "sentry.hdfs.service.client.server",
              "sentry.hdfs", "hdfs.keytab", HdfsServiceHandler.RoleNames.NAMENODE,
              false),
          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator.and(ConditionalEvaluator.kerberos(),
                      SentryConfigFileDefinitions.SENTRY_HA_CONDITION)
              ).evaluators(
                  new KerberosPrincEvaluator(null,
                      "SENTRY",
                      SentryServiceHandler.RoleNames.SENTRY_SERVER,
                      ImmutableMap.<String, String>of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                          "sentry.service.server.principal"), "_HOST")).build());


  /**
   * True when either offline command feature flag is on together with a service version new enough
   * for that flag. For example, OFFLINE_CMD_5_14 enabled on a service below 5.14 does not satisfy
   * the second branch. When true, HDFS_SITE points dfs.hosts at the combined host file with
   * CombinedHostFileManager; otherwise it emits the separate allow and exclude files.
   */
  public static final ConfigEvaluationPredicate OFFLINE_FEATURE_ENABLED_PREDICATE =
      ConditionalEvaluator.or(
          ConditionalEvaluator.and(
              ConditionalEvaluator.featureEnabled(ProductState.Feature.OFFLINE_CMD),
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0)),
          ConditionalEvaluator.and(
              ConditionalEvaluator.featureEnabled(ProductState.Feature.OFFLINE_CMD_5_14),
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0)));

  /**
   * The configuration evaluators for hdfs-site.xml.
   */
  public static final List<ConfigEvaluator> HDFS_SITE = ImmutableList.of(
      ConditionalEvaluator.builder()
          .checkCondition(OFFLINE_FEATURE_ENABLED_PREDICATE)
          .alternateEvaluators(ImmutableList.of(
              new HardcodedConfigEvaluator("dfs.hosts", "{{CMF_CONF_DIR}}/dfs_hosts_allow.txt",
                  ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)),
              new HardcodedConfigEvaluator("dfs.hosts.exclude", "{{CMF_CONF_DIR}}/dfs_hosts_exclude.txt",
                  ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE))
              )).evaluators(ImmutableList.of(
                  new HardcodedConfigEvaluator("dfs.hosts", "{{CMF_CONF_DIR}}/dfs_all_hosts.txt",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)),
                  new HardcodedConfigEvaluator("dfs.namenode.hosts.provider.classname",
                      "org.apache.hadoop.hdfs.server.blockmanagement.CombinedHostFileManager",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)))
              ).build(),
      new HAorFederationConditionalEvaluator(HAorFederationConditionalEvaluator.Condition.EITHER,
          new HAorFederationConditionalEvaluator(HAorFederationConditionalEvaluator.Condition.HA,
              new ParamSpecEvaluator(HdfsParams.DFS_HA_FENCING_METHODS),
              new ParamSpecEvaluator(HdfsParams.DFS_HA_FENCING_SSH_CONNECT_TIMEOUT),
              new ParamSpecEvaluator(
                  HdfsParams.DFS_HA_FENCING_CLOUDERA_MANAGER_TIMEOUT),
              new ParamSpecEvaluator(
                  HdfsParams.DFS_HA_FENCING_SSH_PRIVATE_KEY_FILES),
              new DfsHAFencingURLsEvaluator(ImmutableSet.of(
                  HdfsServiceHandler.RoleNames.NAMENODE,
                  HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER)),
              new ParamSpecEvaluator(HdfsParams.NAMENODE_CHECKPOINT_TXNS),
              new ParamSpecEvaluator(HdfsParams.NAMENODE_CHECKPOINT_PERIOD),
              new ParamSpecEvaluator(
                  HdfsParams.FAILOVER_CONTROLLER_HEALTH_MONITOR_RPC_TIMEOUT_MS)
          ),
          new NameserviceConfigsEvaluator()
      ),
      new HAorFederationConditionalEvaluator(HAorFederationConditionalEvaluator.Condition.NONE,
          // Indicate where on the local filesystem the DFS name node should store the name table(s).
          new PathListEvaluators.PathListFileURIEvaluator(HdfsParams.DFS_NAME_DIR_LIST),
          // The NameNode service RPC address.
          new CombinedEvaluator(
              HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getRoleTypesToEmitFor(),
              HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getPropertyNameMap(),
              "%s:%s",
              false,
              NAMENODE_HOST_EVALUATOR,
              new ParamSpecEvaluator(HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT)
              ),
          ConditionalEvaluator.builder()
              .roleTypesToEmitFor(HdfsServiceHandler.RoleNames.NAMENODE)
              .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(HdfsParams.NAMENODE_BIND_WILDCARD, Boolean.TRUE))
              .evaluators(new HardcodedConfigEvaluator("dfs.namenode.rpc-bind-host", "0.0.0.0"))
              .build(),
          // The NameNode RPC address.
          new CombinedEvaluator(
                  ImmutableSet.of(
                      HdfsServiceHandler.RoleNames.NAMENODE,
                      HdfsServiceHandler.RoleNames.BALANCER),
                  ImmutableRangeMap.of(
                      Constants.SERVICE_VERSIONS_SINCE_CDH4, "dfs.namenode.rpc-address" ),
                  "%s:%s",
                  new HostNameEvaluator(
                      "HDFS",
                      HdfsServiceHandler.RoleNames.NAMENODE
                      ),
                      new ParamSpecEvaluator(HdfsParams.NAMENODE_HDFS_PORT)
                  ),
          // The NameNode HTTPS address, also emitted for HTTPFS.
          new CombinedEvaluator(
              ImmutableSet.of(
                  HdfsServiceHandler.RoleNames.NAMENODE,
                  HdfsServiceHandler.RoleNames.SECONDARYNAMENODE,
                  HdfsServiceHandler.RoleNames.GATEWAY,
                  HdfsServiceHandler.RoleNames.HTTPFS),
              "dfs.https.address",
              "%s:%s",
              NAMENODE_HOST_EVALUATOR,
              new ParamSpecEvaluator(HdfsParams.DFS_HTTPS_PORT)
              ),
          // The NameNode HTTPS port.
          new ParamSpecEvaluator(HdfsParams.DFS_HTTPS_PORT),
          // The NameNode and SecondaryNameNode web UI addresses.
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.NAMENODE_WEB_UI_PORT, "HDFS",
                  HdfsServiceHandler.RoleNames.NAMENODE, HdfsParams.NAMENODE_BIND_WILDCARD),
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.SECONDARY_NAMENODE_WEB_PORT, "HDFS",
                  HdfsServiceHandler.RoleNames.SECONDARYNAMENODE,
                  HdfsParams.SECONDARY_NAMENODE_BIND_WILDCARD),
          // The NameNode edits directory, as a quorum journal URI when the quorum journal is used.
          new QuorumJournalConditionalEvaluator(
              ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE),
              false,
              ConfigEvaluatorHelpers.makeQJUriEvaluator(HdfsParams.DFS_NAMENODE_EDITS_DIR)),
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_EDITS_DIR),
          // The secondary NameNode's bind hostname and HTTPS port.
          new CombinedEvaluator(
                  ImmutableSet.of(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE),
                  "dfs.namenode.secondary.https-address",
                  "%s:%s",
                  new HostNameEvaluator("HDFS",
                          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE,
                          HdfsParams.SECONDARY_NAMENODE_BIND_WILDCARD),
                  new ParamSpecEvaluator(HdfsParams.SECONDARY_NAMENODE_HTTPS_PORT)),

          new ParamSpecEvaluator(HdfsParams.SECONDARY_NAMENODE_HTTPS_PORT)),
          // The groups that the HDFS super user belongs to.
          new ParamSpecEvaluator(HdfsParams.HDFS_SUPERUSER_GROUP),
          // The block placement policy
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.not(ConditionalEvaluator.paramEvaluatesToValue(
                  HdfsParams.BLOCK_PLACEMENT_POLICY, HdfsParams.BlockPlacementPolicy.DEFAULT)))
              .evaluators(new ParamSpecEvaluator(HdfsParams.BLOCK_PLACEMENT_POLICY))
              .build(),
          // The block replication factor.
          new ParamSpecEvaluator(HdfsParams.HDFS_REPLICATION_FACTOR),
          // Minimal block replication.
          new ParamSpecEvaluator(HdfsParams.DFS_REPLICATION_MIN),
          // Maximal block replication.
          new ParamSpecEvaluator(HdfsParams.DFS_REPLICATION_MAX),
          // Minimal block replication for the Datanode host to be put into maintenance state.
          new ParamSpecEvaluator(HdfsParams.DFS_MAINTENANCE_REPLICATION_MIN),
          // The block size.
          new ParamSpecEvaluator(HdfsParams.HDFS_BLOCK_SIZE),
          // Whether to enable the record of the last access time to a file.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_ACCESSTIME_PRECISION),
          // Time to wait after the startup of the NameNode, before sending deletion instruction
          // to the DataNode.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_STARTUP_DELAY_BLOCK_DELETION_SEC),
          // Time out while checkpoint image is downloaded/uploaded and while edits are
          // downloaded.
          new ParamSpecEvaluator(HdfsParams.DFS_IMAGE_TRANSFER_TIMEOUT_MS),
          // Bandwidth limit for image transfers.
          new ParamSpecEvaluator(HdfsParams.DFS_IMAGE_TRANSFER_BANDWIDTHPERSEC),
          // No NameNode plugins are configured.
          new HardcodedConfigEvaluator("dfs.namenode.plugins", "",
              ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)),
          // The number of handlers to start to respond to datanode requests.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_HANDLER_COUNT),
          // The number of handlers for NameNode service
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_SERVICE_HANDLER_COUNT),
          // Whether to attempt restoring failed name directories.
          new ParamSpecEvaluator(HdfsParams.DFS_NAME_DIR_RESTORE),
          // The maximum number of Thrift worker threads.
          new ParamSpecEvaluator(HdfsParams.NAMENODE_DFS_THRIFT_THREADS_MAX),
          // The minimum number of Thrift worker threads.
          new ParamSpecEvaluator(HdfsParams.NAMENODE_DFS_THRIFT_THREADS_MIN),
          // The number of milliseconds to wait for the Thrift server.
          new ParamSpecEvaluator(HdfsParams.NAMENODE_DFS_THRIFT_TIMEOUT),
          // Enable WebHDFS
          new ParamSpecEvaluator(HdfsParams.DFS_WEBHDFS_ENABLED),
          // Enabled HDFS permissions
          new ParamSpecEvaluator(HdfsParams.DFS_PERMISSIONS),
          // Maximum size of a file name.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_FS_LIMITS_MAX_LENGTH),
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.kerberos())
              .evaluators(
                  // The path to the Kerberos keytab file used for web authentication.
                  new HardcodedConfigEvaluator("dfs.web.authentication.kerberos.keytab", "hdfs.keytab",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE, HdfsServiceHandler.RoleNames.DATANODE)),
                  // The principals used for web authentication.
                  makeWebHdfsPrincEvaluator(HdfsServiceHandler.RoleNames.NAMENODE),
                  makeWebHdfsPrincEvaluator(HdfsServiceHandler.RoleNames.DATANODE)
                  ).build(),
          // The proportion of total blocks that the datanodes must report
          // before going out of safe mode.
          new ParamSpecEvaluator(HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT),
          // The maximum percent of blocks to invalidate during re-replication,
          // as a function of the number of missing blocks.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_INVALIDATE_WORK_PCT),
          // Multiplier used when calculating the total number of block replications.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_REPLICATION_WORK_MULTIPLIER),
          // Maximum number of block replication streams a DataNode allows to run at one time.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_REPLICATION_MAX_STREAMS),
          // Hard limit on the number of block replication streams a DataNode allows.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_REPLICATION_MAX_STREAMS_HARD_LIMIT),
          // Whether asynchronous audit logging will be used.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_AUDIT_LOG_ASYNC),
          // Whether caller context will be propagated to NameNode audit logs.
          new ParamSpecEvaluator(HdfsParams.CALLER_CONTEXT_ENABLED),
          // Whether to skip stale DataNodes during read request.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_AVOID_READ_STALE_DATANODE),
          // Whether snapshots capture open files.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_SNAPSHOT_CAPTURE_OPENFILES),
          // Whether to avoid using stale DataNodes for writing.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_AVOID_WRITE_STALE_DATANODE),
          // Interval in milliseconds to check if a DataNode is stale.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_STALE_DATANODE_INTERVAL),
          // When the percentage of stale DataNodes reaches this ratio, allow writing to stale nodes.
          new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_WRITE_STALE_DATANODE_RATIO),
          // The minimum DataNodes alive before leaving Safe Mode.
          new ParamSpecEvaluator(HdfsParams.DFS_SAFEMODE_MIN_DATANODES),
          // The time msec during which the Safe Mode threshold and # of live data nodes should be stable.
          new ParamSpecEvaluator(HdfsParams.DFS_SAFEMODE_EXTENSION),
          // Whether clients should communicate with the datanodes using host names.
          new ParamSpecEvaluator(HdfsParams.DFS_CLIENT_USE_DATANODE_HOSTNAME),
          // The umask mode for HDFS.
          new ParamSpecEvaluator(HdfsParams.HDFS_UMASKMODE),
          // The maximum number of retries to locate following block.
          new HardcodedConfigEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0,
                  "dfs.client.block.write.locateFollowingBlock.retries"),
              "7",
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.REGIONSERVER,
                  HdfsServiceHandler.RoleNames.GATEWAY)),

          // Enable encryption of the data transferred between the DataNodes and the clients.
          new ParamSpecEvaluator(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE),
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(
                  SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM, "AES/CTR/NoPadding"))
              .evaluators(new HardcodedConfigEvaluator("dfs.encrypt.data.transfer.algorithm", "3des"),
                  new HardcodedConfigEvaluator("dfs.encrypt.data.transfer.cipher.suites",
                      "AES/CTR/NoPadding"),
                  new ParamSpecEvaluator(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_CIPHER_KEYBITS))
              .alternateEvaluators(
                  new ParamSpecEvaluator(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM))
              .roleTypesToEmitFor(SecurityParams.DFS_ENCRYPT_GATEWAY_ROLES)
              .build(),

          // Whether to enable the HDFS ACLs
          new ParamSpecEvaluator(SecurityParams.DFS_NAMENODE_ACLS_ENABLE),
          // Sentry synchronisation
          ConditionalEvaluator.builder()
              .checkCondition(HDFS_SENTRY_SYNC_CONDITION)
              .evaluators(
                  ConditionalEvaluator.builder()
                      .checkCondition(
                          ConditionalEvaluator.serviceVersionInRange(
                              Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0))
                      .evaluators(new HardcodedConfigEvaluator(
                          // The provider class and its property name
                          // depend on the service version.
                          "dfs.namenode.inode.attributes.provider.class",
                          "org.apache.sentry.hdfs.SentryINodeAttributesProvider"))
                      .alternateEvaluators(
                          new HardcodedConfigEvaluator(
                              "dfs.namenode.authorization.provider.class",
                              "org.apache.sentry.hdfs.SentryAuthorizationProvider"))
                      .build(),
                  HDFS_SENTRY_SYNC_PATH_PREFIXES_VERSIONED_NAME_EVALUATOR,
                  new DependentHadoopUserEvaluator(null,
                      "sentry.authorization-provider.hdfs-user",
                      ImmutableSet.of("HIVE")),
                  new ParamSpecEvaluator(HdfsParams.SENTRY_AUTHORIZATION_PROVIDER_HDFS_GROUP),
                  HDFS_SENTRY_CONTEXT_EVALUATOR
              ).roleTypesToEmitFor(ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)).build(),

          // Access time precision
          new ParamSpecEvaluator(HdfsParams.DFS_ACCESS_TIME_PRECISION),

          // Timeouts for QJournal.
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_WRITE_TXNS_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_START_SEGMENT_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_PREPARE_RECOVERY_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_ACCEPT_RECOVERY_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_FINALIZE_SEGMENT_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_SELECT_INPUT_STREAMS_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_GET_JOURNAL_STATE_TIMEOUT_MS),
          new ParamSpecEvaluator(HdfsParams.DFS_QJOURNAL_NEW_EPOCH_TIMEOUT_MS),
          // NameNode snapshot settings.
          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator.or(
                      ConditionalEvaluator.serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_FROM_CDH7_1_6_TO_CDH7_2_0),
                      ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_7)
                      )
              )
              .evaluators(
                    new HardcodedConfigEvaluator("dfs.namenode.snapshot.deletion.ordered", "true",
                        ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)),
                    new HardcodedConfigEvaluator("dfs.namenode.snapshot.trashroot.enabled", "true",
                        ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)),
                    new HardcodedConfigEvaluator("dfs.namenode.snapshot.max.limit", "500",
                        ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)),
                    new HardcodedConfigEvaluator("dfs.namenode.snapshot.filesystem.limit", "5000",
                        ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE))
              )
              .build(),

          // Properties in SecondaryNamenode.
          // Determines where on the local filesystem the DFS SNN should store the images.
          new PathListEvaluators.PathListFileURIEvaluator(HdfsParams.FS_CHECKPOINT_DIR_LIST),
          new ParamSpecEvaluator(HdfsParams.SECONDARY_NAMENODE_CHECKPOINT_PERIOD),
          new ParamSpecEvaluator(HdfsParams.SECONDARY_NAMENODE_CHECKPOINT_TXNS),

          // The host and port to bind to.
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DATANODE_TRANSCEIVER_PORT, "HDFS",
              HdfsServiceHandler.RoleNames.DATANODE, HdfsParams.DATANODE_BIND_WILDCARD),
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DATANODE_PROTOCOL_PORT, "HDFS",
              HdfsServiceHandler.RoleNames.DATANODE, HdfsParams.DATANODE_BIND_WILDCARD),
          // The DataNode web UI addresses.
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DATANODE_WEB_PORT, "HDFS",
              HdfsServiceHandler.RoleNames.DATANODE, HdfsParams.DATANODE_BIND_WILDCARD),
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DATANODE_HTTPS_PORT, "HDFS",
              HdfsServiceHandler.RoleNames.DATANODE, HdfsParams.DATANODE_BIND_WILDCARD),

          // The set of base directories that should be used for placing DataNode blocks.
          ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.not(DATA_DIRS_REFRESHABLE))
              .evaluators(DATA_DIRS_EVALUATOR).build(),

          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.not(CONCURRENT_MOVES_REFRESHABLE))
              .evaluators(CONCURRENT_MOVES_EVALUATOR).build(),

          // Permissions for the DataNode data directories.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_DATA_DIR_PERM),

          new ParamSpecEvaluator(HdfsParams.DATANODE_HANDLER_COUNT),
          new ParamSpecEvaluator(HdfsParams.DATANODE_TRANSFER_THREADS_MAX),
          new ParamSpecEvaluator(HdfsParams.DATANODE_RESERVED_SPACE),
          // Controls the total disk volume failure that the DataNode will tolerate.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_FAILED_VOLUMES_TOLERATED),
          // Specifies the maximum amount of bandwidth the DataNode will use during
          // cluster rebalancing.
          new ParamSpecEvaluator(HdfsParams.DFS_BALANCE_BANDWIDTHPERSEC),
          // No DataNode plugins are configured.
          new HardcodedConfigEvaluator("dfs.datanode.plugins", "",
              ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE)),
          // List of users to whitelist for mapped UNIX logins accessing data directly
          // via ShortCircuitLocal.
          new ConcatenatedListEvaluator(Joiner.on(","),
              HdfsParams.DFS_LOCAL_PATH_ACCESS_USER.getPropertyNameMap(),
              false,
              new ParamSpecEvaluator(HdfsParams.DFS_LOCAL_PATH_ACCESS_USER)),
          // Enable direct access of datanode drives by clients running as allowed users
          // via ShortCircuitLocal.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT),
          // SASL/Encryption of Hdfs data-transfer protocol.
          new ParamSpecEvaluator(HdfsParams.DFS_DATA_TRANSFER_PROTECTION),
          new ParamSpecEvaluator(HdfsParams.HDFS_CLIENT_USE_LEGACY_BLOCKREADER),
          new ParamSpecEvaluator(HdfsParams.HDFS_CLIENT_DFS_CLIENT_READ_SHORTCIRCUIT),
          new ParamSpecEvaluator(HdfsParams.HDFS_CLIENT_READ_SHORTCIRCUIT_STREAMS_CACHE_SIZE),
          ConditionalEvaluator.builder()
              .roleTypesToEmitFor(HdfsParams.SHORT_CIRCUIT_READ_ROLES)
              .expectedValue(HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT, true)
              .evaluators(
                  // The unix domain socket path used to communicate with the DataNode.
                  new ParamSpecEvaluator(HdfsParams.DFS_DOMAIN_SOCKET_PATH),
                  // Do not skip checksums on short-circuit reads.
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
                          "dfs.client.read.shortcircuit.skip.checksum"
                      ),
                      "false", null),
                  // Do not pass data traffic over the domain socket.
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
                          "dfs.client.domain.socket.data.traffic"), "false", null)
              ).build()
              ,
          // HDFS metadata APIs for block volume information.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_HDFS_BLOCK_METADATA_ENABLED),
          // The maximum number of DataNode Thrift worker threads.
          new ParamSpecEvaluator(HdfsParams.DATANODE_DFS_THRIFT_THREADS_MAX),
          // The minimum number of DataNode Thrift worker threads.
          new ParamSpecEvaluator(HdfsParams.DATANODE_DFS_THRIFT_THREADS_MIN),
          // The number of millisecond to wait for the DataNode Thrift server.
          new ParamSpecEvaluator(HdfsParams.DATANODE_DFS_THRIFT_TIMEOUT),
          // Tells the DataNode to drop data from the OS cache when done writing.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_DROP_CACHE_BEHIND_WRITES),
          // Tells the DataNode to drop data from the OS cache when done reading.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_DROP_CACHE_BEHIND_READS),
          // Tells the DataNode to sync the data to disk when writing out blocks.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_SYNC_BEHIND_WRITES),
          // Readahead amount.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_READAHEAD_BYTES),
          // Thrift socket timeout.
          new NumericModifierEvaluator(
              ImmutableRangeMap.<Release, String>builder()
                  .put(Constants.SERVICE_CDH3_VERSION_RANGE, "dfs.thrift.socket.timeout")
                  .put(Constants.SERVICE_CDH3U4X_VERSION_RANGE, "dfs.thrift.socket.timeout")
                  .build(),
              HdfsParams.DATANODE_DFS_THRIFT_TIMEOUT,
              NumericModifierEvaluator.Operation.MULTIPLY,
              1000L),
          // Whether to enable the DataNode hostname to be used as the hostname identity for datanodes.
          new ParamSpecEvaluator(HdfsParams.DATANODE_USE_DATANODE_HOSTNAME),
          // The DataNode volume choosing policy.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_VOLUME_CHOOSING_POLICY),
          ConditionalEvaluator.builder()
              .expectedValue(HdfsParams.DFS_DATANODE_VOLUME_CHOOSING_POLICY,
                  HdfsParams.VolumeChoosingPolicy.AVAILABLE_SPACE)
              .evaluators(
                  // The threshold for the available space volume choosing policy.
                  new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_AVAILABLE_SPACE_BALANCED_THRESHOLD),
                  // The preference for the available space volume choosing policy.
                  new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_AVAILABLE_SPACE_PREFERENCE))
              .build(),

          // This determines the maximum amount of memory a DataNode will use for caching HDFS block data.
          new ParamSpecEvaluator(HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY),

          // QJournal.
          new QuorumJournalConditionalEvaluator(
              ImmutableSet.of(HdfsServiceHandler.RoleNames.JOURNALNODE),
              false,
              new ParamSpecEvaluator<>(HdfsParams.DFS_JOURNALNODE_EDITS_DIR),
              new ParamSpecEvaluator<>(HdfsParams.DFS_JOURNALNODE_ENABLE_SYNC),
              ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DFS_JOURNALNODE_HTTP_PORT,
                  "HDFS",
                  HdfsServiceHandler.RoleNames.JOURNALNODE,
                  HdfsParams.JOURNALNODE_BIND_WILDCARD),
              ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DFS_JOURNALNODE_HTTPS_PORT,
                  "HDFS",
                  HdfsServiceHandler.RoleNames.JOURNALNODE,
                  HdfsParams.JOURNALNODE_BIND_WILDCARD),
              ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.DFS_JOURNALNODE_RPC_PORT,
                  "HDFS",
                  HdfsServiceHandler.RoleNames.JOURNALNODE,
                  HdfsParams.JOURNALNODE_BIND_WILDCARD)
          ),

          // This directory is used for temporarily save out-of-order writes before writing to HDFS.
          new ParamSpecEvaluator(HdfsParams.NFSGATEWAY_DUMP_DIR),
          // Hosts that can gain read-only access or read/write access to the exported directory.
          new ParamSpecEvaluator(HdfsParams.NFSGATEWAY_ALLOWED_HOSTS),
          // The NFS Gateway Web UI HTTP host and port.
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.NFSGATEWAY_HTTP_PORT, "HDFS",
              HdfsServiceHandler.RoleNames.NFSGATEWAY),
          // The NFS Gateway Web UI HTTPS host and port.
          ConfigEvaluatorHelpers.makeHostPortEvaluator(HdfsParams.NFSGATEWAY_HTTPS_PORT, "HDFS",
              HdfsServiceHandler.RoleNames.NFSGATEWAY),
          // Export point in HDFS that this NFS Gateway will export to end clients.
          new ParamSpecEvaluator(HdfsParams.NFSGATEWAY_EXPORT_POINT),

          // Balancer
          // The maximum bytes that can be moved by the balancer in a single thread.
          new ParamSpecEvaluator(HdfsParams.BALANCER_MAX_SIZE_TO_MOVE),
          // The maximum number of threads for dispatching the block.
          new ParamSpecEvaluator(HdfsParams.BALANCER_DISPATCHER_THREADS),
          // The maximum number of threads for block moving.
          new ParamSpecEvaluator(HdfsParams.BALANCER_MOVER_THREADS),
          // The minimum block threshold size in bytes to consider block moving for balancing.
          new ParamSpecEvaluator(HdfsParams.BALANCER_GET_BLOCKS_MIN_BLOCK_SIZE),
          // The maximum size of data in bytes that the NameNode can return to Balancer on
          // each getBlocks() RPC call.
          new ParamSpecEvaluator(HdfsParams.BALANCER_GET_BLOCKS_SIZE),
          new ParamSpecEvaluator(HdfsParams.BALANCER_MAX_CONCURRENT_MOVES,
              ImmutableSet.of(HdfsServiceHandler.RoleNames.BALANCER)),

          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.kerberos())
              .evaluators(
                  // Enable block access token for better security, which should be disabled
                  // for non-secure clusters.
                  new HardcodedConfigEvaluator("dfs.block.access.token.enable", "true",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE,
                          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE,
                          HdfsServiceHandler.RoleNames.DATANODE,
                          HdfsServiceHandler.RoleNames.GATEWAY)),
                  // (CDH5.8 and above) Enables Balancer to access the secure cluster with the Keytab.
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0,
                          "dfs.balancer.keytab.enabled"), "true",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.BALANCER)),
                  // The path to the Kerberos keytab file containing the HDFS
                  // service's service principal.
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.namenode.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.NAMENODE),
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.namenode.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER),
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.secondary.namenode.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE),
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.datanode.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.DATANODE),
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.journalnode.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.JOURNALNODE),
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.nfs.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.NFSGATEWAY),
                  ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator("dfs.balancer.keytab.file", "hdfs.keytab",
                      HdfsServiceHandler.RoleNames.BALANCER),
                  new DfsClusterAdminEvaluator(),
                  // The Kerberos principals of the NameNode.
                  new KerberosPrincEvaluator(null,
                      "HDFS",
                      HdfsServiceHandler.RoleNames.NAMENODE,
                      ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "dfs.namenode.kerberos.principal",
                          KerberosAuthentication.KERBEROS_HOST_PRINCIPAL, "dfs.namenode.kerberos.https.principal",
                          KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,"dfs.namenode.kerberos.internal.spnego.principal"), "_HOST"),
                  // The Kerberos principals of the SecondaryNameNode.
              new SNNPrincipalEvaluator(
                  ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE,
                      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE), "_HOST"),
                  // The Kerberos principal in the format datanode/_HOST@REALM.TLD that the
                  // DataNode runs as.
                  new KerberosPrincEvaluator(null,
                      "HDFS",
                      HdfsServiceHandler.RoleNames.DATANODE,
                      ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "dfs.datanode.kerberos.principal",
                          KerberosAuthentication.KERBEROS_HOST_PRINCIPAL,
                          "dfs.datanode.kerberos.https.principal"), "_HOST"),
                  // The NFS NFSGATEWAY Kerberos principal in the format nfs/_HOST@REALM.TLD that the
                  // NFS NFSGATEWAY runs as.
                  new KerberosPrincEvaluator(null,
                      "HDFS", HdfsServiceHandler.RoleNames.NFSGATEWAY,
                      ImmutableMap.of( KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "dfs.nfs.kerberos.principal"),
                      "_HOST", ImmutableRangeMap.of(
                          Constants.SERVICE_VERSIONS_SINCE_CDH5, "unused")),
                  // The Kerberos principal that balancer runs as.
                  new KerberosPrincEvaluator(ImmutableSet.of(HdfsServiceHandler.RoleNames.BALANCER),
                      "HDFS",
                      HdfsServiceHandler.RoleNames.BALANCER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,"dfs.balancer.kerberos.principal"),
                      "_HOST", ImmutableRangeMap.of(
                          Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, "unused")),
                  // The Kerberos principals of the JournalNodes, including the one
                  // used for SPNEGO.
                  new QuorumJournalConditionalEvaluator(
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE,
                          HdfsServiceHandler.RoleNames.JOURNALNODE),
                      false,
                      new KerberosPrincEvaluator(
                          ImmutableSet.of(
                              HdfsServiceHandler.RoleNames.NAMENODE,
                              HdfsServiceHandler.RoleNames.JOURNALNODE),
                          "HDFS", HdfsServiceHandler.RoleNames.JOURNALNODE,
                          ImmutableMap.of(
                              KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "dfs.journalnode.kerberos.principal",
                              KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "dfs.journalnode.kerberos.internal.spnego.principal"),
                          "_HOST")
                  )
              )
              .build(),
          // The KMS key provider URI.
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.and(ConditionalEvaluator.serviceHasDependency(CoreSettingsParams.KMS_CONNECTOR),
                  ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0)))
              .evaluators(
                  new KmsUrlEvaluator("dfs.encryption.key.provider.uri")
              ).build(),
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.serviceHasDependency(CoreSettingsParams.KMS_CONNECTOR))
              .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0))
              .evaluators(
                  new KmsUrlEvaluator("hadoop.security.key.provider.path")
              ).build(),
          // Begin HTTPS/SSL configuration parameters
          ConditionalEvaluator.builder()
              .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
              .evaluators(ImmutableList.of(
                  new HardcodedConfigEvaluator("dfs.https.enable", Boolean.TRUE.toString()),
                  // set the filename from which the https server keystore configs are read
                  new HardcodedConfigEvaluator("dfs.https.server.keystore.resource", "ssl-server.xml"),
                  // The TLS ciphers excluded by the HDFS SSL servers.
                  new TLSCipherConfigEvaluator(HadoopSSLParams.CORE_SSL_SERVER_CIPHERS,
                      TLSCipherConfigEvaluator.Flavor.JAVA_EXCLUDE,
                      null)
                  ))
              .roleTypesToEmitFor(HadoopSSLParams.HDFS_SSL_SERVER_ROLES)
              .build(),
          ConditionalEvaluator.builder()
              .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
              .evaluators(ImmutableList.of(
                  new HardcodedConfigEvaluator("dfs.http.policy", "HTTPS_ONLY")
                  ))
              .roleTypesToEmitFor(HdfsServiceHandler.RoleNames.values())
              .build(),
          // Ranger authorization.
          ConditionalEvaluator.builder()
              .checkCondition(RANGER_SERVICE_CONDITION)
              .roleTypesToEmitFor(ImmutableSet.of(
                  HdfsServiceHandler.RoleNames.NAMENODE))
              .evaluators(
                  new HardcodedConfigEvaluator("dfs.permissions.enabled", "true"),
                  new HardcodedConfigEvaluator("dfs.permissions.ContentSummary.subAccess", "true"),
                  new HardcodedConfigEvaluator(
                      "dfs.namenode.inode.attributes.provider.class",
                      "org.apache.ranger.authorization.hadoop.RangerHdfsAuthorizer",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)))
              .build(),
          // Number of blocks checked per decommission interval.
          new ParamSpecEvaluator(HdfsParams.DFS_DECOMMISSION_BLOCKS_PER_INTERVAL),
          // Maximum number of concurrent tracked nodes at a time for decommission.
          new ParamSpecEvaluator(HdfsParams.DFS_DECOMMISSION_MAX_CONCURRENT_TRACKED_NODES),

          // Erasure coding related configs
          new ParamSpecEvaluator(HdfsParams.ERASURE_CODING_ENABLED),
          new ParamSpecEvaluator(HdfsParams.ERASURE_CODING_DEFAULT_POLICY),
          new ParamSpecEvaluator(HdfsParams.ERASURE_CODING_RECONSTRUCTION_TIMEOUT),
          new ParamSpecEvaluator(HdfsParams.ERASURE_CODING_RECONSTRUCTION_THREADS),
          new ParamSpecEvaluator(HdfsParams.ERASURE_CODING_RECONSTRUCTION_XMITS_WEIGHT),

          // Navigator is only configured for versions prior to CDH7.
          ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0))
            .evaluators(
              // Add the Cloudera Navigator Agent configuration file if Navigator is enabled.
              new NavigatorConditionedEvaluator(
                  HdfsParams.NAVIGATOR_COLLECTION_ENABLED,
                  // Location of the Navigator properties file for the HDFS namenode.
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
                          "cloudera.navigator.client.config"),
                      "{{CMF_CONF_DIR}}/navigator.client.properties",
                      ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE)
                  ),
                  // Set 'dfs.namenode.audit.loggers' to the Navigator audit logger class
                  // matching the service version.
                  HardcodedConfigEvaluator.builder()
                      .propertyNameForValues("dfs.namenode.audit.loggers",
                          ImmutableRangeMap.<Release, String>builder()
                              .put(Constants.SERVICE_VERSIONS_SINCE_CDH5, NAVIGATOR_HDFS_ACCESS_LOGGER_CDH5)
                              .put(Constants.SERVICE_CDH4_VERSION_RANGE, NAVIGATOR_HDFS_ACCESS_LOGGER_CDH4)
                              .build())
                      .roleTypesToEmitFor(HdfsServiceHandler.RoleNames.NAMENODE)
                      .build()
                  )
              )
            .build(),

          // Safety valves are gathered from the role and service.
          new XMLSafetyValveEvaluator(HdfsParams.HDFS_SERVICE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.NAMENODE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.SECONDARY_NAMENODE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.DATANODE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.BALANCER_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.JOURNALNODE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.NFSGATEWAY_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.HDFS_CLIENT_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HdfsParams.HTTPFS_HDFS_SITE_SAFETY_VALVE)
          );


  /**
   * The refreshable counterpart of HDFS_SITE. Each entry uses the same predicate that HDFS_SITE
   * negates, so for any service version a data directory list or concurrent move limit is produced
   * by exactly one of the two lists. Changing either predicate or evaluator here without mirroring
   * it in HDFS_SITE would emit the property twice or not at all.
   */
  public static final List<ConfigEvaluator> HDFS_SITE_REFRESHABLE = ImmutableList.of(
      ConditionalEvaluator.builder()
          .checkCondition(HDFSConfigFileDefinitions.DATA_DIRS_REFRESHABLE)
          .evaluators(HDFSConfigFileDefinitions.DATA_DIRS_EVALUATOR).build(),

      ConditionalEvaluator.builder()
          .checkCondition(HDFSConfigFileDefinitions.CONCURRENT_MOVES_REFRESHABLE)
          .evaluators(HDFSConfigFileDefinitions.CONCURRENT_MOVES_EVALUATOR).build()
  );

  /**
   * Creates a {@link KerberosPrincEvaluator} for authenticating web requests
   * via Kerberos/SPNEGO for a given HDFS role.
   */
  private static KerberosPrincEvaluator makeWebHdfsPrincEvaluator(HdfsServiceHandler.RoleNames role) {
    // The evaluator is scoped to the given role alone. Each of NAMENODE and DATANODE therefore
    // gets only its own HTTP principal under dfs.web.authentication.kerberos.principal.
    return new KerberosPrincEvaluator(
        ImmutableSet.of(role),
        "HDFS",
        role,
        ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
            "dfs.web.authentication.kerberos.principal"),
        "_HOST");
  }

  /**
   * The configuration evaluators for httpfs-site.xml - the configuration
   * file used to configure HTTPFS.
   */
  public static final List<ConfigEvaluator> HTTPFS_SITE = ImmutableList.of(
      // The hosts and groups that HTTPFS will trust as proxy users for Hue.
      new ProxyUserEvaluator("httpfs.proxyuser.%s.%s",
          "HUE", null, CoreSettingsParams
          .HUE_PROXY_GROUPS, CoreSettingsParams.HUE_PROXY_HOSTS, false),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0))
          .evaluators(
              // The hosts and groups that HTTPFS will trust as proxy users for Knox.
              new ProxyUserEvaluator("httpfs.proxyuser.%s.%s",
                  "KNOX", null, CoreSettingsParams.KNOX_PROXY_GROUPS, CoreSettingsParams.KNOX_PROXY_HOSTS, false)
          ).build(),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(
              // The type of authentication used by HTTPFS
              new HardcodedConfigEvaluator("httpfs.authentication.type",
                  Authentication.AUTHENTICATION_TYPES.kerberos.name(), null),
              // The Kerberos principal that HTTPFS uses
              new KerberosPrincEvaluator(null,
                  "HDFS",
                  HdfsServiceHandler.RoleNames.HTTPFS,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "httpfs.authentication.kerberos.principal"),
                  null),
              // The location of the keytab for Kerberos
              new HardcodedConfigEvaluator("httpfs.authentication.kerberos.keytab", HTTPFS_KEYTAB_FILENAME, null),
              // The authentication type that HttpFS uses when it connect to the cluster
              new HardcodedConfigEvaluator("httpfs.hadoop.authentication.type",
                  Authentication.AUTHENTICATION_TYPES.kerberos.name(), null),
              // The Kerberos principal used by HTTPFS itself
              new KerberosPrincEvaluator(null,
                  "HDFS",
                  HdfsServiceHandler.RoleNames.HTTPFS,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "httpfs.hadoop.authentication.kerberos.principal"),
                  null),
              // The keytab for HTTPFS's Kerberos principal.
              new HardcodedConfigEvaluator("httpfs.hadoop.authentication.kerberos.keytab",
                  HTTPFS_KEYTAB_FILENAME, null)
          ).build(),
      // The Hadoop Kerberos name rules used to translate a
      // Kerberos principal to a Hadoop username.
      new AuthToLocalEvaluator("httpfs.authentication.kerberos.name.rules"),
      new XMLSafetyValveEvaluator(HdfsParams.HTTPFS_CONFIG_SAFETY_VALVE)
  );

  /**
   * The shared Hadoop environment evaluators come first, and the client overrides come after them.
   * The order of entries is the order in which they are applied.
   */
  public static final List<ConfigEvaluator> HADOOP_ENV = ImmutableList.of(
      CoreConfigFileDefinitions.HADOOP_ENV_EVALUATOR,
      CoreConfigFileDefinitions.HADOOP_CLASSPATH_ENV_EVALUATOR,
      CoreConfigFileDefinitions.HADOOP_ABFS_ENV_EVALUATOR,
      // Optional client configuration environment variables.
      new EnvironmentParamSpecEvaluator(
          HdfsParams.HDFS_CLIENT_CONFIG_ENV_SAFETY_VALVE,
          "HADOOP_CLIENT_OPTS",
          HdfsParams.HDFS_CLIENT_CONFIG_JAVA_HEAPSIZE,
          HdfsParams.HDFS_CLIENT_CONFIG_JAVA_OPTS));

  /**
   * Configuration for HTTPFS signature.
   */
  public static final ConfigEvaluator HTTPFS_SIG = new ParamSpecEvaluator(HdfsParams.HTTPFS_SIG_SECRET);

  /**
   * A predicate evaluation that can be used to check whether the
   * cloudera_manager_agent_fencer.py script is among the configured fencing methods.
   * We need that to know whether we will need to emit the
   * dfs.ha.fencing.cloudera_manager.secret_key into the hdfs-site.xml file.
   */
  public static ConfigEvaluationPredicate fencerMethodUsesAgentPy() {
    // The predicate reads the fencing methods through a fresh context each time. This means the
    // result follows the current parameter value rather than one fixed when the evaluator is
    // built.
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp,
          DbService service, DbRole role, RoleHandler rh,
          Map<String, Object> configs) throws
          ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Each configured fencing method is a separate entry. An empty list makes the predicate
        // false, so no secret key is emitted.
        List<String> values = ConfigEvaluatorHelpers.getParamSpecValue(
            ConfigEvaluationContext.of(sdp, service, configs),
            HdfsParams.DFS_HA_FENCING_METHODS);
        for (String value : values) {
          // This is a substring match, so a method line that only names the script within a longer
          // command still counts as using it.
          if (value.contains("cloudera_manager_agent_fencer.py")) {
            return true;
          }
        }
        // Reached when no configured method mentions the agent fencer script.
        return false;
      }
    };
  }

  /**
   * The evaluator for the fencer secret key. Since CDH 5.5 it is only emitted
   * for HA services whose fencing methods use the agent fencer script; for
   * older versions it is always emitted.
   */
  private static final ConfigEvaluator HA_FENCING_SECRET_KEY =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0))
          .evaluators(
              new HAorFederationConditionalEvaluator(
                  HAorFederationConditionalEvaluator.Condition.HA,
                  ConditionalEvaluator.builder()
                      .checkCondition(fencerMethodUsesAgentPy())
                      .evaluators(new ParamSpecEvaluator(
                          HdfsParams.DFS_HA_FENCING_CLOUDERA_MANAGER_SECRET_KEY))
                      .build()))
          .alternateEvaluators(
              new ParamSpecEvaluator(HdfsParams.DFS_HA_FENCING_CLOUDERA_MANAGER_SECRET_KEY))
          .build();

  /**
   * These entries are added on top of the default log4j settings. The FSNamesystem.audit logger
   * here uses a different package path from the audit logger in DEFAULT_AUDIT_PROPERTIES, so the
   * two keys do not collide.
   */
  private static final Map<String, String> ADDITIONAL_LOG4J_PROPERTIES =
      // turn down logging on some classes which are too verbose at INFO
      ImmutableMap.of(
          "log4j.logger.org.apache.hadoop.fs.FSNamesystem.audit", "WARN",
          "log4j.logger.org.jets3t.service.impl.rest.httpclient.RestS3Service", "ERROR",
          "log4j.appender.NullAppender", "org.apache.log4j.varia.NullAppender"
          );

  /**
   * The NameNode block state change and state change log thresholds come from parameters rather
   * than fixed values.
   */
  private static final List<ConfigEvaluator> ADDITIONAL_LOG4J_EVALUATORS = ImmutableList.of(
      new ParamSpecEvaluator(HdfsParams.NAMENODE_BLOCKSTATECHANGE_LOG_THRESHOLD),
      new ParamSpecEvaluator(HdfsParams.NAMENODE_STATECHANGE_LOG_THRESHOLD));

  /**
   * These are the audit log defaults. The RFAAUDIT appender rolls hdfs-audit.log at 256MB and
   * keeps 20 backups, which is up to about 5GB of audit history. Additivity is false, so audit
   * lines do not also reach the root logger. The Hadoop security properties are merged in last;
   * because ImmutableMap.Builder rejects duplicate keys, they must not repeat any key above.
   */
  private static final Map<String, String> DEFAULT_AUDIT_PROPERTIES = ImmutableMap.<String, String>builder()
      .put("hdfs.audit.logger", "${log.threshold},RFAAUDIT")
      .put("hdfs.audit.log.maxfilesize", "256MB")
      .put("hdfs.audit.log.maxbackupindex", "20")
      .put("log4j.logger.org.apache.hadoop.hdfs.server.namenode.FSNamesystem.audit", "${hdfs.audit.logger}")
      .put("log4j.additivity.org.apache.hadoop.hdfs.server.namenode.FSNamesystem.audit", "false")
      .put("log4j.appender.RFAAUDIT", "org.apache.log4j.RollingFileAppender")
      .put("log4j.appender.RFAAUDIT.File", "${log.dir}/hdfs-audit.log")
      .put("log4j.appender.RFAAUDIT.layout", "org.apache.log4j.PatternLayout")
      .put("log4j.appender.RFAAUDIT.layout.ConversionPattern", "%d{ISO8601} %p %c{2}: %m%n")
      .put("log4j.appender.RFAAUDIT.MaxFileSize", "${hdfs.audit.log.maxfilesize}")
      .put("log4j.appender.RFAAUDIT.MaxBackupIndex", "${hdfs.audit.log.maxbackupindex}")
      .putAll(Log4JEvaluator.HADOOP_SECURITY_PROPERTIES)
      .build();

  /**
   * The configuration evaluators for log4j.properties.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(Log4JEvaluator.builder()
          .defaultAuditConfigs(DEFAULT_AUDIT_PROPERTIES)
          .addConfigs(ADDITIONAL_LOG4J_PROPERTIES)
          .addEvaluators(ADDITIONAL_LOG4J_EVALUATORS)
          .rootLoggerPropertyName("hadoop.root.logger")
          .build());

  /**
   * The configuration evaluators for the dfs_hosts_allow.txt file.
   */
  public static final List<ConfigEvaluator> HOSTS_ALLOW_EVALUATORS = ImmutableList.of(
      new HostsAllowConfigEvaluator(),
      new ParamSpecEvaluator(HdfsParams.NAMENODE_HOSTS_ALLOW_SAFETY_VALVE));

  /**
   * The configuration evaluators for the dfs_hosts_exclude.txt file.
   */
  public static final List<ConfigEvaluator> HOSTS_EXCLUDE_EVALUATORS = ImmutableList.of(
      new ParamSpecEvaluator(HdfsParams.DFS_HOSTS_DECOMMISSION),
      new ParamSpecEvaluator(HdfsParams.NAMENODE_HOSTS_EXCLUDE_SAFETY_VALVE));

  /**
   * The configuration evaluator for the log whitelist for the NameNode.
   */
  public static final ConfigEvaluator NAMENODE_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(HdfsParams.NAMENODE_LOG_WHITELIST);

  /**
   * The configuration evaluator for the log whitelist for the SecondaryNameNode.
   */
  public static final ConfigEvaluator SECONDARY_NAMENODE_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(
      HdfsParams.SECONDARY_NAMENODE_LOG_WHITELIST);

  /**
   * The configuration evaluator for the log whitelist for the DataNode.
   */
  public static final ConfigEvaluator DATANODE_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(HdfsParams.DATANODE_LOG_WHITELIST);

  /**
   * The configuration evaluator for the log whitelist for the Balancer.
   */
  public static final ConfigEvaluator BALANCER_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(HdfsParams.BALANCER_LOG_WHITELIST);

  /**
   * The configuration evaluator for the log whitelist for the FailoverController.
   */
  public static final ConfigEvaluator FAILOVER_CONTROLLER_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(
      HdfsParams.FAILOVER_CONTROLLER_LOG_WHITELIST);

  /**
   * The configuration evaluator for the log whitelist for the NFSGateway.
   */
  public static final ConfigEvaluator NFSGATEWAY_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(HdfsParams.NFSGATEWAY_LOG_WHITELIST);

  /**
   * The configuration evaluator for the log whitelist for the JournalNode.
   */
  public static final ConfigEvaluator JOURNALNODE_LOG_WHITELIST_EVALUATOR = new ParamSpecEvaluator(
      HdfsParams.JOURNALNODE_LOG_WHITELIST);

  /**
   * The fencer script text is loaded once, when the class initializes, and is emitted unchanged by
   * FENCING_SCRIPT_EVALUATOR. A failure to read the resource therefore surfaces at class load, not
   * at config generation time.
   */
  private static final String FENCING_SCRIPT = ConfigGeneratorHelpers.loadFileToString("hdfs/cloudera_manager_agent_fencer.py");

  /**
   * The evaluator for the static fencer.py script.
   */
  public static final HardcodedConfigEvaluator FENCING_SCRIPT_EVALUATOR =
      new HardcodedConfigEvaluator(HDFSConfigFileDefinitions.FENCING_SCRIPT);

  /**
   * The secret key file.
   */
  public static final TextConfigFileGenerator HA_FENCING_SECRET_KEY_FILE =
      new TextConfigFileGenerator(HDFSConfigFileDefinitions.HA_FENCING_SECRET_KEY,
          "cloudera_manager_agent_fencer_secret_key.txt");
}
