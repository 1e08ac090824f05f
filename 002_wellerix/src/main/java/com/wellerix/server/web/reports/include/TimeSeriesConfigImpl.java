/*
 * Renders a genReport form that offers four aggregation choices (hourly, six-hourly, daily and
 * weekly), a time period section from TimeRangeUI and a submit button. When an aggregation target
 * is given, the form also carries a hidden groupBy field holding that target's category. The
 * constructor copies the arguments from TimeSeriesConfig.ImplData, and only renderNoFlush uses
 * them, writing to the caller's writer without flushing. Unlike ReportConfigImpl, this form has no
 * disk graph picker, no limit field, no map of carried parameters and no id on its select.
 */
package com.wellerix.server.web.reports.include;

import com.wellerix.reports.TimeAggregation;
import com.wellerix.server.web.common.I18n;

public class TimeSeriesConfigImpl
    extends org.jamon.AbstractTemplateImpl
    implements TimeSeriesConfig.Intf
{
  /**
   * There are no optional arguments to fill in, so the data passes through unchanged.
   */
  protected static TimeSeriesConfig.ImplData __jamon_setOptionalArguments(TimeSeriesConfig.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * Copies each argument once; the final fields below are the only state renderNoFlush reads.
   */
  public TimeSeriesConfigImpl(org.jamon.TemplateManager p_templateManager, TimeSeriesConfig.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeAggregation = p_implData.getTimeAggregation();
    timeRange = p_implData.getTimeRange();
    aggregationTarget = p_implData.getAggregationTarget();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form name=\"genReport\" id=\"genReport\" class=\"form-inline cmf-search-panel\">\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.timeAggregation") ), jamonWriter);
    // Option values go through STRICT_HTML because they sit inside quoted attributes, while the
    // visible labels use HTML.
    jamonWriter.write("</label>\n      <select name=\"timeAggregation\" class=\"form-control input-medium\">\n        <option name=\"hourly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.HOURLY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      // Selection uses reference equality against each constant. A null value, or one not offered
      // here such as MONTHLY, marks no option, so the browser falls back to the first one, hourly.
      if (timeAggregation == TimeAggregation.HOURLY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hourly") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"monthly\" value=\"");
    // The select submits this value attribute; the option's name attribute plays no part in what
    // the form sends.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.SIX_HOURLY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (timeAggregation == TimeAggregation.SIX_HOURLY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sixHourly") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"daily\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.DAILY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (timeAggregation == TimeAggregation.DAILY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.daily") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"weekly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.WEEKLY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (timeAggregation == TimeAggregation.WEEKLY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.weekly") ), jamonWriter);
    jamonWriter.write("</option>\n      </select>\n  </div>\n\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.timePeriod") ), jamonWriter);
    jamonWriter.write("</label>\n    ");
    // A separate TimeRangeUI template sharing this template manager draws the time period controls
    // inline, without flushing.
    com.wellerix.server.web.common.include.TimeRangeUI timeRangeUI = new com.wellerix.server.web.common.include.TimeRangeUI(getTemplateManager());
    timeRangeUI.renderNoFlush(jamonWriter, timeRange);
    jamonWriter.write("\n  </div>\n\n  <div class=\"form-group\">\n    <button class=\"btn btn-primary\" type=\"submit\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.generateReport") ), jamonWriter);
    jamonWriter.write("</button>\n    ");

      // When the target is null, the hidden field is left out, so the submitted form has no
      // groupBy parameter at all.
      if (aggregationTarget != null) {

    jamonWriter.write("\n        <input type=\"hidden\" name=\"groupBy\" value=\"");
    // The category returned by getCategory is converted to text and then escaped into the
    // attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( aggregationTarget.getCategory() ), jamonWriter);
    jamonWriter.write("\"/>\n    ");

      }

    jamonWriter.write("\n  </div>\n</form>\n");
  }

  /**
   * These fields are captured in the constructor; timeRange is only passed on to TimeRangeUI, and
   * aggregationTarget may be null.
   */
  private final TimeAggregation timeAggregation;
  private final com.wellerix.reports.TimeRange timeRange;
  private final com.wellerix.cmon.TimeSeriesEntityType aggregationTarget;
}
