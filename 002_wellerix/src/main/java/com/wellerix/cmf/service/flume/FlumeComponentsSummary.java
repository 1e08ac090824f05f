package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The channels, sinks and sources of the Flume agents of a service (or of one agent), each with
 * the figures of the Flume metrics page computed from its recent metric series. A figure that
 * cannot be computed (too few samples, a counter that went down, series that don't line up) is
 * null rather than a wrong number.
 */
public class FlumeComponentsSummary {

  private final List<ChannelSummary> channelSummaries;
  private final List<SourceSummary> sourceSummaries;
  private final List<SinkSummary> sinkSummaries;
  private final int groupsContextLimit;
  private final boolean complete;

  public FlumeComponentsSummary(List<ChannelSummary> channelSummaries,
      List<SourceSummary> sourceSummaries, List<SinkSummary> sinkSummaries,
      int groupsContextLimit, boolean complete) {
    this.channelSummaries = ImmutableList.copyOf(channelSummaries);
    this.sourceSummaries = ImmutableList.copyOf(sourceSummaries);
    this.sinkSummaries = ImmutableList.copyOf(sinkSummaries);
    this.groupsContextLimit = groupsContextLimit;
    this.complete = complete;
  }

  /** False when the number of components reached the limit, so some may be missing. */
  public boolean isComplete() {
    return complete;
  }

  /** The most components that are fetched for the summary. */
  public int getGroupsContextLimit() {
    return groupsContextLimit;
  }

  /** The rows of the channels table, as JSON. */
  public String getChannelSummariesJson() {
    return toJson(channelSummaries);
  }

  /** The rows of the sinks table, as JSON. */
  public String getSinkSummariesJson() {
    return toJson(sinkSummaries);
  }

  /** The rows of the sources table, as JSON. */
  public String getSourceSummariesJson() {
    return toJson(sourceSummaries);
  }

  private static String toJson(List<? extends ComponentSummary> summaries) {
    List<List<Object>> rows = Lists.newArrayList();
    for (ComponentSummary s : summaries) {
      rows.add(s.toJsonable());
    }
    return JsonUtil2.valueAsString(rows);
  }

  /**
   * A component of an agent with its metric series (each sorted by time, absent when there is no
   * value).
   */
  public abstract static class ComponentSummary {
    protected final DbRole role;
    protected final String componentName;
    private final Map<MetricEnum, List<DoubleMetricValue>> metrics;

    protected ComponentSummary(DbRole role, String componentName,
        Map<MetricEnum, List<DoubleMetricValue>> metrics) {
      this.role = role;
      this.componentName = componentName;
      this.metrics = ImmutableMap.copyOf(metrics);
    }

    /** True when any metric of the component has a value in the period. */
    public boolean hasRecentData() {
      for (List<DoubleMetricValue> values : metrics.values()) {
        if (values != null && !values.isEmpty()) {
          return true;
        }
      }
      return false;
    }

    /**
     * One table row: the role id (a hidden column), the role's name, the component's name, then
     * the figures of the component type.
     */
    public List<Object> toJsonable() {
      List<Object> row = Lists.newArrayList();
      row.add(role.getId());
      row.add(role.getDisplayName());
      row.add(componentName);
      row.addAll(getFigures());
      return row;
    }

    protected abstract List<Object> getFigures();

    private List<DoubleMetricValue> series(MetricEnum metric) {
      List<DoubleMetricValue> values = metrics.get(metric);
      return values == null ? Collections.<DoubleMetricValue>emptyList() : values;
    }

    /** The latest value of a metric, or null. */
    protected Double latest(MetricEnum metric) {
      List<DoubleMetricValue> values = series(metric);
      return values.isEmpty() ? null : values.get(values.size() - 1).getValue();
    }

    /**
     * The change per second between the last two values of a metric; null with fewer than two
     * values, and for a counter also when it went down (it was reset).
     */
    protected Double ratePerSecond(MetricEnum metric, boolean counter) {
      List<DoubleMetricValue> values = series(metric);
      if (values.size() < 2) {
        return null;
      }
      DoubleMetricValue prev = values.get(values.size() - 2);
      DoubleMetricValue last = values.get(values.size() - 1);
      long dt = last.getTimestampSeconds() - prev.getTimestampSeconds();
      if (dt <= 0) {
        return null;
      }
      double delta = last.getValue() - prev.getValue();
      if (counter && delta < 0) {
        return null;
      }
      return delta / dt;
    }

    /**
     * The attempts that did not succeed (yet), from the latest values of two counters; null
     * unless both latest values were taken at the same time.
     */
    protected Double uncommitted(MetricEnum attempts, MetricEnum successes) {
      List<DoubleMetricValue> a = series(attempts);
      List<DoubleMetricValue> s = series(successes);
      if (a.isEmpty() || s.isEmpty()) {
        return null;
      }
      DoubleMetricValue lastA = a.get(a.size() - 1);
      DoubleMetricValue lastS = s.get(s.size() - 1);
      if (!lastA.getTimestampSeconds().equals(lastS.getTimestampSeconds())) {
        return null;
      }
      return lastA.getValue() - lastS.getValue();
    }
  }

  /** A channel: its fill, how fast it fills, and its put and take rates. */
  public static class ChannelSummary extends ComponentSummary {
    final Double channelCapacity;
    final Double channelSize;
    final Long channelSizePercent;
    final Double channelSizeDt;
    final Double minutesTillFull;
    final Double putSuccessDt;
    final Double putUncommitted;
    final Double takeSuccessDt;

    public ChannelSummary(DbRole role, String componentName,
        Map<MetricEnum, List<DoubleMetricValue>> metrics) {
      super(role, componentName, metrics);
      channelCapacity = latest(MetricEnum.CHANNEL_CAPACITY);
      channelSize = latest(MetricEnum.CHANNEL_SIZE);
      channelSizePercent = channelCapacity != null && channelSize != null && channelCapacity > 0
          ? Math.round(channelSize * 100 / channelCapacity) : null;
      channelSizeDt = ratePerSecond(MetricEnum.CHANNEL_SIZE, false);
      minutesTillFull = channelSizeDt != null && channelSizeDt > 0 && channelCapacity != null
          && channelSize != null
          ? (channelCapacity - channelSize) / channelSizeDt / 60 : null;
      putSuccessDt = ratePerSecond(MetricEnum.EVENT_PUT_SUCCESS_COUNT, true);
      putUncommitted = uncommitted(MetricEnum.EVENT_PUT_ATTEMPT_COUNT,
          MetricEnum.EVENT_PUT_SUCCESS_COUNT);
      takeSuccessDt = ratePerSecond(MetricEnum.EVENT_TAKE_SUCCESS_COUNT, true);
    }

    @Override
    protected List<Object> getFigures() {
      return Lists.<Object>newArrayList(channelCapacity, channelSize, channelSizePercent,
          channelSizeDt, minutesTillFull, putSuccessDt, putUncommitted, takeSuccessDt);
    }
  }

  /** A sink: how fast it drains events, and its failed connections. */
  public static class SinkSummary extends ComponentSummary {
    final Double eventDrainSuccessDt;
    final Double eventDrainUncommitted;
    final Double connectionFailedCount;

    public SinkSummary(DbRole role, String componentName,
        Map<MetricEnum, List<DoubleMetricValue>> metrics) {
      super(role, componentName, metrics);
      eventDrainSuccessDt = ratePerSecond(MetricEnum.EVENT_DRAIN_SUCCESS_COUNT, true);
      eventDrainUncommitted = uncommitted(MetricEnum.EVENT_DRAIN_ATTEMPT_COUNT,
          MetricEnum.EVENT_DRAIN_SUCCESS_COUNT);
      connectionFailedCount = latest(MetricEnum.CONNECTION_FAILED_COUNT);
    }

    @Override
    protected List<Object> getFigures() {
      return Lists.<Object>newArrayList(eventDrainSuccessDt, eventDrainUncommitted,
          connectionFailedCount);
    }
  }

  /** A source: how fast it accepts events, and the received ones not accepted. */
  public static class SourceSummary extends ComponentSummary {
    final Double eventAcceptedDt;
    final Double eventReceiveUncommitted;

    public SourceSummary(DbRole role, String componentName,
        Map<MetricEnum, List<DoubleMetricValue>> metrics) {
      super(role, componentName, metrics);
      eventAcceptedDt = ratePerSecond(MetricEnum.EVENT_ACCEPTED_COUNT, true);
      eventReceiveUncommitted = uncommitted(MetricEnum.EVENT_RECEIVED_COUNT,
          MetricEnum.EVENT_ACCEPTED_COUNT);
    }

    @Override
    protected List<Object> getFigures() {
      return Lists.<Object>newArrayList(eventAcceptedDt, eventReceiveUncommitted);
    }
  }
}
