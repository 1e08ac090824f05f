/*
 * Shared rendering for home pages. It fills in the defaults for HomeBase's optional arguments,
 * then builds a title bar with the home heading, time control, aggregate-status tabs and optional
 * page buttons. It also writes the page body, supplied by a subclass through child_render_3,
 * followed by a script tag for the entity status bar that points at the top-level summary
 * endpoint.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;

public abstract class HomeBaseImpl
  extends SimpleBaseImpl
  implements HomeBase.Intf
{

  /**
   * Defaults: app tab "home", update interval 0, sub-tab text from the "label.status" message, and
   * no page buttons. Only arguments whose flag is unset are changed, and SimpleBase's defaults run
   * afterwards.
   */
  protected static HomeBase.ImplData __jamon_setOptionalArguments(HomeBase.ImplData p_implData)
  {
    if (! p_implData.getSelectedAppTab__IsNotDefault())
      p_implData.setSelectedAppTab("home");
    if (! p_implData.getMinUpdateIntervalInMS__IsNotDefault())
      p_implData.setMinUpdateIntervalInMS(0);
    if (! p_implData.getSelectedSubTabText__IsNotDefault())
      p_implData.setSelectedSubTabText( I18n.t("label.status"));
    if (! p_implData.getPageButtons__IsNotDefault())
      p_implData.setPageButtons(null);
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final String selectedAppTab;
  private final TimeControlModel timeControlModel;
  private final int minUpdateIntervalInMS;
  private final String selectedSubTabText;
  private final java.util.List<MenuItem> pageButtons;
  public HomeBaseImpl(org.jamon.TemplateManager p_templateManager, HomeBase.ImplData p_implData)
  {
    // The defaults run inside the super call so both SimpleBaseImpl and the field copies below see
    // the final values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
    timeControlModel = p_implData.getTimeControlModel();
    minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
    selectedSubTabText = p_implData.getSelectedSubTabText();
    pageButtons = p_implData.getPageButtons();
  }

  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The subclass body comes first; the status bar script is written after it.
    child_render_3(jamonWriter);
    jamonWriter.write("\n\n");
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath("cloudera/cmf/common/legacy/EntityStatusBar");
    // The status bar script gets one parameter, topLevelSummaryUrl, fixed to the services summary
    // path.
    simpleScript.setParameters(ImmutableMap.of("topLevelSummaryUrl", "/cmf/services/topLevelSummary"));
    simpleScript.renderNoFlush(jamonWriter, "dontcare");
    jamonWriter.write("\n");
  }

  protected abstract void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException;

  /**
   * Each value comes from a field fixed in the constructor, so the title bar reflects the defaults
   * applied there.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBreadcrumbsAndTimeControl titleBar = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBar.setMinUpdateIntervalInMS(minUpdateIntervalInMS);
    titleBar.setTimeControlModel(timeControlModel);
    titleBar.setPageButtons(pageButtons);
    // The tab list always comes from CmfPath.AggregateStatus, and selectedSubTabText names the tab
    // to mark as selected.
    titleBar.setTabs(CmfPath.AggregateStatus.getMenuItems());
    titleBar.setSelectedTabText(selectedSubTabText);
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.home"));
    jamonWriter.write("\n");
  }

}
