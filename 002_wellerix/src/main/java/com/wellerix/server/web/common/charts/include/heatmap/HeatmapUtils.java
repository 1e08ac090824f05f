package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.chart.HeatmapDataFetcher;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.charts.include.HeatmapPoint;
import com.wellerix.server.web.kaiser.HealthTestVisualizerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Static helpers that fetch heatmap points for hosts or roles and flag the selected one; the
 * private constructor blocks instantiation.
 */
public class HeatmapUtils {

  private HeatmapUtils() {
  }

  /**
   * Extracts from {@link HealthTestVisualizerFactory#getHeatmapChartDescriptors} only the charts
   * that match the given chartId, as long as they also match the given health test name.
   *
   * @param cmfEM db access
   * @param healthTestVersion version to get the descriptors of
   * @param healthTestName that the charts in the returned set must match
   * @param chartId that the charts in the returned set must match
   * @return the matching chart descriptors, or an empty list if there is no registered
   *         visualizer for this health test
   */
  public static List<HeatmapDescriptor> getChartDescriptors(
      CmfEntityManager cmfEM, long healthTestVersion, String healthTestName, String chartId) {
    // A null descriptor list from the factory gives an empty, mutable result rather than null.
    List<HeatmapDescriptor> res = Lists.newLinkedList();
    ImmutableList<HeatmapDescriptor> descriptors =
        HealthTestVisualizerFactory.getHeatmapChartDescriptors(
            cmfEM, healthTestName, healthTestVersion);
    if (descriptors == null) {
      return res;
    }
    for (HeatmapDescriptor d : descriptors) {
      // Compares with equals on the descriptor's id, so a descriptor with a null chartId throws
      // here; a null chartId argument simply matches nothing.
      if (d.getChartId().equals(chartId)) {
        res.add(d);
      }
    }
    return res;
  }

  /**
   * Gets the heatmap data for the given hosts, marking the selected host.
   */
  public static List<HeatmapPoint> getHostsHeatmapData(
      MgmtServiceLocator mgmtServiceLocator,
      List<HeatmapDescriptor> chartDescriptors,
      List<DbHost> hosts, DbHost selectedHost,
      Instant instant) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(chartDescriptors);
    // Empty descriptor or host lists fail fast, because getData reads the first map value and
    // would otherwise hit an empty iterator.
    Preconditions.checkState(chartDescriptors.size() > 0);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkState(hosts.size() > 0);
    Preconditions.checkNotNull(instant);

    Map<HeatmapDescriptor, ? extends HeatmapPoint[]> dataByDescriptor;

    // When generation is switched on, points are produced inside a fixed 0 to 100 range and the
    // management service is never queried.
    if (Environment.getGenerateHeatmapData()) {
      double min = 0;
      double max = 100;
      dataByDescriptor = HeatmapDataFetcher.generateForHosts(
          min, max, hosts, chartDescriptors, instant);
    } else {
      // Host metrics are fetched at a 60 second period; the role fetch takes no period argument.
      int metricPeriodSeconds = 60;
      dataByDescriptor = HeatmapDataFetcher.fetchForHosts(
          mgmtServiceLocator, metricPeriodSeconds, hosts, chartDescriptors, instant);
    }

    return getData(dataByDescriptor, selectedHost);
  }

  /**
   * Gets the heatmap data for the given roles, marking the selected role.
   */
  public static List<HeatmapPoint> getRolesHeatmapData(
      MgmtServiceLocator mgmtServiceLocator,
      List<HeatmapDescriptor> chartDescriptors,
      List<DbRole> roles, DbRole selectedRole,
      Instant instant) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(chartDescriptors);
    Preconditions.checkState(chartDescriptors.size() > 0);
    Preconditions.checkNotNull(roles);
    Preconditions.checkState(roles.size() > 0);
    Preconditions.checkNotNull(instant);

    Map<HeatmapDescriptor, ? extends HeatmapPoint[]> dataByDescriptor;
    // Same generate-or-fetch switch as for hosts, using the same 0 to 100 range.
    if (Environment.getGenerateHeatmapData()) {
      double min = 0;
      double max = 100;
      dataByDescriptor = HeatmapDataFetcher.generateForRoles(
          min, max, roles, chartDescriptors, instant);
    } else {
      dataByDescriptor = HeatmapDataFetcher.fetchForRoles(
          mgmtServiceLocator, roles, chartDescriptors, instant);
    }

    return getData(dataByDescriptor, selectedRole);
  }

  /**
   * Only the first descriptor's points are used, so with several descriptors the result depends on
   * the map's iteration order. An empty map throws NoSuchElementException.
   */
  private static List<HeatmapPoint> getData(
      Map<HeatmapDescriptor, ? extends HeatmapPoint[]> chart2Data, Object selectedObj) {
    // assuming only one value / return the first
    HeatmapPoint[] dataPoints = chart2Data.values().iterator().next();
    return convertData(dataPoints, selectedObj);
  }

  @VisibleForTesting
  static List<HeatmapPoint> convertData(HeatmapPoint[] heatmapPoints, Object selectedObj) {
    int size = heatmapPoints.length;
    Preconditions.checkArgument(size > 0);
    List<HeatmapPoint> res = Lists.newArrayListWithCapacity(size);
    for (HeatmapPoint heatmapPoint : heatmapPoints) {
      // Every point is reassigned, which clears any selected flag left by an earlier call; a null
      // selectedObj is handed straight to isObjectSelect.
      heatmapPoint.setSelected(heatmapPoint.isObjectSelect(selectedObj));
      res.add(heatmapPoint);
    }
    return res;
  }
}
