/*
 * Renders the body of the access-denied page: a "queries" heading and a danger alert that holds a
 * localized title and message. Every translated string is HTML-escaped, while the fixed markup is
 * written as is. Before the parent constructor runs, the constructor fills in QUERIES as the
 * selected path type if the caller left it unset.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ImpalaQueriesSearchAccessDeniedPageImpl 
  extends ServiceBaseImpl
  implements ImpalaQueriesSearchAccessDeniedPage.Intf
{

  /**
   * Overrides the body hook that the ServiceBaseImpl layout calls while it renders the surrounding
   * page.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.queries")), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"alert alert-danger\">\n    <h4>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.denied")), jamonWriter);
    jamonWriter.write("</h4>\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryListPermissionDenied")), jamonWriter);
    jamonWriter.write("\n</div>\n");
  }

  private final DbService service;
  private final CmfPath.Type selectedPathType;
  public ImpalaQueriesSearchAccessDeniedPageImpl(TemplateManager p_templateManager, ImpalaQueriesSearchAccessDeniedPage.ImplData p_implData)
  {
    // The defaults are applied inside the super call's argument because super must come first and
    // the parent constructor already reads ImplData.
    super(p_templateManager, ImpalaQueriesSearchAccessDeniedPageImpl.__jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
  }

  protected static ImpalaQueriesSearchAccessDeniedPage.ImplData __jamon_setOptionalArguments(ImpalaQueriesSearchAccessDeniedPage.ImplData p_implData)
  {
    // QUERIES is set only when the caller did not choose a path type, so an explicit value is
    // kept. ServiceBaseImpl then fills its own defaults.
    if(! p_implData.getSelectedPathType__IsNotDefault())
    { p_implData.setSelectedPathType(CmfPath.Type.QUERIES); }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

}
