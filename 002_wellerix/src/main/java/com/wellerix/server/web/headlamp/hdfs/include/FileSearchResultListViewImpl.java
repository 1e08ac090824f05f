/*
 * Renders the HTML shell of a file search result table, then a script that wires client-side
 * modules to it, then the quota edit dialog markup. The constructor copies every argument from
 * ImplData once, after filling in the default table id. renderNoFlush writes, in fixed order, the
 * table with a header row and a filter row, an empty body, the script and the dialog. The table id
 * is shared: it names the table element and is passed to all three option objects in the script,
 * so changing it in one place must match the others. Result rows are not rendered here, because
 * the table body is written empty.
 */
package com.wellerix.server.web.headlamp.hdfs.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;

public class FileSearchResultListViewImpl extends org.jamon.AbstractTemplateImpl implements FileSearchResultListView.Intf
{
  private final DbService service;
  private final String queryTermsJson;
  private final String path;
  private final String searchUrl;
  private final String addWatchedDirUrl;
  private final String removeWatchedDirUrl;
  private final String setQuotaUrl;
  private final String watchedDirsJson;
  /**
   * Id of the table element, reused in every script option object; it is "fileSearchResultTable"
   * when the caller leaves it unset.
   */
  private final String tableId;

  /**
   * Fills in the only optional argument, changing ImplData in place and returning it so the call
   * can sit inside the super(...) argument list.
   */
  protected static FileSearchResultListView.ImplData __jamon_setOptionalArguments(FileSearchResultListView.ImplData p_implData)
  {
    if(! p_implData.getTableId__IsNotDefault())
    {
      p_implData.setTableId("fileSearchResultTable");
    }
    return p_implData;
  }
  public FileSearchResultListViewImpl(org.jamon.TemplateManager p_templateManager, FileSearchResultListView.ImplData p_implData)
  {
    // Defaults must be applied inside the super call, before the field reads below; otherwise
    // tableId would be read while still unset.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    queryTermsJson = p_implData.getQueryTermsJson();
    path = p_implData.getPath();
    searchUrl = p_implData.getSearchUrl();
    addWatchedDirUrl = p_implData.getAddWatchedDirUrl();
    removeWatchedDirUrl = p_implData.getRemoveWatchedDirUrl();
    setQuotaUrl = p_implData.getSetQuotaUrl();
    watchedDirsJson = p_implData.getWatchedDirsJson();
    tableId = p_implData.getTableId();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\" id=\"");
    // The id lands inside a double-quoted attribute, so it goes through strict HTML escaping
    // rather than being written raw.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableId) , jamonWriter);
    jamonWriter.write("\">\n    <thead>\n        ");
    __jamon_innerUnit__renderHeaderRow(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderFilterRow(jamonWriter);
    // The body is left empty; nothing in this class writes rows into it.
    jamonWriter.write("\n    </thead>\n    <tbody/>\n</table>\n\n");
    // tableId is passed explicitly, and the parameter of the same name shadows the field inside
    // renderScript, with the same value.
    __jamon_innerUnit__renderScript(jamonWriter, tableId);
    jamonWriter.write("\n");
    // A new dialog proxy is built on each render with this template's manager and written after
    // the script; its client-side module gets the same tableId through quotaOptions.
    QuotaEditDialog quotaEditDialog = new QuotaEditDialog(getTemplateManager());
    quotaEditDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
  }
  
  /**
   * Writes one text filter per filterable column: path, parent, owner, group and permissions. The
   * first cell and the last three are empty, so the row has nine cells, matching the nine columns
   * of the header row.
   */
  protected void __jamon_innerUnit__renderFilterRow(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<tr class=\"cmfTableFilterRow\">\n    <th></th>\n    <th>\n        <label>\n            <input type=\"text\"\n                name=\"filterPath\" id=\"filterPath\" class=\"input-small filter\"\n                placeholder=\"");
    // Every filter input gets the same localized "label.any" placeholder, HTML-escaped because it
    // sits inside an attribute.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.any")) , jamonWriter);
    jamonWriter.write("\"/>\n        </label>\n    </th>\n    <th>\n        <label>\n            <input type=\"text\"\n                name=\"filterParent\" id=\"filterParent\" class=\"input-small filter\"\n                placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.any")) , jamonWriter);
    jamonWriter.write("\"/>\n        </label>\n    </th>\n    <th>\n        <label>\n            <input type=\"text\"\n                name=\"filterOwner\" id=\"filterOwner\" class=\"input-small filter\"\n                placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.any")) , jamonWriter);
    jamonWriter.write("\"/>\n        </label>\n    </th>\n    <th>\n        <label>\n            <input type=\"text\"\n                name=\"filterGroup\" id=\"filterGroup\" class=\"input-small filter\"\n                placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.any")) , jamonWriter);
    jamonWriter.write("\"/>\n        </label>\n    </th>\n    <th>\n        <label>\n            <input type=\"text\"\n                name=\"filterPermissions\" id=\"filterPermissions\" class=\"input-small filter\"\n                placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.any")) , jamonWriter);
    jamonWriter.write("\"/>\n        </label>\n    </th>\n    <th>\n    </th>\n    <th>\n    </th>\n    <th>\n    </th>\n</tr>\n");
  }
  
  /**
   * Emits a script that loads three modules and, once the page is ready, builds a watched-dirs
   * manager, a result view and a quota dialog controller. URLs, path and table id are
   * JavaScript-escaped inside double-quoted string literals.
   */
  protected void __jamon_innerUnit__renderScript(final java.io.Writer jamonWriter, final String tableId)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/headlamp/hdfs/include/FileSearchResultListView\",\n    \"cloudera/headlamp/hdfs/include/QuotaEditDialog\",\n    \"cloudera/headlamp/hdfs/include/WatchedDirsManager\"\n], function(FileSearchResultListView, QuotaEditDialog, WatchedDirsManager) {\n    jQuery(function($) {\n        var watchedDirsOptions = {\n            addWatchedDirUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(addWatchedDirUrl) , jamonWriter);
    jamonWriter.write("\",\n            removeWatchedDirUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(removeWatchedDirUrl) , jamonWriter);
    jamonWriter.write("\",\n            watchedDirs: ");
    // A null value becomes the JavaScript literal null; otherwise the JSON text is written with no
    // escaping and no quotes, so it is read as an object or array literal rather than a string.
    if(watchedDirsJson == null)
    {
      jamonWriter.write("null");
    }
    else
    {
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(watchedDirsJson) , jamonWriter);
    }
    jamonWriter.write(",\n            tableId: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableId) , jamonWriter);
    jamonWriter.write("\"\n        };\n        var watchedDirsManager = new WatchedDirsManager(watchedDirsOptions);\n\n        var resultOptions = {\n            searchUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(searchUrl) , jamonWriter);
    jamonWriter.write("\",\n            tableId: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableId) , jamonWriter);
    jamonWriter.write("\",\n            path: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(path) , jamonWriter);
    jamonWriter.write("\",\n            queryTerms: ");
    // Unlike the quoted string fields, queryTerms is passed through Util.escapeForJS and then
    // written unquoted with no further escaping, so the result must itself be a valid JavaScript
    // expression.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(queryTermsJson)) , jamonWriter);
    // The manager created above is handed to the result view, so the view and the watched-dirs
    // calls share one manager instance.
    jamonWriter.write(",\n            watchedDirsManager: watchedDirsManager\n        };\n        var view = new FileSearchResultListView(resultOptions);\n\n        var quotaOptions = {\n            setQuotaUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(setQuotaUrl) , jamonWriter);
    jamonWriter.write("\",\n            tableId: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableId) , jamonWriter);
    jamonWriter.write("\"\n        };\n        var editDialog = new QuotaEditDialog(quotaOptions);\n    });\n});\n</script>\n");
  }
  
  /**
   * Header row of nine columns: an empty narrow first cell, name, parent, owner, group,
   * permissions, two right-aligned wrapping numeric columns for file count and disk space, and an
   * empty narrow last cell. Labels come from I18n and are HTML-escaped.
   */
  protected void __jamon_innerUnit__renderHeaderRow(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<tr>\n    <th class=\"widthMin\"></th>\n    <th class=\"widthMin\"><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parent")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.owner")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.group")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.permissions")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th class=\"alignRight wrap\"><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileCount")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th class=\"alignRight wrap\"><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.diskSpace")) , jamonWriter);
    jamonWriter.write("</div></th>\n    <th class=\"widthMin\"></th>\n</tr>\n");
  }
}
