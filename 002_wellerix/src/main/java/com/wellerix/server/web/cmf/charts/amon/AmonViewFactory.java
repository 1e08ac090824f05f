/*
 * Turns a chart model's selected chart ids into a View that holds one plot per chart. For each
 * chart, the factory fills a fresh AmonJsonQuery with either the service name and cluster metric
 * ids, or one activity id and activity metric ids. getPlot then titles the plot from a static
 * chart-id-to-name-resource map and stores the query serialized as JSON.
 */
package com.wellerix.server.web.cmf.charts.amon;

import com.wellerix.cmon.chart.ChartDescriptor;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewPlot;
import com.wellerix.server.web.cmon.ContextChartModel;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class AmonViewFactory {

  /**
   * Built once at class load from both group maps; Guava's builder throws on a repeated key, so a
   * chart id present in both maps would fail class initialization.
   */
  private static ImmutableMap<String, String> CHART_ID_TO_RESOURCE_ID = generateChartIdToResourceId();

  private static ImmutableMap<String, String> generateChartIdToResourceId() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    addToMap(builder, ContextChartModel.GROUPS_FOR_BOTH);
    addToMap(builder, ContextChartModel.GROUPS_FOR_ACTIVITIES);
    return builder.build();
  }

  private static void addToMap(ImmutableMap.Builder<String, String> builder, Map<String, List<MetricBuddyGroup>> input) {
    for (Map.Entry<String, List<MetricBuddyGroup>> entry : input.entrySet()) {
      for (MetricBuddyGroup g : entry.getValue()) {
        builder.put(g.getChartId(), g.getNameResourceId());
      }
    }
  }

  public View getClusterView(ContextChartModel chartModel) {
    Preconditions.checkNotNull(chartModel.getService().getName());

    View view = View.create();

    // A new query per chart keeps metric ids from one chart out of the next; plots follow the
    // order of the selected ids.
    for (String chartId : chartModel.getSelectedChartIds()) {
      AmonJsonQuery amonJsonQuery = new AmonJsonQuery();

      amonJsonQuery.serviceName = chartModel.getService().getName();

      for (ChartDescriptor cd : chartModel.getChartDescriptors(chartId)) {
        // Only cluster-context descriptors count here, so a chart that mixes cluster and activity
        // metrics contributes just its cluster metric ids.
        if (cd.getContextType() == ContextType.CLUSTER) {
          amonJsonQuery.clusterMetricIds.add(cd.getMetricInfo().getId());
        }
      }

      view.getViewPlots().add(ViewPlot.create(getPlot(chartId, amonJsonQuery)));
    }

    return view;
  }

  public View getActivityView(ContextChartModel chartModel, String activityId) {
    Preconditions.checkNotNull(activityId);

    View view = View.create();

    for (String chartId : chartModel.getSelectedChartIds()) {
      AmonJsonQuery amonJsonQuery = new AmonJsonQuery();

      amonJsonQuery.activityIds.add(activityId);

      for (ChartDescriptor cd : chartModel.getChartDescriptors(chartId)) {
        // Mirrors the cluster filter, keeping only activity-context metric ids for the single
        // requested activity.
        if (cd.getContextType() == ContextType.ACTIVITY) {
          amonJsonQuery.activityMetricIds.add(cd.getMetricInfo().getId());
        }
      }

      view.getViewPlots().add(ViewPlot.create(getPlot(chartId, amonJsonQuery)));
    }

    return view;
  }

  private Plot getPlot(String chartId, AmonJsonQuery amonJsonQuery) {
    Plot plot = new Plot();
    plot.setTitle(I18n.t(CHART_ID_TO_RESOURCE_ID.get(chartId)));
    plot.setFacetting("__single_plot__");
    // The query travels as a JSON string in the plot, not as an object.
    plot.setTsquery(JsonUtil.valueAsString(amonJsonQuery));
    return plot;
  }
}
