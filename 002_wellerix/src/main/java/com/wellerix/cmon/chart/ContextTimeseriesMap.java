/*
 * Groups fetched time series by context, keeping for each context a list of metric series plus a
 * map from metric id to descriptor. The whole-context adds wrap the caller's list and map directly
 * and reject a context that is already present. The single-metric add builds a fresh linked list
 * and hash map on first use and appends on later calls. Callers read the result through entrySet.
 */
package com.wellerix.cmon.chart;

import com.wellerix.cmon.Context;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class wraps a map of context to time series data retrieved from firehose.
 */
public class ContextTimeseriesMap {


  /**
   * Holds references to the given list and map rather than copies, and the getters return those
   * same live collections.
   */
  public static class ContextChartData {
    private final List<SingleMetricData> timeSeriesData;
    private final Map<Integer, ChartMetricDescriptor> metricsMetadata;

    /**
     * Private, so instances are created only by the outer class; null collections are rejected.
     */
    private ContextChartData(List<SingleMetricData> timeSeriesData,
                             Map<Integer, ChartMetricDescriptor> metricsMetadata) {
      Preconditions.checkNotNull(timeSeriesData);
      Preconditions.checkNotNull(metricsMetadata);
      this.timeSeriesData = timeSeriesData;
      this.metricsMetadata = metricsMetadata;
    }

    /**
     * A descriptor whose metric id is already present replaces the old one, but the series list
     * keeps both entries.
     */
    private void addSingleMetricData(SingleMetricData data, ChartMetricDescriptor descriptor) {
      timeSeriesData.add(data);
      metricsMetadata.put(descriptor.getMetricId(), descriptor);
    }

    public List<SingleMetricData> getTimeSeries() {
      return timeSeriesData;
    }

    public Map<Integer, ChartMetricDescriptor> getMetricsMetadata() {
      return metricsMetadata;
    }
  }

  /**
   * Keyed by Context, so lookups depend on its equals and hashCode; iteration order is
   * unspecified.
   */
  private Map<Context, ContextChartData> contextTimeseriesMap = new HashMap<Context, ContextChartData>();

  /**
   * Iterate over contexts and their information.
   */
  public Set<Map.Entry<Context, ContextChartData>> entrySet() {
    return contextTimeseriesMap.entrySet();
  }

  /**
   * Add time series data for a context.
   */
  public void addTimeSeriesDataForContext(Context ctx, AvroTimeSeries2ResponseElement timeSeries,
                                          Map<Integer, ChartMetricDescriptor> metricsMetadata) {
    addTimeSeriesDataForContext(ctx, timeSeries.getData(), metricsMetadata);
  }

  /**
   * Add time series data for a context.
   */
  public void addTimeSeriesDataForContext(Context ctx, List<SingleMetricData> timeSeriesData,
                                          Map<Integer, ChartMetricDescriptor> metricsMetadata) {
    // A duplicate context throws IllegalArgumentException, including one first created by the
    // single-metric add.
    Preconditions.checkArgument(null == contextTimeseriesMap.get(ctx));
    ContextChartData ctxData = new ContextChartData(timeSeriesData, metricsMetadata);
    contextTimeseriesMap.put(ctx, ctxData);
  }

  /**
   * Add the  time series data of a  metric for  a context.
   */
  public void addTimeSeriesDataForContext(Context ctx, SingleMetricData singleTimeSeriesData,
                                          ChartMetricDescriptor metricDescriptor) {
    // Example: adding metric 1 and then metric 2 for context A gives one entry with two series and
    // metadata keys 1 and 2.
    ContextChartData ctxData = contextTimeseriesMap.get(ctx);
    if (null == ctxData) {
      List<SingleMetricData> timeSeriesData = Lists.newLinkedList();
      Map<Integer, ChartMetricDescriptor> metricsMetadata = Maps.newHashMap();
      metricsMetadata.put(metricDescriptor.getMetricId(), metricDescriptor);
      timeSeriesData.add(singleTimeSeriesData);

      ctxData = new ContextChartData(timeSeriesData, metricsMetadata);
      contextTimeseriesMap.put(ctx, ctxData);
    } else {
      ctxData.addSingleMetricData(singleTimeSeriesData, metricDescriptor);
    }
  }
}
