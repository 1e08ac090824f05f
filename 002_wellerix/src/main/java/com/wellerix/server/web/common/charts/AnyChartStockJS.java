/*
 * Proxy for an argument-free template that writes the page-level script defining
 * createAnyChartStock. It follows the same flow as the other chart proxies: render and
 * renderNoFlush have the TemplateManager build AnyChartStockJSImpl from an empty ImplData, write
 * through it and then call the inherited reset. makeRenderer defers that same call until renderTo.
 * The output has to appear on the page before any script that calls createAnyChartStock.
 */
package com.wellerix.server.web.common.charts;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class AnyChartStockJS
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
  public AnyChartStockJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AnyChartStockJS(String p_path)
  {
    super(p_path);
  }

  public AnyChartStockJS()
  {
    // The manager locates the template by this path.
    super("/com/wellerix/server/web/common/charts/AnyChartStockJS");
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.common.charts.AnyChartStockJS.ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  /**
   * Uses reflection to find a (TemplateManager, ImplData) constructor; runtime exceptions pass
   * through, and checked ones are wrapped.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.common.charts.AnyChartStockJS.ImplData.class}).newInstance(new Object[] { getTemplateManager(), getImplData()});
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
    return new com.wellerix.server.web.common.charts.AnyChartStockJSImpl(getTemplateManager(), getImplData());
  }

  /**
   * The renderer takes no arguments, because the template has none.
   */
  public Renderer makeRenderer()
  {
    return new AbstractRenderer() 
    {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        com.wellerix.server.web.common.charts.AnyChartStockJS.this.render(jamonWriter);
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
   * Leaves flushing to the caller; render flushes afterward.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();

  }

}
