/*
 * Writes the HTML body for a list of clusters: two hidden spans exposing the request-failure flags
 * as true/false text, then cluster panels whose layout depends on how many clusters there are.
 * When the count is within fullLimit, each cluster gets a full panel from landingPageStatusTable.
 * Otherwise, clusters with a nonzero id become compact rows from landingPageStatusTableMini inside
 * one shared table, and those with id 0 still get full panels below it. Both helpers hand parts of
 * the markup to other templates built on the same TemplateManager, escaping attribute values
 * strictly and element text as plain HTML.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AggregateStatusController;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LandingPageStatusContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements LandingPageStatusContent.Intf
{
  /**
   * No optional arguments exist, so the holder passes through unchanged.
   */
  protected static LandingPageStatusContent.ImplData __jamon_setOptionalArguments(LandingPageStatusContent.ImplData p_implData)
  {
    return p_implData;
  }
  /**
   * The fields are read once from ImplData in the constructor and stay fixed for this
   * implementation's render.
   */
  private final boolean smonRequestFailed;
  private final boolean hmonRequestFailed;
  private final List<AggregateStatusController.ClusterModel> clusters;
  private final long fullLimit;
  public LandingPageStatusContentImpl(org.jamon.TemplateManager p_templateManager, LandingPageStatusContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    smonRequestFailed = p_implData.getSmonRequestFailed();
    hmonRequestFailed = p_implData.getHmonRequestFailed();
    clusters = p_implData.getClusters();
    fullLimit = p_implData.getFullLimit();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"hidden smon-request-failed-state\">");
    // StandardEmitter turns the boolean into the text true or false, which is escaped into the
    // hidden span.
    Escaping.HTML.write(StandardEmitter.valueOf( smonRequestFailed ), jamonWriter);
    jamonWriter.write("</span>\n<span class=\"hidden hmon-request-failed-state\">");
    Escaping.HTML.write(StandardEmitter.valueOf( hmonRequestFailed ), jamonWriter);
    jamonWriter.write("</span>\n\n");

// clusters must not be null, since size() is called; the int size widens to long for the
// comparison. Example: with fullLimit 3, three clusters get full panels, while four switch to the
// compact table. An empty list writes no panels when fullLimit is zero or more, but a negative
// limit always takes the compact branch, even for an empty list.
if ( clusters.size() <= fullLimit )
{
  jamonWriter.write("\n    ");
 
    for (AggregateStatusController.ClusterModel cluster : clusters) {
    
  jamonWriter.write("\n    ");

    __jamon_innerUnit__landingPageStatusTable(jamonWriter, cluster);
    
  jamonWriter.write("\n    ");

    }
    
  jamonWriter.write("\n");

}
else
{
  jamonWriter.write("\n  <div class=\"cui-paper\">\n    <h2>");
 Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.clusters")), jamonWriter); 
  jamonWriter.write(" <i class=\"status-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i></h2>\n    <table class=\"table table-striped nowrap\">\n        <tbody>\n            ");
 
            for (AggregateStatusController.ClusterModel cluster : clusters) {
            
  jamonWriter.write("\n            ");
 // Clusters with id 0 are left out of the compact table and rendered as full panels after it; for
 // example, five clusters, one with id 0, and fullLimit 3 give four rows here and one panel below.
 if (cluster.id != 0L) { 
  jamonWriter.write("\n            ");

            __jamon_innerUnit__landingPageStatusTableMini(jamonWriter,
                    cluster);
            
  jamonWriter.write("\n            ");
 } 
  jamonWriter.write("\n            ");
 } 
  jamonWriter.write("\n        </tbody>\n    </table>\n    ");
 // Only users with the global ROLE_ADMIN authority see the settings link, whose q parameter is the
 // template name of HOME_PAGE_FULL_LIMIT, the setting behind this threshold.
 if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) { 
  jamonWriter.write("\n    <p class=\"alignRight\">\n        <a href=\"");
 Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.getSettingsLink(ImmutableMap.of("q", ScmParams.HOME_PAGE_FULL_LIMIT.getTemplateName()))), jamonWriter); 
  jamonWriter.write("\">");
 Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.customize")), jamonWriter); 
  jamonWriter.write("</a>\n    </p>\n    ");
 } 
  jamonWriter.write("\n  </div><!-- .cui-paper -->\n\n    ");
 
      // A second pass over the same list renders the id 0 clusters, so they appear after the
      // compact table wherever they sit in the list.
      for (AggregateStatusController.ClusterModel cluster : clusters) {
      
  jamonWriter.write("\n    ");
 if (cluster.id == 0L) { 
  jamonWriter.write("\n    ");

      __jamon_innerUnit__landingPageStatusTable(jamonWriter, cluster);
      
  jamonWriter.write("\n    ");
 } 
  jamonWriter.write("\n    ");
 } 
  jamonWriter.write("\n");
 }
  jamonWriter.write("\n\n");
  }

  /**
   * Writes one table row: a small status icon and the display name linking to statusUrl, the
   * metadata under them, the maintenance-mode link when permitted, and the dropdown menu when the
   * cluster has menu children.
   */
  private void __jamon_innerUnit__landingPageStatusTableMini(final java.io.Writer jamonWriter, AggregateStatusController.ClusterModel cluster)
    throws IOException
  {
    String clusterVersion = cluster.clusterMetadata;
    jamonWriter.write("<tr class=\"cluster\">\n    <td class=\"cluster-title-name\">\n      <span class=\"cui-flex-space-between\">\n        <a class=\"display-status\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.statusUrl), jamonWriter);
    jamonWriter.write("\">\n          ");

// Icon only, without text, at small size; the visible label is the display-name span that follows
// inside the same link.
DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
displayStatusAndIcon.setIconSize("small");
displayStatusAndIcon.setShowText(false);
displayStatusAndIcon.renderNoFlush(jamonWriter, cluster.clusterDisplayStatus);
    jamonWriter.write("\n          <span title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.displayName), jamonWriter);
    jamonWriter.write("\" data-cluster-name-for=\"");
    // data-cluster-name-for carries the internal name, while title and text show displayName.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.name), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(cluster.displayName), jamonWriter);
    jamonWriter.write("</span>\n        </a><br/>\n        <small title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.clusterMetadata), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(cluster.clusterMetadata), jamonWriter);
    jamonWriter.write("</small>\n      </span>\n    </td>\n\n    <td class=\"widthMin\">\n    ");
// Checked per cluster by name, so a user may see the link on some rows and not others; the cell is
// written either way, keeping the column in place.
if (CurrentUser.hasAuthorityForClusterWithName(cluster.name, "AUTH_MAINTENANCE_MODE")) { 
    jamonWriter.write("\n        ");

LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
linkRenderer.renderNoFlush(jamonWriter, cluster.maintenanceModeLink);
      
    jamonWriter.write("\n    ");
 } 
    jamonWriter.write("\n    </td>\n    <td class=\"alignRight widthMin\">\n        ");
// An empty menu leaves the cell empty rather than drawing a dropdown with no entries.
if (!cluster.menuItem.getChildren().isEmpty()) { 
    jamonWriter.write("\n        <div class=\"btn-group\">\n            ");

MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
menuDropdown.setClazz("btn btn-link btn-sm");
menuDropdown.setShowCaret(false);
menuDropdown.renderNoFlush(jamonWriter, cluster.menuItem);
    jamonWriter.write("\n        </div>\n        ");
 } 
    jamonWriter.write("\n    </td>\n</tr>\n");
  }
  
  /**
   * Writes a full panel for one cluster: a header, then the status table from
   * ClusterStatusTableContent. It is used for every cluster in the full layout and for id 0
   * clusters in the compact one.
   */
  private void __jamon_innerUnit__landingPageStatusTable(final java.io.Writer jamonWriter, AggregateStatusController.ClusterModel cluster)
    throws IOException
  {
    String tableId = "servicesTable" + cluster.id;
    boolean isMgmt = cluster.isMgmtService();
    jamonWriter.write("<div class=\"cui-paper\">\n    ");
// When isMgmtService is true, the panel gets a plain name header with no status link, menu or
// maintenance link; other clusters get both controls floated right and a header with a tiny status
// icon.
if (isMgmt) { 
    jamonWriter.write("\n    <h2 class=\"cluster-name\">\n        <span data-cluster-name-for=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.name), jamonWriter);
    jamonWriter.write("\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.displayName), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(cluster.displayName), jamonWriter);
    jamonWriter.write("</span>\n        <i class=\"status-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n    </h2>\n    ");
 } else { 
    jamonWriter.write("\n    <div class=\"pull-right\">\n        ");
if (!cluster.menuItem.getChildren().isEmpty()) { 
    jamonWriter.write("\n        <div class=\"btn-group cluster-drop-down\">\n            ");

MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
menuDropdown.setClazz("btn btn-link btn-sm");
menuDropdown.setShowCaret(false);
menuDropdown.renderNoFlush(jamonWriter, cluster.menuItem);
    jamonWriter.write("\n        </div>\n        ");
 } 
    jamonWriter.write("\n    </div>\n    <div class=\"pull-right\">\n        ");
// Permission is checked against this cluster's name, so the link appears only on panels the user
// may put into maintenance mode.
if (CurrentUser.hasAuthorityForClusterWithName(cluster.name, "AUTH_MAINTENANCE_MODE")) { 
    jamonWriter.write("\n        <span class=\"cluster-maintenance-mode-link\">\n          ");

LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
linkRenderer.renderNoFlush(jamonWriter, cluster.maintenanceModeLink);
        
    jamonWriter.write("\n        </span>\n        ");
 } 
    // The status icon and the name are two separate links to the same statusUrl.
    jamonWriter.write("\n    </div>\n    <h2 class=\"cluster-name\">\n        <a class=\"display-status\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.statusUrl), jamonWriter);
    jamonWriter.write("\">\n            ");

DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
displayStatusAndIcon.setIconSize("tiny");
displayStatusAndIcon.setShowText(false);
displayStatusAndIcon.renderNoFlush(jamonWriter, cluster.clusterDisplayStatus);
    jamonWriter.write("\n        </a>\n        <a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.statusUrl), jamonWriter);
    jamonWriter.write("\">\n            <span data-cluster-name-for=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.name), jamonWriter);
    jamonWriter.write("\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.displayName), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(cluster.displayName), jamonWriter);
    jamonWriter.write("</span>\n        </a> <i class=\"status-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n    </h2>\n    ");
 } 
    jamonWriter.write("\n");

// Both header variants end in the same status table for this cluster.
ClusterStatusTableContent clusterStatusTableContent
  = new ClusterStatusTableContent(getTemplateManager());
clusterStatusTableContent.renderNoFlush(jamonWriter, cluster);
    jamonWriter.write("\n</div><!-- .cui-paper -->\n");
  }

 }
