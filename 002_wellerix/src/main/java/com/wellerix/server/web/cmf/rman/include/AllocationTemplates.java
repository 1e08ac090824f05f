/*
 * Renders the AllocationTemplates Jamon template through a proxy. The proxy is built with a
 * template manager or with the default template path. When render or renderNoFlush is called, the
 * manager builds the implementation, which writes the output to the given Writer. ImplData
 * declares no fields of its own, so callers pass no template arguments.
 */
package com.wellerix.server.web.cmf.rman.include;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9"
)
public class AllocationTemplates
  extends org.jamon.AbstractTemplateProxy
{
  public AllocationTemplates(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected AllocationTemplates(String p_path)
  {
    super(p_path);
  }
  public AllocationTemplates()
  {
    super("/com/wellerix/server/web/cmf/rman/include/AllocationTemplates");
  }
  
  
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  /**
   * Builds the implementation reflectively through its (TemplateManager, ImplData) constructor.
   * Runtime exceptions are rethrown unchanged, and checked reflection failures are wrapped in a
   * RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
      	.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.rman.include.AllocationTemplatesImpl(getTemplateManager(), getImplData());
  }
  
  
  public org.jamon.Renderer makeRenderer()
  {
    // The renderer delegates to render, so output written through it is always flushed.
    return new org.jamon.AbstractRenderer()
    {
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
    // Only render flushes; callers of renderNoFlush must flush the Writer themselves.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
