/*
 * Fills in the hooks that DisplayStatusBaseImpl declares, using one host's values. These hooks
 * produce the container CSS class, the host actions dropdown, the message area, the maintenance
 * mode and commission state blocks, and a hidden POST form carrying the host id. Every hook reads
 * the fields copied from ImplData in the constructor and passes host-derived values into the
 * matching base content renderer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.menu.HostActionsMenuHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

public class HostDisplayStatusImpl
  extends com.wellerix.server.web.cmf.include.DisplayStatusBaseImpl
  implements HostDisplayStatus.Intf
{
  final private boolean currentMode;
  final private com.wellerix.cmf.model.DbHost host;
  final private com.wellerix.cmf.service.HostHandler hostHandler;
  final private com.wellerix.cmf.protocol.firehose.status.HostStatus hostStatus;
  
  /**
   * Runs the base class's optional-argument setup first so its defaults are in place before super
   * is called.
   */
  protected static HostDisplayStatus.ImplData __jamon_setOptionalArguments(HostDisplayStatus.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.include.DisplayStatusBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public HostDisplayStatusImpl(org.jamon.TemplateManager p_templateManager, HostDisplayStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
    host = p_implData.getHost();
    hostHandler = p_implData.getHostHandler();
    hostStatus = p_implData.getHostStatus();
  }
  
  /**
   * Emits a POST form aimed at the hardware action endpoint, with the host id in a hidden field.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
   throws java.io.IOException
  {
    jamonWriter.write("<form id=\"hostForm\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/hardware/do" ), jamonWriter);
    jamonWriter.write("\" method=\"POST\" class=\"form-inline\">\n<input type=\"hidden\" name=\"id\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getId() ), jamonWriter);
    jamonWriter.write("\" />\n</form>\n");
  }
  
  protected void __jamon_innerUnit__renderContainerClass(final java.io.Writer jamonWriter)
   throws java.io.IOException
  {
    // The class name is the display status text followed by "DisplayStatus". For example, a status
    // that prints as X yields class XDisplayStatus.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hostStatus.getDisplayStatus() ), jamonWriter);
    jamonWriter.write("DisplayStatus\n");
  }
  
  protected void __jamon_innerUnit__renderActionsMenu(final java.io.Writer jamonWriter)
   throws java.io.IOException
  {
    // The menu is built from the host and its handler. An empty menu writes only whitespace, so no
    // button appears.
    MenuItem menuItem = new HostActionsMenuHelper(host, hostHandler).getMenuItem();
    if ( !menuItem.getChildren().isEmpty() )
    {
      jamonWriter.write("\n    ");
      MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
      menuDropdown.setClazz("btn btn-default btn-sm");
      menuDropdown.renderNoFlush(jamonWriter, menuItem);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderMessageArea(final java.io.Writer jamonWriter)
   throws java.io.IOException
  {
    // Links to the host's status page and uses the display status's resourceId as the message key.
    __jamon_innerUnit__renderMessageAreaContent(jamonWriter, hostStatus.getDisplayStatus(), CmfPath.to(CmfPath.Type.STATUS, host), I18n.t(hostStatus.getDisplayStatus().resourceId), currentMode);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderMaintenanceMode(final java.io.Writer jamonWriter)
   throws java.io.IOException
  {
    // Passes the effective flag first and the actual flag second, plus a link to a popup listing
    // maintenance-mode dependencies.
    __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter, hostStatus.isInEffectiveMaintenanceMode(), hostStatus.isInActualMaintenanceMode(), EntityLinkHelper.getMaintenanceModeDependencyPopupLink(host));
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderCommissionState(final java.io.Writer jamonWriter)
   throws java.io.IOException
  {
    __jamon_innerUnit__renderCommissionStateContent(jamonWriter, hostStatus.getCommissionState());
    jamonWriter.write("\n");
  }
  
}
