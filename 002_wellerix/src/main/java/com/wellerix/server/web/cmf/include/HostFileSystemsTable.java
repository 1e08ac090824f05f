/*
 * Acts as the Jamon proxy for the host file systems table. renderNoFlush stores the heartbeat,
 * status and stats in ImplData and has the template manager build the implementation, by default
 * HostFileSystemsTableImpl. It then renders and resets. render adds a flush, and makeRenderer
 * postpones the whole sequence until renderTo is called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;

@org.jamon.annotations.Template(
  signature="4AEF8AEA52FD77D033DA896F56BBC47C"
, requiredArguments=
  {
    @org.jamon.annotations.Argument(name="hostHeartBeat", type="DbHostHeartbeat")
  , @org.jamon.annotations.Argument(name="status", type="HostStatus")
  , @org.jamon.annotations.Argument(name="stats", type="HostStats")
  }
)
public class HostFileSystemsTable
  extends org.jamon.AbstractTemplateProxy
{


  public HostFileSystemsTable(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  // Holds the three arguments between being set and being read by the implementation's
  // constructor.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbHostHeartbeat m_hostHeartBeat;
    public void setHostHeartBeat(DbHostHeartbeat p_hostHeartBeat)
    {
      m_hostHeartBeat = p_hostHeartBeat;
    }
    public DbHostHeartbeat getHostHeartBeat()
    {
      return m_hostHeartBeat;
    }

    private HostStatus m_status;
    public void setStatus(HostStatus p_status)
    {
      m_status = p_status;
    }
    public HostStatus getStatus()
    {
      return m_status;
    }

    private HostStats m_stats;
    public void setStats(HostStats p_stats)
    {
      m_stats = p_stats;
    }
    public HostStats getStats()
    {
      return m_stats;
    }

  }

  protected HostFileSystemsTable(String p_path)
  {
    super(p_path);
  }
  public HostFileSystemsTable()
  {
    super("/com/wellerix/server/web/cmf/include/HostFileSystemsTable");
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The base creates its data object through this method, which is what makes the downcast in
  // getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // The target class must declare a public (TemplateManager, ImplData) constructor. Checked
  // reflection errors are wrapped in RuntimeException, while unchecked ones pass through.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostFileSystemsTableImpl(getTemplateManager(), getImplData());
  }


  // Captures the arguments now and renders them, with a flush, only when renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbHostHeartbeat hostHeartBeat, final HostStatus status, final HostStats stats)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostFileSystemsTable.this.render(jamonWriter, hostHeartBeat, status, stats);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final DbHostHeartbeat hostHeartBeat, final HostStatus status, final HostStats stats)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hostHeartBeat, status, stats);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbHostHeartbeat hostHeartBeat, final HostStatus status, final HostStats stats)
    throws java.io.IOException
  {
    // Arguments must be stored before constructImpl, which copies them into the new
    // implementation. reset() is skipped if rendering throws.
    ImplData implData = getImplData();
    implData.setHostHeartBeat(hostHeartBeat);
    implData.setStatus(status);
    implData.setStats(stats);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
