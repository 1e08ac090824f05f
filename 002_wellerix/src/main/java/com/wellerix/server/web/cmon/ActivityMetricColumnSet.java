/*
 * Defines a shared set of display columns for activity metrics, each binding one MetricEnum metric
 * to a column type that fixes how its values are shown: text, plain numbers, byte sizes,
 * durations, timestamps, progress, class names or enum labels. Every column is a static final
 * built once at class load, so all pages that reference a constant share the same instance. Enum
 * columns also take the enum's full value list and a dotted key prefix specific to that enum. Two
 * ways of building appear: wrapping a MetricSelector made from the metric's unique id by hand, or
 * calling a static factory that takes the MetricEnum directly.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.display.ByteMetricColumn;
import com.wellerix.cmon.display.ClassStringColumn;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.display.DurationMetricColumn;
import com.wellerix.cmon.display.EnumMetricColumn;
import com.wellerix.cmon.display.NumericMetricColumn;
import com.wellerix.cmon.display.ProgressMetricColumn;
import com.wellerix.cmon.display.StringMetricColumn;
import com.wellerix.cmon.display.TimestampMetricColumn;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.AttemptPhase;
import com.wellerix.cmon.firehose.MetricSelector;

/**
 * Holds only static constants, so callers use the fields directly and never need an instance.
 */
public class ActivityMetricColumnSet {
  /**
   * Identity columns (name, id, user, process user, group, parent id) show the raw metric value as
   * text.
   */
  public static final Column ACTIVITY_NAME = new StringMetricColumn(new MetricSelector(MetricEnum.ACTIVITY_NAME.getUniqueMetricId()));

  public static final Column ID = new StringMetricColumn(new MetricSelector(MetricEnum.ID.getUniqueMetricId()));

  /**
   * ActivityStatus and CMONSchema.AttemptStatus are separate enums, and each column gets its own
   * prefix so their labels do not collide.
   */
  public static final Column STATUS = EnumMetricColumn.of(ActivityStatus.values(), MetricEnum.ACTIVITY_STATUS, "label.activityStatus.");

  public static final Column ATTEMPT_STATUS = EnumMetricColumn.of(CMONSchema.AttemptStatus.values(), MetricEnum.ATTEMPT_STATUS, "label.attemptStatus.");

  public static final Column USER = new StringMetricColumn(new MetricSelector(MetricEnum.USER.getUniqueMetricId()));

  public static final Column PROCESS_USER = new StringMetricColumn(new MetricSelector(MetricEnum.PROCESS_USER.getUniqueMetricId()));

  public static final Column GROUP = new StringMetricColumn(new MetricSelector(MetricEnum.GROUP.getUniqueMetricId()));

  public static final Column PARENT = new StringMetricColumn(new MetricSelector(MetricEnum.PARENT_ID.getUniqueMetricId()));

  /**
   * Record counts use plain NumericMetricColumn, while the byte counts use ByteMetricColumn.bytes.
   * These fields are still declared as NumericMetricColumn, which compiles only because
   * ByteMetricColumn is a NumericMetricColumn.
   */
  public static final NumericMetricColumn MAP_INPUT_RECORDS = new NumericMetricColumn(new MetricSelector(MetricEnum.MAP_INPUT_RECORDS.getUniqueMetricId()));

  public static final NumericMetricColumn MAP_INPUT_BYTES = ByteMetricColumn.bytes(MetricEnum.MAP_INPUT_BYTES);

  public static final NumericMetricColumn MAP_OUTPUT_RECORDS = new NumericMetricColumn(new MetricSelector(MetricEnum.MAP_OUTPUT_RECORDS.getUniqueMetricId()));

  public static final NumericMetricColumn MAP_OUTPUT_BYTES = ByteMetricColumn.bytes(MetricEnum.MAP_OUTPUT_BYTES);

  public static final NumericMetricColumn REDUCE_INPUT_GROUPS = new NumericMetricColumn(new MetricSelector(MetricEnum.REDUCE_INPUT_GROUPS.getUniqueMetricId()));

  public static final NumericMetricColumn REDUCE_INPUT_RECORDS = new NumericMetricColumn(new MetricSelector(MetricEnum.REDUCE_INPUT_RECORDS.getUniqueMetricId()));

  public static final NumericMetricColumn REDUCE_OUTPUT_RECORDS = new NumericMetricColumn(new MetricSelector(MetricEnum.REDUCE_OUTPUT_RECORDS.getUniqueMetricId()));

  /**
   * Unlike the map byte columns, this one keeps the narrower ByteMetricColumn type, so callers can
   * use byte-specific members without a cast.
   */
  public static final ByteMetricColumn REDUCE_SHUFFLE_BYTES = ByteMetricColumn.bytes(MetricEnum.REDUCE_SHUFFLE_BYTES);

  /**
   * Same kind of numeric column as MAP_INPUT_RECORDS, but built with the factory instead of a
   * hand-made MetricSelector.
   */
  public static final NumericMetricColumn SPILLED_RECORDS = NumericMetricColumn.of(MetricEnum.SPILLED_RECORDS);

  public static final NumericMetricColumn SPLIT_RAW_BYTES = NumericMetricColumn.of(MetricEnum.SPLIT_RAW_BYTES);

  /**
   * Start, finish and submit times are shown as timestamps.
   */
  public static final TimestampMetricColumn START_TIME = new TimestampMetricColumn(new MetricSelector(MetricEnum.START_TIME.getUniqueMetricId()));

  public static final TimestampMetricColumn FINISH_TIME = new TimestampMetricColumn(new MetricSelector(MetricEnum.FINISH_TIME.getUniqueMetricId()));

  public static final TimestampMetricColumn SUBMIT_TIME = new TimestampMetricColumn(new MetricSelector(MetricEnum.SUBMIT_TIME.getUniqueMetricId()));

  /**
   * The millis factory reads the raw value as milliseconds, so the factory must match the unit the
   * metric is recorded in.
   */
  public static final DurationMetricColumn DURATION = DurationMetricColumn.millis(MetricEnum.DURATION);

  /**
   * Overall progress, with separate map and reduce progress columns further down.
   */
  public static final Column PROGRESS = new ProgressMetricColumn(new MetricSelector(MetricEnum.PROGRESS.getUniqueMetricId()));

  /**
   * Attempt phase and task type are enum columns built in the same way as STATUS.
   */
  public static final Column PHASE = EnumMetricColumn.of(AttemptPhase.values(), MetricEnum.PHASE, "label.attemptPhase.");

  public static final Column TASK_TYPE = EnumMetricColumn.of(CMONSchema.TaskType.values(), MetricEnum.TASK_TYPE, "label.taskType.");

  public static final Column HOST = new StringMetricColumn(new MetricSelector(MetricEnum.HOST.getUniqueMetricId()));

  public static final Column ACTIVITY_TYPE = EnumMetricColumn.of(CMONSchema.ActivityType.values(), MetricEnum.ACTIVITY_TYPE, "label.activityType.");

  /**
   * Mapper and reducer values are shown as class strings rather than plain text.
   */
  public static final Column MAPPER = ClassStringColumn.of(MetricEnum.MAPPER);

  public static final Column REDUCER = ClassStringColumn.of(MetricEnum.REDUCER);

  /**
   * Input and output directories and the queue name are plain strings made with the factory.
   */
  public static final Column INPUT_DIR = StringMetricColumn.of(MetricEnum.INPUT_DIR);

  public static final Column OUTPUT_DIR = StringMetricColumn.of(MetricEnum.OUTPUT_DIR);

  public static final Column QUEUE_NAME = StringMetricColumn.of(MetricEnum.QUEUE_NAME);

  /**
   * Declared only as Column, so any numeric-specific member needs a cast, unlike the other numeric
   * fields.
   */
  public static final Column CPU_SYSTEM = NumericMetricColumn.of(MetricEnum.CPU_SYSTEM);

  public static final Column CPU_USER = NumericMetricColumn.of(MetricEnum.CPU_USER);

  /**
   * Disk read and write volumes are shown as byte sizes.
   */
  public static final ByteMetricColumn DISK_READ = ByteMetricColumn.bytes(MetricEnum.DISK_READ);

  public static final ByteMetricColumn DISK_WRITE = ByteMetricColumn.bytes(MetricEnum.DISK_WRITE);

  public static final Column MAP_PROGRESS = ProgressMetricColumn.of(MetricEnum.MAP_PROGRESS);

  public static final Column REDUCE_PROGRESS = ProgressMetricColumn.of(MetricEnum.REDUCE_PROGRESS);

  /**
   * Launched and desired counts for maps and reduces can be read side by side.
   */
  public static final NumericMetricColumn TOTAL_LAUNCHED_MAPS = NumericMetricColumn.of(MetricEnum.TOTAL_LAUNCHED_MAPS);

  public static final NumericMetricColumn NUM_DESIRED_MAPS = NumericMetricColumn.of(MetricEnum.NUM_DESIRED_MAPS);

  public static final NumericMetricColumn TOTAL_LAUNCHED_REDUCES = NumericMetricColumn.of(MetricEnum.TOTAL_LAUNCHED_REDUCES);

  public static final NumericMetricColumn NUM_DESIRED_REDUCES = NumericMetricColumn.of(MetricEnum.NUM_DESIRED_REDUCES);

  /**
   * The three map locality counts map to the DATA_LOCAL_MAPS, RACK_LOCAL_MAPS and OTHER_LOCAL_MAPS
   * metrics, whose names differ from the field names.
   */
  public static final NumericMetricColumn NUM_DATA_LOCAL_MAPS = NumericMetricColumn.of(MetricEnum.DATA_LOCAL_MAPS);

  public static final NumericMetricColumn NUM_RACK_LOCAL_MAPS = NumericMetricColumn.of(MetricEnum.RACK_LOCAL_MAPS);

  public static final NumericMetricColumn NUM_OTHER_LOCALITY_MAPS = NumericMetricColumn.of(MetricEnum.OTHER_LOCAL_MAPS);

  /**
   * Fair scheduler figures (running tasks, min share, demand) are plain numbers.
   */
  public static final NumericMetricColumn FAIRSCHEDULER_RUNNING_TASKS = NumericMetricColumn.of(MetricEnum.FAIRSCHEDULER_RUNNING_TASKS);

  public static final NumericMetricColumn FAIRSCHEDULER_MIN_SHARE = NumericMetricColumn.of(MetricEnum.FAIRSCHEDULER_MIN_SHARE);

  public static final NumericMetricColumn FAIRSCHEDULER_DEMAND = NumericMetricColumn.of(MetricEnum.FAIRSCHEDULER_DEMAND);

  /**
   * Resident memory is shown as a byte size; virtual memory at the end of the class is handled the
   * same way.
   */
  public static final ByteMetricColumn MEM_RSS = ByteMetricColumn.bytes(MetricEnum.MEM_RSS);

  /**
   * Counts of maps and reduces currently running.
   */
  public static final NumericMetricColumn MAPS_RUNNING = NumericMetricColumn.of(MetricEnum.MAPS_RUNNING);

  public static final NumericMetricColumn REDUCES_RUNNING = NumericMetricColumn.of(MetricEnum.REDUCES_RUNNING);

  /**
   * Total CPU times read their raw value as seconds, unlike DURATION and the slot columns, which
   * use milliseconds.
   */
  public static final NumericMetricColumn TOTAL_CPU_USER = DurationMetricColumn.seconds(MetricEnum.TOTAL_CPU_USER);

  public static final NumericMetricColumn TOTAL_CPU_SYSTEM = DurationMetricColumn.seconds(MetricEnum.TOTAL_CPU_SYSTEM);

  /**
   * Slot time for maps and reduces is read as milliseconds.
   */
  public static final NumericMetricColumn SLOTS_MILLIS_MAPS = DurationMetricColumn.millis(MetricEnum.SLOTS_MILLIS_MAPS);

  public static final NumericMetricColumn SLOTS_MILLIS_REDUCES = DurationMetricColumn.millis(MetricEnum.SLOTS_MILLIS_REDUCES);

  /**
   * HDFS read and write volumes are shown as byte sizes behind the NumericMetricColumn type.
   */
  public static final NumericMetricColumn HDFS_READ = ByteMetricColumn.bytes(MetricEnum.HDFS_READ);

  public static final NumericMetricColumn HDFS_WRITE = ByteMetricColumn.bytes(MetricEnum.HDFS_WRITE);

  /**
   * Shuffle and sort finish times are timestamps made with the factory.
   */
  public static final TimestampMetricColumn SHUFFLE_FINISH_TIME = TimestampMetricColumn.of(MetricEnum.SHUFFLE_FINISH_TIME);

  public static final TimestampMetricColumn SORT_FINISH_TIME = TimestampMetricColumn.of(MetricEnum.SORT_FINISH_TIME);

  /**
   * Byte-formatted, although it is declared with the wider NumericMetricColumn type.
   */
  public static final NumericMetricColumn MEM_VIRTUAL = ByteMetricColumn.bytes(MetricEnum.MEM_VIRTUAL);
}
