/*
 * Renders the common frame of an activity page around a subclass-supplied body. The constructor
 * first fills in optional arguments, where an unset selected tab becomes STATUS, and then copies
 * the service, job summary and tab into final fields. child_render_3 writes the ActivityTabs bar
 * for those values, then the body from child_render_4, then the DataTableJS include.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.include.tabs.ActivityTabs;
import com.wellerix.server.web.common.include.DataTableJS;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class ActivityBaseImpl extends ActivitiesBaseImpl
  implements ActivityBase.Intf
{
  private final DbService service;
  private final JobSummaryModel jobSummary;
  private final CmfPath.Type selectedTab;
  
  /**
   * Sets STATUS only when setSelectedTab was never called, so an explicitly passed value, even
   * null, is kept. The parent's own defaults are then applied to the same object, and that object
   * is returned so it can be passed inline to super.
   */
  protected static ActivityBase.ImplData __jamon_setOptionalArguments(ActivityBase.ImplData p_implData)
  {
    if (!(p_implData.getSelectedTab__IsNotDefault())) {
      p_implData.setSelectedTab(CmfPath.Type.STATUS);
    }
    ActivitiesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ActivityBaseImpl(TemplateManager p_templateManager, ActivityBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the fields below read from p_implData, so
    // selectedTab already holds STATUS when no tab was given.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.jobSummary = p_implData.getJobSummary();
    this.selectedTab = p_implData.getSelectedTab();
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    ActivityTabs activityTabs = new ActivityTabs(getTemplateManager());
    activityTabs.setSelectedTab(this.selectedTab);
    // Output order is the tab bar with selectedTab highlighted, a newline, the subclass body, a
    // blank line, the DataTableJS markup and a final newline.
    activityTabs.renderNoFlush(jamonWriter, this.service, this.jobSummary); jamonWriter.write("\n"); child_render_4(jamonWriter); jamonWriter.write("\n\n"); DataTableJS dataTable = new DataTableJS(getTemplateManager());
    dataTable.renderNoFlush(jamonWriter); jamonWriter.write("\n");
  }
  
  /**
   * Subclasses write the page body that sits between the tab bar and the data table include.
   */
  protected abstract void child_render_4(Writer paramWriter)
    throws IOException;
}
