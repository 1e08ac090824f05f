/*
 * Renders the host details table as a Jamon template implementation. The constructor copies host,
 * heartbeat, status and stats out of the ImplData. renderNoFlush then writes a fixed sequence of
 * rows straight to the writer. Labels come from I18n.t, and every dynamic value passes through
 * Jamon's HTML escaping. Most cells fall back to "-" or a localized message when their source is
 * null, but host is dereferenced unconditionally. Memory and swap cells hand off to a fresh
 * InlineGraph that shares this template's manager.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

public class HostDetailsTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostDetailsTable.Intf
{
  /**
   * Must be non-null: renderNoFlush calls getNumCores, getHostId, getIpAddress and getRackId on it
   * without any check.
   */
  final private DbHost host;
  /**
   * May be null; the core count, last-update and version cells each test it before reading from
   * it.
   */
  final private DbHostHeartbeat hostHeartBeat;
  final private com.wellerix.cmf.protocol.HostStatus status;
  /**
   * Feeds only the physical-memory and swap graphs; either cell shows "-" when this is null.
   */
  final private com.wellerix.cmf.protocol.HostStats stats;
  
  /**
   * No optional arguments are declared, so the data is returned untouched. It runs inside the
   * super call, before any field below is assigned.
   */
  protected static HostDetailsTable.ImplData __jamon_setOptionalArguments(HostDetailsTable.ImplData p_implData)
  {
    return p_implData;
  }
  public HostDetailsTableImpl(org.jamon.TemplateManager p_templateManager, HostDetailsTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    hostHeartBeat = p_implData.getHostHeartBeat();
    status = p_implData.getStatus();
    // Values are copied once at construction, so changing the ImplData afterwards does not affect
    // an instance that already exists.
    stats = p_implData.getStats();
  }
  
  
  
  @SuppressWarnings("all") public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Fall back to the logical core count when the heartbeat reports no physical cores
    Long numLogicalCore = host.getNumCores();
    // Starting physical equal to logical makes the "equal" branch below print a single number
    // whenever the heartbeat supplies nothing usable.
    Long numPhyCore = numLogicalCore;
    // Each getter in the chain is null-checked before the next one runs, so a heartbeat without a
    // status, or a status without a core count, cannot throw. The != 0 test only unboxes once the
    // value is known to be non-null.
    if (hostHeartBeat != null && hostHeartBeat.getHostStatus() != null
        && hostHeartBeat.getHostStatus().getNumPhysicalCores() != null
        && hostHeartBeat.getHostStatus().getNumPhysicalCores() != 0) {
      numPhyCore = hostHeartBeat.getHostStatus().getNumPhysicalCores();
    }
    
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.details") ), jamonWriter);
    jamonWriter.write("</h2>\n    <div class=\"currentModeOnly\">\n        <table class=\"table\">\n            <tbody>\n                <tr>\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hostId") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td colspan=\"3\" class=\"field-value currentModeOnly\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getHostId() ), jamonWriter);
    jamonWriter.write("</td>\n                </tr>\n                <tr>\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.ip") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getIpAddress() ), jamonWriter);
    jamonWriter.write("</td>\n\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rack") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                        ");
    // Admins for this host get an AJAX link to the rack editor with a pencil icon; everyone else
    // sees the rack id as plain text.
    if ( CurrentUser.hasAuthorityForHost(host, "ROLE_ADMIN") )
    {
      jamonWriter.write("\n                        <a class=\"AjaxLink\" href=\"");
      // The URL is built by concatenating the host id and written with STRICT_HTML because it sits
      // inside an attribute value.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/setHostRackId?hostId=" + host.getHostId() ), jamonWriter);
      jamonWriter.write("\">\n                            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getRackId() ), jamonWriter);
      jamonWriter.write("\n                            <i class=\"fa fa-pencil\" title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.edit") ), jamonWriter);
      jamonWriter.write("\"></i>\n                        </a>\n                        ");
    }
    else
    {
      jamonWriter.write("\n                            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getRackId() ), jamonWriter);
      jamonWriter.write("\n                        ");
    }
    jamonWriter.write("\n                    </td>\n                </tr>\n                <tr>\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.numCores") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                        ");
    // A null logical count prints "-" even if the heartbeat supplied a physical count, because
    // every later branch compares against the logical value.
    if ( numLogicalCore == null )
    {
      jamonWriter.write("\n                            -\n                        ");
    }
    else if ( numLogicalCore.equals(numPhyCore) )
    {
      // Reached when the counts match or no physical count was found. For example, 8 logical cores
      // and no heartbeat print just "8".
      jamonWriter.write("\n                            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( numLogicalCore ), jamonWriter);
      jamonWriter.write("\n                        ");
    }
    else
    {
      jamonWriter.write("\n                            ");
      // Physical is passed first and logical second. For example, 8 physical and 16 logical cores
      // fill the message with "8" then "16".
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.message.core.count", numPhyCore.toString(), numLogicalCore.toString()) ), jamonWriter);
      jamonWriter.write("\n                        ");
    }
    jamonWriter.write("\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lastUpdate") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                    ");
    if ( hostHeartBeat != null )
    {
      jamonWriter.write("\n                        ");
      // Seconds since the host was last seen are humanized, then wrapped in the "ago" message.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.ago", Humanize.humanizeSeconds(hostHeartBeat.getSecondsSinceLastSeen())) ), jamonWriter);
      jamonWriter.write("\n                    ");
    }
    else
    {
      jamonWriter.write("\n                        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noHostHeartbeat") ), jamonWriter);
      jamonWriter.write("\n                    ");
    }
    jamonWriter.write("\n                    </td>\n                </tr>\n                <tr>\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersion") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                        ");
    if ( hostHeartBeat != null && hostHeartBeat.getHostCDHVersion() != null )
    {
      jamonWriter.write("\n                            ");
      // The message key is built by appending the lowercased enum constant name to
      // "label.cdhVersion.", so each version needs its own key in the resource bundle.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersion." + hostHeartBeat.getHostCDHVersion().name().toLowerCase()) ), jamonWriter);
      jamonWriter.write("\n                        ");
    }
    else
    {
      jamonWriter.write("-");
    }
    jamonWriter.write("\n                    </td>\n\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.physicalMemory") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                    ");
    // Both checks are needed because used memory comes from stats while the total comes from the
    // host record.
    if ( stats != null && host.getTotalPhysMemBytes() != null )
    {
      jamonWriter.write("\n                        ");
      InlineGraph physMemGraph = new InlineGraph(getTemplateManager());
      // The first argument is the amount used and the second is the total to draw it against.
      physMemGraph.renderNoFlush(jamonWriter, stats.getPhysicalMemoryUsed(), host.getTotalPhysMemBytes());
      jamonWriter.write("\n                    ");
    }
    else
    {
      jamonWriter.write("\n                        -\n                    ");
    }
    jamonWriter.write("\n                    </td>\n                </tr>\n                <tr>\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.distribution") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                        ");
    // An empty distribution name counts as missing and prints "-". When the name is present, the
    // version is printed after a space without being checked.
    if ( status != null && status.getDistroInfo() != null && status.getDistroInfo().getName().length() != 0 )
    {
      jamonWriter.write("\n                            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( status.getDistroInfo().getName() ), jamonWriter);
      jamonWriter.write(" ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( status.getDistroInfo().getVersion() ), jamonWriter);
      jamonWriter.write("\n                        ");
    }
    else
    {
      jamonWriter.write("-");
    }
    jamonWriter.write("\n                    </td>\n\n                    <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.swapSpace") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"field-value currentModeOnly\">\n                    ");
    // Unlike physical memory, swap takes both its used and total values from stats, so stats alone
    // decides this cell.
    if ( stats != null )
    {
      jamonWriter.write("\n                        ");
      InlineGraph swapGraph = new InlineGraph(getTemplateManager());
      swapGraph.renderNoFlush(jamonWriter, stats.getVirtualMemoryUsed(), stats.getVirtualMemoryTotal());
      jamonWriter.write("\n                    ");
    }
    else
    {
      jamonWriter.write("\n                        -\n                    ");
    }
    // Closes the table body, the table and the currentModeOnly wrapper opened at the start.
    jamonWriter.write("\n                    </td>\n                </tr>\n            </tbody>\n        </table>\n    </div><!-- currentModeOnly -->\n");
  }
  
}
