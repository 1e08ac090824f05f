package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import java.util.concurrent.TimeUnit;

/**
 * Parameter specs for HBase region servers. Each spec ties a template name to its HBase property
 * and limits where it is emitted by role type and by supported CDH version.
 */
public class HbaseParams {

  /**
   * Small-compaction thread count for region servers, at least 1 and 1 by default.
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
   * Region server IPC read thread pool size, at least 1 and 10 by default.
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
   * A fraction bounded to the range 0.0 to 1.0, with 0.5 as the default.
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
   * Emitted only for CDH 5.4.0 and later; off by default.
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
   * 134217728 bytes is 128 MiB. A minimum of 0 is allowed and there is no upper bound beyond
   * Long.MAX_VALUE.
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

  public static final ParamSpec<Boolean> HBASE_HREGION_MEMSTORE_MSLAB_ENABLED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.regionserver.hbase_hregion_memstore_mslab_enabled")
          .templateName("hbase_hregion_memstore_mslab_enabled")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER))
          .supportedVersions("hbase.hregion.memstore.mslab.enabled")
          .defaultValue(true)
          .build();

  /**
   * 2097152 bytes is 2 MiB per chunk.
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
   * 262144 bytes is 256 KiB.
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
   * 5242880 bytes is 5 MiB.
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
   * A multiplier, not a byte count, so no units are attached to it.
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
   * 10737418240 bytes is 10 GiB.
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
   * Built by the shared short-circuit helper for the region server role, passing true.
   */
  public static final BooleanParamSpec HBASE_DFS_CLIENT_READ_SHORTCIRCUIT =
      CommonParamSpecs.hdfsShortCircuit(HbaseServiceHandler.RoleNames.REGIONSERVER, true);

  /**
   * A count of store files, not bytes, with a default of 3.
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
   * Default depends on the release: 16 from CDH 6 onward and 10 before it. defaultSinceCDH6 is not
   * shown here, so the argument order is taken from its name.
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
   * 90 seconds expressed in milliseconds, which gives 90000.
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
   * No default is given, so when unset nothing is emitted from this spec. A set value must be at
   * least 2.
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
   * Default is 7 days, or 604800000 ms. Values below 1 hour (3600000 ms) are still accepted
   * because the hard minimum is 0, but they fall under the soft minimum.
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
   * A fraction of the heap, from 0.0 to 1.0, with 0.4 as the default.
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
   * Supported only on the half-open range CDH 5.10.0 up to but excluding CDH 6.0.0, so CDH 6 and
   * later never emit this setting.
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
   * Accepts exactly "offheap" or any value starting with "file:", such as
   * "file:/data/bucketcache"; anything else fails the regex. Not required and has no default, so
   * it may be left unset.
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
   * Bucket cache size in megabytes, at least 1 and 1024 (1 GiB) by default; only emitted for
   * region servers on CDH 5.10.0 and later.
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
            // Memory consumed by this parameter is whatever the region server's computed max
            // direct memory size is, not the configured MB value; sizing checks that add up role
            // memory therefore charge the direct-memory figure, and a ParamParseException from
            // computing it propagates to the caller.
            @Override
            public Long getConsumption(MemoryParamSpec ps, DbRole role)
                throws ParamParseException {
              return RegionServerRoleHandler.getComputedMaxDirectMemorySize(role);
            }
          })
          .build();

}
