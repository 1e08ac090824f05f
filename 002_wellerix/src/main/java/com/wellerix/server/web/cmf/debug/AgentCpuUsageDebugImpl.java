/*
 * Jamon implementation of the agent CPU usage page. Its constructor copies the heartbeat
 * collection out of ImplData, child_render_3 writes one table row per heartbeat that has a host
 * status, and the title bar section is overridden with a fixed title.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.include.TitleBar;

import java.util.Collection;

public class AgentCpuUsageDebugImpl
  extends DebugBaseImpl
  implements AgentCpuUsageDebug.Intf
{

  /**
   * No optional arguments of its own, so only the parent's defaults are applied.
   */
  protected static AgentCpuUsageDebug.ImplData __jamon_setOptionalArguments(AgentCpuUsageDebug.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);

    return p_implData;
  }

    private final Collection<DbHostHeartbeat> hosts;


  public AgentCpuUsageDebugImpl(org.jamon.TemplateManager p_templateManager, AgentCpuUsageDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    this.hosts = p_implData.getHosts();
  }

  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Writes the table header in one call; the four columns match the four cells written for each
    // row below.
    jamonWriter.write("<table class=\"table table-striped\">\n<thead>\n  <tr>\n    <th>Host Name</th>\n    <th>Agent Link</th>\n    <th>CPU Usage Total (seconds)</th>\n    <th>CPU Usage Over Server/Agent Lifetime (cpu seconds / wallclock seconds)</th>\n  </tr>\n</thead>\n<tbody>\n");
    // Iterates in the collection's own order, so rows appear in whatever order the caller
    // supplied.
    for (DbHostHeartbeat hb : hosts)
    {
      jamonWriter.write("\n");
      // Entries with a null heartbeat or a null host status produce no row, only the surrounding
      // blank lines.
      if (hb != null && hb.getHostStatus() != null)
      {
        jamonWriter.write("\n  <tr>\n    <td>");
        // Text values go through HTML escaping before they reach the page.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hb.getHostStatus().host_name ), jamonWriter );
        jamonWriter.write("</td>\n    <td><a href=\"");
        // The link target uses strict HTML escaping, since it lands inside a quoted attribute.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Host.buildAgentStatusURL(hb.getHostId()) ), jamonWriter );
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hb.getHostStatus().getAgentUrl() ), jamonWriter );
        jamonWriter.write("</a></td>\n    <td>");
        // Both CPU figures are emitted through valueOf, so they appear as given by the heartbeat
        // without further formatting.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hb.getCpuUsage() ), jamonWriter );
        jamonWriter.write("</td>\n    <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hb.getCpuUsageOverTime() ), jamonWriter );
        jamonWriter.write("</td>\n  </tr>\n");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n</tbody>\n</table>\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBar _jamon_TitleBar = new TitleBar(getTemplateManager());

    // Renders the shared title bar without flushing, using a fixed title string.
    _jamon_TitleBar.renderNoFlush(jamonWriter, "Cloudera Manager Agents");
    jamonWriter.write("\n");
  }

}
