/*
 * Proxy for a fragment offering commands on roles. All four of its arguments are required and are
 * passed to render rather than set beforehand. renderNoFlush copies the service, handler, role set
 * and stateChangingOnly flag into ImplData, has the TemplateManager build an implementation from
 * it (by default RoleCommandButtonsImpl), lets that write, then resets the proxy. render adds a
 * flush, and makeRenderer captures the four values so a Renderer can repeat the same call later.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.util.Set;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Provides commands that can be applied to roles.
 */
@Template(signature = "9B569CC095FF557CF1EDB287EC7DBD9E",
          requiredArguments = { @Argument(name = "service",
                                                type = "DbService"),
                                            @Argument(name = "serviceHandler",
                                                type = "ServiceHandler"),
                                            @Argument(name = "roles",
                                                type = "Set<DbRole>"),
                                            @Argument(name = "stateChangingOnly",
                                                type = "boolean") 
  })
public class RoleCommandButtons
  extends org.jamon.AbstractTemplateProxy
{
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Carries the arguments from the proxy to the implementation. Each setter stores the reference
  // as given, so the role set is shared with the caller, not copied.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbService m_service;
    
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    
    public DbService getService()
    {
      return m_service;
    }
    
    private ServiceHandler m_serviceHandler;
    
    public void setServiceHandler(ServiceHandler p_serviceHandler)
    {
      m_serviceHandler = p_serviceHandler;
    }
    
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    private Set<DbRole> m_roles;
    
    public void setRoles(Set<DbRole> p_roles)
    {
      m_roles = p_roles;
    }
    
    public Set<DbRole> getRoles()
    {
      return m_roles;
    }
    
    /**
     * Defaults to false until set; renderNoFlush always sets it along with the other three.
     */
    private boolean m_stateChangingOnly;
    
    public void setStateChangingOnly(boolean p_stateChangingOnly)
    {
      m_stateChangingOnly = p_stateChangingOnly;
    }
    
    public boolean getStateChangingOnly()
    {
      return m_stateChangingOnly;
    }
  }
  
  @Override
  protected RoleCommandButtons.ImplData makeImplData()
  {
    return new RoleCommandButtons.ImplData();
  }
  
  @Override
  public RoleCommandButtons.ImplData getImplData()
  {
    return (RoleCommandButtons.ImplData) super.getImplData();
  }
  
  public RoleCommandButtons(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public RoleCommandButtons()
  {
    super("/com/wellerix/server/web/cmf/include/RoleCommandButtons");
  }
  
  // Reflective construction through the (TemplateManager, ImplData) constructor; runtime
  // exceptions pass through, and checked ones become RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, RoleCommandButtons.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleCommandButtonsImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are final so the anonymous Renderer can capture them. Each renderTo call renders
  // with these same values into whatever writer it receives.
  public org.jamon.Renderer makeRenderer(final DbService p_service, final ServiceHandler p_serviceHandler, final Set<DbRole> p_roles, final boolean p_stateChangingOnly)
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        RoleCommandButtons.this.render(_jamon_writer, p_service, p_serviceHandler, p_roles, p_stateChangingOnly);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbService p_service, ServiceHandler p_serviceHandler, Set<DbRole> p_roles, boolean p_stateChangingOnly)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_service, p_serviceHandler, p_roles, p_stateChangingOnly);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbService p_service, ServiceHandler p_serviceHandler, Set<DbRole> p_roles, boolean p_stateChangingOnly)
    throws java.io.IOException
  {
    // The arguments must be stored before constructImpl, because the implementation is built from
    // getImplData() and would not see them otherwise.
    RoleCommandButtons.ImplData implData = getImplData();
    implData.setService(p_service);
    implData.setServiceHandler(p_serviceHandler);
    implData.setRoles(p_roles);
    implData.setStateChangingOnly(p_stateChangingOnly);
    // If the manager's implementation does not implement this Intf, the cast throws
    // ClassCastException before anything is written.
    RoleCommandButtons.Intf instance = (RoleCommandButtons.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws, since it is not in a finally block.
    reset();
  }
}
