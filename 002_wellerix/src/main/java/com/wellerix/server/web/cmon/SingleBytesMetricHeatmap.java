/*
 * Heatmap of one byte-valued metric: values show with one decimal, the scale runs from B up to PiB
 * in steps of 1024, and cell text comes from Humanize.humanizeBytes.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.server.web.common.Humanize;

/**
 * Single bytes metric heatmap.
 */
public class SingleBytesMetricHeatmap extends SingleMetricHeatmap {
  public SingleBytesMetricHeatmap(final String chartId,
                                  final MetricEnum metric,
                                  final String subjectType) {
    super(chartId, metric, subjectType);
  }

  @Override
  public int getNumDecimals() {
    return 1;
  }

  @Override
  public String getScale() {
    return "(1)(1024)(1024)(1024)(1024)(1024)|(B)(KiB)(MiB)(GiB)(TiB)(PiB)";
  }

  @Override
  public String getValueAsString(final Double value) {
    // longValue drops any fraction, so 1536.9 is formatted as 1536 bytes; a null value fails when
    // it is unboxed.
    return Humanize.humanizeBytes(value.longValue());
  }
}
