/*
 * Renders one cluster's status as an HTML table: an optional metadata header and hosts row, then
 * either one row per service or an add-services link. The constructor copies the cluster model out
 * of the implementation data. renderNoFlush writes the table shell and hands the body to the
 * landing-page inner unit, which calls the per-service inner unit once per service model. Nested
 * templates are built on the same template manager and write into the same writer, so the markup
 * comes out in call order, and nothing here flushes the writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.AggregateStatusController;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class ClusterStatusTableContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements ClusterStatusTableContent.Intf
{
  
  
  /**
   * Returns the data unchanged; no default values are filled in for this template.
   */
  protected static ClusterStatusTableContent.ImplData __jamon_setOptionalArguments(ClusterStatusTableContent.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ClusterStatusTableContentImpl(org.jamon.TemplateManager p_templateManager, ClusterStatusTableContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The field is final and set once, so each implementation instance renders exactly one
    // cluster.
    cluster = p_implData.getCluster();
  }
  
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The cluster id is appended to give each cluster's table its own id, e.g. id 7 gives
    // "servicesTable7".
    String tableId = "servicesTable" + cluster.id;
    // Computed once and tested twice: for a management service both the metadata header and the
    // hosts row are left out, so the body starts with service rows.
    boolean isMgmt = cluster.isMgmtService();
    jamonWriter.write("<table class=\"table nowrap status-table\" id=\"");
    // Attribute values use STRICT_HTML escaping, while element text such as the metadata and host
    // count uses HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( tableId ), jamonWriter);
    jamonWriter.write("\">\n    ");
    if (!isMgmt)
    {
      // A colspan of 4 spans the four cells every body row writes: status and name, badges, and
      // two narrow trailing columns.
      jamonWriter.write("\n        <thead>\n            <tr>\n                <th colspan=\"4\" class=\"cluster-metadata\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.clusterMetadata ), jamonWriter);
      jamonWriter.write("</th>\n            </tr>\n        </thead>\n    ");
    }
    jamonWriter.write("\n    <tbody>\n        ");
    if (!isMgmt)
    {
      jamonWriter.write("\n            <tr class=\"hosts\">\n                <td class=\"host-status-and-name\">\n                    <a href=\"");
      // The same hosts URL, filtered by clusterId, is built twice: once for the status-icon link
      // and once for the text link.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.<String,Object>of("clusterId", cluster.id)) ), jamonWriter);
      jamonWriter.write("\"\n                        class=\"display-status\"\n                        >");
      
// The icon is tiny and shows no text, because the label comes from the second link that follows.
DisplayStatusAndIcon hostsStatusIcon = new DisplayStatusAndIcon(getTemplateManager()).setIconSize("tiny").setShowText(false);

      hostsStatusIcon.renderNoFlush(jamonWriter, cluster.hostsDisplayStatus);
      
      
      jamonWriter.write("</a>\n                    <a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.<String,Object>of("clusterId", cluster.id)) ), jamonWriter);
      jamonWriter.write("\"\n                        ><i class=\"fa fa-server\"></i>&nbsp;");
      // The count is turned into a string before translation, e.g. 3 hosts passes "3" into the
      // message.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.nHosts", "" + cluster.hostsCount) ), jamonWriter);
      jamonWriter.write("</a>\n                </td>\n                <td class=\"badges-column\">\n                   ");
      
// The badges are filtered by cluster name, while the render call receives the cluster id.
Badges hostsBadges = new Badges(getTemplateManager()).setHostsClusterFilter(cluster.name);
      hostsBadges.renderNoFlush(jamonWriter, cluster.hostsBadgesModel, cluster.id);
      
      
      // Two empty cells keep the hosts row at four columns, in line with the maintenance and menu
      // cells of service rows.
      jamonWriter.write("\n                </td>\n                <td class=\"widthMin\"></td>\n                <td class=\"widthMin alignRight\"></td>\n            </tr>\n        ");
    }
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__landingPageStatusTableBody(jamonWriter, cluster.serviceModels, cluster.addServicesLink);
    jamonWriter.write("\n    </tbody>\n</table>\n\n");
  }
  
  private final AggregateStatusController.ClusterModel cluster;

  private void __jamon_innerUnit__renderServiceModel(final Writer jamonWriter, final AggregateStatusController.ServiceModel serviceModel)
    throws IOException
  {
    DbCluster cluster = serviceModel.service.getCluster();
    // A service with no cluster passes 0 as the cluster id to its badges.
    Long clusterId = (cluster != null) ? cluster.getId().longValue() : 0L;
    jamonWriter.write("<tr class=\"service\">\n    <td class=\"service-status-and-name\">\n        <a class=\"display-status\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DEFAULT, serviceModel.service) ), jamonWriter);
    jamonWriter.write("\">\n            ");
    
DisplayStatusAndIcon serviceStatusIcon = new DisplayStatusAndIcon(getTemplateManager()).setIconSize("tiny").setShowText(false);

    serviceStatusIcon.renderNoFlush(jamonWriter, serviceModel.displayStatus);
    
    
    jamonWriter.write("\n        </a>\n        ");
    
ServiceLink serviceLink = new ServiceLink(getTemplateManager());

    // The fixed label string is handed to the service link template along with the service.
    serviceLink.renderNoFlush(jamonWriter, serviceModel.service, "Cluster Status Table");
    
    
    jamonWriter.write("\n    </td>\n    <td class=\"badges-column\">\n        ");
    
Badges serviceBadges = new Badges(getTemplateManager()).setServiceName(serviceModel.service.getName());
    serviceBadges.renderNoFlush(jamonWriter, serviceModel.badgesModel, clusterId);
    
    
    jamonWriter.write("\n    </td>\n    <td class=\"widthMin\">\n        ");
    
LinkRenderer maintenanceModeLinkRenderer = new LinkRenderer(getTemplateManager());

    maintenanceModeLinkRenderer.renderNoFlush(jamonWriter, serviceModel.maintenanceModeLink);
    
    
    jamonWriter.write("\n    </td>\n    <td class=\"widthMin alignRight\">\n        ");
    // The dropdown appears only when the menu item has children; otherwise the cell is written
    // empty, so the row still has four cells.
    if (!serviceModel.menuItem.getChildren().isEmpty())
    {
      jamonWriter.write("\n            <div class=\"serviceCommands currentModeOnly btn-group alignRight showTooltip\">\n                ");
      
MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager()).setClazz("btn btn-link btn-sm").setShowCaret(false);
      menuDropdown.renderNoFlush(jamonWriter, serviceModel.menuItem);
      
      
      jamonWriter.write("\n            </div>\n        ");
    }
    jamonWriter.write("\n    </td>\n</tr>\n");
  }

  private void __jamon_innerUnit__landingPageStatusTableBody(final Writer jamonWriter, final List<AggregateStatusController.ServiceModel> services, final Link addServicesLink)
    throws IOException
  {
    // The add-services row appears only when the list is empty and a link exists. An empty list
    // with a null link produces no rows at all, since the loop below then runs zero times.
    if (services.isEmpty() && addServicesLink != null)
    {
      jamonWriter.write("\n<tr>\n    <td colspan=\"4\">");
      
LinkRenderer addServicesLinkRenderer = new LinkRenderer(getTemplateManager());

      addServicesLinkRenderer.renderNoFlush(jamonWriter, addServicesLink);
      
      
      jamonWriter.write("</td>\n</tr>\n");
    }
    jamonWriter.write("\n\n");
    for (AggregateStatusController.ServiceModel serviceModel : services)
    {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderServiceModel(jamonWriter, serviceModel);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
