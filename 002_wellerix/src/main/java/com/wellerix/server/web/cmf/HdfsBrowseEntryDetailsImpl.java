/*
 * Writes the HTML for one HDFS browse entry's details panel. The panel has a heading with an
 * admin-only snapshot menu, a metadata table, an optional quota section, a snapshots section, and
 * an optional reports and watched-directory section. The constructor copies the three arguments
 * out of the proxy's ImplData into final fields, and renderNoFlush reads only those fields. On the
 * server, only the choice of which blocks to emit is made here, from the user's admin authority on
 * the service, hasHeadlamp, and whether watchedDirsJson is null. Inside the blocks, Knockout
 * data-bind expressions against the client view model drive what is shown.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.HdfsCannedQueryReportSpec;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.reports.ReportsController;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class HdfsBrowseEntryDetailsImpl extends AbstractTemplateImpl
implements HdfsBrowseEntryDetails.Intf
{
  /**
   * These are set once per instance from ImplData, so each set of arguments needs a new
   * implementation.
   */
  final private DbService service;
  final private String watchedDirsJson;
  final private boolean hasHeadlamp;
    
  /**
   * There are no optional arguments to fill in, so the ImplData is returned unchanged.
   */
  protected static HdfsBrowseEntryDetails.ImplData __jamon_setOptionalArguments(HdfsBrowseEntryDetails.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HdfsBrowseEntryDetailsImpl(
    TemplateManager p_templateManager,
    HdfsBrowseEntryDetails.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.watchedDirsJson = p_implData.getWatchedDirsJson();
    this.hasHeadlamp = p_implData.getHasHeadlamp();
  }

  
  /**
   * Streams the markup in document order straight to the Writer. Every localized label goes
   * through I18n.t and is HTML-escaped before it is written, so markup characters in a label
   * appear as text.
   */
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Evaluated once per render and reused for the snapshot menu, the quota edit button, the
    // enable and take snapshot buttons, and the watch-directory checkbox state. A user without
    // ROLE_ADMIN on this service gets none of the admin-only controls in the markup at all, not
    // just hidden ones.
    boolean hasAdminAuthority =
                  CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
    jamonWriter.write("<h2 class=\"cui-flex-align-center\">\n  <i class=\"fa\" data-bind=\"css: { 'fa-folder-open': data.dir, 'fa-file': !data.dir }\"></i>\n  <span class=\"path\" data-bind=\"text: data.absolutePath\"></span>\n  ");
    // The menu is emitted only for admins and shown in the browser only when snapshotsSupported is
    // true. Each item's visibility then depends on whether the current path is snapshottable,
    // whether a snapshottable root exists, and whether the entry is a directory.
    if (hasAdminAuthority) {
    jamonWriter.write("\n    <div class=\"btn-group\" data-bind=\"if: snapshotsSupported\">\n      <a href=\"#\" class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\">\n        <b class=\"caret\"></b>\n      </a>\n      <ul class=\"dropdown-menu pull-right\">\n        <li data-bind=\"visible: $parent.isCurrentPathSnapshottable() && snapshotsLoaded()\">\n          <a href=\"#\" data-bind=\"click: openDisableSnapshotDialog\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.disableSnapshots") ), jamonWriter);
    jamonWriter.write("\n          </a>\n        </li>\n        <li data-bind=\"visible: !$parent.isCurrentPathSnapshottable() && !$parent.snapshottableRoot() && data.dir\">\n          <a href=\"#\" data-bind=\"click: openEnableSnapshotDialog\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enableSnapshots") ), jamonWriter);
    // This disabled copy of the enable item appears for files, or for a directory that is not
    // itself snapshottable while a snapshottable root exists. It has no click binding, so it shows
    // the option without letting it run.
    jamonWriter.write("\n          </a>\n        </li>\n        <li class=\"disabled\" data-bind=\"visible: !data.dir || (!$parent.isCurrentPathSnapshottable() && $parent.snapshottableRoot())\">\n          <a tabindex=\"-1\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enableSnapshots") ), jamonWriter);
    jamonWriter.write("\n          </a>\n        </li>\n        <li data-bind=\"visible: $parent.isCurrentPathSnapshottable()\">\n          <a href=\"#\" data-bind=\"click: openTakeSnapshotDialog\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.takeSnapshot") ), jamonWriter);
    // Restore actions appear only after snapshots have loaded and at least one exists; the
    // data.dir bindings pick the directory or the file wording.
    jamonWriter.write("</a>\n        </li>\n        <!-- ko if: snapshotsLoaded() && snapshots().length -->\n          <li class=\"divider\"></li>\n          <li>\n            <a href=\"#\" data-bind=\"click: openRestoreSnapshotDialog\">\n              <span data-bind=\"visible: data.dir\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreDirectory") ), jamonWriter);
    jamonWriter.write("</span>\n              <span data-bind=\"visible: !data.dir\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreFile") ), jamonWriter);
    jamonWriter.write("</span>\n            </a>\n          </li>\n          <li>\n            <a href=\"#\" data-bind=\"click: openRestoreAsSnapshotDialog\">\n              <span data-bind=\"visible: data.dir\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreDirectoryAs") ), jamonWriter);
    jamonWriter.write("</span>\n              <span data-bind=\"visible: !data.dir\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreFileAs") ), jamonWriter);
    jamonWriter.write("</span>\n            </a>\n          </li>\n        <!-- /ko -->\n      </ul>\n    </div>\n  ");
    }
    // The details table is always emitted; rows bound to !data.dir, such as size, block size and
    // replication, are hidden for directories.
    jamonWriter.write("\n</h2>\n\n<table class=\"table\">\n  <tbody>\n    <tr data-bind=\"visible: data.parent\">\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.parent") ), jamonWriter);
    jamonWriter.write("</td>\n      <td class=\"field-value path\" data-bind=\"text: data.parent\"></td>\n    </tr>\n    <tr data-bind=\"visible: !data.dir\">\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.size") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"formattedBytes: data.length\"></p>\n    </tr>\n    <tr data-bind=\"visible: !data.dir\">\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.blockSize") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"formattedBytes: data.blockSize\"></p>\n    </tr>\n    <tr data-bind=\"visible: !data.dir\">\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.replication") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"text: data.replication\"></p>\n    </tr>\n    <tr>\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.owner") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"text: data.owner\"></p>\n    </tr>\n    <tr>\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.group") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"text: data.group\"></p>\n    </tr>\n    <tr>\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.mode") ), jamonWriter);
    // This row uses if rather than visible, so for directories the access-time cell is removed
    // from the DOM instead of hidden.
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"text: formattedPermission\"></p>\n    </tr>\n    <tr data-bind=\"if: !data.dir\">\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.atime") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"formattedDate: data.accessTime\"></p>\n    </tr>\n    <tr>\n      <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.mtime") ), jamonWriter);
    jamonWriter.write("</label>\n      <td class=\"field-value\" data-bind=\"formattedDate: data.modificationTime\"></p>\n    </tr>\n  </tbody>\n</table>\n\n");
    // The quota section exists only when hasHeadlamp is true, and its visible binding shows it
    // only for directories. The with: quota binding makes disk and filecount resolve against the
    // quota object.
    if (hasHeadlamp) {
    jamonWriter.write("\n<section class=\"quota-management\" data-bind=\"visible: data.dir, with: quota\">\n  <h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.quotaManagement") ), jamonWriter);
    // The table appears only when disk or filecount is truthy, and each row appears only for its
    // own value.
    jamonWriter.write("</h3>\n  <!-- ko if: disk || filecount -->\n  <table class=\"table\">\n    <tbody>\n      <!-- ko if: disk -->\n      <tr>\n        <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.quota.disk") ), jamonWriter);
    // These cells bind disk and filecount through safeHTML rather than text, unlike the metadata
    // rows above.
    jamonWriter.write("</td>\n        <td class=\"field-value quota-bar\" data-bind=\"safeHTML: disk\"></td>\n      </tr>\n      <!-- /ko -->\n      <!-- ko if: filecount -->\n      <tr>\n        <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileSearch.quota.filecount") ), jamonWriter);
    jamonWriter.write("</td>\n        <td class=\"field-value quota-bar\" data-bind=\"safeHTML: filecount\"></td>\n      </tr>\n      <!-- /ko -->\n    </tbody>\n  </table>\n  <!-- /ko -->\n  ");
    // This button needs both hasHeadlamp and admin authority, and it is enabled only while
    // fileSearchResultData is truthy.
    if (hasAdminAuthority) {
    jamonWriter.write("\n  <p>\n    <button class=\"btn btn-default\" data-bind=\"enable: fileSearchResultData, click: $root.editQuota\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.editQuota") ), jamonWriter);
    jamonWriter.write("</button>\n  </p>\n  ");
    }
    jamonWriter.write("\n</section>\n");
    }
    // The snapshots section is emitted for every user and shown only when snapshotsSupported is
    // true.
    jamonWriter.write("\n\n<section id=\"snapshots\" data-bind=\"if: snapshotsSupported\">\n\n  <div>\n    <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots") ), jamonWriter);
    jamonWriter.write("</strong>\n    <span data-bind=\"spinner: { spin: !snapshotsLoaded() }\"></span>\n    <a href=\"#\" data-bind=\"click: showAllSnapshots, visible: sortedSnapshots().length && $parent.isCurrentPathSnapshottable()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.showAll") ), jamonWriter);
    // The inner content waits until there is no error, snapshots are loaded and the snapshottable
    // root is loaded. The three message blocks are mutually exclusive: this one shows when the
    // path is not snapshottable, no snapshottable root exists, and there are no snapshots. The
    // next shows when the path is snapshottable but has no snapshots, and the last when the path
    // is not snapshottable but a root is. Each starts with display: none so nothing appears before
    // the bindings run.
    jamonWriter.write("</a>\n  </div>\n  <!-- ko template: {name: 'template-hdfs-browse-error'} --><!-- /ko -->\n\n  <!-- ko if: !error() && snapshotsLoaded() && $parent.snapshottableRootLoaded() -->\n  <div class=\"snapshots-message\" data-bind=\"visible: !$parent.isCurrentPathSnapshottable() && !$parent.snapshottableRoot() && !sortedSnapshots().length\" style=\"display: none\">\n    <!-- ko if: !data.dir -->\n      <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.browse.hdfs.file") ), jamonWriter);
    jamonWriter.write("</p>\n    <!-- /ko -->\n    <!-- ko if: data.dir -->\n      <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
                                                    I18n.t("message.browse.snapshots.enable")),  jamonWriter);
    jamonWriter.write("</p>\n      ");
    // Only admins get a button that opens the enable dialog; other users see just the message.
    if (hasAdminAuthority) {
    jamonWriter.write("\n        <p><button class=\"btn btn-default\" data-bind=\"click: openEnableSnapshotDialog\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enableSnapshots") ), jamonWriter);
    jamonWriter.write("</button></p>\n      ");
    }
    jamonWriter.write("\n    <!-- /ko -->\n  </div>\n\n  <div class=\"snapshots-message\" data-bind=\"visible: $parent.isCurrentPathSnapshottable() && !snapshots().length\" style=\"display: none\">\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
                                                    I18n.t("message.browse.hdfs.noSnapshots")), jamonWriter);
    jamonWriter.write("</p>\n    ");
    // Likewise, only admins can take a first snapshot from this message.
    if (hasAdminAuthority) {
    jamonWriter.write("\n      <p><button class=\"btn btn-default\" data-bind=\"click: openTakeSnapshotDialog\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.takeSnapshot") ), jamonWriter);
    jamonWriter.write("</button></p>\n    ");
    }
    // The snapshot table lists summarizedSnapshots through snapshot-list-item-template. It appears
    // only for a snapshottable path with at least one summarized snapshot.
    jamonWriter.write("\n  </div>\n\n  <div class=\"snapshots-message\" data-bind=\"visible: !$parent.isCurrentPathSnapshottable() && $parent.snapshottableRoot()\" style=\"display: none\">\n    <p data-bind=\"safeHTML: $parent.snapshottableParentMessage\"></p>\n  </div>\n\n  <table class=\"table\" data-bind=\"visible: snapshotsLoaded() && summarizedSnapshots().length && $parent.isCurrentPathSnapshottable()\" style=\"display: none\">\n    <tbody data-bind=\"template: { name: 'snapshot-list-item-template', foreach: summarizedSnapshots }\"></tbody>\n  </table>\n  <!-- /ko -->\n</section>\n\n");
    // The reports and watch-directory section depends only on watchedDirsJson being non-null; the
    // string itself is not written into the output here.
    if (watchedDirsJson != null) {
    jamonWriter.write("\n<section>\n  <h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.reports") ), jamonWriter);
    jamonWriter.write("</h3>\n  <ul class=\"list-unstyled unstyled\">\n  ");
   // Writes one list item per canned HDFS report spec returned for the service's cluster; an empty
   // result leaves the list with no items.
   for (HdfsCannedQueryReportSpec spec : ReportsController.getAllHdfsCannedQueryReportSpecs(service.getCluster())) { 
    jamonWriter.write("\n    <li><a data-bind=\"href: '");
    // The spec URL sits inside a JavaScript string inside an attribute, so it gets STRICT_HTML
    // escaping. The browser then appends '#path=' and the encoded path; for example, a URL of /r
    // and a path of /a b give /r#path=%2Fa%20b.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( spec.getUrl(service, null) ), jamonWriter);
    jamonWriter.write("' + '#path=' + encodeURIComponent(data.absolutePath)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(spec.getTitleResourceId()) ), jamonWriter);
    jamonWriter.write("</a></li>\n  ");
   } 
    // STRICT_HTML is used here because the help text goes into a title attribute.
    jamonWriter.write("\n  </ul>\n  <div data-bind=\"with: watchDirModel\">\n    <label class=\"watched-dir-flag\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("message.browse.hdfs.watchDirHelp")),  jamonWriter);
    jamonWriter.write("\">\n      ");
    // Admins get a checkbox that the model's enabled flag controls; other users see the watched
    // state in a checkbox that is always disabled.
    if (hasAdminAuthority) {
    jamonWriter.write("\n      <input type=\"checkbox\" data-bind=\"checked: isWatched, enable: enabled\" />\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.filebrowser.watchDir") ), jamonWriter);
    jamonWriter.write("\n      ");
    } else {
    jamonWriter.write("\n      <input type=\"checkbox\" data-bind=\"checked: isWatched\" disabled />\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.filebrowser.watchDir") ), jamonWriter);
    jamonWriter.write("\n      ");
    }
    jamonWriter.write("\n    </label>\n  </div>\n</section>\n");
    }
    jamonWriter.write("\n");

  }
  
}
