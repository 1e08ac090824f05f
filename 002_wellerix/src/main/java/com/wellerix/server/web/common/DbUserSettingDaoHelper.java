/*
 * Keeps a user's chart and table column choices through DbUserSettingDao under string keys. A key
 * is a prefix followed by either a scope and an id or a metric context. A list is joined with
 * commas on write and split on read. A getter falls back to the page's defaults only when nothing
 * was ever stored.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmon.ContextChartModel;
import com.wellerix.server.web.cmon.ContextTableModel;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A user's page choices kept in the user's settings: the charts chosen for a service, role or
 * host, and the charts and table columns chosen for an activity context. A list is stored as one
 * comma-separated value; a context with no stored choice gets the page's defaults.
 */
public class DbUserSettingDaoHelper {
  /**
   * Key prefixes. For example, a service with id 12 is stored under "chartSelection.service.12",
   * and a context key ends with the enum's string form.
   */
  private static final String CHART_SELECTION = "chartSelection.";
  private static final String TABLE_COLUMNS = "tableColumns.";

  private final DbUserSettingDao dao;

  public DbUserSettingDaoHelper(DbUserSettingDao dao) {
    this.dao = dao;
  }

  public void setChartSelectionForService(DbService service, List<String> chartIds) {
    setList(CHART_SELECTION + "service." + service.getId(), chartIds);
  }

  public void setChartSelectionForRole(DbRole role, List<String> chartIds) {
    setList(CHART_SELECTION + "role." + role.getId(), chartIds);
  }

  public void setChartSelectionForHost(DbHost host, List<String> chartIds) {
    setList(CHART_SELECTION + "host." + host.getId(), chartIds);
  }

  public List<String> getChartSelectionForContext(CMONSchema.MetricContextEnum context) {
    List<String> chartIds = getList(CHART_SELECTION + context);
    // Only a missing value gets the defaults. A stored empty selection comes back as an empty
    // list, so a user who cleared every chart keeps seeing none.
    return chartIds != null ? chartIds : ContextChartModel.getDefaultChartIds();
  }

  public void setChartSelectionForContext(CMONSchema.MetricContextEnum context,
      List<String> chartIds) {
    setList(CHART_SELECTION + context, chartIds);
  }

  public List<String> getTableColumnsForContext(CMONSchema.MetricContextEnum context) {
    List<String> columns = getList(TABLE_COLUMNS + context);
    return columns != null ? columns
        : ContextTableModel.getDefaultVisibleTableColumnNames(context);
  }

  public void setTableColumnsForContext(CMONSchema.MetricContextEnum context,
      List<String> columns) {
    setList(TABLE_COLUMNS + context, columns);
  }

  /**
   * Items must not contain commas: "a,b" stored as one item reads back as "a" and "b". Joiner
   * throws a NullPointerException on a null list or a null item.
   */
  private void setList(String key, List<String> values) {
    dao.set(key, Joiner.on(',').join(values));
  }

  private List<String> getList(String key) {
    String value = dao.get(key);
    if (value == null) {
      return null;
    }
    // An empty string needs its own case, because splitting "" yields one empty item. Traced:
    // ["x","y"] is stored as "x,y" and read back as ["x","y"]; [] is stored as "" and read back as
    // [].
    return value.isEmpty() ? ImmutableList.<String>of()
        : ImmutableList.copyOf(Splitter.on(',').split(value));
  }
}
