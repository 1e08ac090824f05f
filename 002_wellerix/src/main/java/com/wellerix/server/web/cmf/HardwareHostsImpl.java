/*
 * Renders the status tab of the hardware hosts page. It defaults the tab to "status" and
 * columnGroup to "". child_render_4 writes, in order: a heading, an error block when errorMsg is
 * set, a host summary, an admin-only toolbar, and the hosts table inside a POST form. The toolbar
 * holds bulk actions when hosts exist, an add-hosts link, an inspector command, an upgrade-wizard
 * link and a column-group chooser.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.include.GlobalCommand;
import com.wellerix.server.web.cmf.include.HostsTable;
import com.wellerix.server.web.cmf.menu.HostsActionsMenuHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;
import java.util.Map;

public class HardwareHostsImpl
  extends com.wellerix.server.web.cmf.HardwareHostsBaseImpl
  implements HardwareHosts.Intf
{

  /**
   * Only the tab and columnGroup get defaults here; the remaining optional arguments are left to
   * the base class step.
   */
  protected static HardwareHosts.ImplData __jamon_setOptionalArguments(final HardwareHosts.ImplData p_implData)
  {
    if (! p_implData.getSelectedHardwareHostsTab__IsNotDefault())
    {
      p_implData.setSelectedHardwareHostsTab("status");
    }
    if (! p_implData.getColumnGroup__IsNotDefault())
    {
      p_implData.setColumnGroup("");
    }
    com.wellerix.server.web.cmf.HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HardwareHostsImpl(final org.jamon.TemplateManager p_templateManager, final HardwareHosts.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the field copies below.
    // hostHealthAndState is read later without a null check, so callers must supply it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedHardwareHostsTab = p_implData.getSelectedHardwareHostsTab();
    hostHealthAndState = p_implData.getHostHealthAndState();
    userSettings = p_implData.getUserSettings();
    allClusters = p_implData.getAllClusters();
    allRoleTypes = p_implData.getAllRoleTypes();
    shr = p_implData.getShr();
    errorMsg = p_implData.getErrorMsg();
    onPublicCloud = p_implData.getOnPublicCloud();
    columnGroup = p_implData.getColumnGroup();
  }

  private final String selectedHardwareHostsTab;
  private final HostHealthAndState hostHealthAndState;
  private final Map<String,String> userSettings;
  private final List<DbCluster> allClusters;
  private final List<String> allRoleTypes;
  private final ServiceHandlerRegistry shr;
  private final String errorMsg;
  private final boolean onPublicCloud;
  private final String columnGroup;
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.status") ), jamonWriter);
    jamonWriter.write("</h2>\n\n");
  // The error block is written only when errorMsg is non-null. An empty string still produces an
  // empty well.
  if (errorMsg != null) {
    jamonWriter.write("\n<div class=\"well\">\n    ");
    {
        renderErrorMessage(jamonWriter);
    }
    jamonWriter.write("\n</div>\n");
  }
    // The summary is written for every user, admin or not, and it needs a non-null
    // hostHealthAndState.
    jamonWriter.write("\n\n    <div class=\"alert alert-info\">\n        ");
    HostsSummary hostsSummary = new HostsSummary(getTemplateManager());
    hostsSummary.renderNoFlush(jamonWriter, hostHealthAndState);
    jamonWriter.write("\n    </div>\n    ");
  // The whole toolbar, including its actions, links and column chooser, is omitted for users who
  // are not admins.
  if( CurrentUser.isAdmin() ) {
    jamonWriter.write("\n    <div class=\"toolbar\">\n        <table class=\"width1of1\">\n            <tr>\n                <td>\n                    <div class=\"btn-toolbar\">\n                        ");
  // The bulk-actions menu appears only when there is at least one host. getHosts() must return a
  // non-null list here, and again when the table is configured.
  if(hostHealthAndState.getHosts().size() != 0) {
    jamonWriter.write("\n                        <div class=\"btn-group actionsMenuForSelected\">\n                            ");
    MenuItem bulkActionMenu = new HostsActionsMenuHelper().getMenuItem();
    MenuDropdown tempDrop = new MenuDropdown(getTemplateManager());
    tempDrop
      .setClazz("btn");
    tempDrop.renderNoFlush(jamonWriter, bulkActionMenu);
    jamonWriter.write("\n                        </div>\n                        ");
  }
    jamonWriter.write("\n\n                        <div class=\"btn-group\">\n                            <a class=\"btn\" href=\"");
    // The add-hosts link goes to the cloud wizard when onPublicCloud is true, and to the standard
    // add-hosts wizard otherwise.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( onPublicCloud ? CmfPath.AddCloudHostsWizard.absolute("welcome") :
                                                 CmfPath.AddHostsWizard.absolute("welcome") ), jamonWriter);
    jamonWriter.write("\" \n                                title=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.addHosts") ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.addHosts") ), jamonWriter);
    jamonWriter.write("</a>\n                        </div>\n\n                        <div class=\"btn-group\">\n                            ");
    // Renders the inspector command with the DEFAULT inspection's enum name as its parameter, the
    // literal "Inspector", and the service handler registry.
    GlobalCommand globalCommand = new GlobalCommand(getTemplateManager());
    globalCommand
      .setParam(Inspection.Inspections.DEFAULT.name());
    globalCommand.renderNoFlush(jamonWriter, "Inspector", shr);
    jamonWriter.write("\n                        </div>\n\n                        <div class=\"btn-group\">\n                            <a class=\"btn\" href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.UpgradeWizard.absolute("welcome") ), jamonWriter);
    jamonWriter.write("\" title=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rerunUpgradeWizard") ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rerunUpgradeWizard") ), jamonWriter);
    jamonWriter.write("</a>\n                        </div>\n\n                        <div class=\"btn-group\">\n                            <a class=\"btn dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts.selectColumns") ), jamonWriter);
    jamonWriter.write("\n                                <span class=\"caret\"></span>\n                            </a>\n                            <ul class=\"dropdown-menu\">\n                                ");
  // Only the exact value "physical" selects the physical branch; anything else, including the
  // default "" or null, falls to the else branch. In each branch the item for the active group
  // gets a plain icon-ok, and the other item gets icon-ok plus icon-white.
  if ("physical".equals(columnGroup)) {
    jamonWriter.write("\n                                <li><a href=\"?columnGroup=state\"><i class=\"icon-ok icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts.columnGroup.state") ), jamonWriter);
    jamonWriter.write("</a></li>\n                                <li><a href=\"?columnGroup=physical\"><i class=\"icon-ok\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts.columnGroup.physical") ), jamonWriter);
    jamonWriter.write("</a></li>\n                                ");
  } else {
    jamonWriter.write("\n                                <li><a href=\"?columnGroup=state\"><i class=\"icon-ok\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts.columnGroup.state") ), jamonWriter);
    jamonWriter.write("</a></li>\n                                <li><a href=\"?columnGroup=physical\"><i class=\"icon-ok icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts.columnGroup.physical") ), jamonWriter);
    jamonWriter.write("</a></li>\n                                ");
  }
    jamonWriter.write("\n                            </ul>\n                        </div>\n                    </div>\n                </td>\n            </tr>\n        </table>\n    </div>\n    ");
  }
    jamonWriter.write("\n\n    <form id=\"hostsForm\" action=\"do\" method=\"POST\" class=\"form-inline\">\n        <div id=\"hosts\" class=\"YScroll XScroll\">\n        ");
  // Checkboxes are shown only to admins, and the filter only when the host list is non-empty. The
  // table receives the user settings, clusters and role types unchanged.
  HostsTable hostsTable = new HostsTable(getTemplateManager());
  hostsTable
    .setCheckboxes(CurrentUser.isAdmin());
  hostsTable
    .setColumnGroup(columnGroup);
  hostsTable
    .setFilter(hostHealthAndState.getHosts().size() != 0);
  hostsTable.renderNoFlush(jamonWriter, hostHealthAndState, userSettings, allClusters, allRoleTypes);
    jamonWriter.write("\n        </div>\n    </form>\n");
  }

  /**
   * Writes errorMsg HTML-escaped inside a validation-style error block. It is called only from the
   * non-null branch above.
   */
  private void renderErrorMessage(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"ValidationBlock alert alert-block error\">\n    <span class=\"heading\">\n    <span class=\"icon\"></span>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(errorMsg), jamonWriter);
    jamonWriter.write("\n    </span>\n</div>\n");
  }
}
