/*
 * Writes the body of the details-unavailable page: a heading, then a danger alert holding a title
 * and a message, all taken from I18n lookups. The constructor first fills defaults for optional
 * arguments, then passes the ImplData to ServiceBaseImpl and copies service and selectedPathType
 * into fields.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

public class YarnApplicationDetailsUnavailablePageImpl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements YarnApplicationDetailsUnavailablePage.Intf
{

  private final DbService service;
  private final CmfPath.Type selectedPathType;
  /**
   * Sets selectedPathType to APPLICATIONS only when no caller chose one, then lets ServiceBaseImpl
   * fill its own defaults; returning the same object lets this run inside the super call.
   */
  protected static YarnApplicationDetailsUnavailablePage.ImplData __jamon_setOptionalArguments(YarnApplicationDetailsUnavailablePage.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(com.wellerix.server.web.cmf.CmfPath.Type.APPLICATIONS);
    }
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public YarnApplicationDetailsUnavailablePageImpl(org.jamon.TemplateManager p_templateManager, YarnApplicationDetailsUnavailablePage.ImplData p_implData)
  {
    // Defaults are applied within the super argument because Java requires the super call first,
    // and the base must receive completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
  }
  
  /**
   * Each translated string goes through Escaping.HTML, so characters such as < or & in a
   * translation appear as text rather than markup.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.applicationDetails") ), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"alert alert-danger\">\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unavailable") ), jamonWriter);
    jamonWriter.write("</h4>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.yarn.applicationDetailsUnavailable") ), jamonWriter);
    jamonWriter.write("\n</div>\n");
  }


}
