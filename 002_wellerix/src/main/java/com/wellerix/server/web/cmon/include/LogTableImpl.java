/*
 * Renders an attempt's logs as an HTML table with three columns: syslog, stdout and stderr. Each
 * column has a localized header label and is filled from the AttemptLogsModel taken from the
 * template data at construction. Every dynamic value, labels and log text alike, passes through
 * Jamon's HTML escaping, so markup inside log lines is shown as text rather than interpreted by
 * the browser.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.AttemptLogsModel;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class LogTableImpl
  extends AbstractTemplateImpl
  implements LogTable.Intf
{
  /**
   * No optional arguments are declared, so the data passes through unchanged.
   */
  protected static  LogTable.ImplData __jamon_setOptionalArguments(LogTable.ImplData p_implData) {
    return p_implData;
  }

  public LogTableImpl(TemplateManager p_templateManager, LogTable.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The model reference is captured once here; replacing the logs on the ImplData afterwards
    // does not affect this instance.
    logs = p_implData.getLogs();
  }

  private final AttemptLogsModel logs;
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<table class=\"DataTable\" data-filters=\"HtmlTable\" style=\"width: 100%; height: 100%\">\n    <thead>\n        <tr>\n            <th>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sysLog") ), jamonWriter);
    jamonWriter.write("\n            </th>\n            <th>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.stdOut") ), jamonWriter);
    jamonWriter.write("\n            </th>\n            <th>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.stdErr") ), jamonWriter);
    jamonWriter.write("\n            </th>\n        </tr>\n    </thead>\n    <tbody>\n        <tr>\n            <td>\n                ");
    // The body has a single row, and each stream's full text goes into one cell, in the same order
    // as the headers above.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( logs.getSyslogLog() ), jamonWriter);
    jamonWriter.write("\n            </td>\n            <td>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( logs.getStdoutLog() ), jamonWriter);
    jamonWriter.write("\n            </td>\n            <td>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( logs.getStderrLog() ), jamonWriter);
    jamonWriter.write("\n            </td>\n        </tr>\n    </tbody>  \n</table>\n\n");
  }

}
