/*
 * Renders the body of the log-details page: a header with a label, the role's display name and the
 * log's host and path, then an empty container and a script that is handed the URLs and file
 * identifiers. Role, path and host are optional and default to null before the parent's defaults
 * are applied and before the constructor copies them into fields. LogsBaseImpl's child_render_3
 * calls child_render_4 inside the logs-page div.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.I18n;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Page that shows one log file around a log event: the page script loads the lines from
 * logEventUrl and offers the file from downloadUrl. Role, host and path say which file; the role
 * is absent for the agent and server logs.
 */
public class LogWithContextImpl
  extends LogsBaseImpl
  implements LogWithContext.Intf
{
  private final String logEventUrl;
  private final String downloadUrl;
  private final DbRole role;
  private final String path;
  private final String host;

  /**
   * Sets unset optional arguments to null, then lets LogsBaseImpl apply its own defaults, such as
   * selectedAppTab "diagnostics". It runs inside the super call, so the holder is complete before
   * any constructor reads it.
   */
  protected static LogWithContext.ImplData __jamon_setOptionalArguments(LogWithContext.ImplData p_implData)
  {
    if (!p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if (!p_implData.getPath__IsNotDefault())
    {
      p_implData.setPath(null);
    }
    if (!p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    LogsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public LogWithContextImpl(org.jamon.TemplateManager p_templateManager, LogWithContext.ImplData p_implData)
  {
    // Defaults must be in place before super runs, because the parent constructors read the same
    // holder; the fields below then read the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    logEventUrl = p_implData.getLogEventUrl();
    downloadUrl = p_implData.getDownloadUrl();
    role = p_implData.getRole();
    path = p_implData.getPath();
    host = p_implData.getHost();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"page-header cmf-page-title\">\n  <h1>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.logWithContext.logDetails")), jamonWriter);
    // Only role logs get the subtitle; with a null role the heading is just the label.
    if (role != null)
    {
      jamonWriter.write(" <small>");
      Escaping.HTML.write(StandardEmitter.valueOf(role.getDisplayName()), jamonWriter);
      jamonWriter.write("</small>");
    }
    jamonWriter.write("</h1>\n");
    // The paragraph is left out when both are null. With only host "h1" it prints "h1 "; with both
    // it prints the host, a space, then the path.
    if (host != null || path != null)
    {
      jamonWriter.write("  <p class=\"log-location\">");
      if (host != null)
      {
        Escaping.HTML.write(StandardEmitter.valueOf(host), jamonWriter);
        jamonWriter.write(" ");
      }
      if (path != null)
      {
        Escaping.HTML.write(StandardEmitter.valueOf(path), jamonWriter);
      }
      jamonWriter.write("</p>\n");
    }
    jamonWriter.write("</div>\n<div class=\"cui-paper\">\n  <div id=\"logWithContext\"></div>\n</div>\n");
    // Both URLs are always put, even when null, while roleId, path and host are put only when
    // present, so the script finds those keys missing rather than null.
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("logEventUrl", logEventUrl);
    parameters.put("downloadUrl", downloadUrl);
    if (role != null)
    {
      parameters.put("roleId", role.getId());
    }
    if (path != null)
    {
      parameters.put("path", path);
    }
    if (host != null)
    {
      parameters.put("host", host);
    }
    // The element id passed to renderNoFlush is the same id as the div written above, which ties
    // the script to that container.
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath("wellerix/cmf/logs/LogWithContext");
    simpleScript.setParameters(parameters);
    simpleScript.renderNoFlush(jamonWriter, "logWithContext");
    jamonWriter.write("\n");
  }

  /**
   * The page title uses the same label as the h1 heading.
   */
  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.logWithContext.logDetails")), jamonWriter);
  }
}
