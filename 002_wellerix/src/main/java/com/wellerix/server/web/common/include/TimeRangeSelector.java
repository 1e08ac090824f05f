/*
 * Serves as the caller-facing proxy for an argument-free template whose markup, written by
 * TimeRangeSelectorImpl, wraps the same period list in previous, next and now controls. Rendering
 * runs from render to renderNoFlush, which has the TemplateManager build the implementation
 * through one of the constructImpl overloads, writes through it, then resets the proxy for reuse.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9")
public class TimeRangeSelector
  extends org.jamon.AbstractTemplateProxy
{
  
  public TimeRangeSelector(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TimeRangeSelector(String p_path)
  {
    super(p_path);
  }
  
  public TimeRangeSelector()
  {
    super("/com/wellerix/server/web/common/include/TimeRangeSelector");
  }
  
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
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
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      // Used when the manager chooses the implementation class at run time; that class must expose
      // a public (TemplateManager, ImplData) constructor, and checked reflection failures surface
      // as RuntimeException.
      return (org.jamon.AbstractTemplateImpl) p_implClass.getConstructor(
        new Class[] { org.jamon.TemplateManager.class,
          ImplData.class })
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
    return new TimeRangeSelectorImpl(this.getTemplateManager(), getImplData());
  }
  
  /**
   * Makes a renderer that renders this template.
   */
  
  public org.jamon.Renderer makeRenderer()
  {
    // The returned renderer renders through this same proxy, so it shares its state and flushes
    // the writer after each call.
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        TimeRangeSelector.this.render(jamonWriter);
      }
      
    };
  }
  
  /**
   * Render with the given jamonWriter.
   */
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // This flush is the only thing render adds; callers composing several templates into one
    // stream can use renderNoFlush and flush once at the end.
    jamonWriter.flush();
  }
  
  /**
   * Render with the given jamonWriter. Does no flushing.
   */
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TimeRangeSelector.Intf instance =
        (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    /**
     * Render with the given jamonWriter.
     */
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
}
