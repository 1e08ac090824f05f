/*
 * Implementation of the Tasks page body. Construction first fills in defaults for the optional
 * arguments, setting selectedTab to TASKS unless the caller chose one, then copies every argument
 * into final fields. child_render_4 renders the shared Activities include as an attempt-level
 * table without charts, and the title unit writes the localized tasks label.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TasksImpl
  extends com.wellerix.server.web.cmon.ActivityBaseImpl
  implements com.wellerix.server.web.cmon.Tasks.Intf
{

  /**
   * Static and applied inside the super call, so the defaults are in place before ActivityBaseImpl
   * reads the data. ActivityBaseImpl's own defaults are applied after the TASKS tab default.
   */
  protected static Tasks.ImplData __jamon_setOptionalArguments(Tasks.ImplData p_implData)
  {
    if(!p_implData.getSelectedTab__IsNotDefault())
    {
      p_implData.setSelectedTab(CmfPath.Type.TASKS);
    }
    ActivityBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public TasksImpl(org.jamon.TemplateManager p_templateManager, Tasks.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedTab = p_implData.getSelectedTab();
    timeControlModel = p_implData.getTimeControlModel();
    service = p_implData.getService();
    jobSummary = p_implData.getJobSummary();
    queryModel = p_implData.getQueryModel();
    chartModel = p_implData.getChartModel();
    tableId = p_implData.getTableId();
  }

  private final CmfPath.Type selectedTab;
  private final TimeControlModel timeControlModel;
  private final DbService service;
  private final JobSummaryModel jobSummary;
  private final ContextQueryModel queryModel;
  private final ContextChartModel chartModel;
  private final String tableId;



  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // Uses the ATTEMPT metric context and the job's service id; the charts are hidden, and the
    // table region takes its title from label.tasks.
    ActivityPageModel pageModel = new ActivityPageModel(queryModel, chartModel, CMONSchema.MetricContextEnum.ATTEMPT, tableId, jobSummary.getServiceId());
    pageModel.setShowCharts(false);
    pageModel.setTableRegionTitle(I18n.t("label.tasks"));
    {
      com.wellerix.server.web.cmon.include.Activities __jamon__var_421 = new com.wellerix.server.web.cmon.include.Activities(this.getTemplateManager());
      __jamon__var_421.renderNoFlush(jamonWriter, timeControlModel, pageModel);
    }
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // HTML-escaped, so any markup in the translated label is written out as text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.tasks")), jamonWriter);
  }

}
