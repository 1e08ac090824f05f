/*
 * Renders an inline HTML report-settings form named genReport from values fixed when the object is
 * built. The form holds a disk graph value picker, a time aggregation picker, a time period
 * section drawn by TimeRangeUI, a numeric limit field, and a submit button followed by hidden
 * inputs. The constructor copies each argument out of ReportConfig.ImplData into final fields, so
 * one instance always renders the same configuration. renderNoFlush writes the markup to the given
 * writer in page order and leaves flushing to the caller. Every value this method writes itself
 * passes through Jamon escaping first.
 */
package com.wellerix.server.web.reports.include;

import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimeRange;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class ReportConfigImpl
    extends org.jamon.AbstractTemplateImpl
    implements ReportConfig.Intf
{
  /**
   * This template has no optional arguments, so the hook returns the data unchanged before the
   * superclass stores it.
   */
  protected static ReportConfig.ImplData __jamon_setOptionalArguments(ReportConfig.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * Reads every argument out of the ImplData here, so later setter calls on that ImplData do not
   * change what this instance renders.
   */
  public ReportConfigImpl(org.jamon.TemplateManager p_templateManager, ReportConfig.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeRange = p_implData.getTimeRange();
    diskGraphValue = p_implData.getDiskGraphValue();
    timeAggregation = p_implData.getTimeAggregation();
    keep = p_implData.getKeep();
    limit = p_implData.getLimit();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Visible label text is escaped with HTML, while option values and hidden fields, which sit
    // inside quoted attributes, use STRICT_HTML.
    jamonWriter.write("<form name=\"genReport\" id=\"genReport\" class=\"form-inline cmf-search-panel\">\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.diskGraphValue") ), jamonWriter);
    jamonWriter.write("</label>\n      <select name=\"diskGraphValue\" id=\"diskGraphValue\" class=\"form-control input-medium\">\n        <option name=\"rawBytes\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( DiskGraphValue.RAW_BYTES ), jamonWriter);
    jamonWriter.write("\"\n            ");

      // The == test needs diskGraphValue to be the same constant instance. A null value matches
      // none of the three options, so no option is marked and the browser shows the first one, raw
      // bytes.
      if (diskGraphValue == DiskGraphValue.RAW_BYTES) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rawBytes") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"bytes\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( DiskGraphValue.BYTES ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (diskGraphValue == DiskGraphValue.BYTES) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.bytes") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"fileCount\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( DiskGraphValue.FILE_COUNT ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (diskGraphValue == DiskGraphValue.FILE_COUNT) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.fileCount") ), jamonWriter);
    jamonWriter.write("</option>\n      </select>\n  </div>\n\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.timeAggregation") ), jamonWriter);
    jamonWriter.write("</label>\n      <select name=\"timeAggregation\" id=\"timeAggregation\" class=\"form-control input-small\">\n        <option name=\"hourly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.HOURLY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      // The five aggregation options follow the same pattern from hourly to yearly. For example,
      // DAILY marks only the second option as selected, while any other value, including null,
      // marks none.
      if (timeAggregation == TimeAggregation.HOURLY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hourly") ), jamonWriter);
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
    jamonWriter.write("</option>\n        <option name=\"monthly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.MONTHLY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (timeAggregation == TimeAggregation.MONTHLY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.monthly") ), jamonWriter);
    jamonWriter.write("</option>\n        <option name=\"yearly\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( TimeAggregation.YEARLY ), jamonWriter);
    jamonWriter.write("\"\n            ");

      if (timeAggregation == TimeAggregation.YEARLY) {

    jamonWriter.write("selected=\"true\"");

      }

    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.yearly") ), jamonWriter);
    jamonWriter.write("</option>\n      </select>\n  </div>\n\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.timePeriod") ), jamonWriter);
    jamonWriter.write("</label>\n    ");
    // The time period controls come from a separate TimeRangeUI template that shares this template
    // manager. Calling its renderNoFlush writes them inline and leaves flushing to whoever called
    // this method.
    com.wellerix.server.web.common.include.TimeRangeUI timeRangeUI = new com.wellerix.server.web.common.include.TimeRangeUI(getTemplateManager());
    timeRangeUI.renderNoFlush(jamonWriter, timeRange);
    jamonWriter.write("\n  </div>\n\n  <div class=\"form-group\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.limitTo") ), jamonWriter);
    // min="1" only limits what the browser accepts on input; the stored limit is written as it is,
    // so a limit of 0 still appears as 0.
    jamonWriter.write("</label>\n    <input class=\"form-control input-small\" type=\"number\" min=\"1\" name=\"limit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( limit ), jamonWriter);
    jamonWriter.write("\"/>\n  </div>\n\n  <div class=\"form-group\">\n    <button class=\"btn btn-primary\" type=\"submit\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.generateReport") ), jamonWriter);
    jamonWriter.write("</button>\n    ");

      // Each entry of keep becomes a hidden input, so the submitted form carries those parameters
      // along with the chosen settings. Output order follows the map's own iteration order, an
      // empty map adds no fields, and a null map throws NullPointerException at this point.
      for (Map.Entry<String, Object> e : keep.entrySet()) {

    jamonWriter.write("\n        <input type=\"hidden\" name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getKey() ), jamonWriter);
    jamonWriter.write("\" value=\"");
    // Values may be of any type; StandardEmitter.valueOf turns each one into text before it is
    // escaped into the value attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getValue() ), jamonWriter);
    jamonWriter.write("\"/>\n    ");

      }

    jamonWriter.write("\n  </div>\n\n</form>\n");
  }

  /**
   * These fields hold the arguments captured by the constructor, and renderNoFlush reads only
   * them.
   */
  private final TimeRange timeRange;
  private final DiskGraphValue diskGraphValue;
  private final TimeAggregation timeAggregation;
  private final Map<String, Object> keep;
  private final int limit;
}
