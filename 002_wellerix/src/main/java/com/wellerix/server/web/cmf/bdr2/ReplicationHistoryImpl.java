/*
 * Writes the replication history page for one schedule. The page holds a schedule summary, a
 * no-history message, the history table, an invalid-schedule message, a diagnostics dialog, and a
 * script that starts the client page with URLs built for the schedule. Knockout data-bind
 * expressions decide in the browser which blocks are seen, so every block is written and the
 * conditional ones start hidden with display:none. The title bar override adds a breadcrumb back
 * to the replication schedules list.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.jamon.emit.StandardEmitter;

  public class ReplicationHistoryImpl
    extends BDRBaseImpl
    implements ReplicationHistory.Intf
  {
    /**
     * This template adds no optional arguments of its own, so it only applies the base defaults.
     * It returns the same object so the constructor can call it inside the super(...) argument.
     */
    protected static ReplicationHistory.ImplData __jamon_setOptionalArguments(ReplicationHistory.ImplData p_implData)
    {
      BDRBaseImpl.__jamon_setOptionalArguments(p_implData);
      return p_implData;
    }

    public ReplicationHistoryImpl(org.jamon.TemplateManager p_templateManager, ReplicationHistory.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      // scheduleId is read only after super returns. It later goes into ImmutableMap.of, which
      // throws NullPointerException for a null value, so a null id stops the render at the script
      // block.
      scheduleId = p_implData.getScheduleId();
    }

    private final String scheduleId;
      /**
       * Visibility as bound below: with loading false and zero history items, only the no-history
       * heading shows. With one or more items, the table shows instead. With no schedule, the
       * invalid-schedule heading shows.
       */
      @Override
      protected void child_render_3(final java.io.Writer jamonWriter)
        throws java.io.IOException
        {
          // Id of the diagnostics dialog, also handed to the page script
          final String diagnosticDataModalId = "bdrDiagnosticDataModal";
        jamonWriter.write(
"<div class=\"replication-container\">\n    <div class=\"clearfix\" data-bind=\"if: schedule\">\n        ");
    __jamon_innerUnit__infoSummary(jamonWriter);
        jamonWriter.write(
"\n        <!-- ko component: spinnerComponent --><!-- /ko -->\n        <div data-bind=\"visible: !loading() && history.currentItems().length === 0\" style=\"display: none\">\n            <h2>");
    // Translated text goes through HTML escaping because it lands inside element content.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.replication.noHistoryAvailable")), jamonWriter);
        jamonWriter.write(
"</h2>\n        </div>\n        <div data-bind=\"visible: !loading() && history.currentItems().length > 0\" style=\"display: none\">\n            ");
    // The table is written on every render; whether it is seen depends only on the binding of the
    // div around it.
    com.wellerix.server.web.cmf.bdr2.ReplicationHistoryTable historyTable = new ReplicationHistoryTable(getTemplateManager());
    historyTable.renderNoFlush(jamonWriter);
        jamonWriter.write(
"\n        </div>\n    </div>\n    <div data-bind=\"visible: !loading() && !schedule()\" style=\"display: none\">\n        <h2>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.replication.invalidSchedule")), jamonWriter);
        jamonWriter.write(
"</h2>\n    </div>\n</div>\n\n");
    com.wellerix.server.web.cmf.bdr2.CollectDiagnosticsDataDialog diagnosticsDialog = new CollectDiagnosticsDataDialog(getTemplateManager());
      // The same id is handed to the page script below with a leading '#', turning
      // bdrDiagnosticDataModal into the selector #bdrDiagnosticDataModal, so change both together.
      diagnosticsDialog.setId( diagnosticDataModalId );
      diagnosticsDialog.renderNoFlush(jamonWriter);
        jamonWriter.write(
"\n\n");
    com.wellerix.server.web.common.include.ProdScript prodScript = new ProdScript(getTemplateManager());
    // The module named here is the one the inline require call below loads, so keep the two names
    // the same.
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/bdr2/ReplicationHistoryPage");
        jamonWriter.write(
"\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/bdr2/ReplicationHistoryPage'],  function(ReplicationHistoryPage) {\n  $(function() {\n    new ReplicationHistoryPage({\n      container: '.replication-container',\n      getReplicationSchedulesUrl: '");
    // JavaScript escaping is needed because each value is written inside a single-quoted script
    // string. This URL asks for JSON and carries the schedule id as a parameter.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.BDR2.buildGetUrl("replicationSchedules", ImmutableMap.of("format", "json", "scheduleId", scheduleId))), jamonWriter);
        jamonWriter.write(
"',\n      commandDetailsUrlTemplate: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Command.buildGetUrlTemplate("details")), jamonWriter);
        jamonWriter.write(
"',\n      replicationReportUrlTemplate: '");
    // The report URL is built with a null parameter map, unlike the schedules URL above.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.BDR2.buildGetUrl("replicationReport", null)), jamonWriter);
        jamonWriter.write(
"',\n      diagnosticDataModalId: '#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(diagnosticDataModalId), jamonWriter);
        jamonWriter.write(
"'\n    });\n  });\n});\n</script>\n");

        }
        /**
         * The summary list is bound with "with: schedule", so the inner text bindings read fields
         * of the schedule object. The next-run entry shows a formatted date when nextRun is set
         * and the translated none-scheduled message otherwise.
         */
        private void __jamon_innerUnit__infoSummary(final java.io.Writer jamonWriter)
          throws java.io.IOException
          {
        jamonWriter.write(
"<dl class=\"dl-inline\" data-bind=\"with: schedule, visible: schedule\" style=\"display:none\">\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
        jamonWriter.write(
"</dt>\n  <dd data-bind=\"text: displayName\"></dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.type")), jamonWriter);
        jamonWriter.write(
"</dt>\n  <dd data-bind=\"text: args.type\"></dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.source")), jamonWriter);
        jamonWriter.write(
"</dt>\n  <dd data-bind=\"text: args.sourceService().fullDisplayName\"></dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.destination")), jamonWriter);
        jamonWriter.write(
"</dt>\n  <dd data-bind=\"text: destination().fullDisplayName\"></dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.nextRun")), jamonWriter);
        jamonWriter.write(
"</dt>\n  <dd>\n    <!-- ko if: nextRun -->\n    <span data-bind=\"formattedDate: nextRun\"></span>\n    <!-- /ko -->\n    <!-- ko ifnot: nextRun -->\n    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.replication.noneScheduled")), jamonWriter);
        jamonWriter.write(
"\n    <!-- /ko -->\n  </dd>\n</dl>\n");

          }
      /**
       * Replaces the base title bar with one titled with the history label, plus a single
       * breadcrumb linking back to the replication schedules list.
       */
      @Override
      protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
        throws java.io.IOException
        {
      List<Link> breadcrumbs = Lists.newLinkedList();
      Link replicationsLink = new Link(I18n.t("label.bdr.replicationSchedules"), CmfPath.BDR2.buildGetUrl("replication", null));
      breadcrumbs.add(replicationsLink);

    com.wellerix.server.web.common.include.TitleBar titleBar = new TitleBar(getTemplateManager());
        titleBar.setBreadcrumbs( breadcrumbs );
        titleBar.renderNoFlush(jamonWriter, I18n.t("label.replication.history"));
        jamonWriter.write(
"\n");

        }
    }
