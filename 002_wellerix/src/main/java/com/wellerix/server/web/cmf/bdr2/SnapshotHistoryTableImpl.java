/*
 * Renders the markup for a snapshot policy's run-history table as HTML text whose rows are filled
 * in later by Knockout bindings in the browser. renderNoFlush first writes a set of inline
 * text/html script templates, then the table. The table's heading, data row and details row each
 * pick one of those templates by appending policy().type() to an id prefix, and only the suffixes
 * HDFS and HBASE have templates here. The two private helpers write shared blocks of the details
 * rows into the same writer at the point renderNoFlush calls them. Every visible label comes from
 * I18n.t and is HTML-escaped before it is written.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * Keeps no state of its own beyond what the superclass holds from the constructor, and rendering
 * reads nothing from the ImplData, so the output depends only on the I18n lookups.
 */
public class SnapshotHistoryTableImpl extends AbstractTemplateImpl
implements SnapshotHistoryTable.Intf
{
  /**
   * Runs on the ImplData before it reaches the superclass; this template declares no optional
   * arguments, so it hands back the same object untouched.
   */
  protected static SnapshotHistoryTable.ImplData __jamon_setOptionalArguments(SnapshotHistoryTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  /**
   * Passes the ImplData through the optional-argument hook before handing it and the manager to
   * AbstractTemplateImpl.
   */
  public SnapshotHistoryTableImpl(TemplateManager p_templateManager, SnapshotHistoryTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Writes the whole fragment in one pass without flushing the writer; an IOException from any
   * write stops output part way, leaving whatever was already written.
   */
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Column count of the history table: start time and outcome plus six counters, 2 + 6 = 8,
    // matching both heading templates and both data-row templates. It is the colspan of every
    // details cell so each spans the full width, and adding or removing a column means changing
    // this value too.
    final String totalCols = "8";
    // The HDFS result-details template emits only dt/dd pairs, so it works only inside a dl, which
    // the HDFS details row supplies. Its bindings resolve against the hdfsResult object passed in
    // as data, and each list entry shows a path beside a snapshot name or an error.
    jamonWriter.write("<script id=\"template-hdfs-result-details\" type=\"text/html\">\n  <dt>");
    // Each label is looked up by key, turned to a string by StandardEmitter and HTML-escaped, so
    // translated text containing markup characters is shown literally rather than parsed.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsCreated")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: createdSnapshots\">\n    <li><span data-bind=\"text: path\"></span>: <span data-bind=\"text: snapshotName\"></span></li>\n    </ul>\n  </dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsDeleted")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: deletedSnapshots\">\n      <li><span data-bind=\"text: path\"></span>: <span data-bind=\"text: snapshotName\"></span></li>\n    </ul>\n  </dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.creationErrors")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: creationErrors\">\n      <li><span data-bind=\"text: path\"></span>: <span class=\"text-error\" data-bind=\"text: error\"></span></li>\n    </ul>\n  </dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.deletionErrors")), jamonWriter);
    // The HBASE result-details template mirrors the HDFS one but binds tableName where the HDFS
    // one binds path, matching the entries of hbaseResult.
    jamonWriter.write("</dt>\n  <dd>\n    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: deletionErrors\">\n      <li><span data-bind=\"text: path\"></span>: <span class=\"text-error\" data-bind=\"text: error\"></span></li>\n    </ul>\n  </dd>\n</script>\n\n<script id=\"template-hbase-result-details\" type=\"text/html\">\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsCreated")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n      <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: createdSnapshots\">\n          <li><span data-bind=\"text: tableName\"></span>: <span data-bind=\"text: snapshotName\"></span></li>\n      </ul>\n  </dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsDeleted")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n      <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: deletedSnapshots\">\n          <li><span data-bind=\"text: tableName\"></span>: <span data-bind=\"text: snapshotName\"></span></li>\n      </ul>\n  </dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.creationErrors")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n      <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: creationErrors\">\n          <li><span data-bind=\"text: tableName\"></span>: <span class=\"text-error\" data-bind=\"text: error\"></span></li>\n      </ul>\n  </dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.deletionErrors")), jamonWriter);
    // Data row for one HDFS run: the failed class is set when success() is false, and clicking the
    // chevron calls toggleShowDetails on the parent view model, which drives showDetails and so
    // whether the details row is rendered below.
    jamonWriter.write("</dt>\n  <dd>\n      <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: deletionErrors\">\n          <li><span data-bind=\"text: tableName\"></span>: <span class=\"text-error\" data-bind=\"text: error\"></span></li>\n      </ul>\n  </dd>\n</script>\n\n<script id=\"template-history-datarow-HDFS\" type=\"text/html\">\n    <tr class=\"history data-row\" data-bind=\"css: { failed: !success() }, attr: {id: id}\">\n        <td class=\"nowrap\">\n            <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showDetails}, click: $parent.toggleShowDetails\"></i>\n            <span data-bind=\"formattedDate: $data.startTime\"></span>\n        </td>\n        <td class=\"outcome\">\n            <!-- ko if: success -->");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.successful")), jamonWriter);
    jamonWriter.write("<!-- /ko -->\n            <!-- ko ifnot: success -->");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.failed")), jamonWriter);
    // When hdfsResult is missing the row still gets six empty no-data-avail cells, keeping it at
    // eight cells like the heading so later rows stay aligned with their columns.
    jamonWriter.write("<!-- /ko -->\n        </td>\n        <!-- ko with: $data.hdfsResult -->\n            <td class=\"text-right\"><span data-bind=\"text: processedPathCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: unprocessedPathCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: createdSnapshotCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: deletedSnapshotCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: creationErrorCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: deletionErrorCount\"></span></td>\n        <!-- /ko -->\n        <!-- ko ifnot: $data.hdfsResult -->\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n        <!-- /ko -->\n    </tr>\n</script>\n\n<script id=\"template-history-detailsrow-HDFS\" type=\"text/html\">\n    <tr class=\"message-row\">\n        <td colspan=\"");
    // totalCols goes through the same escaping as every other value; a plain digit string passes
    // through unchanged.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalCols), jamonWriter);
    jamonWriter.write("\">\n            ");
    // Called before the with block opens, so the start time, duration and link bindings it writes
    // resolve against the history item itself rather than its hdfsResult.
    __jamon_innerUnit__messageRowCommonDetails(jamonWriter);
    jamonWriter.write("\n\n            <dl class=\"dl-horizontal dl-condensed no-margin\">\n              <!-- ko with: $data.hdfsResult -->\n              <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.pathsProcessed")), jamonWriter);
    jamonWriter.write("</dt>\n              <dd>\n                  <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: processedPaths\">\n                      <li data-bind=\"text: $data\"></li>\n                  </ul>\n              </dd>\n\n              <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.pathsUnprocessed")), jamonWriter);
    // The nested result-details template is rendered only when hdfsResult is present, with that
    // object as its data, so its dt/dd pairs land inside this same dl after the processed and
    // unprocessed path lists.
    jamonWriter.write("</dt>\n              <dd>\n                  <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: unprocessedPaths\">\n                      <li data-bind=\"text: $data\"></li>\n                  </ul>\n              </dd>\n              <!-- /ko -->\n              <!-- ko template: {name: 'template-hdfs-result-details', if: $data.hdfsResult, data: $data.hdfsResult } --><!-- /ko -->\n            </dl>\n        </td>\n    </tr>\n    <tr class=\"message-row\">\n        <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalCols), jamonWriter);
    jamonWriter.write("\">\n            ");
    // The second message row holds only the run's result message, again spanning all eight
    // columns.
    __jamon_innerUnit__messageRowStatusMessage(jamonWriter);
    jamonWriter.write("\n        </td>\n    </tr>\n</script>\n\n<script id=\"template-history-datarow-HBASE\" type=\"text/html\">\n    <tr class=\"history data-row\" data-bind=\"css: { failed: !success() }, attr: {id: id}\">\n        <td class=\"nowrap\">\n            <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showDetails}, click: $parent.toggleShowDetails\"></i>\n            <span data-bind=\"formattedDate: $data.startTime\"></span>\n        </td>\n        <td class=\"outcome\">\n            <!-- ko if: success -->");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.successful")), jamonWriter);
    jamonWriter.write("<!-- /ko -->\n            <!-- ko ifnot: success -->");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.failed")), jamonWriter);
    // The HBASE data row matches the HDFS one with hbaseResult and table counts in place of
    // hdfsResult and path counts; both branches keep the eight-cell rule.
    jamonWriter.write("<!-- /ko -->\n        </td>\n        <!-- ko with: $data.hbaseResult -->\n            <td class=\"text-right\"><span data-bind=\"text: processedTableCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: unprocessedTableCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: createdSnapshotCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: deletedSnapshotCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: creationErrorCount\"></span></td>\n            <td class=\"text-right\"><span data-bind=\"text: deletionErrorCount\"></span></td>\n        <!-- /ko -->\n        <!-- ko ifnot: $data.hbaseResult -->\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n            <td class=\"text-right no-data-avail\"></td>\n        <!-- /ko -->\n    </tr>\n</script>\n\n<script id=\"template-history-detailsrow-HBASE\" type=\"text/html\">\n    <tr class=\"message-row\">\n        <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalCols), jamonWriter);
    jamonWriter.write("\">\n            ");
    __jamon_innerUnit__messageRowCommonDetails(jamonWriter);
    jamonWriter.write("\n            <dl class=\"dl-horizontal dl-condensed no-margin\">\n                <!-- ko with: $data.hbaseResult -->\n                <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.tablesProcessed")), jamonWriter);
    jamonWriter.write("</dt>\n                <dd>\n                    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: processedTables\">\n                        <li data-bind=\"text: $data\"></li>\n                    </ul>\n                </dd>\n\n                <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.tablesUnprocessed")), jamonWriter);
    // As in the HDFS row, the HBASE result-details template is included only when hbaseResult
    // exists, and the status message follows in its own full-width row.
    jamonWriter.write("</dt>\n                <dd>\n                    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: unprocessedTables\">\n                        <li data-bind=\"text: $data\"></li>\n                    </ul>\n                </dd>\n                <!-- /ko -->\n                <!-- ko template: {name: 'template-hbase-result-details', if: $data.hbaseResult, data: $data.hbaseResult } --><!-- /ko -->\n            </dl>\n        </td>\n    </tr>\n    <tr class=\"message-row\">\n        <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalCols), jamonWriter);
    jamonWriter.write("\">\n            ");
    __jamon_innerUnit__messageRowStatusMessage(jamonWriter);
    // Each heading template writes eight th cells in the same order as the data-row cells, so
    // every label sits over its counter; the two counter headings differ only in using path labels
    // or table labels.
    jamonWriter.write("\n        </td>\n    </tr>\n</script>\n\n<script id=\"template-history-heading-columns-HDFS\" type=\"text/html\">\n<th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startTime")), jamonWriter);
    jamonWriter.write("</th>\n<th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.outcome")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.pathsProcessed")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.pathsUnprocessed")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsCreated")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsDeleted")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.creationErrors")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.deletionErrors")), jamonWriter);
    jamonWriter.write("</th>\n</script>\n\n<script id=\"template-history-heading-columns-HBASE\" type=\"text/html\">\n<th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startTime")), jamonWriter);
    jamonWriter.write("</th>\n<th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.outcome")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.tablesProcessed")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.tablesUnprocessed")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsCreated")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.snapshotsDeleted")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.creationErrors")), jamonWriter);
    jamonWriter.write("</th>\n<th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.counter.deletionErrors")), jamonWriter);
    // The table is written after all script templates so every id it names is already in the page.
    // Heading, data and details rows pick templates by prefix plus policy().type(), so any type
    // other than HDFS or HBASE names a template not defined here. The loading overlay class is
    // added only while history is fetching and already has items, so a first load into an empty
    // table shows no overlay. Rows come from history.currentItems, and the cui-pagination
    // component gets the same history object as its paginator.
    jamonWriter.write("</th>\n</script>\n\n<table class=\"snapshot-history-table table table-condensed cui-overlay-container\" data-bind=\"css: { 'cui-loading-overlay': history.fetching() && !history.isEmpty() }\">\n    <thead>\n        <tr data-bind=\"template: 'template-history-heading-columns-' + policy().type()\"></tr>\n    </thead>\n    <tbody data-bind=\"foreach: history.currentItems\">\n        <!-- ko template: {name: 'template-history-datarow-' + $parent.policy().type() } --><!-- /ko -->\n        <!-- ko template: {name: 'template-history-detailsrow-' + $parent.policy().type() , if: showDetails} --><!-- /ko -->\n    </tbody>\n</table>\n<!-- ko component: { name: 'cui-pagination', params: { paginator: history } } --><!-- /ko -->\n\n");
  }
  
  /**
   * Writes the labelled result message for the current history item, or an empty no-data-avail
   * span when resultMessage is missing or falsy; both details templates call it for their second
   * row.
   */
  private void __jamon_innerUnit__messageRowStatusMessage(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<dl class=\"dl-horizontal dl-condensed no-margin\">\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.message")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd>\n  <!-- ko if: $data.resultMessage -->\n  <span class=\"status-message\" data-bind=\"text: $data.resultMessage\"></span>\n  <!-- /ko -->\n  <!-- ko ifnot: $data.resultMessage -->\n  <span class=\"no-data-avail\"></span>\n  <!-- /ko -->\n  </dd>\n</dl>\n");
  }
  
  /**
   * Writes the start time, duration and command-details link shared by both details templates;
   * renderNoFlush calls it at the start of each details row's first cell.
   */
  private void __jamon_innerUnit__messageRowCommonDetails(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<dl class=\"dl-horizontal dl-condensed no-margin\">\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startedAt")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd><span data-bind=\"formattedDate: startTime\"></span></dd>\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.duration")), jamonWriter);
    // duration is called as a function and humanize() is called on what it returns, so each
    // history item must expose duration in that form or the binding fails.
    jamonWriter.write("</dt>\n  <dd><span data-bind=\"text: duration().humanize()\"></span></dd>\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.commandDetails")), jamonWriter);
    // The link target comes from getCommandDetailsUrl on the root view model, given the current
    // history item, and target _blank opens it outside the current page.
    jamonWriter.write("</dt>\n  <dd><a target=\"_blank\" data-bind=\"href: $root.getCommandDetailsUrl($data)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.view")), jamonWriter);
    jamonWriter.write("</a></dd>\n</dl>\n");
  }
}
