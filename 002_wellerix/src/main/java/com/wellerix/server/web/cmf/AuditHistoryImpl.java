/*
 * Writes the HTML body of the audit history page as a five-column table with translated headings
 * and one row per audit. The constructor copies the audits list out of the proxy's ImplData into a
 * final field. child_render_3, which the ServicesBase layout calls for its content, walks that
 * list and hands each entry's audit, service, role and acting user to the private row writer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.server.web.cmf.audits.AuditInfo;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;

public class AuditHistoryImpl
  extends ServicesBaseImpl
  implements AuditHistory.Intf
{
  
  /**
   * Has no optional arguments of its own, so it only lets ServicesBaseImpl fill in the parent's
   * defaults. It runs inside the super call, so those defaults are in place before the parent
   * constructor reads them.
   */
  protected static AuditHistory.ImplData __jamon_setOptionalArguments(AuditHistory.ImplData p_implData)
  {
    ServicesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final List<AuditInfo> audits;
  
  public AuditHistoryImpl(org.jamon.TemplateManager p_templateManager, AuditHistory.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    this.audits = p_implData.getAudits();
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
  throws IOException
  {
    jamonWriter.write("<h1>Audit History</h1>\n\n<table border=1>\n  <tr>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.date")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.serviceName")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.roleName")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.message")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.byUser")), jamonWriter);
    jamonWriter.write("</th>\n  </tr>\n  ");
    // An empty list yields a table with only the heading row. The list must not be null, because
    // it is iterated directly.
    for (AuditInfo audit : audits) {
      jamonWriter.write("\n    ");
      __jamon_innerUnit___make_row(jamonWriter, audit.dbAudit, audit.dbService, audit.dbRole, audit.dbActingUser);
      jamonWriter.write("\n  ");
    }
    jamonWriter.write("\n</table>\n");
  }
  
  /**
   * Emits one table row with HTML-escaped text. The audit must be non-null. A null service, role
   * or acting user produces an empty cell, so every row keeps five cells aligned under the
   * headings.
   */
  private void __jamon_innerUnit___make_row(Writer jamonWriter, DbAudit audit, DbService service, DbRole role, DbUser actingUser)
  throws IOException
  {
    jamonWriter.write("<tr>\n    <td>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(audit.getCreatedInstant()), jamonWriter);
    jamonWriter.write("</td>\n");
    if (service != null) {
      jamonWriter.write("\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(service.getDisplayName()), jamonWriter);
      jamonWriter.write("</td>\n");
    } else {
      jamonWriter.write("\n    <td></td>\n");
    }
    jamonWriter.write("\n");
    if (role != null) {
      jamonWriter.write("\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(role.getDisplayName()), jamonWriter);
      jamonWriter.write("</td>\n");
    } else {
      jamonWriter.write("\n    <td></td>\n");
    }
    jamonWriter.write("\n    <td>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(audit.getMessage()), jamonWriter);
    jamonWriter.write("</td>\n");
    if (actingUser != null) {
      jamonWriter.write("\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(actingUser.getName()), jamonWriter);
      jamonWriter.write("</td>\n");
    } else {
      jamonWriter.write("\n    <td></td>\n");
    }
    jamonWriter.write("\n    </tr>\n");
  }
  
}
