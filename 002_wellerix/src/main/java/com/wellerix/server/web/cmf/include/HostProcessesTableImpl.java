/*
 * Renders the HTML fragment that lists a host's processes: a tip widget floated right, then,
 * inside a currentModeOnly div, either a no-processes message or a striped table with one row per
 * process. The constructor copies host, host heartbeat and registry out of the ImplData, and
 * renderNoFlush reads only those fields while writing straight to the writer. Per row, the role
 * decides the service, instance and full-log cells, and the process heartbeat decides whether
 * state, pid and uptime appear. The host heartbeat decides whether the three log-link cells hold
 * links or stay empty.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

public class HostProcessesTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostProcessesTable.Intf
{
  
  /**
   * Returns the argument untouched, as this template has no optional arguments to fill with
   * defaults before the base constructor sees the data.
   */
  protected static HostProcessesTable.ImplData __jamon_setOptionalArguments(HostProcessesTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostProcessesTableImpl(org.jamon.TemplateManager p_templateManager, HostProcessesTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Arguments are read once here; setter calls made on the ImplData after construction are not
    // seen by this instance.
    host = p_implData.getHost();
    hostHeartBeat = p_implData.getHostHeartBeat();
    shr = p_implData.getShr();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The same category string goes to ServiceLink and RoleLink on every row, so both kinds of
    // link carry this table's name.
    String dataEventCategory ="Host Processes Table";
    jamonWriter.write("<div class=\"pull-right\">\n    ");
    com.wellerix.server.web.common.include.SwitchToCurrentTip __jamon_switchToCurrentTip = null;
    __jamon_switchToCurrentTip = new com.wellerix.server.web.common.include.SwitchToCurrentTip(getTemplateManager());
    __jamon_switchToCurrentTip.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n\n    <div class=\"currentModeOnly\">\n    ");
    // With no processes the header row is skipped too, so an empty host shows just the message
    // paragraph.
    if (host.getImmutableProcesses().isEmpty())
    {
      jamonWriter.write("\n        <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noProcesses") ), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    else
    {
      jamonWriter.write("\n        <table class=\"table table-striped\">\n            <thead>\n                <tr>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.instance") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.links") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.processStatus") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.pid") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.uptime") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fullLogFile") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.stderr") ), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.stdout") ), jamonWriter);
      jamonWriter.write("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
      // Rows follow the order returned by Humanize.sortProcesses, not the collection's own
      // iteration order.
      for (com.wellerix.cmf.model.DbProcess process : Humanize.sortProcesses(host.getImmutableProcesses()))
      {
        jamonWriter.write("\n                ");
        com.wellerix.cmf.model.DbRole role = process.getRole();
        jamonWriter.write("<tr>\n                    <td>\n                        ");
        // A process without a role shows the localized none label in this and the instance column;
        // these null checks keep role.getService() and the RoleLink call from running on a null
        // role.
        if (role != null)
        {
          jamonWriter.write("\n                            ");
          com.wellerix.server.web.cmf.include.ServiceLink __jamon_externalLink = null;
          __jamon_externalLink = new com.wellerix.server.web.cmf.include.ServiceLink(getTemplateManager());
          __jamon_externalLink
          .renderNoFlush(jamonWriter
            ,role.getService()
            , dataEventCategory);
          jamonWriter.write("\n                        ");
        }
        else
        {
          jamonWriter.write("\n                            ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.none") ), jamonWriter);
          jamonWriter.write("\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
        if (role != null)
        {
          jamonWriter.write("\n                            ");
          com.wellerix.server.web.cmf.include.RoleLink __jamon_internalLink = null;
          __jamon_internalLink = new com.wellerix.server.web.cmf.include.RoleLink(getTemplateManager());
          // Both hostname and icon are switched off for the link in this column, whereas the roles
          // table only turns off the hostname.
          __jamon_internalLink
          .setShowHostname(false);
          __jamon_internalLink
          .setShowIcon(false);
          __jamon_internalLink
          .renderNoFlush(jamonWriter
            ,role
            , dataEventCategory);
          jamonWriter.write("\n                        ");
        }
        else
        {
          jamonWriter.write("\n                            ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.none") ), jamonWriter);
          jamonWriter.write("\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getName() ), jamonWriter);
        jamonWriter.write("\n                    </td>\n                    <td class=\"wrap\">\n                        ");
        // Each status-link entry becomes one RoleExternalLink, with the value set as its URL and
        // the key passed as its second render argument; an empty map leaves the cell blank.
        for (java.util.Map.Entry<String, String> entry : process.getStatusLinks().entrySet())
        {
          jamonWriter.write("\n                            ");
          com.wellerix.server.web.cmf.include.RoleExternalLink __jamon_externalLink_2 = null;
          __jamon_externalLink_2 = new com.wellerix.server.web.cmf.include.RoleExternalLink(getTemplateManager());
          __jamon_externalLink_2
          .setUrl(entry.getValue());
          __jamon_externalLink_2
          .renderNoFlush(jamonWriter
            ,role
            ,entry.getKey());
          jamonWriter.write("\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                    ");
        // Without a process heartbeat one wide cell carries the message and this branch closes the
        // row itself; the else branch closes it at its end, so each path emits exactly one closing
        // row tag.
        if (process.getProcessHeartbeat() == null)
        {
          jamonWriter.write("\n                            <td colspan=\"10\">");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noProcessHeartbeatInfo") ), jamonWriter);
          jamonWriter.write("</td>\n                        </tr>\n                    ");
        }
        else
        {
          jamonWriter.write("\n                        ");
          com.wellerix.cmf.protocol.ProcessStatus ps = process.getProcessHeartbeat().getStatus();
          com.wellerix.cmf.protocol.ProcessStats pstats = process.getProcessHeartbeat().getStats();
          // Starts as UNKNOWN and keeps that value when the heartbeat status is null or names no
          // ProcessState constant.
          com.wellerix.cmf.model.ProcessState processState = com.wellerix.cmf.model.ProcessState.UNKNOWN;
          
                // IllegalArgumentException will be thrown by ProcessState.valueOf if the status is not a valid ProcessState value.
                // In this case, use ProcessState unknown.
                try {
                    // The null test is needed because Enum.valueOf throws NullPointerException,
                    // not IllegalArgumentException, for a null name, and the catch below would not
                    // cover it; valueOf is also case-sensitive, so a status differing from a
                    // constant name only in case stays UNKNOWN.
                    if (ps.getStatus() != null) {
                        processState = com.wellerix.cmf.model.ProcessState.valueOf(ps.getStatus());
                    }
                } catch (IllegalArgumentException e) {
                }
          jamonWriter.write("<td>");
          com.wellerix.server.web.cmf.include.ProcessStateAndIcon __jamon_processStateAndIcon = null;
          __jamon_processStateAndIcon = new com.wellerix.server.web.cmf.include.ProcessStateAndIcon(getTemplateManager());
          // The visible text is the enum constant name passed through Humanize.getTitleCase, while
          // the constant itself is the render argument.
          __jamon_processStateAndIcon
          .setText(Humanize.getTitleCase(processState.name()));
          __jamon_processStateAndIcon
          .renderNoFlush(jamonWriter
            ,processState);
          jamonWriter.write("</td>\n                            <td>");
          // Only a positive pid is written; a pid of 0 or below leaves the cell empty.
          if (ps.getPid() > 0)
          {
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ps.getPid() ), jamonWriter);
          }
          jamonWriter.write("</td>\n                            <td>");
          // Zero passes this test, so a process with zero wallclock time still shows
          // Humanize.humanizeSeconds(0), while a negative value leaves the cell empty.
          if (pstats.getWallclockTime() >= 0)
          {
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeSeconds(pstats.getWallclockTime()) ), jamonWriter);
          }
          jamonWriter.write("</td>\n                            ");
          // With no host heartbeat the three log columns still get empty cells, so the row keeps
          // the same cell count as the header.
          if (hostHeartBeat == null)
          {
            jamonWriter.write("\n                                <td></td>\n                                <td></td>\n                                <td></td>\n                            ");
          }
          else
          {
            jamonWriter.write("\n                                <td class=\"nowrap\">\n                                    ");
            // The full-log link needs both a role and a handler from the registry that reports
            // log-search support; otherwise the cell is left empty.
            if (role != null)
            {
              jamonWriter.write("\n                                        ");
              com.wellerix.cmf.service.RoleHandler roleHandler = shr.getRoleHandler(role);
              if (roleHandler != null && roleHandler.supportsLogSearch())
              {
                jamonWriter.write("\n                                            <a target=\"_blank\" href=\"");
                // URLs inside href attributes are written with STRICT_HTML escaping, while visible
                // text throughout uses HTML escaping.
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.LogSearch.logTailUrl(role, roleHandler) ), jamonWriter);
                jamonWriter.write("\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fullLogFile") ), jamonWriter);
                jamonWriter.write("<span class=\"externalLink\"></span></a>\n                                        ");
              }
              jamonWriter.write("\n                                    ");
            }
            jamonWriter.write("\n                                </td>\n                                <td class=\"nowrap\">\n                                    <a target=\"_blank\" href=\"");
            // The stderr and stdout links depend only on the process and a fixed file name, so
            // they appear for role-less processes too, as long as the host heartbeat exists.
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.processLog(process, "stderr.log") ), jamonWriter);
            jamonWriter.write("\">");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fullStderrLog") ), jamonWriter);
            jamonWriter.write("<span class=\"externalLink\"></span></a>\n                                </td>\n                                <td class=\"nowrap\">\n                                    <a target=\"_blank\" href=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.processLog(process, "stdout.log") ), jamonWriter);
            jamonWriter.write("\">");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fullStdoutLog") ), jamonWriter);
            jamonWriter.write("<span class=\"externalLink\"></span></a>\n                                </td>\n                            ");
          }
          jamonWriter.write("\n                        </tr>\n                    ");
        }
        jamonWriter.write("\n                ");
      }
      jamonWriter.write("\n            </tbody>\n        </table>\n    ");
    }
    jamonWriter.write("\n    </div><!-- currentModeOnly -->\n");
  }
  /**
   * Filled once by the constructor from the template arguments.
   */
  private final DbHost host;
  /**
   * May be null; renderNoFlush then writes three empty log cells per row.
   */
  private final DbHostHeartbeat hostHeartBeat;
  /**
   * Asked per role for a handler that decides the full-log link.
   */
  private final ServiceHandlerRegistry shr;
  
}
