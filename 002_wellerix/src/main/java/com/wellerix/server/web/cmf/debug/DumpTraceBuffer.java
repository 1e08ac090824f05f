/*
 * Renders a trace dump page from a tracing flag and a collection of trace lines through a Jamon
 * template proxy. render and renderNoFlush store both values in the shared ImplData and ask the
 * TemplateManager for an implementation. That implementation writes to the writer, and then the
 * proxy is reset. makeRenderer makes the same call later, when renderTo runs. DumpTraceBufferImpl
 * is the default implementation that constructImpl builds.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

@org.jamon.annotations.Template(
  signature = "19B59543DFCFC032EC2B98ED55ADFDA1",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "isTracing", type = "boolean"),
    @org.jamon.annotations.Argument(name = "traces", type = "Collection<String>")
  }
)
public class DumpTraceBuffer
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the two required arguments from the moment renderNoFlush sets them until the
  // implementation constructor reads them.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private boolean m_isTracing;
    
    public void setIsTracing(boolean p_isTracing)
    {
      m_isTracing = p_isTracing;
    }
    
    public boolean getIsTracing() { return m_isTracing; }
    
    private Collection<String> m_traces;
    
    public void setTraces(Collection<String> p_traces) { m_traces = p_traces; }
    
    public Collection<String> getTraces() { return m_traces; }
  }
  
  public DumpTraceBuffer(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected DumpTraceBuffer(String p_path) { super(p_path); }
  
  public DumpTraceBuffer()
  {
    super("/com/wellerix/server/web/cmf/debug/DumpTraceBuffer");
  }
  
  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer writer)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  
  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor. A class without that constructor fails with NoSuchMethodException, which is
  // wrapped in a RuntimeException like every other checked exception. Unchecked exceptions pass
  // through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, DumpTraceBuffer.ImplData.class })
        
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e;
    } catch (Exception e) {
      throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DumpTraceBufferImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are captured now, but rendering, including the flush, happens only when renderTo
  // is called.
  public org.jamon.Renderer makeRenderer(final boolean isTracing, final Collection<String> traces)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        DumpTraceBuffer.this.render(jamonWriter, isTracing, traces);
      }
    };
  }
  
  public void render(Writer jamonWriter, boolean isTracing, Collection<String> traces) throws IOException
  {
    renderNoFlush(jamonWriter, isTracing, traces);
    jamonWriter.flush();
  }
  


  // Order matters: the arguments must be in ImplData before constructImpl, because the
  // implementation copies them in its constructor. If rendering throws, reset is not reached.
  public void renderNoFlush(Writer jamonWriter, boolean isTracing, Collection<String> traces) throws IOException
  {
    ImplData implData = getImplData();
    implData.setIsTracing(isTracing);
    implData.setTraces(traces);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
