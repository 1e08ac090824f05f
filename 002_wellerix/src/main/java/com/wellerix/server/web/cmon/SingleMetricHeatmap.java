/*
 * Heatmap descriptor driven by exactly one metric: every constructor chains down to the
 * four-argument form, which stores the metric and a one-element set of it, and getValue reads that
 * metric from each response element. The three-argument constructor takes the chart title from the
 * metric's i18n name details in the CMONSchema singleton, while the string form wraps a plain
 * title key. Subclasses supply legends and value formatting.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.enterprise.HumanizeBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Single metric heatmap.
 */
public class SingleMetricHeatmap extends AbstractStateHeatmapDescriptor {
  protected final MetricEnum metric;
  private final ImmutableSet<MetricEnum> metrics;

  public SingleMetricHeatmap(final String chartId,
                             final MetricEnum metric,
                             final String subjectType) {
    // The schema lookup by the metric's unique id happens once, at construction time.
    this(chartId,
        CMONSchema.getSingleton().getMetricInfo(metric.getUniqueMetricId()).getNameI18NDetails(),
        metric,
        subjectType);
  }

  public SingleMetricHeatmap(final String chartId,
                             final String chartTitleKey,
                             final MetricEnum metric,
                             final String subjectType) {
    this(chartId, new HumanizeBase.PreTranslatedResultAndArgs(chartTitleKey), metric, subjectType);
  }

  public SingleMetricHeatmap(final String chartId,
      final HumanizeBase.PreTranslatedResultAndArgs chartTitleKey,
      final MetricEnum metric,
      final String subjectType) {
    super(chartId, chartTitleKey, subjectType);
    this.metric = metric;
    // Built once here, so getMetrics returns the same immutable set on every call and callers
    // can't change it.
    this.metrics = ImmutableSet.of(metric);
  }

  @Override
  public Set<MetricEnum> getMetrics() {
    return metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement element) {
    return getDoubleFromResponseElement(element, metric);
  }

  @Override
  public ImmutableList<LegendItem> getLegend() {
    // No legend by default; subclasses such as RoleHostHealthHeatmap and
    // SlaveMasterConnectivityHeatmap override this with a fixed list.
    return null;
  }
}
