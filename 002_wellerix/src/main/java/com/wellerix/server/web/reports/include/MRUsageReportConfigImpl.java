/*
 * Writes the settings form for the MapReduce usage report. It has a select for the time
 * aggregation, a time-range control drawn by the TimeRangeUI include and a submit button. The
 * constructor copies both arguments out of ImplData into final fields, and renderNoFlush then
 * emits the markup in one pass, pre-selecting the option whose constant equals the stored
 * aggregation.
 */
package com.wellerix.server.web.reports.include;

import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimeRange;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeUI;

import java.io.IOException;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class MRUsageReportConfigImpl
  extends AbstractTemplateImpl
  implements MRUsageReportConfig.Intf
{
  /**
   * With no optional arguments there are no defaults to fill in, so the data passes through
   * unchanged.
   */
  protected static MRUsageReportConfig.ImplData __jamon_setOptionalArguments(MRUsageReportConfig.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * The fields are read after super returns. The hook runs first, so any default it might set
   * would already be visible here.
   */
  public MRUsageReportConfigImpl(TemplateManager p_templateManager, MRUsageReportConfig.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeAggregation = p_implData.getTimeAggregation();
    timeRange = p_implData.getTimeRange();
  }
  private final TimeAggregation timeAggregation;
  private final TimeRange timeRange;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter) throws IOException
  {
    // The form has no action or method attribute, so by HTML rules a submit sends the fields as a
    // GET request to the current page URL. The fields are the select named timeAggregation and
    // whatever inputs TimeRangeUI writes.
    jamonWriter.write("<form name=\"genReport\" id=\"genReport\" class=\"form-inline cmf-search-panel\">\n  <div class=\"form-group\">\n    <label>");
    // Label text comes from I18n and is HTML-escaped, so translated strings cannot inject markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.timeAggregation") ), jamonWriter);
    jamonWriter.write("</label>\n      <select class=\"form-control input-medium\" name=\"timeAggregation\">\n        <option name=\"hourly\" value=\"");
    // Values sit inside a quoted attribute and so use the stricter escaping, which also covers
    // quote characters. The submitted value is the constant's text form.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.HOURLY ), jamonWriter);
    jamonWriter.write("\"\n            ");
     // Compared by identity with each constant in turn. For example, WEEKLY marks only the third
     // option, and a null or unlisted value marks none, so the browser shows the first option,
     // hourly.
     if( timeAggregation == TimeAggregation.HOURLY ) {
        jamonWriter.write("selected=\"true\"");
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hourly") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"daily\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.DAILY ), jamonWriter);
    jamonWriter.write("\"\n            ");
     if( timeAggregation == TimeAggregation.DAILY ) {
        jamonWriter.write("selected=\"true\"");
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.daily") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"weekly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.WEEKLY ), jamonWriter);
    jamonWriter.write("\"\n            ");
     if( timeAggregation == TimeAggregation.WEEKLY ) {
        jamonWriter.write("selected=\"true\"");
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.weekly") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"monthly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.MONTHLY ), jamonWriter);
    jamonWriter.write("\"\n            ");
     if( timeAggregation == TimeAggregation.MONTHLY ) {
        jamonWriter.write("selected=\"true\"");
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.monthly") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"yearly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.YEARLY ), jamonWriter);
    jamonWriter.write("\"\n            ");
     if( timeAggregation == TimeAggregation.YEARLY ) {
        jamonWriter.write("selected=\"true\"");
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.yearly") ), jamonWriter);
    // The five options are written in fixed order, hourly through yearly, whatever the stored
    // value.
    jamonWriter.write("</option>\n      </select>\n  </div>\n\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.timePeriod") ), jamonWriter);
    jamonWriter.write("</label>\n    ");
    {
        // The block scopes this local. The include shares this template's manager and writes into
        // the same writer without flushing.
        TimeRangeUI timeRangeUI = new TimeRangeUI(getTemplateManager());
        timeRangeUI.renderNoFlush(jamonWriter, timeRange);
    }
    // The button has type submit, so clicking it sends the form without any script.
    jamonWriter.write("\n  </div>\n\n  <div class=\"form-group\">\n    <button class=\"btn btn-primary\" type=\"submit\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.generateReport") ), jamonWriter);
    jamonWriter.write("</button>\n  </div>\n</form>\n");
  }
}
