/*
 * Writes the HTML body and title bar for the dashboard view page. The constructor copies the view,
 * actions menu and time control model out of ImplData into final fields, which both sections read.
 * For an empty view, the body shows a message with an Add Chart button that appears only for users
 * who can manage the view. Otherwise it shows a chart container with an optional time range
 * selector and query feedback. In both cases a script follows that hands the view's JSON and the
 * editing flags to the client-side page.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ViewPageImpl
  extends com.wellerix.server.web.cmf.charts.ChartsBaseImpl
  implements ViewPage.Intf
{

  /**
   * Applies the parent templates' optional-argument defaults; this page adds none of its own.
   */
  protected static ViewPage.ImplData __jamon_setOptionalArguments(ViewPage.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.charts.ChartsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ViewPageImpl(org.jamon.TemplateManager p_templateManager, ViewPage.ImplData p_implData)
  {
    // The static helper runs before the superclass constructor, so the defaults are already in
    // ImplData when the parent reads it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    view = p_implData.getView();
    actionsMenu = p_implData.getActionsMenu();
  }

  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
      // Fixed element id shared by the chart container and the script's container selector, so the
      // two must change together.
      String viewId = "charts-0";
      // A null time control model counts as locked, which hides the time range selector below.
      boolean isDurationLocked = timeControlModel == null || timeControlModel.getShouldLockDuration();
      boolean isAdminOrOwnedByCurrentUser = ViewUtils.isAdminOrOwnedByCurrentUser(view);
      // Editing needs both dashboard-user status and admin-or-owner rights. For example, an admin
      // who is not a dashboard user gets false: no Add Chart button, no gridster grid, and all
      // editing flags false.
      boolean canManage = ViewUtils.isDashboardUser() && isAdminOrOwnedByCurrentUser;

      // With no view, the body is only a newline; neither the message, the charts nor the script
      // are written.
      if (view != null) {
    jamonWriter.write("\n  ");
        // The empty message replaces only the chart area; the script block after this branch is
        // still written for an empty view.
        if (view.getViewPlots().isEmpty()) {
    jamonWriter.write("\n    ");
     String addChartUrl = EntityLinkHelper.getAddFromChartsSearchLink(view).getUrl(); 
    jamonWriter.write("<div class=\"empty-dashboard-message\">\n      <h1>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.dashboard.empty.header")), jamonWriter);
    jamonWriter.write("</h1>\n      ");
     if (canManage) { 
    jamonWriter.write("\n      <p>\n        <a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.dashboard.empty.addExistingChart")), jamonWriter);
    jamonWriter.write("\" class=\"btn btn-primary showTooltip\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( addChartUrl ), jamonWriter);
    jamonWriter.write("\">\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.addChart")), jamonWriter);
    jamonWriter.write("\n        </a>\n      </p>\n      ");
     } 
    jamonWriter.write("\n    </div>\n  ");
     } else {
    jamonWriter.write("\n    <div class=\"cui-flex-space-between\">\n      <div>\n        <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n      </div>\n\n      ");
     if (!isDurationLocked) { 
    jamonWriter.write("\n      ");
     com.wellerix.server.web.common.include.TimeRangeSelection timeRangeSelection = new com.wellerix.server.web.common.include.TimeRangeSelection(getTemplateManager()); 
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n      ");
     } 
    jamonWriter.write("\n     </div>\n\n    ");
     com.wellerix.server.web.cmf.include.QueryFeedback queryFeedback = new com.wellerix.server.web.cmf.include.QueryFeedback(getTemplateManager()); 
    queryFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    ");
     // Managers get the container wrapped in a gridster div, matching the gridster module added to
     // the require list below.
     if (canManage) { 
    jamonWriter.write("\n    <div class=\"gridster\">\n      <div class=\"grid\" id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( viewId), jamonWriter);
    jamonWriter.write("\"></div>\n    </div>\n    ");
     } else { 
    jamonWriter.write("\n      <div id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( viewId), jamonWriter);
    jamonWriter.write("\"></div>\n    ");
     } 
    jamonWriter.write("\n  ");
     } 
    jamonWriter.write("\n\n");
     com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager()); 
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/view/ViewPage");
    jamonWriter.write("\n<script type=\"text/javascript\">\n  require([ \"cloudera/cmf/view/ViewPage\", \"cloudera/chart/TimeRange\", ");
     // gridster joins the require list only when canManage is true; the callback names just the
     // first two modules as parameters.
     if (canManage) { 
    jamonWriter.write(" \"gridster\", ");
     } 
    jamonWriter.write(" \"_\" ], function(ViewPage, TimeRange) {\n      jQuery(function($) {\n          var view = ");
    Escaping.NONE.write(StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(view))), jamonWriter);
    jamonWriter.write(";\n          view.displayName = \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(view.getDisplayName())), jamonWriter);
    jamonWriter.write("\";\n\n          var viewOptions = {\n              container: \"#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( viewId), jamonWriter);
    jamonWriter.write("\",\n              view: view,\n              enableEditing: ");
    // canManage prints as true or false, so the editing, removing and grid-layout flags follow the
    // same rule as the gridster wrapper; exporting is always enabled.
    Escaping.HTML.write(StandardEmitter.valueOf( canManage), jamonWriter);
    jamonWriter.write(",\n              enableRemoving: ");
    Escaping.HTML.write(StandardEmitter.valueOf( canManage), jamonWriter);
    jamonWriter.write(",\n              enableExporting: true,\n              enableGridLayout: ");
    Escaping.HTML.write(StandardEmitter.valueOf( canManage), jamonWriter);
    jamonWriter.write("\n          };\n\n          var options = {\n              container: \".primary-action\",\n              viewOptions: viewOptions\n          };\n\n          var page = new ViewPage(options);\n      });\n  });\n  </script>\n");
     } 
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
      // With no view, the title falls back to the no-results message; the actions menu is passed
      // on as given, even when null.
      String pageTitle = view != null ? view.getDisplayName() : I18n.t("message.noResultsFound");

     com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl titleBreadcrumbsAndTimeControl = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager()); 
    titleBreadcrumbsAndTimeControl.setTimeControlModel(timeControlModel);
    titleBreadcrumbsAndTimeControl.setActionsMenu(actionsMenu);
    titleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter, pageTitle);
    jamonWriter.write("\n");
  }

  /**
   * Set once in the constructor; both rendering sections read these fields rather than ImplData.
   */
  private final TimeControlModel timeControlModel;
  private final View view;
  private final MenuItem actionsMenu;
}
