/*
 * Renders a pie chart description as XML text. The constructor copies the title, series name,
 * point names and point values out of Pie.ImplData. renderNoFlush then writes fixed chart settings
 * followed by one point element per name/value pair. Each text value is escaped as it is written,
 * so callers pass raw strings.
 */
package com.wellerix.server.web.common.charts.include;

public class PieImpl
  extends org.jamon.AbstractTemplateImpl
implements Pie.Intf
{
  
  protected static Pie.ImplData __jamon_setOptionalArguments(Pie.ImplData p_implData)
  {
    return p_implData;
  }
  
  public PieImpl(org.jamon.TemplateManager p_templateManager, Pie.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The four fields are captured here, so the ImplData must be fully filled before the template
    // manager builds this object.
    title = p_implData.getTitle();
    seriesName = p_implData.getSeriesName();
    names = p_implData.getNames();
    values = p_implData.getValues();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<chart plot_type=\"Pie\">\n  <data_plot_settings enable_3d_mode=\"false\">\n    <pie_series group_padding=\"0.2\">\n      <tooltip_settings enabled=\"True\"/>\n    </pie_series>\n  </data_plot_settings>\n  <chart_settings>\n    <title enabled=\"true\">\n      <text>");
    org.jamon.escaping.Escaping.XML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</text>\n    </title>\n    <axes><y_axis position=\"Opposite\"/></axes>\n  </chart_settings>\n  <data>\n    <series name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(seriesName), jamonWriter);
    jamonWriter.write("\">\n      ");
    {
      // With names of length 3 and values of length 2, i takes only the values 0 and 1, and the
      // third name is dropped. Both arrays must be non-null because their lengths are read.
      int i = 0;
      int iEnd;
      // Emit one point per name/value pair, stopping at the shorter array
      for (iEnd = names.length; ((i < iEnd) && (i < values.length)); ++i)
      {
        jamonWriter.write("\n        <point name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(names[i]), jamonWriter);
        jamonWriter.write("\" y=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(values[i]), jamonWriter);
        jamonWriter.write("\"/>\n     ");
      }
    }
    jamonWriter.write("\n   </series>\n </data>\n</chart>\n\n");
  }
  
  private final String title;
  private final String seriesName;
  private final String[] names;
  private final long[] values;
}
