/*
 * Describes a heatmap for the HDFS NameNode role, built on the master role status metric, that
 * colours each cell by the NameNode's high-availability state. The constructor fixes a five-entry
 * legend pairing each state with a heatmap state key, and getLegend returns that list.
 * getValueAsString translates a cell's number into the label of the matching state.
 */
package com.wellerix.server.web.cmon.hdfs;

import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.server.web.cmon.AbstractStateHeatmapDescriptor;
import com.wellerix.server.web.cmon.SingleMetricHeatmap;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

public class NameNodeHAStateHeatmap extends SingleMetricHeatmap
{
  public NameNodeHAStateHeatmap(String chartId)
  {
    super(chartId, MetricEnum.MASTER_ROLE_STATUS,
            HdfsServiceHandler.RoleNames.NAMENODE.toString());

    // Entries are listed in add order: unknown, active, initializing, standby, not running;
    // initializing is shown with the concerning key.
    ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder =
        ImmutableList.builder();

    add(builder, NameNodeHAState.UNKNOWN,
        AbstractStateHeatmapDescriptor.HeatmapState.Unknown.getKey());
    add(builder, NameNodeHAState.ACTIVE,
        AbstractStateHeatmapDescriptor.HeatmapState.Good.getKey());
    add(builder, NameNodeHAState.INITIALIZING,
        AbstractStateHeatmapDescriptor.HeatmapState.Concerning.getKey());
    add(builder, NameNodeHAState.STANDBY,
        AbstractStateHeatmapDescriptor.HeatmapState.Standby.getKey());
    add(builder, NameNodeHAState.NOT_RUNNING,
        AbstractStateHeatmapDescriptor.HeatmapState.Disabled.getKey());

    legend = builder.build();
  }

  private static void add(ImmutableList.Builder<AbstractStateHeatmapDescriptor.LegendItem> builder,
                          NameNodeHAState status, String color)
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
    // The value is truncated to an int before lookup, so a NaN cell is looked up as 0.
    NameNodeHAState status =
        NameNodeHAState.safeFromInt(value.intValue());
    return I18n.t(status.resourceId);
  }
}
