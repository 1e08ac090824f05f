/*
 * Fills the HealthBase layout hooks for one host. The container class and message area come from
 * the host's health summary, and the actions menu comes from the host handler's commands.
 * Maintenance mode and commission state come from the same HostHealthAndState lookup. The host,
 * handler and lookup are copied from the impl data in the constructor and shared by all the hooks.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.MenuLinkRenderer;

public class HostHealthImpl
  extends HealthBaseImpl
  implements HostHealth.Intf
{




  /**
   * Runs the parent's optional-argument step first; neither level sets defaults, so the data
   * passes through unchanged.
   */
  protected static HostHealth.ImplData __jamon_setOptionalArguments(HostHealth.ImplData p_implData)
  {
    HealthBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostHealthImpl(
    org.jamon.TemplateManager p_templateManager,
    HostHealth.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    hostHandler = p_implData.getHostHandler();
    hostHealthAndState = p_implData.getHostHealthAndState();
  }

  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  /**
   * Gives a class such as "ServiceStatus badHealth" for a summary tag of "bad".
   */
  protected void __jamon_innerUnit__renderContainerClass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    HealthTestResult.Summary health = hostHealthAndState.getHealth(host);
    jamonWriter.write("ServiceStatus ");
    org.jamon.escaping.Escaping.HTML.write(
      org.jamon.emit.StandardEmitter.valueOf(
        health.tag()),
      jamonWriter);
    jamonWriter.write("Health\n");
  }
  /**
   * Internal commands are skipped. Each other command links to the host's execute-command path and
   * is enabled by isAvailable(host). needSeparator records whether any such command was written,
   * so the divider before the maintenance-mode entry appears only when something precedes it. If
   * every command is internal, the CMON entry stands alone.
   */
  protected void __jamon_innerUnit__renderActionsMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
     boolean needSeparator = false; 
     for (HostCommandHandler command : hostHandler.getHostCommands()) { 
      jamonWriter.write("\n    ");
       if (!command.isInternal()) { 
        jamonWriter.write("\n        ");
         __jamon_innerUnit__renderCommand(jamonWriter, command, CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, host), command.isAvailable(host)); 
        jamonWriter.write("\n        ");
         needSeparator = true; 
       } 
      jamonWriter.write("\n");
     } 
    jamonWriter.write("\n\n");
     if (ProductState.hasFeature(ProductState.Feature.CMON)) { 
      jamonWriter.write("\n");
       if (needSeparator) { 
        jamonWriter.write("<li class=\"divider\"></li>");
         needSeparator = false; 
       } 
      jamonWriter.write("\n<li>");
       MenuLinkRenderer menuLinkRenderer = new MenuLinkRenderer(getTemplateManager());
      menuLinkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getMaintenanceModeLink(host));
      jamonWriter.write("\n</li>\n");
    } 
    jamonWriter.write("\n");
  }
  protected void __jamon_innerUnit__renderMessageArea(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    HealthTestResult.Summary health = hostHealthAndState.getHealth(host);
    // The health summary chooses both the link class and the resource id of the localized status
    // text, and the link leads to the host's status path.
    __jamon_innerUnit__renderMessageAreaContent(jamonWriter, health, CmfPath.to(CmfPath.Type.STATUS, host), I18n.t(health.getResourceIdForStatus()));
    jamonWriter.write("\n");
  }
  protected void __jamon_innerUnit__renderMaintenanceMode(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
     // The same inMaintenanceMode(host) call supplies both flags, so outside current mode a true
     // result shows the actual-mode icon.
     __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter, hostHealthAndState.inMaintenanceMode(host), hostHealthAndState.inMaintenanceMode(host), EntityLinkHelper.getMaintenanceModeDependencyPopupLink(host));
    jamonWriter.write("\n");
  }
  protected void __jamon_innerUnit__renderCommissionState(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Renders only the commission state icon, with its text turned off.
    CommissionStateAndIcon commissionStateAndIcon = new CommissionStateAndIcon(getTemplateManager());
    commissionStateAndIcon.setShowText(false);
    commissionStateAndIcon.renderNoFlush(jamonWriter, hostHealthAndState.getCommissionState(host));
    jamonWriter.write("\n");
  }

  private final DbHost host;
  private final HostHandler hostHandler;
  private final HostHealthAndState hostHealthAndState;

}
