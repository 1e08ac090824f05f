/*
 * Writes the access-denied body for the queries page: a titled region holding an error alert, with
 * each visible string looked up through I18n and HTML-escaped before output.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.server.web.common.I18n;

public class ImpalaQueriesListAccessDeniedPageImpl extends com.wellerix.server.web.cmf.impala.ImpalaBaseImpl implements ImpalaQueriesListAccessDeniedPage.Intf
{
  protected static ImpalaQueriesListAccessDeniedPage.ImplData __jamon_setOptionalArguments(ImpalaQueriesListAccessDeniedPage.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.impala.ImpalaBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImpalaQueriesListAccessDeniedPageImpl(org.jamon.TemplateManager p_templateManager, ImpalaQueriesListAccessDeniedPage.ImplData p_implData)
  {
    // The data passes through the base class's optional-argument step before the super constructor
    // receives it. This page adds no optional arguments of its own.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
  }
  
  private final com.wellerix.cmf.model.DbService service;

  /**
   * Overrides the ImpalaBaseImpl body hook with this page's markup.
   */
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"Region\">\n  <div class=\"RegionTitle\">\n      <h1>");
    // Escaping keeps translated text from being read as markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queries") ), jamonWriter);
    jamonWriter.write("</h1>\n  </div>\n\n  <div class=\"RegionContent\">\n    <div class=\"alert alert-error\">\n      <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.denied") ), jamonWriter);
    jamonWriter.write("</h4>\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryListPermissionDenied") ), jamonWriter);
    jamonWriter.write("\n    </div>\n  </div>\n</div>\n");
  }


}
