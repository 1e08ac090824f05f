/*
 * Turns value, total and the optional settings into one usage bar. The bar has a reading label, a
 * width equal to value as a percentage of total, a left margin equal to offset as a percentage of
 * total, and a colour class picked from how full it is. The constructor first fills defaults into
 * the ImplData, then copies all seven arguments into final fields that renderNoFlush reads.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.Humanize;

public class InlineGraphImpl
  extends org.jamon.AbstractTemplateImpl
  implements InlineGraph.Intf
{

  private final long value;
  private final long total;
  private final String unit;
  private final long offset;
  private final String clazz;
  private final String tooltip;
  private final String label;

  // Fills in defaults for optional arguments the caller did not set.
  protected static InlineGraph.ImplData __jamon_setOptionalArguments(InlineGraph.ImplData p_implData)
  {
    // Each default applies only when its flag is false: unit defaults to bytes, offset to zero,
    // and clazz, tooltip and label to null.
    if(!p_implData.getUnit__IsNotDefault())
    {
      p_implData.setUnit("bytes");
    }
    if(!p_implData.getOffset__IsNotDefault())
    {
      p_implData.setOffset(0L);
    }
    if(!p_implData.getClazz__IsNotDefault())
    {
      p_implData.setClazz(null);
    }
    if(!p_implData.getTooltip__IsNotDefault())
    {
      p_implData.setTooltip(null);
    }
    if(!p_implData.getLabel__IsNotDefault())
    {
      p_implData.setLabel(null);
    }
    return p_implData;
  }
  public InlineGraphImpl(org.jamon.TemplateManager p_templateManager, InlineGraph.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    value = p_implData.getValue();
    total = p_implData.getTotal();
    unit = p_implData.getUnit();
    offset = p_implData.getOffset();
    clazz = p_implData.getClazz();
    tooltip = p_implData.getTooltip();
    label = p_implData.getLabel();
  }
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    double percent = 0.0;
    double offsetPercent = 0.0;
    // A total of zero or below leaves both fractions at 0 rather than dividing by zero. For value
    // 300 and total 400, percent is 0.75.
    if (total > 0) {
      percent = (double)value/total;
      offsetPercent = (double)offset/total;
    }
    // Locale.ROOT keeps a dot as the decimal mark, so 0.75 becomes 75.00000% and CSS can parse it.
    // A value above the total gives a width over 100%, since nothing clamps it.
    String percentStr = String.format(java.util.Locale.ROOT, "%.5f", percent*100) + "%";
    String marginLeftStr = String.format(java.util.Locale.ROOT, "%.5f", offsetPercent*100) + "%";
    String usageClazz = clazz;
    // An explicit clazz wins. Otherwise a fraction above 0.80 is high and one below 0.50 is low,
    // while exactly 0.80 or 0.50 stays medium; a zero total therefore gives usage-low.
    if (usageClazz == null) {
      usageClazz = "usage-medium";
      if (percent > 0.80) {
        usageClazz = "usage-high";
      } else if (percent < 0.50) {
        usageClazz = "usage-low";
      }
    }
    String labelStr = label;
    if (labelStr == null) {
      String valString = String.valueOf(value);
      String totalString = String.valueOf(total);
      // Only the bytes unit is humanized. For any other unit the raw numbers are shown and the
      // unit text is not written, and unit must be non-null whenever label is absent.
      if (unit.equals("bytes")) {
        valString = Humanize.humanizeBytes(value);
        totalString = Humanize.humanizeBytes(total);
      }
      labelStr = valString + "/" + totalString;
    }
    jamonWriter.write("<div class=\"usage\" ");
    if (tooltip != null) {
      jamonWriter.write("title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( 
            tooltip
            ), jamonWriter);
      jamonWriter.write("\"");
    }
    jamonWriter.write(">\n    <span class=\"usage-reading\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( 
       labelStr 
    ), jamonWriter);
    jamonWriter.write("</span>\n    <span class=\"usage-bar ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( 
       usageClazz 
    ), jamonWriter);
    jamonWriter.write("\" style=\"width:");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( 
          percentStr 
    ), jamonWriter);
    jamonWriter.write("; margin-left:");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( 
         marginLeftStr 
    ), jamonWriter);
    jamonWriter.write("\"></span>\n    <span class=\"usage-bar-rest\"></span>\n</div>\n");
  }

}
