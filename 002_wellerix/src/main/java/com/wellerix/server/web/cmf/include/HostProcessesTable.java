/*
 * Proxy for a Jamon template that renders a host's process table from three required arguments:
 * the host, its heartbeat and a ServiceHandlerRegistry. renderNoFlush stores them in the ImplData,
 * asks the TemplateManager for an Impl built from that data, renders it, then resets. render adds
 * a flush, and makeRenderer defers the whole call. With no optional arguments there are no fluent
 * setters, so every render call supplies all inputs.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

/**
 * The signature and required-argument list describe the template to Jamon; the argument names
 * match the ImplData properties below.
 */
@org.jamon.annotations.Template(
signature="91B4B2D835F18A5ADCA632609F4D5FCE",
requiredArguments={
  @org.jamon.annotations.Argument(name="host", type="DbHost"), 
  @org.jamon.annotations.Argument(name="hostHeartBeat", type="DbHostHeartbeat"), 
  @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry")})
public class HostProcessesTable
  extends org.jamon.AbstractTemplateProxy
{
  // Plain holders for the three arguments; none tracks a default, because all are required.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHost(final DbHost p_host)
    {
      m_host = p_host;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
   
    public void setHostHeartBeat(final DbHostHeartbeat p_hostHeartBeat)
    {
      m_hostHeartBeat = p_hostHeartBeat;
    }
    private DbHostHeartbeat m_hostHeartBeat;
    public DbHostHeartbeat getHostHeartBeat()
    {
      return m_hostHeartBeat;
    }
   
    public void setShr(final ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
   
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  public HostProcessesTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostProcessesTable(String p_path)
  {
    super(p_path);
  }
  // Identifies the template by its path rather than by a manager.
  public HostProcessesTable()
  {
    super("/com/wellerix/server/web/cmf/include/HostProcessesTable");
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective construction needs the Impl class to declare a public (TemplateManager, ImplData)
  // constructor; checked failures become a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Constructs the default Impl directly, sharing this proxy's ImplData.
    return new HostProcessesTableImpl(getTemplateManager(), getImplData());
  }
  // Arguments are captured now and rendered later, with a flush at the end.
  public org.jamon.Renderer makeRenderer(final DbHost host, final DbHostHeartbeat hostHeartBeat, final ServiceHandlerRegistry shr)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(final java.io.Writer jamonWriter)  throws java.io.IOException
        {
          HostProcessesTable.this.render(jamonWriter, host, hostHeartBeat, shr);
        }
      };
  }
  public void render(final java.io.Writer jamonWriter, final DbHost host, final DbHostHeartbeat hostHeartBeat, final ServiceHandlerRegistry shr)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, hostHeartBeat, shr);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbHost host, final DbHostHeartbeat hostHeartBeat, final ServiceHandlerRegistry shr)
    throws java.io.IOException
  {
    ImplData _jamon_implData = getImplData();
    _jamon_implData.setHost(host);
    _jamon_implData.setHostHeartBeat(hostHeartBeat);
    _jamon_implData.setShr(shr);
    // The setters must run before this, since the Impl reads its arguments from the ImplData when
    // it is built.
    Intf _jamon_impl = (Intf) getTemplateManager().constructImpl(this);
    
    _jamon_impl.renderNoFlush(jamonWriter);
    
    // Clears the stored arguments so they do not outlive this call.
    reset();
  }
  
}
