/*
 * Renders a service's health panel as a child of the HealthBase template. It adds the service, its
 * health-and-state value, a handler and a list of role types to the instant and current-mode
 * values that HealthBase.ImplData carries. Direct callers use render, renderNoFlush or
 * makeRenderer with all six required values. A parent template instead uses makeParentRenderer,
 * which fixes the four service-specific values and receives instant and mode when renderChild is
 * called. Two optional flags are set through chained setters before rendering. Every path ends in
 * renderNoFlush, which fills the holder, has the manager build the implementation from it, and
 * then calls reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.ServiceHealthAndState;

import java.util.List;

import org.jamon.Renderer;

/**
 * Records for Jamon the six required arguments, the two optional ones, an inheritance depth of
 * one, and the named methods this template declares, together with the arguments each method
 * takes.
 */
@org.jamon.annotations.Template(requiredArguments = { @org.jamon.annotations.Argument(name = "instant", type = "Instant"), @org.jamon.annotations.Argument(name = "currentMode", type = "boolean"), @org.jamon.annotations.Argument(name = "service", type = "DbService"), @org.jamon.annotations.Argument(name = "serviceHealthAndState", type = "ServiceHealthAndState"), @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"), @org.jamon.annotations.Argument(name = "roleTypes", type = "List<String>") }, optionalArguments = { @org.jamon.annotations.Argument(name = "isClientConfigAvailable", type = "boolean"), @org.jamon.annotations.Argument(name = "hasClientConfig", type = "boolean") }, inheritanceDepth = 1, methods = { @org.jamon.annotations.Method(name = "renderMessageArea"), @org.jamon.annotations.Method(name = "renderMaintenanceMode"), @org.jamon.annotations.Method(name = "renderCommissionState"), @org.jamon.annotations.Method(name = "renderMessageAreaContent", requiredArguments = { @org.jamon.annotations.Argument(name = "health", type = "Summary"), @org.jamon.annotations.Argument(name = "healthUrl", type = "String"), @org.jamon.annotations.Argument(name = "message", type = "String") }), @org.jamon.annotations.Method(name = "renderContainerClass"), @org.jamon.annotations.Method(name = "renderActionsMenu"), @org.jamon.annotations.Method(name = "renderCommand", requiredArguments = { @org.jamon.annotations.Argument(name = "command", type = "BasicCommandHandler<?,?>"), @org.jamon.annotations.Argument(name = "formAction", type = "String"), @org.jamon.annotations.Argument(name = "enabled", type = "boolean") }), @org.jamon.annotations.Method(name = "renderMaintenanceModeContent", requiredArguments = { @org.jamon.annotations.Argument(name = "inEffectiveMaintenanceMode", type = "boolean"), @org.jamon.annotations.Argument(name = "inActualMaintenanceMode", type = "boolean"), @org.jamon.annotations.Argument(name = "maintenanceModeLink", type = "Link") }) }, signature = "8D48C197AE1C3D28F3C04466A9858BA0")
public class ServiceHealth
  extends HealthBase
{
  // Extends HealthBase's holder, whose setInstant and setCurrentMode are called in renderNoFlush
  // below.
  public static class ImplData
    extends HealthBase.ImplData
  {
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService() { return m_service; }

    public void setServiceHealthAndState(ServiceHealthAndState p_serviceHealthAndState)
    {
      m_serviceHealthAndState = p_serviceHealthAndState;
    }
    private ServiceHealthAndState m_serviceHealthAndState;
    public ServiceHealthAndState getServiceHealthAndState() { return m_serviceHealthAndState; }

    public void setServiceHandler(ServiceHandler p_serviceHandler)
    {
      m_serviceHandler = p_serviceHandler;
    }
    private ServiceHandler m_serviceHandler;
    public ServiceHandler getServiceHandler() { return m_serviceHandler; }

    public void setRoleTypes(List<String> p_roleTypes)
    {
      m_roleTypes = p_roleTypes;
    }
    private List<String> m_roleTypes;
    public List<String> getRoleTypes() { return m_roleTypes; }

    /**
     * Besides storing the value, records that the setter was called, so a reader can tell an
     * explicit false apart from the unset default, which is also false.
     */
    public void setIsClientConfigAvailable(boolean p_isClientConfigAvailable)
    {
      m_isClientConfigAvailable = p_isClientConfigAvailable;
      m_isClientConfigAvailable__IsNotDefault = true;
    }
    private boolean m_isClientConfigAvailable;
    public boolean getIsClientConfigAvailable() { return m_isClientConfigAvailable; }
    /**
     * Stays false on this holder until setIsClientConfigAvailable runs.
     */
    private boolean m_isClientConfigAvailable__IsNotDefault;
    public boolean getIsClientConfigAvailable__IsNotDefault() { return m_isClientConfigAvailable__IsNotDefault; }

    /**
     * Follows the same pattern as isClientConfigAvailable: the companion flag marks that
     * hasClientConfig was supplied explicitly.
     */
    public void setHasClientConfig(boolean p_hasClientConfig)
    {
      m_hasClientConfig = p_hasClientConfig;
      m_hasClientConfig__IsNotDefault = true;
    }
    private boolean m_hasClientConfig;
    public boolean getHasClientConfig() { return m_hasClientConfig; }
    private boolean m_hasClientConfig__IsNotDefault;
    public boolean getHasClientConfig__IsNotDefault() { return m_hasClientConfig__IsNotDefault; }

  }

  // Narrows HealthBase.Intf, and renderNoFlush casts the built implementation to this type.
  public interface Intf
    extends HealthBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Creates this subclass's holder, so the cast in getImplData holds.
  @SuppressWarnings("unchecked")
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

  public ServiceHealth(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      // Reflectively calls the implementation class's constructor that takes a TemplateManager and
      // an ImplData. Checked exceptions are wrapped in RuntimeException, and unchecked ones pass
      // through unchanged.
      return (org.jamon.AbstractTemplateImpl) p_implClass.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds ServiceHealthImpl directly from this proxy's manager and holder.
    return new ServiceHealthImpl(getTemplateManager(), getImplData());
  }

  protected ServiceHealth(String p_path)
  {
    super(p_path);
  }

  public ServiceHealth()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceHealth");
  }
  // Writes into the current holder and returns this proxy so calls can be chained. It must be
  // called before render, because render builds the implementation from that holder.
  public final ServiceHealth setIsClientConfigAvailable(boolean p_isClientConfigAvailable)
  {
    getImplData().setIsClientConfigAvailable(p_isClientConfigAvailable);
    return this;
  }

  public final ServiceHealth setHasClientConfig(boolean p_hasClientConfig)
  {
    getImplData().setHasClientConfig(p_hasClientConfig);
    return this;
  }

  // Captures the six required values. Optional flags set earlier on this proxy are read from its
  // holder when renderTo eventually runs.
  public Renderer makeRenderer(final org.joda.time.Instant instant, final boolean currentMode, final DbService service, final ServiceHealthAndState serviceHealthAndState, final ServiceHandler serviceHandler, final List<String> roleTypes)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceHealth.this.render(jamonWriter, instant, currentMode, service, serviceHealthAndState, serviceHandler, roleTypes);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final org.joda.time.Instant instant, final boolean currentMode, final DbService service, final ServiceHealthAndState serviceHealthAndState, final ServiceHandler serviceHandler, final List<String> roleTypes)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, instant, currentMode, service, serviceHealthAndState, serviceHandler, roleTypes);
    // Flushes only after the full panel has been written.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final org.joda.time.Instant instant, final boolean currentMode, final DbService service, final ServiceHealthAndState serviceHealthAndState, final ServiceHandler serviceHandler, final List<String> roleTypes)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    // The two inherited values are set alongside the four service values. All six must be in place
    // before constructImpl, because the holder is handed to the implementation it builds.
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setService(service);
    implData.setServiceHealthAndState(serviceHealthAndState);
    implData.setServiceHandler(serviceHandler);
    implData.setRoleTypes(roleTypes);
    // Whatever class the manager builds must implement this Intf for the cast to succeed.
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws, since there is no finally block.
    reset();
  }

  // Fixes the four service-specific values, while the caller supplies instant and currentMode
  // through renderChild. For example, renderChild(w, t, true) renders this service with instant t
  // and current mode on.
  public ParentRenderer makeParentRenderer(final DbService service, final ServiceHealthAndState serviceHealthAndState, final ServiceHandler serviceHandler, final List<String> roleTypes)
  {
    return new ParentRenderer()
    {
      @Override protected void renderChild(final java.io.Writer jamonWriter, final org.joda.time.Instant instant, final boolean currentMode)
        throws java.io.IOException
      {
        // Uses the no-flush variant, so the output stays in the writer for the enclosing template
        // to continue.
        ServiceHealth.this.renderNoFlush(jamonWriter, instant, currentMode, service, serviceHealthAndState, serviceHandler, roleTypes);
      }
    };
  }

}
