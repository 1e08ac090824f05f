/*
 * Bundles what a page reads: query and chart models, metric context, table id and service id, plus
 * a table title and chart toggle that can be changed after construction. getParentId reads through
 * the query model's parameters. The static getMetricFilterJSON does not use any instance; it
 * gathers every column for a context and turns them into filter JSON.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.display.Column;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Contains various query models used to render a jobs/tasks page. */
public class ActivityPageModel {

  private final ContextQueryModel queryModel;
  private final ContextChartModel chartModel;
  private final String tableId;
  /**
   * tableRegionTitle stays null until setTableRegionTitle is called, and showCharts starts as
   * true.
   */
  private String tableRegionTitle;
  private boolean showCharts = true;
  private final CMONSchema.MetricContextEnum contextEnum;
  private final long serviceId;

  public long getServiceId() {
    return serviceId;
  }

  /** Set whether or not to show the charts region. */
  public void setShowCharts(boolean showCharts) {
    this.showCharts = showCharts;
  }

  /** Getter for whether or not to show the charts region. */
  public boolean isShowCharts() {
    return this.showCharts;
  }

  public String getTableRegionTitle() {
    return tableRegionTitle;
  }

  public void setTableRegionTitle(String tableRegionTitle) {
    this.tableRegionTitle = tableRegionTitle;
  }

  public String getTableId() {
    return tableId;
  }

  public ContextChartModel getChartModel() {
    return chartModel;
  }

  public CMONSchema.MetricContextEnum getContextEnum() {
    return contextEnum;
  }

  public ActivityPageModel(ContextQueryModel queryModel,
                           ContextChartModel chartModel,
                           CMONSchema.MetricContextEnum contextEnum,
                           String tableId,
                           long serviceId) {
    this.queryModel = queryModel;
    this.chartModel = chartModel;
    this.contextEnum = contextEnum;
    this.tableId = tableId;
    this.serviceId = serviceId;
  }

  public static String getMetricFilterJSON(CMONSchema.MetricContextEnum contextEnum) throws IOException {
    // Flattens the category map into one list, dropping the grouping. For example, {A:[Zeta],
    // B:[Alpha]} becomes [Zeta, Alpha] and then [Alpha, Zeta] after the sort. A column listed
    // under two categories appears twice.
    final Map<String, List<Column>> allColumnsByCategory = ContextTableModel.getAllColumns(contextEnum);
    final List<Column> allColumns = Lists.newArrayList();
    for(Map.Entry<String, List<Column>> entry : allColumnsByCategory.entrySet()) {
      allColumns.addAll(entry.getValue());
    }
    Collections.sort(allColumns, new COLUMN_DISPLAY_NAME_COMPARATOR());
    final String ret = new MetricFilterJSONGenerator().generateJSONFromColumns(allColumns);
    return ret;
  }

  /**
   * Orders columns by display name only. Columns with equal names compare as 0, and because
   * Collections.sort is stable they keep the order they had after flattening.
   */
  private static final class COLUMN_DISPLAY_NAME_COMPARATOR implements Comparator<Column>, Serializable {
    private static final long serialVersionUID = -3693858485034636996L;

    @Override
    public int compare(Column o1, Column o2) {
      return ComparisonChain.start()
          .compare(o1.getDisplayName(), o2.getDisplayName())
          .result();
    }
  }

  public ContextQueryModel getContextQueryModel() {
    return queryModel;
  }

  /**
   * Requires a query model with non-null parameters; the constructor does not check either one.
   */
  public String getParentId() {
    return queryModel.getParameters().getParentId();
  }
}
