/*
 * Writes the chart type pills as a list with Knockout bindings, one item per Plot.ChartType
 * constant except the density type, in declaration order. Each item marks itself active when the
 * view model's chartType equals that type's JSON name, and it reports clicks through
 * clickChartType.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;

public class ChartTypeSelectorImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.charts.ChartTypeSelector.Intf
{
  /**
   * The template has no optional arguments, so there are no defaults to fill.
   */
  protected static ChartTypeSelector.ImplData __jamon_setOptionalArguments(ChartTypeSelector.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ChartTypeSelectorImpl(TemplateManager p_templateManager, ChartTypeSelector.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<ul class=\"inline list-unstyled unstyled chart-builder-pills\">\n        ");
    for (Plot.ChartType chartType : Plot.ChartType.values())
    {
      jamonWriter.write("\n\t        ");
      // the density chart type is not offered in the selector
      if (!chartType.equals(Plot.ChartType.DENSITY))
      {
        jamonWriter.write("\n\t\t        ");
        // The JSON name serves both as the value compared in the css binding and as the data-value
        // attribute. STRICT_HTML escaping matters here because the value sits inside a quoted
        // script string inside an attribute.
        String ct = chartType.toJson();
        jamonWriter.write("<li data-bind=\"css: { active: viewModel.chartType() === \'");
        org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ct), jamonWriter);
        jamonWriter.write("\' }\">\n\t\t            <a data-value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ct), jamonWriter);
        jamonWriter.write("\" href=\"#\" data-bind=\"click: clickChartType\">");
        // The label key is built from the same name, so adding a chart type needs a matching
        // label.chartType entry.
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.chartType." + ct)), jamonWriter);
        jamonWriter.write("</a>\n\t\t        </li>\n\t        ");
      }
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </ul>\n");
  }
}
