/*
 * Renders the server side of the replication page as a Jamon template base class: a stylesheet
 * link, a set of Knockout client-side templates, the schedule list markup, an admin-only schedule
 * dialog and a startup script that passes page options to a client module. The constructor fills
 * defaults for optional template arguments before the parent is built, then copies the service and
 * text settings into final fields read during rendering. Rendering enters through the overridden
 * child_render_4, which calls out to subclasses for the dialog's form body (child_render_5) and
 * for extra client templates (__jamon_innerUnit__templates). The current user's admin status
 * decides which controls and dialogs are written and whether the client runs read-only.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

/**
 * Replication page.
 */
public abstract class ReplicationBaseImpl
    extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements ReplicationBase.Intf
{

  /**
   * Fills in each optional argument the caller left at its default, then lets the parent class do
   * the same for its own optional arguments, and returns the same ImplData object so it can be
   * used inline as the super constructor argument. With no overrides, for example, the path type
   * becomes REPLICATION and both splashTextId and pathTemplate become empty strings. Values the
   * caller set explicitly are never replaced.
   */
  protected static ReplicationBase.ImplData __jamon_setOptionalArguments(final ReplicationBase.ImplData p_implData)
  {
    // The IsNotDefault flag tells an explicitly set value apart from one never supplied, so only
    // untouched arguments get the replication path type.
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.REPLICATION);
    }
    // The splash text id is later passed to I18n.t, so this default decides what that lookup
    // receives when no id was given.
    if (!p_implData.getSplashTextId__IsNotDefault())
    {
      p_implData.setSplashTextId("");
    }
    // pathTemplate ends up inside a JavaScript string in the startup script; without a value it is
    // written as an empty string.
    if (!p_implData.getPathTemplate__IsNotDefault())
    {
      p_implData.setPathTemplate("");
    }
    // The parent's defaults are applied after this class's own, on the same data object, so both
    // levels are filled before any constructor reads them.
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Construction first runs the default-filling step, then the parent constructor, and only after
   * that copies the arguments into this class's final fields.
   */
  public ReplicationBaseImpl(org.jamon.TemplateManager p_templateManager, ReplicationBase.ImplData p_implData)
  {
    // The default-filling call is evaluated as the super argument, which guarantees the parent
    // constructor already sees the completed ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The getters run after the defaults were applied, so these fields hold either caller values
    // or the defaults set above, never unset optional arguments.
    serviceHandler = p_implData.getServiceHandler();
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    splashTextId = p_implData.getSplashTextId();
    pathTemplate = p_implData.getPathTemplate();
  }
  
  /**
   * Stored from the template arguments; the rendering code shown here does not read it.
   */
  private final ServiceHandler serviceHandler;
  /**
   * The service whose cluster name, service name and service type are written into the client
   * startup script; it must be non-null, because rendering calls getCluster and getName on it.
   */
  private final DbService service;
  /**
   * Path type argument, defaulting to REPLICATION when not supplied; it is kept but not read in
   * the rendering shown.
   */
  private final CmfPath.Type selectedPathType;
  /**
   * Translation key for the first paragraph of the empty-state overview shown to admins.
   */
  private final String splashTextId;
  /**
   * Name of the Knockout template the client uses to draw each schedule's source and destination
   * paths; it is written into the options object of the startup script.
   */
  private final String pathTemplate;
  
  /**
   * Subclasses write the body of the schedule form here. It is only invoked inside the admin-only
   * dialog, where the form is bound to the dialog's schedule object, so the fields it writes see
   * that schedule as their Knockout context.
   */
  protected abstract void child_render_5(java.io.Writer jamonWriter)
    throws java.io.IOException;
  
  /**
   * Writes the whole page body in a fixed order: stylesheet, subclass templates, the shared client
   * templates, the schedule list, the admin dialog and finally the script that starts the client
   * module. The client templates must precede the markup that names them, and the startup script
   * comes last so the elements it targets by id already exist.
   */
  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.Css __jamon_css;
    // A fresh Css include unit is built from this template's manager for each render.
    __jamon_css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    __jamon_css.renderNoFlush(jamonWriter, "/static/cms/css/Replication.css");
    jamonWriter.write("\n\n");
    // Hook for subclasses to add their own client templates before the shared ones; the base
    // version writes nothing.
    __jamon_innerUnit__templates(jamonWriter);
    // Static markup is written as raw literals, and every user-visible word between them comes
    // from an I18n lookup. Text nodes are HTML-escaped, so translated labels cannot break the
    // surrounding template markup. In the history row, the alert class applies only when the
    // command did not fail but its HDFS result reports a nonzero count of files that failed to
    // copy.
    jamonWriter.write("\n\n<script id=\"hdfsPathTemplate\" type=\"text/html\">\n  <!-- ko with: $data.hdfsArguments -->\n  <span data-bind=\"text: sourcePath\"></span> > <span data-bind=\"text: destinationPath\"></span>\n  <!-- /ko -->\n</script>\n\n<script id=\"replicationHistoryTemplate\" type=\"text/html\">\n<li data-bind=\"\n    template: 'replicationHistorySummaryTemplate',\n    css:{\n      'dry-run': $root.wasDryRun($data),\n      failed: $root.commandFailed($data),\n      alert: !$root.commandFailed($data) && $data.hdfsResult && hdfsResult.numFilesCopyFailed\n    }\">\n</li>\n</script>\n\n<script id=\"replicationHistoryFocusedTemplate\" type=\"text/html\">\n  <div class=\"command-focused\" data-bind=\"css: { 'dry-run': $root.wasDryRun($data) }\">\n    <div class=\"state-command-details\">\n      <div class=\"return-to-details\" data-bind=\"click: $root.blurCommand\">\n        <i class=\"glyphicon small unshare\"></i>\n      </div>\n      <ul>\n        <li class=\"wrap\" data-bind=\"if: $data.resultMessage\">\n          <label>");
    // The focused command view has several panels (details, failed, tables, listing, not copied);
    // the CSS state classes set on the schedules list decide which panel is visible.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.message")), jamonWriter);
    jamonWriter.write(":</label>\n          <span data-bind=\"html: $data.resultMessage\"></span>\n        </li>\n        <li>\n          <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.startTime")), jamonWriter);
    jamonWriter.write(":</label>\n          <span data-bind=\"formattedDate: startTime\"></span>\n        </li>\n        <li>\n          <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.endTime")), jamonWriter);
    jamonWriter.write(":</label>\n          <span data-bind=\"formattedDate: $data.endTime || ''\"></span>\n        </li>\n        <li>\n          <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.command")), jamonWriter);
    jamonWriter.write(":</label>\n          <a class=\"clickable details-link\" data-bind=\"click: $root.showCommand\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    // The errors row is shown only when the command has error data, and its details link is shown
    // only when the error count is nonzero under Knockout truthiness, so a count of zero hides it.
    jamonWriter.write("</a>\n        </li>\n        <li data-bind=\"visible: $root.commandErrorsAvailable($data), with: $data.hiveResult\">\n          <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.errors")), jamonWriter);
    jamonWriter.write(":</label>\n          <span data-bind=\"text: $data.errorCount\"></span>\n          <span data-bind=\"visible: $data.errorCount, with: $parent\">\n            (<a class=\"clickable details-link\" data-bind=\"click: $root.toggleCommandError\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    jamonWriter.write("</a>)\n          </span>\n        </li>\n        <li data-bind=\"with: $data.hiveResult\">\n          <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.tables")), jamonWriter);
    jamonWriter.write(":</label>\n          <span data-bind=\"text: $data.tableCount\"></span>\n          <span data-bind=\"visible: $data.tableCount, with: $parent\">\n            (<a class=\"clickable details-link\" data-bind=\"click: $root.toggleCommandTables\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    // HDFS counters come from a client helper rather than straight from the command, and the rows
    // inside switch Knockout context to that result; rows that need the command itself step back
    // out with $parent.
    jamonWriter.write("</a>)\n          </span>\n        </li>\n        <!-- ko with: $root.retrieveHdfsResults($data) -->\n          <li>\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesExpected")), jamonWriter);
    // Both dry-run and real counts are written side by side; the state-dry-run and state-run
    // classes together with the dry-run marker on the container decide which of the two appears.
    jamonWriter.write(":</label>\n            <span class=\"state-dry-run\" data-bind=\"text: $data.numFilesDryRun\"></span>\n            <span class=\"state-run\" data-bind=\"text: $data.numFilesExpected\"></span>\n            <span data-bind=\"visible: $root.commandListingAvailable($parent), with: $parent\">\n              (<a class=\"clickable details-link\" data-bind=\"click: $root.toggleCommandListing\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    // The files-not-copied row is computed by a client helper from the whole command, which is why
    // it rebinds to $parent before reading.
    jamonWriter.write("</a>)\n            </span>\n          </li>\n          <li class=\"state-run\" data-bind=\"with: $parent\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.filesNotCopied")), jamonWriter);
    jamonWriter.write(":</label>\n            <span data-bind=\"text: $root.commandFilesNotCopied($data)\"></span>\n            <span data-bind=\"visible: $root.commandStatusAvailable($data)\">\n              (<a class=\"clickable details-link\" data-bind=\"click: $root.toggleCommandNotCopied\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    jamonWriter.write("</a>)\n            </span>\n          </li>\n          <li>\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.bytesExpected")), jamonWriter);
    jamonWriter.write(":</label>\n            <span class=\"state-dry-run\" data-bind=\"formattedBytes: $data.numBytesDryRun\"></span>\n            <span class=\"state-run\" data-bind=\"formattedBytes: $data.numBytesExpected\"></span>\n          </li>\n          <li class=\"state-run\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesDeleted")), jamonWriter);
    jamonWriter.write(":</label>\n            <span data-bind=\"text: $data.numFilesDeleted\"></span>\n          </li>\n          <li class=\"state-run\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesCopied")), jamonWriter);
    jamonWriter.write(":</label>\n            <span data-bind=\"text: $data.numFilesCopied\"></span>\n          </li>\n          <li class=\"state-run\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.bytesCopied")), jamonWriter);
    jamonWriter.write(":</label>\n            <span data-bind=\"formattedBytes: $data.numBytesCopied\"></span>\n          </li>\n          <li class=\"state-run\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesSkipped")), jamonWriter);
    jamonWriter.write(":</label>\n            <span data-bind=\"text: $data.numFilesSkipped\"></span>\n          </li>\n          <li class=\"state-run\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesFailed")), jamonWriter);
    jamonWriter.write(":</label>\n            <span data-bind=\"text: $data.numFilesCopyFailed\"></span>\n          </li>\n          <li data-bind=\"visible: $data.jobDetailsUri\">\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.mrJobDetails")), jamonWriter);
    jamonWriter.write(":</label>\n            <a class=\"details-link\" data-bind=\"attr: { href: $data.jobDetailsUri }\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    // Each detail panel is an infinite-scroll list with a trailing spinner row shown while its
    // next page loads; tables are shown as database:table pairs.
    jamonWriter.write("</a>\n          </li>\n        <!-- /ko -->\n      </ul>\n    </div>\n    <div class=\"state-command-failed\" data-bind=\"if: $data.hdfsResult || $data.hiveResult\">\n      <div class=\"return-to-details\" data-bind=\"click: $root.toggleCommandDetails\">\n        <i class=\"glyphicon small unshare\"></i>\n      </div>\n      <p data-bind=\"foreach: $data.hdfsResult && $root.setupErrorToLines(hdfsResult.setupError)\">\n        <span data-bind=\"text: $data\"></span><br/>\n      </p>\n      <!-- ko template: {if: $data.hiveResult && $root.commandErrorsAvailable($data), name: 'replicationHistoryErrorsPanelTemplate'} --><!-- /ko -->\n    </div>\n    <div class=\"state-command-tables\">\n      <div class=\"return-to-details\" data-bind=\"click: $root.toggleCommandDetails\">\n        <i class=\"glyphicon small unshare\"></i>\n      </div>\n      <!-- ko template: {if: $root.commandTablesAvailable($data), name: 'replicationHistoryTablesPanelTemplate'} --><!-- /ko -->\n    </div>\n    <div class=\"state-command-listing\">\n      <div class=\"return-to-details\" data-bind=\"click: $root.toggleCommandDetails\">\n        <i class=\"glyphicon small unshare\"></i>\n      </div>\n      <!-- ko template: {if: $root.commandListingAvailable($data), name: 'replicationHistoryListingPanelTemplate'} --><!-- /ko -->\n    </div>\n    <div class=\"state-command-not-copied\">\n      <div class=\"return-to-details\" data-bind=\"click: $root.toggleCommandDetails\">\n        <i class=\"glyphicon small unshare\"></i>\n      </div>\n      <!-- ko template: {if: $root.commandStatusAvailable($data), name: 'replicationHistoryNotCopiedPanelTemplate'} --><!-- /ko -->\n    </div>\n  </div>\n</script>\n\n<script id=\"replicationHistoryTablesPanelTemplate\" type=\"text/html\">\n  <ul class=\"path-listing replication-tables\" data-bind=\"infinitescroll: infiniteScrollTables\">\n    <!-- ko foreach: tables -->\n    <li class=\"wrap\">\n      <span data-bind=\"text: database\"></span>:<span data-bind=\"text: tableName\"></span>\n    </li>\n    <!-- /ko -->\n    <li data-bind=\"visible: $data.loadingTables\"><i class=\"IconSpinner16x16\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.loading")), jamonWriter);
    jamonWriter.write("</li>\n  </ul>\n</script>\n\n<script id=\"replicationHistoryErrorsPanelTemplate\" type=\"text/html\">\n  <ul class=\"path-listing replication-errors\" data-bind=\"infinitescroll: infiniteScrollErrors\">\n    <!-- ko foreach: errors -->\n    <li>\n      <span data-bind=\"text: database\"></span>\n      <!-- ko if: $data.tableName -->\n      :<span class=\"error-table-name\" data-bind=\"text: $data.tableName\"></span>\n      <!-- /ko -->\n      <span data-bind=\"text: error\"></span>\n    </li>\n    <!-- /ko -->\n    <li data-bind=\"visible: $data.loadingErrors\"><i class=\"IconSpinner16x16\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.loading")), jamonWriter);
    // Listing entries show their byte length only when the entry type is FILE, so directories show
    // a path alone.
    jamonWriter.write("</li>\n  </ul>\n</script>\n\n<script id=\"replicationHistoryListingPanelTemplate\" type=\"text/html\">\n      <ul class=\"path-listing replication-listing\" data-bind=\"infinitescroll: infiniteScrollListing\">\n        <!-- ko foreach: listing -->\n        <li class=\"wrap\" data-bind=\"attr: {title: sourcePath}\">\n          <span data-bind=\"text: sourcePath\"></span> <span data-bind=\"if: type === 'FILE'\">\n            (<span data-bind=\"formattedBytes: length\"></span>)\n          </span>\n        </li>\n        <!-- /ko -->\n        <li data-bind=\"visible: $data.loadingListing\"><i class=\"IconSpinner16x16\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.loading")), jamonWriter);
    // Not-copied entries carry their message as a hover title, with status and path as visible
    // text.
    jamonWriter.write("</li>\n      </ul>\n</script>\n\n<script id=\"replicationHistoryNotCopiedPanelTemplate\" type=\"text/html\">\n      <ul class=\"path-listing replication-not-copied\" data-bind=\"infinitescroll: infiniteScrollNotCopied\">\n        <!-- ko foreach: notCopied -->\n        <li class=\"wrap\" data-bind=\"attr: {title: message}\">\n          <span class=\"file-status\" data-bind=\"text: status\"></span><span data-bind=\"text: path\"></span>\n        </li>\n        <!-- /ko -->\n        <li data-bind=\"visible: $data.loadingNotCopied\"><i class=\"IconSpinner16x16\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.loading")), jamonWriter);
    // The summary line always shows the start time; failed and successful captions are mutually
    // exclusive because both test commandFailed, and the success caption also needs the command to
    // be inactive, so a running command shows neither, only its formatted live status.
    jamonWriter.write("</li>\n      </ul>\n</script>\n\n<script id=\"replicationHistorySummaryTemplate\" type=\"text/html\">\n  <div class=\"wrap state-command-summary\" data-bind=\"click: $root.toggleCommandDetails\">\n    <span class=\"date-time\" data-bind=\"formattedDate: startTime\"></span>\n    <span data-bind=\"visible: active, html: $root.formatDisplayStatus($data)\"></span>\n    <span class=\"status-message\" data-bind=\"visible: $root.commandFailed($data)\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.failed")), jamonWriter);
    jamonWriter.write("\n      <span class=\"state-dry-run\">(");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.dryRun")), jamonWriter);
    jamonWriter.write(")</span>\n    </span>\n    <span class=\"status-message\" data-bind=\"visible: !$data.active && !$root.commandFailed($data)\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.successful")), jamonWriter);
    jamonWriter.write("\n      <span class=\"state-dry-run\">(");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.dryRun")), jamonWriter);
    jamonWriter.write(")</span>\n    </span>\n    <span data-bind=\"with: $data.hiveResult\">\n        <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.tables")), jamonWriter);
    jamonWriter.write(":</label>\n        <span class=\"counter-value\" data-bind=\"text: $data.tableCount\"></span>\n    </span>\n    <!-- ko with: $root.retrieveHdfsResults($data) -->\n      <span>\n        <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesExpected")), jamonWriter);
    jamonWriter.write(":</label>\n        <span class=\"state-dry-run counter-value\">\n          <span data-bind=\"text: $data.numFilesDryRun\"></span>\n          (<span data-bind=\"formattedBytes: $data.numBytesDryRun\"></span>)\n        </span>\n        <span class=\"state-run counter-value\">\n          <span data-bind=\"text: $data.numFilesExpected\"></span>\n          (<span data-bind=\"formattedBytes: $data.numBytesExpected\"></span>)\n        </span>\n      </span>\n      <span class=\"state-run\">\n        <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesCopied")), jamonWriter);
    jamonWriter.write(":</label>\n        <span class=\"counter-value\">\n          <span class=\"append-right\" data-bind=\"text: $data.numFilesCopied\"></span>\n          (<span data-bind=\"formattedBytes: $data.numBytesCopied\"></span>)\n        </span>\n      </span>\n      <span class=\"state-run\">\n        <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesFailed")), jamonWriter);
    jamonWriter.write(":</label>\n        <span class=\"counter-value\" data-bind=\"text: $data.numFilesCopyFailed\"></span>\n      </span>\n      <span class=\"state-run\">\n        <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesDeleted")), jamonWriter);
    jamonWriter.write(":</label>\n        <span class=\"counter-value\" data-bind=\"text: $data.numFilesDeleted\"></span>\n      </span>\n      <span class=\"state-run\">\n        <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.counter.filesSkipped")), jamonWriter);
    // Extra options for the schedule form; every field is bound to the schedule's hdfsArguments,
    // so these values travel with the HDFS part of a schedule.
    jamonWriter.write(":</label>\n        <span class=\"counter-value\" data-bind=\"text: $data.numFilesSkipped\"></span>\n      </span>\n    <!-- /ko -->\n  </div>\n</script>\n\n<script id=\"replicationMoreOptionsTemplate\" type=\"text/html\">\n  <div class=\"control-group\">\n    <label for=\"mapreduce\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mapreduceService")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select id=\"mapreduce\" name=\"mapreduce\" class=\"input-medium\"\n        data-bind=\"options: $root.mapreduceServices, optionsText: 'name', optionsValue: 'name', value: hdfsArguments.mapreduceServiceName\"></select>\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"schedulerPoolName\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.schedulerPool")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"schedulerPoolName\" name=\"schedulerPoolName\" class=\"input-medium\" type=\"text\"\n        data-bind=\"value: hdfsArguments.schedulerPoolName\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.schedulerPoolNamePlaceholder")), jamonWriter);
    jamonWriter.write("\"/>\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"runAs\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.runAs")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"runAs\" name=\"runAs\" class=\"input-medium\" type=\"text\"\n        data-bind=\"value: hdfsArguments.userName\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.runAsPlaceholder")), jamonWriter);
    jamonWriter.write("\"/>\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"logPath\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.logPath")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"logPath\" name=\"logPath\" class=\"input-medium\" type=\"text\"\n        data-bind=\"value: hdfsArguments.logPath\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.logPathPlaceholder")), jamonWriter);
    jamonWriter.write("\"/>\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"numMaps\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.maxMapreduceSlots")), jamonWriter);
    // The number inputs only set min to zero in the browser; they carry no other bound, and the
    // help text supplies the meaning of an empty or default value.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"numMaps\" name=\"numMaps\" type=\"number\" class=\"input-mini\" min=\"0\"\n        data-bind=\"value: hdfsArguments.numMaps\" />\n      <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.defaultNumMaps")), jamonWriter);
    jamonWriter.write("</span>\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"maxBandwidth\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.maximumBandwidth")), jamonWriter);
    // Bandwidth is entered per mapper, and the following hint marks zero as unlimited.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"maxBandwidth\" name=\"maxBandwidth\" type=\"number\" class=\"input-mini\" min=\"0\" data-bind=\"value: hdfsArguments.bandwidthPerMap\" />\n      <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.megabytesPerMapperPerSecond")), jamonWriter);
    jamonWriter.write("</span>\n      <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.enterZeroForUnlimited")), jamonWriter);
    jamonWriter.write("</span>\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"abortOnError\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.abortOnError")), jamonWriter);
    // The tooltip sits in an attribute value, so it is written with strict HTML escaping rather
    // than the plain escaping used for text nodes.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"abortOnError\" name=\"abortOnError\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.abortOnError\" />\n    </div>\n  </div>\n  <div class=\"control-group\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.skipChecksumChecks.tooltip")), jamonWriter);
    jamonWriter.write("\">\n    <label for=\"skipChecksumChecks\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.skipChecksumChecks")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"skipChecksumChecks\" name=\"skipChecksumChecks\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.skipChecksumChecks\" />\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label for=\"removeMissingFiles\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.removeMissing")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input id=\"removeMissingFiles\" name=\"removeMissingFiles\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.removeMissingFiles\" />\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    // The three preserve options are separate checkboxes under one label, each bound to its own
    // flag in hdfsArguments.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.preserve")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <label for=\"preserveBlockSize\" class=\"checkbox\">\n        <input id=\"preserveBlockSize\" name=\"preserveBlockSize\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preserveBlockSize\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.blockSize")), jamonWriter);
    jamonWriter.write("\n      </label>\n      <label for=\"preserveReplicationCount\" class=\"checkbox\">\n        <input id=\"preserveReplicationCount\" name=\"preserveReplicationCount\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preserveReplicationCount\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.replicaCount")), jamonWriter);
    jamonWriter.write("\n      </label>\n      <label for=\"preservePermissions\" class=\"checkbox\">\n        <input id=\"preservePermissions\" name=\"preservePermissions\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preservePermissions\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.permissions")), jamonWriter);
    // Alert checkboxes bind directly to the schedule rather than to hdfsArguments, so they apply
    // to the schedule itself.
    jamonWriter.write("\n      </label>\n    </div>\n  </div>\n</script>\n\n<script id=\"replicationAlertConfigTemplate\" type=\"text/html\">\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.alerts")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <label for=\"alertOnFail\" class=\"checkbox\">\n        <input id=\"alertOnFail\" name=\"alertOnFail\" type=\"checkbox\" data-bind=\"checked: alertOnFail\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.onFailure")), jamonWriter);
    jamonWriter.write("\n      </label>\n      <label for=\"alertOnStart\" class=\"checkbox\">\n        <input id=\"alertOnStart\" name=\"alertOnStart\" type=\"checkbox\" data-bind=\"checked: alertOnStart\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.onStart")), jamonWriter);
    jamonWriter.write("\n      </label>\n      <label for=\"alertOnSuccess\" class=\"checkbox\">\n        <input id=\"alertOnSuccess\" name=\"alertOnSuccess\" type=\"checkbox\" data-bind=\"checked: alertOnSuccess\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.onSuccess")), jamonWriter);
    jamonWriter.write("\n      </label>\n      <label for=\"alertOnAbort\" class=\"checkbox\">\n        <input id=\"alertOnAbort\" name=\"alertOnAbort\" type=\"checkbox\" data-bind=\"checked: alertOnAbort\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.onAbort")), jamonWriter);
    // The page heading with its action buttons is shown only when content has loaded and at least
    // one schedule exists, while the overview below needs the opposite, so at most one of the two
    // is visible. Both start hidden with display none so they stay invisible until Knockout
    // applies its bindings.
    jamonWriter.write("\n      </label>\n    </div>\n  </div>\n</script>\n\n<div id=\"replication\" class=\"primary\">\n  <h2 data-bind=\"visible: contentLoaded() && replicationSchedules().length\" style=\"display: none\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication")), jamonWriter);
    jamonWriter.write("\n    ");
    // Only admins get the add source and create replication buttons; everyone else sees a bare
    // heading.
    if (CurrentUser.isAdmin()) {
      jamonWriter.write("\n    <div class=\"controls pull-right\">\n      <a href=\"");
      // The peers link is placed inside an href attribute, hence strict HTML escaping.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.getPeersLink()), jamonWriter);
      jamonWriter.write("\" class=\"btn\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.addSource")), jamonWriter);
      jamonWriter.write("</a>\n      <a href=\"#scheduleReplicationDialog\" data-toggle=\"modal\" class=\"btn\">\n        <i class=\"icon-calendar\"></i> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.createReplication")), jamonWriter);
      jamonWriter.write("\n      </a>\n    </div>\n    ");
    }
    // The delete confirmation modal is always written, but its only trigger sits in the admin-only
    // actions menu.
    jamonWriter.write("\n  </h2>\n\n  <div id=\"deleteWarningModal\" class=\"modal hide\" data-backdrop=\"static\" data-keyboard=\"false\">\n    <div class=\"modal-header\">\n      <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-hidden=\"true\">&times;</button>\n      <h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.deleteReplicationSchedule")), jamonWriter);
    jamonWriter.write("</h3>\n    </div>\n    <div class=\"modal-body\">\n      <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.deleteScheduleWarning")), jamonWriter);
    jamonWriter.write("</p>\n    </div>\n    <div class=\"modal-footer\">\n      <a href=\"#\" class=\"btn btn-danger\" data-bind=\"click: deleteSchedule\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</a>\n      <a href=\"#\" class=\"btn\" data-dismiss=\"modal\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</a>\n    </div>\n  </div>\n\n  <div id=\"replicationOverview\" data-bind=\"visible: contentLoaded() && !replicationSchedules().length\"\n     style=\"display: none\">\n    <h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication")), jamonWriter);
    jamonWriter.write("</h2>\n    ");
    // Admins get onboarding text and a list of sources that open the schedule dialog preselected;
    // non-admins get one description heading instead.
    if (CurrentUser.isAdmin()) {
      jamonWriter.write("\n    <p>");
      // The splash text and the two following messages use no escaping, so any markup in those
      // translations renders as HTML. With the default empty splashTextId, this paragraph holds
      // whatever I18n.t returns for an empty key.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(splashTextId)), jamonWriter);
      jamonWriter.write("</p>\n    <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.replication.addPeer.description")), jamonWriter);
      jamonWriter.write("</p>\n    <p><strong>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.licenseNotice")), jamonWriter);
      jamonWriter.write(":</strong> ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.replication.license.notice")), jamonWriter);
      jamonWriter.write("</p>\n    <p>\n      <a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.getPeersLink()), jamonWriter);
      jamonWriter.write("\" data-bind=\"visible: !replicationSchedules().length\" style=\"display: none;\">\n        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.addSource")), jamonWriter);
      jamonWriter.write("\n      </a>\n    </p>\n    <h4>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.splash.peerListHeader")), jamonWriter);
      // Each source link opens the schedule dialog and also calls selectSource, so the dialog
      // opens with that source chosen.
      jamonWriter.write("</h4>\n    <ul data-bind=\"foreach: sources\">\n      <li><a data-toggle=\"modal\" href=\"#scheduleReplicationDialog\" data-bind=\"text: displayName, click: $root.selectSource\"></a></li>\n    </ul>\n    ");
    } else {
      jamonWriter.write("\n    <h3>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.replication.nonAdminDescription")), jamonWriter);
      jamonWriter.write("</h3>\n    ");
    }
    // Each replicationSchedules item is a pair: element 0 is the group heading and element 1 the
    // list of schedules under it. The list's css binding turns the client's focusedCommandState
    // into one of five command state classes, which select the panel shown in the focused view. On
    // each schedule, failed applies when the schedule is invalid or its last run failed, disabled
    // when paused, scheduled when not paused with a next run, and expired when not paused with an
    // interval but no next run.
    jamonWriter.write("\n  </div>\n  <!-- ko foreach: replicationSchedules -->\n  <div class=\"replication-source\" data-bind=\"visible: $root.contentLoaded()\" style=\"display: none;\">\n    <h3 data-bind=\"text: $data[0]\"></h3>\n    <ul class=\"replication-schedules\" data-bind=\"\n        foreach: $data[1],\n        css: {\n          'command-details': $root.focusedCommandState() === $root.commandState.details,\n          'command-listing': $root.focusedCommandState() === $root.commandState.listing,\n          'command-not-copied': $root.focusedCommandState() === $root.commandState.notCopied,\n          'command-failed': $root.focusedCommandState() === $root.commandState.failed,\n          'command-tables': $root.focusedCommandState() === $root.commandState.tables\n        }\" class=\"primary\">\n      <li data-bind=\"\n          css: {\n            'failed': invalid() || ($data.lastRun && $root.commandFailed($data.lastRun())),\n            disabled: paused(),\n            scheduled: !paused() && nextRun(),\n            expired: !paused() && interval() && !nextRun(),\n            active: lastRun() && lastRun().active,\n            'expanded': $data.id() === $root.expandedSchedule()\n          }\">\n        <div class=\"summary\">\n          <div class=\"replica\">\n            <div class=\"btn-group align-middle pull-right\">\n              <a class=\"btn dropdown-toggle pull-right\" data-toggle=\"dropdown\" href=\"#\">\n                <i class=\"icon-list-alt\"></i>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.actions")), jamonWriter);
    jamonWriter.write("\n                <span class=\"caret\"></span>\n              </a>\n              <ul class=\"replicationActions dropdown-menu\">\n              ");
    // The Actions button is written for every user, but its menu items are admin-only, so
    // non-admins get an empty dropdown.
    if (CurrentUser.isAdmin()) {
      jamonWriter.write("\n                <li>\n                  <a href=\"#\" data-bind=\"visible: $root.sourcesLoaded() && !invalid(), click: $root.editSchedule\">\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.editConfiguration")), jamonWriter);
      jamonWriter.write("\n                  </a>\n                </li>\n                <li><a href=\"#\" data-bind=\"click: $root.dryRunReplication\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.dryRun")), jamonWriter);
      jamonWriter.write("</a></li>\n                <li><a href=\"#\" data-bind=\"click: $root.runReplication\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.runNow")), jamonWriter);
      // The enable/disable entry appears only when the schedule is paused or has a next run; both
      // links are written and paused() picks which is visible, while the click on the list item
      // calls toggleSchedule.
      jamonWriter.write("</a></li>\n                <li data-bind=\"visible: $data.paused() || $data.nextRun(), click: $root.toggleSchedule\">\n                  <a href=\"#\" data-bind=\"visible: $data.paused()\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enable")), jamonWriter);
      jamonWriter.write("</a>\n                  <a href=\"#\" data-bind=\"visible: !$data.paused()\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.disable")), jamonWriter);
      jamonWriter.write("</a>\n                </li>\n                <li><a href=\"#\" data-bind=\"click: $root.initDeleteSchedule\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
      jamonWriter.write("</a></li>\n              ");
    }
    // Clicking anywhere on the target area toggles the history; the four icons are always written
    // and the state classes set on the list item decide which one shows.
    jamonWriter.write("\n              </ul>\n            </div>\n            <div class=\"target\" data-bind=\"click: $root.toggleHistory\">\n              <i class=\"IconError24x24 align-middle state-failed\"></i>\n              <i class=\"glyphicon calendar align-middle state-scheduled\"></i>\n              <i class=\"IconStopped24x24 align-middle state-disabled\"></i>\n              <i class=\"IconSpinner24x24 align-middle state-active\"></i>\n              <header class=\"wrap\">\n                <span class=\"status-paths\" data-bind=\"template: {name: $root.pathTemplate}\">\n                </span>\n                <span class=\"message\" data-bind=\"html: $root.formatScheduleStatus($data)\"></span>\n              </header>\n              <section class=\"status wrap\">\n                <span data-bind=\"visible: lastSuccess, with: lastSuccess\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.lastSuccess")), jamonWriter);
    jamonWriter.write("\n                  <span data-bind=\"formattedDate: $data.endTime || ''\"></span>\n                  <span data-bind=\"visible: $data.hdfsResult && hdfsResult.dryRun\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.dryRunCaption")), jamonWriter);
    jamonWriter.write("</span>\n                </span>\n                <span data-bind=\"visible: nextRun\">\n                  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.nextRun")), jamonWriter);
    // While a command is focused, only the schedule whose id matches expandedSchedule renders the
    // focused view, and the plain history list is hidden for every schedule. The no-history
    // message depends only on an empty history, not on focus.
    jamonWriter.write("\n                  <span data-bind=\"formattedDate: nextRun\"></span>\n                </span>\n              </section>\n            </div>\n          </div>\n        </div>\n\n        <!-- ko template: {name: 'replicationHistoryFocusedTemplate', if: $root.focusedCommand() && $data.id() === $root.expandedSchedule(), data: $root.focusedCommand} --><!-- /ko -->\n        <ul class=\"replication-history\" data-bind=\"visible: !$root.focusedCommand() && $data.history.length,\n            template: {name: 'replicationHistoryTemplate', foreach: $data.history}\">\n        </ul>\n        <div class=\"replication-history\" data-bind=\"visible: !$data.history.length\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.noHistoryAvailable")), jamonWriter);
    jamonWriter.write("\n        </div>\n      </li>\n    </ul>\n  </div>\n  <!-- /ko -->\n</div>\n\n");
    // The schedule dialog exists only for admins, so child_render_5 is never called when rendering
    // for a non-admin.
    if (CurrentUser.isAdmin()) {
      jamonWriter.write("\n<div id=\"scheduleReplicationDialog\" class=\"modal hide\" data-backdrop=\"static\" data-keyboard=\"false\">\n  <div class=\"modal-header\">\n    <span class=\"close\" data-dismiss=\"modal\" aria-hidden=\"true\">&times;</span>\n    <h3 class=\"state-add\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.createReplication")), jamonWriter);
      jamonWriter.write("</h3>\n    <h3 class=\"state-update\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.editReplicationSchedule")), jamonWriter);
      // The body renders only while the dialog has a schedule object, and pressing a key inside it
      // goes to keypressSubmit; the form then rebinds to that schedule for the subclass fields.
      jamonWriter.write("</h3>\n  </div>\n  <div class=\"modal-body\" data-bind=\"if: schedule, event: {keypress: keypressSubmit}\">\n    <div class=\"alert alert-error\" data-bind=\"visible: alert, text: alert\"></div>\n    <form id=\"addReplicationForm\" class=\"form-horizontal\" data-bind=\"with: schedule\">\n      ");
      // Subclass form fields are written between the form's opening and closing tags, so they
      // become children of the form bound to the schedule.
      child_render_5(jamonWriter);
      jamonWriter.write("\n    </form>\n  </div>\n  <div class=\"modal-footer\">\n    <a id=\"saveSchedule\" class=\"btn btn-primary\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.saveSchedule")), jamonWriter);
      jamonWriter.write("</a>\n    <a id=\"closeScheduleReplication\" class=\"btn\" data-dismiss=\"modal\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
      jamonWriter.write("</a>\n  </div>\n</div>\n");
    }
    jamonWriter.write("\n\n");
    // Builds a service reference from the cluster and service names, passing null as the cluster
    // name when the service has no cluster.
    com.wellerix.api.model.ApiServiceRef serviceRef;
    serviceRef = new com.wellerix.api.model.ApiServiceRef(
    service.getCluster() == null ? null : service.getCluster().getName(),
    service.getName());
    // The startup script loads the client page module and, once the DOM is ready, builds the
    // service API path from the cluster and service names; for a cluster c1 and service s1 this
    // gives '/api/v4/clusters/c1/services/s1/'.
    jamonWriter.write("<script type=\"text/javascript\">\nrequire(['cloudera/cmf/page/Replication'], function(Replication) {\n  $(function() {\n    var serviceUri = '/api/v4/clusters/");
    // Both names sit inside a JavaScript string literal, so they use JavaScript escaping rather
    // than HTML escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(serviceRef.getClusterName()), jamonWriter);
    jamonWriter.write("/services/");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(serviceRef.getServiceName()), jamonWriter);
    // historyUri is plain JavaScript concatenation on the client; its {scheduleId} and {commandId}
    // stay as literal brace placeholders in the string. The ids in options point at elements
    // written earlier in this method, and listingLimit is passed through as the number 50.
    jamonWriter.write("/',\n        historyUri = serviceUri + 'replications/{scheduleId}/history/{commandId}/',\n        options = {\n          container: '#replication',\n          historyContainer: '#replicationHistory',\n          dialog: '#scheduleReplicationDialog',\n          listingLimit: 50,\n          pathTemplate: '");
    // Written inside single quotes in the options object, so JavaScript escaping keeps the value
    // inside that literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(pathTemplate), jamonWriter);
    jamonWriter.write("',\n          serviceType: '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getServiceType()), jamonWriter);
    jamonWriter.write("',\n          serviceUri: serviceUri,\n          serviceRef: ");
    // The service reference is written as JSON with no escaping so that it becomes an object
    // literal in the options, not a string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil.valueAsString(serviceRef, true)), jamonWriter);
    jamonWriter.write(",\n          commandDetailsUri: '");
    // Asks CmfPath.Command for a command URL template built with the word details; the result goes
    // into a single-quoted JavaScript string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Command.buildGetUrlTemplate("details")), jamonWriter);
    jamonWriter.write("',\n          replicationListingUri: '");
    // Only the {log} placeholder is substituted on the server: this yields
    // '/cmf/replication/{commandId}/logs/LISTING?offset={offset}&limit={limit}', leaving the
    // command id, offset and limit as brace placeholders in the emitted string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"
        + "replication/{commandId}/logs/{log}".replace("{log}", "LISTING") + "?offset={offset}&limit={limit}"), jamonWriter);
    jamonWriter.write("',\n          replicationStatusUri: '");
    // Same construction as the listing URL with STATUS as the log name, giving
    // '/cmf/replication/{commandId}/logs/STATUS?offset={offset}&limit={limit}'.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"
        + "replication/{commandId}/logs/{log}".replace("{log}", "STATUS") + "?offset={offset}&limit={limit}"), jamonWriter);
    // The Hive errors and tables URLs extend historyUri on the client, so they carry its
    // scheduleId and commandId placeholders in addition to offset and limit.
    jamonWriter.write("',\n          replicationErrorsUri: historyUri + 'hiveErrors?offset={offset}&limit={limit}',\n          replicationTablesUri: historyUri + 'hiveTables?offset={offset}&limit={limit}',\n          readOnly: ");
    // The negated admin flag is written unquoted, producing the JavaScript literal true for
    // non-admins and false for admins.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(!CurrentUser.isAdmin()), jamonWriter);
    jamonWriter.write("\n        },\n        replication = new Replication(options);\n  });\n});\n</script>\n");
  }
  
  /**
   * Empty default for the extra client templates written right after the stylesheet; subclasses
   * override it to add theirs before the shared ones.
   */
  protected void __jamon_innerUnit__templates(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
}
