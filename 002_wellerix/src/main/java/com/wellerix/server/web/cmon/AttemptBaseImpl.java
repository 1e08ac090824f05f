/*
 * Renders the common frame of an attempt page around a subclass-supplied body. Optional arguments
 * are filled in first, where an unset selected tab becomes DETAILS, and then the service, attempt
 * summary and tab are copied into final fields. child_render_3 writes the AttemptTabs bar, then
 * the body from child_render_4, then the DataTableJS include.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.include.tabs.AttemptTabs;
import com.wellerix.server.web.common.include.DataTableJS;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class AttemptBaseImpl extends ActivitiesBaseImpl
  implements AttemptBase.Intf
{
  private final DbService service;
  private final AttemptSummaryModel attemptSummary;
  private final CmfPath.Type selectedTab;
  
  /**
   * Uses DETAILS only if setSelectedTab was never called, then applies the parent's defaults to
   * the same object and returns it for the inline super call.
   */
  protected static AttemptBase.ImplData __jamon_setOptionalArguments(AttemptBase.ImplData p_implData)
  {
    if (!p_implData.getSelectedTab__IsNotDefault()) {
      p_implData.setSelectedTab(CmfPath.Type.DETAILS);
    }
    ActivitiesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AttemptBaseImpl(TemplateManager p_templateManager, AttemptBase.ImplData p_implData)
  {
    // Defaults must be applied inside the super call so that the fields below read finished
    // arguments.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.attemptSummary = p_implData.getAttemptSummary();
    this.selectedTab = p_implData.getSelectedTab();
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    AttemptTabs attemptTabs = new AttemptTabs(getTemplateManager());
    attemptTabs.setSelectedTab(this.selectedTab);
    // Writes the tab bar with selectedTab marked, a newline, the subclass body, a blank line, the
    // data table markup and a final newline.
    attemptTabs.renderNoFlush(jamonWriter, this.service, this.attemptSummary); jamonWriter.write("\n"); child_render_4(jamonWriter); jamonWriter.write("\n\n"); DataTableJS dataTable = new DataTableJS(getTemplateManager());
    dataTable.renderNoFlush(jamonWriter); jamonWriter.write("\n");
  }
  
  /**
   * Subclasses write the attempt body that sits between the tab bar and the data table include.
   */
  protected abstract void child_render_4(Writer paramWriter)
    throws IOException;
}
