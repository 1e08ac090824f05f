/*
 * Writes an HTML select bound to viewModel.desiredRollup. The first option has an empty value and
 * the translated automatic label, and it is followed by one option per LDBTimeSeriesRollup
 * constant in declaration order.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.server.web.common.I18n;

public class DataGranularitySelectorImpl
  extends org.jamon.AbstractTemplateImpl
  implements DataGranularitySelector.Intf
{
  
  /**
   * The template has no optional arguments, so the ImplData is passed on unchanged.
   */
  protected static DataGranularitySelector.ImplData __jamon_setOptionalArguments(DataGranularitySelector.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DataGranularitySelectorImpl(org.jamon.TemplateManager p_templateManager, DataGranularitySelector.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<select id=\"inputChartDesiredRollup\" class=\"form-control input-medium desired-rollup-selector\" data-bind=\"value:viewModel.desiredRollup\">\n    <option value=\"\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t( "ui.rollupUsed.AUTO" ) ), jamonWriter);
    jamonWriter.write("</option>\n    ");
    for (LDBTimeSeriesRollup desiredRollup : LDBTimeSeriesRollup.values())
    {
      jamonWriter.write("\n    <option value=\"");
      // The constant name is the option value, escaped strictly because it sits inside an
      // attribute; for a constant X the label comes from key ui.rollupUsed.X.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( desiredRollup.name() ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t( "ui.rollupUsed." + desiredRollup.name() ) ), jamonWriter);
      jamonWriter.write("</option>\n    ");
    }
    jamonWriter.write("\n</select>\n");
  }
  
}
