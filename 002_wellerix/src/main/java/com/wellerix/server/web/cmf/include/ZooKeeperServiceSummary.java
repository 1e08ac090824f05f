/*
 * Collects five template arguments (a service, its handler, a ZooKeeper summary, a per-role status
 * map and zxid text) into a shared ImplData holder and hands them to ZooKeeperServiceSummaryImpl,
 * which writes the HTML. Callers either call render or renderNoFlush directly, or get a Renderer
 * from makeRenderer that makes the same call later. renderNoFlush stores every argument, asks the
 * TemplateManager for an implementation, renders it and then calls reset(). Because the arguments
 * live in this proxy's ImplData, one proxy instance should not run two renders at once.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;

import java.util.Map;

/**
 * A service-wide summary of ZooKeeper.
 */
@org.jamon.annotations.Template(
    signature="5B504528E2A8254F6610445E6E0C353A",
    requiredArguments={
      @org.jamon.annotations.Argument(name = "service", type = "DbService"),
      @org.jamon.annotations.Argument(name = "sh", type = "ServiceHandler"),
      @org.jamon.annotations.Argument(name = "zooKeeperSummary", type = "AvroZooKeeperSummary"),
      @org.jamon.annotations.Argument(name = "serverStatus", type = "Map<DbRole,ServerStatus>"),
      @org.jamon.annotations.Argument(name = "zxidInfo", type = "String")})
public class ZooKeeperServiceSummary
  extends org.jamon.AbstractTemplateProxy
{
  
  // Uses the supplied TemplateManager when renderNoFlush builds the implementation.
  public ZooKeeperServiceSummary(org.jamon.TemplateManager p_manager)
  {
     super(p_manager);
  }
  
  // Lets a subclass bind the proxy to a different template path.
  protected ZooKeeperServiceSummary(String p_path)
  {
    super(p_path);
  }
  
  public ZooKeeperServiceSummary()
  {
     super("/com/wellerix/server/web/cmf/include/ZooKeeperServiceSummary");
  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    /**
     * Takes no template arguments; the implementation already holds the values it copied from
     * ImplData when it was constructed.
     */
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Holds the arguments between renderNoFlush and the implementation's constructor, so every field
  // must be set before the implementation is built.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbService m_service;
    
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private ServiceHandler m_sh;
    
    public void setSh(ServiceHandler sh)
    {
      m_sh = sh;
    }
    public ServiceHandler getSh()
    {
      return m_sh;
    }
    
    private AvroZooKeeperSummary m_zooKeeperSummary;
    
    public void setZooKeeperSummary(AvroZooKeeperSummary zooKeeperSummary)
    {
      m_zooKeeperSummary = zooKeeperSummary;
    }
    public AvroZooKeeperSummary getZooKeeperSummary()
    {
      return m_zooKeeperSummary;
    }
    
    /**
     * Each role's value supplies the server mode shown beside that role's link; the implementation
     * calls isEmpty on it, so it must be non-null whenever a summary is given.
     */
    private Map<DbRole, ServerStatus> m_serverStatus;
    
    public void setServerStatus(Map<DbRole, ServerStatus> serverStatus)
    {
      m_serverStatus = serverStatus;
    }
    public Map<DbRole, ServerStatus> getServerStatus()
    {
      return m_serverStatus;
    }
    
    /**
     * Already formatted text; null leaves out the zxid row.
     */
    private String m_zxidInfo;
    
    public void setZxidInfo(String zxidInfo)
    {
      m_zxidInfo = zxidInfo;
    }
    public String getZxidInfo()
    {
      return m_zxidInfo;
    }
    
  }
  
  // Supplies the subclass holder so the cast in getImplData succeeds.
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
  
  // Looks up a constructor taking (TemplateManager, ImplData) on the given implementation class;
  // checked reflection failures such as NoSuchMethodException are wrapped in RuntimeException,
  // while runtime exceptions are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p)
  {
    try
    {
      java.lang.reflect.Constructor<? extends org.jamon.AbstractTemplateImpl> cons
        = p.getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.ZooKeeperServiceSummary.ImplData.class });
      return cons.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  
  // Builds the default implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ZooKeeperServiceSummaryImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing renders until renderTo is called, and that call goes through render, so it also
  // flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler sh, final AvroZooKeeperSummary zooKeeperSummary, final Map<DbRole, ServerStatus> serverStatus, final String zxidInfo)
  {
    return new org.jamon.AbstractRenderer() {
    
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ZooKeeperServiceSummary.this.render(jamonWriter,service,sh,zooKeeperSummary,serverStatus,zxidInfo);
      }
    
    };
    
  }
  
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler sh, final AvroZooKeeperSummary zooKeeperSummary, final Map<DbRole, ServerStatus> serverStatus, final String zxidInfo)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,service,sh,zooKeeperSummary,serverStatus,zxidInfo);
    // Only this entry point flushes; renderNoFlush leaves flushing to the caller so nested
    // templates can write to one shared writer.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler sh, final AvroZooKeeperSummary zooKeeperSummary, final Map<DbRole, ServerStatus> serverStatus, final String zxidInfo)
    throws java.io.IOException
  {
    ZooKeeperServiceSummary.ImplData implData = getImplData();
    implData.setService(service);
    implData.setSh(sh);
    implData.setZooKeeperSummary(zooKeeperSummary);
    implData.setServerStatus(serverStatus);
    implData.setZxidInfo(zxidInfo);
    // Must come after the setters, because the implementation copies ImplData into final fields in
    // its constructor and would not see later changes.
    ZooKeeperServiceSummary.Intf instance = (ZooKeeperServiceSummary.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering returns normally; an IOException from the writer skips this
    // call.
    reset();
  }
  
}
