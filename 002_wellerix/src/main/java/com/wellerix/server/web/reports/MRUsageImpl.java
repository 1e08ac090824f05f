/*
 * Renders the body of a job usage report page whose columns count jobs, tasks, maps, reduces,
 * bytes, CPU and memory. The constructor copies the service, report model and optional error
 * message out of ImplData. The render chain in ReportsBaseImpl then calls child_render_4, which
 * writes, in order, the time aggregation and time range include, an escaped error alert if one was
 * given, and then either a no-results message or download links and the data table. renderTitleBar
 * sends only the report's title to the shared breadcrumb renderer.
 */
package com.wellerix.server.web.reports;

import com.wellerix.reports.MRUsageReportRowModel;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Gets its page frame and title bar logic from ReportsBaseImpl, and fills in only the report body
 * and the title bar.
 */
public class MRUsageImpl
    extends com.wellerix.server.web.reports.ReportsBaseImpl
    implements com.wellerix.server.web.reports.MRUsage.Intf
{

  /**
   * Sets no optional arguments of its own; it passes the data to the base class so the inherited
   * defaults are applied. It runs inside the super(...) argument, so those defaults are set before
   * any base constructor reads the data.
   */
  protected static com.wellerix.server.web.reports.MRUsage.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.reports.MRUsage.ImplData p_implData)
  {
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Copies the three report values into final fields once. render methods later read only these
   * fields, so changing ImplData after construction does not affect the output.
   */
  public MRUsageImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.reports.MRUsage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    model = p_implData.getModel();
    errorMessage = p_implData.getErrorMessage();
  }

  /**
   * Called from ReportsBaseImpl.child_render_3; writes straight to the given writer without
   * flushing. model and its report spec must be non-null, because they are dereferenced with no
   * check.
   */
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The config include gets the same time aggregation and time range that produced model's data,
    // so the controls show the current selection.
    com.wellerix.server.web.reports.include.MRUsageReportConfig reportConfig = new com.wellerix.server.web.reports.include.MRUsageReportConfig(getTemplateManager());
    reportConfig.renderNoFlush(jamonWriter, model.getReportSpec().getTimeAggregation(), model.getReportSpec().getTimeRange());
    jamonWriter.write("\n\n");
    // A null errorMessage means no alert. Any other value, even an empty string, produces the
    // alert div, with its text HTML-escaped.
    if (errorMessage != null) {
      jamonWriter.write("\n<div class=\"alert alert-danger alert-with-icon\">\n");
      Escaping.HTML.write(StandardEmitter.valueOf(errorMessage), jamonWriter);
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n\n");
    // An empty data list replaces both the download links and the table with one translated
    // message. getData() must not return null.
    if (model.getData().isEmpty()) {
      jamonWriter.write("\n<p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noResultsFound")), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    else {
      // The two download links differ only in the format parameter appended to the same report
      // URL. That URL comes from the spec and the service.
      jamonWriter.write("\n<div class=\"table-controls\">\n<a class=\"btn btn-default\" href=\"");
      // STRICT_HTML escaping is used because the URL sits inside a double-quoted attribute; the
      // literal "&amp;format=CSV" then assumes getUrl already returns a query string, so the
      // parameter joins with an ampersand.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(model.getReportSpec().getUrl(service)), jamonWriter);
      jamonWriter.write("&amp;format=CSV\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadCSV")), jamonWriter);
      jamonWriter.write("</a>\n<a class=\"btn btn-default\" href=\"");
      // getUrl(service) is called again for the XLS link rather than reusing the first result, so
      // both links depend on it returning the same value each time.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(model.getReportSpec().getUrl(service)), jamonWriter);
      jamonWriter.write("&amp;format=XLS\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadXLS")), jamonWriter);
      jamonWriter.write("</a>\n</div>\n\n<div id=\"reportContent\" class=\"YScroll\">\n    <div class=\"XScroll\">\n<table id=\"reportTable\" class=\"table table-striped table-condensed\">\n    <thead>\n        <tr>\n            <th><div>");
      // The header row has 20 columns. The cells written in the row loop below must stay in the
      // same order and number, or values will sit under the wrong headings.
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.date")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th><div>");
      // The second column heading changes with the report's grouping. The model supplies a
      // resource key, which is translated here like the fixed labels.
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(model.getLabelForOtherGroupBy())), jamonWriter);
      jamonWriter.write("</div></th>\n            <th><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.group")), jamonWriter);
      // Numeric columns get the text-right class in both the header and the body cells so the
      // numbers line up to the right.
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.jobCount")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.totalTasks")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.duration")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.failedMaps")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.totalMaps")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.failedReduces")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.totalReduces")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.mapInputBytes")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.mapOutputBytes")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hdfsBytesRead")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hdfsBytesWritten")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.localBytesRead")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.localBytesWritten")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.dataLocalMaps")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rackLocalMaps")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.totalCpuUsage")), jamonWriter);
      jamonWriter.write("</div></th>\n            <th class=\"text-right\"><div>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.physicalMemory")), jamonWriter);
      jamonWriter.write("</div></th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
      // Writes one table row per model row in list order, with no sorting or totals. Each value is
      // HTML-escaped after being turned into text.
      for (MRUsageReportRowModel row : model.getData()) {
        jamonWriter.write("\n        <tr>\n            <td>");
        // The first three cells are the time bucket, the second grouping value and the group. They
        // match the date, grouping-label and group headings.
        Escaping.HTML.write(StandardEmitter.valueOf(row.getTimeGroupBy()), jamonWriter);
        jamonWriter.write("</td>\n            <td>");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getGroupBy()), jamonWriter);
        jamonWriter.write("</td>\n            <td>");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getGroup()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getJobCount()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getTotalTasks()), jamonWriter);
        jamonWriter.write("</td>\n            <td>");
        // Duration is passed to humanizeSeconds, so row durations are read as seconds and shown as
        // readable text instead of a raw number. This cell is left-aligned like its header.
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeSeconds(row.getDuration())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getFailedMaps()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getTotalMaps()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getFailedReduces()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getTotalReduces()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        // The six byte counters and physical memory go through humanizeBytes, so the cells show
        // scaled sizes instead of raw byte counts.
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getMapInputBytes())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getMapOutputBytes())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getHdfsBytesRead())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getHdfsBytesWritten())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getLocalBytesRead())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getLocalBytesWritten())), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        // The data-local and rack-local map counts are written as plain numbers.
        Escaping.HTML.write(StandardEmitter.valueOf(row.getDataLocalMaps()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(row.getRackLocalMaps()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        // The CPU usage cell prints the raw getCpuMilliseconds() value as a plain number. It is
        // not passed through any Humanize helper.
        Escaping.HTML.write(StandardEmitter.valueOf(row.getCpuMilliseconds()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"text-right\">");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(row.getPhysicalMemoryBytes())), jamonWriter);
        jamonWriter.write("</td>\n        </tr>\n        ");
      }
      // Closes the table and both scroll wrappers opened before the header, so the markup stays
      // balanced whenever the table is written.
      jamonWriter.write("\n    </tbody>\n</table>\n</div>\n</div><!-- reportContent -->\n\n");
    }
    jamonWriter.write("\n");
  }

  /**
   * Passes null for service, nameservice and breadcrumbs. The shared renderer then builds an empty
   * breadcrumb list, and the title bar shows only the translated report title.
   */
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t(model.getReportSpec().getTitleResourceId()), null, null, null);
    jamonWriter.write("\n");
  }

  /**
   * Used only to build the download URLs.
   */
  private final com.wellerix.cmf.model.DbService service;
  /**
   * Supplies the report spec, the row data and the grouping label that the body reads.
   */
  private final com.wellerix.reports.MRUsageReportModel model;
  /**
   * An optional message; null means no alert is rendered.
   */
  private final java.lang.String errorMessage;
}
