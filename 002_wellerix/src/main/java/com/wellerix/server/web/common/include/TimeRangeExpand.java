/*
 * Defines the caller-facing Jamon proxy for the "expand time range" link template, which has one
 * optional text argument. setText stores the value in ImplData and marks it as set. The
 * implementation then fills in a translated default only when the text was never set.
 * renderNoFlush builds the implementation from that ImplData, renders it, and resets the proxy.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature="32A8AB384061C3074A998CC34A217B67",
  optionalArguments={
  @org.jamon.annotations.Argument(name = "text", type = "String")}
)
public class TimeRangeExpand
  extends org.jamon.AbstractTemplateProxy
{
  protected String text;

  public TimeRangeExpand(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  
  protected TimeRangeExpand(String p_path)
  { super(p_path); }

  public TimeRangeExpand()
  { super("/com/wellerix/server/web/common/include/TimeRangeExpand"); }
  
  // Carries the optional text together with a flag recording whether the caller supplied it.
  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The flag is set even when the value passed is null. A null set this way counts as supplied,
     * so the default text is not applied.
     */
    public void setText(String p_text)
    {
      m_text = p_text;
      m_text__IsNotDefault = true;
    }
    private String m_text;
    public String getText()
    {
      return m_text;
    }
                                    private boolean m_text__IsNotDefault;
    public boolean getText__IsNotDefault()
    {
      return m_text__IsNotDefault;
    }
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns the proxy itself, so setting the text and rendering can be chained in one expression.
  public final TimeRangeExpand setText(final String p_text)
  {
    getImplData().setText(p_text);
    return this;
  }
  // Builds an implementation class by reflection through a public constructor taking
  // (TemplateManager, ImplData). Runtime exceptions pass through unchanged, and checked reflection
  // failures are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TimeRangeExpandImpl(getTemplateManager(), getImplData());
  }
  
  // The Renderer takes no arguments because the text, if any, is already held in ImplData.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }
  
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Any text set earlier is already in ImplData, so the implementation is built from it before
    // reset() runs.
    Intf _jamon_impl = (Intf) getTemplateManager().constructImpl(this);
    _jamon_impl.renderNoFlush(jamonWriter);
    reset();
  }
  
}
