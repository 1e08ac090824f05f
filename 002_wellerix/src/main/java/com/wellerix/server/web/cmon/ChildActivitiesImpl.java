/*
 * Renders the activities table for a child activity page. Optional arguments get their defaults
 * before the base constructor runs, and the constructor copies the template inputs into fields.
 * child_render_4 builds an ActivityPageModel from the query and chart models and passes it, with
 * the time control model, to the Activities include. The selected tab falls back to
 * CmfPath.Type.DEFAULT when the caller leaves it unset.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.include.Activities;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ChildActivitiesImpl extends
    ActivityBaseImpl implements
    ChildActivities.Intf {

  private final CmfPath.Type selectedTab;
  private final TimeControlModel timeControlModel;
  private final DbService service;
  private final ContextQueryModel queryModel;
  private final ContextChartModel chartModel;
  private final String tableId;

  protected static ChildActivities.ImplData __jamon_setOptionalArguments(
    ChildActivities.ImplData implData)
  {
    // The default is filled only when the caller did not set a tab, so an explicit value is kept.
    // The base class then applies its own defaults to the same implData.
    if (!implData.getSelectedTab__IsNotDefault()) {
      implData.setSelectedTab(CmfPath.Type.DEFAULT);
    }
    ActivityBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }

  public ChildActivitiesImpl(TemplateManager p_templateManager, ChildActivities.ImplData p_implData) {
    // Defaults are applied to implData before super runs, so the getters below already see the
    // defaulted selectedTab.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    this.selectedTab = p_implData.getSelectedTab();
    this.timeControlModel = p_implData.getTimeControlModel();
    this.service = p_implData.getService();
    this.queryModel = p_implData.getQueryModel();
    this.chartModel = p_implData.getChartModel();
    this.tableId = p_implData.getTableId();
  }

  @Override
  protected void child_render_4(Writer jamonWriter)
  throws IOException
  {
    // The page's service id is taken from the chart model's service, not from the service field,
    // and the metric context is always ACTIVITY here.
    ActivityPageModel pageModel = new ActivityPageModel(queryModel, chartModel, 
        CMONSchema.MetricContextEnum.ACTIVITY, tableId, chartModel.getService().getId());
    pageModel.setTableRegionTitle(I18n.t("label.activities"));
    
    Activities activities = new Activities(getTemplateManager());
    activities.renderNoFlush(jamonWriter, timeControlModel, pageModel);
    
    jamonWriter.write("\n");
  }
}
