/*
 * Writes an unordered list of eight links, each offering a look-back period from thirty minutes to
 * thirty days, with the period length in minutes stored in a data-minutes attribute. Every label
 * comes from I18n.t: the long key's text goes into the title attribute and the short key's text
 * becomes the link text. It keeps no state of its own beyond the base class, so each call streams
 * fixed markup and looked-up text to the writer in document order.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeRangeSelectionImpl
  extends org.jamon.AbstractTemplateImpl
  implements
  com.wellerix.server.web.common.include.TimeRangeSelection.Intf
{
  
  /**
   * Returns the data unchanged because the template declares no optional arguments to fill with
   * defaults.
   */
  protected static TimeRangeSelection.ImplData __jamon_setOptionalArguments(
    TimeRangeSelection.ImplData p_implData)
  {
    return p_implData;
    
  }
  
  public TimeRangeSelectionImpl(
    org.jamon.TemplateManager p_templateManager,
    TimeRangeSelection.ImplData p_implData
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
      "<ul class=\"nav-pills list-unstyled unstyled\" id=\"cmsTimeRangeSelection\">\n    <li><a href=\"#\" title=\"");
    // STRICT_HTML is used inside attribute values because it also escapes quote characters, while
    // the link text below uses HTML escaping, which leaves quotes alone.
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last30m")), jamonWriter);
    // The number is the period length in minutes, here 30; the same pattern repeats for each item
    // below.
    jamonWriter.write(
      "\" data-minutes=\"30\">");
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
    // Thirty days is 30 × 1440 = 43200 minutes; a new period needs its minutes worked out the same
    // way plus a matching pair of long and short label keys.
    jamonWriter.write(
      "\" data-minutes=\"43200\">");
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.last30d.short")), jamonWriter);
    jamonWriter.write("</a></li>\n</ul>\n");
    return;
  }
  
}
