/*
 * Renders a Roles heading followed by either a no-roles message or a two-column table for a host.
 * Rows follow Humanize.sortRoles; each shows a tiny status icon taken from the rolesStatus map, a
 * role link without hostname, and role log links built with the role's handler from the registry.
 * The constructor copies the three arguments out of the ImplData, and rendering reads only those
 * fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class HostRolesTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostRolesTable.Intf
{
  
  /**
   * Identity step: there are no optional arguments to default.
   */
  protected static HostRolesTable.ImplData __jamon_setOptionalArguments(HostRolesTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostRolesTableImpl(org.jamon.TemplateManager p_templateManager, HostRolesTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    rolesStatus = p_implData.getRolesStatus();
    shr = p_implData.getShr();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roles") ), jamonWriter);
    jamonWriter.write("</h2>\n\n");
    // The heading is written even when the host has no roles; only the table is replaced by the
    // message.
    if (host.getRoles().isEmpty())
    {
      jamonWriter.write("\n    <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noRolesAssigned") ), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    else
    {
      jamonWriter.write("\n    <table class=\"table table-striped\">\n        <thead>\n            <tr>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.instance") ), jamonWriter);
      jamonWriter.write(" </th>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logFile") ), jamonWriter);
      jamonWriter.write(" </th>\n            </tr>\n        </thead>\n        <tbody>\n        ");
      for (DbRole role : Humanize.sortRoles(host.getRoles()))
      {
        jamonWriter.write("\n        <tr>\n            <td>\n                ");
        com.wellerix.server.web.cmf.include.DisplayStatusAndIcon __jamon_displayStatusAndIcon = null;
        __jamon_displayStatusAndIcon = new com.wellerix.server.web.cmf.include.DisplayStatusAndIcon(getTemplateManager());
        // Tiny icon with its text turned off; the role link that follows shares the same cell.
        __jamon_displayStatusAndIcon
        .setIconSize("tiny");
        __jamon_displayStatusAndIcon
        .setShowText(false);
        __jamon_displayStatusAndIcon
        .renderNoFlush(jamonWriter
          ,rolesStatus.get(role).getDisplayStatus());
        jamonWriter.write("\n                ");
        com.wellerix.server.web.cmf.include.RoleLink __jamon_internalLink = null;
        __jamon_internalLink = new com.wellerix.server.web.cmf.include.RoleLink(getTemplateManager());
        // Only the hostname is switched off here; the icon setting is left at RoleLink's default.
        __jamon_internalLink
        .setShowHostname(false);
        __jamon_internalLink
        .renderNoFlush(jamonWriter
          ,role
          , "Host Roles Table");
        jamonWriter.write("\n            </td>\n            <td>");
        com.wellerix.server.web.cmf.include.RoleLogLinks __jamon_roleLogLinks = null;
        __jamon_roleLogLinks = new com.wellerix.server.web.cmf.include.RoleLogLinks(getTemplateManager());
        // Label text comes from the I18n key label.roleLogFile; the handler argument is whatever
        // the registry returns for the role, passed on without a null check.
        __jamon_roleLogLinks
        .setLabel(I18n.t("label.roleLogFile"));
        __jamon_roleLogLinks
        .renderNoFlush(jamonWriter
          ,role
          ,shr.getRoleHandler(role));
        jamonWriter.write("</td>\n        </tr>\n        ");
      }
      jamonWriter.write("\n        </tbody>\n    </table>\n");
    }
    jamonWriter.write("\n");
  }
  private final DbHost host;
  private final Map<DbRole,RoleStatus> rolesStatus;
  private final ServiceHandlerRegistry shr;
  
}
