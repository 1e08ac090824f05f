/*
 * Writes the attempt page header and its tab strip as HTML: a zoom-to-duration control, a
 * translated title naming the attempt and its host, and the attempt menu items with the selected
 * tab's label. The constructor applies the STATUS default on the holder, then copies the arguments
 * into final fields.
 */
package com.wellerix.server.web.cmon.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.AttemptSummaryModel;
import com.wellerix.server.web.common.I18n;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AttemptTabsImpl
  extends
  AbstractTemplateImpl
  implements com.wellerix.server.web.cmon.include.tabs.AttemptTabs.Intf
{
  public AttemptTabsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.include.tabs.AttemptTabs.ImplData p_implData)
  {
    // The default lands on the holder inside the super call, so the selectedTab read a few lines
    // below sees it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    attemptSummary = p_implData.getAttemptSummary();
    selectedTab = p_implData.getSelectedTab();
  }
  
  // The selected tab defaults to the status tab when the caller did not set one.
  protected static com.wellerix.server.web.cmon.include.tabs.AttemptTabs.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.include.tabs.AttemptTabs.ImplData p_implData)
  {
    if (! p_implData.getSelectedTab__IsNotDefault())
    {
      p_implData.setSelectedTab(CmfPath.Type.STATUS);
    }
    return p_implData;
  }
  
  private final DbService service;
  private final AttemptSummaryModel attemptSummary;
  private final CmfPath.Type selectedTab;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<div class=\"PageTitle\">\n    <div class=\"h1-toolbar pull-right\">\n        <div class=\"btn-group\">\n            ");
    com.wellerix.server.web.cmon.include.ZoomToDuration __jamon__ZoomToDuration = new com.wellerix.server.web.cmon.include.ZoomToDuration(getTemplateManager());
    // The nested template renders into the same writer with the attempt's context.
    __jamon__ZoomToDuration.renderNoFlush(jamonWriter, attemptSummary.getContext());
    jamonWriter.write("\n        </div>\n    </div>\n    <h1>");
    // The attempt id and host are handed to the "label.attemptTitle" translation, and the result
    // is HTML-escaped, so markup in either value shows as text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.attemptTitle", attemptSummary.getAttemptId(), attemptSummary.getHost())), jamonWriter);
    jamonWriter.write("</h1>\n</div>\n\n<div class=\"page-tabs\">\n");
    com.wellerix.server.web.common.menu.MenuItems __jamon__MenuItems = new com.wellerix.server.web.common.menu.MenuItems(getTemplateManager());
    // Unlike the activity tabs, the tab-name map here does not depend on a type; the label key is
    // "label." plus the name this map gives selectedTab.
    __jamon__MenuItems.renderNoFlush(jamonWriter, CmfPath.Attempt.getMenuItems(service, attemptSummary), I18n.t("label." + CmfPath.getTabsForAttempts().get(selectedTab)));
    jamonWriter.write("\n</div>\n");
  }
}
