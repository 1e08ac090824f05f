/*
 * Writes the rows of a services HTML table, one row per ServiceTableHelper, with six cells: name
 * link, status, stale-config icon, roles, maintenance mode and action menu. An empty collection
 * produces a single placeholder row holding the escaped message. The constructor first applies
 * defaults to the optional arguments and then copies every argument into final fields. Per-service
 * status, state, staleness and maintenance flags are all queried from the shared
 * ServiceHealthAndState. Nested templates are created with the same TemplateManager and written
 * into the same writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.ServiceHealthAndState;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.menu.ServiceMiniActionsMenuHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ServicesTableBodyImpl
  extends AbstractTemplateImpl
  implements ServicesTableBody.Intf
{
  
  /**
   * Runs before the superclass constructor and mutates the caller's holder in place: message
   * becomes "" and showCommands becomes true when not set explicitly.
   */
  protected static ServicesTableBody.ImplData __jamon_setOptionalArguments(ServicesTableBody.ImplData p_implData)
  {
    if(! p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage("");
    }
    if(! p_implData.getShowCommands__IsNotDefault())
    {
      p_implData.setShowCommands(true);
    }
    return p_implData;
  }
  
  /**
   * Fields are read after the defaults are applied, so message is only null if a caller set null
   * explicitly.
   */
  public ServicesTableBodyImpl(TemplateManager p_templateManager, ServicesTableBody.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceHelpersForCluster = p_implData.getServiceHelpersForCluster();
    serviceHealthAndState = p_implData.getServiceHealthAndState();
    currentMode = p_implData.getCurrentMode();
    message = p_implData.getMessage();
    showCommands = p_implData.getShowCommands();
  }
  
  private final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster;
  
  private final ServiceHealthAndState serviceHealthAndState;
  
  private final boolean currentMode;
  
  private final String message;
  
  private final boolean showCommands;
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    TemplateManager jamonLocalTemplateManager = getTemplateManager();
    
    // The placeholder row has six cells to match the six header columns written by
    // ServicesTableImpl. A null collection throws NullPointerException here.
    if ( serviceHelpersForCluster.isEmpty())
    {
      jamonWriter.write("\n  <tr>\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(message), jamonWriter);
      jamonWriter.write("</td>\n    <td></td>\n    <td></td>\n    <td></td>\n    <td></td>\n    <td></td>\n  </tr>\n");
    }
    jamonWriter.write("\n");
    for (ControllerUtils.ServiceTableHelper serviceHelper : serviceHelpersForCluster)
    {
      jamonWriter.write("\n");
      DbService service = serviceHelper.service;
      // Status and state both depend on the service's handler, while config staleness depends only
      // on the service.
      DisplayStatus status = serviceHealthAndState.getDisplayStatus(service, serviceHelper.serviceHandler);
      ServiceState serviceState = serviceHealthAndState.getServiceState(service, serviceHelper.serviceHandler);
      boolean staleConfig = serviceHealthAndState.isConfigStale(service);
      // The staleness flag is passed into the state object, which decides whether the
      // outdated-config icon appears in the third cell.
      boolean isRunningWithStaleConfig = serviceState.isRunningWithStaleConfig(staleConfig);
      jamonWriter.write("<tr class=\"service\">\n    <td>\n        ");
      {
        ServiceLink serviceLink = new ServiceLink(jamonLocalTemplateManager);
        serviceLink.renderNoFlush(jamonWriter, service, "Services Table");
      }
      jamonWriter.write("\n    </td>\n    <td>\n        <a href=\"");
      // The status cell links to the service's default page, escaped as an HTML attribute value.
      Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DEFAULT, service)), jamonWriter);
      jamonWriter.write("\">");
      {
        DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(jamonLocalTemplateManager);
        displayStatusAndIcon.setShowText(true);
        displayStatusAndIcon.setShowIcon(true);
        displayStatusAndIcon.renderNoFlush(jamonWriter, status);
      }
      jamonWriter.write("</a>\n    </td>\n    <td>\n        ");
      // Leaves the cell empty unless the service is running with stale config.
      if ( isRunningWithStaleConfig)
      {
        jamonWriter.write("\n            <i title=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.outdatedConfig")), jamonWriter);
        jamonWriter.write("\" class=\"showTooltip outdated_config14x14\"></i>\n        ");
      }
      jamonWriter.write("\n    </td>\n    <td class=\"wrap\">\n        ");
      __jamon_innerUnit__renderRoles(jamonWriter, serviceHelper);
      jamonWriter.write("\n    </td>\n    <td>\n        ");
      __jamon_innerUnit__renderMaintenanceMode(jamonWriter, service);
      jamonWriter.write("\n    </td>\n    <td>\n        ");
      __jamon_innerUnit__renderActionMenu(jamonWriter, serviceHelper);
      jamonWriter.write("\n    </td>\n</tr>\n");
    }
    jamonWriter.write("\n\n");
  }
  
  
  /**
   * Zero roles print the localized "none" label. Otherwise, each non-null entry becomes a link,
   * and a comma follows it unless its position is the last. Null entries print no link but still
   * count toward the position and still get a trailing space. For example, with three roles A, B,
   * C the output is "A, B, C ".
   */
  private void __jamon_innerUnit__renderRoles(final Writer jamonWriter, final ControllerUtils.ServiceTableHelper serviceHelper)
    throws IOException
  {
    jamonWriter.write("<span>\n");
    if ( (0 == serviceHelper.roles.size()))
    {
      jamonWriter.write("\n    ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.none")), jamonWriter);
      jamonWriter.write("\n");
    }
    else
    {
      jamonWriter.write("\n    ");
      int ii = 0;
      for (WebController.ServiceRoleParams roleParams : serviceHelper.roles.values()) {
        if (null != roleParams) {
          jamonWriter.write("<a href=\"");
          Escaping.HTML.write(StandardEmitter.valueOf(roleParams.ahref), jamonWriter);
          jamonWriter.write("\">");
          Escaping.HTML.write(StandardEmitter.valueOf(roleParams.humanizedRoleTypeName), jamonWriter);
          jamonWriter.write("</a>");
          if (ii < serviceHelper.roles.size()-1) {
            jamonWriter.write(",");
          }
        }
        jamonWriter.write(" ");
        ii++;
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n</span>\n");
  }
  
  /**
   * In current mode, both flags lead to the same dependency popup link, shown when either is true.
   * Otherwise an icon is drawn, and the actual-mode icon takes precedence over the effective-mode
   * icon when both are true.
   */
  private void __jamon_innerUnit__renderMaintenanceMode(final Writer jamonWriter, final DbService service)
    throws IOException
  {
    boolean inEffectiveMaintenanceMode = serviceHealthAndState.inEffectiveMaintenanceMode(service);
    boolean inActualMaintenanceMode = serviceHealthAndState.inActualMaintenanceMode(service);
    Link maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(service);
    if (currentMode)
    {
      jamonWriter.write("\n");
      if ( (inEffectiveMaintenanceMode || inActualMaintenanceMode))
      {
        jamonWriter.write("\n");
        {
          LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
          linkRenderer.renderNoFlush(jamonWriter, maintenanceModeLink);
        }
        jamonWriter.write("\n");
      }
      jamonWriter.write("\n");
    }
    else
    {
      if (inActualMaintenanceMode)
      {
        jamonWriter.write("\n<i title=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.maintenanceMode.actual")), jamonWriter);
        jamonWriter.write("\" class=\"maintenanceIconActual16x16\"></i>\n");
      }
      else
      {
        if (inEffectiveMaintenanceMode)
        {
          jamonWriter.write("\n<i title=\"");
          Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.maintenanceMode.effective")), jamonWriter);
          jamonWriter.write("\" class=\"maintenanceIconEffective16x16\"></i>\n");
        }
      }
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Only rendered when showCommands is true and the current user is an admin. Outside current
   * mode, the menu is still emitted, but the div gets a tooltip saying the menu works only in
   * current mode.
   */
  private void __jamon_innerUnit__renderActionMenu(final Writer jamonWriter, final ControllerUtils.ServiceTableHelper serviceHelper)
    throws IOException
  {
    DbService service = serviceHelper.service;
    if ( (showCommands && CurrentUser.isAdmin()))
    {
      jamonWriter.write("\n    <div class=\"serviceCommands currentModeOnly btn-group alignRight showTooltip\"\n        ");
      if ( ( ! currentMode))
      {
        jamonWriter.write("\n        title=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.menuAvailableInCurrentOnly")), jamonWriter);
        jamonWriter.write("\"\n        ");
      }
      jamonWriter.write("\n    >\n        ");
      {
        // The menu contents are built per service from the service and its handler, then drawn as
        // a dropdown with the "btn" class.
        MenuItem menuItem
          = new ServiceMiniActionsMenuHelper(service,
            serviceHelper.serviceHandler).getMenuItem();
        MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
        menuDropdown.setClazz("btn");
        menuDropdown.renderNoFlush(jamonWriter, menuItem);
      }
      jamonWriter.write("\n    </div>\n");
    }
    jamonWriter.write("\n");
  }
  

}
