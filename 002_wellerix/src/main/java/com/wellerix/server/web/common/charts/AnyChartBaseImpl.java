/*
 * Implementation behind AnyChartBase that writes one fixed script tag loading the AnyChart library
 * from the static path. It takes no arguments and keeps no state.
 */
package com.wellerix.server.web.common.charts;

public class AnyChartBaseImpl
 extends org.jamon.AbstractTemplateImpl
 implements AnyChartBase.Intf
{
  /**
   * No optional arguments exist, so the data passes through unchanged.
   */
  protected static AnyChartBase.ImplData __jamon_setOptionalArguments(AnyChartBase.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AnyChartBaseImpl(org.jamon.TemplateManager p_templateManager,
      AnyChartBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\" language=\"javascript\" src=\"/static/ext/AnyChart/js/AnyChart.js\"></script>");
  }
  
}
