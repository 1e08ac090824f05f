/*
 * Proxy for an argument-free template that renders the commission-state filter control. render and
 * renderNoFlush ask the template manager to build the implementation from an empty ImplData, let
 * it write, then call reset(); render also flushes the writer.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class CommissionStateFilter
  extends org.jamon.AbstractTemplateProxy
{
  

  public CommissionStateFilter(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected CommissionStateFilter(String p_path)
  {
    super(p_path);
  }

  public CommissionStateFilter()
  {
    super("/com/wellerix/server/web/cmf/include/CommissionStateFilter");
  }
  
  /**
   * Empty, because the template takes neither required nor optional arguments.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(Writer jamonWriter) throws IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  

  /**
   * Reflectively calls the (TemplateManager, ImplData) constructor. Runtime exceptions pass
   * through unchanged and checked ones are wrapped.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return  p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new CommissionStateFilterImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * Nothing is captured, so the renderer simply calls render, which also flushes, when renderTo
   * runs.
   */
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter);
      }
    };
  }
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    CommissionStateFilter.Intf instance =
      (CommissionStateFilter.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This reset() call is skipped if the implementation throws while rendering.
    reset();
  }
}
