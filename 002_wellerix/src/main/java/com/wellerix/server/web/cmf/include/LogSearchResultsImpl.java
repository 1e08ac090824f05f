/*
 * Writes the static HTML skeleton of the log search results area, with each visible label looked
 * up through I18n.t and HTML-escaped before it is written. renderNoFlush emits a hidden no-results
 * message, a results table, a hidden errors section and empty hidden timestamp holders, and writes
 * no search data itself. The summary and pagination block is emitted twice through the private
 * inner method, before and after the tables, and only the first call adds the statistics line and
 * the nested LogSearchStats dialog.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class LogSearchResultsImpl
  extends org.jamon.AbstractTemplateImpl
 implements LogSearchResults.Intf
{
  /**
   * There are no optional arguments, so the data is passed on unchanged.
   */
  protected static LogSearchResults.ImplData __jamon_setOptionalArguments(LogSearchResults.ImplData p_implData)
  {
    return p_implData;
  }
  public LogSearchResultsImpl(org.jamon.TemplateManager p_templateManager, LogSearchResults.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class='resultsInnerContainer'>\n<div id=\"noResultsMessage\" class=\"hidden resultsSummary\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noLogSearchResults") ), jamonWriter);
    jamonWriter.write("\n</div>\n\n");
    // The first summary passes true, so the statistics line and its dialog appear above the table.
    __jamon_innerUnit__renderResultsSummary(jamonWriter, true);
    jamonWriter.write("\n\n<div id=\"logResultsTableContainer\">\n<table class=\"DataTable results\">\n    <thead>\n        <tr>\n            <th class=\"host\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"loglevel\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logLevel") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"time\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.time") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"source\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.source") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"message\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.message") ), jamonWriter);
    // The tbody holds only a hidden resultTemplate row with empty host, level, time, source and
    // message cells and a view-log link with no href; this method adds no filled rows.
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n        <tr class=\"resultTemplate hidden\">\n            <td class=\"host\"></td>\n            <td class=\"loglevel\"></td>\n            <td class=\"time\"></td>\n            <td class=\"source\"></td>\n            <td class=\"message path\">\n                <pre class=\"message\"></pre>\n                <a class=\"messageLink\" target=\"_blank\"><i class=\"icon-share\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.viewLogFile") ), jamonWriter);
    jamonWriter.write("</a>\n            </td>\n        </tr>\n    </tbody>\n</table>\n\n<div class=\"sectionHead LogSearchErrors hidden\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.searchErrors") ), jamonWriter);
    jamonWriter.write("\n</div>\n<table class=\"DataTable LogSearchErrors hidden\">\n    <thead>\n        <tr>\n            <th class=\"message\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.errorMessage") ), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.errorLink") ), jamonWriter);
    // The error table starts hidden and, like the results table, has only a hidden template row
    // with empty message and hosts cells.
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n        <tr class=\"logSearchErrorTemplate hidden\">\n            <td class=\"message\"></td>\n            <td class=\"hosts\"><span></span></td>\n        </tr>\n    </tbody>\n</table>\n\n\n</div><!-- logResultsTableContainer -->\n\n");
    // Passing false repeats the pagination links below the tables without a second statistics
    // block, so the logSearchStats id and the dialog are written only once in the page.
    __jamon_innerUnit__renderResultsSummary(jamonWriter, false);
    // These timestamp holders are written empty and hidden; nothing in this class fills them.
    jamonWriter.write("\n\n</div><!-- resultsInnerContainer -->\n\n<div id=\"prevResultsTimestamps\" class=\"hidden\"></div>\n<div id=\"nextResultsTimestamp\" class=\"hidden\"></div>\n<div id=\"currentResultsTimestamp\" class=\"hidden\"></div>\n\n");
    return;
  }
  /**
   * Writes one resultsSummary block. When showStatsLink is true it first writes statistics labels
   * with empty strong elements, a link that targets #logSearchStatsDialog and then the
   * LogSearchStats dialog markup. In both cases it writes previous and next pagination links that
   * point at #.
   */
  private void __jamon_innerUnit__renderResultsSummary(final java.io.Writer jamonWriter, final boolean showStatsLink)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"resultsSummary\">\n    ");
    if (showStatsLink)
    {
      jamonWriter.write("\n    <div class=\"pull-right\" id=\"logSearchStats\">\n        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.machinesSearched") ), jamonWriter);
      jamonWriter.write(": <strong class=\"searched\"></strong>,\n        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.errors") ), jamonWriter);
      jamonWriter.write(": <strong class=\"notSearched\"></strong>,\n        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.searchTime") ), jamonWriter);
      jamonWriter.write(": <strong class=\"searchTime\"></strong>,\n        <strong><a href=\"#\" data-toggle=\"modal\" data-target=\"#logSearchStatsDialog\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.moreStatistics") ), jamonWriter);
      jamonWriter.write("</a></strong>\n        ");
      // A new LogSearchStats proxy on the same template manager renders the dialog into this
      // writer without flushing, so the dialog markup sits inside the logSearchStats div.
      LogSearchStats logSearchStats = new LogSearchStats(getTemplateManager());
      logSearchStats.renderNoFlush(jamonWriter
      );
      jamonWriter.write("\n    </div>\n    ");
    }
    jamonWriter.write("\n\n    <div class=\"LogPaginationLinks PaginationLinks pagination\">\n        <ul>\n            <li><a class=\"prevLink\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous") ), jamonWriter);
    jamonWriter.write("</a></li>\n            <li><a class=\"nextLink\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.next") ), jamonWriter);
    jamonWriter.write("</a></li>\n        </ul>\n    </div>\n</div>\n");
    return;
  }
}
