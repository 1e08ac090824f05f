/*
 * Writes a role instance summary: a localized service label and service link, a localized role
 * label and role link, and then the host summary, separated by horizontal rules. Everything is
 * derived from the role copied out of ImplData at construction.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.I18n;

public class RoleInstanceSummaryImpl extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.RoleInstanceSummary.Intf
{
  private final DbRole role;
  /**
   * No optional arguments exist, so the data passes through unchanged.
   */
  protected static RoleInstanceSummary.ImplData __jamon_setOptionalArguments(RoleInstanceSummary.ImplData p_implData)
  {
    return p_implData;
  }
  public RoleInstanceSummaryImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
  }
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div>\n    <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
    jamonWriter.write(":</strong>\n</div>\n\n<div>\n    ");
    // Both links get the same fixed "Role Instance Summary" string as their third argument.
    ServiceLink serviceLink = new com.wellerix.server.web.cmf.include.ServiceLink(getTemplateManager());
    serviceLink.renderNoFlush(jamonWriter
      , role.getService()
      , "Role Instance Summary");
    jamonWriter.write("\n</div>\n\n<hr/>\n\n<div>\n    <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write(":</strong>\n</div>\n\n<div>\n    ");
    RoleLink roleLink = new com.wellerix.server.web.cmf.include.RoleLink(getTemplateManager());
    roleLink.renderNoFlush(jamonWriter
      , role
      , "Role Instance Summary");
    jamonWriter.write("\n</div>\n\n<hr/>\n");
    HostSummary hostSummary = new com.wellerix.server.web.cmf.include.HostSummary(getTemplateManager());
    // The host summary uses the role's own host, so all three sections describe the same role
    // instance.
    hostSummary.renderNoFlush(jamonWriter, role.getHost());
    jamonWriter.write("\n");
  }
}
