/*
 * Supplies the cluster-specific parts of the HealthBase layout: the actions menu and the
 * maintenance-mode section. When the cluster has services, the menu lists every non-internal
 * command from the registry entry for this cluster. Each one appears as a working AjaxLink or as a
 * disabled entry, depending on isAvailable. A rename link comes next, then a maintenance-mode link
 * when the CMON feature is on. A cluster without services gets only rename and delete links. All
 * named links come from EntityLinkHelper and are drawn by MenuLinkRenderer. The constructor copies
 * the render arguments from ImplData into final fields that the methods below read.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.ClusterHealthAndState;
import com.wellerix.server.web.cmf.CmfPath;

public class ClusterHealthImpl
  extends com.wellerix.server.web.cmf.include.HealthBaseImpl
  implements ClusterHealth.Intf
{
  protected static ClusterHealth.ImplData __jamon_setOptionalArguments(ClusterHealth.ImplData p_implData)
  {
    // The parent's optional-argument step runs first, on the same ImplData object, before this
    // subclass could add anything of its own.
    HealthBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ClusterHealthImpl(org.jamon.TemplateManager p_templateManager, ClusterHealth.ImplData p_implData)
  {
    // The super call receives the data after the optional-argument step, and only then are the
    // cluster arguments copied into fields.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
    cluster = p_implData.getCluster();
    clusterHealthAndState = p_implData.getClusterHealthAndState();
    shr = p_implData.getShr();
    hasServices = p_implData.getHasServices();
  }
  
  private final boolean currentMode;
  private final DbCluster cluster;
  private final ClusterHealthAndState clusterHealthAndState;
  private final ServiceHandlerRegistry shr;
  private final boolean hasServices;

  // This template contributes no body content of its own to the parent layout.
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
  {
  }
  
  /**
   * Internal commands produce only a newline. For other commands, availability chooses the markup.
   * An available command becomes a link of class AjaxLink whose href is the command URL. An
   * unavailable one becomes a link of class "disabled" that carries the same URL in a name
   * attribute instead of href. For example, a non-internal command that is not available produces
   * a list item containing a disabled link and the display name followed by "...".
   */
  private void __jamon_innerUnit__renderClusterCommand(final java.io.Writer jamonWriter, final ClusterCommandHandler cmd)
    throws java.io.IOException
  {
    if (!cmd.isInternal()) {
      jamonWriter.write("\n<li>\n");
      if (cmd.isAvailable(cluster)){
        jamonWriter.write("\n<a class=\"AjaxLink\"\n    href=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Cluster.getCommandUrl(cluster, cmd.getName())), jamonWriter);
        jamonWriter.write("\"\n    title=\"");
        // The help text goes into a title attribute and gets strict HTML escaping; the display
        // name below is element text and gets plain HTML escaping.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getHelp()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getDisplayName()), jamonWriter);
        jamonWriter.write("...</a>\n");
      }else {
        jamonWriter.write("\n<a class=\"disabled\"\n    name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Cluster.getCommandUrl(cluster, cmd.getName())), jamonWriter);
        jamonWriter.write("\"\n    title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getHelp()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getDisplayName()), jamonWriter);
        jamonWriter.write("...</a>\n");
      }
      jamonWriter.write("\n</li>\n");
    }
    jamonWriter.write("\n");
  }
  
  
  /**
   * This is the only place the delete link is written, so deletion is offered only when
   * hasServices is false.
   */
  private void __jamon_innerUnit__renderEmptyClusterCommandMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<li>");
    __jamon_innerUnit__renderRenameClusterLink(jamonWriter);
    jamonWriter.write("</li>\n<li class=\"divider\"></li>\n<li>");
    __jamon_innerUnit__renderDeleteClusterLink(jamonWriter);
    jamonWriter.write("</li>\n");
  }
  
  private void __jamon_innerUnit__renderClusterCommandMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Every command of this cluster's version is visited; internal ones produce nothing.
    for (ClusterCommandHandler cmd : shr.get(cluster).getClusterCommands()) {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderClusterCommand(jamonWriter, cmd);
      jamonWriter.write("\n");
    }
    // The divider and rename link always follow the command list, even when every command is
    // internal and none is shown.
    jamonWriter.write("\n<li class=\"divider\"></li>\n<li>");
    __jamon_innerUnit__renderRenameClusterLink(jamonWriter);
    jamonWriter.write("</li>\n");
    // The maintenance-mode link and its divider appear only when the CMON product feature is
    // enabled.
    if (ProductState.hasFeature(ProductState.Feature.CMON)) {
      jamonWriter.write("\n<li class=\"divider\"></li>\n<li>");
      __jamon_innerUnit__renderChangeMaintenanceModeLink(jamonWriter);
      jamonWriter.write("</li>\n");
    }
    jamonWriter.write("\n");
  }
  
  private void __jamon_innerUnit__renderRenameClusterLink(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
        // Each link helper creates its own MenuLinkRenderer using this template's manager and
        // renders the cluster's link without flushing.
        com.wellerix.server.web.common.include.MenuLinkRenderer menuLinkRenderer = new com.wellerix.server.web.common.include.MenuLinkRenderer(getTemplateManager());
        menuLinkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getRenameClusterLink(cluster));
    }
    jamonWriter.write("\n");
  }
  
  private void __jamon_innerUnit__renderChangeMaintenanceModeLink(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
        com.wellerix.server.web.common.include.MenuLinkRenderer menuLinkRenderer = new com.wellerix.server.web.common.include.MenuLinkRenderer(getTemplateManager());
        menuLinkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getMaintenanceModeLink(cluster));
    }
    jamonWriter.write("\n");
  }
  
  private void __jamon_innerUnit__renderDeleteClusterLink(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
        com.wellerix.server.web.common.include.MenuLinkRenderer menuLinkRenderer = new com.wellerix.server.web.common.include.MenuLinkRenderer(getTemplateManager());
        menuLinkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getDeleteClusterLink(cluster));
    }
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderMaintenanceMode(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The effective and actual maintenance-mode flags both receive the same
    // clusterHealthAndState.inMaintenanceMode(cluster) result, and the link opens the dependency
    // popup for this cluster.
    __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter, 
                                                    clusterHealthAndState.inMaintenanceMode(cluster), 
                                                    clusterHealthAndState.inMaintenanceMode(cluster), 
                                                    EntityLinkHelper.getMaintenanceModeDependencyPopupLink(cluster));
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderActionsMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // hasServices selects the full command menu or the reduced rename-and-delete menu.
    if (hasServices){
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderClusterCommandMenu(jamonWriter);
      jamonWriter.write("\n");
    }else {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderEmptyClusterCommandMenu(jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
