/*
 * Renders the cluster charts section. It writes a right-aligned chart actions dropdown and a
 * time-range selector, then a localized "Charts" heading with a hidden spinner. After that come
 * query feedback and a ViewContainer that shows the given view. Two permission checks from
 * ViewUtils, together with defaultView, decide which editing features the container turns on. The
 * cluster supplies both the menu contents and the key/value context map passed to the container.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewMenuHelper;
import com.wellerix.server.web.cmf.view.ViewUtils;

import java.util.Map;

public class ClusterStatusPageChartsImpl
extends org.jamon.AbstractTemplateImpl
implements com.wellerix.server.web.cmf.include.ClusterStatusPageCharts.Intf
{
  protected static ClusterStatusPageCharts.ImplData __jamon_setOptionalArguments(ClusterStatusPageCharts.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  public ClusterStatusPageChartsImpl(org.jamon.TemplateManager p_templateManager, ClusterStatusPageCharts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    view = p_implData.getView();
    defaultView = p_implData.getDefaultView();
    cluster = p_implData.getCluster();
  }
  
  private final View view;
  private final boolean defaultView;
  private final com.wellerix.cmf.model.DbCluster cluster;
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Both permission checks run once per render and are reused for the container settings below.
    final boolean canAddToDashboard = ViewUtils.isDashboardUser();
    
    final boolean canManage = ViewUtils.isDashboardAdmin();
    
    ViewBinder vb = new ViewBinder();
    // Context the container receives as string pairs, derived from the cluster by ViewBinder.
    Map<String, String> context = vb.getContext(cluster);
    
    jamonWriter.write("<div class=\"pull-right\">\n  <div class=\"btn-group\">\n  ");
    com.wellerix.server.web.common.menu.MenuDropdown menuDropdown = null;
    menuDropdown = new com.wellerix.server.web.common.menu.MenuDropdown(getTemplateManager());
    menuDropdown.setClazz("btn btn-link btn-xs");
    // The dropdown's entries depend on the cluster, the view and whether it is the default view.
    menuDropdown.renderNoFlush(jamonWriter, ViewMenuHelper.getChartActionsMenuForCluster(cluster,view, defaultView));
    jamonWriter.write("\n  </div>\n</div>\n<div class=\"pull-right\">\n    ");
    com.wellerix.server.web.common.include.TimeRangeSelection timeRangeSelection = null;
    timeRangeSelection = new com.wellerix.server.web.common.include.TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.charts"))
      , jamonWriter);
    // The spinner starts hidden through inline display: none.
    jamonWriter.write(" <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i></h2>\n\n");
    com.wellerix.server.web.cmf.include.QueryFeedback queryFeedback = null;
    queryFeedback = new com.wellerix.server.web.cmf.include.QueryFeedback(getTemplateManager());
    queryFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n<section class=\"chart-section\">\n    ");
    com.wellerix.server.web.cmf.view.ViewContainer viewContainer = null;
    viewContainer = new com.wellerix.server.web.cmf.view.ViewContainer(getTemplateManager());
    viewContainer.setContext(context);
    // Removing, content reset and grid layout need dashboard-admin permission and a non-default
    // view. For example, an admin viewing the default view gets all three false.
    viewContainer.setEnableRemoving(canManage && !defaultView);
    viewContainer.setEnableResetContent(canManage && !defaultView);
    viewContainer.setEnableGridLayout(canManage && !defaultView);
    // Editing follows only the dashboard-user check and ignores defaultView.
    viewContainer.setEnableEditing(canAddToDashboard);
    viewContainer.setEnableLoadAll(true);
    viewContainer.setEnableTriggers(false);
    // The string is passed as the container's identifier for this view on the page.
    viewContainer.renderNoFlush(jamonWriter, "cluster-charts-view", view);
    jamonWriter.write("\n</section>\n");
  }
}
