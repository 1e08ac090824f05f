/*
 * Describes metrics drawn together on one chart, titled from a message resource id and identified
 * by a chart id derived from that id. For a given context or context type, each member is looked
 * up in the CMON schema; members whose metric supports that context become chart descriptors, and
 * the others are skipped with a warning. When includeContextId is set, the title is formatted with
 * the context's pretty id, and the chart id gets a suffix from the context id, so each context
 * gets its own chart. Equality and hashing use only the resource id and the members.
 */
package com.wellerix.cmon.chart;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A group of metrics that should be graphed together.
 */
public class MetricBuddyGroup {
  private final String nameResourceId;
  private final boolean includeContextId; // whether to add context id when
                                          // generating time series chart
                                          // descriptors
  private final ImmutableSet<ChartMetricDescriptor> members;
  /**
   * Set once from genChartId during construction, so an override of genChartId decides it.
   */
  private final String chartId;

  private static final Logger LOG = LoggerFactory.getLogger(MetricBuddyGroup.class);
  private static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Plain metrics are wrapped as descriptors with DerivativeType.NONE, and includeContextId is
   * false.
   */
  public MetricBuddyGroup(String nameResourceId, MetricEnum... metrics) {
    this(nameResourceId, false, metrics);
  }

  public MetricBuddyGroup(String nameResourceId, ChartMetricDescriptor... metricDescs) {
    this(nameResourceId, false, metricDescs);
  }

  public MetricBuddyGroup(String nameResourceId, boolean includeContextId,
      ChartMetricDescriptor... metricDescs) {
    this.nameResourceId = nameResourceId;
    this.includeContextId = includeContextId;
    // ImmutableSet.copyOf drops descriptors equal to an earlier one and keeps first-seen order,
    // which later fixes the order of the generated descriptors.
    this.members = ImmutableSet.copyOf(metricDescs);
    this.chartId = genChartId();
  }

  public MetricBuddyGroup(String nameResourceId, boolean includeContextId, MetricEnum... metrics) {
    ChartMetricDescriptor[] metricDescs = new ChartMetricDescriptor[metrics.length];
    for (int i = 0; i < metrics.length; i++) {
      metricDescs[i] = new ChartMetricDescriptor(metrics[i],
          ChartMetricDescriptor.DerivativeType.NONE);
    }
    this.nameResourceId = nameResourceId;
    this.includeContextId = includeContextId;
    this.members = ImmutableSet.copyOf(metricDescs);
    this.chartId = genChartId();
  }

  public String getNameResourceId() {
    return nameResourceId;
  }

  public String getChartId() {
    return chartId;
  }

  public List<TimeSeriesChartDescriptor> getTimeSeriesChartDescriptors(Context context) {
    ArrayList<TimeSeriesChartDescriptor> res = new ArrayList<TimeSeriesChartDescriptor>(
        this.members.size());
    // The id and the title are computed once and shared by every descriptor, which is what puts
    // the members on the same chart.
    String id = getTimeSeriesChartDescriptorId(context);
    String chartTitle = getChartTitle(context);
    for (ChartMetricDescriptor metricDesc : members) {
      MetricInfo minfo = CMONSchema.getSingleton().getMetricInfo(metricDesc.getMetricId());
      // Members whose metric lacks this context type are left out, so the result can be shorter
      // than members or empty.
      if (minfo.hasContext(context.getType().toString())) {
        res.add(new TimeSeriesChartDescriptor(context, minfo, metricDesc, id, chartTitle));
      } else {
        THROTTLING_LOGGER.warn("{} does not have context {}", minfo, context.getType().toString());
      }
    }

    return res;
  }

  public String getChartTitle(Context context) {
    // With includeContextId, the pretty id is passed as the message's argument; otherwise the
    // message is resolved with no argument.
    return includeContextId ? I18n.t(nameResourceId, context.getPrettyId()) :
        I18n.t(nameResourceId);
  }

  @VisibleForTesting
  protected String getTimeSeriesChartDescriptorId(Context context) {
    if (!includeContextId) {
      return chartId;
    }

    String contextId = context.getId();
    // The limit of 2 splits only at the first ':', so any later ':' stays in the suffix and
    // becomes '_'.
    String[] objectAndSubcontext = contextId.split(":", 2);

    String suffix;
    if (objectAndSubcontext.length == 2) {
      // Keep only the part after the first ':' and make it a valid
      // identifier.
      suffix = objectAndSubcontext[1].replaceAll("\\W", "_");
    } else {
      // With no ':', the whole context id is cleaned; every character that is not a letter, a
      // digit or '_' becomes '_'.
      suffix = contextId.replaceAll("\\W", "_");
    }


    return chartId + "_" + suffix;
  }

  public List<ChartDescriptor> getChartDescriptors(ContextType contextType) {
    List<ChartDescriptor> res = new ArrayList<ChartDescriptor>(
        this.members.size());
    // Unlike the context-based variant, the title never takes a context id, and every descriptor
    // uses the plain chartId.
    String chartTitle = I18n.t(nameResourceId);
    for (ChartMetricDescriptor metricDesc : members) {
      MetricInfo minfo = CMONSchema.getSingleton().getMetricInfo(metricDesc.getMetricId());
      if (minfo.hasContext(contextType.toString())) {
        res.add(new ChartDescriptor(contextType, minfo, metricDesc, chartId, chartTitle));
      } else {
        THROTTLING_LOGGER.warn("{}: context mismatch for {}", this, minfo);
      }
    }

    return res;
  }

  public List<MetricEnum> getRequiredMetrics() {
    // One entry per member in set order; there is no de-duplication, so two descriptors can yield
    // the same metric.
    List<MetricEnum> requiredMetrics = Lists.newArrayListWithCapacity(members.size());
    for (ChartMetricDescriptor metricDesc : members) {
      MetricEnum metric =
          CMONSchema.getSingleton().getMetricInfo(metricDesc.getMetricId()).getMetricEnum();
      requiredMetrics.add(metric);
    }

    return requiredMetrics;
  }

  protected String genChartId() {
    // For example, "chart.cpu-usage" becomes "chart_cpu_usage".
    return nameResourceId.replaceAll("\\W", "_");
  }

  public ImmutableSet<ChartMetricDescriptor> getChartMetricDescriptors() {
    return members;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("name resource", nameResourceId)
        .add("members", members.toArray()).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact classes are compared, so a subclass instance is never equal to a base instance.
    if (o == null || !getClass().equals(o.getClass())) {
      return false;
    }

    MetricBuddyGroup that = (MetricBuddyGroup) o;

    // includeContextId and chartId are not compared, so groups differing only in includeContextId
    // are equal.
    return members.equals(that.members) && nameResourceId.equals(that.nameResourceId);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields that equals compares, so equal groups hash alike.
    int result = nameResourceId.hashCode();
    result = 31 * result + members.hashCode();
    return result;
  }
}
