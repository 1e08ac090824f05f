/*
 * Bundles a context type, a metric's schema info and a chart metric descriptor with a chart id and
 * display title, for a client to build a chart from. The convenience constructors all funnel into
 * the five-argument one, which rejects nulls and any metric that does not apply to the context.
 * The int form resolves the metric through the current schema. The MetricInfo form derives the id
 * and the localized title. Units and scale are read through the descriptor.
 */
package com.wellerix.cmon.chart;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * Information from which a client can construct a chart and stream data into it
 */
public class ChartDescriptor {

  private final String chartId;
  private final String chartTitle;
  private final ContextType contextType;
  private final MetricInfo metricInfo;
  private final ChartMetricDescriptor metricDescriptor;

  public ChartDescriptor(ContextType contextType, int metricId, ChartMetricDescriptor derivativeInfo) {
    // The metric is looked up in whatever schema is current at construction time. A null lookup
    // result fails when the next constructor derives the chart id, because this(...) arguments are
    // evaluated before the null checks run.
    this(contextType, MetricSchema.getCurrentSchema().getMetricInfo(metricId), derivativeInfo);
  }

  public ChartDescriptor(ContextType contextType, MetricInfo minfo, ChartMetricDescriptor derivativeInfo) {
    // The id joins the context name and metric id with an underscore, so context HOST and metric
    // id 42 give "HOST_42".
    this(contextType,
        minfo,
        derivativeInfo,
        contextType.toString() + "_" + minfo.getId(),
        I18n.t(minfo.getNameI18NDetails()));
  }

  /**
   * The descriptor is built for the same metric with no derivative, so its scale stays at its
   * default of 1.0.
   */
  public ChartDescriptor(ContextType contextType, MetricEnum metric) {
    this(contextType,
        metric.getUniqueMetricId(),
        new ChartMetricDescriptor(metric.getUniqueMetricId(), ChartMetricDescriptor.DerivativeType.NONE));
  }

  public ChartDescriptor(ContextType contextType,
      MetricInfo minfo,
      ChartMetricDescriptor derivativeInfo,
      String chartId,
      String chartTitle) {
    Preconditions.checkNotNull(contextType);
    Preconditions.checkNotNull(minfo);
    Preconditions.checkNotNull(derivativeInfo);
    Preconditions.checkNotNull(chartId);
    Preconditions.checkNotNull(chartTitle);
    // An IllegalArgumentException is thrown when the metric info lists no context matching the
    // context type's string form. The message names both values.
    Preconditions.checkArgument(minfo.hasContext(contextType.toString()),
        "%s does not apply to context %s",
        minfo,
        contextType);

    this.contextType = contextType;
    this.metricInfo = minfo;
    this.metricDescriptor = derivativeInfo;
    this.chartId = chartId;
    this.chartTitle = chartTitle;
  }

  /**
   * A per-page unique id for this chart. Other charts may exist with the same or overlapping metric
   * descriptors, but their chart ids will differ.
   * 
   * @return this chart's id
   */
  public String getChartId() {
    return chartId;
  }

  /**
   * Human readable title for this chart
   * 
   * @return A string suitable for presentation to the user as this chart's title.
   */
  public String getChartTitle() {
    return chartTitle;
  }

  public ContextType getContextType() {
    return contextType;
  }

  public MetricInfo getMetricInfo() {
    return metricInfo;
  }

  public ChartMetricDescriptor.DerivativeType getDerivativeType() {
    return metricDescriptor.getDerivativeType();
  }

  /**
   * The descriptor's own getUnits already falls back to the schema entry for its metric id. This
   * metric info is consulted only when that still yields null.
   */
  public String getUnits() {
    String units = metricDescriptor.getUnits();
    if (units == null) {
      units = metricInfo.getUnitsString();
    }
    return units;
  }

  /**
   * This is 1.0 unless the descriptor's scale was changed.
   */
  public double getScale() {
    return metricDescriptor.getDerivativeScale();
  }

  /**
   * Two descriptors are equal only when all five fields match, with the metric descriptor compared
   * through its own equals.
   */
  @SuppressWarnings("RedundantIfStatement")
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    ChartDescriptor that = (ChartDescriptor) o;

    if (!chartId.equals(that.chartId))
      return false;
    if (!chartTitle.equals(that.chartTitle))
      return false;
    if (contextType != that.contextType)
      return false;
    if (!metricDescriptor.equals(that.metricDescriptor))
      return false;
    if (!metricInfo.equals(that.metricInfo))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same five fields that equals compares, so equal descriptors hash alike.
    int result = contextType.hashCode();
    result = 31 * result + metricInfo.hashCode();
    result = 31 * result + chartId.hashCode();
    result = 31 * result + chartTitle.hashCode();
    result = 31 * result + metricDescriptor.hashCode();
    return result;
  }
}
