/*
 * Renders the disk-usage file search results page as a Jamon template body. It writes static
 * markup with Knockout-style data-bind attributes and localized I18n labels into the supplied
 * Writer. The constructor copies three render flags out of the ImplData once defaults are applied.
 * renderNoFlush then writes, in order, the status banner, the table controls, the results table
 * header, the pagination, the footnote and a client-side row template script. hasAdminAuthority
 * adds the bulk-actions menu, a watched-status column and clickable quota graphs, and showParent
 * adds a parent-path column; header cells and row cells are gated by the same flags so their
 * column counts line up.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Implementation side of the FileSearchResults template; the proxy constructs it with the shared
 * ImplData and calls renderNoFlush.
 */
public class FileSearchResultsImpl extends
    org.jamon.AbstractTemplateImpl
    implements FileSearchResults.Intf
{
  /**
   * Defaults are applied before the data reaches the superclass and before the fields are read, so
   * when the caller never set showParent the field gets false and not an unset value.
   */
  public FileSearchResultsImpl(org.jamon.TemplateManager p_manager, FileSearchResults.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    footnote = p_implData.getFootnote();
    hasAdminAuthority = p_implData.getHasAdminAuthority();
    showParent = p_implData.getShowParent();
  }
  
  /**
   * Fills in optional-argument defaults on the ImplData in place and returns the same object so it
   * can be used inline in the super call. Only showParent is optional: if the caller never set it,
   * getShowParent__IsNotDefault() is false and the value is forced to false, while an explicit
   * true or false is kept.
   */
  protected static FileSearchResults.ImplData __jamon_setOptionalArguments(FileSearchResults.ImplData p_implData)
  {
    if(! p_implData.getShowParent__IsNotDefault())
    {
      p_implData.setShowParent(false);
    }
    return p_implData;
  }
  
  /**
   * Text written into the paragraph under the table, which is visible only when there are results
   * and showSelectAll is true on the client.
   */
  final private java.lang.String footnote;
  /**
   * Gates every admin-only piece: the bulk-actions menu, the watched-status header and cell, and
   * the clickable quota links in both quota columns.
   */
  final private boolean hasAdminAuthority;
  final private boolean showParent;
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The last-indexed-at span is left empty for the client to fill. The ko sortContext comment
    // opened here stays open until the closing /ko written after the footnote, so the controls,
    // table, pagination and footnote all share one sort and paging context.
    jamonWriter.write(
      "<div class=\"alert alert-info alert-with-icon\">\n  <span class=\"last-indexed-at\"></span>\n</div>\n\n<!-- ko sortContext: $data, dataSource: 'dataSource', defaultSort: $data.options.sortBy, defaultDirection: $data.options.sortReverse ? 'desc' : 'asc', useHash: true, usePagination: true -->\n<div class=\"table-controls\">\n"
    );
    // Bulk actions act only on checked rows: each item is disabled while selectedCount() is 0, and
    // the badge reads e.g. (3) once three rows are selected.
    if (hasAdminAuthority)
    {
      jamonWriter.write(
        "\n  <div class=\"btn-group actions-menu-for-selected\" data-bind=\"visible: currentItems().length > 0\">\n    <a href=\"#\" aria-haspopup=\"true\" class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\">\n      <i aria-hidden=\"true\" class=\"\"></i>\n      <span class=\"dropdown-text\">"
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.actionsForSelected") ), jamonWriter);
      jamonWriter.write(
        " <span class=\"count\" data-bind=\"visible: selectedCount() > 0, text: '(' + selectedCount() + ')'\"></span> <span aria-hidden=\"true\" class=\"caret\"></span></span>\n    </a>\n    <ul class=\"dropdown-menu\" role=\"menu\">\n      <li data-bind=\"css: { disabled: selectedCount() === 0}\"><a data-event-category=\"Directory Usage Actions Menu\" data-event=\"Manage Bulk Quota\" role=\"menuitem\" href=\"#\" data-bind=\"click: bulkSetQuota\">"
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("ui.manageQuota") ), jamonWriter);
      jamonWriter.write(
        "</a></li>\n      <li class=\"divider\"></li>\n      <li data-bind=\"css: { disabled: selectedCount() === 0}\"><a data-event-category=\"Directory Usage Actions Menu\" data-event=\"Add Watched Dirs\" role=\"menuitem\" href=\"#\" data-bind=\"click: bulkAddWatchedDirs\">"
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("ui.filebrowser.watchDirs") ), jamonWriter);
      jamonWriter.write(
        "</a></li>\n      <li data-bind=\"css: { disabled: selectedCount() === 0}\"><a data-event-category=\"Directory Usage Actions Menu\" data-event=\"Remove Watched Dirs\" role=\"menuitem\" href=\"#\" data-bind=\"click: bulkRemoveWatchedDirs\">"
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("ui.filebrowser.unwatchDirs") ), jamonWriter);
      jamonWriter.write(
        "</a></li>\n    </ul>\n  </div>\n"
      );
    }//end if
    // The CSV menu is written for every user; each item passes a row limit of 1000, 10000 or
    // 100000 to downloadCSV.
    jamonWriter.write(
      "\n  <div class=\"btn-group actions-menu-for-selected\" data-bind=\"visible: currentItems().length > 0\">\n    <a href=\"#\" aria-haspopup=\"true\" class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\">\n      <i aria-hidden=\"true\" class=\"\"></i>\n      <span class=\"dropdown-text\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.downloadCSV") ), jamonWriter);
    jamonWriter.write(
      " <span aria-hidden=\"true\" class=\"caret\"></span></span>\n    </a>\n    <ul class=\"dropdown-menu\" role=\"menu\">\n      <li><a role=\"menuitem\" href=\"#\" data-bind=\"click: function() { downloadCSV(1000) }\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("ui.filebrowser.downloadCSV.top1K") ), jamonWriter);
    jamonWriter.write(
      "</a></li>\n      <li><a role=\"menuitem\" href=\"#\" data-bind=\"click: function() { downloadCSV(10000) }\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("ui.filebrowser.downloadCSV.top10K") ), jamonWriter);
    jamonWriter.write(
      "</a></li>\n      <li><a role=\"menuitem\" href=\"#\" data-bind=\"click: function() { downloadCSV(100000) }\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("ui.filebrowser.downloadCSV.top100K") ), jamonWriter);
    // The no-results message needs loading finished, a search done and zero items, so it doesn't
    // show before the first search completes.
    jamonWriter.write(
      "</a></li>\n    </ul>\n  </div>\n</div>\n\n<p data-bind=\"if: !loading() && searched() && currentItems().length === 0\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.noResultsFound") ), jamonWriter);
    jamonWriter.write(
      "</p>\n<div class=\"alert alert-danger alert-with-icon\" data-bind=\"visible: !loading() && errorMessage() !== '', text: errorMessage\"></div>\n\n<table data-bind=\"visible: currentItems().length > 0, css: {'cui-loading-overlay': paginator.fetching() }\" class=\"table file-search-result-table cui-overlay-container\">\n  <thead>\n    <tr>\n      <th class=\"table-checkbox\"><input type=\"checkbox\" title=\""
    );
// The select-all label lands inside a quoted title attribute, so it uses STRICT_HTML escaping
// rather than the HTML escaping used for element text.
Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("label.selectAll") ), jamonWriter);
    jamonWriter.write(
      "\" data-bind=\"checked: selectAll, visible: showSelectAll\"/></th>\n"
    );
    // Admin-only header for the watched-status icon, paired with the admin-only first cell of the
    // row template; the unconditional icon header after it pairs with the file-type icon cell.
    if (hasAdminAuthority)
    {
      jamonWriter.write(
        "\n      <th class=\"icon\"></th>\n"
      );
    }//end if
    jamonWriter.write(
      "\n      <th class=\"icon\"></th>\n"
    );
    // Parent column, sortable on PATH; it must stay gated by the same flag as the row cell that
    // shows the shortened parent path, or headers and cells shift.
    if (showParent)
    {
      jamonWriter.write(
        "\n      <th data-bind=\"sortableColumn: 'PATH'\" class=\"path\">"
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.parent") ), jamonWriter);
      jamonWriter.write(
        "</th>\n"
      );
    }//end if
    // Each sortableColumn key, such as FILENAME or SIZE, names the field the sortContext sorts on;
    // reordering these headers means reordering the row cells to match.
    jamonWriter.write(
      "\n      <th data-bind=\"sortableColumn: 'FILENAME'\" class=\"filename\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.name") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'OWNER'\" class=\"owner\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.owner") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'GROUP'\" class=\"group\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.group") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'MODE'\" class=\"permission\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.permission") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'ATIME'\" class=\"time text-right\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.fileSearch.atime") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'MTIME'\" class=\"time text-right\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.fileSearch.mtime") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'SIZE'\" class=\"size text-right\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.size") ), jamonWriter);
    // The quota headers join two labels with a slash, e.g. the raw-size label, then " / ", then
    // the quota label.
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'RAW_SIZE'\" class=\"disk-quota text-center\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.fileSearch.raw_size") ), jamonWriter);
    jamonWriter.write(
      " / "
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.quota") ), jamonWriter);
    jamonWriter.write(
      "</th>\n      <th data-bind=\"sortableColumn: 'FILECOUNT'\" class=\"file-quota text-center\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.fileSearch.filecount") ), jamonWriter);
    jamonWriter.write(
      " / "
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.quota") ), jamonWriter);
    // The tbody renders one row per currentItems entry using the script template whose id,
    // tmpl-file-search-result-row, is written below; the two ids must match.
    jamonWriter.write(
      "</th>\n    </tr>\n  </thead>\n  <tbody data-bind=\"template: { name: 'tmpl-file-search-result-row', foreach: currentItems }\"></tbody>\n</table>\n<!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n<div data-bind=\"visible: currentItems().length > 0\">\n  <p data-bind=\"visible: showSelectAll\">"
    );
Escaping.NONE.write(StandardEmitter.valueOf( footnote ), jamonWriter);
    // Row template: only directories get a selection checkbox, so bulk actions can only target
    // directories.
    jamonWriter.write(
      "</p>\n</div>\n<!-- /ko -->\n\n<script type=\"text/html\" id=\"tmpl-file-search-result-row\">\n<tr>\n  <td class=\"table-checkbox\">\n    <!-- ko if: isDirectory --><input type=\"checkbox\" data-bind=\"checked: selected\"/><!-- /ko -->\n  </td>\n"
    );
    if (hasAdminAuthority)
    {
      jamonWriter.write(
        "\n  <td>\n    <!-- ko if: isDirectory --><i data-bind=\"attr: { title: watchedStatus, class: watchedIconClass }, click: toggleWatched\"></i><!-- /ko -->\n  </td>\n"
      );
    }//end if
    jamonWriter.write(
      "\n  <td><i data-bind=\"attr: { class : iconClass }\"></i></td>\n"
    );
    if (showParent)
    {
      jamonWriter.write(
        "\n  <td>\n    <a class=\"path\" data-bind=\"href: parentDirectoryLink, text: shortenedParentPath, attr: {title: parentPath}\"></a>\n  </td>\n"
      );
    }//end if
    // Directories link to their own listing through directoryLink, and plain files get a
    // non-clickable span. The disk-quota cell opens a directory-only block that the branch below
    // fills.
    jamonWriter.write(
      "\n  <td>\n    <!-- ko if: isDirectory --><a class=\"filename\" data-bind=\"href: directoryLink, text: filename, attr: {title: path}\"></a><!-- /ko -->\n    <!-- ko ifnot: isDirectory --><span class=\"filename\" data-bind=\"text: filename, attr: {title: path}\"></span><!-- /ko -->\n  </td>\n  <td class=\"owner\"><span data-bind=\"text: owner\"></span></td>\n  <td class=\"group\"><span data-bind=\"text: group\"></span></td>\n  <td class=\"permission\"><span data-bind=\"text: formattedPermission\"></span></td>\n  <td class=\"time\"><span data-bind=\"text: formattedATime\"></span></td>\n  <td class=\"time\"><span data-bind=\"text: formattedMTime\"></span></td>\n  <td class=\"size\"><span data-bind=\"formattedBytes: size\"></span></td>\n  <td class=\"disk-quota\">\n    <!-- ko if: isDirectory -->\n"
    );
    // Admins get a link whose click runs setQuota over the disk-space graph; everyone else sees
    // the same graph in a plain span.
    if (hasAdminAuthority)
    {
      jamonWriter.write(
        "\n    <a href=\"#\" data-event-category=\"Directory Usage Row Action\" data-event=\"Set Disk Quota\" data-bind=\"click: setQuota, safeHTML: diskspaceGraph\"></a>\n"
      );
    }else//end if
    {
      jamonWriter.write(
        "\n    <span data-bind=\"safeHTML: diskspaceGraph\"></span>\n"
      );
    }//end else
    // For non-directories the disk-quota column falls back to the raw size, and the file-quota
    // column shows only a dash.
    jamonWriter.write(
      "\n    <!-- /ko -->\n    <!-- ko ifnot: isDirectory --><span data-bind=\"formattedBytes: rawSize\"></span><!-- /ko -->\n  </td>\n  <td class=\"file-quota\">\n    <!-- ko if: isDirectory -->\n"
    );
    // Same split as the disk-quota cell, but for the namespace graph; both admin links call the
    // same setQuota handler.
    if (hasAdminAuthority)
    {
      jamonWriter.write(
        "\n    <a href=\"#\" data-event-category=\"Directory Usage Row Action\" data-event=\"Set File Count Quota\" data-bind=\"click: setQuota, safeHTML: namespaceGraph\"></a>\n"
      );
    }else//end if
    {
      jamonWriter.write(
        "\n    <span data-bind=\"safeHTML: namespaceGraph\"></span>\n"
      );
    }//end else
    jamonWriter.write(
      "\n    <!-- /ko -->\n    <!-- ko ifnot: isDirectory -->-<!-- /ko -->\n  </td>\n</tr>\n</script>\n"
    );
  }
  

}
