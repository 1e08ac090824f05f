/*
 * Proxy for the zoom-to-duration button, taking one DisplayContext. A render call puts the context
 * into ImplData, asks the TemplateManager to build an implementation from it, writes through that
 * implementation and then resets. The implementation is ZoomToDurationImpl by default, or a class
 * supplied to the reflective constructImpl. The context is held in the proxy's single ImplData
 * between set and reset, so one proxy should not run two renders at once.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.NozzleIPCWrapper;

@org.jamon.annotations.Template(
  signature="F883C7AB41A23148207E63E87B7322BF",
  requiredArguments={
    @org.jamon.annotations.Argument(name="context", type="DisplayContext")})
public class ZoomToDuration
  extends org.jamon.AbstractTemplateProxy
{
  public ZoomToDuration(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ZoomToDuration(java.lang.String p_path)
  {
    super(p_path);
  }

  public ZoomToDuration()
  {
    super("/com/wellerix/server/web/cmon/include/ZoomToDuration");
  }
  
  // Carries the one required argument from the proxy to the implementation's constructor.
  public static class ImplData
   extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private NozzleIPCWrapper.DisplayContext m_context;
    public void setContext(com.wellerix.cmon.NozzleIPCWrapper.DisplayContext context)
    {
      m_context = context;
    }
    public com.wellerix.cmon.NozzleIPCWrapper.DisplayContext getContext()
    {
      return m_context;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
    {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Needs a public (TemplateManager, ImplData) constructor on the given class. RuntimeExceptions
  // pass through, and checked reflection errors are wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
          new Class [] {
            org.jamon.TemplateManager.class,
            ImplData.class
              })
              .newInstance(new Object [] {
                getTemplateManager(),
                getImplData()
              });
    }
    catch (java.lang.RuntimeException e)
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
    return new ZoomToDurationImpl(getTemplateManager(), getImplData());
  }
  
  // The context is captured now; each later renderTo renders and flushes with it.
  public org.jamon.Renderer makeRenderer(final NozzleIPCWrapper.DisplayContext context)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter,context);
      }
    };
    
  }
  
  public void render(final java.io.Writer jamonWriter, final NozzleIPCWrapper.DisplayContext context)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, context);
    jamonWriter.flush();
  }
  
  // Unlike render, this leaves flushing to the caller.
  public void renderNoFlush(final java.io.Writer jamonWriter, final NozzleIPCWrapper.DisplayContext context)
    throws java.io.IOException
  {
    ImplData implData =  getImplData();
    implData.setContext(context);
    // The cast means the built class must implement Intf, or a ClassCastException results.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    reset();
  }
}
