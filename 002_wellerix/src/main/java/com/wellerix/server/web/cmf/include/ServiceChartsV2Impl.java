/*
 * Renders the charts section for a role, service or host. It writes a chart-actions dropdown and a
 * time-range picker floated right, a localized heading with a hidden spinner, query feedback, and
 * then the view container that holds the charts. The constructor first passes the data through
 * __jamon_setOptionalArguments, which nulls role, service and host unless the caller set them, and
 * then copies every argument into final fields. renderNoFlush takes the first non-null of role,
 * service and host to build the view context, the actions menu and the trigger permission. It
 * passes those, together with the dashboard-user and dashboard-admin checks, to the nested
 * ViewContainer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.cmf.view.ViewMenuHelper;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeSelection;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ServiceChartsV2Impl extends AbstractTemplateImpl
  implements ServiceChartsV2.Intf
{
  private final String id;
  private final boolean defaultView;
  private final View view;
  private final String key;
  private final DbRole role;
  private final DbService service;
  private final DbHost host;
  
  /**
   * Sets each of the three entity arguments the caller never set to null, so the null checks in
   * renderNoFlush see null for anything the caller left out. It returns the same object so it can
   * be passed inline to the super constructor.
   */
  protected static ServiceChartsV2.ImplData __jamon_setOptionalArguments(ServiceChartsV2.ImplData p_implData)
  {
    if (!p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if (!p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    if (!p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    return p_implData;
  }
  
  public ServiceChartsV2Impl(TemplateManager p_templateManager, ServiceChartsV2.ImplData p_implData)
  {
    // The optional-argument pass must run before the fields below are read from p_implData, which
    // is why it sits inside the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultView = p_implData.getDefaultView();
    view = p_implData.getView();
    key = p_implData.getKey();
    role = p_implData.getRole();
    service = p_implData.getService();
    host = p_implData.getHost();
  }
  
  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    final String id = this.id;
    final boolean defaultView = this.defaultView;
    final View view = this.view;
    final String key = this.key;
    final DbRole role = this.role;
    final DbService service = this.service;
    final DbHost host = this.host;
    
    // When none of role, service or host is set, the context and actions menu stay null and
    // triggers stay off. Those values still go to MenuDropdown and ViewContainer unchanged.
    Map<String, String> context = null;
    ViewBinder vb = new ViewBinder();
    boolean canAddToDashboard = ViewUtils.isDashboardUser();
    boolean canManage = ViewUtils.isDashboardAdmin();
    
    MenuItem chartsActionMenu = null;
    boolean enableTriggers = false;
    
    // Role wins over service, and service over host: if a caller sets both role and service, only
    // role drives the context, the menu and the permission.
    if (role != null) {
      context = vb.getContext(role);
      chartsActionMenu = ViewMenuHelper.getChartActionsMenuForRole(role, view, defaultView);
      enableTriggers = CurrentUser.hasAuthorityForRole(role, "ROLE_ADMIN");
    } else if (service != null) {
      // Only the service branch uses key, both for its context and for its menu.
      context = vb.getContext(service, key);
      chartsActionMenu = ViewMenuHelper.getChartActionsMenuForService(service, key, view, defaultView);
      enableTriggers = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
    } else if (host != null) {
      context = vb.getContext(host);
      chartsActionMenu = ViewMenuHelper.getChartActionsMenuForHost(host, view, defaultView);
      enableTriggers = CurrentUser.hasAuthorityForHost(host, "ROLE_ADMIN");
    }
    
    jamonWriter.write("<div class=\"pull-right\">\n    <div class=\"btn-group\">\n      ");
    
    {
      MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
      menuDropdown.setClazz("btn btn-link btn-xs");
      menuDropdown.renderNoFlush(jamonWriter, chartsActionMenu);
    }
    
    jamonWriter.write("\n    </div>\n</div>\n<div class=\"pull-right\">\n    ");
    
    {
      TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
      timeRangeSelection.renderNoFlush(jamonWriter);
    }
    
    jamonWriter.write("\n</div>\n<h2>\n    ");
    
    // The label text goes through HTML escaping, while the surrounding markup is written raw.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
    
    jamonWriter.write("\n    <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n</h2>\n\n");
    
    {
      QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
      queryFeedback.renderNoFlush(jamonWriter);
    }
    
    jamonWriter.write("\n");
    {
      ViewContainer viewContainer = new ViewContainer(getTemplateManager());
      viewContainer.setContext(context);
      // Removing, content reset and grid layout need both the dashboard-admin check and a
      // non-default view, so an admin on the default view gets none of them. Editing depends only
      // on the dashboard-user check.
      viewContainer.setEnableRemoving(canManage && !defaultView);
      viewContainer.setEnableResetContent(canManage && !defaultView);
      viewContainer.setEnableGridLayout(canManage && !defaultView);
      viewContainer.setEnableEditing(canAddToDashboard);
      viewContainer.setEnableTriggers(enableTriggers);
      viewContainer.renderNoFlush(jamonWriter, id, view);
    }
    jamonWriter.write("\n");
  }
  
}
