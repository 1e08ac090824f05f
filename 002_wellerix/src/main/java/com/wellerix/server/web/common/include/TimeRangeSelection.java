/*
 * Acts as the caller-facing handle for an argument-free template that renders the list of
 * time-range links written by TimeRangeSelectionImpl. A caller builds it with a TemplateManager or
 * with no arguments, then calls render, renderNoFlush or makeRenderer. renderNoFlush asks the
 * manager for an implementation, which the manager builds through one of the two constructImpl
 * methods, writes the markup through it, then resets the proxy. The ImplData has no fields because
 * the template takes no arguments.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9")
public class TimeRangeSelection
  extends org.jamon.AbstractTemplateProxy
{
  
  public TimeRangeSelection(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TimeRangeSelection(String p_path)
  {
    super(p_path);
  }
  
  public TimeRangeSelection()
  {
    // The default constructor identifies the template by this path under the package root.
    super("/com/wellerix/server/web/common/include/TimeRangeSelection");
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
      // Reflectively invokes the (TemplateManager, ImplData) constructor of the class the manager
      // picked; unchecked exceptions pass through unchanged, while checked ones such as a missing
      // constructor are wrapped in RuntimeException.
      return (org.jamon.AbstractTemplateImpl) p_implClass.getConstructor(
        new Class[] { org.jamon.TemplateManager.class,
          ImplData.class })
         .newInstance(
           new Object[] { getTemplateManager(), getImplData()
           });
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
    return new TimeRangeSelectionImpl(this.getTemplateManager(),
                                      getImplData());
  }
  
  /**
   * Makes a renderer that renders this template.
   */
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        TimeRangeSelection.this.render(jamonWriter);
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
    jamonWriter.flush();
  }
  
  /**
   * Render with the given jamonWriter. Does no flushing.
   */
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TimeRangeSelection.Intf instance =
        (Intf)
          getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Replaces this render's argument data so the proxy starts fresh for its next render.
    reset();
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    /**
     * Render with the given jamonWriter.
     */
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
}
