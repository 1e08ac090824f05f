/*
 * Renders a page header as HTML into one Writer, in this order: an add-to-dashboard dialog, an
 * optional breadcrumb trail, a title row, the full time control with its large plot dialog, and a
 * tab strip. The title row holds a health span, an optional icon, the title and an actions
 * control, then either page buttons or a compact time control. The constructor first fills in
 * defaults for each optional argument the caller left unset, then copies every argument into final
 * fields that renderNoFlush reads. Each nested piece is drawn by a separate template built on the
 * same template manager and writing to the same writer, so the output order is the call order.
 */
package com.wellerix.server.web.common.include;

public class TitleBreadcrumbsAndTimeControlImpl extends org.jamon.AbstractTemplateImpl
  implements TitleBreadcrumbsAndTimeControl.Intf
{


  /**
   * Replaces each optional argument that was never set explicitly with its default. The
   * collections, maps, menu and model become null, the minimum update interval becomes 30000 ms,
   * and hideHealthIcon becomes true. It returns the same object, so it can be applied inline
   * before the superclass sees the data.
   */
  protected static TitleBreadcrumbsAndTimeControl.ImplData __jamon_setOptionalArguments(TitleBreadcrumbsAndTimeControl.ImplData options)
  {
    if(!options.getTabs__IsNotDefault())
      options.setTabs(null);
    if(!options.getSelectedTabText__IsNotDefault())
      options.setSelectedTabText(null);
    if(!options.getBreadcrumbs__IsNotDefault())
      options.setBreadcrumbs(null);
    if(!options.getTitleAttrs__IsNotDefault())
      options.setTitleAttrs(null);
    if(!options.getPageButtons__IsNotDefault())
      options.setPageButtons(null);
    if(!options.getMinUpdateIntervalInMS__IsNotDefault())
      options.setMinUpdateIntervalInMS(30000);
    if(!options.getActionsMenu__IsNotDefault())
      options.setActionsMenu(null);
    if(!options.getTitleIconAttrs__IsNotDefault())
      options.setTitleIconAttrs(null);
    if(!options.getTimeControlModel__IsNotDefault())
      options.setTimeControlModel(null);
    if(!options.getHideHealthIcon__IsNotDefault())
      options.setHideHealthIcon(true);
    return options;
  }

  public TitleBreadcrumbsAndTimeControlImpl(org.jamon.TemplateManager p_templateManager, TitleBreadcrumbsAndTimeControl.ImplData options)
  {
    // Defaults are applied inside the super call, so the getters below already return them rather
    // than unset values.
    super(p_templateManager, __jamon_setOptionalArguments(options));
    title = options.getTitle();
    tabs = options.getTabs();
    selectedTabText = options.getSelectedTabText();
    breadcrumbs = options.getBreadcrumbs();
    titleAttrs = options.getTitleAttrs();
    pageButtons = options.getPageButtons();
    minUpdateIntervalInMS = options.getMinUpdateIntervalInMS();
    actionsMenu = options.getActionsMenu();
    titleIconAttrs = options.getTitleIconAttrs();
    timeControlModel = options.getTimeControlModel();
    hideHealthIcon = options.getHideHealthIcon();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The time control and the large plot dialog both receive this id, which ties the control to
    // the dialog rendered right after it.
    final String largePlotDialogId = "largePlotDialog";
    {
      com.wellerix.server.web.cmf.view.AddToDashboard addToDashboard = new com.wellerix.server.web.cmf.view.AddToDashboard(getTemplateManager());
        addToDashboard.setId("addToDashboardDialog");
        addToDashboard.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    // A null or empty breadcrumb list produces no container div at all, not an empty one.
    if(breadcrumbs != null && !breadcrumbs.isEmpty())
    {
      jamonWriter.write("\n<div class=\"page-header cmf-breadcrumb-container\">\n    ");
      {
        com.wellerix.server.web.common.include.LinkListRenderer linkListRenderer = new com.wellerix.server.web.common.include.LinkListRenderer(getTemplateManager());
          linkListRenderer.setClazz("breadcrumb");
          linkListRenderer.renderNoFlush(jamonWriter, breadcrumbs);
      }
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n\n<div class=\"page-header cmf-page-title page-title-and-timecontrol\">\n  <div class=\"cui-flex-space-between\">\n    <div class=\"cui-flex-align-center\">\n      <h1><span class=\"health\"");
    // hideHealthIcon defaults to true, so the health span is always written but stays hidden
    // unless a caller passes false.
    if(hideHealthIcon) {
      jamonWriter.write(" style=\"display: none\"");
    }
    jamonWriter.write(">");
    jamonWriter.write("</span>\n        ");
    if(titleIconAttrs != null)
    {
      jamonWriter.write("<i aria-hidden=\"true\" ");
      // Each entry becomes name="value", with the name HTML-escaped and the value strictly
      // escaped. Attributes appear in the map's iteration order.
      for(java.util.Map.Entry<String, String> attr : titleIconAttrs.entrySet())
      {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(attr.getKey()), jamonWriter);
        jamonWriter.write("=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(attr.getValue()), jamonWriter);
        jamonWriter.write("\"");
      }
      jamonWriter.write("></i>");
    }
    // The span tag is always opened; only its attribute list depends on titleAttrs being non-null.
    jamonWriter.write("\n        <span ");
    if(titleAttrs != null)
    {
      for(java.util.Map.Entry<String, String> attr : titleAttrs.entrySet())
      {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(attr.getKey()), jamonWriter);
        jamonWriter.write("=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(attr.getValue()), jamonWriter);
        jamonWriter.write("\"");
      }
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</span></h1>\n      <span class=\"primary-action cui-flex-align-center\">\n        ");
    // Only two menu shapes produce output: a composite item becomes a dropdown and a link item
    // becomes a single button link. Null or any other MenuItem type leaves the action span empty.
    if(actionsMenu instanceof com.wellerix.server.web.common.menu.CompositeMenuItem)
    {
      jamonWriter.write("\n        <div class=\"btn-group\">\n          ");
      {
        com.wellerix.server.web.common.menu.MenuDropdown menuDropdown = new com.wellerix.server.web.common.menu.MenuDropdown(getTemplateManager());
          menuDropdown.setClazz("btn btn-default btn-sm");
          menuDropdown.renderNoFlush(jamonWriter, actionsMenu);
      }
      jamonWriter.write("\n        </div>\n        ");
    } else
    if(actionsMenu instanceof com.wellerix.server.web.common.menu.LinkMenuItem)
    {
      jamonWriter.write("\n        <div class=\"btn-group\">\n          ");
      {
        com.wellerix.server.web.common.include.ButtonLinkRenderer buttonLinkRenderer = new com.wellerix.server.web.common.include.ButtonLinkRenderer(getTemplateManager());
          buttonLinkRenderer.renderNoFlush(jamonWriter, ((com.wellerix.server.web.common.menu.LinkMenuItem)actionsMenu).getLink());
      }
      jamonWriter.write("\n        </div>\n        ");
    }
    jamonWriter.write("\n      </span>\n    </div>\n    ");
    // Page buttons take precedence over the compact time control. If both are supplied, only the
    // buttons appear in this row, and the empty selected text marks none of them active.
    if(pageButtons != null && !pageButtons.isEmpty())
    {
      jamonWriter.write("\n    ");
      {
        com.wellerix.server.web.common.menu.MenuItems pageButtonItems = new com.wellerix.server.web.common.menu.MenuItems(getTemplateManager());
          pageButtonItems.setClazz("nav nav-buttons nowrap");
          pageButtonItems.renderNoFlush(jamonWriter, pageButtons, "");
      }
      jamonWriter.write("\n    ");
    } else
    if(timeControlModel != null)
    {
      jamonWriter.write("\n    ");
      {
        com.wellerix.server.web.common.include.TimeControlMini timeControlMini = new com.wellerix.server.web.common.include.TimeControlMini(getTemplateManager());
          timeControlMini.renderNoFlush(jamonWriter, timeControlModel);
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n  </div>\n</div>\n\n");
    // This block depends only on the model, so the full time control and plot dialog still render
    // when page buttons displaced the compact control above.
    if(timeControlModel != null)
    {
      jamonWriter.write("\n");
      {
        com.wellerix.server.web.common.include.TimeControl timeControl = new com.wellerix.server.web.common.include.TimeControl(getTemplateManager());
          // The interval is 30000 unless the caller set it.
          timeControl.setMinUpdateIntervalInMS(minUpdateIntervalInMS);
          timeControl.renderNoFlush(jamonWriter, largePlotDialogId, timeControlModel);
      }
      jamonWriter.write("\n");
      {
        com.wellerix.server.web.cmf.charts.LargePlotDialog largePlotDialog = new com.wellerix.server.web.cmf.charts.LargePlotDialog(getTemplateManager());
          largePlotDialog.setId(largePlotDialogId);
          largePlotDialog.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    // A single tab is deliberately not shown; only two or more tabs produce the nav strip, and
    // selectedTabText marks the active one.
    if(tabs != null && tabs.size() > 1)
    {
      jamonWriter.write("\n<div class=\"page-header cmf-page-nav\">\n  ");
      {
        com.wellerix.server.web.common.menu.MenuItems tabItems = new com.wellerix.server.web.common.menu.MenuItems(getTemplateManager());
          tabItems.setClazz("nav nav-tabs");
          tabItems.renderNoFlush(jamonWriter, tabs, selectedTabText);
      }
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n");
  }

  /**
   * These fields are set once in the constructor and never change, so one instance always renders
   * the same arguments.
   */
  private final String title;
  private final java.util.List<com.wellerix.server.web.common.menu.MenuItem> tabs;
  private final String selectedTabText;
  private final java.util.List<com.wellerix.server.web.common.Link> breadcrumbs;
  private final java.util.Map<String, String> titleAttrs;
  private final java.util.List<com.wellerix.server.web.common.menu.MenuItem> pageButtons;
  private final int minUpdateIntervalInMS;
  private final com.wellerix.server.web.common.menu.MenuItem actionsMenu;
  private final java.util.Map<String, String> titleIconAttrs;
  private final com.wellerix.server.web.common.TimeControlModel timeControlModel;
  private final boolean hideHealthIcon;
}
