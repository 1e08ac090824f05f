/*
 * Proxy for an argument-free template that writes the page-level script defining createAnyChart,
 * the function that AnyChart's inline script calls. ImplData carries nothing, so render and
 * renderNoFlush just have the manager build AnyChartJSImpl, write through it and call the
 * inherited reset. makeRenderer wraps the same render call so the output can be written later. The
 * output must reach the page before any chart script, because those scripts call createAnyChart
 * immediately.
 */
package com.wellerix.server.web.common.charts;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class AnyChartJS
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {}
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public AnyChartJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AnyChartJS(String p_path)
  {
    super(p_path);
  }

  public AnyChartJS()
  {
    // The manager locates the template by this path.
    super("/com/wellerix/server/web/common/charts/AnyChartJS");
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.common.charts.AnyChartJS.ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  /**
   * Any implementation class used here needs a public (TemplateManager, ImplData) constructor;
   * checked reflection failures come back wrapped in a RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.common.charts.AnyChartJS.ImplData.class}).newInstance(new Object[] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.charts.AnyChartJSImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer() 
    {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        com.wellerix.server.web.common.charts.AnyChartJS.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * Leaves flushing to the caller; render adds the flush.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();

  }

}
