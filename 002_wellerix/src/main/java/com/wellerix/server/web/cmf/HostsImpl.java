/*
 * Writes the host list as one sortable table. The header row holds twelve translated labels. Each
 * host then gets a row with a link to its page, its name and IP address, a small form that sets
 * its rack ID, and its health from the handler. Next come either six heartbeat-based cells or one
 * placeholder cell, and last a list of process names. agentHref keeps the agent link target to
 * http or https URLs and otherwise uses "#". The constructor copies the handler and the host
 * collection out of the ImplData, and child_render_3 reads only those fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.server.web.common.Humanize;

import java.util.Collection;
import java.util.Locale;

public class HostsImpl
    extends
      com.wellerix.server.web.common.TraditionalBaseImpl
  implements
    Hosts.Intf
{


  /**
   * Hosts has no optional arguments, so only the parent's defaults are applied.
   */
  protected static Hosts.ImplData __jamon_setOptionalArguments(Hosts.ImplData p_implData)
  {
    com.wellerix.server.web.common.TraditionalBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  final private HostHandler hostHandler;
  final private Collection<DbHost> hosts;

  // The agent URL if it is an http or https URL, else "#". HostImpl and ProcessesImpl use it too.
  static String agentHref(Object url)
  {
    // A null url becomes the empty string, which matches no scheme and so yields "#". Surrounding
    // whitespace is trimmed before the check.
    String value = url == null ? "" : url.toString().trim();
    String lower = value.toLowerCase(Locale.ROOT);
    if (lower.startsWith("http://") || lower.startsWith("https://"))
    {
      return value;
    }
    return "#";
  }
  public HostsImpl(org.jamon.TemplateManager p_templateManager, Hosts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hostHandler = p_implData.getHostHandler();
    hosts = p_implData.getHosts();
  }

  /**
   * Overrides the parent's numbered child hook to write this page's content inside
   * TraditionalBase's layout.
   */
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.hosts")), jamonWriter);
    jamonWriter.write("</h1>\n<table data-filters=\"HtmlTable\" class=\"config sortable\" >\n  <thead>\n  <tr>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.hostId")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.ipAddress")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.rackId")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.health")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.lastHeartbeat")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.agentUrl")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.load")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.physicalMemory")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.virtualMemory")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.agentLog")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.processes")), jamonWriter);
    jamonWriter.write("</th>\n  </tr>\n  </thead>\n  <tbody>\n  ");
    // An empty collection leaves tbody empty, and a null one throws NullPointerException here.
    for (DbHost host : hosts)
    {
      jamonWriter.write("\n    ");
 // The heartbeat is read once per host, and its nullness decides which cells the row gets.
 DbHostHeartbeat heartbeat = host.getHeartbeat(); 
      jamonWriter.write("<tr>\n      <td><a href=\"/app/host/");
      // The link path uses getId while the visible text and the rack form use getHostId, so the
      // two identifiers must not be swapped.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.getId()), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.getHostId()), jamonWriter);
      jamonWriter.write("</a></td>\n      <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.getName()), jamonWriter);
      jamonWriter.write("</td>\n      <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.getIpAddress()), jamonWriter);
      // With no method attribute the form submits by GET, sending the hidden hostId and the typed
      // rackId to /cmf/setHostRackId.
      jamonWriter.write("</td>\n      <td>\n        <form action=\"/cmf/setHostRackId\">\n          <input name=\"hostId\" type=\"hidden\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.getHostId()), jamonWriter);
      jamonWriter.write("\"/>\n          <input name=\"rackId\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(host.getRackId()), jamonWriter);
      jamonWriter.write("\"/>\n          <input type=\"submit\" value=\"Set Rack ID\"/>\n        </form>\n      </td>\n      <td>");
      // The health value's toString is written, so a null health result throws
      // NullPointerException.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(hostHandler.health(host).toString()), jamonWriter);
      jamonWriter.write("</td>\n      ");
 // Both branches fill six columns: six cells here, or one cell with colspan=6 in the else branch.
 // Either way the row has twelve cells, matching the twelve headers.
 if (heartbeat != null) { 
      jamonWriter.write("\n        ");
 HostStatus status = heartbeat.getHostStatus(); 
 HostStats stats = heartbeat.getHostStats(); 
      jamonWriter.write("<td>");
      // The seconds since the host was last seen are turned into readable text by Humanize.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeSeconds(heartbeat.getSecondsSinceLastSeen())), jamonWriter);
      jamonWriter.write("</td>\n        <td><a href=\"");
      // agent_url goes through the HTML escaper, and is used as the link target only when it is an
      // http or https URL. It is written both as the link target and as the link text.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(agentHref(status.agent_url)), jamonWriter);
      jamonWriter.write("\">");
      // The link text is the untrimmed agent_url, so a value that is not http or https is still
      // shown while its link points to "#".
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(status.agent_url), jamonWriter);
      jamonWriter.write("</a></td>\n        <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(stats.load_avg), jamonWriter);
      jamonWriter.write("</td>\n        <td>");
 // Each bar graph gets used and total bytes as num and denom; the same inner unit serves both the
 // physical and virtual memory columns.
 __jamon_innerUnit__bytesBarGraph(jamonWriter, stats.physical_memory_used, stats.physical_memory_total); 
      jamonWriter.write("</td>\n        <td>");
 __jamon_innerUnit__bytesBarGraph(jamonWriter, stats.virtual_memory_used, stats.virtual_memory_total); 
      jamonWriter.write("</td>\n        <td><pre>");
      // The log tail sits inside pre so its line breaks survive, with its HTML still escaped.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(status.agent_log_tail), jamonWriter);
      jamonWriter.write("</pre></td>\n      ");
 } else { 
      jamonWriter.write("\n        <td colspan=6>No heartbeat available.</td>\n      ");
 } 
      jamonWriter.write("\n      <td>\n         <ul>\n         ");
 // Only process names are listed; a host with no processes gets an empty list.
 for (com.wellerix.cmf.model.DbProcess process : host.getProcesses()) { 
      jamonWriter.write("\n           <li>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(process.getName()), jamonWriter);
      jamonWriter.write("</li>\n         ");
 } 
      jamonWriter.write("\n         </ul>\n       </td>\n    </tr>\n  ");
 } 
      jamonWriter.write("\n  </tbody>\n</table>\n");
  }

}
