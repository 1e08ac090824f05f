/*
 * Fills in the parts of SimplePage that it overrides from SimpleBaseImpl: the body in
 * child_render_2 and the title bar in the renderTitleBar inner unit. The constructor applies this
 * template's defaults and then the parent's to the shared ImplData, and only then copies the
 * values, pageId included, into final fields. The body writes an optional stylesheet and a script
 * include keyed by pageId. The title bar picks one of two includes, depending on whether a time
 * control model was given.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class SimplePageImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements SimplePage.Intf
{
  // Fills in defaults for optional arguments the caller did not set, then the parent's.
  protected static SimplePage.ImplData __jamon_setOptionalArguments(SimplePage.ImplData p_implData)
  {
    // Unset values become null here except for three: parameters becomes an empty map, pageTitle
    // an empty string, and showTitleBar true.
    if (!p_implData.getSelectedTabText__IsNotDefault()) {
      p_implData.setSelectedTabText(null);
    }
    if (!p_implData.getActionsMenu__IsNotDefault()) {
      p_implData.setActionsMenu(null);
    }
    if (!p_implData.getJsPath__IsNotDefault()) {
      p_implData.setJsPath(null);
    }
    if (!p_implData.getTimeControlModel__IsNotDefault()) {
      p_implData.setTimeControlModel(null);
    }
    if (!p_implData.getPageButtons__IsNotDefault()) {
      p_implData.setPageButtons(null);
    }
    if (!p_implData.getBreadcrumbs__IsNotDefault()) {
      p_implData.setBreadcrumbs(null);
    }
    if (!p_implData.getParameters__IsNotDefault()) {
      p_implData.setParameters(ImmutableMap.of());
    }
    if (!p_implData.getTabs__IsNotDefault()) {
      p_implData.setTabs(null);
    }
    if (!p_implData.getPageTitle__IsNotDefault()) {
      p_implData.setPageTitle("");
    }
    if (!p_implData.getCssPath__IsNotDefault()) {
      p_implData.setCssPath(null);
    }
    if (!p_implData.getShowTitleBar__IsNotDefault()) {
      p_implData.setShowTitleBar(true);
    }
    // The parent's defaults run after this class's, on the same object, so parent-held arguments
    // such as pageId are settled before the constructor reads them.
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SimplePageImpl(final org.jamon.TemplateManager p_templateManager, final SimplePage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // pageId is held in the parent's part of the ImplData. It is copied here because
    // child_render_2 passes it to the script include.
    pageId = p_implData.getPageId();
    selectedTabText = p_implData.getSelectedTabText();
    actionsMenu = p_implData.getActionsMenu();
    jsPath = p_implData.getJsPath();
    timeControlModel = p_implData.getTimeControlModel();
    pageButtons = p_implData.getPageButtons();
    breadcrumbs = p_implData.getBreadcrumbs();
    parameters = p_implData.getParameters();
    tabs = p_implData.getTabs();
    pageTitle = p_implData.getPageTitle();
    cssPath = p_implData.getCssPath();
    showTitleBar = p_implData.getShowTitleBar();
  }

  private final String pageId;
  private final String selectedTabText;
  private final MenuItem actionsMenu;
  private final String jsPath;
  private final TimeControlModel timeControlModel;
  private final List<MenuItem> pageButtons;
  private final List<Link> breadcrumbs;
  private final Map<String,Object> parameters;
  private final List<MenuItem> tabs;
  private final String pageTitle;
  private final String cssPath;
  private final boolean showTitleBar;
  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A null cssPath, which is the default, skips the stylesheet include entirely.
    if (cssPath != null)
    {
      jamonWriter.write("\n");
      {
        com.wellerix.server.web.common.include.Css __jamon__Css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
        __jamon__Css.renderNoFlush(jamonWriter,cssPath);
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.include.SimpleScript __jamon__SimpleScript = new com.wellerix.server.web.cmf.include.SimpleScript(getTemplateManager());
      __jamon__SimpleScript.setJsPath(jsPath)
        .setParameters(parameters);
      // The script include is keyed by pageId; this body writes no element of its own for it.
      __jamon__SimpleScript.renderNoFlush(jamonWriter,pageId);
    }
    jamonWriter.write("\n");
  }
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // When showTitleBar is false, only the trailing newline is written. The value is true when the
    // caller never set it.
    if (showTitleBar)
    {
      jamonWriter.write("\n");
      // A non-null time control model selects the combined title, breadcrumbs and time control
      // include. Otherwise the plain TitleBar receives the same five navigation values, without
      // the model.
      if (timeControlModel != null)
      {
        jamonWriter.write("\n");
        {
          com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl __jamon__TitleBreadcrumbsAndTimeControl = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager());
          __jamon__TitleBreadcrumbsAndTimeControl.setTimeControlModel(timeControlModel)
            .setBreadcrumbs(breadcrumbs)
            .setPageButtons(pageButtons)
            .setTabs(tabs)
            .setActionsMenu(actionsMenu)
            .setSelectedTabText(selectedTabText);
          // pageTitle is passed as the include's positional argument, and it is an empty string
          // when it was never set.
          __jamon__TitleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter,pageTitle);
        }
        jamonWriter.write("\n");
      }
      else
      {
        jamonWriter.write("\n");
        {
          com.wellerix.server.web.common.include.TitleBar __jamon__TitleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
          __jamon__TitleBar.setSelectedTabText(selectedTabText)
            .setTabs(tabs)
            .setPageButtons(pageButtons)
            .setBreadcrumbs(breadcrumbs)
            .setActionsMenu(actionsMenu);
          __jamon__TitleBar.renderNoFlush(jamonWriter,pageTitle);
        }
        jamonWriter.write("\n");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
