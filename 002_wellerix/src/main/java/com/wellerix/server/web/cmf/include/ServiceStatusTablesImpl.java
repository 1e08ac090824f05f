/*
 * Renders one service's status section in three parts. First comes a table counting roles by role
 * type, role state and health. Next comes a Commands block with buttons for singleton role types
 * and, when no role type is given, for the service itself. Last is a table of currently active
 * commands. Role groupings come from StatusController.getRolesByTypeAndStateAndHealth. Each group
 * is written by the statusRow inner unit, which builds a link, embeds a RoleCommandButtons form
 * limited to state-changing commands, and writes the count with a label. A null roleType selects
 * every role type known to the service handler.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.StatusController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceStatusTablesImpl
  extends org.jamon.AbstractTemplateImpl
  implements ServiceStatusTables.Intf
{
    
  /**
   * roleType defaults to null when the caller never set it, and renderNoFlush treats null as "show
   * every role type".
   */
  protected static ServiceStatusTables.ImplData __jamon_setOptionalArguments(ServiceStatusTables.ImplData p_implData)
  {
    if(!p_implData.getRoleType__IsNotDefault())
    {
      p_implData.setRoleType(null);
    }
    return p_implData;
  }
  
  public ServiceStatusTablesImpl(org.jamon.TemplateManager p_templateManager, ServiceStatusTables.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    activeCommands = p_implData.getActiveCommands();
    serviceHandler = p_implData.getServiceHandler();
    roleType = p_implData.getRoleType();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
  /*
   * Determine which role types to show: all role types of the service, or
   * only the given one.
   */
  Boolean showRoleTypeColumn = true;
  // Role types are kept in handler order, so table rows and command forms follow the order
  // getRoleHandlers returns.
  List<String> roleTypes = new LinkedList<String>();
  if (roleType == null) {
    for (RoleHandler roleHandler : serviceHandler.getRoleHandlers()) {
      roleTypes.add(roleHandler.getRoleName());
    }
  } else {
    roleTypes.add(roleType);
    showRoleTypeColumn = false;
  }
  
  // The chained lookups below require this map to hold an entry for every listed role type, every
  // RoleState and every Health value; a missing level would throw NullPointerException rather than
  // render an empty row.
  Map<String, Map<Enums.RoleState, Map<com.wellerix.cmf.service.Enums.Health, Set<DbRole>>>> roleSetsMap =
    StatusController.getRolesByTypeAndStateAndHealth(service, serviceHandler);
  

    jamonWriter.write("<table class=\"StatusTable\">\n    ");

  // Show a row for each role type.
  for (String roleType : roleTypes) {

    jamonWriter.write("\n        ");

    // Show a row for each combination of role state and role health.
    int count = 0;
    // count sums the roles of this type across all state and health combinations, so it is zero
    // only when the type has no roles at all.
    for (Enums.RoleState roleStateValue : Enums.RoleState.values()) {

        jamonWriter.write("\n            ");

      for (com.wellerix.cmf.service.Enums.Health healthValue : com.wellerix.cmf.service.Enums.Health.values()) {

        jamonWriter.write("\n                ");

        Set<DbRole> roles = roleSetsMap.get(roleType).get(roleStateValue).get(healthValue);
        count += roles.size();
        // Only RUNNING or STARTING roles in GOOD health are split by config staleness. For
        // example, 5 running good roles with 2 stale give a "3 Running" row and a "2 Running with
        // Outdated Config" row.
        if (roleStateValue == Enums.RoleState.RUNNING ||
            roleStateValue == Enums.RoleState.STARTING) {
          // Break out 'Good Health' instances into 'outdated config' and
          // 'good health, up-to-date config' instances.
          if (healthValue == com.wellerix.cmf.service.Enums.Health.GOOD) {
            // The map is keyed by staleness: the true entry holds stale roles and the false entry
            // holds up-to-date roles.
            Map<Boolean, Set<DbRole>> rolesByStaleness = StatusController.filterRolesByStaleness(roles);

        jamonWriter.write("\n                    ");

        __jamon_innerUnit__statusRow(jamonWriter, true, roleType, true, false, rolesByStaleness.get(false), healthValue, roleStateValue);

        jamonWriter.write("\n                    ");

        // Stale roles are rendered with the CONCERNING health value, so the row's CSS class marks
        // them as concerning rather than good.
        __jamon_innerUnit__statusRow(jamonWriter, true, roleType, true, true, rolesByStaleness.get(true), com.wellerix.cmf.service.Enums.Health.CONCERNING, roleStateValue);

        jamonWriter.write("\n                ");

          } else {

        jamonWriter.write("\n                    ");

        __jamon_innerUnit__statusRow(jamonWriter, true, roleType, true, false, roles, healthValue, roleStateValue);

        jamonWriter.write("\n                ");

          }
        } else {

        jamonWriter.write("\n                    ");

        // Every other combination gets a single row; since skipEmptyRoleSets is true, empty
        // combinations write nothing.
        __jamon_innerUnit__statusRow(jamonWriter, true, roleType, true, false, roles, healthValue, roleStateValue);

        jamonWriter.write("\n                ");

        }

        jamonWriter.write("\n            ");

      }

        jamonWriter.write("\n        ");

    }

    jamonWriter.write("\n        ");

    // A role type with no roles still gets one placeholder row. It has a null health and the
    // STOPPED state, and skipping is off, so it reads "0 Instances" and links without a health
    // filter.
    if (count == 0) {

      jamonWriter.write("\n            ");

      __jamon_innerUnit__statusRow(jamonWriter, true, roleType, false, false, Collections.emptySet(), null, Enums.RoleState.STOPPED);

      jamonWriter.write("\n        ");

    }

    jamonWriter.write("        \n    ");

  }

    jamonWriter.write("\n</table>\n\n<div class=\"Traditional\">\n    <h2 class=\"floatLeft\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commands")), jamonWriter);
    jamonWriter.write("</h2>\n    ");

  // role traditional commands
  for (String roleType : roleTypes) {

    jamonWriter.write("\n        ");

    // Role-level command forms are drawn only for singleton role types, offering commands that are
    // neither internal nor state-changing.
    RoleHandler roleHandler = serviceHandler.getRoleHandler(roleType);
    if (roleHandler.isSingleton()) {

        jamonWriter.write("\n            ");

      // When the singleton has no instance yet, no form is written for that role type.
      DbRole role = service.getSingleRoleWithType(roleType);
      if (role != null) {

        jamonWriter.write("\n                <form class=\"buttons CMFCommandButtons\" action=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, role)), jamonWriter);
        jamonWriter.write("\" method=POST>\n                    ");

        for (ServiceHandler.RoleCommand command : roleHandler.getRoleCommands()) {

        jamonWriter.write("\n                        ");

          if (!command.isInternal() && !command.changesRoleState()) {

        jamonWriter.write("\n                            <span class=\"buttonPadding\">\n                                <button ");

        if (!command.isAvailable(role)) {

        jamonWriter.write("disabled");

        }

        jamonWriter.write(" name=\"command\" title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getHelp()), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getName()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getDisplayName()), jamonWriter);
        jamonWriter.write("</button>                            \n                            </span>\n                        ");

          }

        jamonWriter.write("\n                    ");

        }

        jamonWriter.write("\n                </form>\n            ");

      }

        jamonWriter.write("\n        ");

    }

    jamonWriter.write("\n    ");

  }

    jamonWriter.write("\n    ");

  // Service-level commands and Delete appear only when all role types are shown, not on a single
  // role type's view.
  if (roleType == null) {

    jamonWriter.write("\n        <form class=\"buttons CMFCommandButtons\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, service)), jamonWriter);
    jamonWriter.write("\" method=POST>\n            ");

    for (ServiceHandler.ServiceCommand command : serviceHandler.getServiceCommands()) {

        jamonWriter.write("\n                ");

      if (!command.isInternal() && !command.changesRoleState()) {

        jamonWriter.write("\n                    <span class=\"buttonPadding\">\n                        <button ");

        // Availability here is checked against the service alone, unlike the per-row buttons,
        // which check the service together with the row's roles.
        if (!command.isAvailable(service)) {

        jamonWriter.write("disabled");

        }

        jamonWriter.write(" name=\"command\" title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getHelp()), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getName()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(command.getDisplayName()), jamonWriter);
        jamonWriter.write("</button>\n                    </span>\n                ");

      }

        jamonWriter.write("\n            ");

    }

    jamonWriter.write("\n            <span class=\"buttonPadding\">\n                <input type=submit name=\"action\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Delete"), jamonWriter);
    jamonWriter.write("\" title=\"Delete from Service and Configuration Manager\" />\n            </span>\n        </form>\n    ");

  }

    jamonWriter.write("\n    <br clear=\"all\" />\n</div>\n\n<div class=\"sectionHead\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.runningCommands")), jamonWriter);
    jamonWriter.write("\n</div>\n");

// The nested command table lists activeCommands with its parent and context columns turned off.
CommandTable commandTable = new CommandTable(getTemplateManager());
commandTable.setShowParent(false);
commandTable.setCommands(activeCommands);
commandTable.setShowContext(false);
commandTable.renderNoFlush(jamonWriter);

    jamonWriter.write("\n");

  }
  
  /**
   * Writes one table row for a group of roles, or nothing when skipEmptyRoleSets is set and the
   * group is empty. isStale changes the link filter and the label, while healthValue may be null
   * for the placeholder row.
   */
  private void __jamon_innerUnit__statusRow(final java.io.Writer jamonWriter, boolean showRoleTypeColumn, String roleType, boolean skipEmptyRoleSets, boolean isStale, Set<DbRole> roles, com.wellerix.cmf.service.Enums.Health healthValue, Enums.RoleState roleStateValue
    )
    throws java.io.IOException
  {

  if (skipEmptyRoleSets && roles.size() == 0) {
  }

  else {

    jamonWriter.write("\n        <tr>\n            ");

              if (showRoleTypeColumn) {

        jamonWriter.write("<td class=\"RoleType\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeRoleType(roleType)), jamonWriter);
        jamonWriter.write("</td>");

              }

    jamonWriter.write("\n        \n            <td width=\"100%\">\n                <div class=\"ServiceStatus ");
    // The CSS classes are built from the health and state names in lower case. For example, GOOD
    // and RUNNING give "goodHealth runningState"; a null health gives the bare class "Health".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(healthValue == null ? "" : healthValue.toString().toLowerCase()), jamonWriter);
    jamonWriter.write("Health ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleStateValue.toString().toLowerCase()), jamonWriter);
    jamonWriter.write("State\">\n                    ");

                        // If the role handler is a single-instance role with an instance, link directly
                        // to the role status page, otherwise use the service details page with filters.
                        RoleHandler roleHandler = serviceHandler.getRoleHandler(roleType);
                        String linkHref = null;
                        // A direct status link is used only for a singleton role type with exactly
                        // one role in the group; any other case falls through to the filtered
                        // details link.
                        if (roleHandler.isSingleton() && roles.size() == 1) {
                          linkHref = CmfPath.to(CmfPath.Type.STATUS, roles.iterator().next());
                        }
                        if (linkHref == null) {
                          // The filter uses the full role type. Stale rows filter on
                          // "Outdated" instead of the health name.
                          linkHref = CmfPath.to(CmfPath.Type.DETAILS, service) +
                            "?filterRoleType=" + roleType +
                            "&filterState=" + roleStateValue.toString() +
                              (healthValue == null ? "" :
                                ("&filterHealth=" +
                                  (isStale ? "Outdated" : Humanize.getTitleCase(healthValue.toString()))));
                        }

// Each row embeds its own command form for exactly the roles it counts, limited to state-changing
// commands and without a Delete submit.
RoleCommandButtons roleCommandButtons = new RoleCommandButtons(getTemplateManager());
roleCommandButtons.renderNoFlush(jamonWriter, service, serviceHandler, roles, true);

    jamonWriter.write("\n\n                    <a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(linkHref), jamonWriter);
    jamonWriter.write("\">\n                        <span class=\"icon\"></span>\n                        <span class=\"RoleCount\">\n                            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(roles.size()), jamonWriter);
    jamonWriter.write("\n                            ");


                            /*
                             * Special case the wording 'N Instances' when there
                             * are 0 roles of a given state. Other counts can just
                             * be the titlecase version of the role state.
                             */
                            if (roles.size() != 0) {

    jamonWriter.write("\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.getTitleCase(roleStateValue.toString())), jamonWriter);
    jamonWriter.write("\n                            ");

                            } else {

    jamonWriter.write("\n                                Instances\n                            ");


                            }

    jamonWriter.write("\n                            ");


                            // Stale roles are labelled as outdated; otherwise any
                            // health other than good is shown.
                            if (isStale) {

    // Stale rows always carry this suffix, whatever their health value.
    jamonWriter.write("\n                                with Outdated Config\n                            ");


                            } else {

    jamonWriter.write("\n                                ");
 
                                  // No health suffix is written for GOOD health or for the null
                                  // health of the placeholder row.
                                  if (healthValue != null && healthValue !=
                                    com.wellerix.cmf.service.Enums.Health.GOOD) {

    jamonWriter.write("\n                                    with ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.getTitleCase(healthValue.toString())), jamonWriter);
    jamonWriter.write(" Health\n                                ");

                                  }

    jamonWriter.write("\n                            ");

                            }

    jamonWriter.write("\n                        </span>\n                    </a>\n                </div>\n            </td>\n        </tr>\n   \t");

  }

    jamonWriter.write("\n");

    return;
  }
  
  private final DbService service;
  private final List<DbCommand> activeCommands;
  private final ServiceHandler serviceHandler;
  private final String roleType;
}
