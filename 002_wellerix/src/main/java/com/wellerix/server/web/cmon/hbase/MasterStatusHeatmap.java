/*
 * Describes a heatmap over the master role status metric for the HBase master role, colouring each
 * cell by whether that master is active, a backup, not running or unknown. The constructor builds
 * the legend once from four pairs of status and state key. getLegend returns that list, and
 * getValueAsString maps a cell value back to the translated status label.
 */
package com.wellerix.server.web.cmon.hbase;

import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.server.web.cmon.AbstractStateHeatmapDescriptor;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

public class MasterStatusHeatmap extends SingleMetricHeatmap
{
  public MasterStatusHeatmap(String chartId)
  {
    super(chartId, MetricEnum.MASTER_ROLE_STATUS,
          HbaseServiceHandler.RoleNames.MASTER.toString());

    // The order of the add calls fixes the legend order: unknown first, then active, backup and
    // not running.
    ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder =
        ImmutableList.builder();

    add(builder, MasterRoleStatus.UNKNOWN,
        AbstractStateHeatmapDescriptor.HeatmapState.Unknown.getKey());
    add(builder, MasterRoleStatus.ACTIVE,
        AbstractStateHeatmapDescriptor.HeatmapState.Good.getKey());
    add(builder, MasterRoleStatus.BACKUP,
        AbstractStateHeatmapDescriptor.HeatmapState.Standby.getKey());
    add(builder, MasterRoleStatus.NOT_RUNNING,
        AbstractStateHeatmapDescriptor.HeatmapState.Disabled.getKey());

    legend = builder.build();
  }

  private static void add(ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder,
                          MasterRoleStatus status, String color)
  {
    // Each item reuses the enum's own value, so the legend and getValueAsString agree on which
    // number means which status.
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
    // intValue truncates toward zero, so 1.7 is looked up as 1.
    MasterRoleStatus status =
        MasterRoleStatus.safeFromInt(value.intValue());
    return I18n.t(status.resourceId);
  }
}
