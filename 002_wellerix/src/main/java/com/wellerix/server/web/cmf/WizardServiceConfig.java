/*
 * Renders the wizard step for reviewing and editing a service's configuration, acting as the Jamon
 * proxy for WizardServiceConfigImpl. It also implements ServiceConfigTemplateInterface, which is
 * why makeRenderer carries @Override. A call to render or renderNoFlush stores seven values in the
 * proxy's single ImplData, has the TemplateManager build the implementation through one of the
 * constructImpl methods, lets it write the page, and then calls reset. makeRenderer and
 * makeParentRenderer capture the same seven values for deferred rendering, either standalone with
 * a flush or as a child page without one.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ValidationCollection;

/**
 * requiredArguments lists the seven values each render must supply, in the order used by every
 * render-style method below.
 */
@org.jamon.annotations.Template(
    signature="66FBA7F66ABCF5DAA4889B89AB3530E4",
    inheritanceDepth=4,
    requiredArguments={ @org.jamon.annotations.Argument(name="service", type="DbService") ,  @org.jamon.annotations.Argument(name="allValidations", type="ValidationCollection") ,  @org.jamon.annotations.Argument(name="serviceValidations", type="ValidationCollection") ,  @org.jamon.annotations.Argument(name="roleTypeValidationsMap", type="Map<String,ValidationCollection>") ,  @org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager") ,  @org.jamon.annotations.Argument(name="remainingServiceIds", type="String") ,  @org.jamon.annotations.Argument(name="message", type="String") }, 
    methods={ @org.jamon.annotations.Method(name="wizardHelpBoilerplate")  ,  @org.jamon.annotations.Method(name="extraheader")  ,  @org.jamon.annotations.Method(name="title")  ,  @org.jamon.annotations.Method(name="helpAppLink")  ,  @org.jamon.annotations.Method(name="cmfJS")  ,  @org.jamon.annotations.Method(name="cmfCSS")  ,  @org.jamon.annotations.Method(name="supportAppLink")  ,  @org.jamon.annotations.Method(name="extrafooter")  ,  @org.jamon.annotations.Method(name="logoutAppLink")  ,  @org.jamon.annotations.Method(name="bodyclass") }
)
public class WizardServiceConfig
  extends WizardBase
  implements ServiceConfigTemplateInterface
{
  
  public WizardServiceConfig(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Identifies the template by its path string instead of taking a TemplateManager.
  public WizardServiceConfig()
  {
    super("/com/wellerix/server/web/cmf/WizardServiceConfig");
  }
  
  // Holds the seven arguments between renderNoFlush and the implementation's constructor. The
  // setters keep the caller's references, so the validation collections and the role-type map are
  // not copied.
  public static class ImplData
    extends WizardBase.ImplData
  {
    
    public void setService(com.wellerix.cmf.model.DbService service)
    {
      m_service = service;
    }
    private com.wellerix.cmf.model.DbService m_service;
    public com.wellerix.cmf.model.DbService getService()
    {
      return m_service;
    }
    
    public void setAllValidations(com.wellerix.cmf.service.ValidationCollection allValidations)
    {
      m_allValidations = allValidations;
    }
    private com.wellerix.cmf.service.ValidationCollection m_allValidations;
    public com.wellerix.cmf.service.ValidationCollection getAllValidations()
    {
      return m_allValidations;
    }
    
    public void setServiceValidations(com.wellerix.cmf.service.ValidationCollection serviceValidations)
    {
      m_serviceValidations = serviceValidations;
    }
    private com.wellerix.cmf.service.ValidationCollection m_serviceValidations;
    public com.wellerix.cmf.service.ValidationCollection getServiceValidations()
    {
      return m_serviceValidations;
    }
    
    public void setRoleTypeValidationsMap(java.util.Map<String,ValidationCollection> roleTypeValidationsMap)
    {
      m_roleTypeValidationsMap = roleTypeValidationsMap;
    }
    /**
     * Keyed by String, with one ValidationCollection per key; it is handed unchanged to the
     * combined config table.
     */
    private java.util.Map<String,ValidationCollection> m_roleTypeValidationsMap;
    public java.util.Map<String,ValidationCollection> getRoleTypeValidationsMap()
    {
      return m_roleTypeValidationsMap;
    }
    
    public void setConfigWidgetManager(com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager)
    {
      m_configWidgetManager = configWidgetManager;
    }
    private com.wellerix.server.web.cmf.ConfigWidgetManager m_configWidgetManager;
    public com.wellerix.server.web.cmf.ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    
    public void setRemainingServiceIds(String remainingServiceIds)
    {
      m_remainingServiceIds = remainingServiceIds;
    }
    private String m_remainingServiceIds;
    public String getRemainingServiceIds()
    {
      return m_remainingServiceIds;
    }
    
    public void setMessage(String message)
    {
      m_message = message;
    }
    private String m_message;
    public String getMessage()
    {
      return m_message;
    }
    
  }
  // renderNoFlush casts the built implementation to this type. WizardServiceConfigImpl implements
  // it, so any replacement implementation class must do the same.
  protected interface Intf
    extends WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Supplies this template's data class so the narrowing cast in getImplData holds.
  @Override
  protected WizardServiceConfig.ImplData makeImplData()
  {
    return new WizardServiceConfig.ImplData();
  }
  
  // The cast depends on makeImplData above having produced the object.
  @Override
  public WizardServiceConfig.ImplData getImplData()
  {
    return (WizardServiceConfig.ImplData) super.getImplData();
  }
  
  // Reflectively calls a public (TemplateManager, WizardServiceConfig.ImplData) constructor of the
  // class the manager picked, passing the ImplData that renderNoFlush just filled.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, WizardServiceConfig.ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Rethrown as is to avoid wrapping twice. A RuntimeException raised inside the constructor
      // still arrives wrapped, as an InvocationTargetException inside the RuntimeException below.
      throw e;
    }
    catch (Exception e)
    {
      // Turns checked reflection failures, for example NoSuchMethodException when the constructor
      // signature differs, into an unchecked exception.
      throw new RuntimeException(e);
    }
  }
    // Constructs the known implementation directly, without reflection.
    @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new WizardServiceConfigImpl(getTemplateManager(), getImplData());
  }
  
  // @Override means a supertype declares this exact parameter list, so changing it here breaks
  // compilation until that declaration changes as well. The returned renderer renders only when
  // renderTo runs, and flushes afterwards.
  @Override
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ValidationCollection allValidations, final com.wellerix.cmf.service.ValidationCollection serviceValidations, final java.util.Map<String,ValidationCollection> roleTypeValidationsMap, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardServiceConfig.this.render(jamonWriter, service, allValidations, serviceValidations, roleTypeValidationsMap, configWidgetManager, remainingServiceIds, message);
      }
    };
  }
  // renderNoFlush plus a final flush. If rendering throws, nothing is flushed.
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ValidationCollection allValidations, final com.wellerix.cmf.service.ValidationCollection serviceValidations, final java.util.Map<String,ValidationCollection> roleTypeValidationsMap, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, allValidations, serviceValidations, roleTypeValidationsMap, configWidgetManager, remainingServiceIds, message);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ValidationCollection allValidations, final com.wellerix.cmf.service.ValidationCollection serviceValidations, final java.util.Map<String,ValidationCollection> roleTypeValidationsMap, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
    throws java.io.IOException
  {
    // Every setter runs before constructImpl, because WizardServiceConfigImpl reads all seven
    // values once, in its constructor.
    WizardServiceConfig.ImplData implData = getImplData();
    
    implData.setService(service);
    implData.setAllValidations(allValidations);
    implData.setServiceValidations(serviceValidations);
    implData.setRoleTypeValidationsMap(roleTypeValidationsMap);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setRemainingServiceIds(remainingServiceIds);
    implData.setMessage(message);
    
    // The manager calls back into one of the constructImpl methods, and the cast gives access to
    // the no-argument renderNoFlush.
    WizardServiceConfig.Intf instance = (WizardServiceConfig.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render; an exception from renderNoFlush leaves the ImplData
    // holding this call's values.
    reset();
  }
  // For use by a parent wizard template: renderChild writes this page without flushing, leaving
  // the flush to the parent's render.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ValidationCollection allValidations, final com.wellerix.cmf.service.ValidationCollection serviceValidations, final java.util.Map<String,ValidationCollection> roleTypeValidationsMap, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardServiceConfig.this.renderNoFlush(jamonWriter, service, allValidations, serviceValidations, roleTypeValidationsMap, configWidgetManager, remainingServiceIds, message);
      }
    };
  }
}
