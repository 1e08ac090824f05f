package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A parameter that uses this set is emitted only for MASTER and REGIONSERVER. The set is
 * immutable, so adding a role here changes every such parameter at once.
 */
public class HbaseParams {
  public static final Set<? extends Enum<?>> hbasePrimaryRoles =
      ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER,
          HbaseServiceHandler.RoleNames.REGIONSERVER);
  /**
   * Params for the role types
   */
  public static final LogEventWhitelistParamSpec HBASE_MASTER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.HBASE_MASTER_DEFAULT);
  /**
   * This uses the region server defaults rather than the master defaults above.
   */
  public static final LogEventWhitelistParamSpec HBASE_REGIONSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.REGIONSERVER_DEFAULT);

  /**
   * This safety valve targets hbase-site.xml for the REGIONSERVER role only.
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
   * The default of 2097152 bytes is 2 * 1024 * 1024, which is 2 MiB. A minimum of 0 is allowed, so
   * a zero-sized buffer passes validation.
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
   * The minimum is 1 rather than 0, so a zero pause between client retries is rejected. The
   * default is 100 ms.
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
   * The default comes from defaultSinceCDH6 with two candidates, 10 and 35. The choice between
   * them is made there, not here. The minimum of 0 is accepted, and a maximum of Long.MAX_VALUE
   * leaves the count effectively unbounded.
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
   * This is emitted only for the GATEWAY role. The default of TimeUnit.SECONDS.toMillis(60) gives
   * 60000 ms.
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
   * The default of 10485760 bytes is 10 * 1024 * 1024, which is 10 MiB. A minimum of 0 is allowed
   * here as well.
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
   * This is listed only for versions in SERVICE_VERSIONS_SINCE_CDH5_4_0. The default is true.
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
   * This is listed only for versions in SERVICE_VERSIONS_SINCE_CDH5_4_0, and its unit is seconds,
   * not milliseconds. The multiget counterpart below follows the same rule.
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
   * This is required with a default of false, so a value is always present when it is read.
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
   * This is hidden, so it does not appear alongside the canary enable flag even though the two
   * work as a pair.
   */
  public static final BooleanParamSpec HBASE_REGIONSERVER_KILL_ON_CANARY_ERROR = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.hbase.regionserver.kill_on_canary_error")
      .templateName("hbase_regionserver_kill_on_canary_error")
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(false)
      .hidden(true)
      .build();

  /**
   * The minimum is 1 second, so a zero timeout is rejected. The default is 15 seconds, which is
   * longer than the 6-second default interval below.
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
   * The minimum is 1 second. The default of 6 seconds is shorter than the 15-second canary
   * timeout, so a new check can start before an earlier one has timed out.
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
   * This is emitted only for the roles in hbasePrimaryRoles. The default is false.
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
   * This is required, and its unit is seconds, not milliseconds like the RPC timeout. The default
   * of 180 is three minutes.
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
   * No default value is set, and the parameter is not required. An unset value therefore stays
   * unset, unlike the neighbouring ZooKeeper settings. The same holds for ZOOKEEPER_PAUSE below.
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
   * This is required with a default of "/hbase". Because it is not a monitored directory, its path
   * is not watched as a data directory.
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
   * This is required with a default of "root-region-server". It is exported to clients.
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
   * The default pool size of 0 is passed in. One property name covers every version range.
   */
  public static final ParamSpec<Long> DFS_CLIENT_HEDGED_READ_THREADPOOL_SIZE =
      CommonParamSpecs.dfsClientHedgedReadThreadpoolSize(hbasePrimaryRoles, 0L,
          "hbase_server_dfs_client_hedged_read_threadpool_size",
          ImmutableRangeMap.of(
              Constants.SERVICE_ALL_VERSIONS_RANGE,
              "dfs.client.hedged.read.threadpool.size"
      ));

  /**
   * The default threshold of 500 ms is passed in. It applies only to the roles in
   * hbasePrimaryRoles.
   */
  public static final ParamSpec<Long> DFS_CLIENT_HEDGED_READ_THRESHOLD_MILLIS =
      CommonParamSpecs.dfsClientHedgedReadThresholdMillis(hbasePrimaryRoles, 500L,
          "hbase_server_dfs_client_hedged_read_threshold_millis",
          ImmutableRangeMap.of(
              Constants.SERVICE_ALL_VERSIONS_RANGE,
              "dfs.client.hedged.read.threshold.millis"
      ));
}
