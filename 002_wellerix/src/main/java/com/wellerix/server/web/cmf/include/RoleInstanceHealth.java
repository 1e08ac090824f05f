/*
 * Renders the health panel for one role instance through the Jamon template library, as a
 * specialisation of HealthBase. Callers pass the instant, the mode flag, the role, its health and
 * state data, the service and role handlers and a monitoring flag to render or renderNoFlush.
 * Those values are stored in ImplData. The template manager then builds an implementation that
 * reads them (RoleInstanceHealthImpl by default), writes the output, and the proxy resets.
 * makeParentRenderer lets a HealthBase parent supply the instant and mode later, while this class
 * binds the role-specific values up front.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.RoleHealthAndState;

import org.joda.time.Instant;

/**
 * The annotation lists the required argument names and types, and the inner methods an
 * implementation may override with their own arguments; inheritanceDepth 1 marks one level of
 * template inheritance below HealthBase.
 */
@org.jamon.annotations.Template(
        signature = "68E5B70DE0E3AECF813FEF982A7740C0",
        requiredArguments = { 
                @org.jamon.annotations.Argument(name = "instant", type = "Instant"),
                @org.jamon.annotations.Argument(name = "currentMode", type = "boolean"),
                @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
                @org.jamon.annotations.Argument(name = "roleHealthAndState", type = "RoleHealthAndState"),
                @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
                @org.jamon.annotations.Argument(name = "roleHandler", type = "RoleHandler"),
                @org.jamon.annotations.Argument(name = "isServiceMonitoringSupported", type = "boolean")}, 
                methods = { 
                        @org.jamon.annotations.Method(name = "renderMessageArea"), 
                        @org.jamon.annotations.Method(name = "renderMaintenanceMode"), 
                        @org.jamon.annotations.Method(name = "renderCommissionState"),
                        @org.jamon.annotations.Method(name = "renderMessageAreaContent", requiredArguments = { 
                        		@org.jamon.annotations.Argument(name = "health", type = "Summary"), 
                        		@org.jamon.annotations.Argument(name = "healthUrl", type = "String"), 
                        		@org.jamon.annotations.Argument(name = "message", type = "String") }), 
                        @org.jamon.annotations.Method(name = "renderContainerClass"), 
                        @org.jamon.annotations.Method(name = "renderActionsMenu"), 
                        @org.jamon.annotations.Method(name = "renderCommand", requiredArguments = { 
                        		@org.jamon.annotations.Argument(name = "command", type = "BasicCommandHandler<?,?>"), 
                        		@org.jamon.annotations.Argument(name = "formAction", type = "String"), 
                        		@org.jamon.annotations.Argument(name = "enabled", type = "boolean") }), 
                        @org.jamon.annotations.Method(name = "renderMaintenanceModeContent", requiredArguments = { 
                        		@org.jamon.annotations.Argument(name = "inEffectiveMaintenanceMode", type = "boolean"), 
                        		@org.jamon.annotations.Argument(name = "inActualMaintenanceMode", type = "boolean"), 
                        		@org.jamon.annotations.Argument(name = "maintenanceModeLink", type = "Link") }) }, 
                        inheritanceDepth = 1)
public class RoleInstanceHealth extends HealthBase
{
  public RoleInstanceHealth(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass proxy name its own template path instead of this one.
  protected RoleInstanceHealth(String p_path)
  {
    super(p_path);
  }
  
  public RoleInstanceHealth()
  {
    // Identifies this template by its fixed path rather than by a supplied manager.
    super("/com/wellerix/server/web/cmf/include/RoleInstanceHealth");
  }
  
  
  // Holds the argument values between renderNoFlush and construction of the implementation, whose
  // constructor copies them out; instant and mode live in the inherited HealthBase.ImplData.
  public static class ImplData extends HealthBase.ImplData 
  {
    
    public void setRole(DbRole role)
    {
      m_role = role;
    }
    private DbRole m_role;
    public DbRole getRole()
    {
      return m_role;
    }
    
    
    public void setRoleHealthAndState(RoleHealthAndState roleHealthAndState)
    {
      m_roleHealthAndState = roleHealthAndState;
    }
    private RoleHealthAndState m_roleHealthAndState;
    public RoleHealthAndState getRoleHealthAndState()
    {
      return m_roleHealthAndState;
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
    
    
    public void setRoleHandler(RoleHandler roleHandler)
    {
      m_roleHandler = roleHandler;
    }
    private RoleHandler m_roleHandler;
    public RoleHandler getRoleHandler()
    {
      return m_roleHandler;
    }
    
    
    public void setIsServiceMonitoringSupported(boolean isServiceMonitoringSupported)
    {
      m_isServiceMonitoringSupported = isServiceMonitoringSupported;
    }
    /**
     * Stays false unless renderNoFlush sets it, which every render path does.
     */
    private boolean m_isServiceMonitoringSupported = false;
    public boolean getIsServiceMonitoringSupported()
    {
      return m_isServiceMonitoringSupported;
    }
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returning the subtype here is what makes the cast in getImplData valid.
    return new RoleInstanceHealth.ImplData();
  }
  
  @Override
  public RoleInstanceHealth.ImplData getImplData()
  {
    return (RoleInstanceHealth.ImplData) super.getImplData();
  }
  
  // Builds an alternative implementation class by reflection, so that class must have a public
  // constructor taking (TemplateManager, RoleInstanceHealth.ImplData).
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class[] { org.jamon.TemplateManager.class, RoleInstanceHealth.ImplData.class }).newInstance(
        new Object [] { getTemplateManager(), getImplData() });
    } 
    catch (RuntimeException e)
    {
      // Runtime failures, including those from the constructor lookup, pass through unchanged.
      throw e;
    } 
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor or one that threw, are wrapped
      // so callers need not declare them.
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Default implementation used when no alternative class is configured.
    return new RoleInstanceHealthImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final Instant instant, final boolean currentMode, final DbRole role, final RoleHealthAndState roleHealthAndState, final ServiceHandler serviceHandler, final RoleHandler roleHandler, final boolean isServiceMonitoringSupported)
  {
    // Captures the arguments now and renders only when renderTo is called, through render, so the
    // writer is flushed afterwards.
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstanceHealth.this.render(jamonWriter, instant, currentMode, role, roleHealthAndState, serviceHandler, roleHandler, isServiceMonitoringSupported);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, Instant instant, boolean currentMode, DbRole role, RoleHealthAndState roleHealthAndState, ServiceHandler serviceHandler, RoleHandler roleHandler, boolean isServiceMonitoringSupported)
    throws java.io.IOException
  {
    
    renderNoFlush(jamonWriter, instant, currentMode, role, roleHealthAndState, serviceHandler, roleHandler, isServiceMonitoringSupported);
    // Only this entry point flushes; nested renders go through renderNoFlush so the outer caller
    // controls flushing.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, Instant instant, boolean currentMode, DbRole role, RoleHealthAndState roleHealthAndState, ServiceHandler serviceHandler, RoleHandler roleHandler, boolean isServiceMonitoringSupported)
    throws java.io.IOException
  {
    // Every argument must be stored before constructImpl, because the implementation's constructor
    // reads them once and keeps copies in final fields.
    RoleInstanceHealth.ImplData implData = getImplData();
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setRole(role);
    implData.setRoleHealthAndState(roleHealthAndState);
    implData.setServiceHandler(serviceHandler);
    implData.setRoleHandler(roleHandler);
    implData.setIsServiceMonitoringSupported(isServiceMonitoringSupported);
    // Whatever the manager returns must implement Intf or this cast fails.
    RoleInstanceHealth.Intf instance = (RoleInstanceHealth.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after rendering so a later call starts from fresh argument data instead of
    // the values used here.
    reset();
  }
  
  public interface Intf
    extends HealthBase.Intf
  {
    
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  // Binds the role-specific arguments now; the parent template later calls renderChild with the
  // instant and mode it holds, which forwards everything to renderNoFlush without flushing.
  public HealthBase.ParentRenderer makeParentRenderer(final DbRole role, final RoleHealthAndState roleHealthAndState, final ServiceHandler serviceHandler, final RoleHandler roleHandler, final boolean isServiceMonitoringSupported)
  {
    return new HealthBase.ParentRenderer()
    {
      
      @Override
      protected void renderChild(java.io.Writer jamonWriter, org.joda.time.Instant instant, boolean currentMode)
        throws java.io.IOException
      {
        RoleInstanceHealth.this.renderNoFlush(jamonWriter, instant, currentMode, role, roleHealthAndState, serviceHandler, roleHandler, isServiceMonitoringSupported);
      }
    };
  }
  
}
