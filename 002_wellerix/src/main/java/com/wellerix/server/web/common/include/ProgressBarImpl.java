/*
 * Renders an HTML progress bar: a div holding a text reading and a colored span whose CSS width
 * and left margin are value and offset expressed as percentages of total. The constructor first
 * fills in defaults for unset optional arguments and then copies every argument into final fields,
 * so rendering reads only those copies. renderNoFlush computes the fractions, builds the reading
 * text from unit and the display flags, and writes the markup with each inserted value escaped.
 */
package com.wellerix.server.web.common.include;

public class ProgressBarImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.include.ProgressBar.Intf
{
  /**
   * Only arguments the caller never set are touched. These setter calls also turn the flags on, so
   * a second pass over the same ImplData changes nothing. The same object is returned so it can
   * feed the super call.
   */
  protected static com.wellerix.server.web.common.include.ProgressBar.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.include.ProgressBar.ImplData p_implData)
  {
    if (!p_implData.getOffset__IsNotDefault())
    {
      p_implData.setOffset(0.0);
    }
    if (!p_implData.getTotal__IsNotDefault())
    {
      p_implData.setTotal(100.0);
    }
    if (!p_implData.getColor__IsNotDefault())
    {
      p_implData.setColor("green");
    }
    if (!p_implData.getLabel__IsNotDefault())
    {
      p_implData.setLabel(null);
    }
    if (!p_implData.getUnit__IsNotDefault())
    {
      p_implData.setUnit("");
    }
    if (!p_implData.getTooltip__IsNotDefault())
    {
      p_implData.setTooltip(null);
    }
    if (!p_implData.getShowAsPercent__IsNotDefault())
    {
      p_implData.setShowAsPercent(true);
    }
    if (!p_implData.getShowValueOnly__IsNotDefault())
    {
      p_implData.setShowValueOnly(false);
    }
    return p_implData;
  }
  private final double value;
  private final double offset;
  private final double total;
  private final String color;
  private final String label;
  private final String unit;
  private final String tooltip;
  private final boolean showAsPercent;
  private final boolean showValueOnly;
  public ProgressBarImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.include.ProgressBar.ImplData p_implData)
  {
    // Defaults must be applied inside the super call, before the field reads below. Without that,
    // unset arguments would copy in Java's zero values, and total would become 0.0 instead of
    // 100.0.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    value = p_implData.getValue();
    offset = p_implData.getOffset();
    total = p_implData.getTotal();
    color = p_implData.getColor();
    label = p_implData.getLabel();
    unit = p_implData.getUnit();
    tooltip = p_implData.getTooltip();
    showAsPercent = p_implData.getShowAsPercent();
    showValueOnly = p_implData.getShowValueOnly();
  }

  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Both fractions stay 0 when total is 0, which gives a zero-width bar with no margin.
    double percent = 0.0;
    double offsetPercent = 0.0;
    {
      // Prevent divide by 0
      if (total != 0.0)
      {
        // Example: value 30, offset 10 and total 120 give percent 0.25 and offsetPercent about
        // 0.0833. Results are not clamped, so value 150 of total 100 gives 1.5, a 150% width.
        percent = value / total;
        offsetPercent = offset / total;
      }
    }
    // Locale.ROOT keeps the dot as the decimal separator whatever the server locale is, as CSS
    // needs. The example above gives "25.00000%" and "8.33333%".
    final String percentStr =    (String.format(java.util.Locale.ROOT, "%.5f", percent * 100))  +    ( "%");
    final String marginLeftStr =    (String.format(java.util.Locale.ROOT, "%.5f", offsetPercent * 100))  +    ( "%");
    // The plain form comes from Double.toString, e.g. "30.0" and "120.0".
    String valString =    (String.valueOf(value));
    String totalString =    (String.valueOf(total));
    {
      // unit must not be null, since equals is called on it. Any other unit, including the default
      // empty string, keeps the plain form. Both named units cast to long first, so any fraction
      // is dropped.
      if (unit.equals("bytes"))
      {
        valString =      com.wellerix.server.web.common.Humanize.humanizeBytes((long) (value));
        totalString =      com.wellerix.server.web.common.Humanize.humanizeBytes((long) (total));
      }
      else
 if (unit.equals("integer"))
      {
        valString =      com.wellerix.server.web.common.Humanize.humanizeNumber((long) (value), 0);
        totalString =      com.wellerix.server.web.common.Humanize.humanizeNumber((long) (total), 0);
      }
    }
    jamonWriter.write("<div class=\"CapacityUsage progress\" ");
    {
      // The title attribute is written only for a non-null tooltip. Values inside attributes use
      // STRICT_HTML escaping, which also escapes quote characters.
      if (tooltip != null)
      {
        jamonWriter.write("title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( tooltip ), jamonWriter);
        jamonWriter.write("\"");
      }
    }
    jamonWriter.write(">\n    <span class=\"reading\">\n    ");
    {
      // Precedence runs label, then percentage, then the bare value, then value/total. Because
      // showAsPercent defaults to true, the last two appear only when a caller sets it to false.
      // For example, value 30 and total 120 with the empty unit read "30.0/120.0".
      if (label != null)
      {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( label ), jamonWriter);
        jamonWriter.write("\n    ");
      }
      else
 if (showAsPercent)
      {
        jamonWriter.write("\n    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Humanize.humanizePercentage(percent * 100, 1) ), jamonWriter);
        jamonWriter.write("\n    ");
      }
      else
    if (showValueOnly)
      {
        jamonWriter.write("\n    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( valString ), jamonWriter);
        jamonWriter.write("\n    ");
      }
      else
 {
        jamonWriter.write("\n    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( valString ), jamonWriter);
        jamonWriter.write("/");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalString ), jamonWriter);
        jamonWriter.write("\n    ");
      }
    }
    jamonWriter.write("\n    </span>\n    <span class=\"");
    // The class name is the color with "bar" appended, e.g. greenbar for the default green.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( color ), jamonWriter);
    jamonWriter.write("bar\" style=\"width:");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( percentStr ), jamonWriter);
    jamonWriter.write("; margin-left:");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( marginLeftStr ), jamonWriter);
    jamonWriter.write(";\"></span>\n</div>\n");
  }

}
