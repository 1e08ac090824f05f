/*
 * Renders the replication schedules page on top of BDRBaseImpl. child_render_3 first writes
 * Knockout templates for the action buttons, filters and search bar. It then writes the container
 * layout and embeds the schedules table and the dialogs. Finally, a script builds a client-side
 * ReplicationPage with JSON endpoint URLs and modal ids, then calls applyBindings and start. Two
 * local modal id constants tie the dialogs rendered here to the selectors given to that script.
 * The AUTH_BDR_ADMIN authority gates the action buttons and the create-replication dialog.
 * __jamon_innerUnit__renderTitleBar supplies the page title.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ReplicationsImpl extends BDRBaseImpl
implements Replications.Intf
{
  /**
   * Runs BDRBaseImpl's optional-argument defaults on the same ImplData before the superclass
   * constructor receives it.
   */
  protected static Replications.ImplData __jamon_setOptionalArguments(Replications.ImplData p_implData)
  {
    BDRBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ReplicationsImpl(TemplateManager p_templateManager, Replications.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      this.timeControlModel = p_implData.getTimeControlModel();
  }
  
  private final TimeControlModel timeControlModel;
  
  
  /**
   * Overrides BDRBaseImpl's child_render_3 hook and writes the whole page body.
   */
  @Override
  protected void child_render_3(final Writer jamonWriter)
  throws IOException
  {
    
    // Each id is used twice: once for setId on the dialog template, and once with a '#' prefix in
    // the ReplicationPage config. Changing one use without the other breaks the client's lookup of
    // the modal.
    final String createReplicationModalId = "scheduleReplicationDialog";
    final String diagnosticDataModalId = "bdrDiagnosticDataModal";
    jamonWriter.write("<script type=\"text/html\" id=\"template-main-actions-fragment\">\n    ");
    
      // For users without AUTH_BDR_ADMIN, the template-main-actions-fragment script is still
      // emitted, but its body is empty. The template binding in the table-controls div therefore
      // still finds the id and renders nothing.
      if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN"))
      {
    // The bulk-action menu is enabled only while selectedSchedules() is non-empty.
    jamonWriter.write("\n    <div class=\"cui-flex-space-between\">\n        <div class=\"btn-group\">\n            <button class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\" data-bind=\"enable: selectedSchedules().length > 0\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.actionsForSelected") ), jamonWriter);
    jamonWriter.write("\n                <span class=\"caret\"></span>\n            </button>\n            <ul class=\"dropdown-menu\">\n                <li>\n                    <a href=\"#\" data-bind=\"click: unpauseSelected\">\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enable") ), jamonWriter);
    jamonWriter.write("\n                    </a>\n                </li>\n                <li>\n                    <a href=\"#\" data-bind=\"click: pauseSelected\">\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.disable") ), jamonWriter);
    jamonWriter.write("\n                    </a>\n                </li>\n                <li class=\"divider\"></li>\n                <li>\n                    <a href=\"#\" data-bind=\"confirmedClick: deleteSelected, confirmationMessage: '");
    // Inside a single-quoted JS string in the attribute: escaped for JS first, then for HTML.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.confirmDeleteSelected").replace("\\", "\\\\").replace("'", "\\'") ), jamonWriter);
    jamonWriter.write("'\">\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.delete") ), jamonWriter);
    jamonWriter.write("\n                    </a>\n                </li>\n            </ul>\n        </div>\n        <div class=\"btn-group\">\n            <a class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.createSchedule") ), jamonWriter);
    jamonWriter.write("\n                <span class=\"caret\"></span>\n            </a>\n            <ul class=\"dropdown-menu dropdown-menu-right\">\n                <li>\n                    <a href=\"#\" data-bind=\"click: createHdfsReplication\">\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hdfsReplication") ), jamonWriter);
    jamonWriter.write("\n                    </a>\n                </li>\n                <li>\n                    <a href=\"#\" data-bind=\"click: createHiveReplication\">\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveReplication") ), jamonWriter);
    // The Hive-on-Tez entry is always written to the page, but only shown when the client's
    // isHiveOnTezSupported binding is true.
    jamonWriter.write("\n                    </a>\n                </li>\n                <li data-bind=\"visible: isHiveOnTezSupported\">\n                    <a href=\"#\" data-bind=\"click: createHiveOnTezReplicationModal\">\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveOnTezReplication") ), jamonWriter);
    jamonWriter.write("\n                    </a>\n                </li>\n            </ul>\n        </div>\n    </div>\n    ");
    
      }
    // The clear-all link starts hidden through inline display:none and appears once isFiltered is
    // true.
    jamonWriter.write("\n</script>\n\n<script type=\"text/html\" id=\"template-filters-fragment\">\n  <h3>\n     <span class=\"clear-all-filters pull-right\" style=\"display:none\" data-bind=\"click: clearAllSelected, visible: isFiltered\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.clearAll") ), jamonWriter);
    jamonWriter.write("</span>\n     ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.filters") ), jamonWriter);
    jamonWriter.write("\n  </h3>\n  <div class=\"filters\" data-bind=\"with: filters\">\n    <ko-filter params=\"title: '");
    // Each filter title sits inside a single-quoted string in the params attribute, so it is
    // JavaScript-escaped rather than HTML-escaped.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.status") ), jamonWriter);
    jamonWriter.write("', ref: statusFilter\"></ko-filter>\n    <ko-filter params=\"title: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.type") ), jamonWriter);
    jamonWriter.write("', ref: typeFilter\"></ko-filter>\n    <ko-filter params=\"title: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.source") ), jamonWriter);
    jamonWriter.write("', ref: sourceFilter\"></ko-filter>\n    <ko-filter params=\"title: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.target") ), jamonWriter);
    // The search input binds to filters.scheduleSearchFilter.query on schedulesCollection, and
    // textInput updates the query on every keystroke.
    jamonWriter.write("', ref: targetFilter\"></ko-filter>\n  </div><!-- .filters -->\n</script>\n\n<script type=\"text/html\" id=\"template-search-fragment\">\n  <div class=\"cui-flex-space-between\">\n    <!-- ko with: schedulesCollection.filters -->\n    <div class=\"cui-search\">\n      <input type=\"search\" class=\"form-control input-xxlarge\" data-bind=\"textInput: scheduleSearchFilter.query\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
    jamonWriter.write("\">\n    </div>\n    <!-- /ko -->\n    <div class=\"text-muted data-refresh-info\" data-bind=\"visible: schedulesLastRefreshed\" style=\"display: none\">\n        <small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lastRefreshed") ), jamonWriter);
    // The whole layout stays hidden until bindingsReady is true. The filters template is bound
    // with schedulesCollection as its data, so its filters, clearAllSelected and isFiltered
    // resolve against that collection.
    jamonWriter.write("\n        <span data-bind=\"formattedDate: schedulesLastRefreshed, formattedDateMethod: 'humanizeDateTimeAdaptable'\"></span>\n        </small>\n    </div>\n  </div>\n</script>\n\n<div class=\"replication-container\">\n    <div data-bind=\"visible: bindingsReady\" style=\"display:none;\">\n        <div class=\"cmf-search-panel form-inline\" data-bind=\"template: 'template-search-fragment'\"></div>\n        <div class=\"clearfix\">\n            <div class=\"filter-panel well\" data-bind=\"template: {name: 'template-filters-fragment', data: schedulesCollection}\"></div>\n            <div class=\"table-panel\">\n                <div class=\"table-controls\" data-bind=\"template: 'template-main-actions-fragment'\"></div>\n                ");
    // The table is rendered through the same template manager, directly inside table-panel.
    final ReplicationsTable replicationsTable = new ReplicationsTable(getTemplateManager());
    replicationsTable.renderNoFlush(jamonWriter);
    jamonWriter.write("\n            </div>\n        </div><!-- .clearfix -->\n    </div>\n    ");
    // The create-replication dialog is rendered only for AUTH_BDR_ADMIN, inside a Knockout with
    // block on createReplicationDialog.
    if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN"))
    {
    jamonWriter.write("\n    <!-- ko with: createReplicationDialog -->\n        ");
    final CreateReplicationDialogHoriz createReplicationDialog = new CreateReplicationDialogHoriz(getTemplateManager());
    createReplicationDialog.setId(createReplicationModalId);
    createReplicationDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    <!-- /ko -->\n    ");
    }
    jamonWriter.write("\n</div><!-- .replication-container -->\n\n");
    
      // The diagnostics dialog is rendered for every user, outside the authority check.
      final CollectDiagnosticsDataDialog collectDiagnosticsDataDialog = new CollectDiagnosticsDataDialog(getTemplateManager());
      collectDiagnosticsDataDialog.setId(diagnosticDataModalId);
      collectDiagnosticsDataDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
    final ProdScript prodScript = new ProdScript(getTemplateManager());
    // The module name passed here matches the one required in the inline script below.
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/bdr2/ReplicationPage");
    // The page object is built inside a DOM-ready callback and receives the container selector,
    // endpoint URLs and modal selectors. applyBindings is called before start.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/bdr2/ReplicationPage'], function(ReplicationPage) {\n  $(function() {\n    var page = new ReplicationPage({\n      container: '.replication-container',\n      getReplicationSchedulesUrl: '");
    // Each data URL adds format=json and is JavaScript-escaped because it sits in a single-quoted
    // string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("replicationSchedules", ImmutableMap.of("format", "json")) ), jamonWriter);
    jamonWriter.write("',\n      getReplicationSourcesUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("replicationSources", ImmutableMap.of("format", "json")) ), jamonWriter);
    jamonWriter.write("',\n      getReplicationDestinationsUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("replicationDestinations", ImmutableMap.of("format", "json")) ), jamonWriter);
    jamonWriter.write("',\n      getCloudAccountsUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("cloudAccounts", ImmutableMap.of("format", "json")) ), jamonWriter);
    jamonWriter.write("',\n      checkHiveWarehouseSnapshotsUrl: '");
    // This URL is built with a null parameter map, unlike the four data URLs above.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("getHiveWarehouseSnapshotsEnabled", null) ), jamonWriter);
    jamonWriter.write("',\n      replicatableServiceTypes: ");
    // This value is written without surrounding quotes, so the JSON list string becomes an array
    // literal in the script.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( JsonUtil.listToJsonString(BDR2Controller.REPLICABLE_SERVICE_TYPES) ), jamonWriter);
    jamonWriter.write(",\n      createReplicationModalId: '#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( createReplicationModalId ), jamonWriter);
    jamonWriter.write("',\n      historyPageUrlTemplate: '");
    // The path passed here holds a {scheduleId} placeholder instead of a concrete id.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("replication/{scheduleId}/history", null) ), jamonWriter);
    jamonWriter.write("',\n      diagnosticDataModalId: '#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( diagnosticDataModalId ), jamonWriter);
    jamonWriter.write("'\n    });\n    page.applyBindings();\n    page.start();\n  });\n});\n</script>\n");
  }
  
  
  
  /**
   * Supplies the title bar, labelled with the replication schedules string.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
  throws IOException
  {
    final TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.bdr.replicationSchedules"));
    jamonWriter.write("\n");
  }
  
  
}
