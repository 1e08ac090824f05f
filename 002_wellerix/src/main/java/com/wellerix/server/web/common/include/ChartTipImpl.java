/*
 * Writes a right-aligned chart tip paragraph into the caller's writer without flushing it. The
 * paragraph holds a localized tip label, the zoom-in hint and a non-breaking space, followed by a
 * nested TimeRangeExpand template whose text is the zoom-out hint.
 */
package com.wellerix.server.web.common.include;

public class ChartTipImpl
  extends org.jamon.AbstractTemplateImpl
  implements ChartTip.Intf
{
  
  /**
   * Takes no optional arguments, so the data passes through unchanged.
   */
  protected static ChartTip.ImplData __jamon_setOptionalArguments(ChartTip.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ChartTipImpl(org.jamon.TemplateManager p_templateManager, ChartTip.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {    
    jamonWriter.write("<p class=\"alignRight\"><span class=\"tip\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.tip")), jamonWriter);
    jamonWriter.write(":</span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.zoomInChartTip")), jamonWriter);
    jamonWriter.write("&nbsp;");
    // The nested template shares this template's manager and writes into the same writer, so its
    // markup lands inside the paragraph before the paragraph is closed.
    TimeRangeExpand timeRangeExpand = new TimeRangeExpand(getTemplateManager());
    timeRangeExpand.setText(com.wellerix.server.web.common.I18n.t("message.zoomOutChartTip"));
    timeRangeExpand.renderNoFlush(jamonWriter);
    jamonWriter.write("</p>\n");
  }
  
}
