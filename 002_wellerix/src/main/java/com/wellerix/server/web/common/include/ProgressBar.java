/*
 * Proxy for a Jamon progress-bar template with one required double, value, and eight optional
 * arguments: offset, total, color, label, unit, tooltip, showAsPercent and showValueOnly. The
 * optional ones are set through chained setters on this proxy, which write into the ImplData. The
 * required value is written by renderNoFlush, which then asks the template manager for an
 * implementation built from that ImplData and lets it write to the Writer. The implementation
 * fills in defaults for any optional argument that was never set, so a setter has effect only if
 * it is called before rendering.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "BFC6D8A110DADC4A6B7F54BC30D35421",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "value", type = "double")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "offset", type = "double"),
    @org.jamon.annotations.Argument(name = "total", type = "double"),
    @org.jamon.annotations.Argument(name = "color", type = "String"),
    @org.jamon.annotations.Argument(name = "label", type = "String"),
    @org.jamon.annotations.Argument(name = "unit", type = "String"),
    @org.jamon.annotations.Argument(name = "tooltip", type = "String"),
    @org.jamon.annotations.Argument(name = "showAsPercent", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showValueOnly", type = "boolean")
  }
)
public class ProgressBar
  extends org.jamon.AbstractTemplateProxy
{
  protected double offset;
  protected double total;
  protected String color;
  protected String label;
  protected String unit;
  protected String tooltip;
  protected boolean showAsPercent;
  protected boolean showValueOnly;

  public ProgressBar(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected ProgressBar(String p_path)
  {
    super(p_path);
  }
  public ProgressBar()
  {
    super("/com/wellerix/server/web/common/include/ProgressBar");
  }

  // Carries argument values from the proxy to the implementation. Each optional argument has a
  // companion __IsNotDefault flag that its setter turns on, so the implementation can tell an
  // unset argument from one set explicitly, even when it is set to the default value. For example,
  // setTotal(100.0) and leaving total unset give the same total but different flags.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The required argument has no flag, since renderNoFlush always sets it before building the
     * implementation.
     */
    private double m_value;
    @SuppressWarnings("unused")
    public void setValue(double p_value)
    {
      m_value = p_value;
    }
    public double getValue()
    {
      return m_value;
    }
    private double m_offset;
    /**
     * Starts false, and only setOffset turns it on; nothing in this class turns it off again.
     */
    private boolean m_offset__IsNotDefault;
    @SuppressWarnings("unused")
    public void setOffset(double p_offset)
    {
      m_offset = p_offset;
      m_offset__IsNotDefault = true;
    }
    public double getOffset()
    {
      return m_offset;
    }
    public boolean getOffset__IsNotDefault()
    {
      return m_offset__IsNotDefault;
    }
    private double m_total;
    private boolean m_total__IsNotDefault;
    @SuppressWarnings("unused")
    public void setTotal(double p_total)
    {
      m_total = p_total;
      m_total__IsNotDefault = true;
    }
    public double getTotal()
    {
      return m_total;
    }
    public boolean getTotal__IsNotDefault()
    {
      return m_total__IsNotDefault;
    }
    /**
     * Color, label, unit and tooltip can be set to null like any other value. The flag still turns
     * on, so the default is not applied in that case.
     */
    private String m_color;
    private boolean m_color__IsNotDefault;
    @SuppressWarnings("unused")
    public void setColor(String p_color)
    {
      m_color = p_color;
      m_color__IsNotDefault = true;
    }
    public String getColor()
    {
      return m_color;
    }
    public boolean getColor__IsNotDefault()
    {
      return m_color__IsNotDefault;
    }
    private String m_label;
    private boolean m_label__IsNotDefault;
    @SuppressWarnings("unused")
    public void setLabel(String p_label)
    {
      m_label = p_label;
      m_label__IsNotDefault = true;
    }
    public String getLabel()
    {
      return m_label;
    }
    public boolean getLabel__IsNotDefault()
    {
      return m_label__IsNotDefault;
    }
    private String m_unit;
    private boolean m_unit__IsNotDefault;
    @SuppressWarnings("unused")
    public void setUnit(String p_unit)
    {
      m_unit = p_unit;
      m_unit__IsNotDefault = true;
    }
    public String getUnit()
    {
      return m_unit;
    }
    public boolean getUnit__IsNotDefault()
    {
      return m_unit__IsNotDefault;
    }
    private String m_tooltip;
    private boolean m_tooltip__IsNotDefault;
    @SuppressWarnings("unused")
    public void setTooltip(String p_tooltip)
    {
      m_tooltip = p_tooltip;
      m_tooltip__IsNotDefault = true;
    }
    public String getTooltip()
    {
      return m_tooltip;
    }
    public boolean getTooltip__IsNotDefault()
    {
      return m_tooltip__IsNotDefault;
    }
    /**
     * An explicit false still counts as set, so the implementation keeps it instead of applying
     * its default of true.
     */
    private boolean m_showAsPercent;
    private boolean m_showAsPercent__IsNotDefault;
    @SuppressWarnings("unused")
    public void setShowAsPercent(boolean p_showAsPercent)
    {
      m_showAsPercent = p_showAsPercent;
      m_showAsPercent__IsNotDefault = true;
    }
    public boolean getShowAsPercent()
    {
      return m_showAsPercent;
    }
    public boolean getShowAsPercent__IsNotDefault()
    {
      return m_showAsPercent__IsNotDefault;
    }
    private boolean m_showValueOnly;
    private boolean m_showValueOnly__IsNotDefault;
    @SuppressWarnings("unused")
    public void setShowValueOnly(boolean p_showValueOnly)
    {
      m_showValueOnly = p_showValueOnly;
      m_showValueOnly__IsNotDefault = true;
    }
    public boolean getShowValueOnly()
    {
      return m_showValueOnly;
    }
    public boolean getShowValueOnly__IsNotDefault()
    {
      return m_showValueOnly__IsNotDefault;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ProgressBar.ImplData();
  }

  @Override
  public ProgressBar.ImplData getImplData()
  {
    return (ProgressBar.ImplData) super.getImplData();
  }




  // These fluent setters return this so calls can chain, e.g. new
  // ProgressBar(manager).setTotal(512).setUnit("bytes").render(writer, 128). Each one only records
  // its value in ImplData.
  public final ProgressBar setOffset(final double p_offset)
  {
    getImplData().setOffset(p_offset);
    return this;
  }

  public final ProgressBar setTotal(final double p_total)
  {
    getImplData().setTotal(p_total);
    return this;
  }

  public final ProgressBar setColor(final String p_color)
  {
    getImplData().setColor(p_color);
    return this;
  }

  public final ProgressBar setLabel(final String p_label)
  {
    getImplData().setLabel(p_label);
    return this;
  }

  public final ProgressBar setUnit(final String p_unit)
  {
    getImplData().setUnit(p_unit);
    return this;
  }

  public final ProgressBar setTooltip(final String p_tooltip)
  {
    getImplData().setTooltip(p_tooltip);
    return this;
  }

  public final ProgressBar setShowAsPercent(final boolean p_showAsPercent)
  {
    getImplData().setShowAsPercent(p_showAsPercent);
    return this;
  }

  public final ProgressBar setShowValueOnly(final boolean p_showValueOnly)
  {
    getImplData().setShowValueOnly(p_showValueOnly);
    return this;
  }

    // The given class needs a public constructor taking (TemplateManager, ProgressBar.ImplData).
    // Checked reflection errors are wrapped in RuntimeException, while runtime exceptions are
    // rethrown as they are.
    @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
    return p_class
      .getConstructor(new Class [] { org.jamon.TemplateManager.class, ProgressBar.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Direct path that builds ProgressBarImpl from this proxy's manager and ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.include.ProgressBarImpl(getTemplateManager(), getImplData());
  }
  // Only value is captured. The optional arguments are whatever ImplData holds when renderTo runs,
  // not what it held when the renderer was made.
  public org.jamon.Renderer makeRenderer(final double p_value)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {

        render(jamonWriter,p_value);
      }
    };
  }
  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, double p_value)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,p_value);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, double p_value)
    throws java.io.IOException
  {
    final ProgressBar.ImplData implData = getImplData();
    // value is set just before construction, because the implementation copies every argument in
    // its constructor.
    implData.setValue(p_value);
    final ProgressBar.Intf instance =
      (ProgressBar.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This is reached only after a successful render; an IOException from the implementation skips
    // it.
    reset();
  }
}
