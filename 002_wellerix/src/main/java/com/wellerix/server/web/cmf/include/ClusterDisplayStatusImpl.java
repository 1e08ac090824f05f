/*
 * Writes the cluster-specific parts of the display-status widget by overriding inner units of
 * DisplayStatusBaseImpl: the container class name, a message area linking to the cluster status
 * page, the maintenance-mode indicator and an actions dropdown. The constructor copies the
 * arguments from ClusterDisplayStatus.ImplData into final fields, which these units then read.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.menu.ClusterActionsMenuHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

public class ClusterDisplayStatusImpl
  extends com.wellerix.server.web.cmf.include.DisplayStatusBaseImpl
  implements com.wellerix.server.web.cmf.include.ClusterDisplayStatus.Intf
{
  /**
   * Adds no defaults of its own and delegates to the parent's. It returns the same object so that
   * it can be called inside the super argument list.
   */
  protected static com.wellerix.server.web.cmf.include.ClusterDisplayStatus.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ClusterDisplayStatus.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.include.DisplayStatusBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ClusterDisplayStatusImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.ClusterDisplayStatus.ImplData p_implData)
  {
    // Defaults have to be applied before the base constructor reads ImplData, which is why they
    // are set within the super call rather than after it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
    cluster = p_implData.getCluster();
    status = p_implData.getStatus();
    maintenanceModeLink = p_implData.getMaintenanceModeLink();
    shr = p_implData.getShr();
    hasServices = p_implData.getHasServices();
    allowDelete = p_implData.getAllowDelete();
  }
  
  private final boolean currentMode;
  private final DbCluster cluster;
  private final DisplayStatus status;
  private final Link maintenanceModeLink;
  private final ServiceHandlerRegistry shr;
  private final boolean hasServices;
  private final boolean allowDelete;
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
  {
    
  }
  protected void __jamon_innerUnit__renderContainerClass(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The output is the escaped status text followed directly by "DisplayStatus", so a status that
    // prints as X yields the class name XDisplayStatus.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( status), jamonWriter);
    jamonWriter.write("DisplayStatus\n");
  }
  
  protected void __jamon_innerUnit__renderMessageArea(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // status.resourceId is read directly, so a null status throws NullPointerException here. The
    // message is the translation of that resource id, and the URL points at the cluster's status
    // page.
    __jamon_innerUnit__renderMessageAreaContent(jamonWriter, status, CmfPath.to(CmfPath.Type.STATUS, cluster), I18n.t(status.resourceId), currentMode);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderMaintenanceMode(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // The flag for effective maintenance mode is always passed as false; only the actual-mode flag
    // comes from the cluster.
    __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter, false, cluster.checkMaintenanceMode().isOn(), maintenanceModeLink);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderActionsMenu(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    MenuItem menuItem = new ClusterActionsMenuHelper(cluster, shr, hasServices, allowDelete).getMenuItem();
    // An empty menu produces no dropdown at all, only the trailing newline.
    if ( !menuItem.getChildren().isEmpty() ) { 
      jamonWriter.write("\n  ");
      MenuDropdown __jamon__var_353 = new MenuDropdown(getTemplateManager())
        .setClazz("btn btn-default btn-sm");
      __jamon__var_353.renderNoFlush(jamonWriter, menuItem);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
}
