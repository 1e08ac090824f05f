/*
 * Renders the HTML form fragment that assigns role types to hosts. It writes an optional error
 * banner, then a header row and one row per host: name, rack, health, an optional existing-roles
 * cell, and one selector cell per role handler. Last comes a script that builds a client-side page
 * object from the column count and the validation flag. The constructor copies every argument out
 * of the ImplData into final fields, and renderNoFlush reads only those fields. The local counter
 * col is advanced once per optional header column, so the header and the script agree on the table
 * width.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Collections;
import java.util.List;

/**
 * Implements the HostRoleSelector.Intf contract, so the template manager can build this class and
 * call renderNoFlush on it.
 */
public class HostRoleSelectorImpl extends
        org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.HostRoleSelector.Intf
{
  /**
   * Defaults are applied to the ImplData before super receives it, so the useJSValidation value
   * read below already holds its default when the caller never set it.
   */
  public HostRoleSelectorImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.include.HostRoleSelector.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    roleHandlers = p_implData.getRoleHandlers();
    hostHandler = p_implData.getHostHandler();
    hosts = p_implData.getHosts();
    hostsToExistingRoles = p_implData.getHostsToExistingRoles();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
    service = p_implData.getService();
    errorMessage = p_implData.getErrorMessage();
    allowReassign = p_implData.getAllowReassign();
    useJSValidation = p_implData.getUseJSValidation();
  }
  
  /**
   * useJSValidation is the only optional argument handled here. When its IsNotDefault flag is
   * false, the caller never set it and it becomes true; a value set explicitly, including false,
   * is kept. The same ImplData object is changed and returned.
   */
  protected static com.wellerix.server.web.cmf.include.HostRoleSelector.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HostRoleSelector.ImplData p_implData)
  {
    if (!p_implData.getUseJSValidation__IsNotDefault())
    {
      p_implData.setUseJSValidation(true);
    }
    return p_implData;
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The banner is skipped only for null; an empty string still produces an empty error block.
    if (errorMessage != null) {
      jamonWriter.write("\n    <div class=\"ValidationBlock alert alert-block error\">\n        <div class=\"heading\">\n            <span class=\"icon\"></span>\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( errorMessage ), jamonWriter);
      jamonWriter.write("\n        </div>\n    </div>\n");
    }
    jamonWriter.write("\n\n<div id=\"Main\">\n<table class=\"DataTable DependenciesTable\">\n    <thead>\n    <tr>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rack")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.health")), jamonWriter);
    jamonWriter.write("</th>\n        ");

      // zero-based index of the last header column written so far
      int col = 2;
      
    // col starts at 2, the zero-based index of the health column, because hostname, rack and
    // health are always written. Each later header increments it before writing, so it stays the
    // index of the last column. Example: existing roles shown and three role handlers give 2 + 1 +
    // 3 = 6.
    if (hostsToExistingRoles != null) {
      jamonWriter.write("\n            ");
      col++;
      jamonWriter.write("<th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.existingRoles")), jamonWriter);
      jamonWriter.write("</th>\n        ");
    }
    jamonWriter.write("\n        ");
    // Writes one header per role handler. The body loop below walks the same roleHandlers field,
    // so each header lines up with the selector cell written for that handler in every row.
    for (final RoleHandler roleHandler : roleHandlers) {
      jamonWriter.write("\n            ");
      col++;
      // Slave and ordinary multi-host roles get All/None links and carry the column index in a
      // hidden span. Singleton roles get a select-one prompt instead. Slave and singleton headers
      // are always marked required.
      if (roleHandler.isSlave()) {
        jamonWriter.write("\n                <th class=\"alignCenter required\">\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeRoleType(roleHandler.getRoleName())), jamonWriter);
        jamonWriter.write("<br/>\n                    <div class=\"selectRole multipleHosts multiSelectableColumn\">\n                        <span class=\"hidden col\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( col ), jamonWriter);
        jamonWriter.write("</span>\n                        <a href=\"#\" class=\"all\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
        jamonWriter.write("</a> |\n                        <a href=\"#\" class=\"none\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.none")), jamonWriter);
        jamonWriter.write("</a>\n                    </div>\n                </th>\n                ");
      } else if (roleHandler.isSingleton()) {
        jamonWriter.write("\n                <th class=\"alignCenter required\">\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeRoleType(roleHandler.getRoleName())), jamonWriter);
        jamonWriter.write("<br/>\n                    <div class=\"selectRole\">\n                        <span>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.selectOne")), jamonWriter);
        jamonWriter.write("</span>\n                    </div>\n                </th>\n                ");
      } else {
        jamonWriter.write("\n                <th class=\"alignCenter ");
        // Any other role is marked required only when its minimum instance count is nonzero; for
        // zero the class token is left empty.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleHandler.getMinInstanceCount() == 0 ? "" : "required"), jamonWriter);
        jamonWriter.write("\">\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeRoleType(roleHandler.getRoleName())), jamonWriter);
        jamonWriter.write("<br/>\n                    <div class=\"selectRole multipleHosts multiSelectableColumn\">\n                        <span class=\"hidden col\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( col ), jamonWriter);
        jamonWriter.write("</span>\n                        <a href=\"#\" class=\"all\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
        jamonWriter.write("</a> |\n                        <a href=\"#\" class=\"none\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.none")), jamonWriter);
        jamonWriter.write("</a>\n                    </div>\n                </th>\n                ");
      }
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </tr>\n    </thead>\n    <tbody>\n        ");
    // With no hosts, one message row is written and the host loop below writes nothing.
    if (hosts.isEmpty()) {
      jamonWriter.write("\n            <tr><td colspan=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleHandlers.size() + 2 ), jamonWriter);
      jamonWriter.write(">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noDiscoveredHosts")), jamonWriter);
      jamonWriter.write("</td></tr>\n        ");
    }
    jamonWriter.write("\n        ");
    // Rows follow the order returned by Humanize.sortHosts, not the order of the hosts collection.
    for (DbHost host : Humanize.sortHosts(hosts)) {
      jamonWriter.write("\n            <tr>\n                <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getDisplayName()), jamonWriter);
      jamonWriter.write("</td>\n                <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getRackId()), jamonWriter);
      jamonWriter.write("</td>\n                ");
      // The health string is used twice: lowercased with "Health" appended as a CSS class, and
      // title-cased as the visible text. A value whose string is GOOD gives the class goodHealth.
      String healthString = hostHandler.health(host).toString();
      jamonWriter.write("<td class=\"health ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( healthString.toLowerCase()), jamonWriter);
      jamonWriter.write("Health\"><span class=\"icon\"></span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.getTitleCase(healthString)), jamonWriter);
      jamonWriter.write("</td>\n                ");
      if (hostsToExistingRoles != null) {
        jamonWriter.write("\n                    ");
        // Lookup is by host id, then by the dependency flag. When the map is given, each host must
        // have an entry or the chained get throws NullPointerException. Either inner list may be
        // null, and that section is then skipped.
        List<String> dependencyRoles = hostsToExistingRoles.get(host.getId()).get(HostHandler.IS_DEPENDENCY);
        List<String> otherRoles = hostsToExistingRoles.get(host.getId()).get(HostHandler.IS_NOT_DEPENDENCY);
        jamonWriter.write("<td class=\"dependencies\">\n                        ");
        if (dependencyRoles != null) {
          jamonWriter.write("\n                            ");
          // Sorts the caller's list in place, so the lists inside hostsToExistingRoles stay sorted
          // after rendering.
          Collections.sort(dependencyRoles);
          jamonWriter.write("<div class=\"dependenciesHeader\"><i class=\"icon-chevron-down\"></i> ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( dependencyRoles.size()), jamonWriter);
          jamonWriter.write(" Dependencies</div>\n                            <ul class=\"dependencyRoles\">\n                                ");
          for (final String role : dependencyRoles) {
            jamonWriter.write("\n                                    <li>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role), jamonWriter);
            jamonWriter.write("</li>\n                                ");
          }
          jamonWriter.write("\n                            </ul>\n                        ");
        }
        jamonWriter.write("\n                        ");
        if (otherRoles != null) {
          jamonWriter.write("\n                            ");
          Collections.sort(otherRoles);
          jamonWriter.write("<div class=\"otherHeader\"><i class=\"icon-chevron-right\"></i> ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( otherRoles.size()), jamonWriter);
          // The dependency list is shown open, while the other-roles list starts with the hidden
          // class and a right-pointing chevron.
          jamonWriter.write(" Other Roles</div>\n                            <ul class=\"otherRoles hidden\">\n                            ");
          for (final String role : otherRoles) {
            jamonWriter.write("\n                                <li>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role), jamonWriter);
            jamonWriter.write("</li>\n                            ");
          }
          jamonWriter.write("\n                            </ul>\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                ");
      }
      jamonWriter.write("\n\n                ");
      for (final RoleHandler roleHandler : roleHandlers) {
        jamonWriter.write("\n                    ");
        // True only for a singleton role when a service is given and already has at least one role
        // of that type. The cells for that column are then disabled unless the host already holds
        // the role.
        final boolean disableAll =
                roleHandler.isSingleton() && service != null && !service.getRolesWithType(roleHandler.getRoleName()).isEmpty();
        jamonWriter.write("<td class=\"alignCenter\">\n                        ");
        // Joins role name and host id with a hyphen; role R on host 7 gives "R-7". The key is
        // matched against roleTypeHostIds and also used as the submitted input value.
        final String roleTypeHostId = roleHandler.getRoleName() + '-' + host.getId();
        // There are three cases. If the host already holds the role, the cell shows either a
        // checked input or a plain X. A singleton that is still open gets an enabled radio. Any
        // other role gets a checkbox, or a disabled radio for a singleton that is already taken.
        if (roleTypeHostIds.contains(roleTypeHostId)) {
          jamonWriter.write("\n                          ");
          if (allowReassign) {
            jamonWriter.write("\n                              <label>\n                                ");
            final String value = roleTypeHostId;
            final String name = roleHandler.getRoleTypeEnum().toString();
            String clazz = "selector";
            final String type;
            // The input name is the role type enum and is the same in every row of a column. A
            // radio for a singleton therefore allows one host per column, while a checkbox allows
            // many. Slave roles add the slaveRole class.
            if (roleHandler.isSingleton()) {
              type = "radio";
            } else if (roleHandler.isSlave()) {
              type = "checkbox";
              
              clazz += " slaveRole";
            } else {
              type = "checkbox";
            }
            jamonWriter.write("<input\n                                    name=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( name ), jamonWriter);
            jamonWriter.write("\"\n                                    type=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( type ), jamonWriter);
            jamonWriter.write("\"\n                                    class=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( clazz ), jamonWriter);
            jamonWriter.write("\"\n                                    value=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( value ), jamonWriter);
            jamonWriter.write("\"\n                                    checked\n                                />\n                              </label>\n                          ");
          } else {
            // Without reassignment only an X marker is written, so no input carries this
            // assignment when the form is submitted.
            jamonWriter.write("\n                              X\n                          ");
          }
          jamonWriter.write("\n                        ");
        } else if (!disableAll && roleHandler.isSingleton()) {
          jamonWriter.write("\n                            <label>\n                            <input class=\"selector\" name=\"");
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleHandler.getRoleTypeEnum()), jamonWriter);
          jamonWriter.write("\" value=\"");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleTypeHostId), jamonWriter);
          jamonWriter.write("\" type=\"radio\"\n                                class=\"singletonRole\"\n                            />\n                            </label>\n                        ");
        } else {
          jamonWriter.write("\n                            <label>\n                            <input\n                                class=\"selector\"\n                                name=\"");
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleHandler.getRoleTypeEnum()), jamonWriter);
          jamonWriter.write("\"\n                                value=\"");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleTypeHostId), jamonWriter);
          jamonWriter.write("\"\n                                ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( disableAll ? "disabled " : ""), jamonWriter);
          jamonWriter.write("\n                                type=\"");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleHandler.isSingleton() ? "radio" : "checkbox"), jamonWriter);
          jamonWriter.write("\"\n                            />\n                            </label>\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                ");
      }
      jamonWriter.write("\n            </tr>\n        ");
    }
    // numCols is col + 1, which turns the zero-based index of the last column into a count. The
    // example with six gives 7.
    jamonWriter.write("\n    </tbody>\n</table>\n</div>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddServiceWizardHostAssignment\"\n], function(AddServiceWizardHostAssignment) {\n    jQuery(function($) {\n        var page = new AddServiceWizardHostAssignment({\n            numCols: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( col + 1), jamonWriter);
    jamonWriter.write(",\n            useJSValidation: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( useJSValidation), jamonWriter);
    jamonWriter.write("\n        });\n    });\n});\n</script>\n");
  }
  /**
   * When null, the existing-roles header and cells are omitted. Otherwise it maps host id to a map
   * from the dependency flag to role names.
   */
  final private java.util.Map<java.lang.Long, java.util.Map<java.lang.Boolean, java.util.List<java.lang.String>>> hostsToExistingRoles;
  final private com.wellerix.cmf.service.HostHandler hostHandler;
  /**
   * Holds role-name-plus-host-id keys, built as at the roleTypeHostId step, for assignments that
   * already exist. These render as checked inputs or X.
   */
  final private java.util.Set<java.lang.String> roleTypeHostIds;
  /**
   * May be null; then disableAll is false for every handler and no singleton column is locked.
   */
  final private com.wellerix.cmf.model.DbService service;
  final private boolean useJSValidation;
  final private java.util.Collection<com.wellerix.cmf.service.RoleHandler> roleHandlers;
  final private boolean allowReassign;
  final private java.util.Collection<com.wellerix.cmf.model.DbHost> hosts;
  final private java.lang.String errorMessage;
}
