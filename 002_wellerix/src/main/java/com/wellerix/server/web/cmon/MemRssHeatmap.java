/*
 * Shows a subject's resident memory (MEM_RSS) on a heatmap whose scale steps in powers of 1024,
 * from bytes up to PiB.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;

public class MemRssHeatmap extends SingleMetricHeatmap {

  public MemRssHeatmap(String chartId, String subjectType) {
    super(chartId, MetricEnum.MEM_RSS, subjectType);
  }

  @Override
  public String getScale() {
    return "(1)(1024)(1024)(1024)(1024)(1024)|(B)(KiB)(MiB)(GiB)(TiB)(PiB)";
  }
}
