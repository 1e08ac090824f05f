/*
 * Declares, as static final constants, the parameter specifications for a MapReduce 2 service: job
 * settings that go into generated client configuration for the roles in MR2_CLIENT_ROLES, and
 * settings for the JobHistory server role. Each spec is assembled by a fluent builder or a
 * CommonParamSpecs factory that records the property or template name, target roles, default,
 * bounds and units. Some defaults are keyed by release through an ImmutableRangeMap. Two private
 * helpers turn container memory in MiB into a default heap size in bytes. MAPREDUCE_CLIENT_PARAMS
 * and JOBHISTORY_PARAMS at the end gather the specs into two sets, and because static fields
 * initialize in textual order, each spec has to be declared above any field that reads it.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MapReduceApplicationClasspathParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@code ParamSpecs} for MapReduce 2 services.
 *
 * This should consist largely of intrinsic properties.
 */
public final class MR2Params {

  /**
   * Resource size to allocate for the container the MR AM runs in.
   */
  private static final long DEFAULT_CONTAINTER_MEMORY = 1024;

  /**
   * Default path to log directory for MR2 services.
   */
  private static final String CDH_LOG_DIR = "/var/log/hadoop-mapreduce";

  /**
   * Roles that should receive the generated client configuration relevant for MR.
   */
  public static final ImmutableSet<Enum<?>> MR2_CLIENT_ROLES =
      ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.GATEWAY,
          HueServiceHandler.RoleNames.HUE_SERVER,
          HueServiceHandler.RoleNames.KT_RENEWER);

  /**
   * Controls which map-reduce engine is used for a job by default - local or yarn.
   */
  public static final StringEnumParamSpec FRAMEWORK_NAME =
      StringEnumParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.framework.name")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .validValues(ImmutableSet.of("local", "yarn"))
      .defaultValue("yarn")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Size (MiB) of memory to allocate for the container the MR AM runs in.
   */
  public static final NumericParamSpec AM_RESOURCE_MB =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.app.mapreduce.am.resource.mb")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(DEFAULT_CONTAINTER_MEMORY)
      .min(128L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MEGABYTES)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Number of vcores to allocate for the container the MR AM runs in.
   */
  public static final NumericParamSpec AM_RESOURCE_CPU_VCORES =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.app.mapreduce.am.resource.cpu-vcores")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(1L)
      .min(1L)
      .max(Long.MAX_VALUE)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Java opts for the container the MR AM runs in. We set the default to
   * -Djava.net.preferIPv4Stack=true just like other yarn roles.
   */
  public static final StringParamSpec AM_JAVA_OPTS =
      StringParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.app.mapreduce.am.command-opts")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .defaultValue("-Djava.net.preferIPv4Stack=true")
      .build();

  /**
   * Max heap size for the MR AM, derived by default from the AM container size.
   */
  public static final NumericParamSpec AM_MAX_HEAP =
      NumericParamSpec.builder()
      .i18nKeyPrefix("config.yarn.app.mapreduce.am.max_heap")
      .displayGroupKey("config.common.rm.display_group")
      .templateName("yarn_app_mapreduce_am_max_heap")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      // AM_RESOURCE_MB must already be initialized here.
      .defaultValue(getHeapSizeInBytes(AM_RESOURCE_MB))
      .min(52428800L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.BYTES)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Environment for the container the MR AM runs in.
   */
  public static final StringParamSpec AM_ADMIN_USER_ENV =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.yarn.app.mapreduce.am.admin.user.env")
          .templateName("yarn_app_mapreduce_am_admin_user_env")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .supportedVersions( "yarn.app.mapreduce.am.admin.user.env")
          .defaultValue("LD_LIBRARY_PATH=$HADOOP_COMMON_HOME/lib/native:$JAVA_LIBRARY_PATH")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .build();

  /**
   * Format for job history files.
   */
  public static final StringEnumParamSpec JOBHISTORY_JHIST_FORMAT =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobhistory.mapred_jobhistory_jhist_format")
          .displayGroupKey("config.common.performance.display_group")
          .templateName("mapred_jobhistory_jhist_format")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .supportedVersions("mapreduce.jobhistory.jhist.format",
                  ImmutableSet.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0))
          .validValues(ImmutableSet.of("json", "binary"))
          .defaultValue("binary")
          .build();

  /**
   * Size (MiB) of memory to allocate for each map task.
   *
   * 0 is accepted as a special value and is the default since CDH 5.5.0.
   */
  public static final NumericParamSpec MAP_MEMORY_MB =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("mapreduce.map.memory.mb")
          .displayGroupKey("config.common.rm.display_group")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(
              ImmutableRangeMap.<Release, Long>builder()
                  .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_5_0, DEFAULT_CONTAINTER_MEMORY)
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, 0L)
                  .build())
          .min(128L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .specialValidValue(0L)
          .build();

  /**
   * Same as described above but instead of MB, it is in cores.
   */
  public static final NumericParamSpec MAP_CPU_VCORES =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("mapreduce.map.cpu.vcores")
          .displayGroupKey("config.common.rm.display_group")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(1L)
          .min(1L)
          .max(Long.MAX_VALUE)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .build();

  /**
   * Size (MiB) of memory to allocate for each reduce task.
   *
   * 0 is accepted as a special value and is the default since CDH 5.5.0.
   */
  public static final NumericParamSpec REDUCE_MEMORY_MB =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("mapreduce.reduce.memory.mb")
          .displayGroupKey("config.common.rm.display_group")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(
              ImmutableRangeMap.<Release, Long>builder()
                  .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_5_0, DEFAULT_CONTAINTER_MEMORY)
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, 0L)
              .build())
          .min(128L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.MEGABYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .specialValidValue(0L)
          .build();

  /**
   * Same as described above but instead of MB, it is in cores.
   */
  public static final NumericParamSpec REDUCE_CPU_VCORES =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.reduce.cpu.vcores")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(1L)
      .min(1L)
      .max(Long.MAX_VALUE)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Whether to enable ubertask optimization, which runs "sufficiently small"
   * jobs sequentially within a single JVM. "Small" is defined by the maxmaps,
   * maxreduces, and maxbytes settings.
   */
  public static final BooleanParamSpec MAPREDUCE_JOB_UBERTASK_ENABLED =
          BooleanParamSpec.builder()
          .templateName("mapreduce_job_ubertask_enabled")
          .supportedVersions( "mapreduce.job.ubertask.enable")
          .i18nKeyPrefix("config.mapreduce.job.ubertask.enabled")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(false)
          .displayGroupKey("config.common.performance.display_group")
          .clientConfig(true)
          .build();

  /**
   * Number of mappers in a job below which the job is ubereligible.
   */
  public static final NumericParamSpec MAPREDUCE_JOB_UBERTASK_MAXMAPS =
          NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "mapreduce.job.ubertask.maxmaps")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(9L)
          .min(1L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .clientConfig(true)
          .build();

  /**
   * Number of reducers in a job below which the job is ubereligible.
   */
  public static final NumericParamSpec MAPREDUCE_JOB_UBERTASK_MAXREDUCES =
          NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "mapreduce.job.ubertask.maxreduces")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(1L)
          .min(0L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .clientConfig(true)
          .build();

  /**
   * The maximum input size below which the job is ubereligible.
   */
  public static final NumericParamSpec MAPREDUCE_JOB_UBERTASK_MAXBYTES =
          NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "mapreduce.job.ubertask.maxbytes")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .min(1L)
          .max(Long.MAX_VALUE)
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.performance.display_group")
          .clientConfig(true)
          .build();

  /**
   * Whether to enable native map output support.
   */
  public static final BooleanParamSpec MAPREDUCE_ENABLE_NATIVE_MAP_OUTPUT_COLLECTOR =
          BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.enable_native_map_output_collector")
          .templateName("mapreduce_enable_native_map_output_collector")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0)
          .defaultValue(false)
          .displayGroupKey("config.common.performance.display_group")
          .clientConfig(true)
          .build();

  /**
   * Default buffer size used for file transfers.
   */
  public static final ParamSpec<Long> IO_FILE_BUFFER_SIZE =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.io_file_buffer_size")
          .templateName("io_file_buffer_size")
          .supportedVersions("io.file.buffer.size")
          .roleTypesToEmitFor(MR2_CLIENT_ROLES)
          .defaultValue(64L*1024L)
          .min(64L * 1024L)
          .max(256 * 1024L)
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .build();

  /**
   * Location where the job history is stored.
   */
  public static final PathParamSpec HADOOP_JOB_HISTORY_DIR =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.hadoop_job_history_dir")
          .templateName("hadoop_job_history_dir")
          .supportedVersions("hadoop.job.history.location")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .defaultValue(CDH_LOG_DIR + "/history")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .build();

  /**
   * Map-side switch for speculative execution, written as mapreduce.map.speculative with a default
   * of false. It is built the same way as MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION further down,
   * and the two differ only in property, i18n key and template name.
   */
  public static final ParamSpec<Boolean> MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.client.mapred_map_tasks_speculative_execution")
      .templateName("mapred_map_tasks_speculative_execution")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.map.speculative")
      .defaultValue(false)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Whether to enable encryption for intermediate MapReduce spill files
   * and resulting map outputs on the fly during shuffle.
   */
  public static final ParamSpec<Boolean> MAPRED_ENCRYPTED_INTERMEDIATE_DATA = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.job.encrypted-intermediate-data")
      .templateName("encrypted_intermediate_data")
      .supportedVersions("mapreduce.job.encrypted-intermediate-data",
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_1)
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(false)
      .clientConfig(true)
      .build();
  /**
   * Key size for generating AES intermediate encryption key.
   */
  public static final NumericParamSpec MAPRED_ENCRYPTED_INTERMEDIATE_DATA_KEY_SIZE_BITS = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.job.encrypted-intermediate-data-key-size-bits")
      .templateName("encrypted_intermediate_data_key_size_bits")
      .supportedVersions("mapreduce.job.encrypted-intermediate-data-key-size-bits",
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_1)
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(128L)
      .min(1L)
      .max(Integer.MAX_VALUE)
      .units(ParamUnits.NONE)
      .clientConfig(true)
      .build();
  /**
   * Buffer size for copying intermediate spill files before encrypting.
   */
  public static final NumericParamSpec MAPRED_ENCRYPTED_INTERMEDIATE_DATA_BUFFER_KB = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.job.encrypted-intermediate-data.buffer.kb")
      .templateName("encrypted_intermediate_data_buffer_kb")
      .supportedVersions("mapreduce.job.encrypted-intermediate-data.buffer.kb",
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_1)
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(128L)
      .min(1L)
      .max(Integer.MAX_VALUE)
      .units(ParamUnits.KILOBYTES)
      .clientConfig(true)
      .build();

  /**
   * Reduce-side twin of MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION, bound to
   * mapreduce.reduce.speculative and also defaulting to false. Its builder flags match the
   * map-side spec, so a change to the flags of one should normally be made to both.
   */
  public static final ParamSpec<Boolean> MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.client.mapred_reduce_tasks_speculative_execution")
      .templateName("mapred_reduce_tasks_speculative_execution")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.reduce.speculative")
      .defaultValue(false)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Bound to mapreduce.job.split.metainfo.maxsize with a default of 10000000. The accepted range
   * runs from -1 up to Long.MAX_VALUE, so -1 and 0 both pass validation. No units are set, so the
   * value is shown as a plain number rather than as a byte size.
   */
  public static final ParamSpec<Long> MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.jobtracker.split.metainfo.maxsize")
      .templateName("mapreduce_jobtracker_split_metainfo_maxsize")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.job.split.metainfo.maxsize")
      .defaultValue(10000000L)
      .min(-1L)
      .max(Long.MAX_VALUE)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Goes to JOBHISTORY as well as to every client role. The builder adds JOBHISTORY first and then
   * the client roles; ImmutableSet keeps that insertion order and drops duplicates, so no role
   * appears twice. The default is 120, and any value from 0 upward is accepted.
   */
  public static final NumericParamSpec MAPREDUCE_JOB_COUNTERS_LIMIT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.service.mapreduce_job_counters_limit")
      .templateName("mapreduce_job_counters_limit")
      .roleTypesToEmitFor(
              ImmutableSet.<Enum<?>>builder().add(YarnServiceHandler.RoleNames.JOBHISTORY).addAll(MR2_CLIENT_ROLES).build())
      .supportedVersions("mapreduce.job.counters.max")
      .defaultValue(120L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .displayGroupKey("config.common.performance.display_group")
      // emitted for JobHistory as well as the client roles, without the clientConfig flag
      .build();

  /**
   * Uses the same role set as MAPREDUCE_JOB_COUNTERS_LIMIT (JOBHISTORY followed by the client
   * roles) and the same bounds, 0 to Long.MAX_VALUE. Only the property,
   * mapreduce.job.counters.groups.max, and the default of 50 differ.
   */
  public static final NumericParamSpec MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.service.mapreduce_job_counter_groups_limit")
      .templateName("mapreduce_job_counter_groups_limit")
      .roleTypesToEmitFor(ImmutableSet.<Enum<?>>builder().
              add(YarnServiceHandler.RoleNames.JOBHISTORY)
              .addAll(MR2_CLIENT_ROLES)
              .build())
      .supportedVersions("mapreduce.job.counters.groups.max")
      .defaultValue(50L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .displayGroupKey("config.common.performance.display_group")
      // emitted for JobHistory as well as the client roles, without the clientConfig flag
      .build();


  /**
   * Fraction of map tasks that must finish before reducers start, given as a double between 0.0
   * and 1.0. The default 0.8 means 80 of 100 maps.
   */
  public static final ParamSpec<Double> MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS = DoubleParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.client.mapred_reduce_slowstart_completed_maps")
      .templateName("mapred_reduce_slowstart_completed_maps")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.job.reduce.slowstart.completedmaps")
      .defaultValue(0.8)
      .min(0.0)
      .max(1.0)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Takes exactly one of four fixed strings, listed in validValues, and defaults to
   * DEFAULT_COMPRESSION. Unlike most client settings here, it is placed in the compression display
   * group.
   */
  public static final StringEnumParamSpec CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL = StringEnumParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.zlib_compress_level")
      .templateName("zlib_compress_level")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("zlib.compress.level")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .displayGroupKey("config.mapreduce.compression.display_group")
      .validValues(ImmutableSet.of("DEFAULT_COMPRESSION", "NO_COMPRESSION", "BEST_COMPRESSION", "BEST_SPEED"))
      .defaultValue("DEFAULT_COMPRESSION")
      .build();

  /**
   * Default reducer count per job, 1, with a minimum of 1. It is the only spec in this class that
   * is linked to an auto-configuration wizard, AutoConfigWizard.RM.
   */
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASKS = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_reduce_tasks")
      .templateName("mapred_reduce_tasks")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.job.reduces")
      .defaultValue(1L)
      .min(1L)
      .max(Long.MAX_VALUE)
      .changesIncreaseConfigGeneration(false)
      .autoConfigWizard(AutoConfigWizard.RM)
      .clientConfig(true)
      .build();

  /**
   * Extra JVM options for map tasks, not required, defaulting to the IPv4 stack flag. The heap
   * size is kept out of this string and set through CLIENT_MAPRED_MAP_TASK_MAX_HEAP instead.
   */
  public static final StringParamSpec CLIENT_MAPRED_MAP_TASK_JAVA_OPTS = StringParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.map.java.opts")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .required(false)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .defaultValue("-Djava.net.preferIPv4Stack=true")
      .build();

  /**
   * Default map-task heap in bytes, chosen by release. Before 5.5.0 it is getHeapSize(1024), which
   * is 825955249 bytes, or about 787.7 MiB. From 5.5.0 on it is 0, which is accepted through
   * specialValidValue even though the minimum is 52428800, that is, 50 × 1048576 bytes or 50 MiB.
   * The scaleFactor of 1.3 is the same divisor that getHeapSize uses.
   */
  public static final MemoryParamSpec CLIENT_MAPRED_MAP_TASK_MAX_HEAP =
      MemoryParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.map.java.opts.max.heap")
      .templateName("mapreduce_map_java_opts_max_heap")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(
          ImmutableRangeMap.<Release, Long>builder()
           .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_5_0, getHeapSize(DEFAULT_CONTAINTER_MEMORY))
           .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, 0L)
          .build())
      .min(52428800L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.BYTES)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .scaleFactor(1.3)
      .specialValidValue(0L)
      .build();

  /**
   * Reduce-task counterpart of CLIENT_MAPRED_MAP_TASK_JAVA_OPTS, with the same optional status and
   * the same default flag. The heap size for reduce tasks is set separately through
   * CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP.
   */
  public static final StringParamSpec CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS = StringParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.reduce.java.opts")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .required(false)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .defaultValue("-Djava.net.preferIPv4Stack=true")
      .build();

  /**
   * Same release split as the map-task heap. Before 5.5.0 the default is 825955249 bytes, derived
   * from a 1024 MiB container divided by 1.3. From 5.5.0 on it is the special value 0, which
   * bypasses the 50 MiB minimum.
   */
  public static final MemoryParamSpec CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP =
      MemoryParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.reduce.java.opts.max.heap")
      .templateName("mapreduce_reduce_java_opts_max_heap")
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(
          ImmutableRangeMap.<Release, Long>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_5_0, getHeapSize(DEFAULT_CONTAINTER_MEMORY))
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, 0L)
          .build())
      .min(52428800L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.BYTES)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .scaleFactor(1.3)
      .specialValidValue(0L)
      .build();

  /**
   * Supported only from 5.5.0 on, which is the same range in which the map and reduce memory and
   * heap defaults become 0. The bounds are 0.0 to 1.0, but 0.0 is listed as invalid, so a usable
   * value is above 0 and no higher than 1.0. The default is 0.8. Unlike its neighbours, this spec
   * does not set clientConfig.
   */
  public static final DoubleParamSpec MAPRED_JOB_HEAP_MEMORY_MB_RATIO = DoubleParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
              "mapreduce.job.heap.memory-mb.ratio", Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
      .displayGroupKey("config.common.rm.display_group")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(0.8)
      .min(0.0)
      .max(1.0)
      .invalid(ImmutableList.of(0.0))
      .build();

  /**
   * Default 64, minimum 1. The softMax of 100 sits below the hard maximum of Long.MAX_VALUE, so
   * values above 100 are accepted but fall past the soft bound.
   */
  public static final NumericParamSpec CLIENT_IO_SORT_FACTOR = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_factor")
      .templateName("io_sort_factor")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.task.io.sort.factor")
      .defaultValue(64L)
      .min(1L)
      .softMax(100L)
      .max(Long.MAX_VALUE)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Sort buffer size in MiB, defaulting to 256. It is held between 16 and 2047 MiB, a much tighter
   * range than the Long.MAX_VALUE ceiling used by most other numeric specs here.
   */
  public static final NumericParamSpec CLIENT_IO_SORT_MB = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_mb")
      .templateName("io_sort_mb")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.task.io.sort.mb")
      .defaultValue(256L)
      .min(16L)
      .max(2047L)
      .units(ParamUnits.MEGABYTES)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Fill fraction between 0.0 and 1.0, with a default of 0.80.
   */
  public static final DoubleParamSpec CLIENT_IO_SORT_SPILL_PERCENT = DoubleParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_spill_percent")
      .templateName("io_sort_spill_percent")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.map.sort.spill.percent")
      .defaultValue(0.80)
      .min(0.0)
      .max(1.0)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Number of parallel fetches during the reduce shuffle. The default is 10 and the allowed range
   * is 1 to 1024.
   */
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_PARALLEL_COPIES = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_parallel_copies")
      .templateName("mapred_reduce_parallel_copies")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.reduce.shuffle.parallelcopies")
      .defaultValue(10L)
      .min(1L)
      .max(1024L)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Final job output is not compressed by default. When it is turned on, the codec and the type
   * come from the next two specs.
   */
  public static final BooleanParamSpec CLIENT_MAPRED_OUTPUT_COMPRESS = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compress")
      .templateName("mapred_output_compress")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.output.fileoutputformat.compress")
      .defaultValue(false)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * A free-form class name with no list of allowed values, so any string passes here. The default
   * is the Hadoop DefaultCodec class.
   */
  public static final StringParamSpec CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC = StringParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_codec")
      .templateName("mapred_output_compression_codec")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.output.fileoutputformat.compress.codec")
      .defaultValue("org.apache.hadoop.io.compress.DefaultCodec")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Only NONE, BLOCK or RECORD are accepted, and BLOCK is the default.
   */
  public static final StringEnumParamSpec CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE = StringEnumParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_type")
      .templateName("mapred_output_compression_type")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.output.fileoutputformat.compress.type")
      .validValues(ImmutableSet.of("NONE", "BLOCK", "RECORD"))
      .defaultValue("BLOCK")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Map output is compressed by default (true), which is the opposite of the default for final job
   * output in CLIENT_MAPRED_OUTPUT_COMPRESS.
   */
  public static final BooleanParamSpec CLIENT_MAPRED_COMPRESS_MAP_OUTPUT = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_compress_map_output")
      .templateName("mapred_compress_map_output")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.map.output.compress")
      .defaultValue(true)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Codec class for intermediate map output, defaulting to the Hadoop SnappyCodec class and not
   * checked against any list.
   */
  public static final StringParamSpec CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC = StringParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_output_compression_codec")
      .templateName("mapred_map_output_compression_codec")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.map.output.compress.codec")
      .defaultValue("org.apache.hadoop.io.compress.SnappyCodec")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * Uses a dedicated classpath spec type. No default is set here, and maxLen(Integer.MAX_VALUE)
   * leaves the string length effectively unbounded.
   */
  public static final MapReduceApplicationClasspathParamSpec CLIENT_MAPREDUCE_APPLICATION_CLASSPATH = MapReduceApplicationClasspathParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.application.classpath")
      .templateName("mapreduce_application_classpath")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.application.classpath")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Holds the same directory that begins the default of
   * CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH. That default writes the path out literally
   * instead of reading this constant, so editing one does not change the other.
   */
  public static final String MAPREDUCE_APPLICATION_FRAMEWORK_DEFAULT_DIR = "/user/yarn/mapreduce/mr-framework/";

  /**
   * Offered only for releases in the closed-open range from
   * YarnServiceHandler.UPLOAD_MR2_JARS_SINCE up to but not including
   * SERVICE_CDH_UNRELEASED_VERSION. Read as a whole-string pattern, conformRegex requires exactly
   * one '#' with non-empty text on both sides. For example, "/a/x.tar.gz#mr-framework" conforms,
   * while "/a/x.tar.gz" and "a#b#c" do not. The default has that form and carries a {version}
   * placeholder inside the file name.
   */
  public static final StringParamSpec CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH = StringParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.application.framework.path")
      .templateName("mapreduce_application_framework_path")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.application.framework.path",
              Range.closedOpen(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, Constants.SERVICE_CDH_UNRELEASED_VERSION))
      .defaultValue("/user/yarn/mapreduce/mr-framework/{version}-mr-framework.tar.gz#mr-framework")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .conformRegex("[^#]+#[^#]+")
      .build();

  /**
   * Has the same default environment string as AM_ADMIN_USER_ENV, but is written as
   * mapreduce.admin.user.env for task containers rather than for the AM.
   */
  public static final StringParamSpec CLIENT_MAPREDUCE_ADMIN_USER_ENV = StringParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.admin.user.env")
      .templateName("mapreduce_admin_user_env")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.admin.user.env")
      .defaultValue("LD_LIBRARY_PATH=$HADOOP_COMMON_HOME/lib/native:$JAVA_LIBRARY_PATH")
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  /**
   * The default is TimeUnit.MINUTES.toMillis(10), which is 600000 ms. The minimum is 0 and no
   * maximum is set. Unlike most neighbouring client specs, it does not call
   * changesIncreaseConfigGeneration(false).
   */
  public static final NumericParamSpec CLIENT_MAPRED_TASK_TIMEOUT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.client.mapred_task_timeout")
      .templateName("mapred_task_timeout")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.task.timeout")
      .defaultValue(TimeUnit.MINUTES.toMillis(10L))
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .clientConfig(true)
      .build();

  /**
   * Replication used for files a client submits with a job. The default is 10 and the accepted
   * range is 1 to 512.
   */
  public static final NumericParamSpec CLIENT_MAPRED_SUBMIT_REPLICATION = NumericParamSpec.builder()
      .i18nKeyPrefix("config.mapreduce.client.mapred_submit_replication")
      .templateName("mapred_submit_replication")
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .supportedVersions("mapreduce.client.submit.file.replication")
      .defaultValue(10L)
      .min(1L)
      .max(512L)
      .units(ParamUnits.NONE)
      .changesIncreaseConfigGeneration(false)
      .clientConfig(true)
      .build();

  // Controls client config priority.
  public static final NumericParamSpec MAPREDUCE_CLIENT_CONFIG_PRIORITY =
      CommonParamSpecs.clientConfigPriority(92L);

  /**
   * Root directory for generated client configuration, built by the shared CommonParamSpecs
   * factory with "/etc/hadoop".
   */
  public static final PathParamSpec MAPREDUCE_CLIENT_CONFIG_ROOT =
      CommonParamSpecs.clientConfigRoot("/etc/hadoop");

  /**
   * Unlike the client-wide safety valves below, this one is limited to the GATEWAY role and
   * targets hadoop-env.sh. Its display label comes from Humanize.humanizeRoleType applied to the
   * GATEWAY enum name.
   */
  public static final EnvironmentParamSpec MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE =
      CommonParamSpecs.clientEnvSafetyValve(
          Humanize.humanizeRoleType(YarnServiceHandler.RoleNames.GATEWAY.name()),
          "hadoop-env.sh", "mapreduce_client_env_safety_valve",
          ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.GATEWAY));

  /**
   * The default client heap is getHeapSize(DEFAULT_CONTAINTER_MEMORY), that is 1024 / 1.3 ×
   * 1048576, which truncates to 825955249 bytes. The spec is emitted only for GATEWAY.
   */
  public static final NumericParamSpec MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE =
      CommonParamSpecs.clientJavaHeapSizeParamSpec("mapreduce_client_java_heapsize",
          getHeapSize(DEFAULT_CONTAINTER_MEMORY), ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.GATEWAY));

  /**
   * Extra JVM options for the client process, limited to GATEWAY, defaulting to the same IPv4 flag
   * used by the task and AM options.
   */
  public static final StringParamSpec MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS =
      CommonParamSpecs.clientJavaAdditionalOptions("mapreduce_client_java_opts",
          "-Djava.net.preferIPv4Stack=true",
          ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.GATEWAY));

  /**
   * Free-form override for mapred-site.xml, emitted for every role in MR2_CLIENT_ROLES rather than
   * only GATEWAY.
   */
  public static final ParamSpec<String> MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.clientSafetyValve("MapReduce",
          "mapreduce_client_config_safety_valve", "mapred-site.xml", MR2_CLIENT_ROLES);

  /**
   * Same shape as the mapred-site.xml valve but targets yarn-site.xml. It is still kept in this
   * class and listed in MAPREDUCE_CLIENT_PARAMS.
   */
  public static final ParamSpec<String> YARN_CLIENT_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.clientSafetyValve("YARN",
          "yarn_client_config_safety_valve", "yarn-site.xml", MR2_CLIENT_ROLES);

  /**
   * The JobHistory Server port.
   */
  public static final PortNumberParamSpec JOBHISTORY_PORT =
      PortNumberParamSpec.builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("mapreduce.jobhistory.address")
      .roleTypesToEmitFor(
          ImmutableSet.<Enum<?>>builder().add(YarnServiceHandler.RoleNames.JOBHISTORY)
            .addAll(MR2_CLIENT_ROLES).build())
      .defaultValue(10020L)
      .build();

  /**
   * The JobHistory Server web UI port.
   */
  public static final PortNumberParamSpec JOBHISTORY_WEBAPP_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.mapreduce.jobhistory.webapp.address")
      .templateName("mapreduce_jobhistory_webapp_address")
      .supportedVersions("mapreduce.jobhistory.webapp.address")
      .roleTypesToEmitFor(
          ImmutableSet.<Enum<?>>builder().add(YarnServiceHandler.RoleNames.values())
            .addAll(MR2_CLIENT_ROLES).build())
      .defaultValue(19888L)
      .build();

  /**
   * The JobHistory Server web UI TLS port.
   */
  public static final PortNumberParamSpec JOBHISTORY_WEBAPP_HTTPS_PORT =
      PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.mapreduce.jobhistory.webapp.https.address")
      .templateName("mapreduce_jobhistory_webapp_https_address")
      .supportedVersions("mapreduce.jobhistory.webapp.https.address")
      .roleTypesToEmitFor(
          ImmutableSet.<Enum<?>>builder().add(YarnServiceHandler.RoleNames.values())
            .addAll(MR2_CLIENT_ROLES).build())
      .defaultValue(19890L)
      .build();

  /**
   * The JobHistory Server admin port.
   */
  public static final PortNumberParamSpec JOBHISTORY_ADMIN_PORT =
      PortNumberParamSpec.builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("mapreduce.jobhistory.admin.address")
      .roleTypesToEmitFor(
          ImmutableSet.<Enum<?>>builder().add(YarnServiceHandler.RoleNames.JOBHISTORY)
            .addAll(MR2_CLIENT_ROLES).build())
      .defaultValue(10033L)
      .build();

  /**
   * Emitted for JOBHISTORY and the client roles and flagged as client config, yet it is listed in
   * JOBHISTORY_PARAMS rather than MAPREDUCE_CLIENT_PARAMS. The default "/user" is an HDFS path of
   * the service-specific type, with translateToBaseHdfs(true).
   */
  public static final PathParamSpec AM_STAGING_DIR = PathParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("yarn.app.mapreduce.am.staging-dir")
      .roleTypesToEmitFor(
          ImmutableSet.<Enum<?>>builder().add(YarnServiceHandler.RoleNames.JOBHISTORY)
              .addAll(MR2_CLIENT_ROLES)
              .build())
      .defaultValue("/user")
      .clientConfig(true)
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .translateToBaseHdfs(true)
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .build();

  /**
   * Reads YarnParams.RM_AM_MAX_RETRIES.getDisplayName() while this class initializes, so
   * YarnParams is initialized at that point. The hard minimum is 1 and the soft minimum is 2. A
   * value of 1 is therefore accepted, but it is flagged with the message key
   * "message.configBound.maxAttemptsAsOne". The default is 2.
   */
  public static final NumericParamSpec MR_AM_MAX_ATTEMPTS = NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.am.max-attempts")
      .descriptionArguments(YarnParams.RM_AM_MAX_RETRIES.getDisplayName())
      .roleTypesToEmitFor(MR2_CLIENT_ROLES)
      .defaultValue(2L)
      .min(1L)
      .max(Long.MAX_VALUE)
      .softMin(2L)
      .lessThanSoftMinMessage("message.configBound.maxAttemptsAsOne")
      .clientConfig(true)
      .build();

  // Heap ==========================================================
  public static final NumericParamSpec JOBHISTORY_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("JobHistory Server",
          "mr2_jobhistory_java_heapsize", 1073741824L);

  /**
   * Three release ranges select the default: before 5.9.0, the closed-open range [5.9.0, 6.3.0),
   * and from 6.3.0 on. ImmutableRangeMap's builder rejects overlapping ranges when build() runs,
   * so any new range must fit into a gap. The middle range adds a leveldbjni library path to the
   * explicit GC flags, and the last range replaces those flags with the {{JAVA_GC_ARGS}}
   * placeholder while keeping the library path.
   */
  public static final StringParamSpec JOBHISTORY_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("JobHistory Server",
          "mr2_jobhistory_java_opts",
          ImmutableRangeMap.<Release, String>builder()
              .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0,
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
              .put(Range.closedOpen(CdhReleases.CDH5_9_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 "
                  + "-XX:+CMSParallelRemarkEnabled -Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0,
                  "{{JAVA_GC_ARGS}} -Dlibrary.leveldbjni.path={{CMF_CONF_DIR}}")
              .build());

  // Log Related ========================================
  public static final PathParamSpec JOBHISTORY_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "JobHistory Server",
      "mr2_jobhistory_log_dir", CDH_LOG_DIR, 0775);

  /**
   * MR Service-wide GSSAPI/Kerberos principal.
   */
  static final StringParamSpec MR2_KERBEROS_PRINC =
      CommonParamSpecs.roleKerberosPrincipal("mapred",
          Humanize.humanizeRoleType(YarnServiceHandler.RoleNames.JOBHISTORY.name()),
          null);

  /**
   * The JobHistory process runs as user "mapred" by default, with its own i18n key and template
   * name.
   */
  static final StringParamSpec MR2_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("mapred",
          "config.mapreduce.process.username",
          "history_process_username");

  /**
   * The default group for the JobHistory process is "hadoop", built by the same factory pattern as
   * the user name above.
   */
  static final StringParamSpec MR2_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("hadoop",
          "config.mapreduce.process.groupname",
          "history_process_groupname");

  /**
   * JobHistory MAPRED Safety Valve.
   */
  public static final ParamSpec<String> JOBHISTORY_MAPRED_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(YarnServiceHandler.RoleNames.JOBHISTORY,
          "jobhistory_mapred_safety_valve", "mapred-site.xml");

  /**
   * JobHistory Safety Valve.
   */
  public static final ParamSpec<String> JOBHISTORY_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(YarnServiceHandler.RoleNames.JOBHISTORY,
          "jobhistory_config_safety_valve", "yarn-site.xml");

  /**
   * Emitted only for JOBHISTORY. The default is 7 days, which is 604800000 ms. The ceiling is 3650
   * days, which is 315360000000 ms, and the floor is 0.
   */
  public static final NumericParamSpec JOBHISTORY_MAXAGE_MS =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.jobhistory.max-age-ms")
      .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.JOBHISTORY))
      .defaultValue(TimeUnit.DAYS.toMillis(7L))
      .min(0L)
      .max(TimeUnit.DAYS.toMillis(3650L))
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Limited to JOBHISTORY. The default is 1 day (86400000 ms) and the allowed range is 0 to 7 days
   * (604800000 ms).
   */
  public static final NumericParamSpec JOBHISTORY_CLEANER_INTERVAL =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.jobhistory.cleaner.interval")
      .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.JOBHISTORY))
      .defaultValue(TimeUnit.DAYS.toMillis(1L))
      .min(0L)
      .max(TimeUnit.DAYS.toMillis(7L))
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Limited to JOBHISTORY, with a default of -1 and no minimum set on this builder. The maximum is
   * Integer.MAX_VALUE, which is 2147483647, widened to a Long.
   */
  public static final NumericParamSpec JOBHISTORY_LOADED_JOBS_TASKS_MAX =
      NumericParamSpec.builder()
      .supportVersionAndGenerateTemplateNames("mapreduce.shuffle.max.connections")
      .roleTypesToEmitFor(ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.JOBHISTORY))
      .supportedVersions("mapreduce.jobhistory.loadedjob.tasks.max")
      .max(new Long(Integer.MAX_VALUE))
      .defaultValue(-1L)
      .build();

  /**
   * Offered from 5.7.0 on, the same range as the two job ACL specs below. It is emitted for
   * GATEWAY and JOBHISTORY and defaults to false.
   */
  public static final BooleanParamSpec MAPREDUCE_CLUSTER_ACLS_ENABLE =
      BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames("mapreduce.cluster.acls.enabled",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.GATEWAY, YarnServiceHandler.RoleNames.JOBHISTORY)
      .defaultValue(false)
      .build();

  // Matches user / group names when there is exactly one of them.
  private static final String USER_GROUP_NAME_REGEX = "[\\d\\w][\\d\\w-\\.]*";

  // Matches a comma-separated list of users / groups with at least one item and
  // no spaces.
  private static final String USER_GROUP_LIST_REGEX =
      USER_GROUP_NAME_REGEX + "(," + USER_GROUP_NAME_REGEX + ")*";

  // The same list, but the empty string is also allowed.
  private static final String USER_GROUP_LIST_ALLOWED =
      "(" + USER_GROUP_LIST_REGEX + ")?";

  // Users and groups are separated by one or more spaces.
  private static final String MAPREDUCE_JOB_ACL_REGEX =
      USER_GROUP_LIST_ALLOWED + "([ ]+)" + USER_GROUP_LIST_ALLOWED;

  /**
   * At the top level the pattern is an alternation: either a lone "*" or the users-spaces-groups
   * form. For example, "*", "alice,bob admins" and " " all match as whole strings. "alice" on its
   * own does not match, because at least one space is required between the two lists.
   */
  private static final String MAPREDUCE_JOB_ACL_ALLOWED_REGEX =
      "(\\*)|(" + MAPREDUCE_JOB_ACL_REGEX + ")";

  /**
   * The default is a single space, which matches the ACL pattern with both lists empty. Because
   * the value consists only of whitespace, untrimmedWhitespaceAllowed(true) is set so that it can
   * stand as written. The spec is emitted only for GATEWAY, from 5.7.0 on.
   */
  public static final StringParamSpec MAPREDUCE_JOB_VIEW_ACL =
      StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames("mapreduce.job.acl-view-job",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.GATEWAY)
      .untrimmedWhitespaceAllowed(true)
      // By default, the job history should have no viewers in the view acl
      .defaultValue(" ")
      .conformRegex(MAPREDUCE_JOB_ACL_ALLOWED_REGEX)
      .build();

  /**
   * Built the same way as MAPREDUCE_JOB_VIEW_ACL, with the same pattern, the same one-space
   * default, the same release range and the same GATEWAY-only target, but for the modify ACL.
   */
  public static final StringParamSpec MAPREDUCE_JOB_MODIFY_ACL =
      StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames("mapreduce.job.acl-modify-job",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.GATEWAY)
      .untrimmedWhitespaceAllowed(true)
      // By default, the job history should have no modifiers in the modify acl
      .defaultValue(" ")
      .conformRegex(MAPREDUCE_JOB_ACL_ALLOWED_REGEX)
      .build();

  /**
   * Derives a heap default from a spec that holds a single memory value in MiB. AM_MAX_HEAP calls
   * it while the class initializes, so the spec passed in must be declared above the call site, or
   * it would still be null when read.
   */
  private static Long getHeapSizeInBytes(NumericParamSpec memoryMb) {
    // Counts the values held in the spec's range map of defaults. A version-keyed default such as
    // MAP_MEMORY_MB holds two values, 1024 and 0, so passing it would throw
    // IllegalArgumentException. During static initialization that exception would surface as
    // ExceptionInInitializerError.
    Preconditions.checkArgument(memoryMb.getDefaultValues().asMapOfRanges().values().size() == 1);
    // With exactly one default present, it reads that value without a release. For AM_RESOURCE_MB
    // the value is 1024, which becomes 825955249 bytes.
    return getHeapSize(memoryMb.getDefaultValueNoVersion());
  }

  /**
   * Divides the MiB figure by 1.3 in double arithmetic, multiplies by 1048576 and truncates with
   * the long cast. For 1024: 1024 / 1.3 = 787.6923…, times 1048576 = 825955249.2, truncated to
   * 825955249. An input of 0 yields 0. An input large enough to overflow a long saturates at
   * Long.MAX_VALUE through Java's narrowing conversion.
   */
  private static Long getHeapSize(long containerSize) {
    // Container size in MiB, divided by 1.3, converted to bytes.
    return (long)(containerSize / 1.3 * (1024L * 1024));
  }

  /**
   * No roleTypesToEmitFor call is made on this builder, unlike most client specs. The default is
   * 100 ms, with a minimum of 1.
   */
  public static final NumericParamSpec CLIENT_FAILOVER_SLEEP_BASE = NumericParamSpec.builder()
      .i18nKeyPrefix("config.yarn.client_failover_sleep_base")
      .templateName("client_failover_sleep_base")
      .supportedVersions("yarn.client.failover-sleep-base-ms")
      .min(1L)
      .defaultValue(100L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * The default is 2L × 1000L, which is 2000 ms. The minimum is 1 and the maximum is
   * Long.MAX_VALUE, just as for CLIENT_FAILOVER_SLEEP_BASE.
   */
  public static final NumericParamSpec CLIENT_FAILOVER_SLEEP_MAX = NumericParamSpec.builder()
      .i18nKeyPrefix("config.yarn.client_failover_sleep_max")
      .templateName("client_failover_sleep_max")
      .supportedVersions("yarn.client.failover-sleep-max-ms")
      .min(1L)
      .defaultValue(2L * 1000L)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Taken from the shared MonitoringParams factory and listed in MAPREDUCE_CLIENT_PARAMS, not in
   * JOBHISTORY_PARAMS.
   */
  public static final BooleanParamSpec MR2_CATCH_EVENTS = MonitoringParams.enableEventCaptureParamSpec();

  /**
   * Built with the JOBHISTORY default whitelist and listed in JOBHISTORY_PARAMS.
   */
  public static final LogEventWhitelistParamSpec JOBHISTORY_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.JOBHISTORY_DEFAULT);

  /**
   * Keyed by the JOBHISTORY enum name with its own template name, and listed in JOBHISTORY_PARAMS.
   */
  public static final BooleanParamSpec JOBHISTORY_BIND_WILDCARD = CommonParamSpecs.enableWildcard(
      YarnServiceHandler.RoleNames.JOBHISTORY.name(), "yarn_jobhistory_bind_wildcard");

  /**
   * Property redaction.
   */
  private static final List<String> MAPREDUCE_REDACTED_PROPERTIES_BASE = ImmutableList.of(
      "fs.s3a.access.key",
      "fs.s3a.secret.key",
      "fs.adl.oauth2.credential",
      "dfs.adls.oauth2.credential");

  /**
   * Builds a new list from the four base entries in order and appends one more key, giving five
   * entries in all. It must be declared below MAPREDUCE_REDACTED_PROPERTIES_BASE, or addAll would
   * read a null field during initialization.
   */
  private static final List<String> MAPREDUCE_REDACTED_PROPERTIES_W_ABFS = ImmutableList.<String>builder()
      .addAll(MAPREDUCE_REDACTED_PROPERTIES_BASE)
      .add("fs.azure.account.oauth2.client.secret")
      .build();

  /**
   * Splits at 6.1.0. Releases before it get the four-entry base list, and releases from 6.1.0 on
   * get the five-entry list. Both lists are declared above so that neither is null when the map is
   * built.
   */
  private static final ImmutableRangeMap<Release, List<String>> MR_REDACTIONS_DEFAULT_VALUE_MAP =
      ImmutableRangeMap.<Release, List<String>>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_1_0,
              MAPREDUCE_REDACTED_PROPERTIES_BASE)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0,
              MAPREDUCE_REDACTED_PROPERTIES_W_ABFS).build();

  /**
   * Supported only from 5.9.0 on, while its default map switches lists at 6.1.0. Releases from
   * 5.9.0 up to 6.1.0 therefore default to the four-entry list. The spec is not required,
   * minLen(0) allows an empty list, and it is emitted only for GATEWAY.
   */
  public static final StringListParamSpec MAPREDUCE_REDACTED_JOB_PROPERTIES =
      StringListParamSpec.builder()
          .supportVersionsAndGenerateTemplateNames("mapreduce.job.redacted-properties",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
          .required(false)
          .defaultValue(MR_REDACTIONS_DEFAULT_VALUE_MAP)
          .roleTypesToEmitFor(YarnServiceHandler.RoleNames.GATEWAY)
          .maxLen(Integer.MAX_VALUE)
          .minLen(0)
          .build();

  /**
   * Declared after every spec it names, so no element is null when ImmutableSet.of runs; Guava
   * rejects null elements with NullPointerException. The set keeps the order of the arguments and
   * ignores duplicates. Being in this set is separate from roleTypesToEmitFor: several specs
   * emitted for client roles, such as the JobHistory ports and AM_STAGING_DIR, are in
   * JOBHISTORY_PARAMS instead.
   */
  public static final Set<ParamSpec<?>> MAPREDUCE_CLIENT_PARAMS = ImmutableSet.of(
          FRAMEWORK_NAME,
          AM_RESOURCE_MB,
          MR_AM_MAX_ATTEMPTS,
          AM_RESOURCE_CPU_VCORES,
          AM_JAVA_OPTS,
          AM_MAX_HEAP,
          AM_ADMIN_USER_ENV,
          JOBHISTORY_JHIST_FORMAT,
          MAP_MEMORY_MB,
          MAP_CPU_VCORES,
          REDUCE_MEMORY_MB,
          REDUCE_CPU_VCORES,
          MAPREDUCE_JOB_UBERTASK_ENABLED,
          MAPREDUCE_JOB_UBERTASK_MAXMAPS,
          MAPREDUCE_JOB_UBERTASK_MAXREDUCES,
          MAPREDUCE_JOB_UBERTASK_MAXBYTES,
          MAPREDUCE_ENABLE_NATIVE_MAP_OUTPUT_COLLECTOR,
          IO_FILE_BUFFER_SIZE,
          HADOOP_JOB_HISTORY_DIR,
          MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
          MAPRED_ENCRYPTED_INTERMEDIATE_DATA,
          MAPRED_ENCRYPTED_INTERMEDIATE_DATA_KEY_SIZE_BITS,
          MAPRED_ENCRYPTED_INTERMEDIATE_DATA_BUFFER_KB,
          MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
          MR2_CATCH_EVENTS,
          MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE,
          MAPREDUCE_JOB_COUNTERS_LIMIT,
          MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT,
          MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS,
          CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL,
          CLIENT_MAPRED_REDUCE_TASKS,
          CLIENT_MAPRED_TASK_TIMEOUT,
          CLIENT_MAPRED_SUBMIT_REPLICATION,
          CLIENT_MAPRED_MAP_TASK_JAVA_OPTS,
          CLIENT_MAPRED_MAP_TASK_MAX_HEAP,
          CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS,
          CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP,
          MAPRED_JOB_HEAP_MEMORY_MB_RATIO,
          CLIENT_IO_SORT_FACTOR,
          CLIENT_IO_SORT_MB,
          CLIENT_IO_SORT_SPILL_PERCENT,
          CLIENT_MAPRED_REDUCE_PARALLEL_COPIES,
          CLIENT_MAPRED_OUTPUT_COMPRESS,
          CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC,
          CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE,
          CLIENT_MAPRED_COMPRESS_MAP_OUTPUT,
          CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC,
          CLIENT_MAPREDUCE_APPLICATION_CLASSPATH,
          CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
          CLIENT_MAPREDUCE_ADMIN_USER_ENV,
          CLIENT_FAILOVER_SLEEP_BASE,
          CLIENT_FAILOVER_SLEEP_MAX,
          MAPREDUCE_CLIENT_CONFIG_PRIORITY,
          MAPREDUCE_CLIENT_CONFIG_ROOT,
          MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE,
          MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS,
          MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
          MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE,
          MAPREDUCE_REDACTED_JOB_PROPERTIES,
          MAPREDUCE_JOB_VIEW_ACL,
          MAPREDUCE_JOB_MODIFY_ACL,
          MR2Params.YARN_CLIENT_CONFIG_SAFETY_VALVE);

  /**
   * Collects the JobHistory server specs, including the ports and AM_STAGING_DIR, which are also
   * emitted for client roles. The final element is not a named field: a hadoop-metrics2 safety
   * valve is built inline by CommonParamSpecs with a null argument.
   */
  public static final Set<ParamSpec<?>> JOBHISTORY_PARAMS = ImmutableSet.of(
          JOBHISTORY_PORT,
          JOBHISTORY_WEBAPP_HTTP_PORT,
          JOBHISTORY_WEBAPP_HTTPS_PORT,
          JOBHISTORY_ADMIN_PORT,
          AM_STAGING_DIR,
          JOBHISTORY_BIND_WILDCARD,
          JOBHISTORY_JAVA_HEAPSIZE,
          JOBHISTORY_JAVA_OPTS,
          JOBHISTORY_LOG_DIR,
          MR2_KERBEROS_PRINC,
          MR2_PROCESS_USER_NAME,
          MR2_PROCESS_GROUP_NAME,
          JOBHISTORY_MAPRED_SAFETY_VALVE,
          JOBHISTORY_CONFIG_SAFETY_VALVE,
          JOBHISTORY_MAXAGE_MS,
          JOBHISTORY_CLEANER_INTERVAL,
          JOBHISTORY_LOG_WHITELIST,
          JOBHISTORY_LOADED_JOBS_TASKS_MAX,
          MAPREDUCE_CLUSTER_ACLS_ENABLE,
          CommonParamSpecs.hadoopMetrics2SafetyValve(null));

}
