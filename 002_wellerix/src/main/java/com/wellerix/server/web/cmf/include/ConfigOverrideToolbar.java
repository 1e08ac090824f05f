/*
 * Exposes the override toolbar as a template proxy. Callers pass its eight arguments to render,
 * renderNoFlush or makeRenderer; the proxy stores them in its ImplData, has the template manager
 * build the implementation, and lets that implementation write the markup. ImplData is state
 * shared between the proxy and the implementation built from it, so every argument must be set
 * before construction, and the proxy resets after rendering. Construction goes through either the
 * reflective constructImpl(Class), which needs a (TemplateManager, ImplData) constructor, or the
 * direct one that builds ConfigOverrideToolbarImpl.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

/**
 * The required arguments are listed in the same order as the parameters of render, renderNoFlush
 * and makeRenderer.
 */
@org.jamon.annotations.Template
(
  signature="4BBCC6DBDAFBCC7632D080FA2A369D81",
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name = "validationContext", type = "ValidationContext"),
    @org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec<?>"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @org.jamon.annotations.Argument(name = "returnUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "override", type = "String"),
    @org.jamon.annotations.Argument(name = "other", type = "String"),
    @org.jamon.annotations.Argument(name = "wizardMode", type = "boolean"),
    @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext")
  })
public class ConfigOverrideToolbar
  extends org.jamon.AbstractTemplateProxy
{
  // Holds one field per template argument. wizardMode is a primitive, so it reads false until set;
  // the others read null until set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setValidationContext(ValidationContext validationContext) { m_validationContext = validationContext; }
    public ValidationContext getValidationContext() { return m_validationContext; }
    private ValidationContext m_validationContext;
    public void setParamSpec(ParamSpec<?> paramSpec) { m_paramSpec = paramSpec; }
    public ParamSpec<?> getParamSpec() { return m_paramSpec; }
    private ParamSpec<?> m_paramSpec;
    public void setConfigWidgetManager(ConfigWidgetManager configWidgetManager) { m_configWidgetManager = configWidgetManager; }
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }
    private ConfigWidgetManager m_configWidgetManager;
    public void setReturnUrl(String returnUrl) { m_returnUrl = returnUrl; }
    public String getReturnUrl() { return m_returnUrl; }
    private String m_returnUrl;
    public void setOverride(String override) { m_override = override; }
    public String getOverride() { return m_override; }
    private String m_override;
    public void setOther(String other) { m_other = other; }
    public String getOther() { return m_other; }
    private String m_other;
    public void setWizardMode(boolean wizardMode) { m_wizardMode = wizardMode; }
    public boolean getWizardMode() { return m_wizardMode; }
    private boolean m_wizardMode;
    public void setConfigContext(ConfigContext configContext) { m_configContext = configContext; }
    public ConfigContext getConfigContext() { return m_configContext; }
    private ConfigContext m_configContext;
  }
  // Supplies the toolbar's own ImplData type, which the cast in getImplData below depends on.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigOverrideToolbar.ImplData();
  }
  
  @Override
  public ConfigOverrideToolbar.ImplData getImplData()
  {
    return (ConfigOverrideToolbar.ImplData) super.getImplData();
  }
  
  
  
  public ConfigOverrideToolbar(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass name a different template path.
  protected ConfigOverrideToolbar(String p_path)
  {
    super(p_path);
  }
  // Without a manager, the proxy is bound to the toolbar's fixed template path.
  public ConfigOverrideToolbar()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigOverrideToolbar");
  }
  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor, passing this proxy's manager and data. Runtime exceptions pass through unchanged.
  // Checked exceptions from reflection, such as a missing constructor or a constructor that threw,
  // are wrapped in a RuntimeException.
  @Override
  @SuppressWarnings("rawtypes")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { org.jamon.TemplateManager.class, ConfigOverrideToolbar.ImplData.class } )
        .newInstance( new Object [] { getTemplateManager(), getImplData() } );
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
  
  
  // Builds the default implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigOverrideToolbarImpl(getTemplateManager(), getImplData());
  }
  // Returns a renderer that captures the arguments and renders only when renderTo is called,
  // flushing the writer as render does.
  public org.jamon.Renderer makeRenderer(final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final String override, final String other, final boolean wizardMode, final ConfigContext configContext)
  {
    return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ConfigOverrideToolbar.this.render(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, override, other, wizardMode, configContext);
        }
      };
  }
  // Does the same as renderNoFlush, then flushes the writer.
  public void render(final java.io.Writer jamonWriter, final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final String override, final String other, final boolean wizardMode, final ConfigContext configContext)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, override, other, wizardMode, configContext);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final String override, final String other, final boolean wizardMode, final ConfigContext configContext)
    throws java.io.IOException
  {
    // The arguments must be copied into the shared data before the manager constructs the
    // implementation, because the implementation is built from this data.
    ConfigOverrideToolbar.ImplData implData = getImplData();
    implData.setValidationContext(validationContext);
    implData.setParamSpec(paramSpec);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setReturnUrl(returnUrl);
    implData.setOverride(override);
    implData.setOther(other);
    implData.setWizardMode(wizardMode);
    implData.setConfigContext(configContext);
    ConfigOverrideToolbar.Intf instance = (ConfigOverrideToolbar.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resetting after rendering keeps this call's arguments from carrying into the next use of the
    // proxy. If rendering throws, the reset does not run.
    reset();
  }
  
  // The implementation renders from the data it was built with, so its render method takes only
  // the writer.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
}
