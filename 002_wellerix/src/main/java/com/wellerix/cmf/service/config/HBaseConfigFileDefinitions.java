/*
 * Declares, as static immutable data, which configuration entries the HBase roles receive in the
 * generated site XML, environment script, log4j properties, JAAS text, hdfs-site.xml and
 * core-site.xml. Each output is an ordered list or tree of evaluators: parameter evaluators copy a
 * user setting, hardcoded evaluators emit a fixed key and value, and ConditionalEvaluator builders
 * wrap groups that apply only under a predicate on a parameter value, the service version,
 * Kerberos, FIPS mode or a service dependency. Role sets passed to evaluators narrow which role
 * types receive an entry, and ImmutableRangeMap keys choose a property name per service version
 * range. The static fields are built once, at class initialization, in declaration order, so a
 * field that reads another must stay below it. Three static helper methods build the repeated
 * principal and FIPS evaluator trees.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.hbase.HBaseReplicationAuxiliaryInfoEvaluator;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members and keeps no instance state of its own; callers read the public lists
 * and evaluators directly.
 */
public class HBaseConfigFileDefinitions {
  /**
   * Handed to the Log4J evaluator in LOG4J_PROPERTIES as the root logger property name. Because it
   * is a compile-time String constant its value is inlined wherever it is read, so unlike the
   * other static fields its place in the declaration order does not matter.
   */
  public static final String HBASE_ROOT_LOGGER = "hbase.root.logger";

  // Config filenames.
  public static final String HBASE_SITE_FILENAME = "hbase-site.xml";
  /**
   * Name of the shell environment script; the HBASE_ENV entries below are shell statements such as
   * export lines rather than XML properties.
   */
  public static final String HBASE_ENV_FILENAME = "hbase-env.sh";

  /**
   * Holds only when the HBase service version supports the RANGER parameter and the service also
   * has a dependency of that kind; both checks must pass. It gates the entries that turn on
   * authorization for masters and set the authorization coprocessor class for region servers. It
   * must stay declared above HBASE_SITE, because static fields initialize in textual order and
   * HBASE_SITE would otherwise read it as null while being built.
   */
  private static final ConfigEvaluationPredicate RANGER_SERVICE_CONDITION = ConditionalEvaluator.and(ConditionalEvaluator.paramSupportsServiceVersion(HbaseParams.RANGER),
      ConditionalEvaluator.serviceHasDependency(HbaseParams.RANGER));

  /**
   * Evaluators for hbase-site.xml, in output order. Most copy one parameter; conditional blocks
   * add a group only when their predicate holds, such as replication ratio and capacity only with
   * replication enabled, keystore entries only with SSL on, and auxiliary replication info only
   * when that parameter is non-null. Inside the Thrift HTTP block, a Thrift auth type other than
   * "none" also emits a hardcoded "true" for the SSL flag. The master namespace init timeout is 30
   * * 60 * 1000 = 1,800,000 ms, thirty minutes, for masters in the newer range only. The XML
   * safety valves follow all generated entries.
   */
  public static final List<ConfigEvaluator> HBASE_SITE =
      ImmutableList.of(
          new HBaseDirEvaluator(),

          new HBaseDirEvaluator(HbaseParams.HDFS_WAL_DIR, "WAL Directory"),

          // hbase.master.port
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_PORT),

          // Bind the master to the wildcard address when requested.
          ConditionalEvaluator.builder()
              .expectedValue(HbaseParams.HBASE_MASTER_BIND_TO_WILDCARD_ADDRESS, true)
              .evaluators(
                  new HardcodedConfigEvaluator(
                      HbaseParams.HBASE_MASTER_BIND_TO_WILDCARD_ADDRESS.getPropertyNameMap(),
                      "0.0.0.0"))
              .build(),

          // For now, there's only one mode: distributed
          new HardcodedConfigEvaluator("hbase.cluster.distributed", "true",
                  ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER, HbaseServiceHandler.RoleNames.REGIONSERVER)),

          // replication
          ConditionalEvaluator.builder()
          .expectedValue(HbaseParams.HBASE_ENABLE_REPLICATION,
              Boolean.TRUE)
          .evaluators(
                  new ParamSpecEvaluator(HbaseParams.HBASE_ENABLE_REPLICATION),
                  new ParamSpecEvaluator(HbaseParams.HBASE_REPLICATION_SOURCE_RATIO),
                  new ParamSpecEvaluator(HbaseParams.HBASE_REPLICATION_SOURCE_NB_CAPACITY))
          .build(),

      ConditionalEvaluator.builder()
        .expectedValue(HbaseParams.HBASE_ENABLE_INDEXING, Boolean.TRUE)
        .evaluators(new HardcodedConfigEvaluator(
            ImmutableRangeMap.of(Constants.SERVICE_CDH4_VERSION_RANGE,
                // Indexing replaces the replication source implementation.
                "replication.replicationsource.implementation"),
                "com.ngdata.sep.impl.SepReplicationSource",
            HbaseParams.hbasePrimaryRoles))
          .build(),

          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_INFO_PORT),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_INFO_BINDADDRESS),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_WRITE_BUFFER),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_PAUSE),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_RETRIES_NUMBER),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_SCANNER_CACHING),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_KEYVALUE_MAXSIZE),
              new ParamSpecEvaluator(HbaseParams.HBASE_IPC_CLIENT_ALLOWSINTERRUPT),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_PRIMARYCALLTIMEOUT_GET),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_PRIMARYCALLTIMEOUT_MULTIGET),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_DNS_INTERFACE),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_DNS_NAMESERVER),

          // HBase Master Threads for master
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_HANDLER_COUNT),
          new HardcodedConfigEvaluator(ImmutableRangeMap.<Release, String>builder()
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0, "hbase.master.namespace.init.timeout")
                  .build(),
              String.valueOf(30 * 60 * 1000) ,
              ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER)),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_EXECUTOR_OPENREGION_THREADS),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_EXECUTOR_CLOSEREGION_THREADS),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_EXECUTOR_SERVEROPS_THREADS),
          new ParamSpecEvaluator(HbaseParams.HBASE_SPLITLOG_MANAGER_TIMEOUT),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_LOGCLEANER_TTL),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_LOGCLEANER_PLUGINS),
          new ParamSpecEvaluator(HbaseParams.HBASE_MASTER_UI_READONLY),
          // tmp dir
          new ParamSpecEvaluator(HbaseParams.HBASE_FS_TMP_DIR),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_PORT),

          // Bind the region server to the wildcard address when requested.
          ConditionalEvaluator.builder()
              .expectedValue(HbaseParams.HBASE_REGIONSERVER_BIND_TO_WILDCARD_ADDRESS, true)
              .evaluators(
                  new HardcodedConfigEvaluator(
                      HbaseParams.HBASE_REGIONSERVER_BIND_TO_WILDCARD_ADDRESS.getPropertyNameMap(),
                      "0.0.0.0"))
              .build(),

          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_INFO_PORT),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_INFO_BINDADDRESS),

          // RegionServer interfaces and implementations
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_CLASS),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_LEASE_PERIOD_MS),
          new ParamSpecEvaluator(HbaseParams.HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS),
          // region server handlers count
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_HANDLER_COUNT),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_METAHANDLER_COUNT),

          // RegionServer region status, hlog, bonus
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_MSGINTERVAL),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_OPTIONALLOGFLUSHINTERVAL),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_REGIONSPLITLIMIT),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_LOGROLL_PERIOD),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_HLOG_READER_IMPL),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_HLOG_WRITER_IMPL),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_NBRESERVATIONBLOCKS),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_DNS_INTERFACE),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_DNS_NAMESERVER),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_GLOBAL_MEMSTORE_UPPERLIMIT),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_CODECS),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_MAXLOGS),

          // The HLog block size is taken from the HDFS block size.
          new CombinedEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER), ImmutableRangeMap.of(Constants.SERVICE_CDH5_VERSION_RANGE, "hbase.regionserver.hlog.blocksize"), "%s",
                      new ParamSpecEvaluator(HdfsParams.HDFS_BLOCK_SIZE)),

          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_THREAD_SMALL_COMPACTION),

          //IPC Server and Thread Pool Properties.
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_IPC_SERVER_READ_THREADPOOL_SIZE),

          // parallel logging pipelines
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_WAL_PIPELINES),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_WAL_PROVIDER),
          new ParamSpecEvaluator(HbaseParams.HBASE_WAL_REGIONGROUP_DELEGATE_PROVIDER),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_WAL_STORAGE_POLICY),
          new ParamSpecEvaluator(HbaseParams.HBASE_REGIONSERVER_WAL_CODEC),

          // RegionServer, Region and Memstore Balance
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MEMSTORE_FLUSH_SIZE),
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MEMSTORE_MSLAB_ENABLED),
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MEMSTORE_MSLAB_CHUNKSIZE),
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MEMSTORE_MSLAB_MAX_ALLOCATION),
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_PRECLOSE_FLUSH_SIZE),
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MEMSTORE_BLOCK_MULTIPLIER),
          // Region Split and Compact
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MAX_FILESIZE),
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MAJORCOMPACTION_JITTER),

          // HBase Region Replication
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_REPLICA_REPLICATION_ENABLED),

          new ParamSpecEvaluator(HbaseParams.HBASE_HSTORE_COMPACTIONTHRESHOLD),
          new ParamSpecEvaluator(HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES),
          new ParamSpecEvaluator(HbaseParams.HBASE_HSTORE_BLOCKINGWAITTIME),
          new ParamSpecEvaluator(HbaseParams.HBASE_HSTORE_COMPACTION_MAX),
          // Major Compaction value
          new ParamSpecEvaluator(HbaseParams.HBASE_HREGION_MAJORCOMPACTION),

          new ParamSpecEvaluator(HbaseParams.HFILE_BLOCK_CACHE_SIZE),
          new ParamSpecEvaluator(HbaseParams.HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED),
          new ParamSpecEvaluator(HbaseParams.HBASE_BUCKETCACHE_IOENGINE),
          new ParamSpecEvaluator(HbaseParams.HBASE_BUCKETCACHE_SIZE),
          new ParamSpecEvaluator(HbaseParams.HBASE_HASH_TYPE),
          new ParamSpecEvaluator(HbaseParams.HBASE_SERVER_THREAD_WAKEFREQUENCY),
          new ParamSpecEvaluator(HbaseParams.HBASE_COPROCESSOR_ABORT_ON_ERROR),
          new HbaseCoprocessorEvaluators.MasterCoprocessorEvaluator(),
          new HbaseCoprocessorEvaluators.RegionServerCoprocessorEvaluator(),

          // REST and THRIFT DNS
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_DNS_INTERFACE),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_DNS_NAMESERVER),
          new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_DNS_INTERFACE),
          new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_DNS_NAMESERVER),

          new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_MIN_WORKER_THREADS),
          new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_INFO_PORT),
          new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_HTTP),
          ConditionalEvaluator.builder()
              .expectedValue(HbaseParams.HBASE_THRIFTSERVER_HTTP, true)
              .evaluators(
                  // Thrift HTTP TLS; forced on when Thrift uses secure authentication.
                  new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE),
                  ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.not(
                      ConditionalEvaluator.paramEvaluatesToValue(
                          HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION,
                          "none")))
                      .evaluators(
                          new HardcodedConfigEvaluator(HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE,
                              "true"))
                      .build(),
                  ConditionalEvaluator.builder()
                      .expectedValue(HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE, true)
                      .evaluators(
                          new AutoTLSPathParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_HTTP_KEYSTORE_FILE),
                          new AutoTLSPasswordParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_HTTP_KEYSTORE_PASSWORD),
                          new AutoTLSPasswordParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_HTTP_KEYSTORE_KEYPASSWORD))
                      .build())
              .build(),
          // support proxyuser
          new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_SUPPORT_PROXYUSER),

          // Thrift Server infoserver
          new HostNameEvaluator("HBASE", HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                  HbaseParams.HBASE_THRIFTSERVER_INFO_BIND_TO_WILDCARD, HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER),

          // Navigator client config, only for versions before CDH 7.
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                  Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0))
              .evaluators(
                  new NavigatorConditionedEvaluator(
                      HbaseParams.NAVIGATOR_COLLECTION_ENABLED,
                      new HardcodedConfigEvaluator(
                          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "cloudera.navigator.client.config"),
                          "{{CMF_CONF_DIR}}/navigator.client.properties",
                          ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER,
                              HbaseServiceHandler.RoleNames.REGIONSERVER))))
              .build(),
          new ParamSpecEvaluator(HbaseParams.HBASE_SUPERUSER),

          new ParamSpecEvaluator(HbaseParams.HBASE_RPC_TIMEOUT),

          // Snapshot related entries.
         new ParamSpecEvaluator(HbaseParams.HBASE_SNAPSHOT_ENABLED),
          new ParamSpecEvaluator(HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS),
          new ParamSpecEvaluator(HbaseParams.HBASE_SNAPSHOT_REGION_TIMEOUT),
          new ParamSpecEvaluator(HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS),

          new ParamSpecEvaluator(HbaseParams.HBASE_SECURE_AUTHENTICATION),
          new ParamSpecEvaluator(HbaseParams.HBASE_SECURE_AUTHORIZATION),
          new ParamSpecEvaluator(HbaseParams.HBASE_SPNEGO_ADMIN_GROUPS),
          new ParamSpecEvaluator(HbaseParams.HBASE_ROW_LEVEL_AUTHORIZATION),
          // The emitted value is the inverse of the cell ACL setting.
          new ParamSpecEvaluator<Boolean>(HbaseParams.HBASE_CELL_ACL_AUTHORIZATION) {
            // Overrides only the value lookup, so property name, role filtering and version
            // handling stay those of the base ParamSpecEvaluator while the emitted value becomes
            // the negation of the stored cell ACL flag.
            @Override
            protected Boolean getParamSpecValue(ConfigEvaluationContext ctx) throws ConfigGenException {
              // A stored true is written as false and a stored false as true. The negation unboxes
              // the base result, so this relies on the base lookup returning a non-null Boolean;
              // negating a null would throw NullPointerException.
              return !super.getParamSpecValue(ctx);
            }
          },
          new ParamSpecEvaluator(HbaseParams.HBASE_SECURITY_EXEC_PERMISSION_CHECKS),
          new ParamSpecEvaluator(HbaseParams.HBASE_RPC_PROTECTION),

          new ParamSpecEvaluator(HbaseParams.ZOOKEEPER_SESSION_TIMEOUT),
          new ParamSpecEvaluator(HbaseParams.ZOOKEEPER_RETRIES),
          new ParamSpecEvaluator(HbaseParams.ZOOKEEPER_PAUSE),

          new ParamSpecEvaluator(HbaseParams.ZOOKEEPER_ZNODE_PARENT),
                  new ParamSpecEvaluator(HbaseParams.ZOOKEEPER_ZNODE_ROOTSERVER),
          new ZKQuorumPeersEvaluator("hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort"),
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.kerberos())
              .evaluators(
                  new HardcodedConfigEvaluator("hbase.zookeeper.client.keytab.file", "hbase.keytab",
                          ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER, HbaseServiceHandler.RoleNames.REGIONSERVER)),
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER), "HBASE",
                      HbaseServiceHandler.RoleNames.MASTER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.master.kerberos.principal"), "_HOST"),
                  new HardcodedConfigEvaluator("hbase.master.keytab.file", "hbase.keytab",
                      ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER)),
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER), "HBASE", HbaseServiceHandler.RoleNames.REGIONSERVER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.regionserver.kerberos.principal"), "_HOST"),
                  new HardcodedConfigEvaluator("hbase.regionserver.keytab.file", "hbase.keytab",
                      ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)),
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER),
                      "HBASE", HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.rest.kerberos.principal"), "_HOST"),
                  new HardcodedConfigEvaluator("hbase.rest.keytab.file", "hbase.keytab",
                      ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)),
                  getHbaseThriftserverPrincipalEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER)),
                  new HardcodedConfigEvaluator("hbase.thrift.keytab.file", "hbase.keytab",
                      ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER)),
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.<Release, String>builder()
                          .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0, "hbase.thrift.spnego.keytab.file")
                          .build(),
                      "hbase.keytab", ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER)),
                  // hbase.client.kerberos.principal
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER), "HBASE",
                      HbaseServiceHandler.RoleNames.REGIONSERVER, ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.client.kerberos.principal"), "_HOST",
                      ImmutableRangeMap.<Release, String>builder()
                          .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0, "hbase.client.kerberos.principal").build()),
                  // hbase.client.keytab.file=hbase.keytab
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.<Release, String>builder()
                          .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0, "hbase.client.keytab.file")
                          .build(),
                      "hbase.keytab", ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)))
              .build(),
          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator.or(
                      ConditionalEvaluator.paramEvaluatesToValue(
                          HbaseParams.HBASE_SECURE_AUTHENTICATION,
                          Authentication.AUTHENTICATION_TYPES.kerberos.name()),
                      // Also emitted for the versions that always get the bulk load config.
                      ConditionalEvaluator.serviceVersionInRange(HbaseCoprocessorEvaluators.ALWAYS_ADD_BULKLOAD_VERSIONS)))
              .evaluators(
                  new ParamSpecEvaluator(HbaseParams.HBASE_BULKLOAD_STAGING_DIR))
              .build(),
          ConditionalEvaluator.builder()
              .expectedValue(
                  HbaseParams.HBASE_SECURE_AUTHENTICATION,
                  // Hbase secure RPC is the same as hbase secure auth
                  Authentication.AUTHENTICATION_TYPES.kerberos.name())
              .evaluators(
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.<Release, String>builder().put(Constants.SERVICE_CDH3U4X_VERSION_RANGE,
                          "hbase.rpc.engine").put(Constants.SERVICE_CDH4_VERSION_RANGE, "hbase.rpc.engine").build(),
                      "org.apache.hadoop.hbase.ipc.SecureRpcEngine", null),
                  // Other roles are told the master, region server, REST and Thrift principals
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER,
                      HbaseServiceHandler.RoleNames.HBASERESTSERVER, HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                      HbaseServiceHandler.RoleNames.GATEWAY), "HBASE", HbaseServiceHandler.RoleNames.MASTER, ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.master.kerberos.principal"), "_HOST"),
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER, HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                      HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER, HbaseServiceHandler.RoleNames.GATEWAY),
                      "HBASE", HbaseServiceHandler.RoleNames.REGIONSERVER, ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.regionserver.kerberos.principal"), "_HOST"),
                  new KerberosPrincEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.GATEWAY), "HBASE",
                      HbaseServiceHandler.RoleNames.HBASERESTSERVER, ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.rest.kerberos.principal"), "_HOST"),
                  getHbaseThriftserverPrincipalEvaluator(ImmutableSet.of(HbaseServiceHandler.RoleNames.GATEWAY)))
              .build(),

          ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.or(
              ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION,
                  Authentication.AUTHENTICATION_TYPES.kerberos.name()),
              ConditionalEvaluator.and(
              ConditionalEvaluator.paramSupportsServiceVersion(HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION),
              ConditionalEvaluator.not(
                  ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION,
                      "none")))))
          .evaluators(
              // if thrift is configured to use secure auth turn on security
              // this is needed for impersonation
              new HardcodedConfigEvaluator("hadoop.security.authorization", "true"),
              new ProxyUserEvaluator("HBASE", HbaseParams.HBASE_PROXY_GROUPS, HbaseParams.HBASE_PROXY_HOSTS, true))
          .build(),
          // Thrift server authentication type
          ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.not(
                    ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION,
                           "none")))
            .evaluators(
                    new ParamSpecEvaluator(HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION, ImmutableSet.of(
                            HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER)))
            .build(),
          // REST auth, SPNEGO
          ConditionalEvaluator.builder()
          .expectedValue(HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION,
              Authentication.AUTHENTICATION_TYPES.kerberos.name())
          .evaluators(new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION,
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)),
              new HardcodedConfigEvaluator("hbase.rest.authentication.kerberos.keytab", "hbase.keytab",
                  ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)),
              new KerberosPrincEvaluator(
                  ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER), "HBASE",
                  HbaseServiceHandler.RoleNames.HBASERESTSERVER, ImmutableMap.of(
                      KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "hbase.rest.authentication.kerberos.principal"), "_HOST"))
          .build(),
          ConditionalEvaluator.builder()
              .roleTypesToEmitFor(HbaseParams.HBASE_SECURE_AUTHENTICATION.getRoleTypesToEmitFor())
              .versionToPropertyName(HbaseParams.HBASE_SECURE_AUTHENTICATION.getPropertyNameMap())
              .checkCondition(
                  ConditionalEvaluator.and(
                      ConditionalEvaluator.paramEvaluatesToValue(
                          HbaseParams.HBASE_SECURE_AUTHENTICATION,
                          Authentication.AUTHENTICATION_TYPES.simple.name()),
                      ConditionalEvaluator.paramEvaluatesToValue(
                          HbaseParams.HBASE_SECURE_RPC_ENGINE, true)))
              .evaluators(
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.<Release, String>builder().put(Constants.SERVICE_CDH3U4X_VERSION_RANGE,
                          "hbase.rpc.engine").put(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hbase.rpc.engine").build(),
                      "org.apache.hadoop.hbase.ipc.SecureRpcEngine", null))
              .build(),
          // FIPS-safe crypto settings when running in FIPS mode

          getHBaseFipsEvaluator(),
// rest server
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_HOST),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_PORT),
          new HostNameEvaluator("HBASE", HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                  HbaseParams.HBASE_RESTSERVER_INFO_BIND_TO_WILDCARD, HbaseServiceHandler.RoleNames.HBASERESTSERVER),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_INFO_PORT),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_READONLY),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_THREADS_MIN),
          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_THREADS_MAX),

          new ParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_SSL_ENABLE),
          ConditionalEvaluator.builder()
            .expectedValue(HbaseParams.HBASE_RESTSERVER_SSL_ENABLE, true)
            .evaluators(
                // REST server keystore settings
                new AutoTLSPathParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_KEYSTORE_FILE),
                new AutoTLSPasswordParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_KEYSTORE_PASSWORD),
                new AutoTLSPasswordParamSpecEvaluator(HbaseParams.HBASE_RESTSERVER_KEYSTORE_KEYPASSWORD),
                ConditionalEvaluator.builder()
                    .checkCondition(
                        ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_5))
                    .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ScmParams.KEYSTORE_TYPE,
                        "hbase.rest.ssl.keystore.type", HbaseServiceHandler.RoleNames.HBASERESTSERVER))
                    .build()
                )
            .build(),
          ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.and(RANGER_SERVICE_CONDITION))
                  .evaluators(
                          new HardcodedConfigEvaluator("hbase.security.authorization", "true",
                                  ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER)),
                          new HardcodedConfigEvaluator("hbase.coprocessor.regionserver.classes",
                                  "org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor",
                                  ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)))
                  .build(),

      // For HBOSS
          new ParamSpecEvaluator(HbaseParams.HBOSS_FS_S3A_IMPL),
          new ParamSpecEvaluator(HbaseParams.HBOSS_S3A_IMPL),
          new ParamSpecEvaluator(HbaseParams.HBOSS_SYNC_IMPL),
          new ParamSpecEvaluator(HbaseParams.HBOSS_S3A_CONNECTION_MAXIMUM),
          new ParamSpecEvaluator(HbaseParams.HBOSS_S3A_THREADS_MAX),

          new ParamSpecEvaluator(HbaseParams.HBASE_USE_DYNAMIC_JARS),
          new ParamSpecEvaluator(HbaseParams.HDFS_DYNAMIC_JARS_DIR),

          new XMLSafetyValveEvaluator(HbaseParams.HBASE_SERVICE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HbaseParams.HBASE_MASTER_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HbaseParams.HBASE_REGIONSERVER_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HbaseParams.HBASE_RESTSERVER_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HbaseParams.HBASE_THRIFTSERVER_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HbaseParams.HBASE_CLIENT_CONFIG_SAFETY_VALVE),

          ConditionalEvaluator.builder()
                  .expectedValue(HbaseParams.HBASE_SECURE_WEB_UI, true)
                  .evaluators(
                          new HardcodedConfigEvaluator(
                                  "hbase.security.authentication.ui",
                                  "kerberos",
                                  ImmutableSet.of(
                                          HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                                          HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                                          HbaseServiceHandler.RoleNames.MASTER,
                                          HbaseServiceHandler.RoleNames.REGIONSERVER)),
                          new HardcodedConfigEvaluator(
                                  "hbase.security.authentication.spnego.kerberos.keytab",
                                  "hbase.keytab",
                                  ImmutableSet.of(
                                          HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                                          HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                                          HbaseServiceHandler.RoleNames.MASTER,
                                          HbaseServiceHandler.RoleNames.REGIONSERVER)),
                          makeHBaseWebUIPrincEvaluator(HbaseServiceHandler.RoleNames.HBASERESTSERVER),
                          makeHBaseWebUIPrincEvaluator(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER),
                          makeHBaseWebUIPrincEvaluator(HbaseServiceHandler.RoleNames.MASTER),
                          makeHBaseWebUIPrincEvaluator(HbaseServiceHandler.RoleNames.REGIONSERVER))
                  .build(),

          // UI SPNEGO proxy user setting
          ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.and(ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_SECURE_WEB_UI, true),
                          ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_1)))
                  .evaluators(
                          new HardcodedConfigEvaluator(
                                  "hbase.security.authentication.spnego.kerberos.proxyuser.enable",
                                  "true",
                                  ImmutableSet.of(
                                          HbaseServiceHandler.RoleNames.MASTER,
                                          HbaseServiceHandler.RoleNames.REGIONSERVER)))
                  .build(),

          // Only add in Auxillary Info parameters to the hbase-site.xml if required else we bloat the hbase-site
          ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.not(ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_REPLICATION_AUXILIARY_INFO, null)))
                  .evaluators(new HBaseReplicationAuxiliaryInfoEvaluator())
                  .build()
      );

  /**
   * Builds one SPNEGO principal evaluator for the secure web UI. The set of roles to emit for is
   * the same four role types on every call; only `role`, the role whose HTTP principal is looked
   * up, varies, so the four calls in HBASE_SITE differ solely in whose principal they read. All of
   * them target the single spnego principal property name.
   */
  private static KerberosPrincEvaluator makeHBaseWebUIPrincEvaluator(HbaseServiceHandler.RoleNames role) {
    // Arguments follow the order annotated on the JAAS evaluators below: role types to emit for,
    // the literal "HBASE", the source role, a map from credential kind to property name, and the
    // domain bind pattern, here _HOST where the JAAS evaluators pass null.
    return new KerberosPrincEvaluator(
            ImmutableSet.of(
                    HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                    HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                    HbaseServiceHandler.RoleNames.MASTER,
                    HbaseServiceHandler.RoleNames.REGIONSERVER),
            "HBASE",
            role,
            ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "hbase.security.authentication.spnego.kerberos.principal"),
            "_HOST");
  }

  /**
   * Standalone evaluator, not part of HBASE_SITE, that copies the master's log whitelist
   * parameter; it is exposed on its own so callers can attach it separately.
   */
  public static final ConfigEvaluator MASTER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(HbaseParams.HBASE_MASTER_LOG_WHITELIST);

  /**
   * Same as the master whitelist evaluator, but copies the region server's log whitelist
   * parameter.
   */
  public static final ConfigEvaluator REGIONSERVER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(HbaseParams.HBASE_REGIONSERVER_LOG_WHITELIST);

  /**
   * Same again for the Thrift server's log whitelist parameter.
   */
  public static final ConfigEvaluator THRIFTSERVER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(HbaseParams.HBASE_THRIFTSERVER_LOG_WHITELIST);

  /**
   * Daemon JAAS login template with exactly one %s slot. The three daemon CombinedEvaluators pass
   * it as the format and supply exactly one nested KerberosPrincEvaluator each, in the same way
   * the hlog block size entry fills "%s" from one nested evaluator, so for a principal value P the
   * last field reads principal="P";. The keytab is a relative file name matching the hbase.keytab
   * used by the keytab entries in HBASE_SITE. It must stay above the three JAAS evaluators that
   * read it during initialization.
   */
  private static final String HBASE_DAEMON_JAAS_TEMPLATES =
      "Client {\n" + // Must be 'Client ' for Zookeeper auth
          "  com.sun.security.auth.module.Krb5LoginModule required\n" +
          "  useKeyTab=true\n" +
          "  useTicketCache=false\n" +
          "  keyTab=\"hbase.keytab\"\n" +
          "  principal=\"%s\";\n" +
          "};";

  /**
   * Master JAAS content, produced only when the ZooKeeper security parameter is true. The
   * CombinedEvaluator gets the all-versions, no-name property map, so its output is whole-template
   * content rather than a named key. The nested principal evaluator reads the master role
   * principal with null for both the role set and the domain bind pattern, and its value is
   * substituted into the template's single slot.
   */
  public static final ConfigEvaluator HBASE_MASTER_JAAS_CONF_EVALUATOR =
      ConditionalEvaluator.builder()
      .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true)
      .evaluators(
          new CombinedEvaluator(
              /* roleTypesToEmitFor */ null,
              ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              HBASE_DAEMON_JAAS_TEMPLATES,
              new KerberosPrincEvaluator(
                  /* roleTypesToEmitFor */ null,
                  "HBASE",
                  HbaseServiceHandler.RoleNames.MASTER,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  /* domain bind pattern */ null)))
      .build();

  /**
   * Same shape and the same ZooKeeper security gate as the master JAAS evaluator; only the source
   * of the principal differs, here the region server role.
   */
  public static final ConfigEvaluator HBASE_REGIONSERVER_JAAS_CONF_EVALUATOR =
      ConditionalEvaluator.builder()
      .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true)
      .evaluators(
          new CombinedEvaluator(
              /* roleTypesToEmitFor */ null,
              ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              HBASE_DAEMON_JAAS_TEMPLATES,
              new KerberosPrincEvaluator(
                  /* roleTypesToEmitFor */ null,
                  "HBASE",
                  HbaseServiceHandler.RoleNames.REGIONSERVER,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  /* domain bind pattern */ null
                  )))
      .build();

  /**
   * REST server JAAS content, gated instead on the REST server authentication parameter. The
   * literal "kerberos" equals Authentication.AUTHENTICATION_TYPES.kerberos.name(), since an enum
   * constant's name() is its identifier, so this matches the same setting the HBASE_SITE REST
   * blocks compare against. The principal comes from the REST server role.
   */
  public static final ConfigEvaluator HBASE_RESTSERVER_JAAS_CONF_EVALUATOR =
      ConditionalEvaluator.builder()
      .expectedValue(HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION, "kerberos")
      .evaluators(
          new CombinedEvaluator(
              /* roleTypesToEmitFor */ null,
              ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              HBASE_DAEMON_JAAS_TEMPLATES,
              new KerberosPrincEvaluator(
                  /* roleTypesToEmitFor */ null,
                  "HBASE",
                  HbaseServiceHandler.RoleNames.HBASERESTSERVER,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  /* domain bind pattern */ null)))
      .build();

  /**
   * Client JAAS text read from the path hbase/client_jaas.conf once, when the class initializes,
   * because the field is static final. It must stay declared above CLIENT_JAAS_CONF_EVALUATOR,
   * which reads it during initialization.
   */
  public static final String CLIENT_JAAS = ConfigGeneratorHelpers.loadFileToString("hbase/client_jaas.conf");

  /**
   * Emits the loaded client JAAS text unchanged when ZooKeeper security is enabled; unlike the
   * daemon variants there is no template slot and no principal substitution.
   */
  public static final ConfigEvaluator CLIENT_JAAS_CONF_EVALUATOR =
      ConditionalEvaluator.builder()
      .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true)
      .evaluators(
          new HardcodedConfigEvaluator(
              CLIENT_JAAS
          )
      )
      .build();

  /**
   * Environment script entries, emitted in this order. With ZooKeeper security on, HBASE_OPTS is
   * extended with the jaas.conf path under the conf dir token. The export line strips the
   * ZooKeeper conf entry from HBASE_CLASSPATH: with ZOOKEEPER_CONF=/zk, a:/zk:b becomes a:b, since
   * sed deletes the first "/zk:" match; an entry at the very end, with no trailing colon, is left
   * in place. The last entry merges the client env safety valve, heap size and Java options into
   * HBASE_OPTS.
   */
  public static final NestedEvaluator HBASE_ENV = new NestedEvaluator(
          ConditionalEvaluator.builder()
          .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY,
              true)
              .evaluators(
                      new HardcodedConfigEvaluator(
                          "export HBASE_OPTS",
                               // Append the JAAS config location to HBASE_OPTS.
                              "\"$HBASE_OPTS " +
                              "-Djava.security.auth.login.config={{HBASE_CONF_DIR}}/jaas.conf\""))
              .build(),
      new HardcodedConfigEvaluator(
              "# HBASE_CLASSPASTH",
              "{{HBASE_CLASSPATH}}"),
      new HardcodedConfigEvaluator(
              "# JAVA_LIBRARY_PATH",
              "{{JAVA_LIBRARY_PATH}}"),
      new HardcodedConfigEvaluator(
              "export HBASE_CLASSPATH",
              "`echo $HBASE_CLASSPATH | sed -e \"s|$ZOOKEEPER_CONF:||\"`"),
      new EnvironmentParamSpecEvaluator(
          HbaseParams.HBASE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
         "HBASE_OPTS",
         HbaseParams.HBASE_CLIENT_CONFIG_JAVA_HEAPSIZE, HbaseParams.HBASE_CLIENT_CONFIG_JAVA_OPTS));

  /**
   * Extra log4j properties added to the generated file; log.file uses ${...} variable substitution
   * to refer to hbase.log.file instead of a fixed path. The Guava map builder rejects duplicate
   * keys when build() runs, so adding a key twice fails class initialization. Must stay above
   * LOG4J_PROPERTIES, which reads it.
   */
  private static final Map<String, String> ADDITIONAL_LOG4J_PROPERTIES = ImmutableMap.<String, String>builder()
      .put("log.file", "${hbase.log.file}")

      // Keep the ZooKeeper loggers at INFO.
      .put("log4j.logger.org.apache.zookeeper", "INFO")
      .put("log4j.logger.org.apache.hadoop.hbase.zookeeper.ZKUtil", "INFO")
      .put("log4j.logger.org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher", "INFO")
      .build();

  /**
   * One Log4J evaluator that combines the extra properties with HBASE_ROOT_LOGGER as the root
   * logger property name, wrapped in a list so it has the same list shape as HBASE_SITE.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.of(Log4JEvaluator.builder()
          .addConfigs(ADDITIONAL_LOG4J_PROPERTIES)
          .rootLoggerPropertyName(HBASE_ROOT_LOGGER)
          .build());

  /**
   * Entries for hdfs-site.xml. The short-circuit read flag is added only when the shared
   * short-circuit predicate holds; the hedged read pool size and threshold are copied with no
   * condition here; region servers in one version range get replace-datanode-on-failure set to
   * false. Declared above HDFS_SITE_XML, which wraps it during initialization.
   */
  private static final List<? extends GenericConfigEvaluator> HDFS_SITE = ImmutableList.of(
      ConditionalEvaluator.builder()
           .checkCondition(DfsConfigEvaluationPredicates.SHORT_CIRCUIT_READ)
           .evaluators(
               new ParamSpecEvaluator(HbaseParams.HBASE_DFS_CLIENT_READ_SHORTCIRCUIT))
          .build(),
          new ParamSpecEvaluator(HbaseParams.DFS_CLIENT_HEDGED_READ_THREADPOOL_SIZE),
          new ParamSpecEvaluator(HbaseParams.DFS_CLIENT_HEDGED_READ_THRESHOLD_MILLIS),
          new HardcodedConfigEvaluator(
              ImmutableRangeMap.of(
                  Constants.SERVICE_CDH5_VERSION_RANGE,
                  "dfs.client.block.write.replace-datanode-on-failure.enable"),
              "false",
              ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)));

  /**
   * Wraps HDFS_SITE in an XML generator for the file name hdfs-site.xml.
   */
  public static final ConfigFileGenerator HDFS_SITE_XML =
      new XMLConfigFileGenerator(HDFS_SITE, "hdfs-site.xml");

  /**
   * Entries for core-site.xml: the HBase Hadoop SSL flag and the shared Hadoop SSL evaluator
   * first, then a topology script path that is emitted only while evaluating for the master role,
   * when the version supports region replica replication and that setting is true; all three
   * conditions must hold. The secure web UI evaluator applies only from one version range on, and
   * the core-site safety valve comes last. Must stay above CORE_SITE_XML.
   */
  private static final List<? extends GenericConfigEvaluator> CORE_SITE = ImmutableList.of(
      new ParamSpecEvaluator(HadoopSSLParams.HBASE_HADOOP_SSL_ENABLED),
      CoreConfigFileDefinitions.HADOOP_SSL_EVALUATOR,
      ConditionalEvaluator.builder()
        .checkCondition(
              ConditionalEvaluator.and(
                  ConditionalEvaluator.evaluatingForRoleType(HbaseServiceHandler.RoleNames.MASTER.getConfigLocator()),
                  ConditionalEvaluator.paramSupportsServiceVersion(HbaseParams.HBASE_HREGION_REPLICA_REPLICATION_ENABLED),
                  ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_HREGION_REPLICA_REPLICATION_ENABLED, true)))
          .evaluators(
              HardcodedConfigEvaluator.builder()
                .propertyNames(CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_PROPERTY_NAMES)
                .value("{{CMF_CONF_DIR}}/topology.py")
                .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.MASTER)
                .build())
          .build(),
      ConditionalEvaluator.builder()
          .checkCondition(
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1))
          .evaluators(
              new SecureWebUIEvaluator(HbaseParams.HBASE_SECURE_WEB_UI)
          )
          .build(),
      new XMLSafetyValveEvaluator(HbaseParams.HBASE_CORE_SITE_SAFETY_VALVE)
  );

  /**
   * Wraps CORE_SITE in an XML generator for the file name core-site.xml.
   */
  public static final ConfigFileGenerator CORE_SITE_XML =
      new XMLConfigFileGenerator(CORE_SITE, "core-site.xml");

  /**
   * Builds the Thrift principal evaluator for the given roles; HBASE_SITE calls it once for the
   * Thrift server itself and once for gateways. Three outcomes: in the newer version range both
   * principals are written, the role principal to hbase.thrift.kerberos.principal and the HTTP
   * principal to hbase.thrift.spnego.principal; outside it with Thrift HTTP on, the HTTP principal
   * goes to hbase.thrift.kerberos.principal; otherwise the role principal goes there. Each call
   * builds a fresh evaluator tree.
   */
  public static final ConfigEvaluator getHbaseThriftserverPrincipalEvaluator(Set<HbaseServiceHandler.RoleNames> roles) {
    // The version check comes first; the alternate branch, itself a nested condition on the Thrift
    // HTTP flag with its own alternate, takes over only when the version falls outside the range.
    return ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0))
          .evaluators(
              new KerberosPrincEvaluator(roles,
                          "HBASE",
                          HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                          ImmutableMap.of(
                              KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hbase.thrift.kerberos.principal",
                              KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "hbase.thrift.spnego.principal"),
                          "_HOST"))
          .alternateEvaluators(
              ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_THRIFTSERVER_HTTP, Boolean.TRUE))
                  .evaluators(
                     new KerberosPrincEvaluator(
                             roles,
                             "HBASE",
                             HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                             ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                                     "hbase.thrift.kerberos.principal"),
                             "_HOST"))
                 .alternateEvaluators(
                    new KerberosPrincEvaluator(
                            roles,
                            "HBASE",
                            HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                            ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                                    "hbase.thrift.kerberos.principal"),
                            "_HOST")).build())
        .build();
  }

  /**
   * Returns a new evaluator on each call. It emits three fixed keys only when the version is in
   * the newer range and the FIPS mode predicate holds: HBase crypto disabled, the key hash
   * algorithm set to SHA-384, and failure on a hash algorithm mismatch turned on.
   */
  public static final ConfigEvaluator getHBaseFipsEvaluator() {
    // Both conditions are combined with and(), so outside FIPS mode, or in an older version, none
    // of the three keys is emitted and the defaults stay in force.
    return ConditionalEvaluator.builder()
        .checkCondition(
            ConditionalEvaluator.and(
                ConditionalEvaluator.serviceVersionInRange(
                    Constants.SERVICE_VERSIONS_SINCE_CDH7_1_5),
                ConditionalEvaluator.isInFipsMode()))
        .evaluators(
            new HardcodedConfigEvaluator(
                "hbase.crypto.enabled",
                "false"),
            new HardcodedConfigEvaluator(
                "hbase.crypto.key.hash.algorithm",
                "SHA-384"),
            new HardcodedConfigEvaluator(
                "hbase.crypto.key.hash.algorithm.failOnMismatch",
                "true")
        )
        .build();
  }
}
