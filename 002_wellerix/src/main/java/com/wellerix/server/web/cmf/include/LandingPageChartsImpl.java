/*
 * Renders the landing page charts block. It writes a chart actions dropdown and a time range
 * selector floated right, then a heading with a hidden spinner and the query feedback. Last comes
 * the view, rendered inside a ViewContainer. The user's dashboard permissions and the defaultView
 * flag decide which container features are switched on.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.cmf.view.ViewMenuHelper;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeSelection;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class LandingPageChartsImpl
  extends org.jamon.AbstractTemplateImpl
  implements LandingPageCharts.Intf
{
  protected static LandingPageCharts.ImplData __jamon_setOptionalArguments(LandingPageCharts.ImplData p_implData)
  {
    return p_implData;
  }
  
  public LandingPageChartsImpl(org.jamon.TemplateManager p_templateManager, LandingPageCharts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    view = p_implData.getView();
    defaultView = p_implData.getDefaultView();
    clusters = p_implData.getClusters();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Dashboard users get editing, and dashboard admins get layout control, but only when the view
    // is not the default one.
    final boolean canAddToDashboard = ViewUtils.isDashboardUser();
    final boolean canManage = ViewUtils.isDashboardAdmin();
    // The menu and the container share one empty, immutable context.
    final Map<String, String> context = ImmutableMap.of();
    // A fixed element id that is passed to the container along with the view.
    final String viewId = "charts-view-id";
    MenuItem dropdown = ViewMenuHelper.getChartActionsMenuForLandingPage(view, defaultView, context);
    jamonWriter.write("<div class=\"pull-right\">\n  <div class=\"btn-group\">\n  ");
    MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
    menuDropdown.setClazz("btn btn-link btn-xs");
    menuDropdown.renderNoFlush(jamonWriter, dropdown);
    jamonWriter.write("\n  </div>\n</div>\n<div class=\"pull-right\">\n    ");
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.charts") ), jamonWriter);
    jamonWriter.write(" <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i></h2>\n\n");
    QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
    queryFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n<section class=\"chart-section\">\n    ");
    ViewContainer viewContainer = new ViewContainer(getTemplateManager());
    viewContainer.setContext(context);
    // Example: an admin on the default view has canManage true and defaultView true, so removing,
    // content reset and grid layout all come out false. Editing depends only on canAddToDashboard.
    viewContainer.setEnableRemoving(canManage && !defaultView);
    viewContainer.setEnableResetContent(canManage && !defaultView);
    viewContainer.setEnableGridLayout(canManage && !defaultView);
    viewContainer.setEnableEditing(canAddToDashboard);
    // Load-all is always on and triggers are always off, whatever the user's permissions.
    viewContainer.setEnableLoadAll(true);
    viewContainer.setEnableTriggers(false);
    viewContainer.renderNoFlush(jamonWriter, viewId, view);
    jamonWriter.write("\n</section>\n");
  }
  private final View view;
  private final boolean defaultView;
  private final List<DbCluster> clusters;
}
