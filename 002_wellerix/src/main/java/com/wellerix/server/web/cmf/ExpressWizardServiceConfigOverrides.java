/*
 * Template entry point for the wizard's override section, taking eight required arguments and six
 * optional ones. Optional arguments are set beforehand with chained setters on the template. Each
 * setter stores its value in ImplData and raises a matching IsNotDefault flag, so the
 * implementation can tell a value that was set, even to null, from one left alone. render and
 * renderNoFlush then store the required arguments in that ImplData, have the TemplateManager build
 * the implementation, render it and reset. Optional setters therefore have to come before the
 * render call. makeRenderer and makeParentRenderer capture only the required arguments.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

/**
 * Override section
 *
 * Arguments:
 *   DbService service
 *   String roleType
 *   ParamSpec paramSpec
 *   Validation serviceValidation
 *   Map of DbRole to Validation validationsByRole
 *   ConfigWidgetManager configWidgetManager
 *   ServiceHandler serviceHandler
 *   String returnUrl
 */
@org.jamon.annotations.Template(
  signature="A4209F5CAB6D2B7A4402F52B9DDCFED3",
  inheritanceDepth=4,
  requiredArguments={@org.jamon.annotations.Argument(name = "service", type = "DbService"),@org.jamon.annotations.Argument(name = "roleType", type = "String"),@org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec"),@org.jamon.annotations.Argument(name = "serviceValidation", type = "Validation"),@org.jamon.annotations.Argument(name = "validationsByRole", type = "Map<DbRole,Validation>"),@org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),@org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),@org.jamon.annotations.Argument(name = "returnUrl", type = "String")},
  optionalArguments={@org.jamon.annotations.Argument(name = "state", type = "Validation.ValidationState"),@org.jamon.annotations.Argument(name = "message", type = "String"),@org.jamon.annotations.Argument(name = "override", type = "String"),@org.jamon.annotations.Argument(name = "other", type = "String"),@org.jamon.annotations.Argument(name = "filterRoleType", type = "String"),@org.jamon.annotations.Argument(name = "filterValue", type = "String")},
  methods={@org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),@org.jamon.annotations.Method(name = "extraheader"),@org.jamon.annotations.Method(name = "title"),@org.jamon.annotations.Method(name = "helpAppLink"),@org.jamon.annotations.Method(name = "cmfJS"),@org.jamon.annotations.Method(name = "cmfCSS"),@org.jamon.annotations.Method(name = "supportAppLink"),@org.jamon.annotations.Method(name = "extrafooter"),@org.jamon.annotations.Method(name = "logoutAppLink"),@org.jamon.annotations.Method(name = "bodyclass")})
public class ExpressWizardServiceConfigOverrides
  extends WizardBase
{
  protected Validation.ValidationState state;
  protected String message;
  protected String override;
  protected String other;
  protected String filterRoleType;
  protected String filterValue;
  
  // Uses a TemplateManager supplied by the caller, which builds the implementation in
  // renderNoFlush.
  public ExpressWizardServiceConfigOverrides(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Passes the template path naming this template to the base class.
  public ExpressWizardServiceConfigOverrides()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardServiceConfigOverrides");
  }
  
  // Holds both kinds of argument until the implementation is built. Required ones are plain fields
  // filled by renderNoFlush. Optional ones are each paired with a flag recording whether their
  // setter ran.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private DbService m_service;
    private String m_roleType;
    private ParamSpec m_paramSpec;
    private Validation m_serviceValidation;
    private Map<DbRole,Validation> m_validationsByRole;
    private ConfigWidgetManager m_configWidgetManager;
    private ServiceHandler m_serviceHandler;
    private String m_returnUrl;
    private Validation.ValidationState m_state;
    /**
     * Each flag starts false and becomes true on the first setter call, whatever the value. For
     * example, setMessage(null) leaves message null but its flag true.
     */
    private boolean m_state__IsNotDefault;
    private String m_message;
    private boolean m_message__IsNotDefault;
    private String m_override;
    private boolean m_override__IsNotDefault;
    private String m_other;
    private boolean m_other__IsNotDefault;
    private String m_filterRoleType;
    private boolean m_filterRoleType__IsNotDefault;
    private String m_filterValue;
    private boolean m_filterValue__IsNotDefault;
    
    /**
     * Setters for required arguments set no flag, since renderNoFlush sets all eight of them on
     * every call.
     */
    public void setService(DbService service)
    {
      m_service = service;
    }
    
    public DbService getService()
    {
      return m_service;
    }
    
    public void setRoleType(String roleType)
    {
      m_roleType = roleType;
    }
    
    public String getRoleType()
    {
      return m_roleType;
    }
    
    public void setParamSpec(ParamSpec paramSpec)
    {
      m_paramSpec = paramSpec;
    }
    
    public ParamSpec getParamSpec()
    {
      return m_paramSpec;
    }
    
    public void setServiceValidation(Validation serviceValidation)
    {
      m_serviceValidation = serviceValidation;
    }
    
    public Validation getServiceValidation()
    {
      return m_serviceValidation;
    }
    
    public void setValidationsByRole(Map<DbRole,Validation> validationsByRole)
    {
      m_validationsByRole = validationsByRole;
    }
    
    public Map<DbRole,Validation> getValidationsByRole()
    {
      return m_validationsByRole;
    }
    
    public void setConfigWidgetManager(ConfigWidgetManager configWidgetManager)
    {
      m_configWidgetManager = configWidgetManager;
    }
    
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    
    public void setServiceHandler(ServiceHandler serviceHandler)
    {
      m_serviceHandler = serviceHandler;
    }
    
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }
    
    public String getReturnUrl()
    {
      return m_returnUrl;
    }
    
    /**
     * Setting the value and the flag together is what lets getState__IsNotDefault report an
     * explicit choice.
     */
    public void setState(Validation.ValidationState state)
    {
      m_state = state;
      m_state__IsNotDefault = true;
    }
    
    public Validation.ValidationState getState()
    {
      return m_state;
    }
    
    /**
     * True only once setState has been called on this ImplData.
     */
    public boolean getState__IsNotDefault()
    {
      return m_state__IsNotDefault;
    }
    
    public void setMessage(String message)
    {
      m_message = message;
      m_message__IsNotDefault = true;
    }
    
    public String getMessage()
    {
      return m_message;
    }
    
    public boolean getMessage__IsNotDefault()
    {
      return m_message__IsNotDefault;
    }
    
    public void setOverride(String override)
    {
      m_override = override;
      m_override__IsNotDefault = true;
    }
    
    public String getOverride()
    {
      return m_override;
    }
    
    public boolean getOverride__IsNotDefault()
    {
      return m_override__IsNotDefault;
    }
    
    public void setOther(String other)
    {
      m_other = other;
      m_other__IsNotDefault = true;
    }
    
    public String getOther()
    {
      return m_other;
    }
    
    public boolean getOther__IsNotDefault()
    {
      return m_other__IsNotDefault;
    }
    
    public void setFilterRoleType(String filterRoleType)
    {
      m_filterRoleType = filterRoleType;
      m_filterRoleType__IsNotDefault = true;
    }
    
    public String getFilterRoleType()
    {
      return m_filterRoleType;
    }
    
    public boolean getFilterRoleType__IsNotDefault()
    {
      return m_filterRoleType__IsNotDefault;
    }
    
    public void setFilterValue(String filterValue)
    {
      m_filterValue = filterValue;
      m_filterValue__IsNotDefault = true;
    }
    
    public String getFilterValue()
    {
      return m_filterValue;
    }
    
    public boolean getFilterValue__IsNotDefault()
    {
      return m_filterValue__IsNotDefault;
    }
  }
  
  protected interface Intf
    extends WizardBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Makes the base class hold this ImplData subclass, which the cast in getImplData and every
  // fluent setter below rely on.
  @Override
  protected ExpressWizardServiceConfigOverrides.ImplData makeImplData()
  {
    return new ExpressWizardServiceConfigOverrides.ImplData();
  }
  
  @Override
  public ExpressWizardServiceConfigOverrides.ImplData getImplData()
  {
    return (ExpressWizardServiceConfigOverrides.ImplData) super.getImplData();
  }
  
  // Fluent setters for the optional arguments write straight into ImplData and return the
  // template, so calls chain: template.setState(s).setMessage(m).render(writer, ...). They take
  // effect only for a render that follows them.
  public final ExpressWizardServiceConfigOverrides setState(final Validation.ValidationState p_state){
    getImplData().setState(p_state);
    return this;
  }
  
  public final ExpressWizardServiceConfigOverrides setMessage(final String p_message){
    getImplData().setMessage(p_message);
    return this;
  }
  
  public final ExpressWizardServiceConfigOverrides setOverride(final String p_override){
    getImplData().setOverride(p_override);
    return this;
  }
  
  public final ExpressWizardServiceConfigOverrides setOther(final String p_other){
    getImplData().setOther(p_other);
    return this;
  }
  
  public final ExpressWizardServiceConfigOverrides setFilterRoleType(final String p_filterRoleType){
    getImplData().setFilterRoleType(p_filterRoleType);
    return this;
  }
  
  public final ExpressWizardServiceConfigOverrides setFilterValue(final String p_filterValue){
    getImplData().setFilterValue(p_filterValue);
    return this;
  }
  
  // Finds the constructor taking (TemplateManager, ImplData) on the given class and calls it with
  // this template's manager and data. Unchecked exceptions pass through as they are. Checked ones,
  // including a missing constructor or a constructor failure wrapped by reflection, are rethrown
  // inside a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] {
        org.jamon.TemplateManager.class, ExpressWizardServiceConfigOverrides.ImplData.class })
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
  
  // Builds ExpressWizardServiceConfigOverridesImpl directly from the same manager and data,
  // without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardServiceConfigOverridesImpl(getTemplateManager(), getImplData());
  }
  
  // Captures only the required arguments. Optional values set through the fluent setters stay in
  // ImplData and are used when renderTo later calls render, which also flushes.
  public Renderer makeRenderer(final DbService service, final String roleType, final ParamSpec paramSpec, final Validation serviceValidation, final java.util.Map<DbRole,Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final ServiceHandler serviceHandler, final String returnUrl)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardServiceConfigOverrides.this.render(jamonWriter, service, roleType, paramSpec, serviceValidation, validationsByRole, configWidgetManager, serviceHandler, returnUrl);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbService service, String roleType, ParamSpec paramSpec, Validation serviceValidation, java.util.Map<DbRole,Validation> validationsByRole, ConfigWidgetManager configWidgetManager, ServiceHandler serviceHandler, String returnUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, roleType, paramSpec, serviceValidation, validationsByRole, configWidgetManager, serviceHandler, returnUrl);
    // Flushing after the full output is written is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, String roleType, ParamSpec paramSpec, Validation serviceValidation, java.util.Map<DbRole,Validation> validationsByRole, ConfigWidgetManager configWidgetManager, ServiceHandler serviceHandler, String returnUrl)
    throws java.io.IOException
  {
    // All eight required arguments are stored before the implementation is built, next to any
    // optional values already set.
    ExpressWizardServiceConfigOverrides.ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoleType(roleType);
    implData.setParamSpec(paramSpec);
    implData.setServiceValidation(serviceValidation);
    implData.setValidationsByRole(validationsByRole);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setServiceHandler(serviceHandler);
    implData.setReturnUrl(returnUrl);
    // The manager picks the implementation class, and the cast requires it to implement Intf.
    ExpressWizardServiceConfigOverrides.Intf instance = (ExpressWizardServiceConfigOverrides.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the render succeeds; an exception from renderNoFlush above skips it.
    reset();
  }
  
  // Lets a parent template render this one as its child through renderNoFlush, leaving flushing to
  // the parent's render. As with makeRenderer, optional arguments are whatever ImplData holds when
  // renderChild runs.
  public WizardBase.ParentRenderer makeParentRenderer(final DbService service, final String roleType, final ParamSpec paramSpec, final Validation serviceValidation, final java.util.Map<DbRole,Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final ServiceHandler serviceHandler, final String returnUrl)
  {
    return new WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardServiceConfigOverrides.this.renderNoFlush(jamonWriter, service, roleType, paramSpec, serviceValidation, validationsByRole, configWidgetManager, serviceHandler, returnUrl);
      }
    };
  }
}
