/*
 * Renders the body and title bar of the historical disk usage report page. The constructor copies
 * every input from the ImplData into final fields, so rendering only reads them. The page shows
 * the report config form, a last-indexed notice, an optional error banner, and a stacked-area
 * chart of the top series. It then shows either help text when there are no rows, or CSV/XLS
 * download links and a script-driven table component. The single limit value caps both the rows
 * and the chart series taken from the model, and it also prefills the config form.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.reports.HistoricalDiskUsageModel;
import com.wellerix.reports.HistoricalDiskUsageReportSpec;
import com.wellerix.reports.HistoricalDiskUsageRowModel;
import com.wellerix.reports.ReportGroupBy;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.charts.LargePlotDialog;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.StackedArea;
import com.wellerix.server.web.common.charts.include.TimeSeriesPoint;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;
import com.wellerix.server.web.reports.include.ReportConfig;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.joda.time.Instant;

public class HistoricalDiskUsageImpl
  extends ReportsBaseImpl
  implements HistoricalDiskUsage.Intf
{
  /**
   * Applies ReportsBaseImpl's defaults for optional arguments before the superclass constructor
   * reads the data; this template adds no optional arguments of its own.
   */
  protected static HistoricalDiskUsage.ImplData __jamon_setOptionalArguments(HistoricalDiskUsage.ImplData p_implData)
  {
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HistoricalDiskUsageImpl(TemplateManager p_templateManager, HistoricalDiskUsage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.nameservice = p_implData.getNameservice();
    this.spec = p_implData.getSpec();
    this.diskUsage = p_implData.getDiskUsage();
    this.errorMessage = p_implData.getErrorMessage();
    this.lastIndexTime = p_implData.getLastIndexTime();
    this.limit = p_implData.getLimit();
  }
  
  private final DbService service;
  private final String nameservice;
  private final HistoricalDiskUsageReportSpec spec;
  private final HistoricalDiskUsageModel diskUsage;
  private final String errorMessage;
  private final Instant lastIndexTime;
  private final int limit;
  
  /**
   * Breadcrumbs use the same localized title as the page body; the null last argument passes no
   * extra breadcrumb links.
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t(this.spec.getTitleResourceId()), this.service, this.nameservice, null);
    jamonWriter.write("\n");
  }
  
  /**
   * Builds the page body. The model queries run first, then each section is written in a fixed
   * order so the HTML nests correctly.
   */
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // Top-N cutoff. For example, with a limit of 10 and 14 distinct names, only 10 rows and series
    // are shown.
    int NUMBER_OF_TOP_USERS = this.limit;
    this.spec.getAggregation().getDateTimeFormatter();
    String pageTitle = I18n.t(this.spec.getTitleResourceId());
    boolean hasAdminAuthority = CurrentUser.hasAuthorityForService(this.service, "ROLE_ADMIN");
    boolean showHistorically = true;
    // With exactly one snapshot there is no time span to plot, so the chart is suppressed, but the
    // table below is still rendered.
    if (this.diskUsage.getNumSnapshots() == 1) {
      showHistorically = false;
    }
    List<HistoricalDiskUsageRowModel> reportData = this.diskUsage.getData(NUMBER_OF_TOP_USERS);
    // Series are derived from the already-limited rows, so the chart and the table cover the same
    // top entries.
    Map<String, List<TimeSeriesPoint>> allSeries = this.diskUsage.getChartData(reportData, NUMBER_OF_TOP_USERS);
    List<String> allNames = this.diskUsage.getNames();
    List<String> firstNNames = this.diskUsage.getFirstNNames(NUMBER_OF_TOP_USERS);
    // The same id is given to every chart and to the dialog, which is how a chart finds its
    // enlarged-view dialog.
    String largePlotDialogId = "largePlotDialog";
    Css t_css = new Css(getTemplateManager());
    t_css.renderNoFlush(jamonWriter, "/static/cms/css/chart.css");
    jamonWriter.write("\n\n");
    
    ReportConfig config = new ReportConfig(getTemplateManager());
    config.renderNoFlush(jamonWriter, this.spec.getTimeRange(), this.spec.getDiskGraphValue(), this.spec.getAggregation(), ImmutableMap.of("groupBy", this.spec.getGroupBy()), this.limit);
    jamonWriter.write("\n\n<div class=\"alert alert-info\">\n  ");
    // The text combines the medium date-time, the full timezone name, and the short timezone name
    // in parentheses. It is HTML-escaped.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("ui.lastIndexedAt", Humanize.humanizeDateTimeMedium(this.lastIndexTime) + ", " + Humanize.getTimezoneFullDisplayName(this.lastIndexTime)) + " (" + Humanize.getTimezoneDisplayName(this.lastIndexTime) + ")"), jamonWriter);
    jamonWriter.write("\n</div>\n\n\n");
    // A null message means no error banner is written at all.
    if (this.errorMessage != null)
    {
      jamonWriter.write("\n<div class=\"alert alert-danger alert-with-icon\">\n  ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(this.errorMessage), jamonWriter);
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n\n");
    // The chart needs both rows and more than one snapshot; an empty report or a single snapshot
    // skips the chart and its dialog.
    if ((!reportData.isEmpty()) && (showHistorically))
    {
      jamonWriter.write("\n<div class=\"text-center\">\n  ");
      // Only these three graph values produce a chart. Any other value leaves just the empty
      // centered wrapper.
      if (this.spec.getDiskGraphValue() == DiskGraphValue.BYTES)
      {
        jamonWriter.write("\n  ");
        StackedArea t_bytesChart = new StackedArea(getTemplateManager());
        t_bytesChart.setUnit("bytes");
        t_bytesChart.setLargePlotDialogId(largePlotDialogId);
        t_bytesChart.renderNoFlush(jamonWriter, pageTitle + " " + I18n.t("label.bytes"), allSeries, "bytesUsageChart");
        jamonWriter.write("\n  ");
      }
      else if (this.spec.getDiskGraphValue() == DiskGraphValue.RAW_BYTES)
      {
        jamonWriter.write("\n  ");
        StackedArea t_rawBytesChart = new StackedArea(getTemplateManager());
        t_rawBytesChart.setUnit("bytes");
        t_rawBytesChart.setLargePlotDialogId(largePlotDialogId);
        t_rawBytesChart.renderNoFlush(jamonWriter, pageTitle + " " + I18n.t("label.rawBytes"), allSeries, "rawBytesUsageChart");
        jamonWriter.write("\n  ");
      }
      else if (this.spec.getDiskGraphValue() == DiskGraphValue.FILE_COUNT)
      {
        // No unit is set here, because file counts are plain numbers rather than byte sizes.
        jamonWriter.write("\n  ");
        StackedArea t_fileCountChart = new StackedArea(getTemplateManager());
        t_fileCountChart.setLargePlotDialogId(largePlotDialogId);
        t_fileCountChart.renderNoFlush(jamonWriter, pageTitle + " " + I18n.t("label.fileCount"), allSeries, "fileCountUsageChart");
        jamonWriter.write("\n  ");
      }
      jamonWriter.write("\n</div><!-- well -->\n");
      

      // The dialog is emitted only inside this branch, so it exists only when a chart could
      // reference it.
      LargePlotDialog largePlotDialog = new LargePlotDialog(getTemplateManager());
      largePlotDialog.setId(largePlotDialogId);
      largePlotDialog.renderNoFlush(jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    // For an empty report, help text appears only when grouping by directory; other groupings
    // produce no message.
    if (reportData.isEmpty())
    {
      jamonWriter.write("\n  ");
      if (this.spec.getGroupBy() == ReportGroupBy.DIRECTORY)
      {
        jamonWriter.write("\n    <p>");
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.headlamp.help.noWatchedDirectories")), jamonWriter);
        jamonWriter.write("</p>\n    ");
        // Only users with the admin role on this service get the link to the HDFS
        // current-directories report page.
        if (hasAdminAuthority)
        {
          jamonWriter.write("\n    <p>");
          org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.headlamp.help.addWatchedDirectories", 
            CmfPath.HDFS.getReportPageUrl(this.service, this.nameservice, FileSearchModel.QueryId.CURRENT_DIRS, ""))), jamonWriter);
          jamonWriter.write("</p>\n    ");
        }
        jamonWriter.write("\n  ");
      }
      jamonWriter.write("\n");
    }
    else
    {
      // Both download links reuse the report URL and add a format parameter with "&amp;", since
      // the ampersand sits inside an HTML attribute.
      jamonWriter.write("\n<div class=\"table-controls\">\n<a class=\"btn btn-default\" href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(this.spec.getUrl(this.service, this.nameservice)), jamonWriter);
      jamonWriter.write("&amp;format=CSV\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadCSV")), jamonWriter);
      jamonWriter.write("</a>\n<a class=\"btn btn-default\" href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(this.spec.getUrl(this.service, this.nameservice)), jamonWriter);
      jamonWriter.write("&amp;format=XLS\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadXLS")), jamonWriter);
      jamonWriter.write("</a>\n</div>\n\n");
      
      SimpleKOComponent simpleKOComponent = new SimpleKOComponent(getTemplateManager());
      // showOther is true when the model has more names than the top-N list. For example, 14 names
      // against a first-N list of 10 gives true.
      simpleKOComponent.setParameters(ImmutableMap.of("reportData", reportData, "groupBy", this.spec.getGroupBy(), "diskGraphValue", this.spec.getDiskGraphValue(), "firstNNames", firstNNames, "showOther", Boolean.valueOf(allNames.size() > firstNNames.size())));
      simpleKOComponent.setJsPath("cloudera/cmf/reports/HistoricalDiskUsagePage");
      simpleKOComponent.renderNoFlush(jamonWriter, "historicalDiskUsagePage");
      jamonWriter.write("\n\n");
    }
    jamonWriter.write("\n");
  }
}
