/*
 * Proxy side of the HostRolesTable Jamon template, taking a host, a role-to-status map and a
 * service handler registry. Callers either call render or renderNoFlush directly, or wrap the
 * arguments in makeRenderer for later output. renderNoFlush stores the arguments in this proxy's
 * ImplData, has the template manager build the implementation from it, renders, then calls reset;
 * render does the same and flushes the writer afterwards.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.Map;

@org.jamon.annotations.Template(
  signature="ABBA7F1CA9A8E9DDD4AF2EB03ABBF7A3",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "host", type = "DbHost"),
    @org.jamon.annotations.Argument(name = "rolesStatus", type = "Map<DbRole,RoleStatus>"),
    @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry") })
public class HostRolesTable
  extends org.jamon.AbstractTemplateProxy
{
  public HostRolesTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  
  // Lets a subclass bind the proxy to a different template path than the default constructor's
  // fixed one.
  protected HostRolesTable(String p_path)
  {
    super(p_path);
  }
  
  public HostRolesTable()
  {
    super("/com/wellerix/server/web/cmf/include/HostRolesTable");
  }
  
  // Plain holder for the three arguments; setters store whatever they get, null included, with no
  // checks.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHost(DbHost p_host)
    {
      m_host = p_host;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
    
    public void setRolesStatus(Map<DbRole,RoleStatus> p_rolesStatus)
    {
      m_rolesStatus = p_rolesStatus;
    }
    private Map<DbRole,RoleStatus> m_rolesStatus;
    public Map<DbRole,RoleStatus> getRolesStatus()
    {
      return m_rolesStatus;
    }
    
    public void setShr(ServiceHandlerRegistry p_shr)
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
    void renderNoFlush(final java.io.Writer jamonWriter)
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
  
  // Looks up the public constructor taking a TemplateManager and this ImplData type, so any
  // implementation class must declare one; unchecked exceptions pass through unchanged and checked
  // ones, such as NoSuchMethodException, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new HostRolesTableImpl(getTemplateManager(), getImplData());
  }
  // The arguments are captured in final fields and nothing renders until renderTo is called, which
  // goes through render and therefore flushes.
  public org.jamon.Renderer makeRenderer(DbHost p_host, Map<DbRole,RoleStatus> p_rolesStatus, ServiceHandlerRegistry p_shr)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostRolesTable.this.render(jamonWriter, host, rolesStatus, shr);
      }
      final DbHost host = p_host;
      final Map<DbRole,RoleStatus> rolesStatus = p_rolesStatus;
      final ServiceHandlerRegistry shr = p_shr;
    };
  }
  public void render(final java.io.Writer jamonWriter, DbHost p_host, Map<DbRole,RoleStatus> p_rolesStatus, ServiceHandlerRegistry p_shr)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_host, p_rolesStatus, p_shr);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, DbHost p_host, Map<DbRole,RoleStatus> p_rolesStatus, ServiceHandlerRegistry p_shr)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHost(p_host);
    implData.setRolesStatus(p_rolesStatus);
    implData.setShr(p_shr);
    // The implementation is constructed after the setters above, because its constructor copies
    // the arguments out of the ImplData.
    Intf instance
      = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an exception from the implementation skips it.
    reset();
  }
}
