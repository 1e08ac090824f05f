package com.wellerix.server.web.cmon;

import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.chart.ChartDescriptor;
import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.google.common.base.Preconditions;

/**
 * A chart of one metric over time for one context (a host, a disk, a role...): the chart
 * descriptor of the context's type, with the context itself, which the chart's JSON names.
 */
public class TimeSeriesChartDescriptor extends ChartDescriptor {
  private final Context context;

  public TimeSeriesChartDescriptor(Context context, MetricInfo minfo,
      ChartMetricDescriptor metricDescriptor, String chartId, String chartTitle) {
    super(Preconditions.checkNotNull(context).getType(), minfo, metricDescriptor, chartId,
        chartTitle);
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
