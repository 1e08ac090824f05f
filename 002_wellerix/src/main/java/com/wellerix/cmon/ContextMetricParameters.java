/*
 * Mutable holder, filled through setters, for a context and a chart metric descriptor; it builds a
 * validated ContextMetric on demand.
 */
package com.wellerix.cmon;

import com.wellerix.cmon.chart.ChartMetricDescriptor;

/*
 * Represents the parameters for a context-metric combination, convertible to a ContextMetric.
 *
 */
public class ContextMetricParameters {
  ContextParameters context;
  ChartMetricDescriptor metricMetadata;

  /**
   * ContextMetric's constructor checks the metric against the context type and may throw
   * IncompatibleMetricException.
   */
  public ContextMetric toContextMetric() {
    return new ContextMetric(context.toContext(), metricMetadata);
  }

  public ContextParameters getContext() {
    return context;
  }

  public void setContext(ContextParameters context) {
    this.context = context;
  }

  public ChartMetricDescriptor getMetric() {
    return metricMetadata;
  }

  public void setMetric(ChartMetricDescriptor metric) {
    this.metricMetadata = metric;
  }
}
