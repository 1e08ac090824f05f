/*
 * Writes a labelled text input named hostNames. Its value is prefilled from the host copied at
 * construction, and only when that host is not blank.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LogSearchHostsImpl extends AbstractTemplateImpl implements LogSearchHosts.Intf
{
  /**
   * No optional arguments, so the holder passes through unchanged.
   */
  protected static LogSearchHosts.ImplData __jamon_setOptionalArguments(LogSearchHosts.ImplData p_implData)
  {
    return p_implData;
  }

  public LogSearchHostsImpl(TemplateManager p_templateManager, LogSearchHosts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    prefilledHost = p_implData.getPrefilledHost();
  }

  private final String prefilledHost;

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<label for=\"hostNames\">\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.hosts") ), jamonWriter);
    jamonWriter.write("\n</label>\n\n<input type=\"text\" placeholder=\"");
    // STRICT_HTML is used because the prompt and the host are written inside quoted attributes.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("message.enterHostsPrompt") ), jamonWriter);
    jamonWriter.write("\" class=\"span4\" id=\"hostNames\" name=\"hostNames\" ");
    // A null, empty or whitespace host leaves out the value attribute, so only the placeholder
    // appears.
    if (StringUtils.isNotBlank(prefilledHost)) 
    {
      jamonWriter.write("value=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( prefilledHost ), jamonWriter);
      jamonWriter.write("\"");
    }

    jamonWriter.write("/>\n");
    return;
  }

}
