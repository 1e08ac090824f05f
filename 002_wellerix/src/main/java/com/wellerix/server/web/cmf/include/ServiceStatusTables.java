/*
 * Jamon proxy for the service status tables template, the object that callers hold. A caller may
 * set the optional roleType through setRoleType, then calls render or renderNoFlush with the three
 * required arguments. renderNoFlush stores those arguments in the proxy's ImplData and asks the
 * template manager for an implementation instance. It renders that instance, then calls reset.
 * ImplData records whether roleType was set explicitly, so the implementation can fill in its
 * default only when the caller left it alone.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.util.List;

/**
 * The annotation lists the required and optional argument names and types together with a
 * signature string that the Jamon runtime can use to check the proxy against its implementation.
 */
@org.jamon.annotations.Template(
  signature="DC3DC7FD78267A84B6ECB698888405F2",
  requiredArguments={ @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="activeCommands", type="List<DbCommand>"), @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler") },
  optionalArguments={ @org.jamon.annotations.Argument(name="roleType", type="String") }
)
public class ServiceStatusTables
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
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
    
    public void setActiveCommands(List<DbCommand> activeCommands)
    {
      m_activeCommands = activeCommands;
    }
    private List<DbCommand> m_activeCommands;
    public List<DbCommand> getActiveCommands()
    {
      return m_activeCommands;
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
    
    /**
     * Setting roleType always marks it as explicitly given, even when the value passed is null.
     */
    public void setRoleType(String roleType)
    {
      m_roleType = roleType;
      m_roleType__IsNotDefault = true;
    }
    private String m_roleType;
    public String getRoleType()
    {
      return m_roleType;
    }
    
    /**
     * The implementation's __jamon_setOptionalArguments reads this flag to decide whether to
     * assign the default roleType.
     */
    public boolean getRoleType__IsNotDefault()
    {
      return m_roleType__IsNotDefault;
    }
    private boolean m_roleType__IsNotDefault;
    
  }
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns the proxy itself, so an optional argument can be chained in before a render call on
  // the same object.
  public final ServiceStatusTables setRoleType(String roleType)
  {
    getImplData().setRoleType(roleType);
    return this;
  }
  
  public ServiceStatusTables(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  // Builds the proxy from the template's path instead of a supplied manager.
  public ServiceStatusTables()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceStatusTables");
  }
  
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Reflectively calls implClass's constructor taking (TemplateManager, ImplData), so any
  // implementation class must declare exactly that constructor. Unchecked exceptions propagate
  // unchanged, while checked ones such as a missing constructor are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> implClass)
  {
    try
    {
      return implClass
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class})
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
  
  // Direct construction of the default implementation, bypassing reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceStatusTablesImpl(getTemplateManager(), getImplData());
  }
  
  // The three arguments are captured now but rendering happens only when renderTo runs, and it
  // uses whatever optional arguments the proxy's ImplData holds at that moment.
  public org.jamon.Renderer makeRenderer(final DbService service, final List<DbCommand> activeCommands, final ServiceHandler serviceHandler
    )
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceStatusTables.this.render(jamonWriter, service, activeCommands, serviceHandler);
      }
    };
  }
  
  // Same as renderNoFlush but flushes the writer afterwards.
  public void render(java.io.Writer jamonWriter, DbService service, List<DbCommand> activeCommands, ServiceHandler serviceHandler
    )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, activeCommands, serviceHandler);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, List<DbCommand> activeCommands, ServiceHandler serviceHandler
    )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setActiveCommands(activeCommands);
    implData.setServiceHandler(serviceHandler);
    // The ImplData must be fully populated before this call, because the implementation copies
    // every argument into its own final fields in its constructor.
    Intf instance = (Intf)(getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Reset runs only after the implementation has finished rendering from its own copies of the
    // arguments.
    reset();
    return;
  }
}
