/*
 * Formats the DataNode block-total metric for a heatmap, shortening large counts with k, m and b
 * suffixes at steps of 1000, and exposes a matching scale string and one-decimal precision.
 */
package com.wellerix.server.web.cmon.hdfs;

import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;

/**
 * Display the number of blocks on DataNodes
 */
public class BlockCountHeatmap extends SingleMetricHeatmap
{

  public BlockCountHeatmap(String chartId)
  {
    super(chartId, MetricEnum.BLOCKS_TOTAL,
          HdfsServiceHandler.RoleNames.DATANODE.toString());
  }

  @Override
  public String getValueAsString(Double value)
  {
    // NaN is handed to the superclass so that its text for missing values is kept.
    if (Double.isNaN(value))
      return super.getValueAsString(value);

    double blockCount = value;

    if (blockCount < 1000)
    {
      if (blockCount == 1)
        return "1 block";

      // Counts below 1000 are truncated, so 999.9 prints as 999 blocks.
      return String.format("%d blocks", (int)blockCount);
    }

    // Each step divides by 1000 and tests again; for 1234567 the second step gives 1.234567,
    // printed as 1.2m blocks.
    blockCount = blockCount / 1000;

    if (blockCount < 1000)
      return String.format("%.1fk blocks", blockCount);

    blockCount = blockCount / 1000;

    if (blockCount < 1000)
      return String.format("%.1fm blocks", blockCount);

    blockCount = blockCount / 1000;

    return String.format("%.1fb blocks", blockCount);
  }

  @Override
  public String getScale()
  {
    return "(1)(1000)(1000)(1000)|( blocks)(k blocks)(m blocks)(b blocks)";
  }

  @Override
  public int getNumDecimals()
  {
    return 1;
  }
}
