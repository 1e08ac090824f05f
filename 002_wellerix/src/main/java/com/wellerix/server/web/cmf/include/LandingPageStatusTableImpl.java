/*
 * Builds the HTML block for one cluster on the landing page. The block has a title bar and a
 * collapsible status table under it. The constructor copies the cluster model out of the template
 * data, and renderNoFlush writes the markup in order: title row, optional admin and menu toolbars,
 * hosts row, then the per-service body. Management clusters (id 0) get a reduced block with no
 * maintenance link, no menu and no hosts row, and their table carries the extra mgmt-table class.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.LandingPageController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.google.common.collect.ImmutableMap;

public class LandingPageStatusTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.LandingPageStatusTable.Intf
{

  /**
   * Set once in the constructor and read for every value written, so each render of this instance
   * describes the same cluster.
   */
  private final LandingPageController.ClusterModel cluster;

protected static LandingPageStatusTable.ImplData __jamon_setOptionalArguments(LandingPageStatusTable.ImplData p_implData)
{
  return p_implData;
  }

  public LandingPageStatusTableImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.LandingPageStatusTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
            // The same id is written as the Toggler's selector and as the status table's id, so
            // clicking the title collapses that table. For example, cluster id 3 gives
            // "servicesTable3" and "#servicesTable3"; if only one of the two is changed, the
            // toggler stops working.
            final String tableId = "servicesTable" + cluster.id;
            // cluster id 0 marks the management cluster
            final boolean isMgmt = cluster.id == 0;
  jamonWriter.write("<div class=\"cluster-title-container\">\n<table class=\"DataTable noStripe cluster-title\">\n    <tbody>\n        <tr>\n            <td class=\"cluster-title-name\">\n                <div class=\"Toggler\" data-element-selector=\"#");
      // STRICT_HTML escaping is used because the value lands inside an attribute.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( tableId), jamonWriter);
  jamonWriter.write("\">\n                    <h2 title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.name), jamonWriter);
  jamonWriter.write("\">\n                        <i class=\"toggle-icon icon-chevron-down\"></i>\n                        ");

                            DisplayStatusAndIcon __jamon__var_341 = new DisplayStatusAndIcon(getTemplateManager());
                            __jamon__var_341.setShowText(false);
  // Only the icon is drawn here, because setShowText(false) suppresses the status text; the
  // cluster name follows as escaped body text.
  __jamon__var_341.renderNoFlush(jamonWriter, cluster.clusterDisplayStatus);
  jamonWriter.write("\n                        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.name), jamonWriter);
  jamonWriter.write("\n                    </h2>\n                </div>\n            </td>\n            ");
// Non-admin users and the management cluster get no maintenance-mode cell, so the row has one
// fewer cell.
if (!isMgmt && CurrentUser.isAdmin()) {
  jamonWriter.write("\n            <td class=\"cell-with-icon-only\">\n                <div class=\"h2-toolbar\">\n                    ");
                            LinkRenderer __jamon__var_342 = new LinkRenderer(getTemplateManager());
  __jamon__var_342.renderNoFlush(jamonWriter, cluster.maintenanceModeLink);
  jamonWriter.write("\n                </div>\n            </td>\n            ");
}
  jamonWriter.write("\n            ");
// Unlike the maintenance link, the action menu does not depend on the user's role; only the
// management cluster hides it.
if (!isMgmt) {
  jamonWriter.write("\n            <td class=\"cell-with-icon-only alignRight\">\n                <div class=\"h2-toolbar\">\n                    <div class=\"btn-group\">\n                        ");
                            MenuDropdown __jamon__var_343 = new MenuDropdown(getTemplateManager());
  __jamon__var_343.setClazz("btn btn-mini");
  __jamon__var_343.renderNoFlush(jamonWriter, cluster.menuItem);
  jamonWriter.write("\n                    </div>\n                </div>\n            </td>\n            ");
}
  // With the class added the attribute reads "noStripe mgmt-table status-table"; without it, two
  // spaces separate noStripe and status-table.
  jamonWriter.write("\n        </tr>\n    </tbody>\n</table>\n</div>\n\n<table class=\"DataTable noStripe ");
if (isMgmt) {
  jamonWriter.write("mgmt-table");
}
  jamonWriter.write(" status-table\" id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( tableId), jamonWriter);
  jamonWriter.write("\">\n    <tbody>\n        ");
if (!isMgmt) {
  jamonWriter.write("\n            <tr class=\"hosts\">\n                <td class=\"host-status-and-name\">\n                    <a href=\"");
      // The hosts list URL is filtered by cluster name, not id; both anchors in this row repeat
      // the same URL so the icon and the label lead to the same page.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.of("filterCluster", cluster.name))), jamonWriter);
  jamonWriter.write("\"\n                        class=\"display-status\"\n                        >");

                        DisplayStatusAndIcon __jamon__var_344 = new DisplayStatusAndIcon(getTemplateManager());
                        __jamon__var_344.setShowText(false);
  __jamon__var_344.renderNoFlush(jamonWriter, cluster.hostsDisplayStatus);
  jamonWriter.write("</a>\n                    <a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.of("filterCluster", cluster.name))), jamonWriter);
  jamonWriter.write("\"\n                        ><i class=\"icon-th-list\"></i> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts")), jamonWriter);
  jamonWriter.write("</a>\n                </td>\n                <td>\n                   ");
    Badges __jamon__var_345 = new Badges(getTemplateManager());
    // The cluster name is passed so that badge links can filter the hosts page the same way as the
    // anchors above.
    __jamon__var_345.setHostsClusterFilter(cluster.name);
    __jamon__var_345.renderNoFlush(jamonWriter, cluster.hostsBadgesModel);
  jamonWriter.write("\n                </td>\n                <td class=\"widthMin\"></td>\n                <td class=\"widthMin alignRight\"></td>\n            </tr>\n        ");
}
  jamonWriter.write("\n\n        ");
                    // The service rows and the cluster message are written for every cluster,
                    // including the management one, inside the same tbody as the hosts row.
                    LandingPageStatusTableBody __jamon__var_346 = new LandingPageStatusTableBody(getTemplateManager());
  __jamon__var_346.renderNoFlush(jamonWriter, cluster.serviceModels, cluster.message);
  jamonWriter.write("\n    </tbody>\n</table>\n");
  }

}
