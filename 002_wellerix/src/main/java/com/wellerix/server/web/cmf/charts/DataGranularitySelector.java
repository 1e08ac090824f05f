/*
 * Proxy for a Jamon template, taking no arguments, that renders the data granularity selector.
 * renderNoFlush asks the template manager for the implementation, built with the same manager and
 * ImplData, lets it write, then calls reset(). render adds a flush, and makeRenderer wraps render
 * as a Renderer.
 */
package com.wellerix.server.web.cmf.charts;

@org.jamon.annotations.Template(
   signature="16641E4377F3F072614EBF98F7B441F9"
)
public class DataGranularitySelector
  extends org.jamon.AbstractTemplateProxy
{
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  public DataGranularitySelector(
    org.jamon.TemplateManager p_manager
  )
  {
    super(p_manager);
  }
  
  protected DataGranularitySelector(String p_path)
  {
    super(p_path);
  }
  
  public DataGranularitySelector()
  {
    super("/com/wellerix/server/web/cmf/charts/DataGranularitySelector");
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class
  )
  {
    try
    {
      // Needs a public constructor taking (TemplateManager, ImplData); runtime exceptions pass
      // through unchanged, and checked ones, such as a missing constructor, are wrapped in
      // RuntimeException.
      return
        (org.jamon.AbstractTemplateImpl)
        p_class
        .getConstructor(new Class [] {org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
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
    return new DataGranularitySelectorImpl(
      getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(final java.io.Writer jamonWriter)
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
    // Flushing here is the only difference from renderNoFlush, which leaves the writer unflushed
    // for callers that keep writing.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager chooses which implementation to build; the cast needs it to implement this
    // proxy's Intf.
    org.jamon.AbstractTemplateProxy.Intf impl =
      getTemplateManager().constructImpl(this);
    
    ((Intf) impl).renderNoFlush(jamonWriter);
    
    // Skipped if rendering throws, since it is not in a finally block.
    reset();
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
}
