/*
 * Renders a log panel for a role, a process, or both, into the supplied writer. The panel is a
 * table with expand and collapse toggles, links to the full logs, tabbed panes holding log tails,
 * and a script that binds the table to a client-side module. The constructor copies the four
 * arguments out of the ImplData after the optional one has been defaulted, and renderNoFlush
 * decides from them which parts to emit. Process output appears only when the process carries a
 * heartbeat with a status. Role output appears only when a role and a handler that supports log
 * search are both present. If neither holds, only a newline is written.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ProcessLogDisplayImpl extends
        org.jamon.AbstractTemplateImpl implements
        com.wellerix.server.web.cmf.include.ProcessLogDisplay.Intf
{
    /**
     * Make sure the optional arguments are defaulted.
     */
    protected static com.wellerix.server.web.cmf.include.ProcessLogDisplay.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ProcessLogDisplay.ImplData p_implData)
    {
        // The optional timestamp is set to null when the caller never set it, so the getter read
        // in the constructor returns a defined value.
        if(!p_implData.getRoleLogForTimeInMillis__IsNotDefault()) { p_implData.setRoleLogForTimeInMillis((Long) null); }
        return p_implData;
    }
    public ProcessLogDisplayImpl(org.jamon.TemplateManager p_templates, com.wellerix.server.web.cmf.include.ProcessLogDisplay.ImplData p_implData)
    {
        // Defaulting runs inside the super call, before the field assignments below read from the
        // same ImplData.
        super(p_templates, __jamon_setOptionalArguments(p_implData));
        role = p_implData.getRole();
        process = p_implData.getProcess();
        roleHandler = p_implData.getRoleHandler();
        // This stays null when unset, and is then passed to the role log URL builder as null.
        roleLogForTimeInMillis = p_implData.getRoleLogForTimeInMillis();
    }

        private final com.wellerix.cmf.model.DbRole role;
    private final com.wellerix.cmf.model.DbProcess process;
    private final com.wellerix.cmf.service.RoleHandler roleHandler;
    private final java.lang.Long roleLogForTimeInMillis;

    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
 // The status stays null unless both the process and its heartbeat exist, and a null status turns
 // off every process-log section below.
 com.wellerix.cmf.protocol.ProcessStatus ps = null; 
 if (process != null && process.getProcessHeartbeat() != null) { 
 ps = process.getProcessHeartbeat().getStatus(); 
      }; // end of optional section
 // Each flag is computed once and gates a matching link, tab header and pane further down, so
 // those three sections stay in step for each log kind.
 boolean showRoleLog = (role != null) && (roleHandler != null) && roleHandler.supportsLogSearch(); 
 boolean showProcessLog = (ps != null); 
 // When neither log is available, the whole table and script are skipped and only the trailing
 // newline is written.
 if (showRoleLog || showProcessLog) { 
        jamonWriter.write("\n  ");
 String logInfoTableId = "LogInfoTable"; 
 // Inside this branch at least one of process and role is non-null, because showProcessLog needs a
 // process and showRoleLog needs a role. A present process wins, so a process with id 17 gives
 // LogInfoTableP17. With only a role, the id is R plus the role id. The id keeps several panels on
 // one page apart and is reused for the tab anchors and the script container.
 logInfoTableId += (process != null) ? ("P" + process.getId()) : ("R" + role.getId()); 
        jamonWriter.write("<table id=\"");
        // Values written inside attribute quotes go through STRICT_HTML, while text between tags
        // uses HTML escaping.
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("\" class=\"log-info-controls\">\n    <tr>\n      <td>\n        <a href=\"#\" title=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.expand")), jamonWriter);
        jamonWriter.write("\" class=\"toggleLink expandLogTails\"><i class=\"cui-chevron\"></i> ");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.recentLogEntries")), jamonWriter);
        jamonWriter.write("</a>\n        <a href=\"#\" title=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.collapse")), jamonWriter);
        jamonWriter.write("\" class=\"toggleLink collapseLogTails hidden\"><i class=\"cui-chevron cui-chevron-down\"></i> ");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.recentLogEntries")), jamonWriter);
        jamonWriter.write("</a>\n      </td>\n      \n      <td colspan=\"3\">\n        ");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.linkFullLogs")), jamonWriter);
        jamonWriter.write("<i class=\"externalLink\"></i>:\n        <ul class=\"inline-links\">\n        ");
 // The full stderr and stdout links are built from the process and a fixed log file name.
 if (showProcessLog) { 
        jamonWriter.write("\n          <li><a target=\"_blank\" href=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.processLog(process, "stderr.log")), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.fullStderrLog")), jamonWriter);
        jamonWriter.write("</a></li>\n          <li><a target=\"_blank\" href=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.processLog(process, "stdout.log")), jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.fullStdoutLog")), jamonWriter);
        jamonWriter.write("</a></li>\n        ");
      }; // end of optional section
        jamonWriter.write("\n        ");
 if (showRoleLog) { 
        jamonWriter.write("\n          <li><a target=\"_blank\" href=\"");
        // The optional timestamp goes into the role log link as it is, including null when the
        // caller did not set it.
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.LogSearch.logAtTimestampUrl(role, roleHandler, roleLogForTimeInMillis)), jamonWriter);
        jamonWriter.write("\">");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.roleLogDetails")), jamonWriter);
        jamonWriter.write("</a></li>\n        ");
      }; // end of optional section
        jamonWriter.write("\n        </ul>\n      </td>\n    </tr>\n    <tr>\n        <td colspan=\"4\" class=\"LogTails hidden\">\n          <ul class=\"nav nav-tabs\">\n            ");
 if (showRoleLog) { 
        jamonWriter.write("\n              <li><a class=\"cmfRoleTab\" href=\"#");
        // Each tab href is the table id plus a suffix (role, stderr or stdout) and must equal the
        // id of a pane written below, or that tab opens nothing.
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("role\" data-toggle=\"tab\"><strong>");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.roleLogFile")), jamonWriter);
        jamonWriter.write("</strong></a></li>\n            ");
      }; // end of optional section
        jamonWriter.write("\n            ");
 if (showProcessLog) { 
        jamonWriter.write("\n              <li><a href=\"#");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("stderr\" data-toggle=\"tab\"><strong>");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.stderr")), jamonWriter);
        jamonWriter.write("</strong></a></li>\n              <li><a href=\"#");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("stdout\" data-toggle=\"tab\"><strong>");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.stdout")), jamonWriter);
        jamonWriter.write("</strong></a></li>\n            ");
      }; // end of optional section
        jamonWriter.write("\n          </ul>\n\n          <div class=\"tab-content\">\n            ");
 if (showRoleLog) { 
        // The role pane holds only a loading label here, unlike the process panes below, which
        // embed their tail text when rendered.
        jamonWriter.write("\n              <div class=\"tab-pane cmfRoleTail\" id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("role\">\n                <pre class=\"message\">");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.loading")), jamonWriter);
        jamonWriter.write("</pre>\n              </div>\n            ");
      }; // end of optional section
        jamonWriter.write("\n            ");
 if (showProcessLog) { 
        jamonWriter.write("\n              <div class=\"tab-pane cmfStderr\" id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("stderr\">\n                <pre class=\"message\">");
        // The stderr and stdout tails are taken from the heartbeat status at render time and
        // HTML-escaped, so angle brackets in log output display as text.
        Escaping.HTML.write(StandardEmitter.valueOf(ps.stderr_tail), jamonWriter);
        jamonWriter.write("</pre>\n              </div>\n              <div class=\"tab-pane cmfStderr\" id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("stdout\">\n                <pre class=\"message\">");
        Escaping.HTML.write(StandardEmitter.valueOf(ps.stdout_tail), jamonWriter);
        jamonWriter.write("</pre>\n              </div>\n            ");
      }; // end of optional section
        jamonWriter.write("\n          </div>\n        </td>\n    </tr>\n  </table>\n  \n  <script type=\"text/javascript\">\n    require([ \"cloudera/cmf/include/ProcessLogDisplay\" ], function(ProcessLogDisplay) {\n      jQuery(function($){\n        var options = {\n          container: \"#");
        // Inside the script the id and URL sit in JavaScript string literals, so JAVASCRIPT
        // escaping is used here instead of HTML escaping.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("\",\n          id: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(logInfoTableId), jamonWriter);
        jamonWriter.write("\",\n          url: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.LogSearch.roleLogTailUrl(role, roleHandler)), jamonWriter);
        jamonWriter.write("\"\n        };\n        var module = new ProcessLogDisplay(options);\n      });\n    });\n  </script>\n");
      }; // end of optional section
        jamonWriter.write("\n");
    }

}
