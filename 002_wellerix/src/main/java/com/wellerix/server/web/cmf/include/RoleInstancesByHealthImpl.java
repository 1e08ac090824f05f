/*
 * Renders an HTML table with one row per role in the given map. Each row shows a link to the role,
 * a link to its host and the translated name of the role's health summary. The map is read once in
 * the constructor and iterated at render time, so rows follow the map's own iteration order. An
 * empty map yields the header row and an empty body.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class RoleInstancesByHealthImpl extends
  org.jamon.AbstractTemplateImpl
  implements RoleInstancesByHealth.Intf
{
  /**
   * Returns the data unchanged, since this template declares no optional arguments that need
   * defaults.
   */
  protected static RoleInstancesByHealth.ImplData __jamon_setOptionalArguments(RoleInstancesByHealth.ImplData p_implData)
  {
    return p_implData;
  }
  
  public RoleInstancesByHealthImpl(org.jamon.TemplateManager p_manager, RoleInstancesByHealth.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    rolesMap = p_implData.getRolesMap();
  }
  
  private final Map<DbRole,HealthTestResult.Summary> rolesMap;
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\">\n    <thead>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.role")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.health")), jamonWriter);
    jamonWriter.write("</th>\n    </thead>\n    <tbody>\n        ");
    // Each entry's key supplies the role and host columns, and its value supplies the health
    // column.
    for (Map.Entry<DbRole,HealthTestResult.Summary> entry : rolesMap.entrySet())
    {
      jamonWriter.write("\n        ");
      final DbRole role = entry.getKey();
      jamonWriter.write("<tr>\n            <td>");
      {
        final RoleLink _jamon_meth_ = new RoleLink(getTemplateManager());
        // The role cell is delegated to RoleLink, which receives the role and a fixed context
        // string.
        _jamon_meth_.renderNoFlush(jamonWriter, role, "Role Instances By Health");
      }
      jamonWriter.write("</td>\n            <td><a href=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DEFAULT, role.getHost())), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role.getHost().getName()), jamonWriter);
      jamonWriter.write("</a></td>\n            <td>");
      // The summary's resource id serves as a translation key, so the cell shows localized text
      // rather than the raw id.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(entry.getValue().getResourceId())), jamonWriter);
      jamonWriter.write("</td>\n        </tr>\n        ");
    }
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }
}
