/*
 * Implementation for AnyStockBase that emits a single script tag loading the AnyStock chart script
 * with a fixed version query string, followed by two newlines.
 */
package com.wellerix.server.web.common.charts;

public class AnyStockBaseImpl
 extends org.jamon.AbstractTemplateImpl
 implements AnyStockBase.Intf
{
  protected static AnyStockBase.ImplData __jamon_setOptionalArguments(AnyStockBase.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AnyStockBaseImpl(org.jamon.TemplateManager p_templateManager,
      AnyStockBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Output ignores the implementation data entirely, so every call writes the same characters.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\" language=\"javascript\" src=\"/static/ext/AnyStock/js/AnyChartStock.js?v=1.0.0r7416\"></script>\n\n");
  }
  
}
