/*
 * Serves as the caller-facing side of a Jamon template for a wizard page that shows how one
 * service parameter's value differs across hosts and lets it be overridden. Optional arguments go
 * in first through the chaining setters, which store them in an ImplData and mark each one as
 * explicitly given. The required arguments are then passed to render, renderNoFlush, makeRenderer
 * or makeParentRenderer, and every one of these ends in renderNoFlush. That method copies the
 * required values into the same ImplData, has the TemplateManager build the implementation from
 * this proxy, writes the output and then calls the inherited reset. Because the implementation
 * reads ImplData only while it is being built, every setter call must come before the render call.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;

import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The required argument list runs in the same order as the parameters of render and renderNoFlush.
 * The optional list includes the values set through this class's chaining setters, and the methods
 * entry names the inner units the implementation can call, such as wizardHelpBoilerplate.
 */
@Template(
  signature = "3F130A668E9487C9A7B1EF739F1A820D",
  inheritanceDepth = 3,
  requiredArguments =  {  
    @Argument(name="service", type="DbService"),
    @Argument(name="roleType", type="String"),
    @Argument(name="paramSpec", type="ParamSpec"),
    @Argument(name="serviceValidation", type="Validation"),
    @Argument(name="validationsByRole", type="Map<DbRole,Validation>"),
    @Argument(name="configWidgetManager", type="ConfigWidgetManager"),
    @Argument(name="serviceHandler", type="ServiceHandler"),
    @Argument(name="returnUrl", type="String"),
    @Argument(name="groupName", type="String"),
    @Argument(name="configContext", type="ConfigContext")},
  optionalArguments =  {  
    @Argument(name="loggedIn", type="boolean"),
    @Argument(name="selectedAppTab", type="String"),
    @Argument(name="override", type="String"),
    @Argument(name="filterHost", type="String"),
    @Argument(name="filterRack", type="String"),
    @Argument(name="state", type="Validation.ValidationState"),
    @Argument(name="message", type="String"),
    @Argument(name="other", type="String"),
    @Argument(name="filterValue", type="String")},
  methods =  {  
    @Method(name="wizardHelpBoilerplate"),
    @Method(name="renderProgress"),
    @Method(name="renderBackButton"),
    @Method(name="title"),
    @Method(name="renderPagination", requiredArguments=
      @Argument(name="pageCount", type="int")),
    @Method(name="renderSpinner"),
    @Method(name="renderFakePagination2", requiredArguments={
      @Argument(name="currentIndex", type="int"),
      @Argument(name="totalPageCount", type="int")}),
    @Method(name="renderWizardButtons", requiredArguments=
      @Argument(name="pageCount", type="int")),
    @Method(name="bodyclass"),
    @Method(name="renderReview")})
public class AddServiceWizardServiceConfigOverrides
  extends com.wellerix.server.web.cmf.WizardBase
{
  protected String override;
  protected String filterHost;
  protected String filterRack;
  protected Validation.ValidationState state;
  protected String message;
  protected String other;
  protected String filterValue;
  
  public AddServiceWizardServiceConfigOverrides(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes an explicit template path so that a subclass can name its own template while reusing
  // this argument handling.
  protected AddServiceWizardServiceConfigOverrides(String __jamonPath)
  {
    super(__jamonPath);
  }
  
  public AddServiceWizardServiceConfigOverrides()
  {
    // The path matches this class's package and name written with slashes, which is how the
    // template is identified to the template manager.
    super("/com/wellerix/server/web/cmf/AddServiceWizardServiceConfigOverrides");
  }
  
  // Holds every argument value from the moment it is set until the implementation constructor
  // copies it. Required arguments are plain fields. Each optional argument also has a boolean
  // __IsNotDefault flag, so the implementation can tell an argument that was never set apart from
  // one that was set to null.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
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
    
    private String m_roleType;
    public void setRoleType(String p_roleType)
    {
      m_roleType = p_roleType;
    }
    public String getRoleType()
    {
      return m_roleType;
    }
    
    private ParamSpec m_paramSpec;
    public void setParamSpec(ParamSpec p_paramSpec)
    {
      m_paramSpec = p_paramSpec;
    }
    public ParamSpec getParamSpec()
    {
      return m_paramSpec;
    }
    
    private Validation m_serviceValidation;
    public void setServiceValidation(Validation p_serviceValidation)
    {
      m_serviceValidation = p_serviceValidation;
    }
    public Validation getServiceValidation()
    {
      return m_serviceValidation;
    }
    
    private Map<DbRole,Validation> m_validationsByRole;
    public void setValidationsByRole(Map<DbRole,Validation> p_validationsByRole)
    {
      m_validationsByRole = p_validationsByRole;
    }
    public Map<DbRole,Validation> getValidationsByRole()
    {
      return m_validationsByRole;
    }
    
    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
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
    
    private String m_returnUrl;
    public void setReturnUrl(String p_returnUrl)
    {
      m_returnUrl = p_returnUrl;
    }
    public String getReturnUrl()
    {
      return m_returnUrl;
    }
    
    private String m_groupName;
    public void setGroupName(String p_groupName)
    {
      m_groupName = p_groupName;
    }
    public String getGroupName()
    {
      return m_groupName;
    }
    
    private ConfigContext m_configContext;
    public void setConfigContext(ConfigContext p_configContext)
    {
      m_configContext = p_configContext;
    }
    public ConfigContext getConfigContext()
    {
      return m_configContext;
    }
    
    private String m_override;
    public void setOverride(String p_override)
    {
      m_override = p_override;
      // The flag is set even when the value is null: setOverride(null) leaves
      // getOverride__IsNotDefault() returning true, so no default is applied on top of it.
      m_override__IsNotDefault = true;
    }
    public String getOverride()
    {
      return m_override;
    }
    /**
     * Starts out false as a Java boolean field and is never cleared here, so once a value has been
     * set it counts as given until a new ImplData is in use.
     */
    private boolean m_override__IsNotDefault;
    public boolean getOverride__IsNotDefault()
    {
      return m_override__IsNotDefault;
    }
    
    private String m_filterHost;
    public void setFilterHost(String p_filterHost)
    {
      m_filterHost = p_filterHost;
      m_filterHost__IsNotDefault = true;
    }
    public String getFilterHost()
    {
      return m_filterHost;
    }
    private boolean m_filterHost__IsNotDefault;
    public boolean getFilterHost__IsNotDefault()
    {
      return m_filterHost__IsNotDefault;
    }
    
    private String m_filterRack;
    public void setFilterRack(String p_filterRack)
    {
      m_filterRack = p_filterRack;
      m_filterRack__IsNotDefault = true;
    }
    public String getFilterRack()
    {
      return m_filterRack;
    }
    private boolean m_filterRack__IsNotDefault;
    public boolean getFilterRack__IsNotDefault()
    {
      return m_filterRack__IsNotDefault;
    }
    
    private Validation.ValidationState m_state;
    public void setState(Validation.ValidationState p_state)
    {
      m_state = p_state;
      m_state__IsNotDefault = true;
    }
    public Validation.ValidationState getState()
    {
      return m_state;
    }
    private boolean m_state__IsNotDefault;
    public boolean getState__IsNotDefault()
    {
      return m_state__IsNotDefault;
    }
    
    private String m_message;
    public void setMessage(String p_message)
    {
      m_message = p_message;
      m_message__IsNotDefault = true;
    }
    public String getMessage()
    {
      return m_message;
    }
    private boolean m_message__IsNotDefault;
    public boolean getMessage__IsNotDefault()
    {
      return m_message__IsNotDefault;
    }
    
    private String m_other;
    public void setOther(String p_other)
    {
      m_other = p_other;
      m_other__IsNotDefault = true;
    }
    public String getOther()
    {
      return m_other;
    }
    private boolean m_other__IsNotDefault;
    public boolean getOther__IsNotDefault()
    {
      return m_other__IsNotDefault;
    }
    
    private String m_filterValue;
    public void setFilterValue(String p_filterValue)
    {
      m_filterValue = p_filterValue;
      m_filterValue__IsNotDefault = true;
    }
    public String getFilterValue()
    {
      return m_filterValue;
    }
    private boolean m_filterValue__IsNotDefault;
    public boolean getFilterValue__IsNotDefault()
    {
      return m_filterValue__IsNotDefault;
    }
    
  }
  // renderNoFlush casts the built implementation to this type. Its only parameter is the writer
  // because all argument values already sit in ImplData.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Supplies this template's own ImplData subclass, so the parent proxy holds an object that
    // getImplData can cast down to.
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    // The downcast depends on makeImplData having created this class's ImplData. Without that,
    // every setter and renderNoFlush here would fail with ClassCastException.
    return (ImplData) super.getImplData();
  }
  
  
  // Returns this so optional arguments can be chained, for example new
  // AddServiceWizardServiceConfigOverrides(m).setOverride(o).setFilterHost(h).render(...). A value
  // set after the render call does not reach that rendering.
  public final AddServiceWizardServiceConfigOverrides setOverride(String p_override)
  {
    getImplData().setOverride(p_override);
    return this;
  }
  
  public final AddServiceWizardServiceConfigOverrides setFilterHost(String p_filterHost)
  {
    getImplData().setFilterHost(p_filterHost);
    return this;
  }
  
  public final AddServiceWizardServiceConfigOverrides setFilterRack(String p_filterRack)
  {
    getImplData().setFilterRack(p_filterRack);
    return this;
  }
  
  public final AddServiceWizardServiceConfigOverrides setState(Validation.ValidationState p_state)
  {
    getImplData().setState(p_state);
    return this;
  }
  
  public final AddServiceWizardServiceConfigOverrides setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }
  
  public final AddServiceWizardServiceConfigOverrides setOther(String p_other)
  {
    getImplData().setOther(p_other);
    return this;
  }
  
  public final AddServiceWizardServiceConfigOverrides setFilterValue(String p_filterValue)
  {
    getImplData().setFilterValue(p_filterValue);
    return this;
  }
  
  // Builds an implementation of a class chosen by the caller by reflection. That class must have a
  // public constructor taking exactly (TemplateManager, ImplData). If it lacks one, or the
  // constructor throws a checked exception, the failure is wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance( new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions are rethrown as they are so they are not wrapped twice.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the standard implementation directly, with no reflection, using the same two values
    // the reflective path passes.
    return new AddServiceWizardServiceConfigOverridesImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the required arguments now but writes nothing until renderTo is called. renderTo goes
  // through render, so the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final DbService service, final String roleType, final ParamSpec paramSpec, final Validation serviceValidation, final Map<DbRole,Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final ServiceHandler serviceHandler, final String returnUrl, final String groupName, final ConfigContext configContext)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardServiceConfigOverrides.this.render(jamonWriter, service,roleType,paramSpec,serviceValidation,validationsByRole,configWidgetManager,serviceHandler,returnUrl,groupName,configContext)  ;
      }
    };
  }
  // Same as renderNoFlush, then flushes the writer once the whole page has been written.
  public void render(final java.io.Writer jamonWriter, final DbService service, final String roleType, final ParamSpec paramSpec, final Validation serviceValidation, final Map<DbRole,Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final ServiceHandler serviceHandler, final String returnUrl, final String groupName, final ConfigContext configContext)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service,roleType,paramSpec,serviceValidation,validationsByRole,configWidgetManager,serviceHandler,returnUrl,groupName,configContext);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final String roleType, final ParamSpec paramSpec, final Validation serviceValidation, final Map<DbRole,Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final ServiceHandler serviceHandler, final String returnUrl, final String groupName, final ConfigContext configContext)
    throws java.io.IOException
  {
    // Required values are stored here rather than at construction, so each call's arguments
    // replace those of any earlier call on the same ImplData.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoleType(roleType);
    implData.setParamSpec(paramSpec);
    implData.setServiceValidation(serviceValidation);
    implData.setValidationsByRole(validationsByRole);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setServiceHandler(serviceHandler);
    implData.setReturnUrl(returnUrl);
    implData.setGroupName(groupName);
    implData.setConfigContext(configContext);
    // The implementation constructor reads ImplData at this point, fills in defaults for any
    // optional argument not given and copies all values into final fields. Nothing set afterwards
    // affects this rendering.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing. If writing throws an IOException,
    // the method exits before reset is reached.
    reset();
  }
  
  // Lets a parent template render this page as its child. renderChild calls renderNoFlush, so
  // flushing is left to the parent's writer handling.
  public ParentRenderer makeParentRenderer(final DbService service, final String roleType, final ParamSpec paramSpec, final Validation serviceValidation, final Map<DbRole,Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final ServiceHandler serviceHandler, final String returnUrl, final String groupName, final ConfigContext configContext)
  {
    return new ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardServiceConfigOverrides.this.renderNoFlush(jamonWriter, service,roleType,paramSpec,serviceValidation,validationsByRole,configWidgetManager,serviceHandler,returnUrl,groupName,configContext);
      }
    };
  }
  
}
