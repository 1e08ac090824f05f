/*
 * Template entry point for the express wizard's service configuration page. Callers pass the
 * validation map, current URL and widget manager to render or renderNoFlush. These store them in
 * the ImplData shared with WizardBase, ask the TemplateManager for an implementation instance,
 * render it and then reset. The arguments must be stored before the instance is built, because
 * ExpressWizardServiceConfigImpl copies them out of ImplData in its constructor. makeRenderer and
 * makeParentRenderer capture the same arguments and run that sequence later.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

/**
 * Configuring services for Express Wizard workflow.
 * 
 * Arguments:
 *   serviceValidationsMap: The validations to show, keyed by service
 *   currentUrl
 *   configWidgetManager
 */
@org.jamon.annotations.Template(
  signature="D968E88A53D2CD671104C84CC893E710",
  inheritanceDepth=4,
  requiredArguments={@org.jamon.annotations.Argument(name = "serviceValidationsMap", type = "Map<DbService,Collection<Validation>>"),@org.jamon.annotations.Argument(name = "currentUrl", type = "String"),@org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager")},
  methods={@org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),@org.jamon.annotations.Method(name = "extraheader"),@org.jamon.annotations.Method(name = "title"),@org.jamon.annotations.Method(name = "helpAppLink"),@org.jamon.annotations.Method(name = "cmfJS"),@org.jamon.annotations.Method(name = "cmfCSS"),@org.jamon.annotations.Method(name = "supportAppLink"),@org.jamon.annotations.Method(name = "extrafooter"),@org.jamon.annotations.Method(name = "logoutAppLink"),@org.jamon.annotations.Method(name = "bodyclass")})
public class ExpressWizardServiceConfig
  extends WizardBase
{
  // Builds the template on a TemplateManager supplied by the caller, which later creates the
  // implementation in renderNoFlush.
  public ExpressWizardServiceConfig(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Passes the template path that names this template to the base class.
  public ExpressWizardServiceConfig()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardServiceConfig");
  }
  
  // Holds the three required arguments from the moment renderNoFlush sets them until the
  // implementation's constructor reads them. The implementation keeps its own copies, so setting
  // them again does not change an instance already built.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private Map<DbService,Collection<Validation>> m_serviceValidationsMap;
    private String m_currentUrl;
    private ConfigWidgetManager m_configWidgetManager;
    
    public void setServiceValidationsMap(Map<DbService,Collection<Validation>> serviceValidationsMap)
    {
      m_serviceValidationsMap = serviceValidationsMap;
    }
    
    public Map<DbService,Collection<Validation>> getServiceValidationsMap()
    {
      return m_serviceValidationsMap;
    }
    
    public void setCurrentUrl(String currentUrl)
    {
      m_currentUrl = currentUrl;
    }
    
    public String getCurrentUrl()
    {
      return m_currentUrl;
    }
    
    public void setConfigWidgetManager(ConfigWidgetManager configWidgetManager)
    {
      m_configWidgetManager = configWidgetManager;
    }
    
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
  }
  
  protected interface Intf
    extends WizardBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Makes the base class hold this subclass of ImplData, which the cast in getImplData depends on.
  @Override
  protected ExpressWizardServiceConfig.ImplData makeImplData()
  {
    return new ExpressWizardServiceConfig.ImplData();
  }
  
  @Override
  public ExpressWizardServiceConfig.ImplData getImplData()
  {
    return (ExpressWizardServiceConfig.ImplData) super.getImplData();
  }
  
  // Finds the constructor taking (TemplateManager, ImplData) on the given class and calls it with
  // this template's manager and data. Unchecked exceptions pass through unchanged. Checked ones
  // are rethrown inside a RuntimeException, such as a missing constructor or an exception raised
  // inside the constructor and wrapped by reflection.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] {
        org.jamon.TemplateManager.class, ExpressWizardServiceConfig.ImplData.class })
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
  
  // Builds the implementation directly, without reflection, from the same manager and data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardServiceConfigImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now and renders only when renderTo is called, so ImplData is not
  // touched until then. That render also flushes the writer.
  public Renderer makeRenderer(final java.util.Map<DbService,Collection<Validation>> serviceValidationsMap, final String currentUrl, final ConfigWidgetManager configWidgetManager)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardServiceConfig.this.render(jamonWriter, serviceValidationsMap, currentUrl, configWidgetManager);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, java.util.Map<DbService,Collection<Validation>> serviceValidationsMap, String currentUrl, ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, serviceValidationsMap, currentUrl, configWidgetManager);
    // Flushing here, after the whole page is written, is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, java.util.Map<DbService,Collection<Validation>> serviceValidationsMap, String currentUrl, ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    ExpressWizardServiceConfig.ImplData implData = getImplData();
    implData.setServiceValidationsMap(serviceValidationsMap);
    implData.setCurrentUrl(currentUrl);
    implData.setConfigWidgetManager(configWidgetManager);
    // The manager decides which implementation to build, and the cast requires that implementation
    // to implement Intf.
    ExpressWizardServiceConfig.Intf instance = (ExpressWizardServiceConfig.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render; if renderNoFlush above throws, reset is skipped.
    reset();
  }
  
  // Wraps this template for use by a parent template. renderChild writes it with renderNoFlush,
  // leaving flushing to whoever renders the parent.
  public WizardBase.ParentRenderer makeParentRenderer(final java.util.Map<DbService,Collection<Validation>> serviceValidationsMap, final String currentUrl, final ConfigWidgetManager configWidgetManager)
  {
    return new WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardServiceConfig.this.renderNoFlush(jamonWriter, serviceValidationsMap, currentUrl, configWidgetManager);
      }
    };
  }
}
