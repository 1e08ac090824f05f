/*
 * Renders a horizontal usage bar for a value against a total. Two arguments are required and
 * passed to render; five are optional and must be set beforehand through the chaining setters,
 * which write into the same ImplData. Each ImplData setter for an optional argument also raises a
 * flag, and InlineGraphImpl fills a default only where the flag is still false. renderNoFlush then
 * stores value and total, has the TemplateManager build InlineGraphImpl from that ImplData,
 * writes, and calls reset.
 */
package com.wellerix.server.web.cmf.include;

/**
 * value and total are required longs. unit, offset, clazz, tooltip and label are optional and get
 * defaults in InlineGraphImpl when not set.
 */
@org.jamon.annotations.Template(
    requiredArguments =
    {
      @org.jamon.annotations.Argument(name = "value", type = "long"),
      @org.jamon.annotations.Argument(name = "total", type = "long")
    },
    optionalArguments =
    {
      @org.jamon.annotations.Argument(name = "unit", type = "String"),
      @org.jamon.annotations.Argument(name = "offset", type = "long"),
      @org.jamon.annotations.Argument(name = "clazz", type = "String"),
      @org.jamon.annotations.Argument(name = "tooltip", type = "String"),
      @org.jamon.annotations.Argument(name = "label", type = "String")
    },
  signature = "786EAB5A61AC5D968E2E6EEB84105BC5"
)
public class InlineGraph
  extends org.jamon.AbstractTemplateProxy
{
  public InlineGraph(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected InlineGraph(String p_path)
  { super(p_path); }

  public InlineGraph()
  { super("/com/wellerix/server/web/cmf/include/InlineGraph"); }

  // Stores the required values plainly. For each optional argument it also keeps a companion
  // __IsNotDefault flag that records whether a caller set it.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setValue(long value)
    { m_value = value; }
    private long m_value;
    public long getValue()
    { return m_value; }

    public void setTotal(long total)
    { m_total = total; }
    private long m_total;
    public long getTotal()
    { return m_total; }

    /**
     * Setting the flag marks unit as chosen even when the value is null, so an explicit null is
     * kept and not replaced by the default.
     */
    public void setUnit(String unit)
    {
      m_unit = unit;
      m_unit__IsNotDefault = true;
    }
    private String m_unit;
    public String getUnit()
    { return m_unit; }
    private boolean m_unit__IsNotDefault;
    public boolean getUnit__IsNotDefault()
    { return m_unit__IsNotDefault; }

    public void setOffset(long offset)
    {
      m_offset = offset;
      m_offset__IsNotDefault = true;
    }
    /**
     * Stays 0 until set; the flag, not this value, tells whether the caller chose an offset.
     */
    private long m_offset;
    public long getOffset()
    { return m_offset; }
    private boolean m_offset__IsNotDefault;
    public boolean getOffset__IsNotDefault()
    { return m_offset__IsNotDefault; }

    public void setClazz(String clazz)
    {
      m_clazz = clazz;
      m_clazz__IsNotDefault = true;
    }
    private String m_clazz;
    public String getClazz()
    { return m_clazz; }
    private boolean m_clazz__IsNotDefault;
    public boolean getClazz__IsNotDefault()
    { return m_clazz__IsNotDefault; }

    public void setTooltip(String tooltip)
    {
      m_tooltip = tooltip;
      m_tooltip__IsNotDefault = true;
    }
    private String m_tooltip;
    public String getTooltip()
    { return m_tooltip; }
    private boolean m_tooltip__IsNotDefault;
    public boolean getTooltip__IsNotDefault()
    { return m_tooltip__IsNotDefault; }

    public void setLabel(String label)
    {
      m_label = label;
      m_label__IsNotDefault = true;
    }
    private String m_label;
    public String getLabel()
    { return m_label; }
    private boolean m_label__IsNotDefault;
    public boolean getLabel__IsNotDefault()
    { return m_label__IsNotDefault; }

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new InlineGraph.ImplData();
  }

  @Override
  public InlineGraph.ImplData getImplData()
  {
    return (InlineGraph.ImplData) super.getImplData();
  }

  protected String unit;
  protected long offset;
  protected String clazz;
  protected String tooltip;
  protected String label;
  // These chaining setters must be called before render, since renderNoFlush builds the
  // implementation from the ImplData they write into.
  public final InlineGraph setUnit(String p_unit)
  {
    getImplData().setUnit(p_unit);
    return this;
  }
  public final InlineGraph setOffset(long p_offset)
  {
    getImplData().setOffset(p_offset);
    return this;
  }
  public final InlineGraph setClazz(String p_clazz)
  {
    getImplData().setClazz(p_clazz);
    return this;
  }
  public final InlineGraph setTooltip(String p_tooltip)
  {
    getImplData().setTooltip(p_tooltip);
    return this;
  }
  public final InlineGraph setLabel(String p_label)
  {
    getImplData().setLabel(p_label);
    return this;
  }

  // Reflection requires a public constructor taking a TemplateManager and this ImplData, as
  // InlineGraphImpl has. Checked failures become RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    { throw e; }
    catch (Exception e)
    { throw new RuntimeException(e); }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new InlineGraphImpl(getTemplateManager(), getImplData()); }
  static public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Only value and total are captured here. The optional arguments are whatever ImplData holds
  // when renderTo runs.
  public org.jamon.Renderer makeRenderer(final long value, final long total)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        InlineGraph.this.render(jamonWriter, value, total);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final long value, final long total)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, value, total);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final long value, final long total)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The required values are stored after any optional ones set earlier and just before
    // construction, which reads all seven from ImplData.
    implData.setValue(value);
    implData.setTotal(total);
    InlineGraph.Intf instance = (InlineGraph.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset follows only a normal return; an IOException from the writer skips it.
    reset();
  }
}
