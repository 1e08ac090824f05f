package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.RangeMap;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HbaseParams {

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
        final ImmutableRangeMap.Builder<Release, T> mapBuilder = ImmutableRangeMap.builder();
        // cdh4Default is never put into the map, so a pre-5.0 release looks up nothing even though
        // the caller passes a value.
        mapBuilder.put(com.wellerix.cmf.Constants.SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_8_0, cdh5Default);
        mapBuilder.put(com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, cdh58PlusDefault);
        return mapBuilder.build();
    }

    /**
     * Shared by specs that must be emitted for both master and regionserver, such as the meta
     * handler count.
     */
    public static final Set<? extends Enum<?>> hbasePrimaryRoles = ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER, HbaseServiceHandler.RoleNames.REGIONSERVER);

    public static final ParamSpec<Long> HBASE_REGIONSERVER_METAHANDLER_COUNT = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_metahandler_count").templateName("hbase_regionserver_metahandler_count").roleTypesToEmitFor(hbasePrimaryRoles).supportedVersions("hbase.regionserver.metahandler.count").required(false).min(1L).defaultValue(10L).max(Long.MAX_VALUE).build();

    /**
     * Required and not version-gated, unlike its neighbours, so it always needs a value of at
     * least 1.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_regionmover_thread_count").templateName("hbase_regionserver_regionmover_thread_count").required(true).min(1L).defaultValue(1L).max(Long.MAX_VALUE).displayGroupKey("config.common.performance.display_group").build();

    /**
     * Milliseconds, from 1 ms to 10 minutes (600000), defaulting to 3000.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_MSGINTERVAL = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_msginterval").templateName("hbase_regionserver_msginterval").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.msginterval").required(false).min(1L).defaultValue(TimeUnit.SECONDS.toMillis(3)).max(TimeUnit.MINUTES.toMillis(10)).units(ParamUnits.MILLISECONDS).build();

    /**
     * A value of 0 is allowed by the minimum.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_OPTIONALLOGFLUSHINTERVAL = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_optionallogflushinterval").templateName("hbase_regionserver_optionallogflushinterval").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.optionallogflushinterval").required(false).min(0L).defaultValue(TimeUnit.SECONDS.toMillis(1L)).max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).build();

    /**
     * The default is Integer.MAX_VALUE widened to long, in practice no split limit, while the max
     * still allows values above the int range.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_REGIONSPLITLIMIT = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_regionSplitLimit").templateName("hbase_regionserver_regionSplitLimit").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.regionSplitLimit").required(false).min(0L).defaultValue((long) Integer.MAX_VALUE).max(Long.MAX_VALUE).build();

    /**
     * A value of 0 is allowed by the minimum.
     */
    public static final ParamSpec<Long> HBASE_REGIONSERVER_LOGROLL_PERIOD = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_logroll_period").templateName("hbase_regionserver_logroll_period").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.logroll.period").required(false).min(0L).defaultValue(TimeUnit.HOURS.toMillis(1L)).max(Long.MAX_VALUE).units(ParamUnits.MILLISECONDS).build();

    public static final ParamSpec<String> HBASE_REGIONSERVER_HLOG_READER_IMPL = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_hlog_reader_impl").templateName("hbase_regionserver_hlog_reader_impl").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.hlog.reader.impl").required(false).build();

    public static final ParamSpec<String> HBASE_REGIONSERVER_HLOG_WRITER_IMPL = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_hlog_writer_impl").templateName("hbase_regionserver_hlog_writer_impl").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.hlog.writer.impl").required(false).build();

    public static final ParamSpec<Long> HBASE_REGIONSERVER_NBRESERVATIONBLOCKS = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_nbreservationblocks").templateName("hbase_regionserver_nbreservationblocks").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.nbreservationblocks").required(false).min(0L).defaultValue(4L).max(Long.MAX_VALUE).build();

    public static final ParamSpec<String> HBASE_REGIONSERVER_DNS_INTERFACE = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_dns_interface").templateName("hbase_regionserver_dns_interface").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.dns.interface").required(false).build();
    public static final ParamSpec<String> HBASE_REGIONSERVER_DNS_NAMESERVER = StringParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_dns_nameserver").templateName("hbase_regionserver_dns_nameserver").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.dns.nameserver").required(false).build();

    /**
     * The property name switches at the 5.8 boundary while the spec stays the same, so one stored
     * value is emitted under whichever name the target release supports. The range 0.1 to 0.9 is a
     * fraction of heap.
     */
    public static final ParamSpec<Double> HBASE_REGIONSERVER_GLOBAL_MEMSTORE_UPPERLIMIT = DoubleParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_global_memstore_upperLimit").templateName("hbase_regionserver_global_memstore_upperLimit").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions(ImmutableRangeMap.<Release, String>builder().put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_8_0, "hbase.regionserver.global.memstore.upperLimit").put(Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, "hbase.regionserver.global.memstore.size").build()).defaultValue(0.4).min(0.1).max(0.9).build();

    /**
     * The lower limit is read against the upper limit's meaning, which changes at 5.8: before 5.8
     * it is an absolute heap fraction (0.38 vs 0.4 upper), and from 5.8 on it is a fraction of the
     * upper limit (0.95 × 0.4 = 0.38 of heap). Both defaults give the same effective heap share,
     * so this default and the upper limit default should change together.
     */
    public static final ParamSpec<Double> HBASE_REGIONSERVER_GLOBAL_MEMSTORE_LOWERLIMIT = DoubleParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_global_memstore_lowerLimit").templateName("hbase_regionserver_global_memstore_lowerLimit").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions(ImmutableRangeMap.<Release, String>builder().put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_8_0, "hbase.regionserver.global.memstore.lowerLimit").put(Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0, "hbase.regionserver.global.memstore.size.lower.limit").build()).required(false).defaultValue(makeRegionServerMemstoreLowerLimitDefaultsMap(0.95, 0.38, 0.35)).min(0.01).max(1.0).build();

    /**
     * An empty list by default, with at most 100 entries.
     */
    public static final ParamSpec<List<String>> HBASE_REGIONSERVER_CODECS = StringListParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_codecs").templateName("hbase_regionserver_codecs").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).supportedVersions("hbase.regionserver.codecs").defaultValue(Collections.<String>emptyList()).maxLen(100).build();

    /**
     * The description embeds the HDFS block size display name and its property name resolved for
     * the lowest supported release, so the text never depends on the cluster's own release.
     */
    public static final NumericParamSpec HBASE_REGIONSERVER_MAXLOGS = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_maxlogs").descriptionArguments(HdfsParams.HDFS_BLOCK_SIZE.getDisplayName(), HdfsParams.HDFS_BLOCK_SIZE.getPropertyName(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE)).templateName("hbase_regionserver_maxlogs").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(32L).supportedVersions("hbase.regionserver.maxlogs").build();

    /**
     * A plain property name, not a spec, so this class emits nothing for it.
     */
    public static final String HBASE_REGIONSERVER_HLOG_BLOCKSIZE = "hbase.regionserver.hlog.blocksize";

    /**
     * configValue is the exact string written to the config file, and descriptionKey is appended
     * to descriptionKeyPrefix for the message lookup. Renaming a constant keeps the emitted value,
     * but changing configValue changes what is emitted.
     */
    @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hbase_wal_provider.")
    public static enum WALProviders {

        @EnumParamSpec.EnumParamLiteral(configValue = "multiwal", descriptionKey = "multiwal")
        MULTIWAL,
        @EnumParamSpec.EnumParamLiteral(configValue = "filesystem", descriptionKey = "filesystem")
        FILESYSTEM,
        /**
         * The emitted value is "defaultProvider", not the constant name.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "defaultProvider", descriptionKey = "default")
        DEFAULT;
    }

    @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hbase_wal_provider.")
    public static enum WALDelegateProviders {
        @EnumParamSpec.EnumParamLiteral(configValue = "filesystem", descriptionKey = "filesystem")
        FILESYSTEM,
        @EnumParamSpec.EnumParamLiteral(configValue = "defaultProvider", descriptionKey = "default")
        DEFAULT;
    }

    /**
     * Only meaningful when the WAL provider is MULTIWAL; the description argument names that
     * choice. The range is 1 to 30 groups.
     */
    public static final NumericParamSpec HBASE_REGIONSERVER_WAL_PIPELINES = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_pipelines").templateName("hbase_regionserver_wal_pipelines").descriptionArguments(EnumParamSpec.getEnumDescription(WALProviders.MULTIWAL)).roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(1L).min(1L).max(30L).supportedVersions("hbase.wal.regiongrouping.numgroups", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0).build();

    /**
     * MULTIWAL is the default, so HBASE_REGIONSERVER_WAL_PIPELINES applies out of the box on 5.4
     * and later.
     */
    public static final EnumParamSpec<WALProviders> HBASE_REGIONSERVER_WAL_PROVIDER = EnumParamSpec.builder(WALProviders.class).i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_provider").templateName("hbase_regionserver_wal_provider").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(WALProviders.MULTIWAL).supportedVersions("hbase.wal.provider", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0).build();

    /**
     * Emitted only from CDH 6.0 on, while the provider and pipeline count start at 5.4, so earlier
     * multiwal setups get no delegate setting from here.
     */
    public static final EnumParamSpec<WALDelegateProviders> HBASE_WAL_REGIONGROUP_DELEGATE_PROVIDER = EnumParamSpec.builder(WALDelegateProviders.class).i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_regiongrouping_delegate_provider").templateName("hbase_regionserver_regiongrouping_delegate_provider").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(WALDelegateProviders.FILESYSTEM).supportedVersions("hbase.wal.regiongrouping.delegate.provider", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0).build();

    @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hbase_wal_storage_policy.")
    public static enum WALStoragePolicies {

        @EnumParamSpec.EnumParamLiteral(configValue = "ALL_SSD", descriptionKey = "allssd")
        ALL_SSD,
        @EnumParamSpec.EnumParamLiteral(configValue = "ONE_SSD", descriptionKey = "onessd")
        ONE_SSD,
        /**
         * NONE is still emitted literally as "NONE" rather than leaving the property unset.
         */
        @EnumParamSpec.EnumParamLiteral(configValue = "NONE", descriptionKey = "default")
        NONE;
    }

    public static final EnumParamSpec<WALStoragePolicies> HBASE_REGIONSERVER_WAL_STORAGE_POLICY = EnumParamSpec.builder(WALStoragePolicies.class).i18nKeyPrefix("config.hbase.regionserver.hbase_regionserver_wal_storage_policy").templateName("hbase_regionserver_wal_storage_policy").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue(WALStoragePolicies.NONE).supportedVersions("hbase.wal.storage.policy", Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0).build();

}
