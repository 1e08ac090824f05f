/*
 * Renders a host's filesystem section as HTML: a localized heading, then either a message when no
 * heartbeat exists or a table with one row per filesystem in the host status. Each row shows the
 * name and mount point, HTML-escaped, and a usage cell. That cell draws an InlineGraph of used
 * versus total bytes when the stats carry available space for that mount point, or shows N/A
 * otherwise. The constructor copies heartbeat, status and stats out of the ImplData once, and
 * renderNoFlush reads only those fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.server.web.common.I18n;

public class HostFileSystemsTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostFileSystemsTable.Intf
{
  
  
  /**
   * No optional arguments exist, so the ImplData passes through unchanged; the constructor still
   * routes it through here before calling super.
   */
  protected static HostFileSystemsTable.ImplData __jamon_setOptionalArguments(HostFileSystemsTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostFileSystemsTableImpl(org.jamon.TemplateManager p_manager, HostFileSystemsTable.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    hostHeartBeat = p_implData.getHostHeartBeat();
    status = p_implData.getStatus();
    stats = p_implData.getStats();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.fileSystems")), jamonWriter);
    jamonWriter.write("</h2>\n    <div class=\"currentModeOnly\">\n    ");
    // Only the heartbeat is null-checked; the table branch dereferences status and stats directly,
    // so a caller passing a heartbeat must pass both.
    if (hostHeartBeat == null) { 
      jamonWriter.write("\n        <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noHostHeartbeat")), jamonWriter);
      jamonWriter.write("</p>\n    ");
     } else { 
      jamonWriter.write("\n        <table class=\"table table-striped\">\n        <thead>\n            <tr>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.filesystemName")), jamonWriter);
      jamonWriter.write(" </th>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.filesystemMountPoint")), jamonWriter);
      jamonWriter.write(" </th>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.filesystemUsage")), jamonWriter);
      jamonWriter.write(" </th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
      // A null filesystem list yields a table with headers and an empty body.
      if (status.filesystem_info != null) { 
        jamonWriter.write("\n                ");
        for (FilesystemInfo fs : status.filesystem_info) { 
          jamonWriter.write("\n                    ");
  
                    // These are reset for each filesystem, so a row without reported space never
                    // shows the previous row's numbers.
                    long total = 0;
                    long used = 0;
                    long available = 0;
                    boolean isUsageSet = false;
                      // Usage is shown only when the available space per mount point is reported
                      if (stats.mountpoint_available_space_bytes != null
                          && stats.mountpoint_available_space_bytes.get(fs.mount_point) != null) {
                        total = fs.total_space_bytes;
                        // The map is keyed by mount point; a mount point missing from it
                        // leaves the usage unset so the cell reads N/A.
                        available = stats.mountpoint_available_space_bytes.get(fs.mount_point);
                        // Example: a total of 500 bytes with 120 available gives used 380, which
                        // is drawn against the total of 500.
                        used = fs.total_space_bytes - available;
                        isUsageSet = true;
                      }
                  
          jamonWriter.write("<tr>\n                    <td class=\"wrap break-all\">");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(fs.name), jamonWriter);
          jamonWriter.write("</td>\n                    <td class=\"wrap break-all\">");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(fs.mount_point), jamonWriter);
          jamonWriter.write("</td>\n                    <td>\n                      ");
 if (isUsageSet) { 
  // A fresh InlineGraph is built for each row from this template's manager and writes straight
  // into the same writer.
  InlineGraph inlineGraph = new InlineGraph(getTemplateManager());
  inlineGraph.renderNoFlush(jamonWriter, used, total);
 } else { 
          jamonWriter.write("N/A");
 } 
          jamonWriter.write("\n                    </td>\n                    </tr>\n                ");
 } 
          jamonWriter.write("\n            ");
 } 
          jamonWriter.write("\n        </tbody>\n        </table>\n    ");
 } 
    // The closing div is written on both branches, so the wrapper is always balanced.
    jamonWriter.write("\n    </div><!-- currentModeOnly -->\n");
  }
  private final DbHostHeartbeat hostHeartBeat;
  private final HostStatus status;
  private final HostStats stats;
}
