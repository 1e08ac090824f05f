/*
 * Renders the shared frame of role-instance pages: a content area, a status-bar script and a title
 * bar with tabs. The constructor fills defaults for unset optional arguments inside the super
 * call, then copies role, handler, selected path type and time control model into final fields.
 * child_render_3 either shows a placeholder-service alert or delegates to the subclass's
 * child_render_4, and it emits the status-bar script in both cases. The title-bar unit reads the
 * same fields to build breadcrumbs, the time control and the tab menu.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;
import com.wellerix.server.web.common.menu.MenuItems;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public abstract class RoleInstanceBaseImpl extends ClustersBaseImpl implements RoleInstanceBase.Intf {

  private final DbRole role;
  private final RoleHandler roleHandler;
  private final TimeControlModel timeControlModel;

  // Fills in defaults for optional arguments the caller did not set.
  protected static RoleInstanceBase.ImplData __jamon_setOptionalArguments(RoleInstanceBase.ImplData p_implData) { if (!p_implData.getSelectedPathType__IsNotDefault()) p_implData.setSelectedPathType(CmfPath.Type.STATUS); 
    // An unset time control model becomes null, so rendering cannot tell it apart from an explicit
    // null.
    if (!p_implData.getTimeControlModel__IsNotDefault()) p_implData.setTimeControlModel(null); 
    // Defaults apply only where no flag is set, so whichever level sets a value first wins;
    // RoleInstanceChartsImpl sets CHARTS before calling here, so STATUS is skipped for charts
    // pages.
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData); return p_implData;
  }
  
  private final CmfPath.Type selectedPathType;
  
  public RoleInstanceBaseImpl(TemplateManager p_templateManager, RoleInstanceBase.ImplData p_implData)
  {
    // Defaults are filled within the super call, before any field below is read, so the fields see
    // the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.role = p_implData.getRole();
    this.roleHandler = p_implData.getRoleHandler();
    this.selectedPathType = p_implData.getSelectedPathType();
    this.timeControlModel = p_implData.getTimeControlModel();
  }
  
  /**
   * Supplied by each concrete page with its own content; it is only reached when the service is
   * not a placeholder.
   */
  abstract protected void child_render_4(Writer jamonWriter) throws IOException;
  
  protected void child_render_3(final Writer jamonWriter) throws IOException {
    // A placeholder service handler replaces the page content with a danger alert, and
    // child_render_4 is never called.
    if (this.roleHandler.getServiceHandler().isPlaceholder()) {
      jamonWriter.write("\n  <div class=\"alert-block alert alert-danger\"><i class=\"error fa fa-exclamation-circle\"></i> ");
      
      // The localized message takes the service type as its argument and is written with
      // Escaping.NONE, so it is not escaped.
      Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.service.placeholderText", new Object[] { this.role.getService().getServiceType() })), jamonWriter);
      
      jamonWriter.write("</div>\n");
    }
    else {
      jamonWriter.write("\n  ");
      child_render_4(jamonWriter);
      jamonWriter.write("\n");
    }
    // Everything from here runs whichever branch was taken, so the status-bar script is present on
    // both pages.
    jamonWriter.write("\n\n");
    
    SimpleScript __jamon__var_582 = new SimpleScript(getTemplateManager());
    __jamon__var_582.setJsPath("cloudera/cmf/common/legacy/EntityStatusBar");
    // clusterId is the cluster id only when the role has a service and that service has a cluster,
    // otherwise an empty string; ajaxUrl points at the role's health status bar path.
    __jamon__var_582.setParameters(ImmutableMap.of("clusterId", this.role.getService() != null ? this.role.getService().getCluster() != null ? this.role.getService().getCluster().getId() : "" : "", "ajaxUrl", CmfPath.to(CmfPath.Type.HEALTH_STATUS_BAR, new Object[] { this.role })));
    
    __jamon__var_582.renderNoFlush(jamonWriter, "dontcare");
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    TitleBreadcrumbsAndTimeControl __jamon__var_583 = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    // The title element carries the role's name in a data attribute next to its class.
    __jamon__var_583.setTitleAttrs(ImmutableMap.of("class", "roleActiveState", "data-active-state-for-role", this.role.getName()));
    
    __jamon__var_583.setHideHealthIcon(false);
    __jamon__var_583.setTimeControlModel(this.timeControlModel);
    __jamon__var_583.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForRole(this.role, false));
    // The icon class is built from the service type, so a type of X gives "showTooltip serviceIcon
    // XServiceIcon", and the tooltip is the service handler's localized description.
    __jamon__var_583.setTitleIconAttrs(ImmutableMap.of("class", "showTooltip serviceIcon " + this.role.getService().getServiceType() + "ServiceIcon", "title", I18n.t(this.roleHandler.getServiceHandler().getServiceDescriptionResourceId())));
    
    // The humanized role type becomes the title text.
    __jamon__var_583.renderNoFlush(jamonWriter, Humanize.humanizeRoleType(this.role.getRoleType()));
    jamonWriter.write("\n\n<div class=\"page-header cmf-page-nav\">\n  ");
    
    MenuItems __jamon__var_584 = new MenuItems(getTemplateManager());
    __jamon__var_584.setClazz("inlineBlock nav nav-tabs");
    // The selected tab text depends on selectedPathType, so the default decides which tab is
    // highlighted: STATUS normally, CHARTS on charts pages.
    __jamon__var_584.renderNoFlush(jamonWriter, CmfPath.Role.getTopLevelMenuItems(this.role, this.roleHandler), CmfPath.Role.getTopLevelSelectedTabText(this.role, this.selectedPathType));
    
    jamonWriter.write("\n</div>\n");
  }
}
