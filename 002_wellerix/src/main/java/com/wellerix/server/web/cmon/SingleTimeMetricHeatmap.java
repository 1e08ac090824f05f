/*
 * Heatmap of one duration metric given in milliseconds, shown with two decimals on a scale of ms,
 * s, min, hour and day (factors 1000, 60, 60, 24), with cell text from Humanize.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.server.web.common.Humanize;

import org.joda.time.Duration;

/**
 * Single time metric heatmap.
 */
public class SingleTimeMetricHeatmap extends SingleMetricHeatmap {
  public SingleTimeMetricHeatmap(final String chartId,
                                 final MetricEnum metric,
                                 final String subjectType) {
    super(chartId, metric, subjectType);
  }

  @Override
  public int getNumDecimals() {
    return 2;
  }

  @Override
  public String getScale() {
    return "(1)(1000)(60)(60)(24)|(ms)(s)(min)( hour)( day)";
  }

  @Override
  public String getValueAsString(final Double value) {
    // Joda's Duration takes milliseconds, so 90000.0 becomes a 90-second duration; longValue drops
    // any fraction of a millisecond.
    return Humanize.humanizeDurationVeryAccurately(new Duration(value.longValue()));
  }
}
