/*
 * Wraps a two-dimensional histogram from the nozzle service for display in a table, resolving its
 * X and Y metrics from the schema when constructed. Cell counts are indexed by column then row,
 * with one column per X bound and one row per Y bound; the label methods turn X bounds into
 * readable durations and Y bounds into one-decimal numbers, and getMaximumValue gives the largest
 * count for scaling.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.List;

import org.joda.time.Duration;

public class HeatmapModel {
  private final NozzleIPCWrapper.DisplayHeatMap heatMap;
  private final MetricInfo yMetric;
  private final MetricInfo xMetric;
  private final String id;

  private final static MetricSchema SCHEMA = CMONSchema.getSingleton();

  /**
   * Metric lookups happen once here so the getters below just return the stored info.
   */
  public HeatmapModel(NozzleIPCWrapper.DisplayHeatMap heatMap, String jobId) {
    this.heatMap = heatMap;
    this.yMetric = SCHEMA.getMetricInfo(heatMap.getYMetricId());
    this.xMetric = SCHEMA.getMetricInfo(heatMap.getXMetricId());
    this.id = jobId;
  }

  public List<List<Integer>> getHeatMap() {
    return heatMap.getHeatMap();
  }

  public List<Double> getXBounds() {
    return heatMap.getXBounds();
  }

  public List<Double> getYBounds() {
    return heatMap.getYBounds();
  }

  public MetricInfo getYMetric() {
    return yMetric;
  }

  public MetricInfo getXMetric() {
    return xMetric;
  }

  public String getId() {
    return id;
  }

  /**
   * Scans every cell as heatMap[column][row]; with no bounds the loop never runs and
   * Integer.MIN_VALUE comes back.
   */
  public int getMaximumValue() {
    int maximum = Integer.MIN_VALUE;

    int rows = getYBounds().size();
    int cols = getXBounds().size();
    for (int i = rows - 1; i >= 0; i--) {
      for (int j = 0; j < cols; j++) {
        int value = getHeatMap().get(j).get(i);
        if (value > maximum) {
          maximum = value;
        }
      }
    }
    return maximum;
  }

  public List<String> getColumnLabels() {
    List<Duration> durations = Lists.newArrayList();
    int cols = getXBounds().size();
    for (int j = 0; j < cols; j++) {
      // X bounds are read as milliseconds and rounded to whole values for Joda's Duration.
      durations.add(new Duration(Math.round(getXBounds().get(j))));
    }

    List<String> result = Lists.newArrayList();
    for (int j = 0; j < cols; j++) {
      result.add(Humanize.humanizeDuration(durations.get(j)));
    }

    // Equivalent-ish labels get a more precise label. We do this on each
    // equivalent X to avoid them all being labeled "short".
    for (int j = 1; j < cols; j++) {
      Duration d0 = durations.get(j - 1);
      Duration d1 = durations.get(j);
      if (Humanize.humanizeDuration(d0).equals(Humanize.humanizeDuration(d1))) {
        result.set(j - 1, Humanize.humanizeDurationVeryAccurately(d0));
        result.set(j, Humanize.humanizeDurationVeryAccurately(d1));
      }
    }

    return result;
  }

  public List<String> getRowLabels() {
    // The "0.0" pattern gives one decimal place, e.g. 3.14159 becomes "3.1".
    DecimalFormat twoPoints = new DecimalFormat("0.0");
    List<String> result = Lists.newArrayList();
    for (int i = 0; i < getYBounds().size(); i++) {
      String label = twoPoints.format(getYBounds().get(i));
      result.add(label);
    }
    return result;
  }

}
