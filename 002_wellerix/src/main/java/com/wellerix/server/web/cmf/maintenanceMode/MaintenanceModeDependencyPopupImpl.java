/*
 * Renders the body, title and footer of a modal popup that explains how an entity's maintenance
 * mode depends on other entities, and lets an admin take selected subordinates and hosts out of
 * it. All data comes from a MaintenanceModeDependencyViewModel passed in through ImplData. The
 * body render lists other owners, then calls the status unit. That unit writes one POST form
 * holding the subordinate table and the host table, and the footer's exit-for-selection button
 * submits that form by its id. Row units add a checkbox only for items currently in maintenance
 * mode when the user has admin authority, so only those ids can be posted.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.ClusterLink;
import com.wellerix.server.web.cmf.include.HostLink;
import com.wellerix.server.web.cmf.include.RoleLink;
import com.wellerix.server.web.cmf.include.ServiceLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class MaintenanceModeDependencyPopupImpl extends
    ModalDialogBaseImpl implements
    MaintenanceModeDependencyPopup.Intf
{
  private final String id;
  private final MaintenanceModeDependencyViewModel viewModel;
  private final String executeUrl;
  
  /**
   * Fills the default popup id when the caller left it unset, then applies the parent dialog's own
   * defaults; it runs inside the super call so the defaults are in place before the base class
   * reads implData.
   */
  protected static MaintenanceModeDependencyPopup.ImplData __jamon_setOptionalArguments(MaintenanceModeDependencyPopup.ImplData implData)
  {
    if (! implData.getId__IsNotDefault())
    {
      implData.setId("maintenanceModeDependencyPopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  
  public MaintenanceModeDependencyPopupImpl(org.jamon.TemplateManager p_templateManager, MaintenanceModeDependencyPopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after the defaults were applied, so this holds the default id when none was given.
    id = p_implData.getId();
    viewModel = p_implData.getViewModel();
    executeUrl = p_implData.getExecuteUrl();
  }
  
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    final Maintainable entity = viewModel.getEntity();
    // Passed to every link component so their rendered links all carry the same category.
    final String dataEventCategory = "Maintenance Mode Dependency Popup";
    
    
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( viewModel.getMessage() ), jamonWriter);
    jamonWriter.write("</p>\n\n");

    String entityLabel = "";
    List<Maintainable> others = viewModel.getOthers();
    // Picks the i18n key naming the entity's kind; it is translated and inserted into the heading
    // of the other-owners list below.
    if (entity instanceof DbCluster)
    {
      entityLabel = "label.maintenanceMode.entity.cluster";
    }
    else if (entity instanceof DbHost)
    {
      entityLabel = "label.maintenanceMode.entity.host";
    }
    else if (entity instanceof DbService)
    {
      entityLabel = "label.maintenanceMode.entity.service";
    }
    else if (entity instanceof DbRole)
    {
      entityLabel = "label.maintenanceMode.entity.role";
    }
    
    // getOthers lists the owners of the entity's maintenance state except the entity itself, so
    // the section appears only when something else also holds it in maintenance mode.
    if (!others.isEmpty())
    {
      jamonWriter.write("\n<h4>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.maintenanceMode.otherEntities", I18n.t(entityLabel))), jamonWriter);
      jamonWriter.write("</h4>\n<ul>\n");
   
      for (Iterator it = others.iterator(); it.hasNext();)
      {
        Maintainable owner = (Maintainable) it.next();
        jamonWriter.write("\n    ");
 EntityType<?> entityType = owner.getEntityType(); 
        jamonWriter.write("<li>\n    ");
 // Clusters link to the fixed "/cmf/" path, while services, roles and hosts go through their link
 // components; an owner of any other type yields an empty list item.
 if (EntityType.CLUSTER.equals(entityType)) { 
        jamonWriter.write("\n        <a href=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/" ), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( EntityType.CLUSTER.cast(owner).getDisplayName() ), jamonWriter);
        jamonWriter.write("</a>\n    ");
 } else if (EntityType.SERVICE.equals(entityType)) { 
        jamonWriter.write("\n        ");
 ServiceLink serviceLink = new ServiceLink(getTemplateManager()); 
 serviceLink.renderNoFlush(jamonWriter, EntityType.SERVICE.cast(owner), dataEventCategory); 
        jamonWriter.write("\n    ");
 } else if (EntityType.ROLE.equals(entityType)) { 
        jamonWriter.write("\n        ");
 RoleLink roleLink = new RoleLink(getTemplateManager()); 
 roleLink.renderNoFlush(jamonWriter, EntityType.ROLE.cast(owner), dataEventCategory); 
        jamonWriter.write("\n    ");
 } else if (EntityType.HOST.equals(entityType)) { 
        jamonWriter.write("\n        ");
 HostLink hostLink = new HostLink(getTemplateManager()); 
 hostLink.renderNoFlush(jamonWriter, EntityType.HOST.cast(owner), dataEventCategory); 
        jamonWriter.write("\n    ");
 } 
        jamonWriter.write("\n</li>\n");
 } 
        jamonWriter.write("\n</ul>\n");
 } 
        jamonWriter.write("\n\n");
 // Written after the owner list so the form with the selectable tables comes last in the body.
 __jamon_innerUnit__renderClusterOrServiceMMStatus(jamonWriter, dataEventCategory); 
        jamonWriter.write("\n\n");
  }
  
  /**
   * Writes the subordinates table with five columns: checkbox, three name columns and an icon
   * column. The entity's own row comes first, but only for a cluster or a service. Rows then
   * follow in the order getSubordinates returns them, with roles indented under the service row
   * before them. Nothing is written when there are no subordinates.
   */
  private void __jamon_innerUnit__renderServiceRoles(final Writer jamonWriter, final Maintainable entity, final String dataEventCategory)
    throws IOException
  {
  
    if (!viewModel.getSubordinates().isEmpty()){
    jamonWriter.write("\n<table class=\"table table-striped\" id=\"subordinatesInMM\">\n    <thead>\n        <tr>\n            <th class=\"table-checkbox\">");
    if (viewModel.getHasAdminAuthority()) {
    jamonWriter.write("<input class=\"checkAll\" type=\"checkbox\" />");
    }
    jamonWriter.write("</th>\n            <th colspan=\"3\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t ("label.name") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"widthMin\"></th>\n        </tr>\n    </thead>\n    <tbody>\n    ");
 if (entity instanceof DbCluster) { 
    jamonWriter.write("\n    ");
 __jamon_innerUnit__renderClusterInMM(jamonWriter, (DbCluster) entity, dataEventCategory); 
    jamonWriter.write("\n    ");
 } else if (entity instanceof DbService) { 
    jamonWriter.write("\n    ");
 __jamon_innerUnit__renderServiceInMM(jamonWriter, (DbService) entity, dataEventCategory); 
    jamonWriter.write("\n    ");
 } 
    jamonWriter.write("\n\n    ");
 // Caps the role rows shown for each service at MAX_COUNT. For example, a service followed by 7
 // roles shows roles 1 to 5 (i from 0 to 4), a "see more" row for role 6 (i == 5), and nothing for
 // role 7 (i == 6).
 final int MAX_COUNT = 5; int i = 0; 
 for (Iterator it = viewModel.getSubordinates().iterator(); it.hasNext();) { 
 Maintainable subordinate = (Maintainable) it.next(); 
    jamonWriter.write("\n    ");
 if (subordinate instanceof DbService) { 
    jamonWriter.write("\n    ");
 __jamon_innerUnit__renderServiceInMM(jamonWriter, (DbService)subordinate, dataEventCategory); 
    jamonWriter.write("\n    ");
 	 // roles are counted per service
 	 i = 0;  
 } else if (subordinate instanceof DbRole) { 
    jamonWriter.write("\n    ");
 	 // Roles that come before any service row count from the initial i of 0.
 	 if (i < MAX_COUNT) {  
    jamonWriter.write("\n    ");
 __jamon_innerUnit__renderRoleInMM(jamonWriter, (DbRole) subordinate, dataEventCategory); 
    jamonWriter.write("\n    ");
 	 } else if (i == MAX_COUNT) { 
    // The "see more" link points to the details of the service of the role that crossed the cap,
    // filtered to items in maintenance mode.
    jamonWriter.write("\n    <tr>\n        <td colspan=\"3\"></td>\n        <td colspan=\"2\">\n            <a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DETAILS, ((DbRole) subordinate).getService()) ), jamonWriter);
    jamonWriter.write("?filterMM=yes\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.seeMoreOnInstances") ), jamonWriter);
    jamonWriter.write("</a>\n        </td>\n    </tr>\n    ");
 	 } 
    jamonWriter.write("\n    ");
 	 i++;  
 } 
    jamonWriter.write("\n    ");
 } 
    jamonWriter.write("\n    </tbody>\n</table>\n");
 } 
    jamonWriter.write("\n");

  }
  
  /**
   * Writes the hosts table with three columns. It shows at most MAX_COUNT host rows, then one row
   * linking to the status page of all hardware hosts filtered to maintenance mode, and drops any
   * remaining hosts. With 8 hosts, hosts 1 to 5 get rows, host 6 gets the link row, and hosts 7
   * and 8 are not shown.
   */
  private void __jamon_innerUnit__renderHosts(final Writer jamonWriter, final String dataEventCategory)
    throws IOException
  {
  
    if (!viewModel.getHostsInMM().isEmpty()) {
    jamonWriter.write("\n<table class=\"table table-striped\" id=\"hostsInMM\">\n    <thead>\n        <tr>\n            <th class=\"table-checkbox\">");
    if (viewModel.getHasAdminAuthority()) {
    jamonWriter.write("<input class=\"checkAll\" type=\"checkbox\" />");
    }
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t ("label.host") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"widthMin\"></th>\n        </tr>\n    </thead>\n    <tbody>\n    ");
 final int MAX_COUNT = 5; int i = 0; 
 for (Iterator it = viewModel.getHostsInMM().iterator(); it.hasNext();) { 
 DbHost host = (DbHost) it.next(); 
    jamonWriter.write("\n    ");
 if (i < MAX_COUNT) { 
    jamonWriter.write("\n    ");
 __jamon_innerUnit__renderHostInMM(jamonWriter, host, dataEventCategory); 
    jamonWriter.write("\n    ");
 } else if (i == MAX_COUNT) { 
    jamonWriter.write("\n    <tr>\n        <td></td>\n        <td colspan=\"2\">\n            <a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.getPathForHardwareHosts(CmfPath.Type.STATUS) ), jamonWriter);
    jamonWriter.write("?filterMM=yes\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.seeMoreOnAllHosts") ), jamonWriter);
    jamonWriter.write("</a>\n        </td>\n    </tr>\n    ");
 } 
    jamonWriter.write("\n    ");
 	 i++;  
 } 
    jamonWriter.write("\n    </tbody>\n</table>\n");
 } 
    jamonWriter.write("\n");

  }
  
  /**
   * Builds the selection form and its explanatory message; it writes nothing when there are
   * neither hosts nor subordinates, and the footer tests the same condition to choose its buttons.
   */
  private void __jamon_innerUnit__renderClusterOrServiceMMStatus(final Writer jamonWriter, final String dataEventCategory)
    throws IOException
  {
  
    if (!viewModel.getHostsInMM().isEmpty() || !viewModel.getSubordinates().isEmpty()) {
    jamonWriter.write("\n");
 final Maintainable entity = viewModel.getEntity();
 String action = "";
 int clusterCount = 0, serviceCount = 0, roleCount = 0;
 // Counts every listed host, while services and roles are counted only when they are currently in
 // maintenance mode.
 int hostCount = viewModel.getHostsInMM().size();
 String message = "";
 for (Maintainable subordinate : viewModel.getSubordinates()) { if (subordinate.checkMaintenanceMode().isOn()){ if (subordinate instanceof DbService){
 ++serviceCount;
 } else if (subordinate instanceof DbRole){
 ++roleCount;
 } } }
 // The message key depends on the entity's own current state; a cluster that is on gives
 // "message.maintenanceMode.cluster.on.explicit", filled with the service, role and host counts in
 // that order, and a service gives the role and host counts.
 String partialKey = entity.checkMaintenanceMode().isOn() ? "on" : "off";
 if (entity instanceof DbCluster){ action = CmfPath.Cluster.buildGetUrl((DbCluster)entity, "maintenanceModeDependency");
 message = I18n.t("message.maintenanceMode.cluster." + partialKey + ".explicit", ""+serviceCount, ""+roleCount, ""+hostCount);
 } else if (entity instanceof DbService){ action = CmfPath.Service.buildGetUrl((DbService)entity, "maintenanceModeDependency");
 message = I18n.t("message.maintenanceMode.service." + partialKey + ".explicit", ""+roleCount, ""+hostCount);
 } jamonWriter.write("<form id=\"changeMaintenanceModeForm\" action=\"");
    // The form posts to the entity's maintenanceModeDependency URL, which is built only for a
    // cluster or a service entity.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( action ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
    jamonWriter.write("</p>\n    ");
 // Both tables sit inside the form so their checked roleId, serviceId, clusterId and hostId boxes
 // are submitted together.
 __jamon_innerUnit__renderServiceRoles(jamonWriter, entity, dataEventCategory); 
    jamonWriter.write("\n    ");
 __jamon_innerUnit__renderHosts(jamonWriter, dataEventCategory); 
    // The hidden fields send enter=false and reloadPage=false with every submission, and the
    // script creates the client-side module for the popup once the page is ready.
    jamonWriter.write("\n    <input type=\"hidden\" name=\"enter\" value=\"false\"/>\n    <input type=\"hidden\" name=\"reloadPage\" value=\"false\"/>\n</form>\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/maintenanceMode/MaintenanceModeDependencyPopup\" ], function(MaintenanceModeDependencyPopup) {\n    jQuery(function($) {\n        var module = new MaintenanceModeDependencyPopup();\n    });\n});\n</script>\n");
 } 
    jamonWriter.write("\n");

  }
  
  /**
   * Writes one role row: the checkbox cell, two empty cells that indent it under its service, the
   * role link and the maintenance icon.
   */
  private void __jamon_innerUnit__renderRoleInMM(final Writer jamonWriter, final DbRole role, final String dataEventCategory)
    throws IOException
  {
  
    final boolean isMMOn = role.checkMaintenanceMode().isOn();
    jamonWriter.write("<tr>\n    <td class=\"table-checkbox\">\n        ");
 // The checkbox appears only for admins and only when this role is itself in maintenance mode, so
 // only those ids can be posted.
 if (viewModel.getHasAdminAuthority() && isMMOn) { 
    jamonWriter.write("\n        <input type=\"checkbox\" name=\"roleId\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( role.getId() ), jamonWriter);
    jamonWriter.write("\"/>\n        ");
 } 
    jamonWriter.write("\n    </td>\n    <td class=\"widthMin\"></td>\n    <td class=\"widthMin\"></td>\n    <td>\n        ");
 RoleLink roleLink = new RoleLink(getTemplateManager()); 
 roleLink.renderNoFlush(jamonWriter, role, dataEventCategory); 
    jamonWriter.write("\n    </td>\n    <td>\n        ");
 __jamon_innerUnit__renderMMIcon(jamonWriter, role); 
    jamonWriter.write("\n    </td>\n</tr>\n");

  }
  
  /**
   * Writes one service row: one indent cell, then a name spanning two columns, so services sit one
   * step left of their roles.
   */
  private void __jamon_innerUnit__renderServiceInMM(final Writer jamonWriter, final DbService service, final String dataEventCategory)
    throws IOException
  {
  
    final boolean isMMOn = service.checkMaintenanceMode().isOn();
    jamonWriter.write("<tr>\n    <td class=\"table-checkbox\">\n        ");
 if (viewModel.getHasAdminAuthority() && isMMOn) { 
    jamonWriter.write("\n        <input type=\"checkbox\" name=\"serviceId\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getId() ), jamonWriter);
    jamonWriter.write("\"/>\n        ");
 } 
    // One empty cell plus colspan 2 keeps the row at the table's five columns.
    jamonWriter.write("\n    </td>\n    <td class=\"widthMin\"></td>\n    <td colspan=\"2\">\n        ");
 ServiceLink serviceLink = new ServiceLink(getTemplateManager()); 
 serviceLink.renderNoFlush(jamonWriter, service, dataEventCategory); 
    jamonWriter.write("\n    </td>\n    <td>\n        ");
 __jamon_innerUnit__renderMMIcon(jamonWriter, service); 
    jamonWriter.write("\n    </td>\n</tr>\n");

  }
  
  /**
   * Writes the cluster's own row; its name spans all three name columns, so it is not indented.
   */
  private void __jamon_innerUnit__renderClusterInMM(final Writer jamonWriter, final DbCluster cluster, final String dataEventCategory)
    throws IOException
  {
  
    final boolean isMMOn = cluster.checkMaintenanceMode().isOn();
    jamonWriter.write("<tr>\n    <td>\n        ");
 if (viewModel.getHasAdminAuthority() && isMMOn) { 
    jamonWriter.write("\n        <input type=\"checkbox\" name=\"clusterId\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getId() ), jamonWriter);
    jamonWriter.write("\"/>\n        ");
 } 
    jamonWriter.write("\n    </td>\n    <td colspan=\"3\">\n        ");
 ClusterLink clusterLink = new ClusterLink(getTemplateManager());
        clusterLink.renderNoFlush(jamonWriter, cluster, dataEventCategory); 
    jamonWriter.write("\n    </td>\n    <td>\n        ");
 __jamon_innerUnit__renderMMIcon(jamonWriter, cluster); 
    jamonWriter.write("\n    </td>\n</tr>\n");

  }
  
  /**
   * Shows the maintenance icon only when the entity is in maintenance mode itself, checked live
   * rather than taken from the view model's stored state.
   */
  private void __jamon_innerUnit__renderMMIcon(final Writer jamonWriter, final Maintainable entity)
    throws IOException
  {
  
    final boolean isMMOn = entity.checkMaintenanceMode().isOn();
    if (isMMOn) { jamonWriter.write("\n    <i title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t ("label.maintenanceMode.actual") ), jamonWriter);
    jamonWriter.write("\" class=\"small maintainence cm-icon cm-icon-maintainence\"></i>\n    ");
 } 
    jamonWriter.write("\n");

  }
  
  /**
   * Writes one host row whose checkbox, link and icon cells match the hosts table's three columns.
   */
  private void __jamon_innerUnit__renderHostInMM(final Writer jamonWriter, final DbHost host, final String dataEventCategory)
    throws IOException
  {
  
    final boolean isMMOn = host.checkMaintenanceMode().isOn();
    jamonWriter.write("<tr>\n    <td>\n        ");
 if (viewModel.getHasAdminAuthority() && isMMOn) { 
    jamonWriter.write("\n        <input type=\"checkbox\" name=\"hostId\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getId() ), jamonWriter);
    jamonWriter.write("\"/>\n        ");
 } 
    jamonWriter.write("\n    </td>\n    <td>\n        ");
 HostLink hostLink = new HostLink(getTemplateManager()); 
 hostLink.renderNoFlush(jamonWriter, host, dataEventCategory); 
    jamonWriter.write("\n    </td>\n    <td>\n        ");
 __jamon_innerUnit__renderMMIcon(jamonWriter, host); 
    jamonWriter.write("\n    </td>\n</tr>\n");

  }
  
  /**
   * The title text comes from the view model, which picks the key from the entity's stored on and
   * effectively-on state.
   */
  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( viewModel.getTitle() ), jamonWriter);
    jamonWriter.write("\n");

  }
  
  /**
   * Chooses the footer by case. An admin with listed hosts or subordinates gets cancel plus a
   * hidden button that posts the selection form. An admin whose entity is on, with nothing listed,
   * gets cancel plus a link to executeUrl with enter=false. Everyone else, including every
   * non-admin, gets only a close button.
   */
  @Override
  protected void __jamon_innerUnit__footer(final Writer jamonWriter)
    throws IOException
  {
  
    if (viewModel.getHasAdminAuthority() && (!viewModel.getHostsInMM().isEmpty() || !viewModel.getSubordinates().isEmpty())) {
    jamonWriter.write("\n");
 __jamon_innerUnit__cancelButton(jamonWriter); 
    jamonWriter.write("\n<a class=\"AjaxLink btn btn-primary\"\n    style=\"display: none\"\n    id=\"exitForSelection\"\n    data-dismiss=\"modal\"\n    data-disable-after-click-once=\"true\"\n    data-form-selector=\"#changeMaintenanceModeForm\"\n    data-method=\"post\"\n    href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.maintenanceMode.exitForSelection") ), jamonWriter);
    jamonWriter.write("</a>\n");
 } else if (viewModel.getIsOn() && viewModel.getHasAdminAuthority()) { 
    jamonWriter.write("\n");
 // Reached only when nothing is listed, so the exit link posts straight to executeUrl instead of
 // submitting a form.
 __jamon_innerUnit__cancelButton(jamonWriter); 
    jamonWriter.write("\n<a class=\"AjaxLink btn btn-primary\"\n    data-dismiss=\"modal\"\n    data-disable-after-click-once=\"true\"\n    data-method=\"post\"\n    href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( executeUrl ), jamonWriter);
    jamonWriter.write("?enter=false\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.maintenanceMode.exit") ), jamonWriter);
    jamonWriter.write("</a>\n");
 } else { 
    jamonWriter.write("\n");
 // Falls back to the close button with the dialog's default style.
 __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default()); 
    jamonWriter.write("\n");
 } 
    jamonWriter.write("\n");

  }
  
}
