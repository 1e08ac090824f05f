/*
 * Writes a block with three icon links, previous, next and now, around a span for the selected
 * range's label, followed by a pill list of eight look-back periods from thirty minutes to thirty
 * days. The label span is written empty and every link points at #, so the markup by itself only
 * carries class names, an id and data-minutes values for other code to act on. Titles use the
 * translated long labels and the link text uses the short ones.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeRangeSelectorImpl
  extends org.jamon.AbstractTemplateImpl
  implements
  com.wellerix.server.web.common.include.TimeRangeSelector.Intf
{
  
  /**
   * No optional arguments exist, so the data passes through as is.
   */
  protected static TimeRangeSelector.ImplData __jamon_setOptionalArguments(
    TimeRangeSelector.ImplData p_implData)
  {
    return p_implData;
    
  }
  
  public TimeRangeSelectorImpl(
    org.jamon.TemplateManager p_templateManager,
    TimeRangeSelector.ImplData p_implData
  )
  {
    super(p_templateManager,
          __jamon_setOptionalArguments(p_implData));
    
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
      "<div class=\"time-range-selector\" id=\"cmsTimeRangeSelector\">\n  <div class=\"buttons text-center\">\n    <a href=\"#\" class=\"previous\" title=\"");
    // Attribute values use STRICT_HTML, which also escapes quotes, so a translation containing a
    // quote cannot end the title attribute early.
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.previous")), jamonWriter);
    // The selectedTimeRangeLabel span is left empty; this template never writes its text.
    jamonWriter.write(
      "\"><i class=\"fa fa-backward\"></i></a>\n    <span class=\"content\">\n        <span class=\"time-label selectedTimeRangeLabel\"></span>\n    </span>\n    <a href=\"#\" class=\"next\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.next")), jamonWriter);
    jamonWriter.write(
      "\"><i class=\"fa fa-forward\"></i></a>\n    <a href=\"#\" class=\"now\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.now")), jamonWriter);
    jamonWriter.write(
      "\"><i class=\"fa fa-fast-forward\"></i></a>\n  </div>\n  <ul class=\"nav nav-pills list-unstyled unstyled\">\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last30m")), jamonWriter);
    // data-minutes holds the period in minutes, e.g. 30 here and 120 for two hours.
    jamonWriter.write(
      "\" data-minutes=\"30\">");
    // Short labels sit in element text, where plain HTML escaping of <, > and & is enough.
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last30m.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last1h")), jamonWriter);
    jamonWriter.write(
      "\" data-minutes=\"60\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last1h.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last2h")), jamonWriter);
    jamonWriter.write(
      "\" data-minutes=\"120\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last2h.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last6h")), jamonWriter);
    jamonWriter.write(
      "\" data-minutes=\"360\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last6h.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last12h")), jamonWriter);
    jamonWriter.write(
      "\" data-minutes=\"720\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last12h.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last24h")), jamonWriter);
    // One day is 24 × 60 = 1440 minutes.
    jamonWriter.write(
      "\" data-minutes=\"1440\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last24h.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last1w")), jamonWriter);
    // One week is 7 × 1440 = 10080 minutes.
    jamonWriter.write(
      "\" data-minutes=\"10080\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last1w.short")), jamonWriter);
    jamonWriter.write(
      "</a></li>\n    <li><a href=\"#\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last30d")), jamonWriter);
    // Thirty days is 30 × 1440 = 43200 minutes.
    jamonWriter.write(
      "\" data-minutes=\"43200\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last30d.short")), jamonWriter);
    // Closes the list and then the outer div opened at the start, keeping the nesting balanced.
    jamonWriter.write("</a></li>\n  </ul>\n</div>\n");
    return;
  }
  
}
