package com.wellerix.cmf.service.mapreduce;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Parameter specs for the MapReduce client. Each setting comes as a pair: a GATEWAY spec that is
 * clientConfig, has changesIncreaseConfigGeneration(false) and often a default, and a TASKTRACKER
 * "override_" spec marked final with no default. Both entries in a pair share the same
 * supportedVersions key, units and bounds, so edit them together.
 */
public class MapReduceParams {

  // Map Task child JVM 最大内存配置参数
  public static final NumericParamSpec CLIENT_MAPRED_MAP_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_max_heap")
          .templateName("mapred_map_task_max_heap")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .min(1024L << 15)       // 32 MB
          .max(100L << 30)      // 100 GB
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Override of the map heap for the TASKTRACKER role, marked final. It has no default and does
   * not set clientConfig or changesIncreaseConfigGeneration(false), unlike its gateway pair. Its
   * min and max must match the gateway spec so one value is valid on both roles.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_MAP_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_map_task_max_heap.override")
          .templateName("override_mapred_map_task_max_heap")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .min(1024L << 15)       // 32 MB
          .max(100L << 30)      // 100 GB
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  // Map Task child JVM child 进程最大内存配置
  public static final NumericParamSpec CLIENT_MAPRED_MAP_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_ulimit")
          .templateName("mapred_map_task_ulimit")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.map.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * TASKTRACKER override of the map ulimit, marked final. It uses the same KILOBYTES unit and
   * 0..2^30 range as the gateway spec; changing units on only one side would scale the two values
   * differently.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_MAP_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_ulimit.override")
          .templateName("override_mapred_map_task_ulimit")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.map.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  //Reduce Task child JVM 启动参数配置
  public static final StringParamSpec CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_task_java_opts")
          .templateName("mapred_reduce_task_java_opts")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.reduce.child.java.opts")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * TASKTRACKER override of the reduce java opts, marked final. It is a free string with no
   * default or bounds, so any text, including empty, passes through here.
   */
  public static final StringParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_reduce_task_java_opts.override")
          .templateName("override_mapred_reduce_task_java_opts")
          .finalConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.reduce.child.java.opts")
          .build();

  //Reduce Task child JVM 最大内存配置
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_task_max_heap")
          .templateName("mapred_reduce_task_max_heap")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .min(1024L << 15) // 32 MB
          .max(100L << 30)  // 100 GB
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * TASKTRACKER override of the reduce heap, marked final. The bounds are in BYTES: 1024L << 15 is
   * 33,554,432 bytes (32 MB), and 100L << 30 is 100 GB. They match the gateway spec.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_reduce_task_max_heap.override")
          .templateName("override_mapred_reduce_task_max_heap")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .min(1024L << 15) // 32 MB
          .max(100L << 30)  // 100 GB
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();
  //Reduce Task child JVM child 进程最大内存配置
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_task_ulimit")
          .templateName("mapred_reduce_task_ulimit")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.reduce.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * TASKTRACKER override of the reduce ulimit, marked final. It keeps the same KILOBYTES range as
   * the gateway spec, where 1L << 30 KB is 1 TB.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_reduce_task_ulimit.override")
          .templateName("override_mapred_reduce_task_ulimit")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.reduce.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  //单个JVM 最多执行的最大map/reduce的任务数
  public static final NumericParamSpec CLIENT_MAPRED_JOB_REUSE_JVM_NUM_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_job_reuse_jvm_num_tasks")
          .templateName("mapred_job_reuse_jvm_num_tasks")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.job.reuse.jvm.num.tasks")
          .defaultValue(1L)
          .min(-1L)
          .max(100L)
          .invalid(ImmutableList.of(0L))
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();

  /**
   * Same bounds as the gateway value, so -1 and 1..100 pass and 0 is rejected. Keep both lists in
   * step, or a value valid on one role fails on the other. This override has no default, so
   * nothing is emitted unless it is set.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_JOB_REUSE_JVM_NUM_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_job_reuse_jvm_num_tasks.override")
          .templateName("override_mapred_job_reuse_jvm_num_tasks")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.job.reuse.jvm.num.tasks")
          .min(-1L)
          .max(100L)
          .invalid(ImmutableList.of(0L))
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();

  //Map Task 外部排序过程中用以减少访问磁盘次数的流合并的最大路数
  public static final NumericParamSpec CLIENT_IO_SORT_FACTOR =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_factor")
          .templateName("io_sort_factor")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.factor")
          .defaultValue(64L)
          .min(1L)
          .softMax(100L)
          .max(Long.MAX_VALUE)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();
  /**
   * Override of io.sort.factor, marked final. Like the gateway spec, the hard max is
   * Long.MAX_VALUE and only softMax stops at 100, so values above 100 still pass the hard bound.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_IO_SORT_FACTOR =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_factor.override")
          .templateName("override_io_sort_factor")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.factor")
          .min(1L)
          .softMax(100L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  //Map Task 用以排序map输出的内存上限
  public static final NumericParamSpec CLIENT_IO_SORT_MB =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_mb")
          .templateName("io_sort_mb")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.mb")
          .defaultValue(256L)
          .min(16L)
          .max(2047L)
          .units(ParamUnits.MEGABYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of io.sort.mb, marked final. It shares the 16..2047 MEGABYTES range with the gateway
   * spec; 2047 is one below 2048, the first value that no longer fits when counted in megabytes.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_IO_SORT_MB =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_mb.override")
          .templateName("override_io_sort_mb")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.mb")
          .min(16L)
          .max(2047L)
          .units(ParamUnits.MEGABYTES)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  //Map Task io.sort.mb * x%的空间用于保存map输出的metadata
  public static final DoubleParamSpec CLIENT_IO_SORT_RECORD_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_record_percent")
          .templateName("io_sort_record_percent")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.record.percent")
          .defaultValue(0.05)
          .min(0.0)
          .max(1.0)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of io.sort.record.percent, marked final. It is a fraction from 0.0 to 1.0, not a
   * 0..100 percentage, matching the gateway default of 0.05.
   */
  public static final DoubleParamSpec CLIENT_OVERRIDE_IO_SORT_RECORD_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_record_percent.override")
          .templateName("override_io_sort_record_percent")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.record.percent")
          .min(0.0)
          .max(1.0)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  //Map Task map output 占用 io.sort.mb 内存的比例阈值
  public static final DoubleParamSpec CLIENT_IO_SORT_SPILL_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_spill_percent")
          .templateName("io_sort_spill_percent")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.spill.percent")
          .defaultValue(0.8)
          .min(0.0)
          .max(1.0)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of io.sort.spill.percent, marked final. It is also a 0.0..1.0 fraction; the gateway
   * default of 0.8 means spilling starts when output fills 80% of io.sort.mb.
   */
  public static final DoubleParamSpec CLIENT_OVERRIDE_IO_SORT_SPILL_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_spill_percent.override")
          .templateName("override_io_sort_spill_percent")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.spill.percent")
          .min(0.0)
          .max(1.0)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  // Number of parallel threads the reducers use to shuffle data.
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_PARALLEL_COPIES =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_parallel_copies")
          .templateName("mapred_reduce_parallel_copies")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.reduce.parallel.copies")
          .defaultValue(10L)
          .min(1L)
          .max(1024L)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();
}
