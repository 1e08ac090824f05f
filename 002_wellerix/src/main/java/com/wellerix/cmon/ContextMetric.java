package com.wellerix.cmon;

import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.google.common.base.MoreObjects;

/**
 * Represents a metric associated with a specific context for displays in charts.
 *
 */
public class ContextMetric {
  private final Context ctx;
  private final ChartMetricDescriptor metric;

  /**
   * Constructs a ContextMetric object. Nulls are not allowed.
   *
   * @param ctx The context in which the metric is displayed
   * @param metric The descriptor of the metric to be displayed
   * @throws NullPointerException
   * @throws IncompatibleMetricException if the metric does not support the context type
   */
  public ContextMetric(Context ctx, ChartMetricDescriptor metric) {
    // Ensure compatibility between metric and context
    String ctxType = ctx.getType().toString().toUpperCase();
    // A null ctx or metric throws NullPointerException here, before the schema lookup.
    MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfo(metric.getMetricId());
    if(!metricInfo.hasContext(ctxType)) {
      throw new IncompatibleMetricException("Metric " + metricInfo.getName() + " is incompatible"
          + " with context type " + ctx.getType().toString());
    }

    this.ctx = ctx;
    this.metric = metric;
  }

  public Context getContext() {
    return ctx;
  }

  public ChartMetricDescriptor getMetric() {
    return metric;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("context", ctx)
        .add("metric", metric)
        .toString();
  }
}
