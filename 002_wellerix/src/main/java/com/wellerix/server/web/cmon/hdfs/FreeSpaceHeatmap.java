/*
 * Computes free DataNode disk space for a heatmap from three capacity metrics, either as percent
 * free or as absolute bytes, depending on a flag fixed at construction. getMetrics declares the
 * three metrics that getValue reads from each time-series element. The same flag chooses the scale
 * string, the text formatting and the decimal count, so all of them agree.
 */
package com.wellerix.server.web.cmon.hdfs;

import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.server.web.cmon.AbstractRangeHeatmapDescriptor;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Free space for HDFS. Metric values are DN-based
 */
public class FreeSpaceHeatmap extends AbstractRangeHeatmapDescriptor
{
  /**
   * Constructor
   *
   * @param chartId heatmap chart id
   * @param chartTitleKey heatmap title key
   * @param percentage true for relative percentage based heatmap, false
   *   for absolute numbers.
   */
  public FreeSpaceHeatmap(String chartId, String chartTitleKey, boolean percentage)
  {
    super(chartId, chartTitleKey, HdfsServiceHandler.RoleNames.DATANODE.toString());
    this.percentage = percentage;
  }

  @Override
  public Set<MetricEnum> getMetrics()
  {
    return metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement ts)
  {
    double capacity = getDoubleFromResponseElement(
        ts, MetricEnum.DFS_CAPACITY);
    double hdfsUsed = getDoubleFromResponseElement(
        ts, MetricEnum.DFS_CAPACITY_USED);
    double nonHdfsUsed = getDoubleFromResponseElement(
        ts, MetricEnum.DFS_CAPACITY_USED_NON_HDFS);

    if (Double.isNaN(capacity) ||
        Double.isNaN(hdfsUsed) ||
        Double.isNaN(nonHdfsUsed))
      return Double.NaN;

    // Non-HDFS usage is added in, so free space is capacity minus all usage; with capacity 1000,
    // HDFS use 600 and other use 150, used becomes 750.
    hdfsUsed += nonHdfsUsed;

    // Usage above capacity yields NaN rather than a negative free value.
    if (hdfsUsed > capacity)
      return Double.NaN;

    // With the numbers above, percent mode gives 100 * (1 - 750/1000) = 25 and absolute mode gives
    // 250; zero capacity with zero use returns 0 instead of dividing by zero.
    if (percentage)
    {
      // Value is in percent free so start from 100
      return capacity == 0 ? 0 : 100d * (1d - (hdfsUsed / capacity));
    }
    else
    {
      return capacity - hdfsUsed;
    }
  }

  @Override
  public boolean isPercentage()
  {
    return percentage;
  }

  @Override
  public String getScale()
  {
    // Absolute mode steps by 1024 per unit, from bytes up to PiB.
    return percentage ? "(1)|(%)" :
        "(1)(1024)(1024)(1024)(1024)(1024)|" +
            "(B)(KiB)(MiB)(GiB)(TiB)(PiB)";
  }

  @Override
  public String getValueAsString(Double value)
  {
    if (Double.isNaN(value))
      return super.getValueAsString(value);

    return percentage ?
        Humanize.humanizePercentage(value) :
        Humanize.humanizeBytes(value.longValue());
  }

  @Override
  public int getNumDecimals()
  {
    return percentage ? 2 : 1;
  }

  private final boolean percentage;
  /**
   * Kept in step with the three metrics that getValue reads.
   */
  private final ImmutableSet<MetricEnum> metrics = ImmutableSet.of(
      MetricEnum.DFS_CAPACITY,
      MetricEnum.DFS_CAPACITY_USED,
      MetricEnum.DFS_CAPACITY_USED_NON_HDFS);

}
