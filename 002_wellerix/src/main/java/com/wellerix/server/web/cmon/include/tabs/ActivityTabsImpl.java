/*
 * Writes the activity page header and its tab strip as HTML: a title bar holding a
 * zoom-to-duration control, a heading built from the job summary, and the activity menu items with
 * the selected tab's translated label. The constructor first fills in the default tab on the
 * shared holder, then copies the three arguments into final fields that renderNoFlush reads.
 */
package com.wellerix.server.web.cmon.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.JobSummaryModel;
import com.wellerix.server.web.common.I18n;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ActivityTabsImpl
  extends
  AbstractTemplateImpl
  implements com.wellerix.server.web.cmon.include.tabs.ActivityTabs.Intf
{
  public ActivityTabsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.include.tabs.ActivityTabs.ImplData p_implData)
  {
    // The default is written onto the holder inside the super call, before the lines below read
    // selectedTab from it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    jobSummary = p_implData.getJobSummary();
    selectedTab = p_implData.getSelectedTab();
  }
  
  // The selected tab defaults to the status tab when the caller did not set one.
  protected static com.wellerix.server.web.cmon.include.tabs.ActivityTabs.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.include.tabs.ActivityTabs.ImplData p_implData)
  {
    // Setting STATUS through the setter also raises the flag, so running this again leaves the tab
    // unchanged.
    if (! p_implData.getSelectedTab__IsNotDefault())
    {
      p_implData.setSelectedTab(CmfPath.Type.STATUS);
    }
    return p_implData;
  }
  
  private final DbService service;
  private final JobSummaryModel jobSummary;
  private final CmfPath.Type selectedTab;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The type is resolved before any markup is written, so if this lookup throws, no part of the
    // header has reached the writer.
    CMONSchema.ActivityType activityType = CMONSchema.ActivityType.valueOf(jobSummary.getJobType());
    jamonWriter.write("<div class=\"PageTitle\">\n    <div class=\"h1-toolbar pull-right\">\n        <div class=\"btn-group\">\n        ");
    com.wellerix.server.web.cmon.include.ZoomToDuration __jamon__ZoomToDuration = new com.wellerix.server.web.cmon.include.ZoomToDuration(getTemplateManager());
    // The nested template writes straight into the same writer, in place, using the job's context.
    __jamon__ZoomToDuration.renderNoFlush(jamonWriter, jobSummary.getContext());
    jamonWriter.write("\n        </div>\n    </div>\n    <h1 title=\"");
    // The job name and type end up inside attribute values, so they use strict HTML escaping,
    // which also covers quotes. The job id further down sits in element text and uses plain HTML
    // escaping.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(jobSummary.getJobName()), jamonWriter);
    jamonWriter.write("\"><span class=\"activityType");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(jobSummary.getJobType()), jamonWriter);
    jamonWriter.write("\"><i class=\"icon\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(jobSummary.getJobType()), jamonWriter);
    jamonWriter.write("\"></i></span> ");
    Escaping.HTML.write(StandardEmitter.valueOf(jobSummary.getJobId()), jamonWriter);
    jamonWriter.write("</h1>\n</div>\n\n<div class=\"page-tabs\">\n");
    com.wellerix.server.web.common.menu.MenuItems __jamon__MenuItems = new com.wellerix.server.web.common.menu.MenuItems(getTemplateManager());
    // The label key is "label." followed by the name that this activity type's tab map gives
    // selectedTab. For example, if the map gives STATUS the name "status", the highlighted label
    // comes from the I18n key "label.status".
    __jamon__MenuItems.renderNoFlush(jamonWriter, CmfPath.Activity.getMenuItems(service, jobSummary), I18n.t("label." + CmfPath.getViewTabsForActivities(activityType).get(selectedTab)));
    jamonWriter.write("\n</div>\n");
  }
}
