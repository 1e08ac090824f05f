/*
 * Jamon proxy for the service-configuration step of the add-service wizard, the object callers use
 * to render that page. A caller builds it with a TemplateManager and calls render or renderNoFlush
 * with five arguments. These are stored in the nested ImplData, the manager is asked for an
 * implementation built from that holder, rendering is delegated to it, and reset() runs
 * afterwards. makeRenderer and makeParentRenderer capture the same five arguments for a later
 * call. The Template annotation lists the required and optional arguments and the inherited
 * methods this proxy declares.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationCollection;

import java.util.List;
import java.util.Map;

/**
 * loggedIn and selectedAppTab are listed as optional but have no setters in the ImplData below, so
 * they are held by the WizardBase data this class extends.
 */
@org.jamon.annotations.Template(
  signature= "7F3F5F24677FF76DFCBA2F87ADCED23C",
  inheritanceDepth=3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "contextToVC", type = "Map<ConfigContext,ValidationCollection>"),
    @org.jamon.annotations.Argument(name = "services", type = "List<DbService>"),
    @org.jamon.annotations.Argument(name = "currentUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @org.jamon.annotations.Argument(name = "isExpressWizard", type = "boolean"),
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
  },
  methods = {
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments = {
       @org.jamon.annotations.Argument(name = "pageCount", type = "int")
    }),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments = {
       @org.jamon.annotations.Argument(name = "currentIndex", type = "int"),
       @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")
    }),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments = {
       @org.jamon.annotations.Argument(name = "pageCount", type = "int")
    }),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderReview"),
  }
)
public class AddServiceWizardServiceConfig
  extends WizardBase
{
  
  public AddServiceWizardServiceConfig(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // For subclasses that live at another template path; it passes that path to the parent.
  protected AddServiceWizardServiceConfig(String p_path)
  {
    super(p_path);
  }
  
  public AddServiceWizardServiceConfig()
  {
    // Without a manager, the template is located by this fixed path.
    super("/com/wellerix/server/web/cmf/AddServiceWizardServiceConfig");
  }
  
  // Holds the arguments between renderNoFlush and the implementation's constructor; renderNoFlush
  // writes into this one shared holder, so overlapping renders on one proxy instance would
  // overwrite each other's arguments.
  public static class ImplData
    extends WizardBase.ImplData
  {
    public void setContextToVC(Map<ConfigContext,ValidationCollection> p_contextToVC) { m_contextToVC = p_contextToVC; }
    private Map<ConfigContext,ValidationCollection> m_contextToVC;
    public Map<ConfigContext,ValidationCollection> getContextToVC() { return m_contextToVC; }
    
    public void setServices(List<DbService> p_services) { m_services = p_services; }
    private List<DbService> m_services;
    public List<DbService> getServices() { return m_services; }
    
    public void setCurrentUrl(String p_currentUrl) { m_currentUrl = p_currentUrl; }
    private String m_currentUrl;
    public String getCurrentUrl() { return m_currentUrl; }
    
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager) { m_configWidgetManager = p_configWidgetManager; }
    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }
    
    public void setIsExpressWizard(boolean p_isExpressWizard) { m_isExpressWizard = p_isExpressWizard; }
    private boolean m_isExpressWizard;
    public boolean getIsExpressWizard() { return m_isExpressWizard; }
    
  }
  
  public interface Intf
    extends WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Overridden so the base class creates this subtype; the cast in getImplData depends on it.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds a replacement implementation class by reflection; that class must have a public
  // constructor taking (TemplateManager, ImplData) or getConstructor fails. Runtime exceptions
  // pass through unchanged and checked ones, such as a missing constructor or a constructor that
  // throws, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class[] {
        org.jamon.TemplateManager.class, ImplData.class
      }).newInstance(new Object[] {
        getTemplateManager(), getImplData()
      });
    }
    catch(RuntimeException e) {
      throw e;
    }
    catch(Exception e) {
       throw new RuntimeException(e);
    }
  }
  
  // The default path constructs AddServiceWizardServiceConfigImpl directly, with no reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddServiceWizardServiceConfigImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer keeps the five arguments and renders only when renderTo is called, going
  // through render, so that output is flushed.
  public org.jamon.Renderer makeRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final List<DbService> services, final String currentUrl, final ConfigWidgetManager configWidgetManager, final boolean isExpressWizard)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardServiceConfig.this.render(jamonWriter, contextToVC, services, currentUrl, configWidgetManager, isExpressWizard);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final Map<ConfigContext,ValidationCollection> p_contextToVC, final List<DbService> p_services, final String p_currentUrl, final ConfigWidgetManager p_configWidgetManager, final boolean p_isExpressWizard)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_contextToVC, p_services, p_currentUrl, p_configWidgetManager, p_isExpressWizard);
    // render flushes after writing; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<ConfigContext,ValidationCollection> p_contextToVC, final List<DbService> p_services, final String p_currentUrl, final ConfigWidgetManager p_configWidgetManager, final boolean p_isExpressWizard)
    throws java.io.IOException
  {
    // Order matters: every argument is stored before constructImpl, because the implementation
    // copies them into final fields in its constructor, and a value set after that would not be
    // seen.
    ImplData implData = getImplData();
    implData.setContextToVC(p_contextToVC);
    implData.setServices(p_services);
    implData.setCurrentUrl(p_currentUrl);
    implData.setConfigWidgetManager(p_configWidgetManager);
    implData.setIsExpressWizard(p_isExpressWizard);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only if rendering returns normally; an IOException from the writer skips it.
    reset();
  }
  
  // Lets this page stand where a WizardBase.ParentRenderer is expected; renderChild writes without
  // flushing through renderNoFlush with the captured arguments.
  public WizardBase.ParentRenderer makeParentRenderer(final Map<ConfigContext,ValidationCollection> p_contextToVC, final List<DbService> p_services, final String p_currentUrl, final ConfigWidgetManager p_configWidgetManager, final boolean p_isExpressWizard)
  {
    return new WizardBase.ParentRenderer() {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardServiceConfig.this.renderNoFlush(jamonWriter, p_contextToVC, p_services, p_currentUrl, p_configWidgetManager, p_isExpressWizard);
      }
    };
  }
  
}
