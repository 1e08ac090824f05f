/*
 * Renders the detail page of a single host as HTML, as a Jamon template implementation. The
 * constructor copies the host, its handler, the resource listing, a per-role health map and an
 * optional error message out of the ImplData, and child_render_2 then writes the whole body
 * straight to the Writer in one pass. The host's latest heartbeat (status plus stats) drives the
 * health, load, memory, filesystem and agent-link sections; when the host has no heartbeat those
 * sections show a placeholder message instead. Roles, processes and configured resources come from
 * the host record and HostResources, and CmfPath builds their links. Every dynamic value is
 * HTML-escaped before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.server.web.cmf.include.InlineGraph;
import com.wellerix.server.web.cmf.include.tabs.NoTabs;
import com.wellerix.server.web.common.ContentBaseImpl;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Builds on ContentBaseImpl, which holds the template manager and the surrounding page, and
 * provides the page body through the child_render_2 hook declared there.
 */
public class HostImpl
  extends ContentBaseImpl
  implements Host.Intf
{
  /**
   * Fills in defaults for optional template arguments by delegating to the base class, then
   * returns the same ImplData object so the call can sit inside the constructor's super call.
   */
  protected static Host.ImplData __jamon_setOptionalArguments(Host.ImplData p_implData)
  {
    // Host declares no optional arguments of its own here, so the base class defaults are the only
    // ones applied.
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Supplies the computed health of the host shown in the second grid; it is queried at render
   * time, not read from the heartbeat.
   */
  private final HostHandler hostHandler;
  /**
   * Source of everything host-specific: name, id, IP, rack, heartbeat, roles and processes.
   */
  private final DbHost host;
  /**
   * Lists the CPU, memory, path and port resources configured on this host, rendered in the last
   * section.
   */
  private final HostResources hostResources;
  /**
   * Health per role, looked up for each role row; toString is called on the result, so every role
   * of the host needs an entry.
   */
  private final Map<DbRole, Enums.Health> healthByRole;
  /**
   * Optional message; when it is null the error block at the top of the page is omitted entirely.
   */
  private final String errorMessage;
  /**
   * All state is read once from the ImplData and kept in final fields, so one instance renders one
   * fixed snapshot of the host.
   */
  public HostImpl(TemplateManager p_templateManager, Host.ImplData p_implData)
  {
    // The defaults must be applied inside the super call because Java requires the superclass
    // constructor to run first; this way the base class already sees the completed ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    this.hostHandler = p_implData.getHostHandler();
    this.host = p_implData.getHost();
    this.hostResources = p_implData.getHostResources();
    this.healthByRole = p_implData.getHealthByRole();
    this.errorMessage = p_implData.getErrorMessage();
  }
  
  /**
   * Writes the page body in a fixed order: title header, optional error, identity grid, health and
   * metrics grid, agent link, filesystems, roles, processes and resources. Markup is written as
   * literal strings interleaved with escaped values, so reordering writes changes the HTML
   * structure.
   */
  @Override
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    // The heartbeat may be null for a host that has not reported yet. In that case status and
    // stats stay null, and every later use of either one sits behind a heartbeat null check.
    DbHostHeartbeat hostHeartBeat = this.host.getHeartbeat();
    HostStatus status = null;
    HostStats stats = null;
    if (hostHeartBeat != null)
    {
      status = hostHeartBeat.getHostStatus();
      stats = hostHeartBeat.getHostStats();
    }
    // Emits the shared page header without tabs, pointing at this host's status path and titled
    // with the host name; renderNoFlush writes into the same writer without flushing it.
    NoTabs noTabs = new NoTabs(getTemplateManager());
    noTabs.setPath(CmfPath.to(CmfPath.Type.STATUS, this.host));
    noTabs.renderNoFlush(jamonWriter, "Host " + this.host.getName());
    
    jamonWriter.write("\n\n");
    // Shows the error block only when a message was supplied.
    if (this.errorMessage != null)
    {
      jamonWriter.write("\n    <div class=\"ValidationBlock error\">\n        <div class=\"heading\">\n            <span class=\"icon\"></span>\n            ");
      
      // Every dynamic value goes through StandardEmitter.valueOf and Escaping.HTML, so angle
      // brackets or quotes in names and messages appear as text rather than as markup.
      Escaping.HTML.write(StandardEmitter.valueOf(this.errorMessage), jamonWriter);
      jamonWriter.write("\n        </div>\n    </div>\n");
    }
    // Opens the outer container div that the final write of the method closes.
    jamonWriter.write("\n\n<div class=\"Traditional\">\n    ");
    // The status-details heading appears only when a heartbeat exists; the grids below are written
    // in both cases.
    if (hostHeartBeat != null)
    {
      jamonWriter.write("\n        <h2>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hostStatusDetails")), jamonWriter);
      jamonWriter.write("</h2>\n    ");
    }
    jamonWriter.write("\n\n    <div class=\"Grid CMFInfoBlock\">\n        <div class=\"Row\">\n            <strong>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</strong>\n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ip")), jamonWriter);
    jamonWriter.write("</strong>\n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rack")), jamonWriter);
    jamonWriter.write("</strong>\n        </div>\n        <div class=\"Row\">\n            <span>\n              ");
    // Guava's Objects.equal compares null-safely. When id and name match, the value is shown once;
    // otherwise the cell reads "name (id)", for example a host named web01 with id h7 shows "web01
    // (h7)".
    if (Objects.equal(this.host.getHostId(), this.host.getName()))
    {
      jamonWriter.write("\n                  ");
      Escaping.HTML.write(StandardEmitter.valueOf(this.host.getHostId()), jamonWriter);
      jamonWriter.write("\n              ");
    }
    else
    {
      jamonWriter.write("\n                  ");
      Escaping.HTML.write(StandardEmitter.valueOf(this.host.getName()), jamonWriter);
      jamonWriter.write(" (");
      Escaping.HTML.write(StandardEmitter.valueOf(this.host.getHostId()), jamonWriter);
      jamonWriter.write(")\n              ");
    }
    jamonWriter.write("\n            </span>\n            <span>");
    // IP address comes from the host record, not from the heartbeat, so it shows even without one.
    Escaping.HTML.write(StandardEmitter.valueOf(this.host.getIpAddress()), jamonWriter);
    // The rack cell is a small form: the hidden field carries the host id and the editable field
    // is prefilled with the current rack id, so submitting posts both back to the rack-setting
    // endpoint.
    jamonWriter.write("</span>\n        \n            <form action=\"/cmf/setHostRackId\" method=\"POST\">\n                <input name=\"hostId\" type=\"hidden\" value=\"");
    
    Escaping.HTML.write(StandardEmitter.valueOf(this.host.getHostId()), jamonWriter);
    jamonWriter.write("\"/>\n                <input name=\"rackId\" value=\"");
    // Escaping matters here because the rack id lands inside a quoted attribute value.
    Escaping.HTML.write(StandardEmitter.valueOf(this.host.getRackId()), jamonWriter);
    jamonWriter.write("\"/>\n                <input type=\"submit\" value=\"Set Rack ID\"/>\n            </form>\n        </div>\n    </div>\n\n\n    <div class=\"Grid CMFInfoBlock\">\n        <div class=\"Row\">\n            <strong>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.health")), jamonWriter);
    jamonWriter.write("</strong>\n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.lastUpdate")), jamonWriter);
    jamonWriter.write("</strong>\n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.numCores")), jamonWriter);
    jamonWriter.write("</strong>           \n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.load")), jamonWriter);
    jamonWriter.write("</strong>\n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.physicalMemory")), jamonWriter);
    jamonWriter.write("</strong>\n            <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.virtualMemory")), jamonWriter);
    jamonWriter.write("</strong>\n        </div>\n        <div class=\"Row\">\n            <span>");
    
    // Health is computed by the HostHandler for this host and rendered with toString, independent
    // of whether a heartbeat exists.
    Escaping.HTML.write(StandardEmitter.valueOf(this.hostHandler.health(this.host).toString()), jamonWriter);
    jamonWriter.write("</span>\n            \n            ");
    // Without a heartbeat, one message cell replaces the last-update, cores, load and memory
    // cells, so that row has fewer cells than the header row above it.
    if (hostHeartBeat == null)
    {
      jamonWriter.write("\n                <span>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noHostHeartbeat")), jamonWriter);
      jamonWriter.write("</span>\n            ");
    }
    else
    {
      jamonWriter.write("\n                <span>");
      // Age of the last heartbeat in seconds, turned into readable text by Humanize.
      Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeSeconds(hostHeartBeat.getSecondsSinceLastSeen())), jamonWriter);
      jamonWriter.write("</span>\n                <span>");
      // Core count is taken from the status half of the heartbeat, while load and memory come from
      // the stats half.
      Escaping.HTML.write(StandardEmitter.valueOf(status.num_cores), jamonWriter);
      jamonWriter.write("</span>                \n                <span>\n                \t");
      // Each load-average value is printed with two decimals, for example 0.5 becomes "0.50";
      // String.format uses the default locale, so the decimal separator follows it.
      for (Float f : stats.load_avg)
      {
        jamonWriter.write("\n                    \t");
        Escaping.HTML.write(StandardEmitter.valueOf(String.format("%.2f", f)), jamonWriter);
        jamonWriter.write("\n                    ");
      }
      jamonWriter.write("\n                </span>\n                <span>");
      // Each memory cell gets its own InlineGraph drawn from a used and a total value; physical
      // and virtual memory are drawn with the same component.
      InlineGraph physicalMemoryGraph = new InlineGraph(getTemplateManager());
      physicalMemoryGraph.renderNoFlush(jamonWriter, stats.physical_memory_used, stats.physical_memory_total);
      jamonWriter.write("</span>\n                <span>");
      InlineGraph virtualMemoryGraph = new InlineGraph(getTemplateManager());
      virtualMemoryGraph.renderNoFlush(jamonWriter, stats.virtual_memory_used, stats.virtual_memory_total);
      jamonWriter.write("</span>\n            ");
    }
    jamonWriter.write("\n        </div>\n    </div>\n    \n    ");
    if (hostHeartBeat != null)
    {
      jamonWriter.write("\n    <p><a target=cmf_process_log href=\"");
      // The agent link comes from the agent URL reported in the heartbeat's status and is passed
      // through HostsImpl.agentHref; the link opens in a named window shared with the port links.
      Escaping.HTML.write(StandardEmitter.valueOf(HostsImpl.agentHref(hostHeartBeat.getHostStatus().agent_url)), jamonWriter);
      jamonWriter.write("\">Host Agent Details</a></p>\n    ");
    }
    else
    {
      // Without a heartbeat the agent line is plain text with no link.
      jamonWriter.write("\n    <p>Host Agent Details -- not available</p>\n    ");
    }
    jamonWriter.write("\n    \n    <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fileSystems")), jamonWriter);
    jamonWriter.write("</h2>\n    ");
    // The filesystem table depends entirely on heartbeat data, so without one only the placeholder
    // message is written.
    if (hostHeartBeat == null)
    {
      jamonWriter.write("\n      <span>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noHostHeartbeat")), jamonWriter);
      jamonWriter.write("</span>\n    ");
    }
    else
    {
      jamonWriter.write("\n        <div class=\"Grid CMFInfoBlock\">\n            <div class=\"Row\">\n                <strong>");
      
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.filesystemName")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.filesystemMountPoint")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.filesystemUsage")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong> </strong>\n            </div>\n            ");
      // A null filesystem list leaves the table with just its header row.
      if (status.filesystem_info != null)
      {
        jamonWriter.write("\n          \t  \t");
        for (FilesystemInfo fs : status.filesystem_info)
        {
          jamonWriter.write("\n            \t\t");
          
          // Total size comes from the status record of each filesystem, while free space comes
          // from the stats map, so the two halves of the heartbeat are combined per row.
          long totalSpace = fs.total_space_bytes;
          // The stats map is keyed by mount point string, so a filesystem whose mount point has no
          // entry gets null here.
          Long availableSpace = (Long)stats.mountpoint_available_space_bytes.get(fs.mount_point);
          // Used space is derived rather than reported: a 500 GB filesystem with 120 GB available
          // is drawn as 380 GB used of 500 GB. Without an available value the usage cell is empty.
          long usedSpace = availableSpace == null ? 0L : totalSpace - availableSpace;
          
          jamonWriter.write("<div class=\"Row\">\n                    \t<span>");
          Escaping.HTML.write(StandardEmitter.valueOf((Object)fs.name), jamonWriter);
          jamonWriter.write("</span>\n                    \t<span>");
          Escaping.HTML.write(StandardEmitter.valueOf((Object)fs.mount_point), jamonWriter);
          jamonWriter.write("</span>\n                    \t<span>");
          // The usedSpace value of 0 set for a missing entry is never drawn, because the graph is
          // skipped under the same condition.
          if (availableSpace != null)
          {
            InlineGraph diskUsageGraph = new InlineGraph(getTemplateManager());
            diskUsageGraph.renderNoFlush(jamonWriter, usedSpace, totalSpace);
          }
          jamonWriter.write("</span>\n                \t</div>\n              \t");
        }
        jamonWriter.write("\n            ");
      }
      jamonWriter.write("\n        </div>\n    ");
    }
    jamonWriter.write("\n\n\n    <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.roles")), jamonWriter);
    jamonWriter.write("</h2>\n    ");
    // A host with no roles gets a single message instead of the grid.
    if (this.host.getRoles().isEmpty())
    {
      jamonWriter.write("\n        <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noRolesAssigned")), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    else
    {
      jamonWriter.write("\n        <div class=\"Grid CMFInfoBlock\">\n            <div class=\"Row\">\n                <strong>");
      
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.health")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.services")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.roleType")), jamonWriter);
      jamonWriter.write(" </strong>\n                <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.instance")), jamonWriter);
      jamonWriter.write(" </strong>\n            </div>\n            ");
      // One grid row per role, in the iteration order of the host's role collection.
      for (DbRole role : this.host.getRoles())
      {
        jamonWriter.write("\n                <div class=\"Row\">\n                    <span><i class=\"Icon cmfIconHealth ");
        // The raw health value is used as a CSS class suffix on the icon, and its title-cased text
        // follows as the label.
        Escaping.HTML.write(StandardEmitter.valueOf(this.healthByRole.get(role)), jamonWriter);
        jamonWriter.write("\"></i> ");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTitleCase(this.healthByRole.get(role).toString())), jamonWriter);
        jamonWriter.write("</span>\n                    <span><i class=\"Icon cmfIconStatus ");
        
        // The configured status is rendered the same way: raw enum as icon class, title-cased text
        // as the label.
        Escaping.HTML.write(StandardEmitter.valueOf(role.getConfiguredStatusEnum()), jamonWriter);
        jamonWriter.write("\"></i> ");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTitleCase(role.getConfiguredStatusEnum().toString())), jamonWriter);
        jamonWriter.write("</span>\n                    <a href=\"");
        // Three links per row, from broad to narrow: the service status page, the status page for
        // this role type within the service, and the status page of the role itself.
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getService())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getServiceType()), jamonWriter);
        jamonWriter.write(" ");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getService(), role.getRoleType())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getRoleType()), jamonWriter);
        jamonWriter.write("</a>\n                    <a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role)), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getName()), jamonWriter);
        jamonWriter.write("</a>\n                </div>\n            ");
      }
      jamonWriter.write("\n        </div>\n    ");
    }
    jamonWriter.write("\n\n    <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.processes")), jamonWriter);
    jamonWriter.write("</h2>\n    ");
    // A host with no processes gets a message instead of the table.
    if (this.host.getProcesses().isEmpty())
    {
      jamonWriter.write("\n        <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noProcesses")), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    else
    {
      // Thirteen header cells follow: four context columns (service, role, instance, links) and
      // nine metric and log columns.
      jamonWriter.write("\n        <table class=\"cmfTable\">\n            <col class=\"cmfContextCols\" span=4>\n            <col span=3>\n            <col span=5 class=\"cmfMetricCol\">\n            <thead>\n                <tr>\n                    <th>");
      
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.instance")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.links")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.time")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rss")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.vms")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.userCpu")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.systemCpu")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.wallclock")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.stderr")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.stdout")), jamonWriter);
      jamonWriter.write("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
      // Rows come from Humanize.sortProcesses rather than the raw collection; the iterator is
      // untyped, so each element is cast to DbProcess.
      for (Iterator iterator = Humanize.sortProcesses(this.host.getProcesses()).iterator(); iterator.hasNext();)
      {
        DbProcess process = (DbProcess) iterator.next();
        jamonWriter.write("\n                ");
        // The first three cells are driven by the process's role, so each listed process needs a
        // role with a service.
        DbRole role = process.getRole();
        jamonWriter.write("<tr>\n                    <td>\n                        <a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getService())), jamonWriter);
        jamonWriter.write("\">\n                            ");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getName()), jamonWriter);
        jamonWriter.write("\n                        </a>\n                    </td>\n                    <td>\n                        <a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getService(), role.getRoleType())), jamonWriter);
        jamonWriter.write("\">\n                            ");
        // Unlike the roles grid, the role type here passes through Humanize.humanizeRoleType
        // before display.
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleType(role.getRoleType())), jamonWriter);
        jamonWriter.write("\n                        </a>\n                    </td>\n                    <td>\n                        <a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role)), jamonWriter);
        jamonWriter.write("\">\n                            ");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getName()), jamonWriter);
        jamonWriter.write("\n                        </a>\n                    </td>\n                    <td>\n                        ");
        // Each status link entry becomes an anchor opening in a new window, with the key as the
        // text and the value as the target, in the map's iteration order.
        for (Map.Entry<String, String> entry : process.getStatusLinks().entrySet())
        {
          jamonWriter.write("\n                            <a target=\"_blank\" href=\"");
          Escaping.HTML.write(StandardEmitter.valueOf(entry.getValue()), jamonWriter);
          jamonWriter.write("\">");
          Escaping.HTML.write(StandardEmitter.valueOf(entry.getKey()), jamonWriter);
          jamonWriter.write("</a> \n                        ");
        }
        jamonWriter.write("\n                    </td>\n                    ");
        // Without a process heartbeat, one cell spanning nine columns covers status through
        // stdout, so the four context cells plus nine match the thirteen headers. This branch
        // closes the row itself, as the other branch does at its end.
        if (process.getProcessHeartbeat() == null)
        {
          jamonWriter.write("\n                            <td colspan=9>");
          Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noProcessHeartbeatInfo")), jamonWriter);
          jamonWriter.write("</td>\n                        </tr>\n                    ");
        }
        else
        {
          jamonWriter.write("\n                        ");
          // Status and stats are read from the same process heartbeat and feed the remaining nine
          // cells.
          ProcessStatus ps = process.getProcessHeartbeat().getStatus();
          ProcessStats pstats = process.getProcessHeartbeat().getStats();
          jamonWriter.write("<td><i class=\"Icon cmfIconStatus ");
          // The process status enum is used raw as the icon class and title-cased as the label,
          // matching the roles grid.
          Escaping.HTML.write(StandardEmitter.valueOf((Object)ps.status), jamonWriter);
          jamonWriter.write("\"></i> ");
          Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTitleCase(ps.status.toString())), jamonWriter);
          jamonWriter.write("</td>\n                            <td class=\"cmfTime\">");
          // The time column shows the heartbeat's timestamp, humanized, not the host heartbeat's
          // age.
          Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeDate(process.getProcessHeartbeat().getTimestamp())), jamonWriter);
          jamonWriter.write("</td>\n                            <td>");
          // A negative RSS leaves the cell empty instead of being passed to humanizeBytes; the
          // same check applies to VMS and wall-clock time below.
          if (pstats.rss >= 0L) {
            Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(pstats.rss)), jamonWriter);
          }
          jamonWriter.write("</td>\n                            <td>");
          if (pstats.vms >= 0L) {
            Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(pstats.vms)), jamonWriter);
          }
          jamonWriter.write("</td>\n                            <td>");
          // CPU times are written as raw values without humanizing, unlike memory and wall-clock
          // time.
          Escaping.HTML.write(StandardEmitter.valueOf(pstats.user_cpu_time), jamonWriter);
          jamonWriter.write("</td>\n                            <td>");
          Escaping.HTML.write(StandardEmitter.valueOf(pstats.system_cpu_time), jamonWriter);
          jamonWriter.write("</td>\n                            <td>");
          // Wall-clock time is formatted as seconds by Humanize, like the host's last-seen age.
          if (pstats.wallclock_time >= 0L) {
            Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeSeconds(pstats.wallclock_time)), jamonWriter);
          }
          jamonWriter.write("</td>\n                            ");
          // Log links depend on the host heartbeat, not the process heartbeat; without it the two
          // log cells are written empty so the row keeps thirteen cells.
          if (hostHeartBeat == null)
          {
            jamonWriter.write("\n                                <td></td>\n                                <td></td>\n                            ");
          }
          else
          {
            jamonWriter.write("\n                                <td>\n                                    <a target=_blank href=\"");
            // CmfPath.processLog builds a per-process link for the given log file name; stderr and
            // stdout differ only in that name.
            Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.processLog(process, "stderr.log")), jamonWriter);
            jamonWriter.write("\">\n                                        Stderr log\n                                    </a>\n                                </td>\n                                <td>\n                                    <a target=_blank href=\"");
            
            Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.processLog(process, "stdout.log")), jamonWriter);
            jamonWriter.write("\">\n                                        Stdout log\n                                    </a>\n                                </td>\n                            ");
          }
          jamonWriter.write("\n                        </tr>\n                    ");
        }
        jamonWriter.write("\n                ");
      }
      jamonWriter.write("\n            </tbody>\n        </table>\n    ");
    }
    jamonWriter.write("\n\n\n    <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.resources")), jamonWriter);
    jamonWriter.write("</h2>\n    ");
    // The whole table is replaced by a message only when all four resource lists are empty; one
    // non-empty list is enough to draw it.
    if ((this.hostResources.getCpus().isEmpty()) && (this.hostResources.getMemory().isEmpty()) && (this.hostResources.getPaths().isEmpty()) && (this.hostResources.getPorts().isEmpty()))
    {
      jamonWriter.write("\n        <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noResourcesConfigured")), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    else
    {
      jamonWriter.write("\n        <p>");
      // A tip line is printed above the table whenever at least one resource exists.
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.hostResourcesTip")), jamonWriter);
      jamonWriter.write("</p>\n        <table class=\"cmfTable\">\n\n            ");
      // Only the CPU block is skipped when its list is empty; the memory, disk and port blocks
      // always write their headings, even with no rows.
      if (!this.hostResources.getCpus().isEmpty())
      {
        jamonWriter.write("\n                <tr class=\"thead\"><th colspan=\"5\">");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cpu")), jamonWriter);
        jamonWriter.write("</th></tr>\n                <tr class=\"thead\">\n                    <th>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
        jamonWriter.write("</th>\n                    <th>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
        jamonWriter.write("</th>\n                    <th>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.instance")), jamonWriter);
        jamonWriter.write("</th>\n                    <th class=\"wrap\">");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
        jamonWriter.write("</th>\n                    <th>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cpu")), jamonWriter);
        jamonWriter.write("</th>\n                </tr>\n                ");
        // CPU rows link to STATUS pages, while the memory, disk and port rows below link to CONFIG
        // pages for the same service, role type and role.
        for (HostResources.CpuResource r : this.hostResources.getCpus())
        {
          jamonWriter.write("\n                    ");
          DbRole role = r.getRole();
          jamonWriter.write("<tr>\n                        <td><a href=\"");
          Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getService())), jamonWriter);
          jamonWriter.write("\">");
          Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getServiceType()), jamonWriter);
          jamonWriter.write(" ");
          Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getName()), jamonWriter);
          jamonWriter.write("</a>\n                        <td><a href=\"");
          Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getService(), role.getRoleType())), jamonWriter);
          jamonWriter.write("\">");
          Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleType(role.getRoleType())), jamonWriter);
          jamonWriter.write("</a>\n                        <td><a href=\"");
          Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role)), jamonWriter);
          jamonWriter.write("\">");
          Escaping.HTML.write(StandardEmitter.valueOf(role.getName()), jamonWriter);
          jamonWriter.write("</a>\n                        <td>\n                            ");
          Escaping.HTML.write(StandardEmitter.valueOf(r.getDescription()), jamonWriter);
          jamonWriter.write("\n                        </td>\n                        <td>\n                            ");
          // CPU units are printed as returned, without formatting.
          Escaping.HTML.write(StandardEmitter.valueOf(r.getCpuUnits()), jamonWriter);
          jamonWriter.write("\n                        </td>\n                    </tr>\n                ");
        }
        jamonWriter.write("\n            ");
      }
      jamonWriter.write("\n\n            <tr class=\"thead\"><th colspan=\"5\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.memory")), jamonWriter);
      jamonWriter.write("</th></tr>\n            <tr class=\"thead\">\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.instance")), jamonWriter);
      jamonWriter.write("</th>\n                <th class=\"wrap\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.bytes")), jamonWriter);
      jamonWriter.write("</th>\n            </tr>\n            ");
      // Each memory reservation shows its byte count through Humanize.humanizeBytes.
      for (HostResources.MemoryResource r : this.hostResources.getMemory())
      {
        jamonWriter.write("\n                ");
        DbRole role = r.getRole();
        jamonWriter.write("<tr>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role.getService())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getServiceType()), jamonWriter);
        jamonWriter.write(" ");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role.getService(), role.getRoleType())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleType(role.getRoleType())), jamonWriter);
        jamonWriter.write("</a>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role)), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <td>\n                        ");
        Escaping.HTML.write(StandardEmitter.valueOf(r.getDescription()), jamonWriter);
        jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(r.getBytes())), jamonWriter);
        jamonWriter.write("\n                    </td>\n                </tr>\n            ");
      }
      jamonWriter.write("\n\n            <tr class=\"thead\"><th colspan=\"5\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.disk")), jamonWriter);
      jamonWriter.write("</th></tr>\n            <tr class=\"thead\">\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.instance")), jamonWriter);
      jamonWriter.write("</th>\n                <th class=\"wrap\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
      jamonWriter.write("</th>\n                <th class=\"wrap\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.paths")), jamonWriter);
      jamonWriter.write("</th>\n            </tr>\n            ");
      // Disk resources list the configured path verbatim under the paths column.
      for (HostResources.PathResource r : this.hostResources.getPaths())
      {
        jamonWriter.write("\n                ");
        DbRole role = r.getRole();
        jamonWriter.write("<tr>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role.getService())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getServiceType()), jamonWriter);
        jamonWriter.write(" ");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role.getService(), role.getRoleType())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleType(role.getRoleType())), jamonWriter);
        jamonWriter.write("</a>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role)), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <td>\n                        ");
        Escaping.HTML.write(StandardEmitter.valueOf(r.getDescription()), jamonWriter);
        jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
        Escaping.HTML.write(StandardEmitter.valueOf(r.getPath()), jamonWriter);
        jamonWriter.write("\n                    </td>\n                </tr>\n            ");
      }
      jamonWriter.write("\n\n            <tr class=\"thead\"><th colspan=\"5\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ports")), jamonWriter);
      jamonWriter.write("</th></tr>\n            <tr class=\"thead\">\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.instance")), jamonWriter);
      jamonWriter.write("</th>\n                <th class=\"wrap\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.port")), jamonWriter);
      jamonWriter.write("</th>\n            </tr>\n            ");
      // Port rows use the same three links as the other resource blocks; only the last cell
      // depends on the protocol.
      for (HostResources.PortResource r : this.hostResources.getPorts())
      {
        jamonWriter.write("\n                ");
        DbRole role = r.getRole();
        jamonWriter.write("<tr>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role.getService())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getServiceType()), jamonWriter);
        jamonWriter.write(" ");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getService().getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role.getService(), role.getRoleType())), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleType(role.getRoleType())), jamonWriter);
        jamonWriter.write("</a>\n                    <td><a href=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG, role)), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(role.getName()), jamonWriter);
        jamonWriter.write("</a>\n                    <td>\n                        ");
        Escaping.HTML.write(StandardEmitter.valueOf(r.getDescription()), jamonWriter);
        jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
        if (r.getProtocol() != HostResources.Protocol.HTTP)
        {
          jamonWriter.write("\n                            <span>");
          Escaping.HTML.write(StandardEmitter.valueOf(r.getPort()), jamonWriter);
          jamonWriter.write("</span>\n                        ");
        }
        else
        {
          jamonWriter.write("\n                            <a target=cmf_process_log href=\"http://");
          Escaping.HTML.write(StandardEmitter.valueOf(this.host.getName()), jamonWriter);
          jamonWriter.write(":");
          Escaping.HTML.write(StandardEmitter.valueOf(r.getPort()), jamonWriter);
          jamonWriter.write("\">\n                                ");
          Escaping.HTML.write(StandardEmitter.valueOf(r.getPort()), jamonWriter);
          jamonWriter.write("\n                            </a>\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                </tr>\n            ");
      }
      jamonWriter.write("\n\n        </table>\n    ");
    }
    // Closes the outer container opened before the first grid, ending the body that the base class
    // places into the page.
    jamonWriter.write("\n</div>\n");
  }
}
