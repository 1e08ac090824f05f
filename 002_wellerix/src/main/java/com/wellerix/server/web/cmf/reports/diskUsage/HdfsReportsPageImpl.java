/*
 * Writes the body of the HDFS directory-usage report: a stylesheet include, a hidden container
 * with a Knockout-bound filter and results block, and a script that builds the client page object
 * from the arguments. The constructor first fills defaults for optional arguments left unset. It
 * then copies all values into final fields, which child_render_4 and the title-bar override read.
 */
package com.wellerix.server.web.cmf.reports.diskUsage;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonCollection;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.reports.CurrentDiskUsageReportSpec;
import com.wellerix.reports.HistoricalDiskUsageReportSpec;
import com.wellerix.reports.ReportGroupBy;
import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimePeriodType;
import com.wellerix.server.web.cmf.reports.diskUsage.include.FileSearchFilterAndResults;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.headlamp.hdfs.FileSearchMetadata;
import com.wellerix.server.web.reports.ReportsBaseImpl;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HdfsReportsPageImpl
  extends ReportsBaseImpl
  implements HdfsReportsPage.Intf
{
  
  private final DbService service;
  private final String nameservice;
  private final String setQuotaUrl;
  private final String addWatchedDirsUrl;
  private final String removeWatchedDirsUrl;
  private final String listWatchedDirsUrl;
  private final boolean showParent;
  private final boolean sortReverse;
  private final boolean filterable;
  private final String searchUrl;
  private final String searchType;
  private final String sortBy;
  private final JsonCollection<FileSearchMetadata> metadatas;
  private final String queryTermsJson;
  private final boolean searchOnLoad;
  
  /**
   * Fills only the optional arguments whose __IsNotDefault flag is false: false for the four
   * booleans and null for the five others. For example, a caller who set only sortBy keeps that
   * value while searchType becomes null. Parent defaults are filled last, and the same ImplData is
   * returned so it can go straight to super.
   */
  protected static HdfsReportsPage.ImplData __jamon_setOptionalArguments(HdfsReportsPage.ImplData p_implData)
  {
    
    if(!p_implData.getShowParent__IsNotDefault())
    {
      p_implData.setShowParent(false);
    }
    if(!p_implData.getSortReverse__IsNotDefault())
    {
      p_implData.setSortReverse(false);
    }
    if(!p_implData.getFilterable__IsNotDefault())
    {
      p_implData.setFilterable(false);
    }
    if(!p_implData.getSearchUrl__IsNotDefault())
    {
      p_implData.setSearchUrl(null);
    }
    if(!p_implData.getSearchType__IsNotDefault())
    {
      p_implData.setSearchType(null);
    }
    if(!p_implData.getSortBy__IsNotDefault())
    {
      p_implData.setSortBy(null);
    }
    if(!p_implData.getMetadatas__IsNotDefault())
    {
      p_implData.setMetadatas(null);
    }
    if(!p_implData.getQueryTermsJson__IsNotDefault())
    {
      p_implData.setQueryTermsJson(null);
    }
    if(!p_implData.getSearchOnLoad__IsNotDefault())
    {
      p_implData.setSearchOnLoad(false);
    }
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HdfsReportsPageImpl(org.jamon.TemplateManager p_templateManager, HdfsReportsPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the getters below already see filled-in
    // values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    nameservice = p_implData.getNameservice();
    setQuotaUrl = p_implData.getSetQuotaUrl();
    addWatchedDirsUrl = p_implData.getAddWatchedDirsUrl();
    removeWatchedDirsUrl = p_implData.getRemoveWatchedDirsUrl();
    listWatchedDirsUrl = p_implData.getListWatchedDirsUrl();
    showParent = p_implData.getShowParent();
    sortReverse = p_implData.getSortReverse();
    filterable = p_implData.getFilterable();
    searchUrl = p_implData.getSearchUrl();
    searchType = p_implData.getSearchType();
    sortBy = p_implData.getSortBy();
    metadatas = p_implData.getMetadatas();
    queryTermsJson = p_implData.getQueryTermsJson();
    searchOnLoad = p_implData.getSearchOnLoad();
  }
  
  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    String pageContainerId = "hdfsReportsContainer";
    // Both report links point at directory-grouped reports for this service and nameservice. The
    // history link covers the past 30 days in daily raw-byte points. Both links are inserted into
    // the translated watched-directory hint together with an icon class.
    String usageReportUrl = new CurrentDiskUsageReportSpec(ReportGroupBy.DIRECTORY).getUrl(service, nameservice);
    String usageHistoryUrl = new HistoricalDiskUsageReportSpec(ReportGroupBy.DIRECTORY, TimePeriodType.PAST_30_DAYS, TimeAggregation.DAILY, DiskGraphValue.RAW_BYTES).getUrl(service, nameservice);
    // Admin rights are checked per service rather than globally, and they only decide the admin
    // flag passed to the filter and results block.
    boolean isAdmin = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");

    new Css(getTemplateManager()).renderNoFlush(jamonWriter, "/static/cms/css/Browse.css");
    jamonWriter.write("\n\n<div id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(pageContainerId), jamonWriter);
    // The container starts with display none; its visible: true binding shows it only once the
    // script at the end applies the Knockout bindings.
    jamonWriter.write("\" data-bind=\"visible: true\" style=\"display: none\">\n  <!-- ko with: viewModel -->\n  ");
    new FileSearchFilterAndResults(getTemplateManager()).renderNoFlush(jamonWriter,
          I18n.t("message.headlamp.browse.watcheddir.hint",
              usageReportUrl,
              usageHistoryUrl,
              "fa fa-eye watched"),
          showParent,
          isAdmin);
    jamonWriter.write("\n  <!-- /ko -->\n</div>\n\n");
    new ProdScript(getTemplateManager()).renderNoFlush(jamonWriter, "cloudera/cmf/reports/diskUsage/HdfsReportsPage");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/reports/diskUsage/HdfsReportsPage'], function(HdfsReportsPage) {\n  jQuery(function($) {\n    var options = {\n      container: '#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(pageContainerId), jamonWriter);
    jamonWriter.write("',\n      metadatas:  ");
    // metadatas and queryTerms are written unquoted as JavaScript literals, so only escapeForJS is
    // applied to them. The quoted text values below also pass through JAVASCRIPT escaping.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(metadatas))), jamonWriter);
    jamonWriter.write(",\n      searchUrl:  '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(searchUrl)), jamonWriter);
    jamonWriter.write("',\n      setQuotaUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(setQuotaUrl)), jamonWriter);
    jamonWriter.write("',\n      addWatchedDirsUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(addWatchedDirsUrl)), jamonWriter);
    jamonWriter.write("',\n      removeWatchedDirsUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(removeWatchedDirsUrl)), jamonWriter);
    jamonWriter.write("',\n      listWatchedDirsUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(listWatchedDirsUrl)), jamonWriter);
    jamonWriter.write("',\n      queryTerms: ");
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(queryTermsJson)), jamonWriter);
    jamonWriter.write(",\n      searchType: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(searchType)), jamonWriter);
    jamonWriter.write("',\n      sortBy: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(sortBy)), jamonWriter);
    jamonWriter.write("',\n      sortReverse: ");
    // The booleans print as true or false, which HTML escaping leaves unchanged, so they land as
    // bare JavaScript booleans.
    Escaping.HTML.write(StandardEmitter.valueOf(sortReverse), jamonWriter);
    jamonWriter.write(",\n      filterable: ");
    Escaping.HTML.write(StandardEmitter.valueOf(filterable), jamonWriter);
    jamonWriter.write(",\n      searchOnLoad: ");
    Escaping.HTML.write(StandardEmitter.valueOf(searchOnLoad), jamonWriter);
    // The page object is created and bound only after the module has loaded and the DOM is ready.
    jamonWriter.write("\n    };\n    var page = new HdfsReportsPage(options);\n    page.applyBindings();\n  });\n});\n</script>\n");
  }
  
  
  
  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title bar is just a breadcrumb line: the translated title, the service and nameservice,
    // and null for the breadcrumb list.
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t("label.fileSearch.directoryUsageReport"),service,nameservice, null);
  jamonWriter.write("\n");
  }
  
}
