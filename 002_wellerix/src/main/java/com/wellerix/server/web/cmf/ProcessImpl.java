/*
 * Renders the body of a process page as HTML. The page has a heading with the process name and one
 * titled textarea per configuration entry. When the process has a heartbeat, it also shows the
 * tails of stderr and stdout, with links to the full log files if the host also has a heartbeat.
 * The constructor reads the process and the configs from the ImplData after the parent's
 * optional-argument defaults have been applied. child_render_3 overrides a HostsBaseImpl hook to
 * supply this content. Every dynamic value goes through Escaping.HTML before it reaches the
 * writer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ProcessImpl
  extends HostsBaseImpl
  implements Process.Intf
{

  /**
   * Static so it can run inside the super(...) call before any instance field exists; it only
   * applies the parent's defaults, because this level adds no optional arguments of its own.
   */
  protected static Process.ImplData __jamon_setOptionalArguments(Process.ImplData p_implData)
  {
    HostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ProcessImpl(TemplateManager p_templateManager, Process.ImplData p_implData)
  {
    // Defaults are applied to the ImplData inside the super call, so the parent constructor
    // already sees a fully initialised argument set.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    process = p_implData.getProcess();
    configs = p_implData.getConfigs();
  }

  private final DbProcess process;
  private final Map<String, String> configs;


  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h1>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.process")), jamonWriter);
    jamonWriter.write(": ");
    Escaping.HTML.write(StandardEmitter.valueOf(process.getName()), jamonWriter);
    jamonWriter.write("</h1>\n<div class=\"Region\">\n    <div class=\"RegionContent\">\n\n<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.configuration")), jamonWriter);
    jamonWriter.write("</h2>\n");

    // Sections appear in the map's iteration order; an empty map leaves only the Configuration
    // heading.
    for (Map.Entry<String, String> config : configs.entrySet()) {
    
    jamonWriter.write("\n<h3>");
    Escaping.HTML.write(StandardEmitter.valueOf(config.getKey()), jamonWriter);
    jamonWriter.write("</h3>\n<textarea cols=80 rows=15>\n");
    Escaping.HTML.write(StandardEmitter.valueOf(config.getValue()), jamonWriter);
    jamonWriter.write("\n</textarea>\n");

    }
    
    jamonWriter.write("\n\n<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.heartbeatInfo")), jamonWriter);
    jamonWriter.write("</h2>\n\n");

      // With no process heartbeat the stderr/stdout section is skipped entirely, so ps is only
      // read when it exists.
      if (process.getProcessHeartbeat() != null) {
    jamonWriter.write("\n      ");
        ProcessStatus ps = process.getProcessHeartbeat().getStatus();
        // process.getHost() is dereferenced here, so a process with a heartbeat must have a host;
        // a null host heartbeat only hides the download links below.
        DbHostHeartbeat dbhh = process.getHost().getHeartbeat();
    
    jamonWriter.write("<h3>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.stderr")), jamonWriter);
    jamonWriter.write("</h3>\n      ");
 // The tail text is printed either way; only the full-log link depends on the host heartbeat.
 if (dbhh != null) { 
    jamonWriter.write("<a href=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(LogController.processLogDownloadUrl(process, "stderr.log")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.all")), jamonWriter);
    jamonWriter.write("</a>");
 } 
    jamonWriter.write("\n      <pre>");
    Escaping.HTML.write(StandardEmitter.valueOf(ps.stderr_tail), jamonWriter);
    jamonWriter.write("</pre>\n      <h3>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.stdout")), jamonWriter);
    jamonWriter.write("</h3>\n      ");
 if (dbhh != null) { 
    jamonWriter.write("<a href=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(LogController.processLogDownloadUrl(process, "stdout.log")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.all")), jamonWriter);
    jamonWriter.write("</a>");
 } 
    jamonWriter.write("\n      <pre>");
    Escaping.HTML.write(StandardEmitter.valueOf(ps.stdout_tail), jamonWriter);
    jamonWriter.write("</pre>\n");

        }
    
    jamonWriter.write("\n\n    </div>\n</div>\n");
  }

}
