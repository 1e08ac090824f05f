/*
 * Fills in the service-specific parts of the status panel laid out by DisplayStatusBaseImpl: the
 * container CSS class, the message area with display status and config staleness, the
 * maintenance-mode indicator and the service actions dropdown. The constructor first defaults the
 * two optional client-config flags to false when the caller left them unset, lets the base apply
 * its own defaults, and then copies all arguments into final fields. The overridden units
 * dereference serviceStatus, service or serviceHandler, so these must be non-null whenever such a
 * unit runs.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.menu.ServiceActionsMenuHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ServiceDisplayStatusImpl
  extends DisplayStatusBaseImpl
  implements ServiceDisplayStatus.Intf
{
  
  
  public ServiceDisplayStatusImpl(TemplateManager p_templateManager, ServiceDisplayStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
    service = p_implData.getService();
    serviceStatus = p_implData.getServiceStatus();
    serviceHandler = p_implData.getServiceHandler();
    roleTypes = p_implData.getRoleTypes();
    isClientConfigAvailable = p_implData.getIsClientConfigAvailable();
    hasClientConfig = p_implData.getHasClientConfig();
  }
  
  /**
   * Writes nothing; this subclass adds no child body of its own.
   */
  @Override
  protected void child_render_1(final Writer jamonWriter)
  {
  }
  
  
  
  @Override
  protected void __jamon_innerUnit__renderContainerClass(final Writer jamonWriter)
    throws IOException
  {
    // The class name is the display status value followed by the literal suffix DisplayStatus; for
    // example, a status that prints as X yields XDisplayStatus.
    Escaping.HTML.write(StandardEmitter.valueOf(serviceStatus.getDisplayStatus()), jamonWriter);
    
    jamonWriter.write("DisplayStatus\n");
  }
  
  
  @Override
  protected void __jamon_innerUnit__renderMessageArea(final Writer jamonWriter)
    throws IOException
  {
    final DisplayStatus status = serviceStatus.getDisplayStatus();
    ConfigStalenessStatus stalenessStatus = serviceStatus.getConfigStalenessStatus();
    ServiceState serviceState = serviceStatus.getScmServiceState();
    // The service state may replace the reported staleness with its own result, and whatever it
    // returns is what renderOutdatedConfig receives.
    stalenessStatus = serviceState.getConfigStalenessStatus(stalenessStatus);
    ConfigStalenessStatus clientStaleness =
        serviceHandler.getClientConfigStalenessStatus(service);
    
    // The message links to the service's status page and uses the localized text for the status's
    // resourceId.
    __jamon_innerUnit__renderMessageAreaContent(jamonWriter, status, CmfPath.to(CmfPath.Type.STATUS, service), I18n.t(status.resourceId), currentMode);
    jamonWriter.write("\n");
    __jamon_innerUnit__renderOutdatedConfig( jamonWriter, stalenessStatus, clientStaleness, service);
    jamonWriter.write("\n");
  }
  
  
  
  
  
  @Override
  protected void __jamon_innerUnit__renderMaintenanceMode(final Writer jamonWriter)
    throws IOException
  {
    // Passes both the effective and the actual maintenance-mode flags, plus a dependency popup
    // link for the service, to the shared content unit.
    __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter, serviceStatus.isInEffectiveMaintenanceMode(), serviceStatus.isInActualMaintenanceMode(), EntityLinkHelper.getMaintenanceModeDependencyPopupLink(service));
    jamonWriter.write("\n");
  }
  
  
  
  
  
  
  
  
  
  
  @Override
  protected void __jamon_innerUnit__renderActionsMenu(final Writer jamonWriter)
    throws IOException
  {
    MenuItem menuItem = new ServiceActionsMenuHelper(service, serviceHandler, roleTypes,
        hasClientConfig, isClientConfigAvailable).getMenuItem();
    // When the helper produced no child actions, the dropdown and its surrounding whitespace are
    // skipped, so an empty menu button is not shown.
    if (!menuItem.getChildren().isEmpty()) {
      jamonWriter.write("\n  ");
      
      {
        MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
        menuDropdown.setClazz("btn btn-default btn-sm");
        menuDropdown.renderNoFlush(jamonWriter, menuItem);
      }
      
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Defaults apply only to flags the caller never set, so an explicit true survives. The base
   * defaults are then applied to the same object.
   */
  protected static ServiceDisplayStatus.ImplData __jamon_setOptionalArguments(ServiceDisplayStatus.ImplData p_implData)
  {
    if (!p_implData.getIsClientConfigAvailable__IsNotDefault())
    {
      p_implData.setIsClientConfigAvailable(false);
    }
    if (!p_implData.getHasClientConfig__IsNotDefault())
    {
      p_implData.setHasClientConfig(false);
    }
    DisplayStatusBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final boolean currentMode;
  private final DbService service;
  private final ServiceStatus serviceStatus;
  private final ServiceHandler serviceHandler;
  private final List<String> roleTypes;
  private final boolean isClientConfigAvailable;
  private final boolean hasClientConfig;
}
