/*
 * Renders an HTML table of processes, one row per DbProcess, for a page built on
 * TraditionalBaseImpl. The constructor copies the process collection out of the template's
 * ImplData, and child_render_3 walks that collection once: it writes a localized header of
 * eighteen columns, then each row's cells. A row draws on three sources: the optional role with
 * its service, the host and process fields that are always read, and the optional process
 * heartbeat together with the host heartbeat. Where the role or the process heartbeat is missing,
 * one cell with a colspan fills the gap so that every row stays eighteen columns wide. Every
 * dynamic value goes through Jamon's HTML escaping before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TraditionalBaseImpl;

import java.util.Collection;
import java.util.Map;

public class ProcessesImpl
  extends com.wellerix.server.web.common.TraditionalBaseImpl
  implements Processes.Intf
{
  
  
  /**
   * Lets the parent template apply its own optional-argument defaults. This template adds none of
   * its own, so it returns the same ImplData object to be passed on.
   */
  protected static Processes.ImplData __jamon_setOptionalArguments(Processes.ImplData p_implData)
  {
    TraditionalBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ProcessesImpl(org.jamon.TemplateManager p_templateManager, Processes.ImplData p_implData)
  {
    // The defaults are applied inside the super call so that they are in place before the parent
    // constructor reads the ImplData. The process collection is then kept for child_render_3.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    processes = p_implData.getProcesses();
  }
  
  /**
   * Writes the heading and the whole table in one pass over processes. An empty collection yields
   * a header row above an empty tbody.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.runningProcesses")), jamonWriter);
    // The header is fixed at eighteen columns, and the per-row branches below must add up to the
    // same count: five role cells, four host and process cells, and nine heartbeat cells.
    jamonWriter.write("</h1>\n<table data-filters=\"HtmlTable\" class=\"sortable\">\n  <thead>\n  <tr>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.serviceType")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.serviceName")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleName")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleType")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleState")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.statusLinks")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.command")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rss")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.vms")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.userCpu")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.systemCpu")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.wallclockTime")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.status")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.stderr")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.stdout")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.resources")), jamonWriter);
    jamonWriter.write("</th>\n  </tr>\n  </thead>\n  <tbody>\n  ");
    for (DbProcess process : processes)
    {
      jamonWriter.write("\n    <tr>\n    ");
      // The role cells read the service type and name through role.getService() without a check,
      // so a role's service must be present.
      if (process.getRole() != null)
      {
        jamonWriter.write("\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getRole().getService().getServiceType()), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getRole().getService().getName()), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getRole().getName()), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getRole().getRoleType()), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getRole().getConfiguredStatusEnum()), jamonWriter);
        jamonWriter.write("</td>\n    ");
      }
      else
      {
        // The colspan covers the five skipped role cells, so rows without a role match the header.
        jamonWriter.write("\n      <td colspan=5>\n    ");
      }
      jamonWriter.write("\n    <td>");
      // The host is read here, and again below for its heartbeat, without a null check, so each
      // process is expected to have a host.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getHost().getName()), jamonWriter);
      // Links the process name to /cmf/process/{id}. For example, id 42 named datanode gives an
      // anchor to /cmf/process/42 with the text datanode.
      jamonWriter.write("</td>\n    <td><a href=\"/cmf/process/");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getId()), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getName()), jamonWriter);
      jamonWriter.write("</a></td>\n    <td>\n      <ul>\n      ");
      // Each status-link entry becomes one list item, with the key as the visible text and the
      // value as the href. An empty map leaves an empty list.
      for (Map.Entry<String, String> e : process.getStatusLinks().entrySet())
      {
        jamonWriter.write("\n      <li><a href=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getValue()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getKey()), jamonWriter);
        jamonWriter.write("</a></li>\n      ");
      }
      jamonWriter.write("\n      </ul>\n    </td>\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getProgram()), jamonWriter);
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getArguments()), jamonWriter);
      jamonWriter.write("</td>\n    ");
      // The nine heartbeat columns are filled only when the process has a heartbeat. Its stats and
      // status are then dereferenced directly, so both must come with it.
      if (process.getProcessHeartbeat() != null)
      {
        jamonWriter.write("\n      ");
        ProcessStatus ps = process.getProcessHeartbeat().getStatus();
        ProcessStats stats = process.getProcessHeartbeat().getStats();
        // The host heartbeat may be absent even when the process heartbeat is present. It only
        // decides whether the full-log links are written; the log tails below are shown either
        // way.
        DbHostHeartbeat dbhh = process.getHost().getHeartbeat();
        jamonWriter.write("<td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.rss), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.vms), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.user_cpu_time), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.system_cpu_time), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.wallclock_time), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ps.status), jamonWriter);
        jamonWriter.write("</td>\n      <td>\n      ");
        if (dbhh != null)
        {
          // The full-log link is the agent base from HostsImpl.agentHref followed by
          // process/{id}-{name}/files/logs/stderr.log. For example, id 42 named datanode points to
          // that base plus process/42-datanode/files/logs/stderr.log.
          jamonWriter.write("<a href=\"");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( HostsImpl.agentHref(dbhh.getHostStatus().agent_url)), jamonWriter);
          jamonWriter.write("process/");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getId()), jamonWriter);
          jamonWriter.write("-");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getName()), jamonWriter);
          jamonWriter.write("/files/logs/stderr.log\">[all]</a>");
        }
        jamonWriter.write("\n      <pre>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ps.stderr_tail), jamonWriter);
        jamonWriter.write("</pre></td>\n      <td>\n      ");
        if (dbhh != null)
        {
          // Uses the same path scheme as the stderr link, ending in stdout.log instead.
          jamonWriter.write("<a href=\"");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( HostsImpl.agentHref(dbhh.getHostStatus().agent_url)), jamonWriter);
          jamonWriter.write("process/");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getId()), jamonWriter);
          jamonWriter.write("-");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getName()), jamonWriter);
          jamonWriter.write("/files/logs/stdout.log\">[all]</a>");
        }
        jamonWriter.write("\n      <pre>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ps.stdout_tail), jamonWriter);
        jamonWriter.write("</pre></td>\n      <td>\n        ");
        // Resources and their statuses are paired by position, so both lists must have the same
        // length. When the lengths differ, a localized inconsistency notice is written in place of
        // the table, so get(i) never runs past the end of the shorter list.
        if (process.getResources().size() != ps.resource_status.size())
        {
          jamonWriter.write("\n        <i>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.resourceStatusInconsistent")), jamonWriter);
          jamonWriter.write("</i>\n        ");
        }
        else
        {
          jamonWriter.write("\n        <table>\n         ");
          // Row i shows resources[i] beside resource_status[i]. For example, resources [a, b] with
          // statuses [x, y] give rows a|x and b|y, and two empty lists give an empty inner table.
          for (int i = 0; i < process.getResources().size(); i++)
          {
            jamonWriter.write("\n           <tr><td>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getResources().get(i)), jamonWriter);
            jamonWriter.write("</td><td>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ps.resource_status.get(i)), jamonWriter);
            jamonWriter.write("</td></tr>\n         ");
          }
          jamonWriter.write("\n         </table>\n      ");
        }
        jamonWriter.write("\n      </td>\n    ");
      }
      else
      {
        // The spanning cell covers the nine heartbeat-derived columns (rss to resources).
        jamonWriter.write("\n      <td colspan=9>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.processInformationNotAvailable")), jamonWriter);
        jamonWriter.write("</td>\n    ");
      }
      jamonWriter.write("\n    </tr>\n  ");
    }
    jamonWriter.write("\n  </tbody>\n</table>\n");
  }
  
  /**
   * Holds the processes to list. It is taken once from ImplData in the constructor and only read
   * during rendering.
   */
  private final Collection<DbProcess> processes;
}
