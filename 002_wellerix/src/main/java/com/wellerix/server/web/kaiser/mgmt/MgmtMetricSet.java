/*
 * Defines the chart groups for management-server pipelines and services as shared static
 * constants, each pairing a message label key with the metrics shown together. Queue-size and
 * purger groups pass bare MetricEnum values, while pipeline and publisher groups wrap each metric
 * in a ChartMetricDescriptor tagged PER_SECOND. All fields are built once at class load and hold
 * no other state.
 */
package com.wellerix.server.web.kaiser.mgmt;

import static com.wellerix.cmon.chart.ChartMetricDescriptor.DerivativeType.PER_SECOND;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.wellerix.cmon.chart.MetricBuddyGroup;

/**
 * Static definitions for all of the mgmt-related metrics that we want to
 * display charts for.
 */
public class MgmtMetricSet {
  // hmon-related metrics
  public static final MetricBuddyGroup HMON_PIPELINE_QUEUE_SIZE = new MetricBuddyGroup(
      "label.buddy.mgmtHostMonitorPipelineQueueSize",
      new MetricEnum[]{MetricEnum.HMON_HOST_QUEUE_SIZE});
  /**
   * Drops and processed counts share one group and label, both tagged PER_SECOND, unlike the
   * queue-size group above, which passes its enum with no derivative type.
   */
  public static final MetricBuddyGroup HMON_PIPELINE = new MetricBuddyGroup(
      "label.buddy.mgmtHostMonitorPipeline",
      new ChartMetricDescriptor[]{
      new ChartMetricDescriptor(MetricEnum.HMON_HOST_DROPS, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.HMON_HOST_PROCESSED, PER_SECOND)});

  // amon-related metrics
  public static final MetricBuddyGroup AMON_PIPELINE_QUEUE_SIZE = new MetricBuddyGroup(
      "label.buddy.mgmtActivityMonitorPipelineQueueSize",
      new MetricEnum[]{MetricEnum.AMON_ACTIVITY_TREE_QUEUE_SIZE, MetricEnum.AMON_ACTIVITY_MONITOR_QUEUE_SIZE});
  /**
   * Covers two stages, activity tree and activity monitor, with a drops and processed pair for
   * each, in the same order as the two queue sizes in the group above.
   */
  public static final MetricBuddyGroup AMON_PIPELINE = new MetricBuddyGroup(
      "label.buddy.mgmtActivityMonitorPipeline",
      new ChartMetricDescriptor[]{
      new ChartMetricDescriptor(MetricEnum.AMON_ACTIVITY_TREE_DROPS, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.AMON_ACTIVITY_TREE_PROCESSED, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.AMON_ACTIVITY_MONITOR_DROPS, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.AMON_ACTIVITY_MONITOR_PROCESSED, PER_SECOND)});

  /**
   * Each purger group holds a single metric under its own label, so runs, slow runs and runs that
   * threw stay in separate groups.
   */
  public static final MetricBuddyGroup AMON_PURGER_SERVICE_RUNS = new MetricBuddyGroup(
      "label.buddy.mgmtAmonActivityAndAttemptsPurgerRuns",
      new MetricEnum[]{MetricEnum.AMON_PURGER_SERVICE_RUNS});
  public static final MetricBuddyGroup AMON_PURGER_SERVICE_SLOW_RUNS = new MetricBuddyGroup(
      "label.buddy.mgmtAmonActivityAndAttemptsPurgerSlowRuns",
      new MetricEnum[]{MetricEnum.AMON_PURGER_SERVICE_SLOW_RUNS});
  public static final MetricBuddyGroup AMON_PURGER_SERVICE_RUNS_WITH_EXCEPTION = new MetricBuddyGroup(
      "label.buddy.mgmtAmonActivityAndAttemptsPurgerRunsWithException",
      new MetricEnum[]{MetricEnum.AMON_PURGER_SERVICE_RUNS_WITH_EXCEPTION});

  // event-related metrics
  public static final MetricBuddyGroup EVENTERVER_PIPELINE_QUEUE_SIZE = new MetricBuddyGroup(
      "label.buddy.mgmtEventServerPipelineQueueSize",
      new MetricEnum[]{MetricEnum.EVENT_WRITER_QUEUE_SIZE});
  /**
   * Publisher send-queue size gets its own group apart from the writer queue, whereas the two amon
   * queue sizes share one group.
   */
  public static final MetricBuddyGroup EVENT_PUBLISHER_SEND_QUEUE_SIZE = new MetricBuddyGroup(
      "label.buddy.mgmtEventPublisherQueueSize",
      new MetricEnum[]{MetricEnum.EVENT_PUBLISHER_SEND_QUEUE_SIZE});
  /**
   * Matches EVENTERVER_PIPELINE_QUEUE_SIZE: that group has the event writer queue, and this one
   * has the writer's drops and processed rates.
   */
  public static final MetricBuddyGroup EVENTERVER_PIPELINE = new MetricBuddyGroup(
      "label.buddy.mgmtEventServerPipeline",
      new ChartMetricDescriptor[]{
      new ChartMetricDescriptor(MetricEnum.EVENT_WRITER_DROPS, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.EVENT_WRITER_PROCESSED, PER_SECOND)});
  /**
   * Four publisher counters, sent, dropped, pushed back and failed with exception, all under one
   * label.
   */
  public static final MetricBuddyGroup EVENT_PUBLISHER_COUNTS = new MetricBuddyGroup(
      "label.buddy.mgmtEventPublisherCounts",
      new ChartMetricDescriptor[]{
      new ChartMetricDescriptor(MetricEnum.EVENT_PUBLISHER_SENT_COUNT, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.EVENT_PUBLISHER_DROP_COUNT, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.EVENT_PUBLISHER_PUSHBACK_COUNT, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.EVENT_PUBLISHER_EXCEPTION_COUNT, PER_SECOND)});
  /**
   * EVENT_COUNT is passed as a bare enum, so no derivative type is attached.
   */
  public static final MetricBuddyGroup EVENTS = new MetricBuddyGroup(
      "label.buddy.mgmtEvents", new MetricEnum[]{MetricEnum.EVENT_COUNT});

  // smon-related metrics
  public static final MetricBuddyGroup SMON_PIPELINE_QUEUE_SIZE = new MetricBuddyGroup(
      "label.buddy.mgmtServiceMonitorPipelineQueueSize",
      new MetricEnum[]{MetricEnum.SMON_ROLE_QUEUE_SIZE});
  /**
   * Same shape as the hmon pair, matched with the role queue-size group above.
   */
  public static final MetricBuddyGroup SMON_PIPELINE = new MetricBuddyGroup(
      "label.buddy.mgmtServiceMonitorPipeline",
      new ChartMetricDescriptor[]{
      new ChartMetricDescriptor(MetricEnum.SMON_ROLE_DROPS, PER_SECOND),
      new ChartMetricDescriptor(MetricEnum.SMON_ROLE_PROCESSED, PER_SECOND)});

}
