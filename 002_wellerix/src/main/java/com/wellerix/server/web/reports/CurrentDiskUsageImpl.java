/*
 * Renders the body and title bar of the current disk usage report page. The constructor copies the
 * service, nameservice, spec, page model, error message and last index time out of the ImplData,
 * and child_render_4 writes the page from those fields. It writes a last-indexed banner and an
 * optional error alert. It then writes either help text when the model has no rows, or three bar
 * charts, CSV and XLS download links and a client-side component fed with the rows.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.reports.CurrentDiskUsageModel;
import com.wellerix.reports.CurrentDiskUsageReportSpec;
import com.wellerix.reports.CurrentDiskUsageRowModel;
import com.wellerix.reports.ReportGroupBy;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.Bar;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

/**
 * The current disk usage report.
 */
public class CurrentDiskUsageImpl extends ReportsBaseImpl implements CurrentDiskUsage.Intf
{

  private final DbService service;
  private final String nameservice;
  private final CurrentDiskUsageReportSpec spec;
  private final CurrentDiskUsageModel pageModel;
  private final String errorMessage;
  private final Instant lastIndexTime;

  /**
   * Adds no defaults of its own and only lets the base report template fill its optional
   * arguments; it is static so it can run inside the super call before any field exists.
   */
  protected static CurrentDiskUsage.ImplData __jamon_setOptionalArguments(CurrentDiskUsage.ImplData p_implData)
  {
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CurrentDiskUsageImpl(TemplateManager p_templateManager, CurrentDiskUsage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    nameservice = p_implData.getNameservice();
    spec = p_implData.getSpec();
    pageModel = p_implData.getPageModel();
    errorMessage = p_implData.getErrorMessage();
    lastIndexTime = p_implData.getLastIndexTime();
  }

  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    final List<CurrentDiskUsageRowModel> reportData = pageModel.getData();
    // Checked once; the result decides whether the add-directories link appears and is also handed
    // to populateBarData for each of the three charts.
    final boolean hasAdminAuthority = CurrentUser.hasAuthorityForService(service,
        "ROLE_ADMIN");
    jamonWriter.write("<div class=\"alert alert-info\">\n  ");


    // The translated message receives the medium date-time and the full timezone name joined by a
    // comma. The short timezone name is appended in parentheses after translation, outside the
    // message wording, and the whole text is HTML-escaped.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("ui.lastIndexedAt", Humanize.humanizeDateTimeMedium(lastIndexTime) +
      ", " + Humanize.getTimezoneFullDisplayName(lastIndexTime)) + " (" + Humanize.getTimezoneDisplayName(lastIndexTime) + ")"), jamonWriter);
    jamonWriter.write("\n</div>\n\n");


    // The error alert is written in addition to, not instead of, the report content below, so a
    // page can show an error together with rows or the empty-state help.
    if (errorMessage != null)
    {
      jamonWriter.write("\n    <div class=\"alert alert-danger\">\n        ");
      Escaping.HTML.write(StandardEmitter.valueOf(errorMessage), jamonWriter);
      jamonWriter.write("\n    </div>\n");
    }

    jamonWriter.write("\n\n");
    if (reportData.isEmpty())
    {
      jamonWriter.write("\n  <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.headlamp.help.noWatchedDirectories")), jamonWriter);
      jamonWriter.write("</p>\n");


      // The link to the HDFS page for current directories is offered only when rows are grouped by
      // directory and the user holds ROLE_ADMIN for this service; otherwise just the help sentence
      // is shown.
      if (spec.getGroupBy() == ReportGroupBy.DIRECTORY && hasAdminAuthority)
      {
        jamonWriter.write("\n  <p>");
        // Unlike the surrounding text, the translated message carrying the URL argument is written
        // with no escaping, so markup in the message reaches the page as is.
        Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.headlamp.help.addWatchedDirectories",
                                   CmfPath.HDFS.getReportPageUrl(service, nameservice,
                                                                 FileSearchModel.QueryId.CURRENT_DIRS, ""))), jamonWriter);
        jamonWriter.write("</p>\n");
      }

      jamonWriter.write("\n");

    } else { // reportData is not empty

      jamonWriter.write("\n    <div class=\"row-fluid keep\">\n        <span class=\"col-xs-4 span4\">\n            ");

      // Each chart gets its own Bar over the same rows, differing only in the DiskGraphValue
      // chosen and the unit: both byte charts use bytes, the file count chart uses integer.
      final Bar bytesBar = new Bar(getTemplateManager());
      bytesBar.setUnit("bytes");
      bytesBar.renderNoFlush(jamonWriter, I18n.t("label.bytes"),
                             pageModel.populateBarData(reportData, DiskGraphValue.BYTES, hasAdminAuthority));
      jamonWriter.write("\n        </span>\n\n        <span class=\"col-xs-4 span4\">\n            ");

      final Bar rawBytesBar = new Bar(getTemplateManager());
      rawBytesBar.setUnit("bytes");
      rawBytesBar.renderNoFlush(jamonWriter, I18n.t("label.rawBytes"),
                                pageModel.populateBarData(reportData, DiskGraphValue.RAW_BYTES, hasAdminAuthority));
      jamonWriter.write("\n        </span>\n\n        <span class=\"col-xs-4 span4\">\n            ");

      final Bar fileCountBar = new Bar(getTemplateManager());
      fileCountBar.setUnit("integer");
      fileCountBar.renderNoFlush(jamonWriter, I18n.t("label.fileCount"),
                                 pageModel.populateBarData(reportData, DiskGraphValue.FILE_COUNT, hasAdminAuthority));
      jamonWriter.write("\n        </span>\n    </div>\n\n<br/>\n\n<div class=\"table-controls\">\n  <a class=\"btn btn-default\" href=\"");
      // The spec URL is STRICT_HTML-escaped for the attribute and the format parameter is joined
      // with an escaped ampersand, so the link forms a valid query only when that URL already
      // carries a query string.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(spec.getUrl(service, nameservice)), jamonWriter);
      jamonWriter.write("&amp;format=CSV\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadCSV")), jamonWriter);
      jamonWriter.write("</a>\n  <a class=\"btn btn-default\" href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(spec.getUrl(service, nameservice)), jamonWriter);
      jamonWriter.write("&amp;format=XLS\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadXLS")), jamonWriter);
      jamonWriter.write("</a>\n</div>\n\n");

      final SimpleKOComponent pageComponent = new SimpleKOComponent(getTemplateManager());
      // Guava's ImmutableMap.of rejects null values, so a null group-by on the spec makes this
      // call throw instead of rendering the component.
      pageComponent.setParameters(ImmutableMap.of(
        "reportData", reportData,
        "groupBy", spec.getGroupBy()));
      pageComponent.setJsPath("cloudera/cmf/reports/CurrentDiskUsagePage");
      pageComponent.renderNoFlush(jamonWriter, "currentDiskUsagePage");

      jamonWriter.write("\n");

    }

    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
// The breadcrumb title is the spec's title resource, translated at render time; the last argument
// is passed as null.
__jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t(spec.getTitleResourceId()), service, nameservice, null); jamonWriter.write("\n");
  }
}
