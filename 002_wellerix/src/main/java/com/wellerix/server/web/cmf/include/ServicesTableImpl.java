/*
 * Writes a full services table for one cluster: a title bar with a toolbar and the cluster name, a
 * six-column header, and a body delegated to ServicesTableBody. A null cluster is allowed. It
 * gives table id suffix 0 and shows the localized management-service label as the name. The
 * toolbar then offers a maintenance link built from the first service, which requires the service
 * collection to be non-empty. The constructor defaults the message to "" and copies each argument
 * into final fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.ClusterHealthAndState;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.ServiceHealthAndState;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.ButtonLinkRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ServicesTableImpl
  extends AbstractTemplateImpl
  implements ServicesTable.Intf
{
  
  /**
   * Replaces an unset message with "" before the superclass constructor sees the holder.
   */
  protected static ServicesTable.ImplData __jamon_setOptionalArguments(ServicesTable.ImplData p_implData)
  {
    if(! p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage("");
    }
    return p_implData;
  }
  
  public ServicesTableImpl(TemplateManager p_templateManager, ServicesTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceHelpersForCluster = p_implData.getServiceHelpersForCluster();
    cluster = p_implData.getCluster();
    clusterHealthAndState = p_implData.getClusterHealthAndState();
    hasServices = p_implData.getHasServices();
    shr = p_implData.getShr();
    serviceHealthAndState = p_implData.getServiceHealthAndState();
    currentMode = p_implData.getCurrentMode();
    message = p_implData.getMessage();
  }
  
  private final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster;
  
  private final DbCluster cluster;
  
  private final ClusterHealthAndState clusterHealthAndState;
  
  private final boolean hasServices;
  
  private final ServiceHandlerRegistry shr;
  
  private final ServiceHealthAndState serviceHealthAndState;
  
  private final boolean currentMode;
  
  private final String message;
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    TemplateManager jamonLocalTemplateManager = getTemplateManager();
    // The table id is derived from the cluster, for example cluster id 7 gives "servicesTable7",
    // and a null cluster gives "servicesTable0".
    long clusterId = (null != cluster) ? cluster.getId() : 0L;
    String tableId = "servicesTable" + clusterId;
    jamonWriter.write("<div class=\"PageTitle\" style=\"border-width: 0\">\n    ");
    __jamon_innerUnit__renderToolbar(jamonWriter);
    jamonWriter.write("\n    <h2>");
    __jamon_innerUnit__renderClusterName(jamonWriter);
    jamonWriter.write("</h2>\n</div>\n\n<table class=\"DataTable\" id=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(tableId), jamonWriter);
    jamonWriter.write("\">\n    <thead>\n    <tr>\n        <th style=\"width: 120px\"><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</div></th>\n        <th class=\"widthMin\"><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
    jamonWriter.write("</div></th>\n        <th class=\"widthMin\"></th>\n        <th><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.roleCounts")), jamonWriter);
    jamonWriter.write("</div></th>\n        <th class=\"widthMin\"></th>\n        <th class=\"widthMin\">\n            <span class=\"hidden smon-timed-out-state\">");
    // The timed-out state is written into a hidden span inside the last header cell rather than
    // shown as visible text.
    Escaping.HTML.write(StandardEmitter.valueOf(serviceHealthAndState.getTimedOut()), jamonWriter);
    jamonWriter.write("</span>\n        </th>\n    </tr>\n    </thead>\n    <tbody>\n        ");
    {
      // The optional setters are chained before renderNoFlush because the body reads them when
      // rendering. Commands are always enabled here, although the body still requires the current
      // user to be an admin.
      ServicesTableBody servicesTableBody
        = new ServicesTableBody(jamonLocalTemplateManager)
        .setShowCommands(true)
        .setMessage(message);
      servicesTableBody.renderNoFlush(jamonWriter, serviceHelpersForCluster, serviceHealthAndState, currentMode);
    }
    jamonWriter.write("\n    </tbody>\n</table>\n\n\n");
  }
  
  
  /**
   * Renders the maintenance-mode status link for any Maintainable as a button.
   */
  private void __jamon_innerUnit__renderAllMaintenanceModeLink(final Writer jamonWriter, final Maintainable entity)
    throws IOException
  {
    {
      ButtonLinkRenderer buttonLinkRenderer
        =  new ButtonLinkRenderer(getTemplateManager());
      buttonLinkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getMaintenanceModeStatusLink(entity));
    }
    jamonWriter.write("\n");
  }
  
  
  /**
   * With a cluster, the cluster status widget receives allServicesStopped computed from the same
   * health objects. Without a cluster, the link uses the first helper's service, and an empty
   * collection makes iterator().next() throw NoSuchElementException.
   */
  private void __jamon_innerUnit__renderToolbar(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"buttonbar pull-right currentModeOnly\">\n");
    if ( (cluster != null))
    {
      jamonWriter.write("\n                ");
      {
        ClusterDisplayStatus clusterDisplayStatus = new ClusterDisplayStatus(getTemplateManager());
        clusterDisplayStatus.renderNoFlush(jamonWriter,
                    currentMode,
                    cluster,
                    clusterHealthAndState,
                    shr,
                    hasServices,
                    clusterHealthAndState.allServicesStopped(cluster, serviceHealthAndState, shr));
      }
      jamonWriter.write("\n");
    }
    else
    {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderAllMaintenanceModeLink(jamonWriter, serviceHelpersForCluster.iterator().next().service);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n</div>\n");
  }
  
  
  /**
   * A null cluster or null name falls back to the localized management-service label. Admins
   * viewing a real cluster get the name wrapped in a rename link, and the span carries the cluster
   * id. Everyone else sees plain escaped text.
   */
  private void __jamon_innerUnit__renderClusterName(final Writer jamonWriter)
    throws IOException
  {
    String clusterName = (null != cluster) ? cluster.getName() : null;
    if (null == clusterName) {
      clusterName = I18n.t("common.service.type.mgmt");
    }
    long clusterId = (null != cluster) ? cluster.getId() : 0L;

    if (null != cluster && CurrentUser.isAdmin()) {
      jamonWriter.write("\n<a class=\"nodecoration AjaxLink\" href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "rename"), jamonWriter);
      jamonWriter.write("\"\n    title=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.cluster.rename")), jamonWriter);
      jamonWriter.write("\">\n    <span data-cluster-id-for=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(clusterId), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf(clusterName), jamonWriter);
      jamonWriter.write("</span></a>\n");
    } else {
      jamonWriter.write("\n");
      Escaping.HTML.write(StandardEmitter.valueOf(clusterName), jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  

}
