/*
 * Writes the body of the browse page within the ReportsBaseImpl template. The constructor fills
 * defaults for unset optional arguments, this page's own first and then the inherited ones, and
 * copies everything into final fields. child_render_3 then emits, in order: the stylesheet
 * include, a heading with the service link and a help tooltip, the parent-directory trail, the
 * search filter, the result list wired to watched-directory and quota URLs, and a tip about
 * watched directories. Each helper method writes one fragment from those fields and the static
 * text chunks.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonCollection;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.reports.ReportsBaseImpl;

import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class BrowseImpl
  extends ReportsBaseImpl
  implements Browse.Intf
{
  /**
   * Applies this page's defaults, each only when no setter ran: showBreadcrumb becomes false, and
   * breadcrumbs, metadatas, watchedDirsJson and cannedQueries become null. The ReportsBaseImpl
   * pass runs afterwards on the same object for the inherited arguments.
   */
  protected static Browse.ImplData __jamon_setOptionalArguments(Browse.ImplData p_implData)
  {
    if(!p_implData.getShowBreadcrumb__IsNotDefault())
    {
      p_implData.setShowBreadcrumb(false);
    }
    if(!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    if(!p_implData.getMetadatas__IsNotDefault())
    {
      p_implData.setMetadatas(null);
    }
    if(!p_implData.getWatchedDirsJson__IsNotDefault())
    {
      p_implData.setWatchedDirsJson(null);
    }
    if(!p_implData.getCannedQueries__IsNotDefault())
    {
      p_implData.setCannedQueries(null);
    }
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public BrowseImpl(TemplateManager p_templateManager, Browse.ImplData p_implData)
  {
    // Defaulting runs as the super argument, so both the parent constructor and the field reads
    // below see a filled-in ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    showBreadcrumb = p_implData.getShowBreadcrumb();
    service = p_implData.getService();
    nameservice = p_implData.getNameservice();
    path = p_implData.getPath();
    searchUrl = p_implData.getSearchUrl();
    queryTermsJson = p_implData.getQueryTermsJson();
    breadcrumbs = p_implData.getBreadcrumbs();
    metadatas = p_implData.getMetadatas();
    watchedDirsJson = p_implData.getWatchedDirsJson();
    cannedQueries = p_implData.getCannedQueries();
  }

  private final boolean showBreadcrumb;
  private final DbService service;
  private final String nameservice;
  private final String path;
  private final String searchUrl;
  private final String queryTermsJson;
  private final List<Link> breadcrumbs;
  private final JsonCollection<FileSearchMetadata> metadatas;
  private final String watchedDirsJson;
  private final JsonCollection<CannedQuery> cannedQueries;
  /**
   * The page content itself, written to the writer handed down by the parent template without any
   * flush.
   */
  @Override protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.Css css
      = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/Browse.css");
    jamonWriter.write(__jamon_public_1);
    // The heading reads as the manage-directories label followed by the service link in
    // parentheses. The description message goes into a title attribute, which is why it uses
    // STRICT_HTML escaping.
    Escaping.HTML.write((StandardEmitter.valueOf( I18n.t("label.reports.manageDirs"))), jamonWriter);
    jamonWriter.write(__jamon_public_2);
    __jamon_innerUnit__renderServiceLink(jamonWriter, this.service, this.nameservice);
    jamonWriter.write(__jamon_public_3);
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( I18n.t("message.headlamp.browse.desc"))), jamonWriter);
    jamonWriter.write(__jamon_public_4);
    __jamon_innerUnit__renderParents(jamonWriter);
    jamonWriter.write(__jamon_public_5);
    com.wellerix.server.web.headlamp.hdfs.include.FileSearchFilter filter
      = new com.wellerix.server.web.headlamp.hdfs.include.FileSearchFilter(getTemplateManager());
    filter.renderNoFlush(jamonWriter, this.cannedQueries, this.metadatas, this.queryTermsJson);
    jamonWriter.write(__jamon_public_6);
    com.wellerix.server.web.headlamp.hdfs.include.FileSearchResultListView resultList
      = new com.wellerix.server.web.headlamp.hdfs.include.FileSearchResultListView(getTemplateManager());
    // The result list receives three action URLs built for this service and nameservice:
    // watched-directory "add", watched-directory "remove" and quota "set". It also receives the
    // current watched directories as JSON.
    resultList.renderNoFlush(jamonWriter, this.service, this.queryTermsJson, this.path, this.searchUrl,
      CmfPath.WatchedDir.buildGetUrl(this.service, this.nameservice, "add", null),
      CmfPath.WatchedDir.buildGetUrl(this.service, this.nameservice, "remove", null),
      CmfPath.Quota.buildGetUrl(this.service, this.nameservice, "set", null),
      this.watchedDirsJson);
    jamonWriter.write(__jamon_public_7);
    __jamon_innerUnit__renderWatchedDirsTip(jamonWriter);
    jamonWriter.write(__jamon_public_8);
  }
  private final static char[] __jamon_public_1 = ("\n\n<h1>").toCharArray();
  private final static char[] __jamon_public_2 = (" (").toCharArray();
  private final static char[] __jamon_public_3 = (")\n<span title=\"").toCharArray();
  private final static char[] __jamon_public_4 = ("\" class=\"icon-question-sign\"></span>\n</h1>\n\n").toCharArray();
  private final static char[] __jamon_public_5 = ("\n\n").toCharArray();
  private final static char[] __jamon_public_6 = ("\n\n").toCharArray();
  private final static char[] __jamon_public_7 = ("\n\n").toCharArray();
  private final static char[] __jamon_public_8 = ("\n\n").toCharArray();
  /**
   * Writes a one-entry trail that links to the reports page and does not depend on the breadcrumbs
   * field.
   */
  private void __jamon_innerUnit__renderBreadcrumbs(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(__jamon_innerUnit__renderBreadcrumbs_1);
    com.wellerix.server.web.common.include.Breadcrumb breadcrumb
      = new com.wellerix.server.web.common.include.Breadcrumb(getTemplateManager());
    breadcrumb.renderNoFlush(jamonWriter, new Link(I18n.t("label.reports"), CmfPath.getReportsLink()));
    jamonWriter.write(__jamon_innerUnit__renderBreadcrumbs_2);
  }
  private final static char[] __jamon_innerUnit__renderBreadcrumbs_1 = ("<ul class=\"breadcrumb\">\n    ").toCharArray();
  private final static char[] __jamon_innerUnit__renderBreadcrumbs_2 = ("\n</ul>\n").toCharArray();
  /**
   * Writes the parent-directory trail only when breadcrumbs has at least two entries, with null
   * counting as zero. Example: for entries root, data, logs, root and data become Breadcrumb links
   * and logs is shown in bold. A single entry produces just a newline.
   */
  private void __jamon_innerUnit__renderParents(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    int i = 0;
    int length = breadcrumbs != null ? breadcrumbs.size() : 0;
    if (length > 1)
    {
      jamonWriter.write(__jamon_innerUnit__renderParents_1);
      for (Link link : breadcrumbs)
      {
        jamonWriter.write(__jamon_innerUnit__renderParents_2);
        // The last crumb is the current directory and is shown without a link.
        if (++i != length)
        {
          jamonWriter.write(__jamon_innerUnit__renderParents_3);
          com.wellerix.server.web.common.include.Breadcrumb breadcrumb
      = new com.wellerix.server.web.common.include.Breadcrumb(getTemplateManager());
   breadcrumb.renderNoFlush(jamonWriter, link);
          jamonWriter.write(__jamon_innerUnit__renderParents_4);
        }
        else
        {
          jamonWriter.write(__jamon_innerUnit__renderParents_5);
          Escaping.HTML.write((StandardEmitter.valueOf( link.getText())), jamonWriter);
          jamonWriter.write(__jamon_innerUnit__renderParents_6);
        }
        jamonWriter.write(__jamon_innerUnit__renderParents_7);
      }
      jamonWriter.write(__jamon_innerUnit__renderParents_8);
    }
    jamonWriter.write(__jamon_innerUnit__renderParents_9);
  }
  private final static char[] __jamon_innerUnit__renderParents_1 = ("\n<ul class=\"breadcrumb\">\n    ").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_2 = ("\n        ").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_3 = ("\n            ").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_4 = ("\n        ").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_5 = ("\n            <strong>").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_6 = ("</strong>\n        ").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_7 = ("\n    ").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_8 = ("\n</ul>\n").toCharArray();
  private final static char[] __jamon_innerUnit__renderParents_9 = ("\n").toCharArray();
  /**
   * Writes an h2 made of the directory label and the text of the last breadcrumb, for example the
   * label followed by ": logs" when the entries are root, data, logs. With null or empty
   * breadcrumbs only a newline is written, so get(size()-1) is never reached on an empty list.
   */
  private void __jamon_innerUnit__renderRegionTitleText(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    if (breadcrumbs != null && breadcrumbs.size() > 0)
    {
      jamonWriter.write(__jamon_innerUnit__renderRegionTitleText_1);
      Escaping.HTML.write((StandardEmitter.valueOf( I18n.t("label.directory"))), jamonWriter);
      jamonWriter.write(__jamon_innerUnit__renderRegionTitleText_2);
      Escaping.HTML.write((StandardEmitter.valueOf( breadcrumbs.get(breadcrumbs.size()-1).getText())), jamonWriter);
      jamonWriter.write(__jamon_innerUnit__renderRegionTitleText_3);
    }
    jamonWriter.write(__jamon_innerUnit__renderRegionTitleText_4);
  }
  private final static char[] __jamon_innerUnit__renderRegionTitleText_1 = ("\n    <h2>").toCharArray();
  private final static char[] __jamon_innerUnit__renderRegionTitleText_2 = (": ").toCharArray();
  private final static char[] __jamon_innerUnit__renderRegionTitleText_3 = ("</h2>\n").toCharArray();
  private final static char[] __jamon_innerUnit__renderRegionTitleText_4 = ("\n").toCharArray();
  /**
   * Builds two report URLs for this nameservice, current and daily historical disk usage grouped
   * by directory, and passes them as arguments to the translated tip message.
   */
  private void __jamon_innerUnit__renderWatchedDirsTip(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(__jamon_innerUnit__renderWatchedDirsTip_1);
    String currDiskUrl = CmfPath.Report.buildGetUrl(
          this.service, "nameservices", this.nameservice,
          "currentDiskUsage?groupBy=DIRECTORY", null);
    // The query string already contains &amp; because the message below is written with
    // Escaping.NONE, so nothing else would encode the ampersand on output.
    String histDiskUrl = CmfPath.Report.buildGetUrl(
          this.service, "nameservices", this.nameservice,
          "historicalDiskUsage?groupBy=DIRECTORY&amp;timeAggregation=DAILY",
          null);
    // Written unescaped: the translated text and both URLs reach the page as they are, so they
    // must already be valid HTML.
    Escaping.NONE.write((StandardEmitter.valueOf( I18n.t("message.headlamp.browse.watcheddir.desc",
        currDiskUrl, histDiskUrl))), jamonWriter);
    jamonWriter.write(__jamon_innerUnit__renderWatchedDirsTip_2);
  }
  private final static char[] __jamon_innerUnit__renderWatchedDirsTip_1 = ("<p>\n    <span class=\"label-warning label inlineBlock\"><i class=\"icon-white icon-star\"></i></span>\n    ").toCharArray();
  private final static char[] __jamon_innerUnit__renderWatchedDirsTip_2 = ("\n</p>\n").toCharArray();
}
