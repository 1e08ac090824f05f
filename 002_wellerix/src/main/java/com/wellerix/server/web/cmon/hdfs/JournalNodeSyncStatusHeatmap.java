/*
 * Describes a heatmap over the JournalNode sync status metric, colouring each cell by whether that
 * JournalNode is in sync, out of sync, without an active NameNode, or unknown. Unlike the other
 * state heatmaps here, its legend uses literal colour names and a hex value instead of heatmap
 * state keys. getValueAsString maps a cell's number to the translated label of the matching
 * status.
 */
package com.wellerix.server.web.cmon.hdfs;

import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.server.web.cmon.AbstractStateHeatmapDescriptor;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

public class JournalNodeSyncStatusHeatmap extends SingleMetricHeatmap
{
  public JournalNodeSyncStatusHeatmap(String chartId)
  {
    super(chartId, MetricEnum.SYNC_STATUS,
          HdfsServiceHandler.RoleNames.JOURNALNODE.toString());

    ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder = ImmutableList.builder();

    // Legend order follows these calls, and each item takes the status's own value, so the legend
    // and the text lookup agree.
    add(builder, JournalNodeSyncStatus.UNKNOWN, "Purple");
    add(builder, JournalNodeSyncStatus.IN_SYNC, "Green");
    add(builder, JournalNodeSyncStatus.OUT_OF_SYNC, "Red");
    add(builder, JournalNodeSyncStatus.NO_ACTIVE_NAMENODE, "#CCCCCC");

    legend = builder.build();
  }

  private static void add(ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder,
                          JournalNodeSyncStatus status, String color)
  {
    builder.add(new AbstractStateHeatmapDescriptor.LegendItem(status.resourceId, status.value, color));
  }

  private final ImmutableList<AbstractStateHeatmapDescriptor.LegendItem> legend;

  @Override
  public ImmutableList<AbstractStateHeatmapDescriptor.LegendItem> getLegend()
  {
    return legend;
  }

  @Override
  public String getValueAsString(Double value)
  {
    JournalNodeSyncStatus status =
        JournalNodeSyncStatus.safeFromInt(value.intValue());
    return I18n.t(status.resourceId);
  }
}
