/*
 * Exposes a template with four required arguments: a host, its heartbeat, a status and statistics.
 * renderNoFlush stores the four values in the ImplData, has the template manager build an
 * implementation from this proxy, renders through it without flushing, and then resets. render
 * adds a flush, and makeRenderer defers the same call until renderTo is invoked. The default
 * implementation is HostDetailsTableImpl, built from the template manager and the same ImplData.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature="2EBD87B0E1009E0408A3019A334B8444", requiredArguments={@Argument(name="host", type="DbHost"), @Argument(name="hostHeartBeat", type="DbHostHeartbeat"), @Argument(name="status", type="HostStatus"), @Argument(name="stats", type="HostStats")})
public class HostDetailsTable
  extends AbstractTemplateProxy
{
  
  public HostDetailsTable(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected HostDetailsTable(String p_path)
  {
    super(p_path);
  }
  
  public HostDetailsTable()
  {
    super("/com/wellerix/server/web/cmf/include/HostDetailsTable");
  }
  
  // implementation details for <& HostDetailsTable &>
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    
    /**
     * Each of the four fields stays unset until renderNoFlush stores it, just before the
     * implementation is built.
     */
    private DbHost m_host;
    
    public void setHost(DbHost p_host)
    {
      this.m_host = p_host;
    }
    
    public DbHost getHost()
    {
      return m_host;
    }
    
    private DbHostHeartbeat m_hostHeartBeat;
    
    public void setHostHeartBeat(DbHostHeartbeat p_hostHeartBeat)
    {
      this.m_hostHeartBeat = p_hostHeartBeat;
    }
    
    public DbHostHeartbeat getHostHeartBeat()
    {
      return m_hostHeartBeat;
    }
    
    private HostStatus m_status;
    
    public void setStatus(HostStatus p_status)
    {
      this.m_status = p_status;
    }
    
    public HostStatus getStatus()
    {
      return m_status;
    }
    
    private HostStats m_stats;
    
    public void setStats(HostStats p_stats)
    {
      this.m_stats = p_stats;
    }
    
    public HostStats getStats()
    {
      return m_stats;
    }
    
  }
  
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(Writer p_jamonWriter)
      throws IOException;
    
  }
  
  @Override protected ImplData makeImplData()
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
      // Implementations must have a (TemplateManager, ImplData) constructor. Checked reflection
      // failures become a RuntimeException with the cause kept, while runtime exceptions are
      // rethrown as they are.
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class}).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new HostDetailsTableImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer captures all four values and renders only when renderTo is called,
  // flushing the writer at the end.
  public Renderer makeRenderer(final DbHost host, final DbHostHeartbeat hostHeartBeat, final HostStatus status, final HostStats stats)
  {
    return new AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter) throws IOException
      {
        HostDetailsTable.this.render(jamonWriter, host, hostHeartBeat, status, stats);
      }
    }
    ;
  }
  
  public void render(Writer p_jamonWriter,DbHost host,DbHostHeartbeat hostHeartBeat,HostStatus status,HostStats stats)
    throws IOException
  {
    renderNoFlush(p_jamonWriter,host,hostHeartBeat,status,stats);
    p_jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer p_jamonWriter,DbHost host,DbHostHeartbeat hostHeartBeat,HostStatus status,HostStats stats)
    throws IOException
  {
    ImplData __jamon_implData = getImplData();
    __jamon_implData.setHost(host);
    __jamon_implData.setHostHeartBeat(hostHeartBeat);
    __jamon_implData.setStatus(status);
    __jamon_implData.setStats(stats);
    // The implementation is built only after all four values are stored, so it sees them.
    Intf __jamon_intf = (Intf) getTemplateManager().constructImpl(this);
    __jamon_intf.renderNoFlush(p_jamonWriter);
    // reset runs only when rendering returns normally; an exception from the implementation skips
    // it.
    reset();
  }
  
}
