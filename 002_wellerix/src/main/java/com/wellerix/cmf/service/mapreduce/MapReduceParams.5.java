package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanClientOverrideParamSpec;
import com.wellerix.cmf.service.config.BooleanClientOverrideValues;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.collect.ImmutableSet;

public class MapReduceParams {

  /**
   * This log whitelist is built from the JobTracker defaults through MonitoringParams. The
   * TaskTracker whitelist below follows the same pattern with its own defaults.
   */
  public static final LogEventWhitelistParamSpec JOBTRACKER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.JOBTRACKER_DEFAULT);

  public static final LogEventWhitelistParamSpec TASKTRACKER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.TASKTRACKER_DEFAULT);

  public static final NumericParamSpec MAPRED_EVENT_RETRY_FREQUENCY =
          MonitoringParams.logEventRetryFrequency();

  /**
   * Each compression setting comes as a pair. The gateway spec, with clientConfig(true) and no
   * config-generation bump, supplies the client default. A matching TaskTracker override spec,
   * with finalConfig(true), shares the same supportedVersions property and display group. Keep the
   * two halves of each pair aligned when renaming properties.
   */
  public static final BooleanParamSpec CLIENT_MAPRED_OUTPUT_COMPRESS =
        BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compress")
            .templateName("mapred_output_compress")
            .roleTypesToEmitFor(ImmutableSet
                .of(MapReduceServiceHandler.RoleNames.GATEWAY))
            .supportedVersions("mapred.output.compress")
            .defaultValue(false)
            .changesIncreaseConfigGeneration(false)
            .clientConfig(true)
            .displayGroupKey("config.mapreduce.compression.display_group")
            .build();

  /**
   * This is the TaskTracker-side counterpart of CLIENT_MAPRED_OUTPUT_COMPRESS. It defaults to
   * NO_OVERRIDE and is marked finalConfig. It sets no changesIncreaseConfigGeneration or
   * clientConfig, unlike the gateway spec.
   */
  public static final BooleanClientOverrideParamSpec
      CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS =
      BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compress.override")
        .templateName("override_mapred_output_compress")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.output.compress")
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * The default "BLOCK" must stay within validValues.
   */
  public static final StringEnumParamSpec CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_type")
          .templateName("mapred_output_compression_type")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.output.compression.type")
          .defaultValue("BLOCK")
          .validValues(ImmutableSet.of("NONE", "BLOCK", "RECORD"))
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  /**
   * Unlike the gateway spec, this override has no default. Its valid values add "" to
   * NONE/BLOCK/RECORD, so an empty value is accepted alongside the three real types.
   */
  public static final StringEnumParamSpec
      CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_TYPE =
      StringEnumParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_type.override")
        .templateName("override_mapred_output_compression_type")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(
            MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.output.compression.type")
        .validValues(ImmutableSet.of("", "NONE", "BLOCK", "RECORD"))
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  public static final StringParamSpec CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_codec")
          .templateName("mapred_output_compression_codec")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.output.compression.codec")
          .defaultValue("org.apache.hadoop.io.compress.DefaultCodec")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  /**
   * This override has no default value and emits only for the TASKTRACKER role.
   */
  public static final StringParamSpec CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_codec.override")
        .templateName("override_mapred_output_compression_codec")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet
            .of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.output.compression.codec")
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  public static final BooleanParamSpec CLIENT_MAPRED_COMPRESS_MAP_OUTPUT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_compress_map_output")
          .templateName("mapred_compress_map_output")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.compress.map.output")
          .defaultValue(true)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  public static final BooleanClientOverrideParamSpec
      CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT =
      BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_compress_map_output.override")
        .templateName("override_mapred_compress_map_output")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.compress.map.output")
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * The default is SnappyCodec. The LZO codec class name is greylisted here and on the matching
   * override, so keep the two greyLists in step.
   */
  public static final StringParamSpec CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_output_compression_codec")
          .templateName("mapred_map_output_compression_codec")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.map.output.compression.codec")
          .defaultValue("org.apache.hadoop.io.compress.SnappyCodec")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .greyList(ImmutableSet.of("com.hadoop.compression.lzo.LzopCodec"))
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  public static final StringParamSpec
      CLIENT_OVERRIDE_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_output_compression_codec.override")
        .templateName("override_mapred_map_output_compression_codec")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.map.output.compression.codec")
        .greyList(ImmutableSet.of("com.hadoop.compression.lzo.LzopCodec"))
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * This passes the role name directly to roleTypesToEmitFor instead of wrapping it in an
   * ImmutableSet. The default must stay one of the four listed valid values.
   */
  public static final StringEnumParamSpec CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.zlib_compress_level")
          .templateName("zlib_compress_level").roleTypesToEmitFor(
              MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("zlib.compress.level")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .validValues(ImmutableSet.of("DEFAULT_COMPRESSION", "NO_COMPRESSION",
              "BEST_COMPRESSION", "BEST_SPEED"))
          .defaultValue("DEFAULT_COMPRESSION")
          .build();

  /**
   * Values range from 1 up to Long.MAX_VALUE, so zero reduce tasks cannot be configured here. The
   * value is tied to the RM auto-config wizard.
   */
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_reduce_tasks")
          .templateName("mapred_reduce_tasks")
          .roleTypesToEmitFor(ImmutableSet.of(
              MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.reduce.tasks")
          .defaultValue(1L)
          .min(1L)
          .max(Long.MAX_VALUE)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * Base Java options.
   */
  public static final StringParamSpec CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_base")
          .templateName("mapred_child_java_opts_base")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.child.java.opts")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .defaultValue("-Djava.net.preferIPv4Stack=true")
          .build();

  /**
   * Tasktracker override of {@link #CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE}.
   */
  public static final StringParamSpec
      CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_BASE =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_base.override")
          .templateName("override_mapred_child_java_opts_base")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.child.java.opts")
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * No supportedVersions is set, unlike the other client specs here. Default 1 GiB (1 * 1024^3 =
   * 1073741824 bytes). The allowed range runs from 32 MiB (33554432) to 100 GiB (107374182400).
   * The long literals keep the products from overflowing int.
   */
  public static final NumericParamSpec CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_max_heap")
          .templateName("mapred_child_java_opts_max_heap")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .defaultValue(1L * 1024 * 1024 * 1024)
          .min(32L * 1024 * 1024)
          .max(100L * 1024 * 1024 * 1024)
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();
  /**
   * Tasktracker override of {@link #CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP}.
   */
  public static final NumericParamSpec
      CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_max_heap.override")
          .templateName("override_mapred_child_java_opts_max_heap")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .min(32L * 1024 * 1024)
          .max(100L * 1024 * 1024 * 1024)
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Units are KILOBYTES, so the max of 1024 * 1024 * 1024 KB is 1 TiB. The min of 0 is allowed and
   * no default is set. The override below repeats the same bounds and must change with it.
   */
  public static final NumericParamSpec CLIENT_MAPRED_CHILD_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_ulimit")
          .templateName("mapred_child_ulimit")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.child.ulimit")
          .min(0L)
          .max(1024L * 1024 * 1024)
          .units(ParamUnits.KILOBYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_CHILD_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_ulimit.override")
          .templateName("override_mapred_child_ulimit")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.child.ulimit")
          .min(0L)
          .max(1024L * 1024 * 1024)
          .units(ParamUnits.KILOBYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * No default is set. It shares the performance display group with the base child Java opts.
   */
  public static final StringParamSpec CLIENT_MAPRED_MAP_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_java_opts")
          .templateName("mapred_map_task_java_opts")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.map.child.java.opts")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * The supportedVersions property matches the gateway spec above.
   */
  public static final StringParamSpec CLIENT_OVERRIDE_MAPRED_MAP_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_java_opts.override")
          .templateName("override_mapred_map_task_java_opts")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .displayGroupKey("config.common.performance.display_group")
          .supportedVersions("mapred.map.child.java.opts")
          .build();

}
