/*
 * Proxy for an argument-free template. When a depender URL is configured, its implementation
 * initializes DependerScriptManager while rendering; otherwise it writes only whitespace. Callers
 * create the proxy and render it to a Writer, the template manager supplies the
 * DependerScriptInitImpl, and reset() follows each render.
 */
package com.wellerix.server.web.common.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Template;

/**
 * Both argument lists are empty, so this template has no setters and no render parameters other
 * than the writer.
 */
@Template(
    signature = "B8C1FD7E374752F9C0E4C4E200B7BDF1"
  , requiredArguments = {
      }
  , optionalArguments = {
      }
)
public class DependerScriptInit
  extends org.jamon.AbstractTemplateProxy
{
  public DependerScriptInit(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public DependerScriptInit()
  {
    super("/com/wellerix/server/web/common/include/DependerScriptInit");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException;
  }
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Instantiation by reflection needs a public constructor with parameters (TemplateManager,
  // ImplData). Any checked exception from the lookup or the call surfaces wrapped in a
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends org.jamon.AbstractTemplateImpl> c
        = p_class.getConstructor(org.jamon.TemplateManager.class
                               , ImplData.class);
      return c.newInstance(getTemplateManager(), getImplData());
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.include.DependerScriptInitImpl(
      getTemplateManager(),
      getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DependerScriptInit.this.render(jamonWriter);
      }
    };
  }
  
  // Flushes after rendering so the output, including any whitespace, reaches the underlying stream
  // once this returns.
  public void render(java.io.Writer jamonWriter)
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter)
  throws java.io.IOException
  {
    // type-safe wrapper for constructImpl()
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
