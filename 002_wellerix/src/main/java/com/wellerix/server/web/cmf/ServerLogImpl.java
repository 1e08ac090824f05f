/*
 * Writes the server log page body: a localized heading and the log text in a pre block inside a
 * paper panel. The text is read from ImplData once, at construction, and the title unit reuses the
 * heading's localized label.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Body of the server log page: the given log text, escaped, in a preformatted block.
 */
public class ServerLogImpl
  extends LogsBaseImpl
  implements ServerLog.Intf
{
  private final String log;

  protected static ServerLog.ImplData __jamon_setOptionalArguments(ServerLog.ImplData p_implData)
  {
    LogsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServerLogImpl(org.jamon.TemplateManager p_templateManager, ServerLog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    log = p_implData.getLog();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"page-header cmf-page-title\">\n  <h1>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.serverLog")), jamonWriter);
    jamonWriter.write("</h1>\n</div>\n<div class=\"cui-paper\">\n<pre class=\"server-log\">");
    // HTML escaping makes markup or ampersands in log lines show as text, and the pre block keeps
    // the line breaks.
    Escaping.HTML.write(StandardEmitter.valueOf(log), jamonWriter);
    jamonWriter.write("</pre>\n</div>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    // Written without the trailing newline the body sections end with.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.serverLog")), jamonWriter);
  }
}
