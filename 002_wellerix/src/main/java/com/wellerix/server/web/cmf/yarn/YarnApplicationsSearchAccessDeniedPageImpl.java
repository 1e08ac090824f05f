/*
 * Writes the body of the access-denied page: an Applications heading followed by a danger alert
 * with a title and a permission message, each looked up through I18n. Construction fills optional
 * defaults, hands the ImplData to ServiceBaseImpl, and copies service and selectedPathType into
 * fields.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

public class YarnApplicationsSearchAccessDeniedPageImpl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements YarnApplicationsSearchAccessDeniedPage.Intf
{

  private final DbService service;
  private final CmfPath.Type selectedPathType;
  /**
   * Only when the caller left selectedPathType unset does this choose APPLICATIONS;
   * ServiceBaseImpl's defaults run next, on the same object that is returned.
   */
  protected static YarnApplicationsSearchAccessDeniedPage.ImplData __jamon_setOptionalArguments(YarnApplicationsSearchAccessDeniedPage.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(com.wellerix.server.web.cmf.CmfPath.Type.APPLICATIONS);
    }
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public YarnApplicationsSearchAccessDeniedPageImpl(org.jamon.TemplateManager p_templateManager, YarnApplicationsSearchAccessDeniedPage.ImplData p_implData)
  {
    // Default filling sits inside the super argument because Java runs super first and the base
    // must see finished data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
  }
  
  /**
   * All three translated texts pass through Escaping.HTML, so a translation containing markup
   * characters is shown literally.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.applications") ), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"alert alert-danger\">\n    <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.denied") ), jamonWriter);
    jamonWriter.write("</h4>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.yarn.applicationListPermissionDenied") ), jamonWriter);
    jamonWriter.write("\n</div>\n");
  }


}
