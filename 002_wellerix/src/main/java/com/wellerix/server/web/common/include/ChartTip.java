/*
 * Proxy for the chart tip template, which takes no arguments. render and renderNoFlush ask the
 * TemplateManager for an implementation and let it write into the supplied Writer. The no-argument
 * constructImpl builds ChartTipImpl directly, while the Class overload builds a given
 * implementation class by reflection.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Template;

@Template(
      signature="16641E4377F3F072614EBF98F7B441F9"
)
public class ChartTip extends org.jamon.AbstractTemplateProxy
{
  public ChartTip(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ChartTip(String p_path)
  {
    super(p_path);
  }

  public ChartTip()
  {
    super("/com/wellerix/server/web/common/include/ChartTip");
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Needs a public constructor taking a TemplateManager and ChartTip.ImplData. Reflection
      // failures become RuntimeExceptions, and runtime exceptions are rethrown unchanged.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ChartTip.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new ChartTipImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        // renderTo delegates to render, so output written through the Renderer is always flushed.
        ChartTip.this.render(jamonWriter);
      }
    }
    ;
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // If the implementation throws an IOException, reset is skipped and the exception reaches the
    // caller.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
