/*
 * Proxy for the nameservices region template, which takes four required arguments and no optional
 * ones. render and renderNoFlush store the service, the nameservice list, the service handler and
 * the role status map in the proxy's ImplData. They then have the TemplateManager build the
 * implementation from that data (NameservicesRegionImpl by default), let it write, and reset the
 * proxy. makeRenderer captures the four arguments so that this same path runs later, when renderTo
 * is called.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;

import java.util.List;
import java.util.Map;

/**
 * Required arguments are listed in the same order as the parameters of render and renderNoFlush.
 */
@org.jamon.annotations.Template(
  signature="5B3D7B8CDB490F18A20382F302FA417C",
  requiredArguments= {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "nameservices", type = "List<NameserviceInfo>"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "roles", type = "Map<DbRole,RoleStatus>")})
public class NameservicesRegion
  extends org.jamon.AbstractTemplateProxy
{
  
  public NameservicesRegion(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected NameservicesRegion(String p_path)
  {
    super(p_path);
  }
  
  public NameservicesRegion()
  {
    super("/com/wellerix/server/web/cmf/hdfs/NameservicesRegion");
  }
  
  // Plain holder for the four arguments. Unlike the page's ImplData it keeps no not-default flags,
  // since no argument here has a default.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    
    public void setNameservices(List<NameserviceInfo> p_nameservices)
    {
      m_nameservices = p_nameservices;
    }
    private List<NameserviceInfo> m_nameservices;
    public List<NameserviceInfo> getNameservices()
    {
      return m_nameservices;
    }
    
    public void setServiceHandler(ServiceHandler p_serviceHandler)
    {
      m_serviceHandler = p_serviceHandler;
    }
    private ServiceHandler m_serviceHandler;
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    public void setRoles(Map<DbRole,RoleStatus> p_roles)
    {
      m_roles = p_roles;
    }
    private Map<DbRole,RoleStatus> m_roles;
    public Map<DbRole,RoleStatus> getRoles()
    {
      return m_roles;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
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
  
  
  // Reflectively calls the given class's (TemplateManager, ImplData) constructor. Checked
  // exceptions from the lookup or the call are wrapped in RuntimeException, and runtime ones are
  // rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  // Used when no specific implementation class is requested.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NameservicesRegionImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering. The returned renderer holds the arguments and passes them to render, which
  // also flushes, when renderTo runs.
  public org.jamon.Renderer makeRenderer(final DbService service, final List<NameserviceInfo> nameservices, final ServiceHandler serviceHandler, final Map<DbRole,RoleStatus> roles)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NameservicesRegion.this.render(jamonWriter, service, nameservices, serviceHandler, roles);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbService service, List<NameserviceInfo> nameservices, ServiceHandler serviceHandler, Map<DbRole,RoleStatus> roles)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, nameservices, serviceHandler, roles);
    jamonWriter.flush();
  }
  
  // All four arguments must be stored before constructImpl, because the implementation reads them
  // when it is built. The proxy is reset only after writing completes.
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, List<NameserviceInfo> nameservices, ServiceHandler serviceHandler, Map<DbRole,RoleStatus> roles)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setNameservices(nameservices);
    implData.setServiceHandler(serviceHandler);
    implData.setRoles(roles);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  
}
