/*
 * Declares the caller-facing proxy for the service status panel. The @Template annotation records
 * its required and optional arguments and the named methods its implementation provides, and
 * ImplData carries the argument values to that implementation. A caller may chain
 * setIsClientConfigAvailable and setHasClientConfig, then call render or renderNoFlush with the
 * five required arguments. renderNoFlush stores them in ImplData, asks the TemplateManager to
 * construct the Intf implementation, renders it, and then calls reset. makeRenderer and
 * makeParentRenderer defer the same call, so it can run later or be embedded by a parent template
 * that supplies currentMode.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists the same five required arguments that render takes and the two optional ones that have
 * chained setters. The methods entries name the inner units that ServiceDisplayStatusImpl
 * overrides or calls, such as renderMessageArea and renderOutdatedConfig.
 */
@Template(
  signature="B73A193A1E16804468F455E1B7D4BC75",
  inheritanceDepth=1,
  requiredArguments={
    @Argument(name="currentMode", type="boolean"),
    @Argument(name="service", type="DbService"),
    @Argument(name="serviceStatus", type="ServiceStatus"),
    @Argument(name="serviceHandler", type="ServiceHandler"),
    @Argument(name="roleTypes", type="List<String>")},
  optionalArguments={
    @Argument(name="isClientConfigAvailable", type="boolean"),
    @Argument(name="hasClientConfig", type="boolean")},
  methods = {
    @Method(
      name="renderMessageArea"),
    @Method(
      name="renderMaintenanceModeContent",
      requiredArguments={
        @Argument(name="inEffectiveMaintenanceMode", type="boolean"),
        @Argument(name="inActualMaintenanceMode", type="boolean"),
        @Argument(name="maintenanceModeLink", type="Link")}),
    @Method(
      name="renderContainerClass"),
    @Method(
      name="renderMaintenanceMode"),
    @Method(
      name="renderMessageAreaContent",
      requiredArguments={
        @Argument(name="status", type="DisplayStatus"),
        @Argument(name="url", type="String"),
        @Argument(name="message", type="String"),
        @Argument(name="currentMode", type="boolean")}),
    @Method(
      name="renderActionsMenu"),
    @Method(
      name="renderCommissionStateContent",
      requiredArguments=@Argument(name="commissionState", type="CommissionState")),
    @Method(
      name="renderCommissionState"),
    @Method(
    name="renderOutdatedConfig",
    requiredArguments={
      @Argument(name="stalenessStatus", type="ConfigStalenessStatus"),
      @Argument(name="clientConfigsStalenessStatus", type="ConfigStalenessStatus"),
      @Argument(name="service", type="DbService")}
    )}

)
public class ServiceDisplayStatus
  extends DisplayStatusBase
{
  
  
  // Holds argument values between a render call and the implementation's constructor. currentMode
  // is stored through the parent ImplData rather than in a field here.
  public static class ImplData extends DisplayStatusBase.ImplData
  {
    private DbService m_service;
    private ServiceStatus m_serviceStatus;
    private ServiceHandler m_serviceHandler;
    private List<String> m_roleTypes;
    private boolean m_isClientConfigAvailable;
    /**
     * Records whether the caller explicitly set the flag, so a deliberate false can be told apart
     * from the default false. ServiceDisplayStatusImpl reads it to decide whether to apply the
     * default.
     */
    private boolean m_isClientConfigAvailable__IsNotDefault;
    private boolean m_hasClientConfig;
    private boolean m_hasClientConfig__IsNotDefault;
    
    public void setService(DbService service)
    {
      // federate setter to implementation field
      m_service = service;
    }
    
    public DbService getService()
    {
      // federate getter to implementation field
      return m_service;
    }
    
    public void setServiceStatus(ServiceStatus serviceStatus)
    {
      // federate setter to implementation field
      m_serviceStatus = serviceStatus;
    }
    
    public ServiceStatus getServiceStatus()
    {
      // federate getter to implementation field
      return m_serviceStatus;
    }
    
    public void setServiceHandler(ServiceHandler serviceHandler)
    {
      // federate setter to implementation field
      m_serviceHandler = serviceHandler;
    }
    
    public ServiceHandler getServiceHandler()
    {
      // federate getter to implementation field
      return m_serviceHandler;
    }
    
    public void setRoleTypes(List<String> roleTypes)
    {
      // federate setter to implementation field
      m_roleTypes = roleTypes;
    }
    
    public List<String> getRoleTypes()
    {
      // federate getter to implementation field
      return m_roleTypes;
    }
    
    public void setIsClientConfigAvailable(boolean isClientConfigAvailable)
    {
      // defaulted arguments: ensure that argument is set on implementation
      m_isClientConfigAvailable__IsNotDefault = true;
      // federate setter to implementation field
      m_isClientConfigAvailable = isClientConfigAvailable;
    }
    
    public boolean getIsClientConfigAvailable()
    {
      // federate getter to implementation field
      return m_isClientConfigAvailable;
    }
    
    /**
     * Checked by ServiceDisplayStatusImpl.__jamon_setOptionalArguments; while it is false, that
     * method sets the flag to false.
     */
    public boolean getIsClientConfigAvailable__IsNotDefault()
    {
      return m_isClientConfigAvailable__IsNotDefault;
    }
    
    public void setHasClientConfig(boolean hasClientConfig)
    {
      // defaulted arguments: ensure that argument is set on implementation
      m_hasClientConfig__IsNotDefault = true;
      // federate setter to implementation field
      m_hasClientConfig = hasClientConfig;
    }
    
    public boolean getHasClientConfig()
    {
      // federate getter to implementation field
      return m_hasClientConfig;
    }
    
    public boolean getHasClientConfig__IsNotDefault()
    {
      return m_hasClientConfig__IsNotDefault;
    }
    
  }
  // The render entry point that the object built by the TemplateManager must provide;
  // renderNoFlush below casts the constructed object to this type.
  public interface Intf
    extends DisplayStatusBase.Intf
  {
    
    void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  // Supplies this subclass's ImplData, so the typed cast in getImplData below holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Returns this, so a caller can set both optional flags in one chain before render.
  public final ServiceDisplayStatus setIsClientConfigAvailable(final boolean p_isClientConfigAvailable)
  {
    getImplData().setIsClientConfigAvailable(p_isClientConfigAvailable);
    return this;
  }
  protected boolean isClientConfigAvailable;
  
  public final ServiceDisplayStatus setHasClientConfig(final boolean p_hasClientConfig)
  {
    getImplData().setHasClientConfig(p_hasClientConfig);
    return this;
  }
  protected boolean hasClientConfig;
  
  // Builds the implementation by reflection from any class that has a (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through unchanged. Checked ones from lookup or
  // instantiation, such as a missing constructor, are wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class})
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  public ServiceDisplayStatus(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ServiceDisplayStatus(String p_path)
  {
    super(p_path);
  }
  
  // Passes this template's own path to the parent instead of a TemplateManager.
  public ServiceDisplayStatus()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceDisplayStatus");
  }
  
  
  // Direct construction path that always yields ServiceDisplayStatusImpl, with no reflection.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ServiceDisplayStatusImpl(getTemplateManager(), getImplData());
  }
  
  
  // Captures the five arguments and delays rendering until renderTo is called on the returned
  // renderer.
  public Renderer makeRenderer(
    final boolean currentMode,
    final DbService service,
    final ServiceStatus serviceStatus,
    final ServiceHandler serviceHandler,
    final List<String> roleTypes)
  {
    return new AbstractRenderer()
    {
      
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ServiceDisplayStatus.this.render(
          jamonWriter,
          currentMode,
          service,
          serviceStatus,
          serviceHandler,
          roleTypes);
      }
      
    };
  }
  
  public void render(
    final Writer jamonWriter,
    final boolean currentMode,
    final DbService service,
    final ServiceStatus serviceStatus,
    final ServiceHandler serviceHandler,
    final List<String> roleTypes)
    throws IOException
  {
    renderNoFlush(
      jamonWriter,
      currentMode,
      service,
      serviceStatus,
      serviceHandler,
      roleTypes);
    // Flushes only after the whole panel has been written.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(
    final Writer jamonWriter,
    final boolean currentMode,
    final DbService service,
    final ServiceStatus serviceStatus,
    final ServiceHandler serviceHandler,
    final List<String> roleTypes)
    throws IOException
  {
    // Writes into the same ImplData the chained setters used, so optional flags set earlier are
    // carried into this render.
    ImplData _jamon_implData = getImplData();
    _jamon_implData.setCurrentMode(currentMode);
    _jamon_implData.setService(service);
    _jamon_implData.setServiceStatus(serviceStatus);
    _jamon_implData.setServiceHandler(serviceHandler);
    _jamon_implData.setRoleTypes(roleTypes);
    // The manager chooses which implementation class is built, and the cast requires that class to
    // implement Intf.
    Intf _jamon_instance = (Intf) getTemplateManager().constructImpl(this);
    _jamon_instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  
  // Lets a parent template render this panel as its child. The parent supplies currentMode at
  // render time, while the other four arguments are fixed when this method is called.
  public ParentRenderer makeParentRenderer(
    final DbService service,
    final ServiceStatus serviceStatus,
    final ServiceHandler serviceHandler,
    final List<String> roleTypes)
  {
    return new ParentRenderer()
    {
      protected void renderChild(final Writer jamonWriter, boolean currentMode)
        throws IOException
      {
        ServiceDisplayStatus.this.renderNoFlush(
          jamonWriter,
          currentMode,
          service,
          serviceStatus,
          serviceHandler,
          roleTypes);
      }
      
    };
  }
  
}
