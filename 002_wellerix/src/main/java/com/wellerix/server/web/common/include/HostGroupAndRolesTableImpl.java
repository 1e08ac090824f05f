/*
 * Writes the host-group table. It first includes a stylesheet through the Css template, then a
 * header with two translated labels, then one row per list entry. Each row shows the hosts of the
 * group, and for each display role a tooltip badge with a service icon and an abbreviation. An
 * empty list still yields the header with an empty body.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.HostGroupAndRoles;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class HostGroupAndRolesTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostGroupAndRolesTable.Intf
{
  /**
   * Taken from ImplData at construction and iterated once per render.
   */
  private final List<HostGroupAndRoles> hostGroupAndRolesList;
  
  protected static HostGroupAndRolesTable.ImplData __jamon_setOptionalArguments(HostGroupAndRolesTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostGroupAndRolesTableImpl(org.jamon.TemplateManager p_templateManager, HostGroupAndRolesTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.hostGroupAndRolesList = p_implData.getHostGroupAndRolesList();
  }
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/RoleAssignmentsHostGroups.css");
    jamonWriter.write("\n\n<table class=\"table table-striped\">\n    <thead>\n        <tr>\n            <th class=\"host-group-name\">");
    // Header labels come from I18n lookups and use plain HTML escaping because they sit in element
    // text, not in attributes.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.host")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.roleInstances")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
    for (HostGroupAndRoles e : this.hostGroupAndRolesList)
    {
      jamonWriter.write("\n        <tr>\n            <td class=\"wrap\">\n            ");
      // Reset for each row so the first host gets no leading separator.
      String separator = "";
      // The group's string form is trimmed and split on semicolons, and each piece is trimmed
      // again. For "a; b" the cell gets <span>a</span>, then ;<span>b</span>.
      for (String host : e.getHostGroup().toString().trim().split(";"))
      {
        jamonWriter.write("\n                ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(separator), jamonWriter);
        jamonWriter.write("<span class=\"nowrap\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.trim()), jamonWriter);
        jamonWriter.write("</span>\n                ");
        separator = ";";
      }
      jamonWriter.write("\n            </td>\n            <td class=\"wrap\">\n                <div class=\"host-group\">\n                ");
      for (HostGroupAndRoles.DisplayRole r : e.getDisplayRoles())
      {
        jamonWriter.write("\n                    <span class=\"roles inlineBlock\">\n                        <span title=\"");
        // The role's own string form fills the title attribute, so it uses strict escaping like
        // the other attribute values.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(r), jamonWriter);
        jamonWriter.write("\" class=\"showTooltip label-service\">\n                            <i aria-hidden=\"true\" class=\"serviceIcon ");
        // The icon class is the service type with "ServiceIcon" appended; type X gives the classes
        // serviceIcon XServiceIcon.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(r.getServiceType()), jamonWriter);
        jamonWriter.write("ServiceIcon\"></i>\n                            <span>");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(r.getAbbreviation()), jamonWriter);
        jamonWriter.write("</span>\n                        </span>\n                    </span>\n                ");
      }
      jamonWriter.write("\n                </div>\n            </td>\n        </tr>\n        ");
    }
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }
}
