/*
 * Serves as the caller-facing proxy for the role-assignment page template. Callers hand it a
 * service, its ServiceHandler, a role type that may be null, the candidate hosts and a set of host
 * ids. renderNoFlush stores those five values in ImplData, asks the TemplateManager to build the
 * implementation, and lets that implementation write the page. render adds a flush, makeRenderer
 * defers the same call until renderTo, and makeParentRenderer exposes it as a child render for a
 * ContentBase parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.ContentBase;

import java.util.List;
import java.util.Set;

/**
 * Records the five required arguments with their types, the inheritance depth of two, and the
 * methods this template carries from its parents.
 */
@org.jamon.annotations.Template(
  signature="74C7001F52BB899A5DFADD5C54A0DDAD",
  requiredArguments= {
  @org.jamon.annotations.Argument(name="service", type="DbService"), 
  @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"), 
  @org.jamon.annotations.Argument(name="roleType", type="String"), 
  @org.jamon.annotations.Argument(name="hosts", type="List<DbHost>"), 
  @org.jamon.annotations.Argument(name="roleTypeHostIds", type="Set<String>") },
  inheritanceDepth=2,
  methods={
  @org.jamon.annotations.Method(name="extraheader"), 
  @org.jamon.annotations.Method(name="title"), 
  @org.jamon.annotations.Method(name="cmfJS"), 
  @org.jamon.annotations.Method(name="cmfCSS"), 
  @org.jamon.annotations.Method(name="extrafooter"), 
  @org.jamon.annotations.Method(name="bodyclass") }
)
public class RoleInstancesAssign
  extends ContentBase
{
  
  public RoleInstancesAssign(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public RoleInstancesAssign()
  {
    super("/com/wellerix/server/web/cmf/RoleInstancesAssign");
  }
  
  // Holds the arguments between renderNoFlush and the implementation's constructor, which copies
  // each one out. The setters do no checks, so a null is stored as given.
  public static class ImplData
    extends ContentBase.ImplData
  {
    
    public void setService(DbService service)
    {
      m_service = service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    
    public void setServiceHandler(ServiceHandler serviceHandler)
    {
      m_serviceHandler = serviceHandler;
    }
    private ServiceHandler m_serviceHandler;
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    public void setRoleType(String roleType)
    {
      m_roleType = roleType;
    }
    private String m_roleType;
    public String getRoleType()
    {
      return m_roleType;
    }
    
    public void setHosts(List<DbHost> hosts)
    {
      m_hosts = hosts;
    }
    private List<DbHost> m_hosts;
    public List<DbHost> getHosts()
    {
      return m_hosts;
    }
    
    public void setRoleTypeHostIds(Set<String> roleTypeHostIds)
    {
      m_roleTypeHostIds = roleTypeHostIds;
    }
    private Set<String> m_roleTypeHostIds;
    public Set<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }
  }
  
  protected interface Intf
    extends ContentBase.Intf
  {
    
    public abstract void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Overridden so that the parent creates this subclass of ImplData, which getImplData can then
  // cast back without failing.
  @Override protected RoleInstancesAssign.ImplData makeImplData()
  {
    return new RoleInstancesAssign.ImplData();
  }
  
  @Override public RoleInstancesAssign.ImplData getImplData()
  {
    return (RoleInstancesAssign.ImplData) super.getImplData();
  }
  
  // Builds an implementation reflectively by looking up its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged, while checked ones from the lookup or
  // the construction are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, RoleInstancesAssign.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstancesAssignImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and renders only when renderTo is called. It goes through render, so
  // the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final String roleType, final List<DbHost> hosts, final Set<String> roleTypeHostIds)
  {
    return new org.jamon.AbstractRenderer()
    {
       public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstancesAssign.this.render(jamonWriter, service, serviceHandler, roleType, hosts, roleTypeHostIds);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final String roleType, final List<DbHost> hosts, final Set<String> roleTypeHostIds)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roleType, hosts, roleTypeHostIds);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final String roleType, final List<DbHost> hosts, final Set<String> roleTypeHostIds)
    throws java.io.IOException
  {
    // The arguments must be set before constructImpl, because the implementation copies them in
    // its constructor. reset runs only after the page has been written.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setRoleType(roleType);
    implData.setHosts(hosts);
    implData.setRoleTypeHostIds(roleTypeHostIds);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public ContentBase.ParentRenderer makeParentRenderer(final DbService service, final ServiceHandler serviceHandler, final String roleType, final List<DbHost> hosts, final Set<String> roleTypeHostIds)
  {
    return new ContentBase.ParentRenderer()
    {
      // Renders without flushing, leaving the flush to whatever drives the parent render.
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstancesAssign.this.renderNoFlush(jamonWriter, service, serviceHandler, roleType, hosts, roleTypeHostIds);
      }
    };
  }
}
