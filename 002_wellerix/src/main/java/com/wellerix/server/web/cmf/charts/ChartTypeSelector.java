/*
 * Acts as the Jamon proxy for the chart type selector fragment, which takes no arguments. A caller
 * creates the proxy, and render or renderNoFlush asks the template manager for an implementation
 * bound to this proxy's ImplData, renders through it and then resets the proxy. makeRenderer wraps
 * the same call as a Renderer. constructImpl builds the implementation either directly or, for a
 * class chosen by the template manager, reflectively through its (TemplateManager, ImplData)
 * constructor.
 */
package com.wellerix.server.web.cmf.charts;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
    signature = "16641E4377F3F072614EBF98F7B441F9")
public class ChartTypeSelector
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.charts.ChartTypeSelector.ImplData();
  }
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Any implementation class must declare a public constructor with exactly these two
      // parameter types. Runtime exceptions pass through unchanged, while checked reflection
      // failures such as a missing constructor are wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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
    return new ChartTypeSelectorImpl(getTemplateManager(), getImplData());
  }
  
  public ChartTypeSelector(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ChartTypeSelector(String p_path)
  {
    super(p_path);
  }
  
  public ChartTypeSelector()
  {
    // The no-argument form identifies the template by its path.
    super("/com/wellerix/server/web/cmf/charts/ChartTypeSelector");
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ChartTypeSelector.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    // Flushing happens only here; renderNoFlush suits nesting inside output that the caller
    // flushes.
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    final Intf _jamon_instance = (Intf) getTemplateManager().constructImpl(this);
    _jamon_instance.renderNoFlush(jamonWriter);
    // reset runs only after a successful render; if rendering throws, there is no finally block to
    // reach it.
    reset();
  }
}
