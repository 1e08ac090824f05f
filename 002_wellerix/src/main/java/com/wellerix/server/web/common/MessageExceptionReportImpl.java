/*
 * Writes the exception report body, which is the throwable's message, HTML-escaped, inside an
 * ExceptionReport block, and a title bar labeled with the label.serverError text.
 */
package com.wellerix.server.web.common;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class MessageExceptionReportImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements com.wellerix.server.web.common.MessageExceptionReport.Intf
{
  protected static com.wellerix.server.web.common.MessageExceptionReport.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.MessageExceptionReport.ImplData p_implData)
  {
    // This template has no optional arguments of its own, so only SimpleBaseImpl's defaults are
    // applied.
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public MessageExceptionReportImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.common.MessageExceptionReport.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    e = p_implData.getE();
  }

  private final Throwable e;
  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Only getMessage is written; neither the stack trace nor the exception class appears.
    jamonWriter.write("<div class=\"ExceptionReport\">\n<p class=\"exceptionMessage\">");
        Escaping.HTML.write(StandardEmitter.valueOf(e.getMessage()), jamonWriter);
        jamonWriter.write("</p>\n</div>\n");
  }
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Supplies the renderTitleBar unit, so this page's title bar shows the server error label.
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.serverError"));
    jamonWriter.write("\n");
  }
}
