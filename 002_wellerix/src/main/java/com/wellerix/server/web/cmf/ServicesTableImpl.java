/*
 * Renders the services list page as an HTML table, with one row for each entry in the services
 * collection supplied through ServicesTable.ImplData. The constructor first lets ContentBaseImpl
 * fill in default optional arguments, then copies the services, handlers and refresh flag into
 * final fields, so each instance renders one fixed data set. child_render_2 writes an optional
 * navigation-tree reload, a tab header and the table, then an add-service link and the global
 * command buttons. For each row, status, health and commands are asked of that row's
 * ServiceHandler at render time rather than read from stored values.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.GlobalCommandButtons;
import com.wellerix.server.web.cmf.include.tabs.NoTabs;
import com.wellerix.server.web.common.ContentBaseImpl;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.ReloadNavTree;
import com.google.common.base.Joiner;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServicesTableImpl
  extends com.wellerix.server.web.common.ContentBaseImpl
  implements ServicesTable.Intf
{

  /**
   * Adds no optional arguments of its own and only applies the ContentBaseImpl defaults. It runs
   * inside the super(...) call, so defaults are in place before the parent constructor reads the
   * data.
   */
  protected static ServicesTable.ImplData __jamon_setOptionalArguments(ServicesTable.ImplData p_implData)
  {
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServicesTableImpl(org.jamon.TemplateManager p_templateManager, ServicesTable.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Fields are read after super() has processed the ImplData, which captures the arguments that
    // child_render_2 uses.
    services = p_implData.getServices();
    serviceHandlers = p_implData.getServiceHandlers();
    refreshTree = p_implData.getRefreshTree();
  }

  /**
   * Body of the page, called by the parent layout. It writes everything to jamonWriter without
   * flushing.
   */
  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // When refreshTree is set, a ReloadNavTree include is rendered ahead of the page content.
    if (refreshTree) {
    jamonWriter.write("\n    ");
      
ReloadNavTree reloadNavTree = new ReloadNavTree(getTemplateManager());

      reloadNavTree.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");

    }
    jamonWriter.write("\n\n");
      
NoTabs noTabs = new NoTabs(getTemplateManager());

      // The tab header is given the services status path, the same kind of status page each row
      // links to.
      noTabs.setPath("/cmf/services/status");
      noTabs.renderNoFlush(jamonWriter, I18n.t("label.services"));
    jamonWriter.write("\n\n<table data-filters=\"HtmlTable\" class=\"config columns sortable\" >\n    <thead>\n    <tr>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.type")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.health")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.roleCounts")), jamonWriter);
    jamonWriter.write("</th>\n        <th>&nbsp;</th>\n    </tr>\n    </thead>\n    <tbody>\n    ");
    // An empty collection produces one row that spans all six header columns and shows a localized
    // message; the loop below then writes nothing.
    if (services.isEmpty()) {
    jamonWriter.write("\n      <tr><td colspan=6>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noServicesConfigured")), jamonWriter);
    jamonWriter.write("</td></tr>\n    ");

    }
    jamonWriter.write("\n    ");
    for (WebController.ServiceTableHelper service : services) {
    jamonWriter.write("\n    <tr class=\"service\">\n        <td class=\"");
    // The first cell's class is the lowercased service type followed by "Service". For example, a
    // type whose string form is "FOO" gives the class "fooService".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.service.getServiceType().toString().toLowerCase()), jamonWriter);
    jamonWriter.write("Service\"><span class=\"icon\"></span> <strong><a href=\"/cmf/services/");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.service.getId()), jamonWriter);
    jamonWriter.write("/status\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.service.getName()), jamonWriter);
    jamonWriter.write("</a></strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.service.getServiceType()), jamonWriter);
    jamonWriter.write("</td>\n        ");
    
            // State and health are asked of the row's handler on each render. Both are turned into
            // strings so they can serve as CSS class names and, title-cased, as the visible text.
            String roleStateString = service.serviceHandler.computeServiceState(service.service).toString();
            String healthString = service.serviceHandler.getHealth(service.service).toString();
            // A stale configuration overrides the health cell, whatever getHealth returned: the
            // class becomes "concerningHealth" and the text "Outdated".
            boolean isStale = StatusController.checkConfigStaleness(service.service, null, null);
          
    jamonWriter.write("<td>\n            <i class=\"Icon cmfIconStatus ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleStateString), jamonWriter);
    jamonWriter.write("\"></i>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.getTitleCase(roleStateString)), jamonWriter);
    jamonWriter.write("\n        </td>\n        <td class=\"health ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isStale ? "concerning" : healthString.toLowerCase()), jamonWriter);
    jamonWriter.write("Health\">\n            <span class=\"icon\"></span>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isStale ? "Outdated" : Humanize.getTitleCase(healthString)), jamonWriter);
    jamonWriter.write("\n        </td>\n        <td class=\"wrap\">\n            ");
    
                // Only role types with a positive count are listed. With counts 2 and 0 for two
                // role types, the cell shows one formatted entry. If the map is empty or every
                // count is zero, the cell shows "None".
                List<String> roleTypeCountStrings = new LinkedList<String>();
                for (Map.Entry<String, Integer> roleTypeCount : service.roleCounts.entrySet()) {
                    Integer count = roleTypeCount.getValue();
                    if (count > 0) {
                      roleTypeCountStrings.add(Humanize.formatQuantity(count, Humanize.humanizeRoleType(roleTypeCount.getKey())));
                    }
                }
            
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleTypeCountStrings.size() == 0 ? "None" : Joiner.on(", ").join(roleTypeCountStrings)), jamonWriter);
    jamonWriter.write("\n        </td>\n        <td class=\"alignRight\">\n            <form action=\"/cmf/services/");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.service.getId()), jamonWriter);
    jamonWriter.write("/do\" method=\"POST\">\n                ");
   // Of the handler's commands, only non-internal ones whose display name is exactly Start, Stop
   // or Restart become buttons. Each button posts its command name as the "command" parameter to
   // the service's do URL.
   for (ServiceHandler.ServiceCommand command : service.serviceHandler.getServiceCommands()) {
    jamonWriter.write("\n            \t\t");
      if(!command.isInternal() && ("Start".equals(command.getDisplayName()) || "Stop".equals(command.getDisplayName()) || "Restart".equals(command.getDisplayName()))) {
    jamonWriter.write("\n              \t\t\t<button ");
// A command that is not available for this service still gets a button, but it is disabled and
// cannot be submitted.
if (!command.isAvailable(service.service)) {
    jamonWriter.write("disabled");
}
    jamonWriter.write(" name=\"command\" title=\"");
    // Help text and command name sit inside attribute values, so they are written with strict HTML
    // escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getHelp()), jamonWriter);
    jamonWriter.write("\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getName()), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getDisplayName()), jamonWriter);
    jamonWriter.write("</button>\n            \t\t");
      }
    jamonWriter.write("\n        \t\t");
   }
    // The Delete button posts under the "action" parameter rather than "command", so the form
    // receives it apart from the lifecycle commands.
    jamonWriter.write("\n                <button name=\"action\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Delete"), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Delete"), jamonWriter);
    jamonWriter.write("</button>\n            </form>\n        </td>\n    </tr>\n    ");
    }
    jamonWriter.write("\n    </tbody>\n</table>\n\n<div class=\"Traditional\">\n    <p class=\"LinkActions\">\n        <a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.ADD, CmfPath.Resource.SERVICES)), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addAService")), jamonWriter);
    jamonWriter.write("</a>\n    </p>\n    ");
      
// The global command buttons are rendered after the add link, inside the same div and outside the
// table.
GlobalCommandButtons globalCommandButtons = new GlobalCommandButtons(getTemplateManager());

      globalCommandButtons.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n");

  }

  /**
   * Holds one helper per row; each supplies the service, its handler and a map from role type to
   * role count.
   */
  private final java.util.Collection<WebController.ServiceTableHelper> services;
  private final java.util.Collection<ServiceHandler> serviceHandlers;
  private final boolean refreshTree;
}
