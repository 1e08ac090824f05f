/*
 * Renders the body of an HDFS browse page for one service as HTML plus an inline script. The
 * constructor fills in defaults for optional arguments and copies them into final fields.
 * child_render_4 then writes, in order: a CSS include, a snapshot row template, the snapshot and
 * quota dialogs (admin users only), an error template, the page layout built by the private
 * inner-unit helpers, and a script that builds an options object and calls new
 * HdfsBrowse(options).applyBindings(). One check of the current user's ROLE_ADMIN authority on the
 * service controls both the admin-only markup and the quota part of the script options.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.reports.diskUsage.include.QuotaEditDialog;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;

import org.jamon.emit.StandardEmitter;

/**
 * Page template for the HDFS browser; overrides child_render_4 of ServiceBaseImpl to supply the
 * page content.
 */
public class HdfsBrowseImpl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements HdfsBrowse.Intf
{

  /**
   * Sets a default for each optional argument the caller left unset: selectedPathType becomes
   * BROWSE, watchedDirsJson becomes null, and hasHeadlamp and supportsSnapshots become true. It
   * returns the same ImplData object so the call can sit inside the super(...) argument list.
   */
  protected static HdfsBrowse.ImplData __jamon_setOptionalArguments(HdfsBrowse.ImplData p_implData)
  {
    if(!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.BROWSE);
    }
    if(!p_implData.getWatchedDirsJson__IsNotDefault())
    {
      p_implData.setWatchedDirsJson(null);
    }
    if(!p_implData.getHasHeadlamp__IsNotDefault())
    {
      p_implData.setHasHeadlamp(true);
    }
    if(!p_implData.getSupportsSnapshots__IsNotDefault())
    {
      p_implData.setSupportsSnapshots(true);
    }

    // Runs after this class's own defaults so the base class can fill in any optional arguments it
    // declares.
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HdfsBrowseImpl(org.jamon.TemplateManager p_manager, HdfsBrowse.ImplData p_implData)
  {
    // The defaults are applied inside the super argument expression, so both the base constructor
    // and the getter reads below already see filled-in values.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.selectedPathType = p_implData.getSelectedPathType();
    this.initialPath = p_implData.getInitialPath();
    this.allServicesUrl = p_implData.getAllServicesUrl();
    this.serviceUrl = p_implData.getServiceUrl();
    this.watchedDirsJson = p_implData.getWatchedDirsJson();
    this.hasHeadlamp = p_implData.getHasHeadlamp();
    this.supportsSnapshots = p_implData.getSupportsSnapshots();
  }

  /**
   * Writes the page body to jamonWriter in document order. Every URL and the admin flag are
   * computed once at the top and reused in both the markup and the trailing script.
   */
  @Override
  protected void child_render_4(java.io.Writer jamonWriter) throws java.io.IOException
  {
      // Headlamp endpoints.
      String headlampQueryUrl = CmfPath.HDFS.getPathInfoUrl(service, null, null);
      // Set quota endpoints.
      String setQuotaUrl = CmfPath.Quota.buildGetUrl(service, null, "set", null);
      // Watched directory endpoints.
      CmfPath.WatchedDir.buildGetUrl(service, null, "list", null);
      // The add and remove URLs are written only into watchedDirsOptions in the script at the end
      // of this method.
      String addWatchedDirUrl=
        CmfPath.WatchedDir.buildGetUrl(service, null, "add", null);
      String removeWatchedDirUrl =
        CmfPath.WatchedDir.buildGetUrl(service, null, "remove", null);
      // Snapshot actions and QuotaEdit are shown only for admin users.
      boolean renderQuotaEdit = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");

    
      {
        // The stylesheet include is emitted before any markup that depends on it.
        Css cssInclude = new Css(getTemplateManager());
        cssInclude.renderNoFlush(jamonWriter, "/static/cms/css/ServiceBrowse.css"
        );
      }
      // A client-side row template for the snapshot list; the Knockout bindings read
      // data.snapshotName and data.creationTime from each item.
      jamonWriter.write("\n\n<script id=\"snapshot-list-item-template\" type=\"text/html\">\n  <tr>\n    <td>\n      <strong class=\"snapshot-name\", data-bind=\"text: data.snapshotName\"></strong>\n    </td>\n    <td class=\"nowrap\">\n      <span class=\"timestamp\" data-bind=\"formattedDate: data.creationTime\"></span>\n    </td>\n    ");
      // Admins get a third cell holding a delete action, so snapshot rows have two cells for other
      // users and three for admins.
      if(renderQuotaEdit)
      {
        jamonWriter.write("\n    <td>\n      <div class=\"btn-group pull-right\">\n        <a href=\"#\" class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\">\n          <b class=\"caret\"></b>\n        </a>\n        <ul class=\"dropdown-menu\">\n          <li><a href=\"#\" data-bind=\"click: openDeleteSnapshotDialog\">");
        // Localized labels are HTML-escaped before they are placed into markup.
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
        jamonWriter.write("</a></li>\n        </ul>\n      </div>\n    </td>\n    ");
      }
      jamonWriter.write("\n  </tr>\n</script>\n\n");
      // Admin users get five snapshot dialogs (take, delete, restore, disable, enable) followed by
      // the quota edit dialog.
      if(renderQuotaEdit)
      {
        jamonWriter.write("\n  ");
        {
          com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog pageArg = new com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog(getTemplateManager()
          );
          pageArg.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n  ");
        {
          com.wellerix.server.web.cmf.include.DeleteHdfsSnapshotDialog pageArg = new com.wellerix.server.web.cmf.include.DeleteHdfsSnapshotDialog(getTemplateManager()
          );
          pageArg.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n  ");
        {
          com.wellerix.server.web.cmf.include.RestoreHdfsSnapshotDialog pageArg = new com.wellerix.server.web.cmf.include.RestoreHdfsSnapshotDialog(getTemplateManager()
          );
          // Of these dialogs, only the restore dialog takes arguments: the service URL and the
          // all-services URL.
          pageArg.renderNoFlush(jamonWriter, serviceUrl, allServicesUrl);
        }
        jamonWriter.write("\n  ");
        {
          com.wellerix.server.web.cmf.include.DisableHdfsSnapshotsDialog pageArg = new com.wellerix.server.web.cmf.include.DisableHdfsSnapshotsDialog(getTemplateManager()
          );
          pageArg.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n  ");
        {
          com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog pageArg = new com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog(getTemplateManager()
          );
          pageArg.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n  ");
        {
          QuotaEditDialog pageArg = new QuotaEditDialog(getTemplateManager()
          );
          pageArg.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n");
      }
      jamonWriter.write("\n\n");
      {
        // Renders the all-snapshots dialog for every user, outside the admin check.
        com.wellerix.server.web.cmf.include.AllSnapshotsDialog pageArg = new com.wellerix.server.web.cmf.include.AllSnapshotsDialog(getTemplateManager()
        );
        pageArg.renderNoFlush(jamonWriter);
      }
      // Error template referenced from the entries table. It starts hidden and appears when
      // error() is truthy, offering a link that reloads the service's browse URL.
      jamonWriter.write("\n\n<script type=\"text/html\" id=\"template-hdfs-browse-error\">\n  <div data-bind=\"visible: error()\" class=\"alert alert-danger\" style=\"display: none\">\n    <strong>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.error")), jamonWriter);
      jamonWriter.write("</strong>\n    <br />\n    <span data-bind=\"text: error\"></span>\n    <a href=\"");
      // STRICT_HTML escaping is used because the URL is placed inside an href attribute value.
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(service, "browse")), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.browse.hdfs.reload")), jamonWriter);
      // Layout: a right sidebar pinned with the affix plugin holds the details panel; the main
      // container holds the path toolbar and the entries table.
      jamonWriter.write("</a>\n  </div>\n</script>\n\n<div class=\"clearfix Browse\" id=\"hdfsBrowse\">\n    <i data-bind=\"spinner: {spin: overallLoading}\"></i>\n\n    <div class=\"right-sidebar\" data-spy=\"affix\" data-offset-top=\"181\">\n      ");
       __jamon_innerUnit__detailsPanel(jamonWriter); 
      jamonWriter.write("\n    </div>\n\n    <div class=\"main-container\">\n        <div class=\"table-navbar\">\n            ");
       // "pathInputTop" is used both as the text input's id and as the '#pathInputTop' selector
       // passed to manuallyEnterPath, so a single value keeps the two in step.
       __jamon_innerUnit__breadcrumbsPathToolbarBar(jamonWriter, "pathInputTop"); 
      jamonWriter.write("\n        </div>\n\n        ");
       __jamon_innerUnit__entriesTable(jamonWriter); 
      // The inline script loads the HdfsBrowse module through require and builds its options after
      // the DOM is ready.
      jamonWriter.write("\n    </div><!-- .main-container -->\n\n</div><!-- .clearfix.Browse -->\n\n<script type=\"text/javascript\">\n  require([ 'cloudera/cmf/browse/HdfsBrowse' ], function(HdfsBrowse) {\n    jQuery(function($) {\n      var watchedDirsOptions = {\n        watchedDirs: ");
      // watchedDirsJson is written with no escaping, as a bare script expression, so it must
      // already be valid JavaScript; a null field emits the literal null.
      if(watchedDirsJson == null)
      {
        jamonWriter.write("null");
      }
      else
      {
        org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(watchedDirsJson), jamonWriter);
      }
      jamonWriter.write(",\n        addWatchedDirUrl: \"");
      // Values placed inside double-quoted JS strings use JAVASCRIPT escaping.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(addWatchedDirUrl), jamonWriter);
      jamonWriter.write("\",\n        removeWatchedDirUrl: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(removeWatchedDirUrl), jamonWriter);
      jamonWriter.write("\"\n      };\n      ");
      // The quotaOptions variable is declared only for admin users.
      if(renderQuotaEdit)
      {
        jamonWriter.write("\n      var quotaOptions = {\n        container: \"#quotaEdit\",\n        setQuotaUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(setQuotaUrl), jamonWriter);
        jamonWriter.write("\"\n      };\n      ");
      }
      jamonWriter.write("\n      var options = {\n        container: \"#hdfsBrowse\",\n        apiServiceUrl: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(serviceUrl), jamonWriter);
      jamonWriter.write("\",\n        headlampQueryUrl: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(headlampQueryUrl), jamonWriter);
      jamonWriter.write("\",\n        initialPath: \"");
      // initialPath goes through Util.escapeForJS and then through Jamon's JAVASCRIPT escaping
      // before it is placed in the quoted string.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(initialPath)), jamonWriter);
      jamonWriter.write("\",\n        snapshotsSupported: ");
      // The boolean is written unquoted, so the script receives the literal true or false.
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(supportsSnapshots), jamonWriter);
      jamonWriter.write(",\n        ");
      // The script references quotaOptions only when the admin check passed, which is also when
      // the variable was declared. For example, an admin with hasHeadlamp false still gets
      // quotaOptions declared, but it is not passed to HdfsBrowse.
      if(renderQuotaEdit && hasHeadlamp)
      {
        jamonWriter.write("\n        quotaOptions: quotaOptions,\n        ");
      }
      // watchedDirsOptions is always the last property, so the optional quotaOptions line, which
      // ends in a comma, never leaves a trailing comma.
      jamonWriter.write("\n        watchedDirsOptions: watchedDirsOptions\n      };\n\n      new HdfsBrowse(options).applyBindings();\n    });\n  });\n</script>\n");
  }

  /**
   * The details sidebar stays hidden until selectedFileListItem is set. The with-binding then
   * scopes the embedded HdfsBrowseEntryDetails markup to the selected item, and that include
   * receives the service, the watched-directories JSON and the hasHeadlamp flag.
   */
  private void __jamon_innerUnit__detailsPanel(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div data-bind=\"if: selectedFileListItem, visible: selectedFileListItem\" style=\"display: none;\">\n      <div data-bind=\"with: selectedFileListItem\">\n        ");
    {
      HdfsBrowseEntryDetails pageArg = new HdfsBrowseEntryDetails(getTemplateManager()
      );
      pageArg.renderNoFlush(jamonWriter, service, watchedDirsJson, hasHeadlamp);
    }
    jamonWriter.write("\n      </div>\n    </div>\n");
  }

  /**
   * Writes one pagination item: an anchor whose data-bind value is HTML-escaped into the
   * attribute, with a title and icon class escaped strictly. The item starts hidden and depends on
   * its visible binding to appear.
   */
  private void __jamon_innerUnit__pagenavlink(java.io.Writer jamonWriter, String dataBindAttr, String title, String icon)
    throws java.io.IOException
  {
    jamonWriter.write("<li><a data-bind=\"");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(dataBindAttr), jamonWriter);
    jamonWriter.write("\" class=\"clickable\" style=\"display: none\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("\"><i class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(icon), jamonWriter);
    jamonWriter.write("\"></i></a></li>\n");
  }

  /**
   * Writes the path toolbar, shown once files have loaded and no error is set. Knockout switches
   * between the breadcrumb list and the manual path form depending on manuallyEnteredPath. With no
   * breadcrumbs only an active root "/" appears. Otherwise every crumb except the last is a link;
   * for example, with three crumbs, indexes 0 and 1 render as anchors and index 2 renders as a
   * plain active span.
   */
  private void __jamon_innerUnit__breadcrumbsPathToolbarBar(java.io.Writer jamonWriter, String inputId)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"well browse-filters\" data-bind=\"visible: !error() && filesLoaded\" style=\"display: none\">\n    <ul class=\"breadcrumb\" data-bind=\"visible: breadcrumbs() && !$root.manuallyEnteredPath(), with: breadcrumbs\" style=\"display: none;\">\n      <!-- ko if: !$data.length -->\n      <li class=\"active\"><a data-bind=\"attr: {href: '?path=%2F'}\">/</li>\n      <!-- /ko -->\n      <!-- ko if: $data.length -->\n        <li>\n          <a href=\"?path=%2F\">/</a>\n        </li>\n        <!-- ko foreach: $data -->\n        <li>\n          <a data-bind=\"text: $data.name,\n            visible: $index() !== ($parent.length - 1),\n            attr: { href: '#path=' + encodeURIComponent($data.path) }\"></a>\n          <span class=\"active\" data-bind=\"text: $data.name, visible: $index() === ($parent.length - 1)\"></span>\n        </li>\n        <!-- /ko -->\n      <!-- /ko -->\n      <li data-bind=\"with: $parent.selectedFileListItem\">\n        <a data-bind=\"visible: $data.parent, text: $data.name, attr: {href: '?path=' + $data.absolutePath}\"></a>\n        <a class=\"clickable\" data-bind=\"click: function() { $root.manuallyEnterPath('#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(inputId), jamonWriter);
    jamonWriter.write("') }\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.edit")), jamonWriter);
    // The input is bound to manuallyEnteredPath with per-keystroke updates; the keydown and blur
    // handlers decide when manual editing ends.
    jamonWriter.write("</a>\n      </li>\n    </ul>\n    <form action=\"#\" method=\"get\" class=\"form-inline\" data-bind=\"visible: $root.manuallyEnteredPath\" style=\"display: none;\">\n      <input id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(inputId), jamonWriter);
    jamonWriter.write("\" type=\"text\" class=\"form-control input-xxlarge\"\n             data-bind=\"value: $root.manuallyEnteredPath, valueUpdate: 'afterkeydown', event: { keydown: $root.manualPathKeydownHandler, blur: $root.manualPathEndEdit }\"/>\n    </form>\n  </div>\n");
  }

  /**
   * Writes the listing area with three mutually exclusive outcomes: no entries at all, entries
   * that the filter removes entirely, or the table of filtered entries. The error template, a
   * loading overlay and the pagination bar sit around these.
   */
  private void __jamon_innerUnit__entriesTable(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<!-- ko template: {name: 'template-hdfs-browse-error'} --><!-- /ko -->\n  <div class=\"centered-info track-width spinner-overlay\" data-bind=\"visible: tableLoading\" data-track-width-source=\".main-container\" style=\"display: none\">\n  </div>\n  <div class=\"centered-info\" data-bind=\"visible: !error() && filesLoaded() && files().length === 0\" style=\"display: none\">\n    ");
    // Written with no escaping so the localized message can carry its own markup; the service
    // display name is HTML-escaped through htmlEscape before it is substituted into the message.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.browse.hdfs.noFilesOrFolders", htmlEscape(service.getDisplayName()))), jamonWriter);
    jamonWriter.write("\n  </div>\n  <div class=\"centered-info\" data-bind=\"visible: filesLoaded() && files().length > 0 && filteredFiles().length === 0\" style=\"display: none\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.browse.hdfs.filter")), jamonWriter);
    // The table stays hidden until there is at least one filtered entry, and its opacity is bound
    // to tableOpacity.
    jamonWriter.write("\n  </div>\n  <table class=\"table table-hover table-condensed entity-list responsive-columns\" data-bind=\"visible: filesLoaded() && filteredFiles().length > 0, style: { opacity: tableOpacity }\" style=\"display: none\">\n    <thead>\n      <th class=\"item-icon\"></th>\n      <th class=\"filename\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n      <th class=\"narrow column-group-1\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fileSearch.owner")), jamonWriter);
    jamonWriter.write("</th>\n      <th class=\"narrow column-group-1\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fileSearch.group")), jamonWriter);
    jamonWriter.write("</th>\n      <th class=\"timestamp column-group-2\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fileSearch.mtime")), jamonWriter);
    jamonWriter.write("</th>\n      <th class=\"narrow alignRight column-group-2\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.size")), jamonWriter);
    jamonWriter.write("</th>\n      <th class=\"permissions\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fileSearch.mode")), jamonWriter);
    // A row is marked selected when its absolutePath equals that of the selected item, and
    // clicking a row selects it. For deleted entries the owner, group, time, size and mode cells
    // stay empty and a deleted label is shown instead. Directories show a dash instead of a byte
    // size.
    jamonWriter.write("</th>\n    </thead>\n    <tbody>\n      <!-- ko foreach: filteredFiles -->\n      <tr data-bind=\"click: selectListItem, css: {selected: $root.selectedFileListItem() && data.absolutePath === $root.selectedFileListItem().data.absolutePath}\">\n        <td>\n          <i class=\"fa\" data-bind=\"css: { 'fa-folder-open': data.dir, 'fa-file': !data.dir }\"></i>\n        </td>\n        <td class=\"ellipsis path\">\n          <span class=\"monospace nowrap\" data-bind=\"text: data.name, attr: {title: data.name}\"></span>\n        </td>\n        <td class=\"ellipsis column-group-1\">\n          <!-- ko if: !data.deleted -->\n            <span class=\"monospace\" data-bind=\"text: data.owner, attr: {title: data.owner}\"></span>\n          <!-- /ko -->\n        </td>\n        <td class=\"ellipsis column-group-1\">\n          <!-- ko if: !data.deleted -->\n            <span class=\"monospace\" data-bind=\"text: data.group, attr: {title: data.group}\"></span>\n          <!-- /ko -->\n        </td>\n        <td class=\"nowrap column-group-2\" data-bind=\"attr: { title: formattedMtimeFull }\">\n          <!-- ko if: !data.deleted -->\n            <span data-bind=\"formattedDate: data.modificationTime, formattedDateMethod: 'humanizeDateTimeShort'\"></span>\n          <!-- /ko -->\n        </td>\n        <td class=\"alignRight column-group-2\">\n          <!-- ko if: !data.deleted -->\n            <span data-bind=\"visible: !data.dir, formattedBytes: data.length\"></span>\n            <span data-bind=\"visible: data.dir\">&mdash;</span>\n          <!-- /ko -->\n        </td>\n        <td class=\"nowrap\">\n          <!-- ko if: !data.deleted -->\n            <span class=\"monospace\" data-bind=\"text: $data.formattedPermission\"></span>\n          <!-- /ko -->\n          <span class=\"label label-danger\" data-bind=\"visible: data.deleted\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.deleted")), jamonWriter);
    jamonWriter.write("</span>\n        </td>\n      </tr>\n      <!-- /ko -->\n    </tbody>\n  </table>\n  <div class=\"cui-pagination\">\n    <div></div>\n    <div class=\"cui-flex-align-center\">\n        <span class=\"cui-pagination-current-range\" data-bind=\"text: showingMessage\"></span>\n        <!-- ko with: pagingstate -->\n        <ul class=\"pagination\">\n          ");
     // The four links are evaluated inside the pagingstate context: first, previous (when
     // currentPage() > 0), next (when hasNextPage()) and last, each calling a handler on $root.
     __jamon_innerUnit__pagenavlink(jamonWriter, "visible: showNavToFirst() > 0, click: $root.navToFirstPage", I18n.t("label.first"), "fa fa-angle-double-left"); 
    jamonWriter.write("\n          ");
     __jamon_innerUnit__pagenavlink(jamonWriter, "visible: currentPage() > 0, click: $root.previousPage", I18n.t("label.previous"), "fa fa-angle-left"); 
    jamonWriter.write("\n          ");
     __jamon_innerUnit__pagenavlink(jamonWriter, "visible: hasNextPage(), click: $root.nextPage", I18n.t("label.next"), "fa fa-angle-right"); 
    jamonWriter.write("\n          ");
     __jamon_innerUnit__pagenavlink(jamonWriter, "visible: showNavToLast() > 0, click: $root.navToLastPage", I18n.t("label.last"), "fa fa-angle-double-right"); 
    jamonWriter.write("\n        </ul>\n    <!-- /ko -->\n    </div>\n  </div>\n");
  }

  /**
   * HTML-escapes text into a StringWriter and returns the result. The IOException in the signature
   * comes from Escaping.write's declaration.
   */
  private static String htmlEscape(String text)
    throws java.io.IOException
  {
    java.io.StringWriter out = new java.io.StringWriter();
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(text), out);
    return out.toString();
  }

  /**
   * The service is used to build every endpoint URL, for the admin authority check, and for the
   * display name in the empty-listing message.
   */
  private final com.wellerix.cmf.model.DbService service;
  private final CmfPath.Type selectedPathType;
  private final String initialPath;
  private final String allServicesUrl;
  private final String serviceUrl;
  /**
   * Null unless the caller set it; when null, the script receives the literal null for
   * watchedDirs.
   */
  private final String watchedDirsJson;
  private final boolean hasHeadlamp;
  private final boolean supportsSnapshots;
}
