package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("PublicStaticCollectionField")
public class MapReduceParams {

    /** Property for Hadoop fair scheduler weight adjuster */
    public static final ParamSpec<String> MAPRED_FAIRSCHEDULER_WEIGHTADJUSTER = StringEnumParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_weight_adjuster")
            .templateName("mapred_fairscheduler_weight_adjuster")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.weight.adjuster")
            .defaultValue("")
            .validValues(ImmutableSet.of(
                    "",
                    "org.apache.hadoop.mapred.NewJobWeightBooster"))
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Property for Hadoop fair scheduler assign multiple */
    public static final BooleanParamSpec MAPRED_FAIRSCHEDULER_ASSIGNMULTIPLE = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_assignmultiple")
            .templateName("mapred_fairscheduler_assignmultiple")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.assignmultiple")
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .defaultValue(true)
            .build();

    /** Property for Hadoop fair scheduler allow undeclared pools */
    public static final BooleanParamSpec MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_allow_undeclared_pools")
            .templateName("mapred_fairscheduler_allow_undeclared_pools")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.allow.undeclared.pools")
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .defaultValue(true)
            .build();

    /** Property for Hadoop fair scheduler preemption */
    public static final BooleanParamSpec MAPRED_FAIRSCHEDULER_PREEMPTION = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_preemption")
            .templateName("mapred_fairscheduler_preemption")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.preemption")
            .defaultValue(false)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Property for mapred.job.tracker.handler.count. */
    public static final NumericParamSpec MAPRED_JOB_TRACKER_HANDLER_COUNT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_handler_count")
            .templateName("mapred_job_tracker_handler_count")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.handler.count")
            .defaultValue(10L)
            .min(10L)
            .max(200L)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Property for the list of JobTracker plugins. */
    public static final ParamSpec<List<String>>  MAPRED_JOBTRACKER_PLUGINS_LIST = StringListParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_jobtracker_plugins_list")
            .templateName("mapred_jobtracker_plugins_list")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.jobtracker.plugins")
            .descriptionKey("config.mapreduce.jobtracker.mapred_jobtracker_plugins_list.description.free")
            .defaultValue(Collections.<String>emptyList())
            .maxLen(64)
            .displayGroupKey("config.common.plugins.display_group")
            .build();

    /** The class name of the Hue Thrift plugin for the JobTracker. */
    public static final String HUE_JOBTRACKER_PLUGIN_CLASS = "org.apache.hadoop.thriftfs.ThriftJobTrackerPlugin";

    /** The property for enabling the hue jobtracker plugin. */
    public static final BooleanParamSpec HUE_JOBTRACKER_PLUGIN = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.hue_jobtracker_plugin")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .templateName("hue_jobtracker_plugin")
            .descriptionArguments(HUE_JOBTRACKER_PLUGIN_CLASS)
            .defaultValue(true)
            .displayGroupKey("config.common.plugins.display_group")
            .build();

    /** Port used for the Thrift plugin in the JobTracker. */
    public static final PortNumberParamSpec MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT = PortNumberParamSpec.builderForInboundPort()
            .i18nKeyPrefix("config.mapreduce.service.mapreduce_jobtracker_hue_thrift_plugin_port")
            .templateName("mapred_jobtracker_hue_thrift_plugin_port")
            .supportedVersions("jobtracker.thrift.address")
            .defaultValue(9290L)
            .displayGroupKey("config.common.ports.display_group")
            .build();

    /** Retirejob interval (in milliseconds). */
    public static final ParamSpec<Long> MAPRED_JOBTRACKER_RETIREJOB_INTERVAL = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_jobtracker_retirejob_interval")
            .templateName("mapred_jobtracker_retirejob_interval")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.jobtracker.retirejob.interval")
            .defaultValue(TimeUnit.DAYS.toMillis(1))
            .min(0L)
            .max(TimeUnit.DAYS.toMillis(365))
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Whether jobtracker persists job information in HDFS (active) */
    public static final ParamSpec<Boolean> MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_persist_jobstatus_active")
            .templateName("mapred_job_tracker_persist_jobstatus_active")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.persist.jobstatus.active")
            .defaultValue(false)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Number of hours of job information persistence */
    public static final ParamSpec<Long> MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_persist_jobstatus_hours")
            .templateName("mapred_job_tracker_persist_jobstatus_hours")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.persist.jobstatus.hours")
            .defaultValue(0L)
            .min(0L)
            .max(TimeUnit.DAYS.toHours(4 * 365))
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** HDFS directory for job information persistence */
    public static final PathParamSpec MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR = PathParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_persist_jobstatus_dir")
            .templateName("mapred_job_tracker_persist_jobstatus_dir")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.persist.jobstatus.dir")
            .defaultValue("/jobtracker/jobsInfo")
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .fileSystemType(PathParamSpec.FileSystemType.HDFS)
            .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
            .build();

    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_MAX_ATTEMPTS = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_max_attempts")
            .templateName("mapred_client_failover_max_attempts")
            .supportedVersions("mapred.client.failover.max.attempts")
            .defaultValue(15L)
            .min(1L)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_SLEEP_BASE = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_sleep_base_millis")
            .templateName("mapred_client_failover_sleep_base_millis")
            .supportedVersions("mapred.client.failover.sleep.base.millis")
            .defaultValue(500L)
            .min(0L)
            .units(ParamUnits.MILLISECONDS)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_SLEEP_MAX = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_sleep_max_millis")
            .templateName("mapred_client_failover_sleep_max_millis")
            .supportedVersions("mapred.client.failover.sleep.max.millis")
            .defaultValue(1500L)
            .min(0L)
            .units(ParamUnits.MILLISECONDS)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_CONNECTION_RETRIES = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_connection_retries")
            .templateName("mapred_client_failover_connection_retries")
            .supportedVersions("mapred.client.failover.connection.retries")
            .defaultValue(0L)
            .min(0L)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_CONNECTION_RETIRES_ON_TIMEOUT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_connection_retries_on_timeouts")
            .templateName("mapred_client_failover_connection_retries_on_timeouts")
            .supportedVersions("mapred.client.failover.connection.retries.on.timeouts")
            .defaultValue(0L)
            .min(0L)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    /** Property for mapred.jobtracker.completeuserjobs.maximum. */
    public static final ParamSpec<Long> MAPRED_JOBTRACKER_COMPLETEUSERJOBS_MAXIMUM = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_jobtracker_completeuserjobs_maximum")
            .templateName("mapred_jobtracker_completeuserjobs_maximum")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.jobtracker.completeuserjobs.maximum")
            .defaultValue(5L)
            .min(0L)
            .max(10000L)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Property for mapreduce.jobtracker.split.metainfo.maxsize. */
    public static final ParamSpec<Long> MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.split.metainfo.maxsize")
            .templateName("mapreduce_jobtracker_split_metainfo_maxsize")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapreduce.jobtracker.split.metainfo.maxsize")
            .defaultValue(10000000L)
            .min(-1L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Maximum size of a user's job configuration, in bytes. */
    public static final NumericParamSpec MAPRED_USER_JOBCONF_LIMIT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_user_jobconf_limit")
            .templateName("mapred_user_jobconf_limit")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.user.jobconf.limit")
            .defaultValue(5 * 1024 * 1024L)
            .units(ParamUnits.BYTES)
            .min(0L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Property for mapreduce.job.counters.max. */
    public static final NumericParamSpec MAPREDUCE_JOB_COUNTERS_LIMIT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.service.mapreduce_job_counters_limit")
            .templateName("mapreduce_job_counters_limit")
            .roleTypesToEmitFor(ImmutableSet.of(
                    MapReduceServiceHandler.RoleNames.JOBTRACKER,
                    MapReduceServiceHandler.RoleNames.TASKTRACKER,
                    MapReduceServiceHandler.RoleNames.GATEWAY
            ))
            .supportedVersions( "mapreduce.job.counters.max")
            .defaultValue(120L)
            .min(0L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Property for mapreduce.job.counters.groups.max. */
    public static final NumericParamSpec MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.service.mapreduce_job_counter_groups_limit")
            .templateName("mapreduce_job_counter_groups_limit")
            .roleTypesToEmitFor(ImmutableSet.of(
                    MapReduceServiceHandler.RoleNames.JOBTRACKER,
                    MapReduceServiceHandler.RoleNames.TASKTRACKER,
                    MapReduceServiceHandler.RoleNames.GATEWAY
            ))
            .supportedVersions( "mapreduce.job.counters.groups.max")
            .defaultValue(50L)
            .min(0L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();
}
